/*
 * Shows the signed-in user's playlists as a list or a grid, or shows a login card when no user_id
 * is stored. initData chooses between the login card and getPlaylists. getPlaylists either fills
 * vkPlaylistList from the SQLite cache when the network isn't ready or asks Api for the playlists.
 * onEvent takes the reply, setData parses it and setPlaylists shows it. A non-null
 * vkPlaylistAdapter marks the list as loaded; onCreateView, onRefresh and a missing login set it
 * back to null, so the next initData, usually from onResume, loads again.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hanks.htextview.fade.FadeTextView;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.VKPlaylistAdapter;
import com.pelnotra.android.api.Api;
import com.pelnotra.android.constant.Constant;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.listener.VKPlaylistListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.VKPlayList;
import com.pelnotra.android.view.FastScroller;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.parser.Parser;

public class VKPlaylistsFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = VKPlaylistsFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private ProgressBar progress;
    /**
     * Holds either the cached list or a freshly parsed reply. It is replaced, never appended to,
     * on each load, and is null until the first load.
     */
    private List<VKPlayList> vkPlaylistList;
    /**
     * Doubles as the loaded flag: initData fetches only while this is null, and only setPlaylists
     * sets it.
     */
    private VKPlaylistAdapter vkPlaylistAdapter;
    private FadeTextView emptyText;
    private FastScroller fastScroller;
    /**
     * Host activity, set in onAttach and cleared in onDetach; each new adapter gets it.
     */
    private VKPlaylistListener listener;
    private VKHelper vkHelper;
    // views
    private TextView btnVkLogin;
    private CardView secLogin;
    private SwipeRefreshLayout refreshView;
    // preferences
    private SharedPreferences pref;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before initComponents, which reads pref for the fast-scroll setting.
        initHelper();
        View view = inflater.inflate(R.layout.lay_frag_local_all_songs, container, false);
        initComponents(view);
        setOnClickListeners(btnVkLogin);
        // A new view has no list yet, so the next initData loads it.
        vkPlaylistAdapter = null;
        return view;
    }

    private void initHelper() {
        vkHelper = VKHelper.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void initData() {
        // A user_id missing from preferences reads as "000" and counts as logged out. Clearing the
        // adapter here makes the first initData after signing in load the list.
        if (pref.getString("user_id", "000").equals("000")) {
            secLogin.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            vkPlaylistAdapter = null;
        } else if (vkPlaylistAdapter == null) {
            secLogin.setVisibility(View.GONE);
            getPlaylists();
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
        fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The fast scroller is shown unless the fast_scroll setting is explicitly off.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    private void getPlaylists() {
        // apply() updates the in-memory preferences at once, so the read below sees this value.
        // Example: with no network, only_cache becomes true and the first cache branch runs.
        pref.edit().putBoolean("only_cache", !VKHelper.getInstance(getActivity()).isNetworkReady()).apply();
        recyclerView.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        secLogin.setVisibility(View.GONE);
        // Both offline branches show the same cached list. Only with a ready network is a request
        // sent, and the list stays hidden behind the progress bar until onEvent delivers a reply.
        if (pref.getBoolean("only_cache", false)) {
            vkPlaylistList = SQLite.getInstance(getActivity()).getCachePlaylistList();
            setPlaylists();
        } else if (!vkHelper.isNetworkReady()) {
            vkPlaylistList = SQLite.getInstance(getActivity()).getCachePlaylistList();
            setPlaylists();
        } else Api.getInstance(getActivity()).getPlaylist(TAG);
    }

    // get easy data from json data
    private void setData(JSONArray jsonArray) {
        // On a null array nothing changes, so the progress bar and hidden list stay as
        // getPlaylists left them.
        if (jsonArray != null) {
            vkPlaylistList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Each entry needs id, owner_id, title, cover and access_hash. A missing or
                    // mistyped field throws, and only that entry is skipped. HTML entities in
                    // title and cover are unescaped, so "&amp;" becomes "&".
                    VKPlayList vkPlayList = new VKPlayList(
                            jsonObject.getLong("id"),
                            jsonObject.getLong("owner_id"),
                            Parser.unescapeEntities(jsonObject.getString("title"), true),
                            Parser.unescapeEntities(jsonObject.getString("cover"), true),
                            jsonObject.getString("access_hash"));
                    vkPlaylistList.add(vkPlayList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setPlaylists();
        }
    }

    // set playlists on recycler view
    private void setPlaylists() {
        setEmptyText();
        // The grid's column count comes from pref_grid_list_count, falling back to
        // Constant.def_grid_list_count. The layout manager is rebuilt on every load, so a changed
        // setting takes effect on the next refresh.
        if (pref.getBoolean("pref_use_grid_list", false))
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), pref.getInt("pref_grid_list_count", Constant.def_grid_list_count)));
        else
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter gets the same grid flag as the layout manager, so its item layout matches
        // the chosen mode.
        vkPlaylistAdapter = new VKPlaylistAdapter(getActivity(), vkPlaylistList, listener, pref.getBoolean("pref_use_grid_list", false));
        recyclerView.setAdapter(vkPlaylistAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        if (getActivity() != null)
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list));
        registerForContextMenu(recyclerView);
    }

    private void setEmptyText() {
        // The empty message needs a list that exists and has no items; a null list only hides the
        // message.
        if (vkPlaylistList != null && vkPlaylistList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else emptyText.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on first resume and after any reset of the adapter, then re-applies the
        // fast_scroll setting.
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
     * Sticky delivery means a result posted while this fragment was stopped is still handled when
     * onStart registers it again; a handled result is removed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data messageEvent) {
        // The scan stops at the first tag that isn't TAG, so a reply is handled only when TAG
        // leads its tag list.
        if (messageEvent.getTags() == null) return;
        for (String tag : messageEvent.getTags()) {
            if (tag == null || !tag.equals(TAG)) break;
            if (messageEvent.getAction() == null) break;
            switch (messageEvent.getAction()) {
                case "getPlaylists":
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
        // A host that doesn't implement VKPlaylistListener fails at once, before any adapter is
        // built.
        if (context instanceof VKPlaylistListener) {
            listener = (VKPlaylistListener) context;
        } else
            throw new RuntimeException(context.toString() + " must implement VKPlaylistListener");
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
                // After login, initData runs again: it shows the list if a user_id is now stored,
                // or keeps the login card.
                VKHelper.getInstance(getActivity()).loginVK(getActivity(), o -> initData());
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once because the progress bar shows the reload. Clearing the
        // adapter forces initData to fetch even though a list is shown.
        refreshView.setRefreshing(false);
        vkPlaylistAdapter = null;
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
