package com.pelnotra.android.activity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.pelnotra.android.MainScreen.row;
import static com.pelnotra.android.MainScreen.startedService;
import static com.pelnotra.android.MainScreen.text;
import static com.pelnotra.android.MainScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pelnotra.android.MediaFixture;
import com.pelnotra.android.R;
import com.pelnotra.android.StandIns;
import com.pelnotra.android.fragment.LocalAlbumSongsFragment;
import com.pelnotra.android.fragment.LocalArtistSongsFragment;
import com.pelnotra.android.fragment.LocalPlaylistSongsFragment;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.service.CacheService;
import com.pelnotra.android.service.DownloadService;
import com.pelnotra.android.service.LocalAudioService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen over the MediaStore stand-in that MediaFixture fills.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Granted in setUp; the permission test denies them and grants them again, and the same array
     * is passed back as the permissions of each result.
     */
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each launch and closed in tearDown, which skips it when a test never launched. A
     * relaunch overwrites it, so a test that launches twice destroys the first screen itself.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(STORAGE);
        // commit, not apply, so the value is stored before launch builds the activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_scan", false).commit();
        // install returns the song ids, indexed by MediaFixture's constants.
        long[] ids = MediaFixture.install();
        // A two-song playlist, so the Playlists tab has a row that openFromTab can open.
        MediaFixture.addPlaylist("Road trip", ids[MediaFixture.MORNING_TIDE], ids[MediaFixture.PAPER_KITES]);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void opensWithTheLocalTabsAndTheSongsOfMediaStore() {
        MainActivity activity = launch();

        // Exactly the five local tabs, in this order; the VK ones only come with plugins.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(Arrays.asList("Songs", "Albums", "Artists", "Playlists", "Folders"), tabTitles(tabs));
        RecyclerView songs = activity.findViewById(R.id.rv_local_all_songs);
        List<String> titles = new ArrayList<>();
        // Positions 1 to 3 are read and compared with containsAll, so the test pins which three
        // titles appear but not the order the list sorts them in.
        for (int position = 1; position <= 3; position++) {
            titles.add(text(row(songs, position), R.id.audio_title));
        }
        assertTrue(titles.containsAll(Arrays.asList("Blue Ember", "Harbor Lights", "Morning Tide")));
    }

    @Test
    public void tappingASongStartsLocalAudioServiceOnIt() {
        MainActivity activity = launch();
        // Position 1 of the songs list, the same starting position the first test reads titles
        // from.
        View first = row(activity.findViewById(R.id.rv_local_all_songs), 1);

        first.findViewById(R.id.audio).performClick();

        // The service intent must carry the "start_action" action and a parcelled LocalAudio whose
        // title matches the tapped row.
        Intent start = startedService(LocalAudioService.class);
        assertEquals("start_action", start.getAction());
        LocalAudio audio = start.getParcelableExtra("local_audio");
        assertEquals(text(first, R.id.audio_title), audio.getTitle());
    }

    @Test
    public void anAlbumAnArtistAndAPlaylistOpenAndBackReturnsToTheTabs() {
        MainActivity activity = launch();
        // Each entry holds the tab index, that tab's list id and the id of the view tapped in its
        // row. pages is matched to it by index, so the two must stay in the same order.
        int[][] tabs = {{1, R.id.rv_local_albums, R.id.album}, {2, R.id.rv_local_artists, R.id.artist},
                {3, R.id.rv_local_playlists, R.id.playlist}};
        List<Class<? extends Fragment>> pages = Arrays.asList(LocalAlbumSongsFragment.class,
                LocalArtistSongsFragment.class, LocalPlaylistSongsFragment.class);
        // One activity serves all three rounds, so each round relies on back having restored the
        // tabs in the round before.
        for (int i = 0; i < tabs.length; i++) {
            Fragment page = openFromTab(activity, tabs[i][0], tabs[i][1], tabs[i][2]);
            assertEquals(pages.get(i), page.getClass());
            // While a page is shown, the tab area is hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.tabs_area).getVisibility());

            activity.onBackPressed();

            // Back removes the page, which is looked up by the tag equal to its class's simple
            // name.
            assertNull(activity.getSupportFragmentManager().findFragmentByTag(pages.get(i).getSimpleName()));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs_area).getVisibility());
        }
    }

    @Test
    public void playAllOnAnAlbumPagePlaysItsFirstSong() {
        MainActivity activity = launch();
        Fragment page = openFromTab(activity, 1, R.id.rv_local_albums, R.id.album);
        // The first row's title is read before play all, so the started service can be checked
        // against it.
        String firstTitle = text(row(activity.findViewById(R.id.rv_local_album_songs), 1), R.id.audio_title);

        page.getView().findViewById(R.id.play_all_local_album_songs).performClick();

        Intent start = startedService(LocalAudioService.class);
        assertEquals(firstTitle, ((LocalAudio) start.getParcelableExtra("local_audio")).getTitle());
    }

    @Test
    public void theVkTabsFollowTheLocalOnesOnlyWithAListedPluginInstalled() throws Exception {
        // Helper keeps the preferences of the test that made it first.
        ReflectionHelpers.setStaticField(Helper.class, "instance", null);
        // The plugin addresses are stored before launch, but no plugin is installed yet. The first
        // launch shows only the five local tabs; installing the plugins and launching again adds
        // the four VK tabs after them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("plugin_urls", StandIns.plugins()).commit();

        MainActivity activity = launch();
        assertEquals(Arrays.asList("Songs", "Albums", "Artists", "Playlists", "Folders"), tabTitles(activity.findViewById(R.id.tabs)));
        // Closed here because the next launch overwrites controller, and tearDown only closes the
        // last one.
        controller.pause().stop().destroy();

        StandIns.installPlugins(app);
        activity = launch();
        assertEquals(Arrays.asList("Songs", "Albums", "Artists", "Playlists", "Folders",
                "My music", "VK playlists", "Recommendations", "Friends"), tabTitles(activity.findViewById(R.id.tabs)));
    }

    @Test
    public void theSettingsEntryOpensSettings() {
        MainActivity activity = launch();

        activity.findViewById(R.id.ic_settings).performClick();

        // The intent the click started is the one that builds SettingsActivity, so the check runs
        // on the screen the app asked for.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.audio_settings).getVisibility());
    }

    @Test
    public void asksForStorageThenLoadsTheSongsAndStartsQueuedDownloadsAndCachingOnAGrant() {
        // Undoes setUp's grant, so launch has to ask for storage.
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(READ_EXTERNAL_STORAGE));

        shadowOf(app).grantPermissions(STORAGE);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Grants first in the shadow and then reports the result, so the songs can load; row 3
        // existing shows they did.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, granted);
        assertNotNull(row(activity.findViewById(R.id.rv_local_all_songs), 3));

        // The same grant under request codes 1005 and 1006 must start DownloadService and then
        // CacheService, each with "start_download".
        activity.onRequestPermissionsResult(1005, STORAGE, granted);
        assertEquals("start_download", startedService(DownloadService.class).getAction());
        activity.onRequestPermissionsResult(1006, STORAGE, granted);
        assertEquals("start_download", startedService(CacheService.class).getAction());
    }

    @Test
    public void theMiniPlayerShowsWhatPlaysOpensThePlayerAndHidesOnSecPlayerHide() {
        MainActivity activity = launch();
        View player = activity.findViewById(R.id.sec_player);
        // Hidden until something plays.
        assertEquals(View.GONE, player.getVisibility());
        row(activity.findViewById(R.id.rv_local_all_songs), 1).findViewById(R.id.audio).performClick();
        LocalAudio audio = startedService(LocalAudioService.class).getParcelableExtra("local_audio");

        // What the service broadcasts once the song plays.
        app.sendBroadcast(new Intent("local_audio").putExtra("command", 0).putExtra("local_audio", audio)
                .putExtra("is_paused", false));
        // Runs the main looper so the broadcast reaches the activity's receiver.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(audio.getTitle(), text(player, R.id.sec_player_title));

        // Tapping the mini player starts PlayerActivity.
        player.performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A sticky event addressed to "MainActivity" with "secPlayerHide". After idling, the
        // player must be hidden and the sticky event removed, so it cannot reach a screen created
        // later.
        EventBus.getDefault().postSticky(new Data(new String[]{"MainActivity"}, "secPlayerHide"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, player.getVisibility());
        assertNull(EventBus.getDefault().getStickyEvent(Data.class));
    }

    /**
     * setup takes the activity through create, start and resume. waitUntil then repeats the check
     * until the songs list exists and has an adapter, which the tests that read rows depend on.
     */
    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitUntil(() -> {
            RecyclerView songs = activity.findViewById(R.id.rv_local_all_songs);
            return songs != null && songs.getAdapter() != null;
        });
        return activity;
    }

    /** Taps the tab, then the first row of its list, and returns the page shown over the tabs. */
    private Fragment openFromTab(MainActivity activity, int tab, int listId, int rowId) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).view.performClick();
        // The tab's list may not exist straight after the click, so the test waits for it.
        waitUntil(() -> activity.findViewById(listId) != null);
        // Row 0 is tapped here, whereas the songs list is read from position 1.
        row(activity.findViewById(listId), 0).findViewById(rowId).performClick();
        // The page takes the container over the tabs; it must be added and not hidden.
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(page != null && page.isAdded() && !page.isHidden());
        return page;
    }

    private static List<String> tabTitles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf writes "null" for a tab without text instead of throwing.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }
}
