/*
 * Lists every local song in a vertical RecyclerView and keeps it current through pull-to-refresh
 * and EventBus events. On creation, when "auto_scan" (default true) is on and storage permission
 * is granted, the list is hidden behind the progress bar and Helper.scanFiles receives the current
 * songs plus the public Music and Downloads paths; otherwise getLocalAllSongs loads directly. Each
 * load runs on a worker thread and builds a new adapter with the activity's LocalAudioListener and
 * a sort listener that stores the picked order and reloads. While started, Data events tagged with
 * this class's simple name either reload everything ("updateList") or drop one song and renumber
 * the rest ("refreshList").
 */
package com.pelnotra.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hanks.htextview.fade.FadeTextView;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.LocalAudioAdapter;
import com.pelnotra.android.dataloader.LocalAudioLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.listener.LocalAudioListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.view.FastScroller;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalAllSongsFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Also the routing key for onEvent: senders must put this simple class name in a Data event's
     * tags for it to be handled here.
     */
    private static final String TAG = LocalAllSongsFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ProgressBar progress;
    private LocalAudioAdapter localAudioAdapter;
    private List<LocalAudio> localAudioList;
    private LocalAudioListener listener;
    private SwipeRefreshLayout refreshView;
    private FastScroller fastScroller;
    private FadeTextView emptyText;
    private CardView secLogin;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;
    private Helper helper;
    private SharedPreferences pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.lay_frag_local_all_songs, container, false);

        initComponents(v);
        setOnClickListeners();
        // Must run before getLocalAllSongs below, because each new adapter captures
        // menuItemClickListener when built and would otherwise get null.
        setSortListener();

        if (pref.getBoolean("auto_scan", true) && helper.isReadAndWriteExternalPermissionGranted()) {
            // In this branch nothing here loads the list, so the progress bar stays up until a
            // later getLocalAllSongs call finishes.
            recyclerView.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            helper.scanFiles(
                    LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(getActivity(), null, null)),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                    false,
                    v);
        } else {
            getLocalAllSongs();
        }


        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setSortListener() {
        // The clicked item's order value becomes the stored "local_audio_sort" setting, then the
        // whole list is reloaded; returning false leaves the menu click unconsumed.
        menuItemClickListener = (MenuItem item) -> {
            pref.edit().putInt("local_audio_sort", item.getOrder()).apply();
            getLocalAllSongs();
            return false;
        };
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

        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        secLogin = v.findViewById(R.id.sec_login);
        // The login section is always hidden in this fragment.
        secLogin.setVisibility(View.GONE);

        // init ProgressBar
        progress = v.findViewById(R.id.progress);

        // init FadeTextView
        emptyText = v.findViewById(R.id.empty_text);

        // init SwipeRefreshLayout
        refreshView = v.findViewById(R.id.refresh);
        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorGreen));
        refreshView.setOnRefreshListener(this);

        recyclerView = v.findViewById(R.id.rv_local_all_songs);
        // Unlike the albums screen, the layout manager is fixed once here and never depends on
        // preferences.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        // init FastScroller
        fastScroller = v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);

    }

    /**
     * Using AsyncTask to get all local songs on the device and add them to the recyclerView.
     */
    private void getLocalAllSongs() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Clearing the spinner here covers every load path, including pull-to-refresh,
                // sort changes and "updateList" events.
                refreshView.setRefreshing(false);
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Without the permission localAudioList keeps its previous value, null before any
                // successful load, and that value goes to the adapter.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    localAudioList = LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(getActivity(), null, null));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                setEmptyText();
                // A new adapter is created on every load, which also resets scroll position and
                // reapplies the layout animation.
                localAudioAdapter = new LocalAudioAdapter(getActivity(), localAudioList, listener, null, menuItemClickListener, false, false, false);
                recyclerView.setAdapter(localAudioAdapter);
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
     * Sets empty Text if local audio list == 0.
     */
    private void setEmptyText() {
        if (localAudioList != null && localAudioList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Handles list update and refresh events addressed to this fragment.
     *
     * @param data event carrying the tags, the action and the affected item.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        // Events with no tag list cannot be addressed to this fragment, so they are ignored.
        if (data.getTags() == null) {
            return;
        }

        // Tags other than TAG are skipped, so the action runs once for each TAG in the list. Tags
        // [TAG] run it once, [TAG, TAG] twice, [other, TAG] once; an empty list does nothing.
        for (String tag : data.getTags()) {
            if (tag == null || !tag.equals(TAG)) {
                continue;
            }

            // A null action ends the whole handler at the first matching tag, even if more
            // matching tags follow.
            if (data.getAction() == null) {
                return;
            }

            switch (data.getAction()) {
                case "updateList":
                    getLocalAllSongs();
                    break;
                case "refreshList":
                    refreshList(data.getLocalAudio());
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Removes the given item from the list and renumbers the remaining items.
     *
     * @param data data that should be removed from list.
     */
    private void refreshList(LocalAudio data) {
        // The source list must already be loaded, since copying a null list throws. remove drops
        // only the first element equal to data; if none matches, the renumbering still runs.
        List<LocalAudio> items = new ArrayList<>(localAudioList);
        items.remove(data);
        localAudioList = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            LocalAudio localAudio = items.get(i);
            localAudio.setLine(i);
            localAudioList.add(localAudio);
        }

        // update the playlist holder with the new list
        LocalPlaylistHolder.newInstance(getActivity(), localAudioList);

        // The adapter gets the new list object, so it no longer references the list it was built
        // with.
        localAudioAdapter.updateList(localAudioList);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LocalAudioListener) {
            listener = (LocalAudioListener) context;
        } else {
            // Fails at attach time if the host activity cannot receive song callbacks.
            throw new RuntimeException(context.toString() + " must implement LocalAudioListener");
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
        // Each pull reloads from the device; onPreExecute stops the spinner.
        getLocalAllSongs();
    }

    @Override
    public void isVisibleToUser() {
        // No lazy load here, since onCreateView already starts a scan or a load.
        if (fastScroller != null && pref != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the preference in case it changed while another screen was shown.
        if (fastScroller != null && pref != null) {
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
        }
    }

}
