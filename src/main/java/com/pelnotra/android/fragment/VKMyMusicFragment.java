/*
 * Shows the signed-in user's song list, or a login card while the user_id preference still holds
 * its "000" default. onResume calls initData, which starts a load only while vkAudioAdapter is
 * null; onCreateView, onRefresh and a logged-out state set it back to null so the next initData
 * loads again. A load reads cached items from SQLite when the network is down, and otherwise asks
 * Api for the user's songs and waits for the reply as a sticky Data event tagged with TAG. setData
 * turns each JSON row into a VKAudio, and setAudios puts the list into a new VKAudioAdapter. A
 * later "refreshList" event drops one song and renumbers the rest.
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

public class VKMyMusicFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = VKMyMusicFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ProgressBar progress;
    private FadeTextView emptyText;
    private CardView secLogin;
    private TextView btnVkLogin;
    private SwipeRefreshLayout refreshView;

    /**
     * Backs the adapter; setData and refreshList replace it with a new list rather than changing
     * it in place.
     */
    private List<VKAudio> vkAudioList;
    private VKAudioAdapter vkAudioAdapter;
    /**
     * Host activity, cast in onAttach and cleared in onDetach; every adapter that setAudios builds
     * is given it.
     */
    private VKAudioListener listener;

    private FastScroller fastScroller;

    private VKHelper vkHelper;
    private SharedPreferences pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initHelper();
        View rootView = inflater.inflate(R.layout.lay_frag_local_all_songs, container, false);
        initComponents(rootView);
        setOnClickListeners(btnVkLogin);
        // A new view has no list yet, so the next initData loads it.
        vkAudioAdapter = null;
        return rootView;
    }

    private void initHelper() {
        vkHelper = VKHelper.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * The "000" default of user_id stands for no signed-in user. With a user, nothing happens
     * while an adapter exists, so coming back to the screen keeps the shown list instead of
     * reloading it.
     */
    private void initData() {
        if (pref.getString("user_id", "000").equals("000")) {
            secLogin.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            vkAudioAdapter = null;
        } else if (vkAudioAdapter == null) {
            secLogin.setVisibility(View.GONE);
            getMySongs();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    private void initComponents(View rootView) {
        secLogin = rootView.findViewById(R.id.sec_login);
        btnVkLogin = rootView.findViewById(R.id.btn_login_vk);
        progress = rootView.findViewById(R.id.progress);
        emptyText = rootView.findViewById(R.id.empty_text);
        refreshView = rootView.findViewById(R.id.refresh);
        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorGreen));
        refreshView.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.rv_local_all_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    private void getMySongs() {
        // only_cache is stored in preferences and read back just below: with no network it is
        // true, and the list comes from the SQLite cache with the same 2 that setData passes to
        // each VKAudio.
        pref.edit().putBoolean("only_cache", !VKHelper.getInstance(getActivity()).isNetworkReady()).apply();
        recyclerView.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        secLogin.setVisibility(View.GONE);

        if (pref.getBoolean("only_cache", false)) {
            vkAudioList = SQLite.getInstance(getActivity()).getCacheItemList(2);
            setAudios();
        } else {
            if (!vkHelper.isNetworkReady()) {
                vkAudioList = new ArrayList<>();
                setAudios();
            } else {
                // The reply is not returned here; it arrives later in onEvent as a getUserSongs
                // event carrying TAG, and progress stays visible until then. The user id is passed
                // for both arguments.
                Api.getInstance(getActivity()).getUserSongs(pref.getString("user_id", "000"), pref.getString("user_id", "000"), TAG);
            }
        }
    }

    private void setData(JSONArray jsonArray) {
        vkAudioList = new ArrayList<>();
        // Each row is a JSONArray read by position. A row that throws, such as one whose field 13
        // splits on "/" into fewer than six parts, is logged and skipped, so the list can be
        // shorter than the array and the line indices taken from i then skip numbers.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONArray jsonData = jsonArray.getJSONArray(i);
                String extra = jsonData.getString(12);
                // An extra of "[]" marks a playable song, so isBlock is false.
                boolean isPlayable = extra != null && extra.equals("[]");
                // For a row whose fields 0 and 1 are "7" and "5", the file name is "5_7.frogo".
                // Field 14 as "a,b" gives "b", while any other comma count gives the string
                // "null". The id joins fields 1 and 0 with parts 2 and 5 of field 13 split on "/",
                // and part 3 is passed on its own.
                VKAudio item = new VKAudio(
                        !isPlayable,
                        "download",
                        "/m",
                        jsonData.getString(1) + "_" + jsonData.getString(0) + ".frogo",
                        jsonData.getString(0),
                        jsonData.getString(1),
                        Parser.unescapeEntities(jsonData.getString(4),true),
                        Parser.unescapeEntities(jsonData.getString(3),true),
                        jsonData.getString(5),
                        jsonData.getString(14).split(",").length == 2 ? jsonData.getString(14).split(",")[1] : "null",
                        jsonData.getString(1) + "_" + jsonData.getString(0) + "_" + jsonData.getString(13).split("/")[2] + "_" + jsonData.getString(13).split("/")[5],
                        "",
                        jsonData.getString(13).split("/")[3],
                        i,
                        2
                );
                vkAudioList.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setAudios();
    }

    /**
     * Builds a fresh adapter on every call, which also makes vkAudioAdapter non-null so initData
     * stops reloading. The layout animation needs an attached activity for its context.
     */
    private void setAudios() {
        setEmptyText();
        vkAudioAdapter = new VKAudioAdapter(getActivity(), vkAudioList, listener, TAG, false, false);
        recyclerView.setAdapter(vkAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        if (getActivity() != null)
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list));
        registerForContextMenu(recyclerView);
    }

    private void setEmptyText() {
        // A null list hides the text just as a non-empty one does; only a list that exists and is
        // empty shows the message.
        if (vkAudioList != null && vkAudioList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
        if (fastScroller != null && pref != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check keeps a repeated onStart from registering twice, which EventBus would reject.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Because the event is sticky, a result posted while this fragment was stopped is delivered on
     * the next register; a handled result is removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(Data event) {
        if (event.getTags() == null) return;
        for (String tag : event.getTags()) {
            // The loop stops at the first tag that is not TAG, so an event is handled only when
            // its tags start with this fragment's TAG.
            if (tag == null || !tag.equals(TAG)) break;
            if (event.getAction() == null) break;
            switch (event.getAction()) {
                case "getUserSongs":
                    // Handled once: a later register must not bring back this result.
                    EventBus.getDefault().removeStickyEvent(event);
                    setData(event.getData());
                    break;
                case "refreshList":
                    refreshList(event.getVkAudio());
                    break;
            }
        }
    }

    private void refreshList(final VKAudio vkAudio){
        // Before the list is shown, or while a refresh reloads it, the load to come lacks the song.
        if (vkAudioAdapter == null) return;
        List<VKAudio> temp = new ArrayList<>(vkAudioList);
        temp.remove(vkAudio);
        vkAudioList = new ArrayList<>();
        for (int i = 0; i < temp.size(); i++) {
            VKAudio item = temp.get(i);
            item.setLine(i);
            vkAudioList.add(item);
        }
        vkAudioAdapter.updateList(vkAudioList);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement VKAudioListener; any other host fails as soon as the
        // fragment attaches.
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
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_login_vk:
                // When login reports back, initData checks user_id again and loads the songs if it
                // no longer holds the default.
                VKHelper.getInstance(getActivity()).loginVK(getActivity(), result -> initData());
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The pull spinner stops at once and progress shows the load instead; clearing the adapter
        // is what makes initData load again.
        refreshView.setRefreshing(false);
        vkAudioAdapter = null;
        initData();
    }

    @Override
    public void isVisibleToUser() {
        // Reapplies the fast_scroll preference, so a change to it shows when the page becomes
        // visible.
        if (getActivity() == null) return;
        if (fastScroller != null && pref != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }
}
