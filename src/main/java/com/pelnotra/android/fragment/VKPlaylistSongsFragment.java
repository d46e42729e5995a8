/*
 * Shows the songs of one VK playlist passed in the arguments under "vk_playlist", with a blurred
 * cover header that fades as the app bar collapses. On creation it starts a background cover
 * download and then asks for the songs. When the network is not ready, the list comes from the
 * SQLite cache. Otherwise an Api request tagged with TAG is sent, and the JSON reply comes back
 * through EventBus to onEvent, which builds VKAudio items in setData. setAudios then installs a
 * fresh adapter. Views, helpers and the song list are shared fields, so helpers must be set up
 * before views, and views before data.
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
import com.pelnotra.android.model.VKPlayList;
import com.pelnotra.android.view.FastScroller;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.jsoup.parser.Parser;

public class VKPlaylistSongsFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = VKPlaylistSongsFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshView;
    private FrameLayout collapsingInside;
    private ImageView playlistCover, playlistCoverMid;
    private Toolbar toolbarBack, toolbar;
    private ImageView goBack, goBack2;
    private LinearLayout playAllPlaylistSongs;
    private ImageView playlistAction, playlistAction2;
    private TextView playlistName;
    private FastScroller fastScroller;
    /**
     * True while the expanded header and its action section are shown; it starts true to match the
     * app bar's expanded state, and onOffsetChanged flips it only when the header reaches or
     * leaves full collapse.
     */
    private boolean isVisible = true;
    private AppBarLayout appBarLayout;
    private LinearLayout sectionAction;
    private View shadow;
    private RecyclerView recyclerView;

    private VKPlayList vkPlaylist;
    private VKAudioListener listener;
    /**
     * Stays null until the first load, from cache or from setData; the play-all handler and
     * setEmptyText both allow for null.
     */
    private List<VKAudio> vkAudioList;
    private ProgressBar progress;
    private VKAudioAdapter vkAudioAdapter;
    private FadeTextView emptyText;

    private VKHelper vkHelper;
    private SharedPreferences pref;
    private long playlistId, ownerID;
    private String playlistCoverUrl, playlistTitle, accessHash;
    private Helper helper;

    public VKPlaylistSongsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must run before initComponents, which reads the fast_scroll preference through
        // pref, and before getData, which uses helper in the cover task.
        initHelper();
        View v = inflater.inflate(R.layout.lay_frag_local_playlist_songs, container, false);
        initComponents(v);
        playlistAction.setVisibility(View.GONE);
        playlistAction2.setVisibility(View.GONE);
        setOnClickListeners(goBack, goBack2, playlistAction, playlistAction2, playAllPlaylistSongs);
        // Loading comes last because getData writes into playlistName, emptyText, recyclerView and
        // progress, which initComponents has just bound.
        getData();
        return v;
    }

    private void getData() {
        if (getArguments() != null && getActivity() != null) {
            vkPlaylist = getArguments().getParcelable("vk_playlist");
            if (vkPlaylist != null) {
                ownerID = vkPlaylist.getOwnerID();
                playlistId = vkPlaylist.getId();
                accessHash = vkPlaylist.getAccessHash();
                playlistCoverUrl = vkPlaylist.getCover();
                playlistTitle = vkPlaylist.getTitle();
                playlistName.setText(playlistTitle);
                // create blurredDrawable
                new setBlurredPlaylistArt(playlistCoverUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                emptyText.setVisibility(View.GONE);
                setActionBarTextColor(true);
                getPlaylistSongs();
            }
        }
    }

    /**
     * Builds up to two drawables: index 0 is the blurred default playlist icon, made in the
     * constructor on the caller's thread, and index 1 is the blurred downloaded cover, added in
     * the background. If the download or decode throws, only the default remains.
     */
    private class setBlurredPlaylistArt extends AsyncTask<Bitmap, Void, List<Drawable>> {

        private final String url;
        private Bitmap bitmap;
        List<Drawable> drawableList = new ArrayList<>();

        public setBlurredPlaylistArt(String url) {
            this.url = url;
            try {
                Bitmap bitmap = helper.getBitmapFromVectorDrawable(R.drawable.ic_def_playlist);
                if (bitmap != null) {
                    drawableList.add(helper.convertBitmapToBlurredDrawable(bitmap, getActivity()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected List<Drawable> doInBackground(Bitmap... args) {
            // try-with-resources closes the stream even when decoding or blurring throws; the
            // exception is printed and the list is still returned.
            try (InputStream in = new URL(url).openConnection().getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
                drawableList.add(helper.convertBitmapToBlurredDrawable(bitmap, getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawableList;
        }

        @Override
        protected void onPostExecute(List<Drawable> drawables) {
            // The size check covers the case where even the default icon could not be blurred and
            // the download also failed.
            if (getActivity() != null && drawables.size() > 0) {
                // The cover is used when present (two entries), and the blurred default stays as
                // the placeholder. With one entry, index 0 serves as both.
                Glide.with(getActivity())
                        .load(drawables.size() > 1 ? drawables.get(1) : drawables.get(0))
                        .centerInside()
                        .skipMemoryCache(true)
                        .placeholder(drawables.get(0))
                        .into(playlistCover);

                // The unblurred downloaded bitmap goes into the middle image; the default icon is
                // its placeholder.
                Glide.with(getActivity())
                        .load(bitmap)
                        .centerInside()
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.ic_def_playlist)
                        .into(playlistCoverMid);
            }
        }
    }

    private void initHelper() {
        helper = Helper.getInstance(getActivity());
        vkHelper = VKHelper.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Each element of array is itself a JSONArray whose fields are read by index. Each row has its
     * own try, so a row that is missing a field or is too short is printed and skipped, and the
     * other rows still load.
     */
    private void setData(JSONArray array) {
        vkAudioList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONArray obj = array.getJSONArray(i);
                String extra = obj.getString(12);
                // The song is blocked unless field 12 is exactly "[]".
                boolean isBlock = extra == null || !extra.equals("[]");
                VKAudio audio = new VKAudio(
                        isBlock,
                        "download",
                        "/p",
                        obj.getString(1) + "_" + obj.getString(0) + ".frogo",
                        obj.getString(0), obj.getString(1),
                        Parser.unescapeEntities(obj.getString(4),
                                true),
                        Parser.unescapeEntities(obj.getString(3),
                                true),
                        obj.getString(5),
                        obj.getString(14).split(",").length == 2 ?
                                obj.getString(14).split(",")[1] :
                                "null",
                        obj.getString(1) + "_" + obj.getString(0) +
                                "_" + obj.getString(13).split("/")[2] +
                                "_" + obj.getString(13).split("/")[5], "", obj.getString(13).split("/")[3],
                        i,
                        3);
                // Single quotes in the playlist's string form become double quotes before it is
                // attached to each song.
                audio.setPlayList(vkPlaylist.toString().replace("'", "\""));
                vkAudioList.add(audio);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setAudios();
    }

    /**
     * Registers this fragment as the click handler for every view passed in; onClick tells them
     * apart by id.
     */
    private void setOnClickListeners(View... viewsId) {
        for (View v : viewsId) {
            v.setOnClickListener(this);
        }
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
        playlistAction = v.findViewById(R.id.ic_local_playlist_action);
        playlistAction2 = v.findViewById(R.id.ic_local_playlist_action2);
        playlistName = v.findViewById(R.id.playlist_name);
        playlistCover = v.findViewById(R.id.playlist_cover);
        playlistCoverMid = v.findViewById(R.id.playlist_cover_mid);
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
        // Fast scrolling is on unless the user has turned off the fast_scroll preference, since
        // the default is true.
        fastScroller.setVisibility(!pref.getBoolean("fast_scroll", true) ? View.GONE : View.VISIBLE);
    }

    private void getPlaylistSongs() {
        // only_cache is rewritten on every load from the current network state. apply updates the
        // in-memory preferences at once, so the read just below already sees the new value.
        pref.edit().putBoolean("only_cache", !VKHelper.getInstance(getActivity()).isNetworkReady()).apply();
        // The list is hidden and the spinner shown until setAudios runs. That happens at once for
        // the cache path, or when the Api reply reaches onEvent.
        recyclerView.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        boolean onlyCache = pref.getBoolean("only_cache", false);
        if (vkPlaylist != null) {
            if (onlyCache) {
                vkAudioList = SQLite.getInstance(getActivity()).getCachePlaylistItemList(vkPlaylist);
                setAudios();
            } else if (!vkHelper.isNetworkReady()) {
                vkAudioList = SQLite.getInstance(getActivity()).getCachePlaylistItemList(vkPlaylist);
                setAudios();
            } else {
                // The request carries TAG so that the reply event can be matched in onEvent. If no
                // user_id is stored, "000" is sent.
                Api.getInstance(getActivity()).getPlaylistSongs(
                        pref.getString("user_id", "000"),
                        ownerID,
                        playlistId,
                        accessHash,
                        TAG);
            }
        }
    }

    /**
     * A new adapter is built on every load, so a refresh replaces the whole list instead of
     * merging into it. The listener comes from onAttach.
     */
    private void setAudios() {
        setEmptyText();
        vkAudioAdapter = new VKAudioAdapter(getActivity(), vkAudioList, listener, TAG, true, false);
        recyclerView.setAdapter(vkAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        if (getActivity() != null) {
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list));
        }
        registerForContextMenu(recyclerView);
    }

    private void setEmptyText() {
        // A null list falls to the else branch and is treated like a non-empty one. Only a loaded
        // empty list shows the animated empty text and collapses the app bar.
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
        // The swipe spinner is dismissed at once, because getPlaylistSongs shows its own progress
        // bar while loading.
        refreshView.setRefreshing(false);
        getPlaylistSongs();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects a second registration of the same subscriber, so this check keeps a
        // repeated onStart from throwing.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // After this, no events reach the fragment until the next onStart, including a playlist
        // reply that arrives while it is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTags() == null) return;
        for (String tag : data.getTags()) {
            // skip the tags that are not addressed to this fragment
            if (tag == null || !tag.equals(TAG) || data.getAction() == null) continue;
            // "getPlaylistSongs" carries the JSON reply to parse. "updateList" reloads the
            // playlist from the start, including the cache or network choice.
            switch (data.getAction()) {
                case "getPlaylistSongs":
                    setData(data.getData());
                    break;
                case "updateList":
                    getPlaylistSongs();
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement VKAudioListener, because the adapter hands song
        // actions to it. Any other host fails fast here.
        if (context instanceof VKAudioListener) {
            listener = (VKAudioListener) context;
        } else {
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
        // verticalOffset runs from 0 when fully expanded to minus the total scroll range when
        // fully collapsed. With a range of 300 and an offset of -150, alpha is 1 + (-150/300) =
        // 0.5 and alpha2 is 0.5. At -300, alpha is 0 and alpha2 is 1, so the header content fades
        // out while the shadow fades in.
        float alpha = 1 + ((float) verticalOffset / appBarLayout.getTotalScrollRange());
        float alpha2 = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
        collapsingInside.setAlpha(alpha);
        shadow.setAlpha(alpha2);
        // The switch happens only on the exact transition to full collapse while the header is
        // still marked visible. isVisible keeps it from repeating on every offset callback.
        if (alpha == 0 && isVisible) {
            setActionBarTextColor(false);
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_in);
            sectionAction.getChildAt(0).startAnimation(animation);
            // The section is hidden 100 ms later, which gives the scale-in animation on its first
            // child time to start.
            new Handler().postDelayed(() -> sectionAction.setAlpha(0), 100);
            isVisible = false;
            toolbarBack.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        } else if (alpha != 0 && !isVisible) {
            setActionBarTextColor(true);
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_fab_out);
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
            case R.id.ic_local_playlist_back:
            case R.id.ic_local_playlist_back2:
                // Both back icons, one per toolbar state, act like the system back press.
                if (getActivity() != null) getActivity().onBackPressed();
                break;
            case R.id.ic_local_playlist_action:
            case R.id.ic_local_playlist_action2:
                // With an activity present, the action icons do nothing. Only without one does
                // control reach the play-all case.
                if (getActivity() != null) break;
                // falls through to play all
            case R.id.play_all_local_playlist_songs:
                // Nothing is posted until a non-empty list has been loaded.
                if (vkAudioList == null || vkAudioList.isEmpty()) break;
                // The event is addressed to MainActivity by its simple class name. It carries the
                // whole list, with its first song as the one to start.
                EventBus.getDefault().post(new Data(new String[]{MainActivity.class.getSimpleName()},
                        "playAllVkAudios", vkAudioList, vkAudioList.get(0)));
                break;
        }
    }

    public void setActionBarTextColor(boolean flag) {
    }
}
