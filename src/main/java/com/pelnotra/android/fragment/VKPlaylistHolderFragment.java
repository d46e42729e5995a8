/*
 * Shows the songs of the VKPlaylistHolder playlist with a fast scroller, a banner ad unless the
 * is_free preference is set, and a shadow that fades with the page's visibility. onCreateView must
 * run initializeComponents before getPlaylist and showAds, since those read the views,
 * layoutManager, pref and bannerView it sets. The list is filled once per view and scrolled to the
 * holder's current playing index, and hiding the page scrolls back there. The add-to-playlist
 * button hands the ids of LocalPlaylistHolder's playlist to a dialog from Util.
 */
package com.pelnotra.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.VKAudioAdapter;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.holder.VKPlaylistHolder;
import com.pelnotra.android.listener.VKAudioListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.util.Util;
import com.pelnotra.android.view.FastScroller;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VKPlaylistHolderFragment extends Fragment implements View.OnClickListener {

    private final String TAG = VKPlaylistHolderFragment.class.getSimpleName();

    private AdView bannerView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private VKPlaylistHolder playlistHolder;
    private VKAudioListener listener;
    private VKAudioAdapter vkAudioAdapter;

    private FrameLayout secAds, secAddToPlaylist;
    private TextView addToPlaylist;

    private FastScroller fastScroller;
    private ProgressBar progress;
    private View shadow;

    private Helper helper;
    private SharedPreferences pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        View view = inflater.inflate(R.layout.lay_frag_playlist_holder, container, false);
        initializeComponents(view);
        setOnClickListeners(addToPlaylist);
        getPlaylist();
        showAds();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Each view makes its own banner, so the banner goes with the view.
        if (bannerView != null) bannerView.destroy();
        super.onDestroyView();
    }

    /**
     * The early return matches initializeComponents, which sets pref and bannerView only with an
     * activity. When is_free is false or missing, the banner is put into secAds and loaded;
     * otherwise the section is hidden.
     */
    private void showAds(){
        if (getActivity() == null) return;
        if (pref.getBoolean("is_free", false)) {
            secAds.setVisibility(View.GONE);
        } else {
            secAds.addView(bannerView);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerView.loadAd(adRequest);
        }
    }

    /**
     * With an empty playlist nothing is bound and the list's visibility is left as inflated. The
     * adapter gets true for both flags, where the user's own songs use false, false.
     */
    private void getPlaylist() {
        playlistHolder = VKPlaylistHolder.getInstance(getActivity());
        if (recyclerView != null && playlistHolder.getPlaylist().size() > 0) {
            vkAudioAdapter = new VKAudioAdapter(getActivity(), playlistHolder.getPlaylist(), listener, TAG, true, true);
            recyclerView.setAdapter(vkAudioAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            if (getActivity() != null)
                recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_first_show_list));
            registerForContextMenu(recyclerView);
            // Offset 0 puts the current song at the top, so index 12 becomes the first visible
            // row.
            layoutManager.scrollToPositionWithOffset(playlistHolder.getCurrentPlaying(), 0);
        }
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    /**
     * Nothing is set without an attached activity, so every field here then stays null.
     */
    private void initializeComponents(View view) {
        if (getActivity() != null) {
            pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            progress = view.findViewById(R.id.progress);
            shadow = view.findViewById(R.id.shadow);
            shadow.setVisibility(View.GONE);
            secAddToPlaylist = view.findViewById(R.id.sec_add_to_playlist);
            secAddToPlaylist.setVisibility(View.GONE);
            addToPlaylist = view.findViewById(R.id.add_to_playlist);
            secAds = view.findViewById(R.id.sec_ads);
            recyclerView = view.findViewById(R.id.rv_playlist_holder);
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            fastScroller = view.findViewById(R.id.fast_scroller);
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);

            // Sized and given its unit id from resources here; showAds adds it to secAds and loads
            // it.
            bannerView = new AdView(getActivity());
            bannerView.setAdSize(AdSize.SMART_BANNER);
            bannerView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.add_to_playlist:
                if (getActivity() != null) {
                    // Without storage read and write permission the click does nothing. The ids
                    // come from LocalPlaylistHolder, not from the VK playlist shown here.
                    if (helper.isReadAndWriteExternalPermissionGranted()) {
                        List<LocalAudio> itemList = LocalPlaylistHolder.getInstance(getActivity()).getPlaylist();
                        Util.getInstance(getActivity()).showAddToLocalPlaylistDialog(getActivity(), Util.getLocalAudiosIds(itemList));
                    }
                }
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reapplies fast_scroll each time the fragment is shown again.
        if (!hidden) {
            if (fastScroller != null)
                fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page leaves view, the list jumps back to the current song so it is there on
        // return; playlistHolder is null until getPlaylist has run.
        if (!isVisibleToUser) {
            if (playlistHolder != null)
                layoutManager.scrollToPositionWithOffset(playlistHolder.getCurrentPlaying(), 0);
        }
        if (isVisibleToUser && shadow != null) {
            shadow.setAlpha(0f);
            shadow.setVisibility(View.VISIBLE);
            // Clearing the listener matters: the animator keeps the fade-out's listener, which
            // would otherwise set the shadow to GONE when this fade-in ends.
            shadow.animate().alpha(1f).setDuration(300).setListener(null);
        } else if (shadow != null) {
            shadow.setAlpha(1f);
            shadow.animate().alpha(0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    shadow.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guards against a second registration, which EventBus would reject.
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
    public void onEvent(Data event) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement VKAudioListener or attaching throws.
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

}
