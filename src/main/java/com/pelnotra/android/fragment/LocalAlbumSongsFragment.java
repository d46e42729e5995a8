/*
 * Shows one album's songs under a collapsing header with blurred cover art. onCreateView wires
 * views and listeners, then reads the album from the arguments, or builds one from a single song's
 * album fields. It then fills the header, starts the cover-art task and loads the song list.
 * Loading runs as an AsyncTask on a shared single-thread executor: the list is hidden behind a
 * progress bar, fetched for the album id, then shown through a new adapter, and refresh and sort
 * choices repeat the same load. Scrolling the app bar fades the header and swaps the two toolbars;
 * the play-all button posts the loaded list to the main activity through EventBus.
 */
package com.pelnotra.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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
import com.pelnotra.android.dataloader.AlbumAudioLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.LocalAudioListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAlbum;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.util.Util;
import com.pelnotra.android.view.FastScroller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalAlbumSongsFragment extends Fragment implements
        AppBarLayout.OnOffsetChangedListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = LocalAlbumSongsFragment.class.getSimpleName();
    // Loads run one at a time, so the last refresh or sort asked for is the one shown.
    private static final Executor LOAD_EXECUTOR = Executors.newSingleThreadExecutor();
    private RecyclerView recyclerView;
    private LocalAudio localAudio;
    private LocalAlbum localAlbum;
    /**
     * Kept after setData so refresh and sort choices can reload the same album; stays 0 until an
     * album is found in the arguments.
     */
    private long albumId;

    /* Views*/
    private View shadow;
    private FadeTextView emptyText;
    private SwipeRefreshLayout refreshView;
    private FrameLayout collapsingInside;
    private LinearLayout playAllAlbumSongs;
    private ImageView goBack, goBack2, albumAction, albumAction2;
    private TextView albumTitle, albumArtistName;
    private ImageView albumCover, albumCoverMid;

    private LinearLayout sectionAction;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar, toolbarBack;
    private ProgressBar progress;
    private FastScroller fastScroller;

    /* Data*/
    private LocalAudioListener listener;
    /**
     * Written by each load's background step and read on the main thread by the adapter, the empty
     * text and play-all; stays null until a load runs with permission granted.
     */
    private List<LocalAudio> localAudioList;

    /* Adapter*/
    private LocalAudioAdapter localAudioAdapter;
    private Helper helper;
    /**
     * Built in setSortListener and passed into each new adapter created by a load.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;
    private SharedPreferences pref;
    /**
     * True while the expanded header and its action section are showing; onOffsetChanged flips it
     * so the hide and show animations run once per crossing instead of on every offset.
     */
    private boolean isVisible = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initComponents sets pref and every view before setSortListener and
        // setData, and setData's load needs recyclerView and progress in place; listener is
        // already set because onAttach runs before onCreateView.
        helper = Helper.getInstance(getActivity());
        View v = inflater.inflate(R.layout.lay_frag_local_album_songs, container, false);
        initComponents(v);
        setOnClickListeners(goBack, goBack2, albumAction, albumAction2, playAllAlbumSongs);
        setSortListener();
        setData();
        return v;
    }

    private void setData() {
        if (getArguments() == null) {
            return;
        }
        localAlbum = getArguments().getParcelable("local_album");
        localAudio = getArguments().getParcelable("local_audio");


        // A single song is enough to open its album: its album id, album name, artist and artist
        // id make a LocalAlbum with the last two counts at 0.
        if (localAlbum == null && localAudio != null) {
            localAlbum = new LocalAlbum(localAudio.getAlbumid(), localAudio.getAlbum(), localAudio.getArtist(), localAudio.getArtistId(), 0, 0);
        }
        if (localAlbum != null) {
            albumId = localAlbum.getId();
            String title = localAlbum.getTitle();
            String artist = localAlbum.getArtistName();
            Uri uri = Util.getAlbumArtUri(albumId);

            albumArtistName.setText(artist);
            albumTitle.setText(title);
            // Cover art goes on the shared thread pool, so it does not wait behind song loads on
            // LOAD_EXECUTOR.
            new setBlurredAlbumArt(uri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Starts expanded without animation; setEmptyText may collapse it again once the songs
            // arrive.
            appBarLayout.setExpanded(true, false);
            setActionBarTextColor(true);
            getAlbumSongs(albumId);

        }
    }

    private void setSortListener() {
        menuItemClickListener = item -> {
            // The chosen menu item's order is stored as the sort value, then the album is
            // reloaded; returning false reports the item as not consumed.
            pref.edit().putInt("local_audio_sort", item.getOrder()).apply();
            getAlbumSongs(albumId);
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
        playAllAlbumSongs = v.findViewById(R.id.play_all_local_album_songs);
        goBack = v.findViewById(R.id.ic_local_album_back);
        goBack2 = v.findViewById(R.id.ic_local_album_back2);
        albumAction = v.findViewById(R.id.ic_local_album_action);
        albumAction2 = v.findViewById(R.id.ic_local_album_action2);
        albumTitle = v.findViewById(R.id.album_title);
        albumArtistName = v.findViewById(R.id.album_artist_name);
        albumCover = v.findViewById(R.id.album_cover);
        albumCoverMid = v.findViewById(R.id.album_cover_mid);


        sectionAction = v.findViewById(R.id.section_action);
        toolbarBack = v.findViewById(R.id.toolbar_back);
        toolbar = v.findViewById(R.id.toolbar);
        appBarLayout = v.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);
        progress = v.findViewById(R.id.progress);

        recyclerView = v.findViewById(R.id.rv_local_album_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        fastScroller = v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // Visibility follows the fast_scroll value that the audio settings screen writes, and the
        // scroller is shown when nothing is stored.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);

    }

    /**
     * Each call makes a new AsyncTask; on the single-thread executor a second call waits until the
     * first has finished, so the later result is the one left on screen.
     */
    private void getAlbumSongs(long albumId) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                recyclerView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Without storage permission the list is not fetched and keeps its previous value,
                // so a first load leaves it null.
                if (helper.isReadAndWriteExternalPermissionGranted()) {
                    localAudioList = AlbumAudioLoader.getSongsForAlbum(getActivity(), albumId);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // setEmptyText runs first, so the header expands or collapses before the new
                // adapter appears.
                setEmptyText();
                // A fresh adapter is built on each load; listener is null here if the fragment was
                // detached while loading.
                localAudioAdapter = new LocalAudioAdapter(getActivity(), localAudioList, listener, null, menuItemClickListener, true, false, false);
                recyclerView.setAdapter(localAudioAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                // Set animation layout
                if (getActivity() != null) {
                    // getActivity() is null once the fragment is detached, so the layout animation
                    // is skipped then.
                    recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list));
                }
                registerForContextMenu(recyclerView);
            }
        }.executeOnExecutor(LOAD_EXECUTOR);
    }

    private void setEmptyText() {
        // Only a loaded, empty list shows the message and collapses the header; a null list takes
        // the else branch and expands it. An album with 0 songs gives size 0 and the message,
        // while 12 songs hide it.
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
    public void onRefresh() {
        // The swipe spinner is cleared at once because getAlbumSongs shows its own progress bar
        // during the reload.
        refreshView.setRefreshing(false);
        getAlbumSongs(albumId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guards against EventBus throwing on a second registration when onStart runs again.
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
        // The host activity must implement LocalAudioListener; any other host makes attach throw.
        if (context instanceof LocalAudioListener) {
            listener = (LocalAudioListener) context;
        } else
            throw new RuntimeException(context.toString() + " must implement LocalAudioListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset runs from 0 (fully expanded) down to minus the total scroll range (fully
        // collapsed). With a range of 300 and an offset of -150, both the header alpha and the
        // shadow alpha are 0.5. At -300 the header alpha is 0 and the shadow alpha is 1.
        float alpha = ((float) verticalOffset / appBarLayout.getTotalScrollRange()) + 1;
        float alphaShadow = ((float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange());
        collapsingInside.setAlpha(alpha);
        shadow.setAlpha(alphaShadow);

        // alpha is exactly 0 only when the offset equals minus the full scroll range, that is,
        // fully collapsed.
        if (alpha == 0 && isVisible) {
            setActionBarTextColor(false);
            // Reverse animation
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_in);
            sectionAction.getChildAt(0).startAnimation(animation);
            // The action section is made transparent 100 ms after its first child's scale
            // animation starts; the expanding branch fades it back to 1.
            new Handler().postDelayed(() -> sectionAction.setAlpha(0), 100);
            isVisible = false;
            // Collapsed shows the plain toolbar, expanded shows the back toolbar.
            toolbarBack.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        } else if (alpha != 0 && !isVisible) {
            setActionBarTextColor(true);
            // Animation
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_out);
            sectionAction.animate().alpha(1);
            sectionAction.getChildAt(0).startAnimation(animation);

            isVisible = true;
            toolbarBack.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ic_local_album_back:
            // Each button exists twice, for the expanded and collapsed headers, so both ids share
            // one case.
            case R.id.ic_local_album_back2:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.ic_local_album_action:
            case R.id.ic_local_album_action2:
                if (getActivity() != null) {
                    helper.showLocalAlbumActionBottomDialog(getActivity(),
                            getActivity().getSupportFragmentManager(), localAlbum);
                }
                break;
            case R.id.play_all_local_album_songs:
                if (localAudioList != null && !localAudioList.isEmpty()) {
                    // Tagged with MainActivity's simple name and given the first song as the
                    // starting track; nothing is sent while the list is null or empty.
                    EventBus.getDefault().post(new Data(new String[]{MainActivity.class.getSimpleName()}, "playAllLocalAudios", localAudioList, localAudioList.get(0)));
                }
                break;

        }
    }

    public void setActionBarTextColor(boolean enable) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data object) {
    }

    /**
     * Builds the header art: drawableList index 0 is a blurred default album icon made in the
     * constructor on the calling thread, and index 1, if present, is the blurred real cover made
     * in the background.
     */
    private class setBlurredAlbumArt extends AsyncTask<Bitmap, Void, List<Drawable>> {

        private final Uri uri;
        /**
         * Set in doInBackground and read in onPostExecute for the unblurred middle cover.
         */
        private Bitmap bitmap;
        List<Drawable> drawableList = new ArrayList<>();

        public setBlurredAlbumArt(Uri uri) {
            this.uri = uri;
            try {
                // get initial bitmap (if there is no album art) and convert to blurred drawable
                Bitmap bitmap = helper.getBitmapFromVectorDrawable(R.drawable.ic_def_album);
                drawableList.add(helper.convertBitmapToBlurredDrawable(bitmap, getActivity()));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected List<Drawable> doInBackground(Bitmap... bitmaps) {
            try {
                //get album art from uri and convert to blurred drawable
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                drawableList.add(helper.convertBitmapToBlurredDrawable(bitmap, getActivity()));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawableList;
        }

        @Override
        protected void onPostExecute(List<Drawable> drawableList) {
            // Skipped if the fragment was detached while the task ran. albumCover gets the blurred
            // cover when it loaded, else the blurred default, with the default as placeholder;
            // albumCoverMid gets the unblurred bitmap with the vector icon as placeholder.
            if (getActivity() != null) {

                //set blurred album art
                Glide.with(getActivity())
                        .load(drawableList.size() > 1 ? drawableList.get(1) : drawableList.get(0))
                        .centerInside()
                        .skipMemoryCache(true)
                        .placeholder(drawableList.get(0))
                        .into(albumCover);

                //load album art from bitmap without memory cache
                Glide.with(getActivity())
                        .load(bitmap)
                        .centerInside()
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.ic_def_album)
                        .into(albumCoverMid);
            }
        }
    }
}
