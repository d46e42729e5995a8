/*
 * Lists all local artists and loads them lazily. isVisibleToUser starts the first load only while
 * no adapter exists, and swipe-to-refresh reloads on demand. getLocalArtists reads the artists on
 * a pool thread; then, on the main thread, it picks a grid or linear layout from preferences and
 * builds a new adapter. The fast scroller's visibility is read again from the fast_scroll
 * preference on view creation, on becoming visible and on resume, so a changed setting applies
 * without rebuilding the view.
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
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hanks.htextview.fade.FadeTextView;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.LocalArtistAdapter;
import com.pelnotra.android.constant.Constant;
import com.pelnotra.android.dataloader.LocalArtistLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.ArtistListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalArtist;
import com.pelnotra.android.view.FastScroller;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalArtistsFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = LocalArtistsFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private ProgressBar progress;
    private FadeTextView emptyText;
    private SwipeRefreshLayout refreshView;
    /**
     * Assigned only when the storage permission check passes, so it can be null when the adapter
     * is built.
     */
    private List<LocalArtist> localArtistList;
    private LocalArtistAdapter localArtistAdapter;
    private SharedPreferences pref;
    private Helper helper;
    private ArtistListener listener;
    private FastScroller fastScroller;


    public LocalArtistsFragment() {
        // Required empty public constructor
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        View localArtistView = inflater.inflate(R.layout.lay_frag_local_artists, container, false);
        initComponents(localArtistView);
        setOnClickListeners();

        return localArtistView;
    }


    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }


    private void initComponents(View v) {
        // pref and fastScroller stay null until this runs, which is why isVisibleToUser and
        // onResume check both for null.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        progress = v.findViewById(R.id.progress);
        emptyText = v.findViewById(R.id.empty_text);
        refreshView = v.findViewById(R.id.refresh);
        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorGreen));
        refreshView.setOnRefreshListener(this);
        recyclerView = v.findViewById(R.id.rv_local_artists);
        fastScroller = v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    /**
     * No layout manager is set in initComponents; each load sets a new one, so a change to the
     * grid preferences takes effect on the next refresh.
     */
    private void getLocalArtists() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Without permission the field keeps its previous value or null.
                if (helper.isReadAndWriteExternalPermissionGranted())
                    localArtistList = LocalArtistLoader.getAllArtists(getActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                setEmptyText();

                // With the grid option on and a stored count of 3 the list shows three columns;
                // with no stored count Constant.def_grid_list_count is used. The adapter gets the
                // same grid flag so its item views match the manager.
                if (pref.getBoolean("pref_use_grid_list", false) )
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), pref.getInt("pref_grid_list_count", Constant.def_grid_list_count)));
                else
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

                localArtistAdapter = new LocalArtistAdapter(getActivity(), localArtistList, listener, pref.getBoolean("pref_use_grid_list", false));

                recyclerView.setAdapter(localArtistAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);

                if (getActivity() != null)
                    recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list));

                // Registered again after every load, once the new adapter is attached.
                registerForContextMenu(recyclerView);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setEmptyText() {
        // Only a non-null empty list shows the empty text; a null list hides it like a filled one.
        if (localArtistList != null && localArtistList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else emptyText.setVisibility(View.GONE);
    }


    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus refuses by throwing.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement ArtistListener; otherwise attaching fails at once.
        if (context instanceof ArtistListener) {
            listener = (ArtistListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ArtistListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public void onRefresh() {
        // The swipe spinner is dismissed at once because the progress bar shows the reload
        // instead.
        refreshView.setRefreshing(false);
        getLocalArtists();
    }

    @Override
    public void isVisibleToUser() {
        // The adapter is assigned only when a load finishes, so later visits keep the loaded list
        // and only a refresh loads it again. The fast scroller check is repeated so a setting
        // changed elsewhere applies on return.
        if (localArtistAdapter == null && getActivity() != null) getLocalArtists();
        if (fastScroller != null && pref != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fastScroller != null && pref != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {

    }
}
