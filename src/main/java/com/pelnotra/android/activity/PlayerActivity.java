/*
 * Runs the now-playing screen. A ViewPager shows a player page and a playlist page, picked by
 * whichever audio service, local or VK, reports itself working. Two hidden song-list fragments sit
 * in a separate container. While the activity is started, EventBus Data events tagged with this
 * class's TAG drive navigation and playback, and list callbacks from the two listener interfaces
 * also start playback. Each play request compares the tapped item with the playlist holder's
 * playing and last-playing items to choose pause, resume or a fresh start. VK items without a
 * cache name need a network, and their non-https URLs are refreshed through Api first.
 */
package com.pelnotra.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.pelnotra.android.R;
import com.pelnotra.android.adapter.LocalAudioAdapter;
import com.pelnotra.android.adapter.PlayerViewPagerAdapter;
import com.pelnotra.android.adapter.VKAudioAdapter;
import com.pelnotra.android.api.Api;
import com.pelnotra.android.fragment.LocalAlbumSongsFragment;
import com.pelnotra.android.fragment.LocalAlbumsFragment;
import com.pelnotra.android.fragment.LocalArtistSongsFragment;
import com.pelnotra.android.fragment.LocalArtistsFragment;
import com.pelnotra.android.fragment.LocalPlayerFragment;
import com.pelnotra.android.fragment.LocalPlaylistHolderFragment;
import com.pelnotra.android.fragment.VKPlayerFragment;
import com.pelnotra.android.fragment.VKPlaylistHolderFragment;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.holder.FragmentHolder;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.holder.VKPlaylistHolder;
import com.pelnotra.android.listener.LocalAudioListener;
import com.pelnotra.android.listener.OnAudioUrlUpdateListener;
import com.pelnotra.android.listener.VKAudioListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.service.LocalAudioService;
import com.pelnotra.android.service.VKAudioService;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives item, action and shuffle callbacks from audio lists through the two listener
 * interfaces, and navigation or playback events through EventBus between onStart and onStop.
 */
public class PlayerActivity extends AppCompatActivity implements LocalAudioListener, VKAudioListener {
    /**
     * Serves as the log tag and also as the address onEvent matches against each Data tag, so
     * renaming the class changes which events it accepts.
     */
    private static final String TAG = PlayerActivity.class.getSimpleName();
    private FrameLayout back;
    private WormDotsIndicator dotsIndicator;
    private FragmentHolder fragmentHolder;
    /**
     * These two song fragments are created only in setViewPager when one of the services is
     * working; otherwise they stay null and the show events in onEvent have nothing to act on.
     */
    private LocalAlbumSongsFragment localAlbumSongsFragment;
    private LocalArtistSongsFragment localArtistSongsFragment;
    private Helper helper;
    private SharedPreferences pref;
    private VKHelper vkHelper;
    private VKPlaylistHolder vkPlaylistHolder;
    /**
     * Reused by both show events; each event begins and commits a fresh transaction here, so it
     * never holds one across events.
     */
    private FragmentTransaction transaction;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.helper = Helper.getInstance(this);
        this.vkHelper = VKHelper.getInstance(this);
        // The window flag is added before super.onCreate and setContentView, so it is in place
        // before the decor view is built for the layout.
        setWindowFlag();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_activity_player);
        initComponents();
        // Passing true resets every system UI visibility flag to zero, so the bars keep their
        // default, non-light icon style.
        setActionBarTextColor(true);
        setViewPager();
        this.back.setOnClickListener(v -> {
            exit();
        });
    }

    private void initComponents() {
        this.pref = PreferenceManager.getDefaultSharedPreferences(this);
        this.viewPager = findViewById(R.id.view_pager);
        this.back = findViewById(R.id.back);
        this.dotsIndicator = findViewById(R.id.dots_indicator);
    }

    /**
     * With lightTheme true the flags are cleared. With false on API 23 and up, the light status
     * and navigation bar flags are set so the bar icons draw dark. With false below API 23 nothing
     * changes.
     */
    public void setActionBarTextColor(boolean lightTheme) {
        View decorView = getWindow().getDecorView();
        if (lightTheme) {
            decorView.setSystemUiVisibility(0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Sets the status bar to colorBlack. The colour call only runs from Lollipop up, while the
     * flag changes run on every level.
     */
    private void setStatusBarColor() {
        Window window = getWindow();
        // Drop translucent status bar, let the window draw the system bar backgrounds
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorBlack));
        }
    }

    private void setWindowFlag() {
        // Keeps the window out of fullscreen mode
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * The local service is checked first, so if both services report working, the local pages win.
     * If neither does, the adapter stays empty and no song fragments are added. Both branches add
     * the same two local song fragments to R.id.container and hide them at once, so they cover
     * nothing until a show event reveals one.
     */
    private void setViewPager() {
        PlayerViewPagerAdapter adapter = new PlayerViewPagerAdapter(getSupportFragmentManager());
        if (LocalAudioService.getInstance().isWorkingLocalService()) {
            adapter.addFrag(new LocalPlayerFragment());
            adapter.addFrag(new LocalPlaylistHolderFragment());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            this.localArtistSongsFragment = new LocalArtistSongsFragment();
            this.localAlbumSongsFragment = new LocalAlbumSongsFragment();
            // Each fragment is tagged with its simple class name so it can later be looked up by
            // tag in the fragment manager.
            transaction.add(R.id.container, this.localArtistSongsFragment, LocalArtistSongsFragment.class.getSimpleName());
            transaction.add(R.id.container, this.localAlbumSongsFragment, LocalAlbumSongsFragment.class.getSimpleName());
            transaction.hide(this.localArtistSongsFragment);
            transaction.hide(this.localAlbumSongsFragment);
            transaction.commit();
        } else if (VKAudioService.getInstance().isWorkingVkService()) {
            adapter.addFrag(new VKPlayerFragment());
            adapter.addFrag(new VKPlaylistHolderFragment());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            this.localArtistSongsFragment = new LocalArtistSongsFragment();
            this.localAlbumSongsFragment = new LocalAlbumSongsFragment();
            transaction.add(R.id.container, this.localArtistSongsFragment, LocalArtistSongsFragment.class.getSimpleName());
            transaction.add(R.id.container, this.localAlbumSongsFragment, LocalAlbumSongsFragment.class.getSimpleName());
            transaction.hide(this.localArtistSongsFragment);
            transaction.hide(this.localAlbumSongsFragment);
            transaction.commit();
        }
        // With at most two pages, a limit of 2 keeps every page's fragment alive while swiping
        // instead of destroying and rebuilding it.
        this.viewPager.setOffscreenPageLimit(2);
        this.viewPager.setAdapter(adapter);
        this.dotsIndicator.setViewPager(this.viewPager);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // it already holds this activity.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Pairs with onStart, so Data events reach this activity only between onStart and onStop.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread, which the fragment transactions and view changes below require.
     * Each leading tag equal to TAG runs the action once. For example, tags {TAG, TAG, "x"} run it
     * twice, then stop at "x".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data object) {
        if (object.getTags() == null) {
            return;
        }
        for (String tag : object.getTags()) {
            // Stops at the first tag that is not addressed to this activity
            if (tag == null || !tag.equals(TAG) || object.getAction() == null) {
                break;
            }
            // A fresh Bundle for each matching tag, so arguments from one pass never leak into
            // another.
            Bundle bundle = new Bundle();
            // An unknown action does nothing.
            switch (object.getAction()) {
                case "goBack":
                    onBackPressed();
                    break;
                case "startlocalAudio":
                    // Both the item and its list must be present, or the request is dropped
                    // without feedback.
                    if (object.getLocalAudioList() != null && object.getLocalAudio() != null) {
                        startLocalAudioService(object.getLocalAudio(), object.getLocalAudioList());
                    }
                    break;
                case "startVkAudio":
                    if (object.getVkAudioList() != null && object.getVkAudio() != null) {
                        startVKAudioService(object.getVkAudio(), object.getVkAudioList());
                    }
                    break;
                case "showLocalArtistFragment":
                    // The fragment reads the audio under the "local_audio" key. setArguments here
                    // replaces any earlier bundle on the same instance.
                    bundle.putParcelable("local_audio", object.getLocalAudio());
                    this.localArtistSongsFragment.setArguments(bundle);
                    // The pager is removed from layout so the song fragment in the
                    // container is the one shown.
                    this.viewPager.setVisibility(View.GONE);
                    this.transaction = getSupportFragmentManager().beginTransaction();
                    // Detached and attached again, the page makes its view anew and reads these
                    // arguments; it reads them only in onCreateView.
                    this.transaction.detach(this.localArtistSongsFragment).attach(this.localArtistSongsFragment);
                    this.transaction.show(this.localArtistSongsFragment);
                    this.transaction.hide(this.localAlbumSongsFragment);
                    this.transaction.commit();
                    this.fragmentHolder = FragmentHolder.getInstance(this);
                    this.fragmentHolder.addFragment(new LocalArtistsFragment().getTag());
                    break;
                case "showLocalAlbumFragment":
                    bundle.putParcelable("local_audio", object.getLocalAudio());
                    this.localAlbumSongsFragment.setArguments(bundle);
                    this.viewPager.setVisibility(View.GONE);
                    this.transaction = getSupportFragmentManager().beginTransaction();
                    // The artist fragment is hidden first so that only the album list shows,
                    // mirroring the artist case.
                    this.transaction.hide(this.localArtistSongsFragment);
                    this.transaction.detach(this.localAlbumSongsFragment).attach(this.localAlbumSongsFragment);
                    this.transaction.show(this.localAlbumSongsFragment);
                    this.transaction.commit();
                    this.fragmentHolder = FragmentHolder.getInstance(this);
                    this.fragmentHolder.addFragment(new LocalAlbumsFragment().getTag());
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While this preference is true and the fragment tagged "tag1" is there, back closes it
        // and resets the flag instead of leaving the activity.
        Fragment equalizer = getSupportFragmentManager().findFragmentByTag("tag1");
        if (this.pref.getBoolean("pref_equalizer_open", false) && equalizer != null) {
            // The flag is cleared before the removal is committed, so the next back press leaves
            // the activity even if the removal is still pending.
            this.pref.edit().putBoolean("pref_equalizer_open", false).apply();
            FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
            // Animations must be set before remove() in the same transaction to apply to it.
            ft1.setCustomAnimations(R.anim.enter, R.anim.slide_down);
            ft1.remove(equalizer).commit();
            return;
        }
        // Any other back press leaves through exit(), including one made while a song fragment
        // covers the pager; the pager is not made visible again.
        exit();
    }

    /**
     * Finishes this activity and starts a new MainActivity. overridePendingTransition is called
     * after startActivity so the slide-down animation applies to this switch.
     */
    private void exit() {
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.slide_down);
    }

    @Override // LocalAudioListener
    public void onLocalAudioItemClickListener(List<LocalAudio> playlist, LocalAudio localAudio) {
        // Helper.addLogError is used throughout as trace logging of each callback, not to report
        // failures.
        Helper.addLogError(TAG, "onLocalAudioItemClickListener");
        startLocalAudioService(localAudio, playlist);
    }

    @Override // LocalAudioListener
    public void onLocalAudioActionClickListener(LocalAudioAdapter adapter, List<LocalAudio> playlist, LocalAudio localAudio, int position) {
        Helper.addLogError(TAG, "onLocalAudioActionClickListener");
        this.helper.showLocalAudioBottomActionDialog(this, getSupportFragmentManager(), playlist, localAudio, adapter, position, false, false);
    }

    @Override // LocalAudioListener
    public void onLocalShuffleAllClickListener(List<LocalAudio> playlist) {
        Helper.addLogError(TAG, "onLocalShuffleAllClickListener");
        if (playlist != null && playlist.size() > 0) {
            Collections.shuffle(playlist);
            int i = 0;
            for (LocalAudio localAudio : playlist) {
                localAudio.setLine(i);
                i++;
            }
        }
    }

    /**
     * The holder is rebuilt from the given playlist on every call. The tapped item is then matched
     * by id: equal to the playing item pauses, equal to the last-played item resumes, and anything
     * else starts it fresh. A null item returns before the holder is rebuilt.
     */
    private void startLocalAudioService(LocalAudio localAudio, List<LocalAudio> playlist) {
        Helper.addLogError(TAG, "startLocalAudioService");
        if (localAudio == null) {
            return;
        }
        LocalPlaylistHolder playlistHolder = LocalPlaylistHolder.newInstance(this, playlist);
        LocalAudio itemPlaying = playlistHolder.getItemPlaying();
        LocalAudio lastPlaying = playlistHolder.getLastPlaying();
        if (itemPlaying != null && itemPlaying.getId() == localAudio.getId()) {
            Helper.addLogError(TAG, "Local item paused");
            LocalAudioService.getInstance().pauseAudioService(this);
        } else if (lastPlaying != null && lastPlaying.getId() == localAudio.getId()) {
            Helper.addLogError(TAG, "Local item resume");
            LocalAudioService.getInstance().resumeAudioService(this);
        } else {
            Helper.addLogError(TAG, "Local item start");
            LocalAudioService.getInstance().startAudioService(this, localAudio);
        }
    }

    @Override // VKAudioListener
    public void onVKAudioItemClickListener(VKAudioAdapter vkAudioAdapter, List<VKAudio> list, VKAudio vkAudio) {
        Helper.addLogError(TAG, "onVKAudioItemClickListener");
        startVKAudioService(vkAudio, list);
    }

    @Override // VKAudioListener
    public void onVKAudioActionClickListener(VKAudioAdapter vkAudioAdapter, List<VKAudio> list, VKAudio vkAudio, int position) {
        Helper.addLogError(TAG, "onVKAudioActionClickListener");
        this.vkHelper.checkUrlAndShowActionDialog(this, getSupportFragmentManager(), list, vkAudio, vkAudioAdapter, position, false, false);
    }

    @Override // VKAudioListener
    public void onVKShuffleAllClickListener(List<VKAudio> playlist) {
    }

    @Override // VKAudioListener
    public void onVKDownloadAllClickListener(List<VKAudio> playlist) {
    }

    @Override // VKAudioListener
    public void onVKCacheAllClickListener(List<VKAudio> playlist) {
    }

    private void startVKAudioService(VKAudio currentAudio, List<VKAudio> playlist) {
        Helper.addLogError(TAG, "startVKAudioService cache name: " + currentAudio.getCacheName());
        if (currentAudio == null) {
            return;
        }
        // A null cache name marks a track not stored on the device, so it must be played from a
        // URL. A named one plays from storage without any network check.
        if (currentAudio.getCacheName() == null) {
            checkAudio(currentAudio, playlist);
        } else {
            playCacheItem(currentAudio, playlist);
        }
    }

    private void checkAudio(VKAudio currentAudio, List<VKAudio> playlist) {
        if (this.vkHelper.isNetworkReady()) {
            if (!currentAudio.getUrl().startsWith("https://")) {
                updateUrlAndPlay(currentAudio, playlist);
                return;
            } else {
                playNetworkItem(currentAudio, playlist);
                return;
            }
        }
        Toast.makeText(this, getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
    }

    private void playCacheItem(VKAudio currentAudio, List<VKAudio> playlist) {
        this.vkPlaylistHolder = VKPlaylistHolder.newInstance(this, playlist);
        VKAudio itemPlaying = this.vkPlaylistHolder.getItemPlaying();
        VKAudio lastPlaying = this.vkPlaylistHolder.getLastPlaying();
        VKPlaylistHolder.getInstance(this).setSection(currentAudio.getSection());
        if (itemPlaying != null && itemPlaying.getTitle() != null && itemPlaying.getTitle().equals(currentAudio.getTitle()) && itemPlaying.getArtist() != null && itemPlaying.getArtist().equals(currentAudio.getArtist()) && itemPlaying.getLine() == currentAudio.getLine()) {
            Log.e(TAG, "Storage item paused: New " + currentAudio.getLine() + ", Last: " + itemPlaying.getLine());
            VKAudioService.getInstance().pauseAudioService(this);
        } else if (lastPlaying != null && lastPlaying.getTitle() != null && lastPlaying.getTitle().equals(currentAudio.getTitle()) && lastPlaying.getArtist() != null && lastPlaying.getArtist().equals(currentAudio.getArtist()) && lastPlaying.getLine() == currentAudio.getLine()) {
            Log.e(TAG, "Storage item resume");
            VKAudioService.getInstance().resumeAudioService(this);
        } else {
            Log.e(TAG, "Storage item start");
            Log.e(TAG, "Storage item cache name: " + currentAudio.getCacheName() + ", uri: " + currentAudio.getUri());
            startAudioService(currentAudio);
        }
    }

    /**
     * Like playCacheItem but the id must also match. The held item's id, title and artist are
     * dereferenced without null checks.
     */
    private void playNetworkItem(VKAudio currentAudio, List<VKAudio> playlist) {
        this.vkPlaylistHolder = VKPlaylistHolder.newInstance(this, playlist);
        VKAudio itemPlaying = this.vkPlaylistHolder.getItemPlaying();
        VKAudio lastPlaying = this.vkPlaylistHolder.getLastPlaying();
        VKPlaylistHolder.getInstance(this).setSection(currentAudio.getSection());
        try {
            // All four of id, title, artist and line must be equal for a tap to count as the same
            // item.
            if (itemPlaying != null && itemPlaying.getId().equals(currentAudio.getId()) && itemPlaying.getTitle().equals(currentAudio.getTitle()) && itemPlaying.getArtist().equals(currentAudio.getArtist()) && itemPlaying.getLine() == currentAudio.getLine()) {
                Log.e(TAG, "Network item paused");
                VKAudioService.getInstance().pauseAudioService(this);
            } else if (lastPlaying != null && lastPlaying.getId().equals(currentAudio.getId()) && lastPlaying.getTitle().equals(currentAudio.getTitle()) && lastPlaying.getArtist().equals(currentAudio.getArtist()) && lastPlaying.getLine() == currentAudio.getLine()) {
                Log.e(TAG, "Network item resume");
                VKAudioService.getInstance().resumeAudioService(this);
            } else {
                Log.e(TAG, "Network item start");
                startAudioService(currentAudio);
            }
        } catch (Exception e) {
            Log.e(TAG, "Network item play");
            startAudioService(currentAudio);
        }
    }

    /**
     * The single entry to VKAudioService start, shared by the cache and network paths. It logs the
     * URL being played.
     */
    private void startAudioService(VKAudio currentAudio) {
        Log.e(TAG, "startAudioService: " + currentAudio.getUrl());
        VKAudioService.getInstance().startAudioService(this, currentAudio);
    }

    /**
     * Requests fresh audio data using the stored "access_token" preference, or the literal
     * fallback when none is stored. On success the returned audio object, not the original, goes
     * straight to playNetworkItem, so its URL is not checked again. On failure nothing plays and
     * no message is shown.
     */
    private void updateUrlAndPlay(final VKAudio currentAudio, final List<VKAudio> playlist) {
        Api.getInstance(this).getAudioData(currentAudio, this.pref.getString("access_token", "000"), new OnAudioUrlUpdateListener() {
            @Override
            public void onSuccess(VKAudio audio) {
                PlayerActivity.this.playNetworkItem(audio, playlist);
            }

            @Override
            public void onFailed() {
            }
        });
    }
}
