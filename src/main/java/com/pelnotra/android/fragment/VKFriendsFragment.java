/*
 * Lists the logged-in user's friends, or shows a login card when no user id is stored. initData
 * decides which to show, and it loads only while vkUserAdapter is null, so onResume does not
 * reload a list already on screen; refresh, logout and a new view clear the adapter to allow a
 * reload. Friends come from the SQLite cache when the network is not ready, or from an Api request
 * whose reply arrives as a sticky Data event tagged TAG. setData turns that JSON into VKUser
 * objects, and setFriends builds a grid or linear adapter from preferences.
 */
package com.pelnotra.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hanks.htextview.fade.FadeTextView;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.VKUserAdapter;
import com.pelnotra.android.api.Api;
import com.pelnotra.android.constant.Constant;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.listener.VKUserListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.VKUser;
import com.pelnotra.android.view.FastScroller;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class VKFriendsFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private final static String TAG = VKFriendsFragment.class.getSimpleName();

    private FadeTextView emptyText;
    private FastScroller fastScroller;
    private RecyclerView recyclerView;
    private List<VKUser> vkUserList;
    private VKUserAdapter vkUserAdapter;
    private ProgressBar progress;
    private SwipeRefreshLayout refreshView;
    /**
     * The host activity's VKUserListener, passed to each adapter; set in onAttach and cleared in
     * onDetach.
     */
    private VKUserListener listener;

    private CardView secLogin;
    private TextView btnVkLogin;

    private SharedPreferences pref;

    private VKHelper vkHelper;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        initHelper();
        View rootView = inflater.inflate(R.layout.lay_frag_local_all_songs, container, false);
        initComponents(rootView);
        setOnClickListeners(btnVkLogin);
        // A new view has no list yet, so the next initData loads it.
        vkUserAdapter = null;
        return rootView;
    }

    private void initHelper() {
        vkHelper = VKHelper.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * A stored user_id equal to its default 000 means no login: the login card shows and the
     * adapter is cleared so the list loads after login. When logged in, a non-null adapter means
     * the list is already shown, and nothing happens.
     */
    private void initData() {
        if (pref.getString("user_id", "000").equals("000")) {
            secLogin.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            vkUserAdapter = null;
        } else {
            if (vkUserAdapter == null) {
                secLogin.setVisibility(View.GONE);
                getFriends();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setOnClickListeners(View... items) {
        for (View item : items) item.setOnClickListener(this);
    }

    private void initComponents(View v) {
        secLogin = v.findViewById(R.id.sec_login);
        btnVkLogin = v.findViewById(R.id.btn_login_vk);
        progress = v.findViewById(R.id.progress);
        emptyText = v.findViewById(R.id.empty_text);
        refreshView = v.findViewById(R.id.refresh);
        refreshView.setColorSchemeColors(getResources().getColor(R.color.colorGreen));
        refreshView.setOnRefreshListener(this);
        recyclerView = v.findViewById(R.id.rv_local_all_songs);
        fastScroller = v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setVisibility(!pref.getBoolean("fast_scroll", true) ? View.GONE : View.VISIBLE);
    }


    /**
     * The only_cache flag is written from network readiness and read straight back. Cache results
     * are shown at once, while a network request is answered later through onEvent.
     */
    private void getFriends() {
        pref.edit().putBoolean("only_cache", !VKHelper.getInstance(getActivity()).isNetworkReady()).apply();
        recyclerView.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        secLogin.setVisibility(View.GONE);
        boolean currentlyCaching = pref.getBoolean("only_cache", false);
        if (currentlyCaching) {
            vkUserList = SQLite.getInstance(getActivity()).getCacheUserList();
            setFriends();
        } else {
            if (vkHelper.isNetworkReady()) {
                // Uses the stored access_token (default 000) and TAG, the tag onEvent accepts.
                Api.getInstance(getActivity()).getFriends(pref.getString("access_token", "000"), TAG);
            } else {
                vkUserList = SQLite.getInstance(getActivity()).getCacheUserList();
                setFriends();
            }
        }
    }

    /**
     * Each object needs id, first_name, last_name and photo_200, and one missing any of them is
     * printed and skipped. A null array returns before the current list is touched.
     */
    private void setData(JSONArray data) {
        if (data == null) return;
        vkUserList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject object = data.getJSONObject(i);
                // The name is the first and last name joined by one space; for example, Ann and
                // Lee give Ann Lee.
                VKUser vkUser = new VKUser(
                        object.getLong("id"),
                        object.getString("first_name") + " " + object.getString("last_name"),
                        object.getString("photo_200"));
                vkUserList.add(vkUser);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setFriends();
    }

    private void setFriends() {

        setEmptyText();
        // The layout manager and the adapter read the same pref_use_grid_list flag, so the item
        // layout matches. The grid column count falls back to Constant.def_grid_list_count.
        if (pref.getBoolean("pref_use_grid_list", false)) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), pref.getInt("pref_grid_list_count", Constant.def_grid_list_count)));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        }

        vkUserAdapter = new VKUserAdapter(getActivity(), vkUserList, listener, pref.getBoolean("pref_use_grid_list", false));
        recyclerView.setAdapter(vkUserAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        if (getActivity() != null) {
            LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list);
            recyclerView.setLayoutAnimation(layoutAnimationController);
        }
        registerForContextMenu(recyclerView);
    }

    private void setEmptyText() {
        // Only an empty, non-null list shows the empty text; a null list hides it.
        if (vkUserList != null && vkUserList.size() == 0 && getActivity() != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running initData on every resume picks up a login or logout done elsewhere. The fast
        // scroller is re-read so a changed fast_scroll setting takes effect.
        initData();
        if (fastScroller != null && pref != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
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
     * Sticky, so a reply posted while the fragment was stopped is still delivered when onStart
     * registers again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data event) {
        if (event.getTags() == null) return;
        for (String tag : event.getTags()) {
            // The scan stops at the first null or non-matching tag, so an event is handled only if
            // TAG comes before any other tag.
            if (tag == null || !tag.equals(TAG) || event.getAction() == null) break;
            switch (event.getAction()) {
                case "getFriends":
                    // Handled once: a later register must not bring back this result.
                    EventBus.getDefault().removeStickyEvent(event);
                    setData(event.getData());
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VKUserListener)
            listener = (VKUserListener) context;
        else {
            throw new RuntimeException(context.toString() + " must implement VKUserListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login_vk:
                // The login button is shown only in the logged-out branch, which clears the
                // adapter, so the callback's initData loads the friends.
                VKHelper.getInstance(getActivity()).loginVK(getActivity(), result -> initData());
                break;
        }
    }

    @Override
    public void onRefresh() {
        refreshView.setRefreshing(false);
        // Clearing the adapter forces initData to reload instead of keeping the shown list.
        vkUserAdapter = null;
        initData();
    }

    @Override
    public void isVisibleToUser() {
        if (getActivity() == null) return;
        if (fastScroller != null && pref != null)
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }
}
