/*
 * Shows the songs of one local artist under a collapsing header with a blurred cover. setData
 * reads the artist from the arguments, or builds one from a passed audio, then starts the
 * blurred-art task and calls getArtistSongs. getArtistSongs loads the songs on a pool thread and
 * builds a new adapter on the main thread. The sort menu listener and swipe-to-refresh reload
 * through the same method using the shared artistId field, so that field must be set first.
 * onOffsetChanged fades the header and swaps the two toolbars as the app bar collapses, and the
 * play-all button posts the loaded list over EventBus.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.pelnotra.android.dataloader.ArtistAudioLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.LocalAudioListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalArtist;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.view.FastScroller;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalArtistSongsFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = LocalArtistSongsFragment.class.getSimpleName();
    private SwipeRefreshLayout refreshView;
    private TextView artistName;
    private FastScroller fastScroller;
    private View shadow;
    private FadeTextView emptyText;
    private Toolbar toolbar, toolbarBack;
    private AppBarLayout appBarLayout;
    private Helper helper;
    private FrameLayout collapsingInside;
    private ImageView artistCover, artistCoverMid, artistAction, artistAction2, goBack, goBack2;
    private ProgressBar progress;
    private LinearLayout playAllArtistSongs;
    /**
     * Set only in setData and stays 0 until an artist is known; the sort listener and onRefresh
     * pass it back to getArtistSongs to reload the same artist.
     */
    private long artistId;
    private SharedPreferences pref;
    private LinearLayout sectionAction;
    private LocalAudio localAudio;
    private LocalAudioListener listener;
    private LocalArtist localArtist;
    private RecyclerView recyclerView;
    /**
     * Assigned only when the storage permission check passes, so it stays null before the first
     * such load and otherwise keeps the result of the previous load.
     */
    private List<LocalAudio> localAudioList;
    private LocalAudioAdapter localAudioAdapter;
    /**
     * Created in setSortListener before setData runs, so the adapter built when the first load
     * finishes already receives it.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;


    public LocalArtistSongsFragment() {
        // Required empty public constructor
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        View localArtistView = inflater.inflate(R.layout.lay_frag_local_artist_songs, container, false);
        initComponents(localArtistView);
        // Order matters: initComponents must look up the views and read pref before the listeners
        // attach and setData uses them, and setSortListener must run before setData starts the
        // first load.
        setOnClickListeners(goBack, goBack2, artistAction, artistAction2, playAllArtistSongs);
        setSortListener();
        setData();
        return localArtistView;
    }

    private void setData() {
        // Without arguments nothing is loaded, artistId stays 0 and the list stays empty.
        if (getArguments() == null) return;

        localArtist = getArguments().getParcelable("local_artist");
        localAudio = getArguments().getParcelable("local_audio");
        if (localArtist == null && localAudio != null) {
            // build the artist from the passed audio
            localArtist = new LocalArtist(localAudio.getArtistId(), localAudio.getArtist(), 0, 0);
        }

        if (localArtist != null) {
            artistId = localArtist.getId();
            artistName.setText(localArtist.getName());

            // The blur runs on the thread pool alongside the song load started below; neither
            // waits for the other.
            new setBlurredArtistArt().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Expands without animation first; setEmptyText collapses it again once the load finds
            // a non-null empty list.
            appBarLayout.setExpanded(true, false);
            setActionBarTextColor(true);
            getArtistSongs(artistId);
        }
    }

    private void setSortListener() {
        // Stores the clicked item's order under local_audio_sort and reloads the current artist;
        // returning false leaves the click unconsumed.
        menuItemClickListener = item -> {
            pref.edit().putInt("local_audio_sort", item.getOrder()).apply();
            getArtistSongs(this.artistId);
            return false;
        };
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    private void initComponents(View v) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        shadow = v.findViewById(R.id.shadow);
        emptyText = v.findViewById(R.id.empty_text);
        refreshView = v.findViewById(R.id.refresh);
        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorGreen));
        refreshView.setOnRefreshListener(this);
        collapsingInside = v.findViewById(R.id.collapsing_inside);
        playAllArtistSongs = v.findViewById(R.id.play_all_local_artist_songs);
        goBack = v.findViewById(R.id.ic_local_artist_back);
        goBack2 = v.findViewById(R.id.ic_local_artist_back2);
        artistAction = v.findViewById(R.id.ic_local_artist_action);
        artistAction2 = v.findViewById(R.id.ic_local_artist_action2);
        artistName = v.findViewById(R.id.artist_name);
        artistCover = v.findViewById(R.id.artist_cover);
        artistCoverMid = v.findViewById(R.id.artist_cover_mid);
        sectionAction = v.findViewById(R.id.section_action);
        toolbarBack = v.findViewById(R.id.toolbar_back);
        toolbar = v.findViewById(R.id.toolbar);
        appBarLayout = v.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);
        progress = v.findViewById(R.id.progress);
        recyclerView = v.findViewById(R.id.rv_local_artist_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        fastScroller = v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The scroller is shown when the fast_scroll preference has never been set.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }


    /**
     * Each call starts a separate task, so a refresh or re-sort during a load builds its own
     * adapter and the task that finishes last decides what is shown. INVISIBLE keeps the list's
     * space in the layout while the spinner shows.
     */
    private void getArtistSongs(long artistId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Without permission the field is left untouched, so the adapter below receives
                // the previous list or null.
                if (helper.isReadAndWriteExternalPermissionGranted())
                    localAudioList = ArtistAudioLoader.getSongsForArtist(getActivity(), artistId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs before the adapter is set so the empty text and header state match the list
                // just loaded.
                setEmptyText();
                localAudioAdapter = new LocalAudioAdapter(getActivity(), localAudioList, listener, null, menuItemClickListener, true, false, false);
                recyclerView.setAdapter(localAudioAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                if (getActivity() != null)
                    recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list));

                // Registered again on every load, after the new adapter is in place.
                registerForContextMenu(recyclerView);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setEmptyText() {
        // Only a non-null empty list shows the text and collapses the header; a null list takes
        // the else branch, hides the text and expands the header.
        if (localAudioList != null && localAudioList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
            appBarLayout.setExpanded(false, true);
        } else {
            emptyText.setVisibility(View.GONE);
            appBarLayout.setExpanded(true, true);
        }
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement LocalAudioListener; otherwise attaching fails at once
        // rather than when a song is tapped.
        if (context instanceof LocalAudioListener) {
            listener = (LocalAudioListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LocalAudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Remembers which header state was last applied, so each collapse or expand transition in
     * onOffsetChanged runs once instead of on every offset callback.
     */
    private boolean isVisible = true;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset runs from 0 when expanded to minus the scroll range when collapsed. With
        // a range of 400 and an offset of -100, alpha is 0.75 and dim 0.25; at -400 alpha is 0 and
        // dim 1.
        float alpha = (float) verticalOffset / appBarLayout.getTotalScrollRange() + 1f;
        float dim = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();

        collapsingInside.setAlpha(alpha);
        shadow.setAlpha(dim);

        // Alpha reaches exactly 0 only at full collapse; the action section is then scaled out and
        // hidden after 100 ms, and the plain toolbar replaces toolbarBack.
        if (alpha == 0f && isVisible) {
            setActionBarTextColor(false);
            Animation scale_fab_in = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_in);
            sectionAction.getChildAt(0).startAnimation(scale_fab_in);
            new Handler().postDelayed(() -> sectionAction.setAlpha(0f), 100);
            isVisible = false;
            toolbarBack.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);

        } else if (alpha != 0f && !isVisible) {
            // Any offset short of full collapse brings the actions back and restores the back
            // toolbar.
            setActionBarTextColor(true);
            Animation scale_fab_out = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_out);
            sectionAction.animate().alpha(1f);
            sectionAction.getChildAt(0).startAnimation(scale_fab_out);
            isVisible = true;
            toolbarBack.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }

    }

    public void setActionBarTextColor(boolean whiteColor) {
    }

    @Override
    public void onClick(View v) {
        // Each action has two icons, one in each toolbar, so both ids lead to the same handler.
        switch (v.getId()) {
            case R.id.ic_local_artist_action:
            case R.id.ic_local_artist_action2:
                if (getActivity() != null)
                    helper.showLocalArtistActionBottomDialog(getActivity(), getActivity().getSupportFragmentManager(), localArtist);
                break;
            case R.id.ic_local_artist_back:
            case R.id.ic_local_artist_back2:
                if (getActivity() != null)
                    getActivity().onBackPressed();
                break;

            case R.id.play_all_local_artist_songs:
                // Posts the whole list with its first song as the one to start, addressed by
                // MainActivity's simple name; a null or empty list sends nothing.
                if (localAudioList != null && !localAudioList.isEmpty())
                    EventBus.getDefault().post(new Data(new String[]{MainActivity.class.getSimpleName()}
                            , "playAllLocalAudios", localAudioList, localAudioList.get(0)));

        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is dismissed at once because the progress bar shows the reload
        // instead.
        refreshView.setRefreshing(false);
        getArtistSongs(artistId);
    }

    /**
     * Builds a blurred drawable of the default artist icon off the main thread; the Bitmap
     * parameter is never read, and the task is started with no arguments.
     */
    private class setBlurredArtistArt extends AsyncTask<Bitmap, Void, List<Drawable>> {
        /**
         * Each task instance gets a new list holding at most one drawable.
         */
        List<Drawable> drawableList = new ArrayList<>();

        @Override
        protected List<Drawable> doInBackground(Bitmap... artistBitmap) {
            try {
                Bitmap defBitmap = helper.getBitmapFromVectorDrawable(R.drawable.ic_def_artist);
                drawableList.add(helper.convertBitmapToBlurredDrawable(defBitmap, getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawableList;
        }

        @Override
        protected void onPostExecute(List<Drawable> drawables) {
            // Skips the work when the fragment is no longer attached, since Glide needs the
            // activity.
            if (getActivity() == null) return;

            // The same drawable serves as source and placeholder. This keeps the cover from
            // flashing empty while Glide loads it. A failed blur leaves the list empty.
            if (drawables.size() > 0)
                Glide.with(getActivity()).load(drawables.get(0))
                        .centerInside()
                        .skipMemoryCache(true)
                        .placeholder(drawables.get(0))
                        .into(artistCover);

            // The middle cover always shows the unblurred default icon, whether or not the blur
            // succeeded.
            Glide.with(getActivity()).load(R.drawable.ic_def_artist)
                    .centerInside()
                    .skipMemoryCache(true)
                    .into(artistCoverMid);

        }
    }

}
