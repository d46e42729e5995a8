/*
 * Runs the app's main screen as a tab pager with a stack of overlay pages and a mini player,
 * routing every list tap and Data event to the two playback services. Overlay pages go into
 * R.id.container tagged with their simple class name, and those tags are pushed to the shared
 * FragmentHolder; showPage, topPage and onBackPressed keep that stack and the fragment manager in
 * step and hide the tabs while any page is open. playLocal and playVK rebuild the shared playlist
 * holder from the tapped list before choosing start, pause or resume. The playback broadcasts and
 * showCurrentAudio both feed showMiniPlayer. Download and cache requests are written to a Room
 * table and then handed to VKHelper to start its service.
 */
package com.pelnotra.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.room.Room;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.FragmentPagerAdapter;
import com.pelnotra.android.adapter.LocalAudioAdapter;
import com.pelnotra.android.adapter.VKAudioAdapter;
import com.pelnotra.android.adapter.VKPlaylistAdapter;
import com.pelnotra.android.adapter.VKUserAdapter;
import com.pelnotra.android.api.Api;
import com.pelnotra.android.db.DBContext;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.fragment.BaseFragment;
import com.pelnotra.android.fragment.LocalAlbumSongsFragment;
import com.pelnotra.android.fragment.LocalAlbumsFragment;
import com.pelnotra.android.fragment.LocalAllSongsFragment;
import com.pelnotra.android.fragment.LocalArtistSongsFragment;
import com.pelnotra.android.fragment.LocalArtistsFragment;
import com.pelnotra.android.fragment.LocalFoldersFragment;
import com.pelnotra.android.fragment.LocalPlaylistSongsFragment;
import com.pelnotra.android.fragment.LocalPlaylistsFragment;
import com.pelnotra.android.fragment.LocalSearchFragment;
import com.pelnotra.android.fragment.VKFriendSongsFragment;
import com.pelnotra.android.fragment.VKFriendsFragment;
import com.pelnotra.android.fragment.VKMyMusicFragment;
import com.pelnotra.android.fragment.VKPlaylistSongsFragment;
import com.pelnotra.android.fragment.VKPlaylistsFragment;
import com.pelnotra.android.fragment.VKRecomFragment;
import com.pelnotra.android.fragment.VKSearchFragment;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.holder.FragmentHolder;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.holder.VKPlaylistHolder;
import com.pelnotra.android.listener.AlbumListener;
import com.pelnotra.android.listener.ArtistListener;
import com.pelnotra.android.listener.FolderListener;
import com.pelnotra.android.listener.LocalAudioListener;
import com.pelnotra.android.listener.OnAudioUrlUpdateListener;
import com.pelnotra.android.listener.PlaylistListener;
import com.pelnotra.android.listener.VKAudioListener;
import com.pelnotra.android.listener.VKPlaylistListener;
import com.pelnotra.android.listener.VKUserListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAlbum;
import com.pelnotra.android.model.LocalArtist;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.LocalPlaylist;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.model.VKPlayList;
import com.pelnotra.android.model.VKUser;
import com.pelnotra.android.service.LocalAudioService;
import com.pelnotra.android.service.VKAudioService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen: the local tabs (and the VK tabs when "vk_enable" is on), the pages and search
 * screens opened over them, the way to the settings and a mini player of what is playing. It hosts
 * every list fragment's listener and handles the Data events tagged with its simple name.
 */
public class MainActivity extends AppCompatActivity implements LocalAudioListener, VKAudioListener,
        AlbumListener, ArtistListener, PlaylistListener, FolderListener, VKPlaylistListener, VKUserListener {
    /**
     * Data events are handled only when their first tag equals this simple name.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    // Request code of the storage permission asked for on start; 1005 and 1006 are VKHelper's.
    private static final int STORAGE_PERMISSION_REQUEST = 1001;
    /**
     * Positions below this are the local tabs and the VK tabs start at it; the search button uses
     * it to pick which search screen to open.
     */
    private static final int LOCAL_TAB_COUNT = 5;
    private Helper helper;
    private VKHelper vkHelper;
    private SharedPreferences pref;
    /**
     * Its tag list is the page stack: the last tag is the page on top.
     */
    private FragmentHolder fragmentHolder;
    private FragmentPagerAdapter tabsAdapter;
    private ViewPager viewPager;
    private View tabsArea;
    private View secPlayer;
    private TextView playerTitle;
    private TextView playerArtist;
    private ImageView playerPlayPause;

    /**
     * The services report playback with broadcasts; the audio travels under the action's own name
     * ("local_audio" or "vk_audio"). Start, load and resume show the mini player, stop and pause
     * only change its button.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int command = intent.getIntExtra("command", -1);
            // A missing command reads as -1, which matches no branch, so such an intent changes
            // nothing.
            boolean paused = command == 2 || intent.getBooleanExtra("is_paused", false);
            Parcelable audio = intent.getParcelableExtra(intent.getAction());
            if (command == 0 || command == 1 || command == 6) {
                // A null audio or one of another type leaves the mini player as it is.
                if (audio instanceof LocalAudio) {
                    showMiniPlayer(((LocalAudio) audio).getTitle(), ((LocalAudio) audio).getArtist(), paused);
                } else if (audio instanceof VKAudio) {
                    showMiniPlayer(((VKAudio) audio).getTitle(), ((VKAudio) audio).getArtist(), paused);
                }
            } else if (command == 2 || command == 7) {
                setPlayPauseIcon(paused);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tabs and pages are rebuilt on every creation, so no saved fragment is restored and the
        // page order in FragmentHolder starts empty with them.
        super.onCreate(null);
        setContentView(R.layout.lay_activity_main);
        helper = Helper.getInstance(this);
        vkHelper = VKHelper.getInstance(this);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        fragmentHolder = FragmentHolder.getInstance(this);
        fragmentHolder.resetList();
        helper.isAppExisted(pref.getString("plugin_urls", ""));
        // initComponents must run before setTabs and showCurrentAudio, since both use the views it
        // looks up.
        initComponents();
        setTabs();
        showCurrentAudio();
        IntentFilter filter = new IntentFilter("local_audio");
        filter.addAction("vk_audio");
        // Both actions share one receiver, which onDestroy unregisters.
        registerReceiver(playerReceiver, filter);
        // Registered for the whole life of the activity: the pages in PlayerActivity post their
        // "play all" here while this activity is stopped beneath it.
        EventBus.getDefault().register(this);
        if (!helper.isReadAndWriteExternalPermissionGranted()) {
            // The answer arrives in onRequestPermissionsResult under the same request code.
            Helper.sendPermissionRequest(this, STORAGE_PERMISSION_REQUEST);
        }
    }

    private void initComponents() {
        viewPager = findViewById(R.id.view_pager);
        tabsArea = findViewById(R.id.tabs_area);
        secPlayer = findViewById(R.id.sec_player);
        playerTitle = findViewById(R.id.sec_player_title);
        playerArtist = findViewById(R.id.sec_player_artist);
        playerPlayPause = findViewById(R.id.sec_player_play_pause);
        // A fresh search fragment is built on each tap but discarded when one of that class is
        // already added, e.g. on position 6 the added VK search screen comes back with its
        // results.
        findViewById(R.id.ic_search).setOnClickListener(v -> showPage(findOrNew(
                viewPager.getCurrentItem() < LOCAL_TAB_COUNT ? new LocalSearchFragment() : new VKSearchFragment())));
        findViewById(R.id.ic_settings).setOnClickListener(v -> {
            startActivity(new Intent(this, SettingsActivity.class));
            overridePendingTransition(R.anim.enter_from_right, 0);
        });
        secPlayer.setOnClickListener(v -> {
            startActivity(new Intent(this, PlayerActivity.class));
            overridePendingTransition(R.anim.slide_up, 0);
        });
        playerPlayPause.setOnClickListener(v -> togglePlayback());
    }

    /**
     * Four tabs load their list only in isVisibleToUser, so it is called on each page as it is
     * selected, and on the first page once the pager has laid it out.
     */
    private void setTabs() {
        tabsAdapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The order of addFrag sets the positions: 0 to 4 local, 5 to 8 VK when enabled.
        tabsAdapter.addFrag(new LocalAllSongsFragment(), getString(R.string.txt_tab_songs));
        tabsAdapter.addFrag(new LocalAlbumsFragment(), getString(R.string.txt_tab_albums));
        tabsAdapter.addFrag(new LocalArtistsFragment(), getString(R.string.txt_tab_artists));
        tabsAdapter.addFrag(new LocalPlaylistsFragment(), getString(R.string.txt_tab_playlists));
        tabsAdapter.addFrag(new LocalFoldersFragment(), getString(R.string.txt_tab_folders));
        if (pref.getBoolean("vk_enable", false)) {
            tabsAdapter.addFrag(new VKMyMusicFragment(), getString(R.string.txt_tab_vk_my_music));
            tabsAdapter.addFrag(new VKPlaylistsFragment(), getString(R.string.txt_tab_vk_playlists));
            tabsAdapter.addFrag(new VKRecomFragment(), getString(R.string.txt_tab_vk_recom));
            tabsAdapter.addFrag(new VKFriendsFragment(), getString(R.string.txt_tab_vk_friends));
        }
        viewPager.setAdapter(tabsAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTab(position);
            }
        });
        viewPager.post(() -> showTab(viewPager.getCurrentItem()));
    }

    private void showTab(int position) {
        Fragment tab = tabsAdapter.getItem(position);
        // Before a tab has its view nothing is loaded; the cast requires every tab added in
        // setTabs to be a BaseFragment.
        if (tab.getView() != null) {
            ((BaseFragment) tab).isVisibleToUser();
        }
    }

    @Override
    protected void onDestroy() {
        // Without these, the bus and the system would keep calling into the destroyed activity.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    /**
     * Sticky because "secPlayerHide" is posted from SettingsActivity; it is removed once handled
     * so a later registration does not hide the player again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(Data data) {
        String[] tags = data.getTags();
        // Events for other screens, e.g. tagged {"LocalAllSongsFragment"}, or without an action,
        // are ignored here; unknown actions fall through the switch.
        if (tags == null || tags.length == 0 || !TAG.equals(tags[0]) || data.getAction() == null) {
            return;
        }
        switch (data.getAction()) {
            case "playAllLocalAudios":
                // toggle false means "play all" starts the given song even when it is the one
                // already playing.
                playLocal(data.getLocalAudio(), data.getLocalAudioList(), false);
                break;
            case "startlocalAudio":
                playLocal(data.getLocalAudio(), data.getLocalAudioList(), true);
                break;
            case "playAllVkAudios":
                playVK(data.getVkAudio(), data.getVkAudioList(), false);
                break;
            case "startVkAudio":
                playVK(data.getVkAudio(), data.getVkAudioList(), true);
                break;
            case "showLocalArtistFragment":
                // Pages opened from an event get the song under "local_audio", while the list taps
                // below pass the artist or album under their own keys.
                openPage(new LocalArtistSongsFragment(), "local_audio", data.getLocalAudio());
                break;
            case "showLocalAlbumFragment":
                openPage(new LocalAlbumSongsFragment(), "local_audio", data.getLocalAudio());
                break;
            case "secPlayerHide":
                // The sticky copy is removed before the view changes, so a later registration does
                // not replay it.
                EventBus.getDefault().removeStickyEvent(data);
                secPlayer.setVisibility(View.GONE);
                break;
        }
    }

    private void openPage(Fragment page, String key, Parcelable value) {
        Bundle args = new Bundle();
        // The page reads this one key when its view is made.
        args.putParcelable(key, value);
        page.setArguments(args);
        showPage(page);
    }

    /** A search screen is added once and then shown and hidden, so it keeps its results. */
    private Fragment findOrNew(Fragment search) {
        // The lookup works because showPage adds each page under exactly this simple-name tag.
        Fragment added = getSupportFragmentManager().findFragmentByTag(search.getClass().getSimpleName());
        return added != null ? added : search;
    }

    /**
     * Hides the page on top and shows this one; an open page of the same kind is replaced, as the
     * pages read their arguments only when their view is made.
     */
    private void showPage(Fragment page) {
        String tag = page.getClass().getSimpleName();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The current top is found before any removal, so the page under the new one is hidden and
        // returns on back.
        Fragment top = topPage();
        if (top != null) {
            transaction.hide(top);
        }
        Fragment old = fm.findFragmentByTag(tag);
        // A new instance of an open page kind is removed and replaced; a reused search screen is
        // the same instance, so it is only shown again.
        if (old != null && old != page) {
            transaction.remove(old);
        }
        if (page.isAdded()) {
            transaction.show(page);
        } else {
            transaction.add(R.id.container, page, tag);
        }
        // commitNow applies the change at once, so the next findFragmentByTag in topPage or
        // onBackPressed sees it.
        transaction.commitNow();
        fragmentHolder.addFragment(tag);
        // The tabs stay hidden while any page is on the stack.
        tabsArea.setVisibility(View.GONE);
    }

    /**
     * The open page last added, or null. Tags without a page (PlayerActivity adds null ones to the
     * shared holder) are dropped on the way.
     */
    private Fragment topPage() {
        List<String> tags = fragmentHolder.getFragmentTagList();
        while (!tags.isEmpty()) {
            // Looks at the last tag each time; a tag with no added fragment is removed and the
            // next last tag is tried.
            Fragment page = getSupportFragmentManager().findFragmentByTag(fragmentHolder.getLastFragmentTag());
            if (page != null) {
                return page;
            }
            fragmentHolder.removeFragment(fragmentHolder.getLastFragmentTag());
        }
        return null;
    }

    /** Closes the page or search screen on top first; the tabs return when none is left. */
    @Override
    public void onBackPressed() {
        Fragment page = topPage();
        if (page == null) {
            super.onBackPressed();
            return;
        }
        // The tag is removed before topPage runs again, so next is the page beneath this one.
        fragmentHolder.removeFragment(page.getTag());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Search screens are only hidden so findOrNew can bring them back with their results;
        // other pages are removed.
        if (page instanceof LocalSearchFragment || page instanceof VKSearchFragment) {
            transaction.hide(page);
        } else {
            transaction.remove(page);
        }
        Fragment next = topPage();
        if (next != null) {
            transaction.show(next);
        }
        transaction.commitNow();
        // E.g. back from an album page opened straight over the tabs leaves next null and shows
        // the tabs again.
        tabsArea.setVisibility(next == null ? View.VISIBLE : View.GONE);
    }

    private void showCurrentAudio() {
        // The local service is checked first, so it wins when both report working; the icon shows
        // paused when the service is not playing.
        if (LocalAudioService.getInstance().isWorkingLocalService()) {
            LocalPlaylistHolder holder = LocalPlaylistHolder.getInstance(this);
            // Falls back to the last played song, so a paused session still shows its title.
            LocalAudio audio = holder.getItemPlaying() != null ? holder.getItemPlaying() : holder.getLastPlaying();
            if (audio != null) {
                showMiniPlayer(audio.getTitle(), audio.getArtist(), !LocalAudioService.isPlayingLocal());
            }
        } else if (VKAudioService.getInstance().isWorkingVkService()) {
            VKPlaylistHolder holder = VKPlaylistHolder.getInstance(this);
            VKAudio audio = holder.getItemPlaying() != null ? holder.getItemPlaying() : holder.getLastPlaying();
            if (audio != null) {
                showMiniPlayer(audio.getTitle(), audio.getArtist(), !VKAudioService.isPlayingVK());
            }
        }
    }

    private void showMiniPlayer(String title, String artist, boolean paused) {
        playerTitle.setText(title);
        playerArtist.setText(artist);
        setPlayPauseIcon(paused);
        secPlayer.setVisibility(View.VISIBLE);
    }

    private void setPlayPauseIcon(boolean paused) {
        // The play icon shows while paused, since a tap then resumes, and the pause icon while
        // playing.
        playerPlayPause.setImageResource(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
    }

    private void togglePlayback() {
        // Acts on whichever service is working, local first; with neither working a tap does
        // nothing.
        if (LocalAudioService.getInstance().isWorkingLocalService()) {
            if (LocalAudioService.isPlayingLocal()) {
                LocalAudioService.getInstance().pauseAudioService(this);
            } else {
                LocalAudioService.getInstance().resumeAudioService(this);
            }
        } else if (VKAudioService.getInstance().isWorkingVkService()) {
            if (VKAudioService.isPlayingVK()) {
                VKAudioService.getInstance().pauseAudioService(this);
            } else {
                VKAudioService.getInstance().resumeAudioService(this);
            }
        }
    }

    /**
     * On a grant the song list reloads and the shown tab loads again; 1005 and 1006 (VKHelper's
     * download and cache requests) start their service through the same VKHelper call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If any storage permission is still missing, no request code leads to any action.
        if (!helper.isReadAndWriteExternalPermissionGranted()) {
            return;
        }
        if (requestCode == 1005 || requestCode == 1006) {
            // 1006 passes true (cache) and 1005 false (download), matching queueAll's flag.
            vkHelper.checkPermissionsForStartDownService(this, requestCode == 1006, false);
        } else if (requestCode == STORAGE_PERMISSION_REQUEST) {
            // The songs tab reloads now that storage can be read, and the shown tab loads again.
            EventBus.getDefault().post(new Data(new String[]{LocalAllSongsFragment.class.getSimpleName()}, "updateList"));
            showTab(viewPager.getCurrentItem());
        }
    }

    /**
     * With toggle, a tap on the item playing pauses it and one on the last played item resumes
     * it; "play all" always starts. The queue is rebuilt from the given list each time.
     */
    private void playLocal(LocalAudio audio, List<LocalAudio> list, boolean toggle) {
        if (audio == null || list == null) {
            return;
        }
        // newInstance replaces the shared queue with this list; the playing and last-played items
        // are then read from the new holder and compared by id.
        LocalPlaylistHolder holder = LocalPlaylistHolder.newInstance(this, list);
        LocalAudio itemPlaying = holder.getItemPlaying();
        LocalAudio lastPlaying = holder.getLastPlaying();
        // E.g. tapping song 42 while 42 plays pauses it, tapping 42 again after that resumes it,
        // and tapping any other song starts it.
        if (toggle && itemPlaying != null && itemPlaying.getId() == audio.getId()) {
            LocalAudioService.getInstance().pauseAudioService(this);
        } else if (toggle && lastPlaying != null && lastPlaying.getId() == audio.getId()) {
            LocalAudioService.getInstance().resumeAudioService(this);
        } else {
            LocalAudioService.getInstance().startAudioService(this, audio);
        }
    }

    /** A cached item plays from storage; any other needs a network and, without an https URL, a fresh one. */
    private void playVK(VKAudio audio, List<VKAudio> list, boolean toggle) {
        if (audio == null || list == null) {
            return;
        }
        // A cached song plays even offline; online, an https URL plays at once; any other URL is
        // fetched again through the Api first.
        if (audio.getCacheName() != null || (vkHelper.isNetworkReady() && audio.getUrl() != null && audio.getUrl().startsWith("https://"))) {
            playVKItem(audio, list, toggle);
        } else if (vkHelper.isNetworkReady()) {
            // Without a stored token the request goes out with "000".
            Api.getInstance(this).getAudioData(audio, pref.getString("access_token", "000"), new OnAudioUrlUpdateListener() {
                @Override
                public void onSuccess(VKAudio vkAudio) {
                    // The song passed on is the one the Api returns, so its updated URL is what
                    // plays.
                    playVKItem(vkAudio, list, toggle);
                }

                @Override
                public void onFailed() {
                }
            });
        } else {
            Toast.makeText(this, R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    private void playVKItem(VKAudio audio, List<VKAudio> list, boolean toggle) {
        VKPlaylistHolder holder = VKPlaylistHolder.newInstance(this, list);
        // The section comes from the tapped song.
        holder.setSection(audio.getSection());
        if (toggle && isSameVKAudio(holder.getItemPlaying(), audio)) {
            VKAudioService.getInstance().pauseAudioService(this);
        } else if (toggle && isSameVKAudio(holder.getLastPlaying(), audio)) {
            VKAudioService.getInstance().resumeAudioService(this);
        } else {
            VKAudioService.getInstance().startAudioService(this, audio);
        }
    }

    private static boolean isSameVKAudio(VKAudio a, VKAudio b) {
        // Line is compared too, so the same song at another position in the list counts as
        // different; a null a is never the same, and b must not be null.
        return a != null && a.getLine() == b.getLine() && Objects.equals(a.getId(), b.getId())
                && Objects.equals(a.getTitle(), b.getTitle()) && Objects.equals(a.getArtist(), b.getArtist());
    }

    /** Cache all / download all, as VKAudioActionDialog does it for one song. */
    private void queueAll(List<VKAudio> list, boolean cache) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (!vkHelper.isNetworkReady()) {
            Toast.makeText(this, R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
        } else if (pref.getBoolean("is_donate", false) || pref.getBoolean("is_free", false)) {
            addToQueue(list, cache);
        } else {
            new MaterialDialog.Builder(this)
                    .title(R.string.txt_support_us)
                    .content(R.string.msj_donate)
                    .positiveText(R.string.txt_share_and_download)
                    .negativeText(R.string.txt_cancel)
                    .onPositive((dialog, which) -> Api.getInstance(this).shareOnWall(pref.getString("user_id", "000"),
                            pref.getString("access_token", "000"), pref.getString("wall_message", "000"),
                            result -> {
                                // On success the donate flag is stored so the dialog is not shown
                                // next time; on failure the dialog stays open.
                                if ((Boolean) result) {
                                    addToQueue(list, cache);
                                    Toast.makeText(this, R.string.msj_thanks_for_support, Toast.LENGTH_SHORT).show();
                                    pref.edit().putBoolean("is_donate", true).apply();
                                    dialog.dismiss();
                                } else {
                                    Toast.makeText(this, R.string.msj_something_went_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }))
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    /**
     * Queues each song not yet queued for the action (and, for the cache, not yet cached), then
     * starts the service if it queued any.
     */
    private void addToQueue(List<VKAudio> list, boolean cache) {
        String action = getString(cache ? R.string.txt_cache : R.string.txt_download);
        String counter = cache ? "total_caching_count" : "total_downloading_count";
        // allowMainThreadQueries is needed because the lookups and inserts below run on the UI
        // thread.
        DBContext db = Room.databaseBuilder(this, DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
        boolean queued = false;
        for (VKAudio audio : list) {
            // Only cache requests skip songs already stored locally; downloads never skip them.
            if (cache && SQLite.getInstance(this).checkItemExists(audio)) {
                continue;
            }
            // The action is set before the lookup and insert, so the stored row carries it.
            audio.setAction(action);
            // The lookup uses id, owner and action, so one song can be queued once for download
            // and once for cache.
            if (db.dbActions().getId(audio.getId(), audio.getOwnerId(), action) == null) {
                // The counter grows by one per newly queued song, e.g. 3 new songs out of 5 add 3.
                pref.edit().putInt(counter, pref.getInt(counter, 0) + 1).apply();
                db.dbActions().addDownloadAudio(audio);
                queued = true;
            }
        }
        if (queued) {
            // The service starts only when this call queued something new.
            vkHelper.checkPermissionsForStartDownService(this, cache, false);
        }
    }

    @Override // LocalAudioListener
    public void onLocalAudioItemClickListener(List<LocalAudio> list, LocalAudio localAudio) {
        playLocal(localAudio, list, true);
    }

    @Override // LocalAudioListener
    public void onLocalAudioActionClickListener(LocalAudioAdapter adapter, List<LocalAudio> list, LocalAudio localAudio, int position) {
        helper.showLocalAudioBottomActionDialog(this, getSupportFragmentManager(), list, localAudio, adapter, position, false, true);
    }

    @Override // LocalAudioListener
    public void onLocalShuffleAllClickListener(List<LocalAudio> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // The caller's list is shuffled in place and lines are renumbered 0 to n-1, so each line
        // matches its new position.
        Collections.shuffle(list);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setLine(i);
        }
        // toggle false makes the first shuffled song start even if it was already playing.
        playLocal(list.get(0), list, false);
    }

    @Override // VKAudioListener
    public void onVKAudioItemClickListener(VKAudioAdapter adapter, List<VKAudio> list, VKAudio vkAudio) {
        playVK(vkAudio, list, true);
    }

    @Override // VKAudioListener
    public void onVKAudioActionClickListener(VKAudioAdapter adapter, List<VKAudio> list, VKAudio vkAudio, int position) {
        vkHelper.checkUrlAndShowActionDialog(this, getSupportFragmentManager(), list, vkAudio, adapter, position, false, true);
    }

    @Override // VKAudioListener
    public void onVKDownloadAllClickListener(List<VKAudio> list) {
        queueAll(list, false);
    }

    @Override // VKAudioListener
    public void onVKCacheAllClickListener(List<VKAudio> list) {
        queueAll(list, true);
    }

    @Override // VKAudioListener
    public void onVKShuffleAllClickListener(List<VKAudio> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        Collections.shuffle(list);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setLine(i);
        }
        // As with local songs, the first shuffled song starts; for VK it still goes through the
        // URL and cache checks of playVK.
        playVK(list.get(0), list, false);
    }

    @Override // AlbumListener
    public void onLocalAlbumItemClickListener(LocalAlbum localAlbum) {
        openPage(new LocalAlbumSongsFragment(), "local_album", localAlbum);
    }

    @Override // AlbumListener
    public void onLocalAlbumActionClickListener(LocalAlbum localAlbum) {
        helper.showLocalAlbumActionBottomDialog(this, getSupportFragmentManager(), localAlbum);
    }

    @Override // ArtistListener
    public void onLocalArtistItemClickListener(LocalArtist localArtist) {
        openPage(new LocalArtistSongsFragment(), "local_artist", localArtist);
    }

    @Override // ArtistListener
    public void onLocalArtistActionClickListener(LocalArtist localArtist) {
        helper.showLocalArtistActionBottomDialog(this, getSupportFragmentManager(), localArtist);
    }

    @Override // PlaylistListener
    public void onLocalPlaylistItemClickListener(LocalPlaylist localPlaylist) {
        openPage(new LocalPlaylistSongsFragment(), "local_playlist", localPlaylist);
    }

    /** After a delete the playlists tab reloads, as LocalPlaylistSongsFragment asks it to. */
    @Override // PlaylistListener
    public void onLocalPlaylistActionClickListener(LocalPlaylist localPlaylist) {
        // The callback runs after a delete and posts the reload to the playlists tab.
        helper.showLocalPlaylistBottomActionDialog(this, getSupportFragmentManager(), localPlaylist, () ->
                EventBus.getDefault().post(new Data(new String[]{LocalPlaylistsFragment.class.getSimpleName()}, "updateList")));
    }

    /** A tapped file of the folder list plays as a queue of its own. */
    @Override // FolderListener
    public void onLocalFolderItemClickListener(LocalAudio localAudio) {
        if (localAudio == null) {
            return;
        }
        localAudio.setLine(0);
        // A copy is used because playLocal hands the list to the holder and singletonList cannot
        // be changed.
        playLocal(localAudio, new ArrayList<>(Collections.singletonList(localAudio)), true);
    }

    @Override // VKPlaylistListener
    public void onVKPlaylistItemClickListener(List<VKPlayList> list, VKPlayList vkPlayList) {
        // Only the tapped playlist goes to the page; the list it came from is not used.
        openPage(new VKPlaylistSongsFragment(), "vk_playlist", vkPlayList);
    }

    @Override // VKPlaylistListener: no adapter calls it
    public void onVKPlaylistActionClickListener(VKPlaylistAdapter adapter, VKPlayList vkPlayList, int position) {
    }

    @Override // VKUserListener
    public void onVKUserItemClickListener(List<VKUser> list, VKUser vkUser) {
        // The page gets the tapped friend under "vk_user" and loads that user's songs itself.
        openPage(new VKFriendSongsFragment(), "vk_user", vkUser);
    }

    @Override // VKUserListener: no adapter calls it
    public void onVKUserActionClickListener(VKUserAdapter adapter, VKUser vkUser, int position) {
    }
}
