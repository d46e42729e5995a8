/*
 * Shows the current play queue from the LocalPlaylistHolder singleton as a drag-reorderable list,
 * with a banner ad unless the "is_free" preference is set and a button that offers to save the
 * queue to a local playlist. onCreateView finds the views first, then builds the list and the ad,
 * both of which read fields set there. The list is built only for a non-empty queue; an EventBus
 * "refreshList" event addressed to this class's TAG either builds it later or pushes the new queue
 * into the existing adapter. Visibility hints scroll the list back to the playing track and fade a
 * shadow view in or out.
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
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.LocalAudioAdapter;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.SimpleItemTouchHelperCallback;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.listener.LocalAudioListener;
import com.pelnotra.android.listener.OnStartDragListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.util.Util;
import com.pelnotra.android.view.FastScroller;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalPlaylistHolderFragment extends Fragment implements View.OnClickListener,OnStartDragListener{

    /**
     * Compared against event tags in onEvent, so other classes address this fragment by its simple
     * class name.
     */
    private final String TAG = LocalPlaylistHolderFragment.class.getSimpleName();

    private Helper helper;
    private SharedPreferences pref;
    private LocalAudioListener listener;
    private RecyclerView recyclerView;
    private LocalAudioAdapter localAudioAdapter;
    private FastScroller fastScroller;
    private TextView addToPlaylist;
    private LocalPlaylistHolder playlistHolder;
    private LinearLayoutManager layoutManager;
    private FrameLayout sectionAds;
    private AdView bannerView;
    private ProgressBar progress;
    private View shadow;
    private ItemTouchHelper mItemTouchHelper;

    public LocalPlaylistHolderFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        View rootView = inflater.inflate(R.layout.lay_frag_playlist_holder, container, false);
        // Must run first: getPlaylist, showAds and the click wiring all use the views, preferences
        // and banner it sets.
        initializeComponents(rootView);
        setOnClickListeners(addToPlaylist);
        getPlaylist();
        showAds();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Each view makes its own banner, so the banner goes with the view.
        if (bannerView != null) bannerView.destroy();
        super.onDestroyView();
    }

    private void showAds(){
        if(getActivity() == null) return;
        // "is_free" defaults to false, so the banner is added and an ad request is loaded unless
        // the preference is true.
        if(pref.getBoolean("is_free",false)){
            sectionAds.setVisibility(View.GONE);
        } else {
            sectionAds.addView(bannerView);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerView.loadAd(adRequest);
        }
    }

    private void getPlaylist(){
        playlistHolder = LocalPlaylistHolder.getInstance(getActivity());
        // An empty queue leaves the progress bar shown and localAudioAdapter null, which
        // refreshList relies on to build the list later.
        if(recyclerView == null || playlistHolder.getPlaylist().size() <= 0){
            return;
        }
        // This fragment is passed in, and onStartDrag hands drags to the ItemTouchHelper attached
        // just below.
        localAudioAdapter = new LocalAudioAdapter(getActivity(),playlistHolder.getPlaylist(), listener,this,
                null, false, true, false);
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(localAudioAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(localAudioAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        if(getActivity() != null) recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(),
                R.anim.anim_first_show_list));
        registerForContextMenu(recyclerView);
        // An offset of 0 puts the playing item at the top edge: if getCurrentPlaying returns 5,
        // item 5 is the first row shown.
        layoutManager.scrollToPositionWithOffset(playlistHolder.getCurrentPlaying(),0);
    }

    private void setOnClickListeners(View... views){
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    private void initializeComponents(View root){
        if(getActivity() == null) {
            return;
        }
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        progress = root.findViewById(R.id.progress);
        shadow = root.findViewById(R.id.shadow);
        shadow.setVisibility(View.GONE);
        addToPlaylist = root.findViewById(R.id.add_to_playlist);
        sectionAds = root.findViewById(R.id.sec_ads);
        recyclerView = root.findViewById(R.id.rv_playlist_holder);
        layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        fastScroller = root.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setVisibility(pref.getBoolean("fast_scroll",true) ? View.VISIBLE : View.GONE);
        // The banner is made once per view and destroyed in onDestroyView; showAds only attaches
        // it and loads an ad.
        bannerView = new AdView(getActivity());
        bannerView.setAdSize(AdSize.SMART_BANNER);
        bannerView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.add_to_playlist:
                if(getActivity() == null){
                    return;
                }
                // Without storage permission the click does nothing; with it the queue is read
                // fresh from the singleton and passed to the dialog as ids.
                if(helper.isReadAndWriteExternalPermissionGranted()) {
                    List<LocalAudio> playlist = LocalPlaylistHolder.getInstance(getActivity()).getPlaylist();
                    Util.getInstance(getActivity()).showAddToLocalPlaylistDialog(getActivity(), Util.getLocalAudiosIds(playlist));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        // Reapplies the "fast_scroll" preference, default true, each time the fragment is shown
        // again.
        if(!isHidden && fastScroller != null){
            fastScroller.setVisibility(pref.getBoolean("fast_scroll",true) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!isVisibleToUser){
            // When hidden, the list scrolls back to the playing track so it opens there next time;
            // nothing happens before getPlaylist has run.
            if(playlistHolder != null){
                layoutManager.scrollToPositionWithOffset(playlistHolder.getCurrentPlaying(),0);
            }
        }
        if(isVisibleToUser && shadow != null){
            shadow.setAlpha(0f);
            shadow.setVisibility(View.VISIBLE);

            // Fades in over 300 ms. setListener(null) is needed because animate() reuses one
            // animator per view, so a fade-out listener still set would otherwise hide the shadow
            // when this animation ends.
            shadow.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setListener(null);
        } else if(shadow != null){
            shadow.setAlpha(1f);
            // Fades out over 100 ms and only then sets GONE, so the shadow stays drawn for the
            // whole fade.
            shadow.animate()
                    .alpha(0f)
                    .setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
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
        // A repeated onStart returns here, since EventBus throws when an already registered
        // subscriber registers again.
        if (EventBus.getDefault().isRegistered(this)) return;
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Delivered on the main thread, so refreshList can touch the adapter and views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if(data.getTags() == null){
            return;
        }
        for(String tag : data.getTags()){
            // Tags that are null or differ from TAG, or a null action, are skipped. Each matching
            // tag runs the action once.
            if(tag == null || !tag.equals(TAG) || data.getAction() == null){
                continue;
            }
            // Only "refreshList" is handled; any other action falls through with no effect.
            switch(data.getAction()){
                case "refreshList":
                    refreshList();
                    break;
            }
        }
    }

    private void refreshList(){
        // The adapter is built in getPlaylist, which skips an empty queue; a queue empty when the
        // view was created is built here.
        if(localAudioAdapter == null) getPlaylist();
        else localAudioAdapter.updateList(playlistHolder.getPlaylist());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement LocalAudioListener or attaching fails; the listener goes to the
        // adapter built in getPlaylist.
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
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Forwards to the ItemTouchHelper that getPlaylist attaches to the list together with the
        // adapter.
        mItemTouchHelper.startDrag(viewHolder);
    }
}
