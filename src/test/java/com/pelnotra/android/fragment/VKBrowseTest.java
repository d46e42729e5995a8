/*
 * Drives the main screen's VK tabs, the friend and playlist pages opened from their lists, and the
 * search screen, with StandIns serving VK. setUp calls setUpVk, which starts StandIns and resets
 * preferences, sticky events and singletons, and then builds MainActivity; tearDown destroys the
 * activity and then stops StandIns. Tests log in either through logIn or through a tab's login
 * card, and both end in followLoginPage handing the login dialog's WebView to StandIns. They open
 * tabs by position and read titles through songs and texts, which wait for the list to appear. The
 * static helpers are also used by VKSettingsLoginTest.
 */
package com.pelnotra.android.fragment;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.pelnotra.android.MainScreen.row;
import static com.pelnotra.android.MainScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.pelnotra.android.MainScreen;
import com.pelnotra.android.MediaFixture;
import com.pelnotra.android.R;
import com.pelnotra.android.holder.VKPlaylistHolder;
import com.pelnotra.android.StandIns;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.model.VKPlayList;
import com.pelnotra.android.model.VKUser;
import com.pelnotra.android.service.VKAudioService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The VK tabs of the main screen and the pages and search screen opened over them, against the
 * VK stand-in (its data: stubs/standin/vk.json, logged in as its first user, Anna Volkova).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class VKBrowseTest {
    /**
     * Tab positions in the main screen's TabLayout, passed to openTab.
     */
    public static final int MY_MUSIC = 5, PLAYLISTS = 6, RECOM = 7, FRIENDS = 8;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, where tests check what login stores, such as user_id, name and
     * vk_cookies.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the screen starts from the preferences and
        // singletons that setUpVk has reset.
        setUpVk(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        StandIns.stop();
    }

    @Test
    public void loginFromATabsLoginCardListsMyMusic() throws IOException {
        View tab = openTab(activity, MY_MUSIC);
        // While logged out, the tab shows its login card.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.sec_login).getVisibility());

        tab.findViewById(R.id.btn_login_vk).performClick();
        // Serves the login dialog that the card's button opened.
        followLoginPage();

        // 1 is the id of the first user StandIns serves; "000" is only the default returned when
        // the key is missing.
        assertEquals("1", pref.getString("user_id", "000"));
        assertEquals(View.GONE, tab.findViewById(R.id.sec_login).getVisibility());
        assertEquals(Arrays.asList("Morning Light", "Northern Road", "Late Tram"), songs(tab, R.id.rv_local_all_songs));
    }

    @Test
    public void theRecommendationsTabListsTheSongsNotInMyMusic() throws IOException {
        logIn(activity);

        // None of these is among My music's Morning Light, Northern Road and Late Tram.
        assertEquals(Arrays.asList("Glass River", "Slow Winter", "Open Window"),
                songs(openTab(activity, RECOM), R.id.rv_local_all_songs));
    }

    @Test
    public void aFriendOfTheFriendsTabOpensOnTheirSongs() throws IOException {
        logIn(activity);
        // The friends tab reuses the all-songs list id, and its names are read from row 0 because
        // this list has no header row to skip, unlike songs.
        RecyclerView friends = openTab(activity, FRIENDS).findViewById(R.id.rv_local_all_songs);
        assertEquals(Arrays.asList("Boris Orlov", "Vera Sokolova"), texts(friends, 0, R.id.user_title));

        // Clicking the first friend's row puts that friend's page into the container, where
        // openFromList reads it.
        View page = openFromList(friends, R.id.user);

        assertEquals("Boris Orlov", text(page, R.id.playlist_name));
        assertEquals(Arrays.asList("Glass River", "Slow Winter"), songs(page, R.id.rv_local_playlist_songs));
    }

    @Test
    public void aPlaylistOfThePlaylistsTabOpensOnItsSongs() throws IOException {
        logIn(activity);
        RecyclerView playlists = openTab(activity, PLAYLISTS).findViewById(R.id.rv_local_all_songs);
        assertEquals(Collections.singletonList("Morning Mix"), texts(playlists, 0, R.id.playlist_name));

        View page = openFromList(playlists, R.id.playlist);

        assertEquals(Arrays.asList("Glass River", "Open Window"), songs(page, R.id.rv_local_playlist_songs));
        // A song's cache cleared: the update names the VK lists, the playlist's page among them.
        MainScreen.reloaded(page.findViewById(R.id.rv_local_playlist_songs), () -> EventBus.getDefault().postSticky(
                new Data(new String[]{"VKMyMusicFragment", "VKPlaylistSongsFragment"}, "updateList")));
        // Closed, the page's song list no longer follows playback.
        int observers = VKPlaylistHolder.getInstance(activity).countObservers();
        // The count was taken while the page was open, so it must drop by exactly one, the page's
        // own observer; the looper is idled so the back transaction has finished.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(observers - 1, VKPlaylistHolder.getInstance(activity).countObservers());
    }

    @Test
    public void searchListsTheSongsHavingEveryWordAndTellsWhenNoneHas() throws IOException {
        logIn(activity);
        openTab(activity, MY_MUSIC);
        // The search is opened while My music is the tab shown.
        View search = openSearch().getView();

        // Mixed case does not stop the words from matching: "quiet HARBOR" finds two songs.
        search(search, "quiet HARBOR");
        assertEquals(Arrays.asList("Morning Light", "Late Tram"), songs(search, R.id.rv_search));

        search(search, "quiet winter");
        // No song has both words, so the empty text shows; the adapter still holds one item, the
        // header row that songs skips.
        waitUntil(() -> search.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        assertEquals(1, ((RecyclerView) search.findViewById(R.id.rv_search)).getAdapter().getItemCount());
    }

    @Test
    public void anExpiredSessionIsRenewedInTheHiddenBrowserAndMyMusicStillShows() throws Exception {
        logIn(activity);
        // The cookies the login stored, compared at the end to show the session was renewed.
        String cookies = pref.getString("vk_cookies", null);
        // Restarting StandIns is how this test expires the session that the login made.
        StandIns.stop();
        StandIns.start();

        View tab = openTab(activity, MY_MUSIC);
        // VKHelper's private static browser field is read by reflection; the wait ends once a
        // renewal has set it.
        waitUntil(() -> ReflectionHelpers.getStaticField(VKHelper.class, "browser") != null);
        // Hands that hidden browser to StandIns so its pages load and the renewal completes.
        StandIns.follow(ReflectionHelpers.getStaticField(VKHelper.class, "browser"));

        assertEquals(Arrays.asList("Morning Light", "Northern Road", "Late Tram"), songs(tab, R.id.rv_local_all_songs));
        // Different cookies show that the renewal stored a new session.
        assertNotEquals(cookies, pref.getString("vk_cookies", null));
    }

    @Test
    public void aRenewalWhosePageFailsToLoadLetsTheNextRequestRenewAgain() throws Exception {
        logIn(activity);
        StandIns.stop();
        StandIns.start();

        View tab = openTab(activity, MY_MUSIC);
        waitUntil(() -> ReflectionHelpers.getStaticField(VKHelper.class, "browser") != null);
        WebView browser = ReflectionHelpers.getStaticField(VKHelper.class, "browser");
        // Keeps the first renewal's client and reports a connection error to it for the last URL
        // the browser loaded.
        WebViewClient failed = shadowOf(browser).getWebViewClient();
        failed.onReceivedError(browser, WebViewClient.ERROR_CONNECT, "refused", shadowOf(browser).getLastLoadedUrl());

        // Refreshing My music directly makes a new request, which has to start a second renewal in
        // the same browser.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof VKMyMusicFragment) {
                ((VKMyMusicFragment) page).onRefresh();
            }
        }
        // A new WebViewClient on that browser marks the second renewal, and only then is the
        // browser followed.
        waitUntil(() -> shadowOf(browser).getWebViewClient() != failed);
        StandIns.follow(browser);

        assertEquals(Arrays.asList("Morning Light", "Northern Road", "Late Tram"), songs(tab, R.id.rv_local_all_songs));
    }

    @Test
    public void withNoNetworkTheTabsAndPagesListWhatIsCached() {
        // Logged in only by user_id, without going through the login page.
        pref.edit().putString("user_id", "1").commit();
        SQLite cache = SQLite.getInstance(app);
        // Each cached song below gets a different section argument, and each list expects exactly
        // one song, so a song showing in the wrong list fails the test.
        VKPlayList mix = new VKPlayList(10, 1, "Morning Mix", "null", "h10");
        VKUser boris = new VKUser(2, "Boris Orlov", "null");
        cache.insertCachePlaylist(mix);
        cache.insertCacheFriend(boris);
        // A friend with no last name: the friends list titles her "Vera ".
        cache.insertCacheFriend(new VKUser(3, "Vera ", "null"));
        cache.insertCacheAudio(cached("Northern Road", 2), 0);
        cache.insertCacheAudio(cached("Open Window", 1), 0);
        cache.insertCacheAudio(cached("Glass River", 3), mix.getId());
        cache.insertCacheAudio(cached("Slow Winter", 4), boris.getId());
        cache.insertCacheAudio(cached("Late Tram", 0), 0);
        // With no active network, the lists below can only show what was cached above.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertEquals(Collections.singletonList("Northern Road"), songs(openTab(activity, MY_MUSIC), R.id.rv_local_all_songs));
        assertEquals(Collections.singletonList("Open Window"), songs(openTab(activity, RECOM), R.id.rv_local_all_songs));
        View page = openFromList(openTab(activity, PLAYLISTS).findViewById(R.id.rv_local_all_songs), R.id.playlist);
        assertEquals(Collections.singletonList("Glass River"), songs(page, R.id.rv_local_playlist_songs));
        activity.onBackPressed();
        RecyclerView friends = openTab(activity, FRIENDS).findViewById(R.id.rv_local_all_songs);
        // The names are read as cached, including the trailing space.
        assertEquals(Arrays.asList("Boris Orlov", "Vera "), texts(friends, 0, R.id.user_title));
        page = openFromList(friends, R.id.user);
        assertEquals(Collections.singletonList("Slow Winter"), songs(page, R.id.rv_local_playlist_songs));
        VKSearchFragment search = openSearch();
        // Refreshed offline without typing anything, the search lists Late Tram, the one cached
        // song that no other list showed.
        search.onRefresh();
        assertEquals(Collections.singletonList("Late Tram"), songs(search.getView(), R.id.rv_search));
    }

    /**
     * A tab made again lists its songs again; a song taken out of My music while a pull-down
     * reloads it is left to the reload; a result a tab has shown does not come back with the
     * screen.
     */
    @Test
    public void theTabsListWhatIsCurrentWhenMadeAgainAndWhenTheScreenComesBack() throws IOException {
        logIn(activity);
        List<String> recom = Arrays.asList("Glass River", "Slow Winter", "Open Window");
        assertEquals(recom, songs(openTab(activity, RECOM), R.id.rv_local_all_songs));
        // The test leaves for tab 0 and then My music before returning to the recommendations,
        // whose second listing must equal the first.
        openTab(activity, 0);
        View myMusic = openTab(activity, MY_MUSIC);
        songs(myMusic, R.id.rv_local_all_songs);
        // Registered only around the refresh and the refreshList post, so its thrown list must
        // still be empty afterwards.
        LocalLibraryPagesTest.Failures failures = new LocalLibraryPagesTest.Failures();
        EventBus.getDefault().register(failures);
        // The pull-down reload starts, and while it runs a refreshList update for Late Tram is
        // posted.
        tab(VKMyMusicFragment.class).onRefresh();
        EventBus.getDefault().post(new Data(new String[]{"VKMyMusicFragment"}, "refreshList", cached("Late Tram", 2)));
        EventBus.getDefault().unregister(failures);
        assertEquals(Collections.emptyList(), failures.thrown);
        songs(myMusic, R.id.rv_local_all_songs);
        assertEquals(recom, songs(openTab(activity, RECOM), R.id.rv_local_all_songs));

        RecyclerView playlists = openTab(activity, PLAYLISTS).findViewById(R.id.rv_local_all_songs);
        assertEquals(Collections.singletonList("Morning Mix"), texts(playlists, 0, R.id.playlist_name));
        // Offline, the playlists refresh empties the list, and the list must stay empty after the
        // screen is paused, stopped, restarted and resumed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tab(VKPlaylistsFragment.class).onRefresh();
        assertEquals(0, playlists.getAdapter().getItemCount());
        controller.pause().stop();
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(0, playlists.getAdapter().getItemCount());
    }

    /**
     * Returns the first made fragment of the given type, and fails the test if there is none.
     */
    private <T extends Fragment> T tab(Class<T> type) {
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(tab)) {
                return type.cast(tab);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not made");
    }

    /**
     * Also VKSettingsLoginTest's: the stand-ins, the listed VK plugin installed as the splash
     * stores the list (so the main screen enables VK), logged out, and fresh singletons.
     */
    public static void setUpVk(Application app) throws Exception {
        StandIns.start();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear()
                .putBoolean("auto_scan", false).putString("plugin_urls", StandIns.installPlugins(app)).commit();
        MediaFixture.register();
        // Otherwise a sticky event from an earlier test, such as updateList, would be delivered to
        // the next screen when it registers.
        EventBus.getDefault().removeAllStickyEvents();
        VKAudioService.getInstance().setPlaying(false);
        // SQLite's instance field is set directly, while the helpers' fields are cleared through
        // reflection.
        SQLite.instance = null;
        // They keep the preferences of the test that made them first.
        ReflectionHelpers.setStaticField(Helper.class, "instance", null);
        ReflectionHelpers.setStaticField(VKHelper.class, "instance", null);
    }

    /** Logs in through VKHelper's login page, as the login card and VK settings do. */
    public static void logIn(MainActivity activity) throws IOException {
        // Starts the same login flow the card uses, and then serves its dialog.
        VKHelper.getInstance(activity).loginVK(activity, null);
        followLoginPage();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Login counts as done only once the profile name is stored.
        waitUntil(() -> pref.contains("name"));
    }

    static void followLoginPage() throws IOException {
        // The login page is the latest dialog, and its custom view holds the WebView that StandIns
        // follows.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        StandIns.follow(dialog.getCustomView().findViewById(R.id.web_view));
        ShadowLooper.idleMainLooper();
    }

    public static View openTab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).view.performClick();
        // Lets the tab's fragment reach resumed before the search below.
        ShadowLooper.idleMainLooper();
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment that is both resumed and a BaseFragment, taken as the tab
            // now shown.
            if (tab.isResumed() && tab instanceof BaseFragment) {
                return tab.getView();
            }
        }
        throw new AssertionError("no tab shown");
    }

    private View openFromList(RecyclerView list, int rowId) {
        row(list, 0).findViewById(rowId).performClick();
        // The opened page replaces what R.id.container held, so it is read from there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private VKSearchFragment openSearch() {
        activity.findViewById(R.id.ic_search).performClick();
        return (VKSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("VKSearchFragment");
    }

    private static void search(View search, String words) {
        EditText input = search.findViewById(R.id.txt_search);
        input.setText(words);
        // The Done action runs the search as the keyboard's Done key would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Only the title and section vary; every other field is the same for each cached song.
     */
    private static VKAudio cached(String title, int section) {
        return new VKAudio(false, "download", "/m", "1_1.frogo", "1", "1", "Artist", title, "200", "null",
                "1_1_h2_h5", "", "h3", 0, section);
    }

    /** The titles of the songs a list shows once loaded, under its header row. */
    public static List<String> songs(View screen, int listId) {
        // Starts at row 1 to skip the header row.
        return texts(screen.findViewById(listId), 1, R.id.audio_title);
    }

    private static List<String> texts(RecyclerView list, int first, int textId) {
        // Waits until the list is visible and has an adapter, then reads each row from first to
        // the last item.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        List<String> texts = new ArrayList<>();
        for (int position = first; position < list.getAdapter().getItemCount(); position++) {
            texts.add(text(row(list, position), textId));
        }
        return texts;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
