/*
 * Shows the device's local albums in a RecyclerView, loading them on a worker thread when
 * isVisibleToUser finds no adapter yet or when the user pulls to refresh. onCreateView binds the
 * views and reads the default SharedPreferences, which every later step depends on. getLocalAlbums
 * swaps the progress bar for the list, picks a grid or linear layout from preferences and builds a
 * fresh adapter on each load. The hosting activity must implement AlbumListener, which is passed
 * to the adapter. The fast-scroll preference is reapplied on creation, visibility and resume, so a
 * change made elsewhere shows up without a reload.
 */
package com.pelnotra.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hanks.htextview.fade.FadeTextView;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.LocalAlbumAdapter;
import com.pelnotra.android.constant.Constant;
import com.pelnotra.android.dataloader.LocalAlbumLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.AlbumListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAlbum;
import com.pelnotra.android.view.FastScroller;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalAlbumsFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = LocalAlbumsFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ProgressBar progress;
    private LocalAlbumAdapter localAlbumAdapter;
    private List<LocalAlbum> localAlbumList;
    private AlbumListener listener;
    private SwipeRefreshLayout refreshView;
    private FastScroller fastScroller;
    private FadeTextView emptyText;
    private Helper helper;
    private SharedPreferences pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.lay_frag_local_albums, container, false);

        initComponents(v);
        // Called with no views, so the loop in setOnClickListeners runs zero times and attaches
        // nothing.
        setOnClickListeners();

        return v;
    }

    /**
     * Sets on click listeners to Buttons.
     *
     * @param views buttons.
     */
    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    /**
     * Initialize UI components.
     *
     * @param v parent.
     */
    private void initComponents(View v) {

        // pref is read by isVisibleToUser and onResume, which check it for null because they can
        // run before this point.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // init ProgressBar
        progress = v.findViewById(R.id.progress);

        // init FadeTextView
        emptyText = v.findViewById(R.id.empty_text);

        // init SwipeRefreshLayout
        refreshView = v.findViewById(R.id.refresh);
        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorGreen));
        refreshView.setOnRefreshListener(this);

        recyclerView = v.findViewById(R.id.rv_local_albums);

        // init FastScroller
        fastScroller = v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The default of true keeps the scroller visible unless the "fast_scroll" preference has
        // been stored as false.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    /**
     * Using AsyncTask to get all Local album on the device and add it's to the recyclerView.
     */
    private void getLocalAlbums() {

        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Without the permission the query is skipped and localAlbumList keeps its
                // previous value, which is null before any successful load.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    localAlbumList = LocalAlbumLoader.getAllAlbums(getActivity());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs first so the empty message matches the list the adapter is about to
                // receive.
                setEmptyText();
                // The layout manager is rebuilt on every load, so a changed grid setting or column
                // count ("pref_grid_list_count", defaulting to Constant.def_grid_list_count)
                // applies on the next refresh.
                if (pref.getBoolean("pref_use_grid_list", false)) {
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), pref.getInt("pref_grid_list_count", Constant.def_grid_list_count)));
                } else {
                    LinearLayoutManager llm = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                    recyclerView.setLayoutManager(llm);
                }

                // The same grid flag is passed to the adapter so its item layout matches the
                // layout manager chosen above.
                localAlbumAdapter = new LocalAlbumAdapter(getActivity(), localAlbumList, listener, pref.getBoolean("pref_use_grid_list", false));
                recyclerView.setAdapter(localAlbumAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);

                if (getActivity() != null) {
                    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list);
                    recyclerView.setLayoutAnimation(controller);
                }

                registerForContextMenu(recyclerView);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Sets empty Text if local albums list == 0.
     */
    private void setEmptyText() {
        // An empty list shows the message; a null list, as when permission is missing, keeps it
        // hidden.
        if (localAlbumList != null && localAlbumList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else {
            emptyText.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if an already-registered subscriber registers again, so the check makes
        // repeated onStart calls harmless.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AlbumListener) {
            listener = (AlbumListener) context;
        } else {
            // Fails at attach time rather than later when the adapter would need the listener.
            throw new RuntimeException(context.toString() + " must implement AlbumListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * OnRefresh SwipeRefreshLayout listener method.
     * <p>
     * Calls when the user swipe down the screen.
     */
    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once because the ProgressBar shown in onPreExecute takes
        // over as the loading indicator.
        refreshView.setRefreshing(false);
        getLocalAlbums();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
    }

    @Override
    public void isVisibleToUser() {
        // The adapter is only assigned in onPostExecute, so a null adapter means no load has
        // finished; after one has, visibility only refreshes the fast scroller.
        if (localAlbumAdapter == null && getActivity() != null) {
            getLocalAlbums();
        }

        if (fastScroller != null && pref != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (fastScroller != null && pref != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
        }
    }

}
