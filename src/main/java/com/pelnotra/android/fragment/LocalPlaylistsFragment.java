/*
 * Lists the device's local playlists in a RecyclerView, as a grid or as a vertical list depending
 * on the "pref_use_grid_list" preference. onCreateView only sets up the views. The first load
 * starts from isVisibleToUser when no adapter exists yet, and later loads come from
 * pull-to-refresh. The background task builds the adapter from LocalPlaylistLoader, and
 * onPostExecute picks the layout manager and binds it. An EventBus "updateList" event tagged with
 * this class's simple name refreshes the existing adapter in place.
 */
package com.pelnotra.android.fragment;

import android.app.Activity;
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

import com.pelnotra.android.R;
import com.pelnotra.android.adapter.LocalPlaylistAdapter;
import com.pelnotra.android.constant.Constant;
import com.pelnotra.android.dataloader.LocalPlaylistLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.PlaylistListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.view.FastScroller;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalPlaylistsFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = LocalPlaylistsFragment.class.getSimpleName();

    private Helper helper;
    private SharedPreferences pref;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshView;
    private ProgressBar progress;
    private FastScroller fastScroller;

    private PlaylistListener listener;
    private LocalPlaylistAdapter localPlaylistAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        helper = Helper.getInstance(getActivity());
        View view = inflater.inflate(R.layout.lay_frag_local_playlists, container, false);
        initComponents(view);
        setOnClickListeners();

        return view;
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void initComponents(View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        progress = view.findViewById(R.id.progress);
        refreshView = view.findViewById(R.id.refresh);
        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorGreen));
        refreshView.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.rv_local_playlists);
        fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    private void getLocalPlaylists() {

        // Read on the main thread: the fragment may be detached while the load runs.
        final Activity activity = getActivity();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    // The adapter is built off the main thread with the listener held at that
                    // moment. Without storage permission it is not built, so the previous adapter,
                    // or null on the first load, is bound in onPostExecute.
                    localPlaylistAdapter = new LocalPlaylistAdapter(activity,
                            LocalPlaylistLoader.getPlaylists(activity, true), listener,
                            pref.getBoolean("pref_use_grid_list", false));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // The layout manager is chosen again on every load, so a changed grid preference
                // takes effect on the next refresh. The column count comes from
                // "pref_grid_list_count", defaulting to Constant.def_grid_list_count.
                if (pref.getBoolean("pref_use_grid_list", false)) {
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                            pref.getInt("pref_grid_list_count", Constant.def_grid_list_count)));
                } else {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
                }

                recyclerView.setAdapter(localPlaylistAdapter);

                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);

                if (getActivity() != null) {
                    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(),
                            R.anim.anim_first_show_list);
                    recyclerView.setLayoutAnimation(controller);
                }
                // Runs after every load, so the list is registered for context menus again each
                // time.
                registerForContextMenu(recyclerView);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Paired with the registration in onStart, so events are only delivered while the fragment
        // is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {

        if (data.getTags() == null) {
            return;
        }

        for (String tag : data.getTags()) {

            // Tags that are null or not this fragment's TAG are skipped.
            if (tag == null || !tag.equals(TAG) || data.getAction() == null) {
                continue;
            }

            switch (data.getAction()) {
                case "updateList":
                    // Refreshes the existing adapter in place instead of starting a new background
                    // load. Before the first load there is nothing to refresh: that load reads the
                    // current playlists.
                    if (localPlaylistAdapter != null)
                        localPlaylistAdapter.updateList();
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaylistListener) {
            // The host activity must implement PlaylistListener; any other host makes attaching
            // throw. After onDetach the field is null, and a load started then gives the adapter
            // null.
            listener = (PlaylistListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PlaylistListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        }

    }

    @Override
    public void onRefresh() {
        // The swipe spinner is cleared at once; the progress bar from getLocalPlaylists shows the
        // loading instead.
        refreshView.setRefreshing(false);
        getLocalPlaylists();
    }

    @Override
    public void isVisibleToUser() {

        // Load lazily the first time the page is shown
        if (localPlaylistAdapter == null && getActivity() != null) {
            getLocalPlaylists();
        }

        if (fastScroller != null && pref != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onResume() {
        // Applies the "fast_scroll" preference again, so a change made on another screen shows
        // when this one resumes.
        super.onResume();
        if (fastScroller != null && pref != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
        }
    }
}
