/*
 * Shows a list of audio tracks fetched for the signed-in user by getRecomSongs, or shows a login
 * card when no user_id is stored. initData chooses between the login card and getRecomSongs.
 * getRecomSongs shows cached items when offline, shows an empty list if the network dropped
 * between checks, or asks Api for tracks by user_id. onEvent takes the reply, setData turns each
 * JSON row into a VKAudio and setAudios puts them in a vertical list. A non-null vkAudioAdapter
 * marks the list as shown; onCreateView, onRefresh and a missing login reset it to null.
 */
package com.pelnotra.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hanks.htextview.fade.FadeTextView;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.VKAudioAdapter;
import com.pelnotra.android.api.Api;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.listener.VKAudioListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.view.FastScroller;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.jsoup.parser.Parser;

public class VKRecomFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = VKRecomFragment.class.getSimpleName();
    /**
     * Holds cached items, an empty list or a parsed reply. It is replaced on each load, never
     * merged.
     */
    private List<VKAudio> vkAudioList;
    private VKHelper vkHelper;
    /**
     * Set only by setAudios. While a request is pending it stays null, so any initData call in
     * that time starts getRecomSongs again.
     */
    private VKAudioAdapter vkAudioAdapter;
    private VKAudioListener listener;
    private FadeTextView emptyText;
    private ProgressBar progress;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private TextView btnVkLogin;
    private CardView secLogin;
    private SwipeRefreshLayout refreshView;
    private SharedPreferences pref;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before initComponents, which reads pref for the fast-scroll setting.
        initHelper();
        View view = inflater.inflate(R.layout.lay_frag_local_all_songs, container, false);
        initComponents(view);
        setOnClickListeners(btnVkLogin);
        // A new view has no list yet, so initData loads it.
        vkAudioAdapter = null;
        // Loading starts with the view, and onResume calls initData again.
        initData();
        return view;
    }

    private void initHelper() {
        vkHelper = VKHelper.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void initData() {
        // A user_id missing from preferences reads as "000" and counts as logged out. Clearing the
        // adapter makes the first initData after signing in load the list.
        if (pref.getString("user_id", "000").equals("000")) {
            secLogin.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            vkAudioAdapter = null;
        } else if (vkAudioAdapter == null) {
            secLogin.setVisibility(View.GONE);
            getRecomSongs();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) view.setOnClickListener(this);
    }

    private void initComponents(View view) {
        secLogin = view.findViewById(R.id.sec_login);
        btnVkLogin = view.findViewById(R.id.btn_login_vk);
        progress = view.findViewById(R.id.progress);
        emptyText = view.findViewById(R.id.empty_text);
        refreshView = view.findViewById(R.id.refresh);
        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorGreen));
        refreshView.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.rv_local_all_songs);
        // Unlike the playlists screen, this list always uses a vertical linear layout, set once
        // per view.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    private void getRecomSongs() {
        // apply() updates the in-memory preferences at once, so the read below sees this value; no
        // network means only_cache is true.
        pref.edit().putBoolean("only_cache", !VKHelper.getInstance(getActivity()).isNetworkReady()).apply();
        recyclerView.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        secLogin.setVisibility(View.GONE);
        // Offline shows cached items. Online sends the request with the stored user_id and leaves
        // the list hidden behind the progress bar until onEvent delivers a reply.
        if (pref.getBoolean("only_cache", false)) {
            vkAudioList = SQLite.getInstance(getActivity()).getCacheItemList(1);
            setAudios();
        } else if (!vkHelper.isNetworkReady()) {
            // Network dropped after only_cache was written: an empty list is shown, so
            // setEmptyText displays the empty message.
            vkAudioList = new ArrayList<>();
            setAudios();
        } else
            Api.getInstance(getActivity()).getRecomSongs(pref.getString("user_id", "000"), TAG);
    }

    // get easy data from json data
    private void setData(JSONArray jsonArray) {
        // On a null array vkAudioList keeps its previous value, and setAudios below still rebuilds
        // the adapter from it.
        if (jsonArray != null) {
            vkAudioList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Each row is a JSON array read by position, not by key.
                    JSONArray array = jsonArray.getJSONArray(i);
                    // Example: if field 13 is "a/b/c/d/e/f", its parts 2, 3 and 5 are "c", "d" and
                    // "f". Field 14 "x,y" gives "y", and any other part count gives the string
                    // "null". Field 13 with fewer than six parts throws, and only that row is
                    // skipped. Position i is the row's index in the reply, so skipped rows leave
                    // gaps.
                    VKAudio audio = new VKAudio(
                            false,
                            "download",
                            "/r",
                            array.getString(1) + "_" + array.getString(0) + ".frogo",
                            array.getString(0),
                            array.getString(1),
                            Parser.unescapeEntities(array.getString(4), true),
                            Parser.unescapeEntities(array.getString(3), true),
                            array.getString(5),
                            array.getString(14).split(",").length == 2 ? array.getString(14).split(",")[1] : "null",
                            array.getString(1) + "_" + array.getString(0) + "_" + array.getString(13).split("/")[2] + "_" + array.getString(13).split("/")[5],
                            "",
                            array.getString(13).split("/")[3],
                            i,
                            1
                    );
                    vkAudioList.add(audio);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        setAudios();
    }

    // set audios on recycler view
    private void setAudios() {
        setEmptyText();
        // A new adapter is built on every load; assigning it also marks the list as shown for
        // initData.
        vkAudioAdapter = new VKAudioAdapter(getActivity(), vkAudioList, listener, TAG, false, false);
        recyclerView.setAdapter(vkAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        if (getActivity() != null)
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list));
        registerForContextMenu(recyclerView);
    }

    private void setEmptyText() {
        // The empty message needs a list that exists and has no items; a null list only hides the
        // message.
        if (vkAudioList != null && vkAudioList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else emptyText.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only if no adapter is set yet, then re-applies the fast_scroll setting.
        initData();
        if (fastScroller != null && pref != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Sticky delivery lets a result posted while this fragment was stopped be handled when onStart
     * registers it again; a handled result is removed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data messageEvent) {
        if (messageEvent.getTags() == null) return;
        for (String tag : messageEvent.getTags()) {
            // The scan stops at the first tag that isn't TAG, so a reply is handled only when TAG
            // leads its tag list.
            if (tag == null || !tag.equals(TAG)) break;
            if (messageEvent.getAction() == null) break;
            switch (messageEvent.getAction()) {
                // Only this action is handled for this fragment; other actions with the same tag
                // are ignored.
                case "getPopularSongs":
                    // Handled once: a later register must not bring back this result.
                    EventBus.getDefault().removeStickyEvent(messageEvent);
                    setData(messageEvent.getData());
                    break;
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that doesn't implement VKAudioListener fails at once, before any adapter is
        // built.
        if (context instanceof VKAudioListener) {
            listener = (VKAudioListener) context;
        } else
            throw new RuntimeException(context.toString() + " must implement VKAudioListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_vk:
                // After login, initData runs again: it loads the list if a user_id is now stored,
                // or keeps the login card.
                VKHelper.getInstance(getActivity()).loginVK(getActivity(), o -> initData());
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once because the progress bar shows the reload. Clearing the
        // adapter forces initData to fetch.
        refreshView.setRefreshing(false);
        vkAudioAdapter = null;
        initData();
    }

    @Override
    public void isVisibleToUser() {
        // Re-reads fast_scroll so that a changed setting shows when the page becomes visible
        // without a resume.
        if (getActivity() == null) return;
        if (fastScroller != null && pref != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }
}
