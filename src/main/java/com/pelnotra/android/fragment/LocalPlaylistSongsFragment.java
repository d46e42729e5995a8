/*
 * Shows the songs of one local playlist, passed in the "local_playlist" argument, in a
 * RecyclerView bound to a LocalAudioAdapter. onCreateView finds the views and wires the click and
 * sort listeners, then setData reads the playlist, starts the blurred-cover task and starts the
 * song load. Both tasks run on AsyncTask's thread pool. The song list is reloaded by
 * pull-to-refresh, by a sort choice, or by an EventBus "updateList" event tagged with this class's
 * simple name. The collapsing app bar's offset drives the header fade, the shadow and which of the
 * two toolbars is shown.
 */
package com.pelnotra.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.hanks.htextview.fade.FadeTextView;
import com.pelnotra.android.R;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.adapter.LocalAudioAdapter;
import com.pelnotra.android.dataloader.LastAddedLoader;
import com.pelnotra.android.dataloader.PlaylistAudioLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.LocalAudioListener;
import com.pelnotra.android.listener.PlaylistDeleteListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.LocalPlaylist;
import com.pelnotra.android.view.FastScroller;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalPlaylistSongsFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = LocalPlaylistSongsFragment.class.getSimpleName();

    private Helper helper;

    private ImageView playlistCover, playlistCoverMid, playlistAction, playlistAction2, goBack, goBack2;
    private LinearLayout playAllPlaylistSongs, sectionAction;
    private TextView playlistName;

    private FadeTextView emptyText;
    private View shadow;
    private RecyclerView recyclerView;

    private List<LocalAudio> localAudioList;
    private LocalAudioAdapter localAudioAdapter;

    private AppBarLayout appBarLayout;
    private Toolbar toolbar, toolbarBack;
    /**
     * True while the header is in its expanded state; starts true so that the first full collapse
     * runs the collapsed branch of onOffsetChanged once, and each later transition runs only once.
     */
    private boolean isVisible = true;
    private FrameLayout collapsingInside;

    private SharedPreferences pref;
    private SwipeRefreshLayout refreshView;

    private LocalPlaylist localPlaylist;
    private long playlistId;
    private ProgressBar progress;
    private LocalAudioListener listener;
    private FastScroller fastScroller;
    /**
     * Built in setSortListener and handed to every adapter that getPlaylistSongs creates, so it
     * must be set before the first load; onCreateView calls setSortListener before setData for
     * this reason.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        View view = inflater.inflate(R.layout.lay_frag_local_playlist_songs, container, false);
        initComponents(view);
        setOnClickListeners(goBack, goBack2, playlistAction, playlistAction2, playAllPlaylistSongs);
        setSortListener();
        setData();
        return view;
    }

    /**
     * Without arguments, or with no "local_playlist" value, nothing is loaded and playlistId stays
     * 0; a playlist id of -1 later selects the last-added songs.
     */
    private void setData() {
        if (getArguments() == null) {
            return;
        }
        localPlaylist = getArguments().getParcelable("local_playlist");
        if (localPlaylist != null) {
            playlistId = localPlaylist.getId();
            playlistName.setText(localPlaylist.getName());
            // The cover task and the song load both go to the thread pool, so neither waits for
            // the other to finish.
            new setBlurredPlaylistArt().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Expands without animation so the screen opens on the full header; setEmptyText may
            // collapse it again once the songs are loaded.
            appBarLayout.setExpanded(true, false);
            setActionBarTextColor(true);
            getPlaylistSongs(playlistId);
        }
    }

    private void setSortListener() {

        // Stores the chosen menu item's order under "local_audio_sort" and reloads. apply()
        // updates the in-memory preferences at once, so the reload that follows already sees the
        // new value.
        menuItemClickListener = item -> {
            pref.edit().putInt("local_audio_sort", item.getOrder()).apply();
            getPlaylistSongs(localPlaylist.getId());
            return false;
        };

    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void initComponents(View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        shadow = view.findViewById(R.id.shadow);
        emptyText = view.findViewById(R.id.empty_text);
        refreshView = view.findViewById(R.id.refresh);
        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorGreen));
        refreshView.setOnRefreshListener(this);
        collapsingInside = view.findViewById(R.id.collapsing_inside);
        playAllPlaylistSongs = view.findViewById(R.id.play_all_local_playlist_songs);
        goBack = view.findViewById(R.id.ic_local_playlist_back);
        goBack2 = view.findViewById(R.id.ic_local_playlist_back2);
        playlistAction = view.findViewById(R.id.ic_local_playlist_action);
        playlistAction2 = view.findViewById(R.id.ic_local_playlist_action2);
        playlistName = view.findViewById(R.id.playlist_name);
        playlistCover = view.findViewById(R.id.playlist_cover);
        playlistCoverMid = view.findViewById(R.id.playlist_cover_mid);
        sectionAction = view.findViewById(R.id.section_action);
        toolbarBack = view.findViewById(R.id.toolbar_back);
        toolbar = view.findViewById(R.id.toolbar);
        appBarLayout = view.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);
        progress = view.findViewById(R.id.progress);
        recyclerView = view.findViewById(R.id.rv_local_playlist_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The fast scroller is shown unless the "fast_scroll" preference is false; it defaults to
        // true.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    private void getPlaylistSongs(final long playlistId) {

        // onPreExecute hides the list behind the progress bar, doInBackground fills localAudioList
        // off the main thread, and onPostExecute binds a new adapter on the main thread.
        new AsyncTask<Void,Void,Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Without storage permission localAudioList is not reassigned, so it keeps the
                // previous load's list, or null on the first load, and that value is what the
                // adapter receives.
                if (helper.isReadAndWriteExternalPermissionGranted()) {

                    localAudioList = new ArrayList<>();

                    // -1 marks the "last added" playlist
                    if (playlistId == -1) {
                        localAudioList = LastAddedLoader.getLastAddedAudios(getActivity());
                    } else {
                        localAudioList = PlaylistAudioLoader.getSongsInPlaylist(getActivity(), playlistId);
                    }

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Empty Text View
                setEmptyText();
                // Each load replaces the adapter and passes the current listener, which is null if
                // the fragment was detached in the meantime.
                localAudioAdapter = new LocalAudioAdapter(getActivity(), localAudioList, listener, null,
                        menuItemClickListener, true,
                        false, true);
                recyclerView.setAdapter(localAudioAdapter);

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

    private void setEmptyText() {

        // Only a non-null empty list counts as empty. A null list, for example when permission was
        // not granted, takes the else branch: the text is hidden and the bar expands.
        if (localAudioList != null && localAudioList.size() == 0 &&
                getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
            // Collapses the bar with animation, so an empty playlist shows the empty text without
            // the large header.
            appBarLayout.setExpanded(false, true);
        } else {
            emptyText.setVisibility(View.GONE);
            appBarLayout.setExpanded(true, true);
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is cleared at once; the progress bar from getPlaylistSongs shows the
        // loading instead.
        refreshView.setRefreshing(false);
        getPlaylistSongs(localPlaylist.getId());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered check keeps a second onStart from registering the same subscriber
        // twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {

        // Runs on the main thread. The loop stops at the first tag that is null or not TAG. For
        // tags {TAG, "x"} the update runs once; for {"x", TAG} it never runs.
        if (data.getTags() == null) {
            return;
        }

        for (String tag : data.getTags()) {

            if (tag == null || !tag.equals(TAG) || data.getAction() == null) {
                break;
            }

            switch (data.getAction()) {
                case "updateList":
                    // Unlike getPlaylistSongs, this reload runs synchronously on the main thread.
                    // The existing adapter then updates in place instead of being replaced.
                    if (localPlaylist.getId() == -1) {
                        localAudioList = LastAddedLoader.getLastAddedAudios(getActivity());
                    } else {
                        localAudioList = PlaylistAudioLoader.getSongsInPlaylist(getActivity(),
                                localPlaylist.getId());
                    }
                    localAudioAdapter.updateList(localAudioList);
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement LocalAudioListener; any other host makes attaching
        // throw.
        if (context instanceof LocalAudioListener) {
            listener = (LocalAudioListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LocalAudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset runs from 0 (expanded) down to -totalScrollRange (collapsed). With a
        // range of 400 and an offset of -100, alpha is 0.75 and shadowAlpha is 0.25; at -400,
        // alpha is 0 and shadowAlpha is 1.
        float alpha = ((float) verticalOffset / appBarLayout.getTotalScrollRange()) + 1;
        float shadowAlpha = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
        collapsingInside.setAlpha(alpha);
        shadow.setAlpha(shadowAlpha);
        // The collapsed branch needs alpha to be exactly 0, meaning a full collapse. Any other
        // offset counts as expanded, and isVisible keeps each branch from repeating on every
        // scroll step.
        if (alpha == 0 && isVisible) {
            setActionBarTextColor(false);
            Animation fabOpen = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.scale_fab_in);
            sectionAction.getChildAt(0).startAnimation(fabOpen);
            // The row is hidden 100 ms later, which lets the scale animation on its first child
            // start first.
            new Handler().postDelayed(() -> sectionAction.setAlpha(0),100);
            isVisible = false;
            toolbarBack.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        } else if (alpha != 0 && !isVisible) {
            setActionBarTextColor(true);
            Animation fabClose = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.scale_fab_out);
            sectionAction.animate().alpha(1);
            sectionAction.getChildAt(0).startAnimation(fabClose);
            isVisible = true;
            toolbarBack.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }
    }

    public void setActionBarTextColor(boolean isTransparent) {
    }

    /**
     * Passed to the playlist action dialog. When called, it leaves this screen and posts
     * "updateList" tagged for LocalPlaylistsFragment so that the playlists list refreshes.
     */
    PlaylistDeleteListener showLocalPlaylistFragment = () -> {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
        String[] tags = {LocalPlaylistsFragment.class.getSimpleName()};
        EventBus.getDefault().post(new Data(tags,
                "updateList"));
    };

    @Override
    public void onClick(View v) {

        String[] tags;

        switch (v.getId()) {

            case R.id.ic_local_playlist_back:
            case R.id.ic_local_playlist_back2:
                if(getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.play_all_local_playlist_songs:
                // Does nothing when no songs are loaded. Otherwise MainActivity receives the whole
                // list plus its first song as the starting item.
                if (localAudioList == null || localAudioList.isEmpty()) {
                    break;
                }
                tags = new String[]{MainActivity.class.getSimpleName()};
                EventBus.getDefault().post(new Data(tags, "playAllLocalAudios", localAudioList,
                        localAudioList.get(0)));
                break;
            case R.id.ic_local_playlist_action:
            case R.id.ic_local_playlist_action2:
                if (getActivity() != null) {
                    helper.showLocalPlaylistBottomActionDialog(getActivity(),
                            getActivity().getSupportFragmentManager(), localPlaylist,
                            showLocalPlaylistFragment);
                }
                break;

        }

    }

    /**
     * Makes a blurred drawable from the default playlist vector in the background, used as the
     * cover, and loads the plain vector into the middle image.
     */
    private class setBlurredPlaylistArt extends AsyncTask<Bitmap, Void, List<Drawable>> {

        /**
         * Filled by doInBackground and returned to onPostExecute. It holds at most one drawable,
         * and none if the blur threw.
         */
        List<Drawable> drawableList = new ArrayList<>();

        @Override
        protected List<Drawable> doInBackground(Bitmap... params) {
            try {
                Bitmap dBitmap = helper.getBitmapFromVectorDrawable(R.drawable.ic_def_playlist);
                drawableList.add(helper.convertBitmapToBlurredDrawable(dBitmap, getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawableList;
        }

        @Override
        protected void onPostExecute(List<Drawable> drawableList) {
            // The task can finish after the fragment is detached, so Glide is only used while an
            // Activity is present. A failed blur leaves the list empty.
            if (getActivity() != null) {
                if (drawableList.size() > 0)
                    Glide.with(getActivity()).load(drawableList.get(0)).centerInside()
                            .skipMemoryCache(true).placeholder(drawableList.get(0)).into(playlistCover);
                // The middle image gets the unblurred default art whether or not the blur
                // succeeded.
                Glide.with(getActivity()).load(R.drawable.ic_def_playlist).centerInside()
                        .skipMemoryCache(true).into(playlistCoverMid);
            }
        }
    }

}
