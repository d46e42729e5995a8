/*
 * Shows one friend's audio list inside a collapsing header. onCreateView reads the friend passed
 * in the vk_user argument and starts a background task that blurs the friend's cover for the
 * header. It then loads songs either from the SQLite cache or by asking the Api; the Api reply
 * comes back as a Data event tagged with TAG, which onEvent hands to setData for parsing. Both
 * paths end in setAudios, which builds a fresh adapter over vkAudioList. The app bar offset fades
 * the header and swaps the two toolbars, and the play-all button posts the whole list to
 * MainActivity over EventBus.
 */
package com.pelnotra.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.pelnotra.android.adapter.VKAudioAdapter;
import com.pelnotra.android.api.Api;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.listener.VKAudioListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.model.VKUser;
import com.pelnotra.android.view.FastScroller;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.jsoup.parser.Parser;

public class VKFriendSongsFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = VKFriendSongsFragment.class.getSimpleName();

    private View shadow;
    private AppBarLayout appBarLayout;
    private Toolbar toolbarBack, toolbar;
    private FadeTextView emptyText;
    private FastScroller fastScroller;
    private RecyclerView recyclerView;
    private TextView userName;
    private ImageView goBack, goBack2, userAction, userAction2, userCover, userCoverMid;

    private FrameLayout collapsingInside;
    private LinearLayout playAllPlaylistSongs, sectionAction;
    private ProgressBar progress;
    private SwipeRefreshLayout refreshView;

    /**
     * Songs currently shown. setData or the cache query replaces the list as a whole, and play-all
     * sends it as a whole.
     */
    private List<VKAudio> vkAudioList;
    private VKAudioAdapter vkAudioAdapter;
    private VKAudioListener listener;
    private SharedPreferences pref;

    private VKHelper vkHelper;
    private Helper helper;
    /**
     * True while the expanded header is shown, so onOffsetChanged runs its hide and show steps
     * once per transition instead of on every offset change.
     */
    private boolean isVisible = true;

    private VKUser vkUser;
    /**
     * ownerID is the friend's id and is sent to the Api as the owner whose songs are requested.
     */
    private long playlistId, ownerID;
    private String accessHash, friendTitle, friendCoverUrl;

    /**
     * Order matters here: initHelper must run before initComponents, which reads pref for the fast
     * scroller, and initComponents must run before getData, which fills those views.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        initHelper();
        View rootView = inflater.inflate(R.layout.lay_frag_local_playlist_songs, container, false);
        initComponents(rootView);
        // The action buttons are hidden here but still get the click listener below.
        userAction.setVisibility(View.GONE);
        userAction2.setVisibility(View.GONE);
        setOnClickListeners(goBack, goBack2, userAction, userAction2, playAllPlaylistSongs);
        getData();
        return rootView;
    }

    private void getData() {
        // Without arguments, an activity or a vk_user parcel, nothing is loaded and vkAudioList
        // stays null.
        if (getArguments() == null || getActivity() == null) return;
        vkUser = getArguments().getParcelable("vk_user");
        if (vkUser == null) return;
        ownerID = vkUser.getId();

        //COVER
        friendCoverUrl = vkUser.getCover();
        //TITLE
        friendTitle = vkUser.getTitle();

        userName.setText(friendTitle);

        // The cover is fetched and blurred on the shared thread pool, so view creation does not
        // wait on the download.
        new setBlurredFriendArt(friendCoverUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        emptyText.setVisibility(View.GONE);

        setActionBarTextColor(true);

        getUserSongs();
    }

    private void initHelper() {
        helper = Helper.getInstance(getActivity());
        vkHelper = VKHelper.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Builds a fresh list from an array of arrays, reading each inner array as one song by fixed
     * positions. An entry that throws, for example one with a missing position or with a value at
     * index 13 that has fewer than six slash-separated parts, is printed and skipped so the rest
     * still load.
     */
    private void setData(JSONArray data) {
        vkAudioList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONArray song = data.getJSONArray(i);
                String extra = song.getString(12);
                boolean isBlock = true;
                // The song is blocked unless index 12 is exactly "[]".
                if (extra != null) isBlock = !extra.equals("[]");
                // Worked example: if index 13 is a/b/c/d/e/f, the id text becomes
                // song[1]_song[0]_c_f and the argument after the empty string is d. Index 14 of
                // x,y gives y, while a value with no comma or with three parts gives the text
                // null. The position passed is i, the JSON index, so positions skip a number after
                // a dropped entry.
                VKAudio vkAudio = new VKAudio(isBlock, "download",
                        "/o", song.getString(1) + "_" + song.getString(0) + ".frogo",
                        song.getString(0),
                        song.getString(1),
                        Parser.unescapeEntities(song.getString(4), true),
                        Parser.unescapeEntities(song.getString(3), true),
                        song.getString(5), song.getString(14).split(",").length == 2 ? song.getString(14).split(",")[1] : "null",
                        song.getString(1) + "_" + song.getString(0) + "_" + song.getString(13).split("/")[2] + "_" + song.getString(13).split("/")[5], "",
                        song.getString(13).split("/")[3],
                        i, 4);
                vkAudio.setUser(vkUser.toString().replace("'", "\""));
                vkAudioList.add(vkAudio);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // setAudios runs even when every entry failed, and then shows the empty-list text.
        setAudios();
    }

    private void setOnClickListeners(View... items) {
        for (View item : items) item.setOnClickListener(this);
    }

    private void initComponents(View v) {
        shadow = v.findViewById(R.id.shadow);
        emptyText = v.findViewById(R.id.empty_text);
        refreshView = v.findViewById(R.id.refresh);
        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorGreen));
        refreshView.setOnRefreshListener(this);
        collapsingInside = v.findViewById(R.id.collapsing_inside);
        playAllPlaylistSongs = v.findViewById(R.id.play_all_local_playlist_songs);
        goBack = v.findViewById(R.id.ic_local_playlist_back);
        goBack2 = v.findViewById(R.id.ic_local_playlist_back2);
        userAction = v.findViewById(R.id.ic_local_playlist_action);
        userAction2 = v.findViewById(R.id.ic_local_playlist_action2);
        userName = v.findViewById(R.id.playlist_name);
        userCover = v.findViewById(R.id.playlist_cover);
        userCoverMid = v.findViewById(R.id.playlist_cover_mid);
        sectionAction = v.findViewById(R.id.section_action);
        toolbarBack = v.findViewById(R.id.toolbar_back);
        toolbar = v.findViewById(R.id.toolbar);
        appBarLayout = v.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);
        progress = v.findViewById(R.id.progress);
        recyclerView = v.findViewById(R.id.rv_local_playlist_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        fastScroller = v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // Fast scroll is on unless the fast_scroll preference is false.
        fastScroller.setVisibility(!pref.getBoolean("fast_scroll", true) ? View.GONE : View.VISIBLE);
    }

    /**
     * Stores in the shared only_cache preference whether only the cache can be used, then reads
     * that same value back, so currentlyCaching is true exactly when the network was not ready at
     * the write. The online branch returns at once and the list appears later when onEvent
     * receives the reply, while both cache branches show it now.
     */
    private void getUserSongs() {
        pref.edit().putBoolean("only_cache", !VKHelper.getInstance(getActivity()).isNetworkReady()).apply();
        recyclerView.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        boolean currentlyCaching = pref.getBoolean("only_cache", false);

        if (vkUser != null) {
            if (currentlyCaching) {
                vkAudioList = SQLite.getInstance(getActivity()).getCacheFriendItemList(vkUser);
                setAudios();
            } else {
                if (vkHelper.isNetworkReady()) {
                    // The current user's id (default 000) and TAG go with the request; TAG is the
                    // tag onEvent filters on.
                    Api.getInstance(getActivity()).getUserSongs(pref.getString("user_id", "000"), String.valueOf(ownerID), TAG);
                } else {
                    vkAudioList = SQLite.getInstance(getActivity()).getCacheFriendItemList(vkUser);
                    setAudios();
                }
            }
        }
    }

    /**
     * Rebuilds the adapter on each call instead of updating the old one, so a refresh replaces the
     * whole list and replays the first-show layout animation.
     */
    private void setAudios() {

        setEmptyText();
        vkAudioAdapter = new VKAudioAdapter(getActivity(), vkAudioList, listener, TAG, true, false);
        recyclerView.setAdapter(vkAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        if (getActivity() != null) {
            LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list);
            recyclerView.setLayoutAnimation(layoutAnimationController);
        }
        registerForContextMenu(recyclerView);
    }

    private void setEmptyText() {
        // A null list takes the else branch, so only a list known to be empty shows the text and
        // collapses the header.
        if (vkAudioList != null && vkAudioList.size() == 0 && getActivity() != null) {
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
        // The swipe spinner stops at once; the progress bar set by getUserSongs shows the load
        // instead.
        refreshView.setRefreshing(false);
        getUserSongs();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so replies arrive only while the fragment is
        // started. The isRegistered check avoids registering twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Delivered on the main thread, so the handlers can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data event) {
        if (event.getTags() == null) return;
        for (String tag : event.getTags()) {
            // Tags other than TAG are skipped, so an event listing another tag first is still
            // handled. Each matching tag runs the action again.
            if (tag == null || !tag.equals(TAG) || event.getAction() == null) continue;
            switch (event.getAction()) {
                case "getUserSongs":
                    setData(event.getData());
                    break;

                // updateList reloads from the cache or the network the same way a swipe refresh
                // does.
                case "updateList":
                    getUserSongs();
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement VKAudioListener. It is handed to every adapter built in
        // setAudios and cleared on detach.
        if (context instanceof VKAudioListener)
            listener = (VKAudioListener) context;
        else {
            throw new RuntimeException(context.toString() + " must implement VKAudioListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (getActivity() == null) return;
        // verticalOffset runs from 0 when expanded down to minus the total scroll range when
        // collapsed. With a range of 400 and an offset of -100, alpha is 0.75 and shadowAlpha
        // 0.25; at -400, alpha is 0 and shadowAlpha is 1.
        float alpha = ((float) verticalOffset / appBarLayout.getTotalScrollRange()) + 1f;
        float shadowAlpha = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();

        collapsingInside.setAlpha(alpha);
        shadow.setAlpha(shadowAlpha);

        // The collapsed state is reached only at exactly zero alpha. The first child of the action
        // section scales out, and the section is made transparent 100 ms later, after the
        // animation has started.
        if (alpha == 0 && isVisible) {
            setActionBarTextColor(false);

            Animation hideFav = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_in);
            sectionAction.getChildAt(0).startAnimation(hideFav);
            new Handler()
                    .postDelayed(() -> sectionAction.setAlpha(0f), 100);
            isVisible = false;

            toolbarBack.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        } else if (alpha != 0 && !isVisible) {
            setActionBarTextColor(true);

            Animation showFav = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_out);
            sectionAction.animate().alpha(1f);
            sectionAction.getChildAt(0).startAnimation(showFav);
            isVisible = true;

            toolbarBack.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ic_local_playlist_action:
            case R.id.ic_local_playlist_action2:
                if (getActivity() != null) break;
                // without an activity this falls through to playing all songs

            case R.id.play_all_local_playlist_songs:
                // Play-all does nothing on a null or empty list; otherwise the full list and its
                // first song go to MainActivity.
                if (vkAudioList == null || vkAudioList.isEmpty()) break;
                EventBus.getDefault().post(new Data(new String[]{MainActivity.class.getSimpleName()}, "playAllVkAudios", vkAudioList, vkAudioList.get(0)));
                break;

            case R.id.ic_local_playlist_back:
            case R.id.ic_local_playlist_back2:
                if (getActivity() == null) return;
                getActivity().onBackPressed();
                break;
        }
    }

    public void setActionBarTextColor(boolean state) {
    }

    /**
     * Builds up to two drawables. Index 0 is the blurred default artist image, made on the calling
     * thread; index 1 is the blurred friend cover, added in the background when download and
     * decode succeed.
     */
    private class setBlurredFriendArt extends AsyncTask<Bitmap, Void, List<Drawable>> {
        private final String url;
        List<Drawable> drawableList = new ArrayList<>();
        private Bitmap bitmap;

        public setBlurredFriendArt(String url) {
            this.url = url;
            // blurred default artist image goes first in the drawable list
            try {
                Bitmap bitmap = helper.getBitmapFromVectorDrawable(R.drawable.ic_def_artist);
                if (bitmap != null)
                    drawableList.add(helper.convertBitmapToBlurredDrawable(bitmap, getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected List<Drawable> doInBackground(Bitmap... params) {
            try {
                // Downloads and decodes the cover. Any exception, including one from a null url,
                // leaves the list holding only the default drawable.
                bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
                drawableList.add(helper.convertBitmapToBlurredDrawable(bitmap, getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawableList;
        }

        @Override
        protected void onPostExecute(List<Drawable> drawable) {
            // The header shows the friend cover if it was made, else the default, with the default
            // as placeholder. The middle image gets the raw downloaded bitmap, with the vector
            // icon as placeholder. Nothing is loaded once the activity is gone or when both images
            // failed.
            if (getActivity() == null || drawable.size() <= 0) return;
            Glide
                    .with(getActivity())
                    .load(drawable.size() > 1 ? drawable.get(1) : drawable.get(0))
                    .centerInside()
                    .skipMemoryCache(true)
                    .placeholder(drawable.get(0))
                    .into(userCover);

            Glide
                    .with(getActivity())
                    .load(bitmap)
                    .centerInside()
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.ic_def_artist)
                    .into(userCoverMid);
        }
    }
}
