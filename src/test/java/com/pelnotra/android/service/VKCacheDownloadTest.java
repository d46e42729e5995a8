/*
 * Exercises MainActivity's My music tab through the VKFixture rule, covering the list header's
 * cache all, download all and shuffle all buttons. It also covers CacheService and DownloadService
 * notifications with their buttons and wake lock, auto-caching started from VKAudioService, and
 * clearing the cache from the VK settings. Several tests send AsyncTask work into a plain list
 * through holdTasks, so each download step runs only when runNext takes it; notification buttons
 * can be pressed between steps. The download queue is read directly from the Room database
 * "frogo_player" through queue(), and cached songs through SQLite. Tests that cache first set the
 * is_donate preference with paid().
 */
package com.pelnotra.android.service;

import static com.pelnotra.android.VKFixture.delivered;
import static com.pelnotra.android.VKFixture.notification;
import static com.pelnotra.android.VKFixture.runStarted;
import static com.pelnotra.android.VKFixture.started;
import static com.pelnotra.android.VKFixture.title;
import static com.pelnotra.android.MainScreen.row;
import static com.pelnotra.android.MainScreen.waitUntil;
import static com.pelnotra.android.fragment.VKBrowseTest.MY_MUSIC;
import static com.pelnotra.android.fragment.VKBrowseTest.openTab;
import static com.pelnotra.android.fragment.VKBrowseTest.songs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelnotra.android.R;
import com.pelnotra.android.VKFixture;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.activity.SettingsActivity;
import com.pelnotra.android.db.DBContext;
import com.pelnotra.android.db.DBInterface;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.fragment.VKSettingsFragment;
import com.pelnotra.android.holder.VKPlaylistHolder;
import com.pelnotra.android.model.VKAudio;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * A VK list's header (cache all, download all, shuffle all), the caching notification's buttons,
 * auto-cache while a song plays and clearing the cache in the VK settings, from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", shadows = VKFixture.ShadowHandlerResultReceiver.class)
public class VKCacheDownloadTest {
    /**
     * Prefix for the song addresses that tests queue directly, without going through the list.
     */
    private static final String VK = "https://127.0.0.1:8182/";
    /**
     * Supplies the activity and the helpers used here, such as started, runStarted, notification
     * and delivered.
     */
    @Rule
    public final VKFixture vk = new VKFixture();
    private MainActivity activity;
    private View tab;
    private RecyclerView myMusic;

    /**
     * Row 0 of the My music list is the header holding the cache, download and shuffle buttons;
     * the songs start at row 1.
     */
    @Before
    public void setUp() {
        activity = vk.activity();
        tab = openTab(activity, MY_MUSIC);
        myMusic = tab.findViewById(R.id.rv_local_all_songs);
    }

    @Test
    public void cacheAllAndDownloadAllFromTheHeaderStoreEverySongOfTheList() {
        cacheAll();
        // Cache all stores all three songs of the list.
        assertEquals(3, SQLite.getInstance(activity).getCacheItemList(2).size());

        row(myMusic, 0).findViewById(R.id.download_all).performClick();
        // runStarted runs the DownloadService that the button started, and notification 105 then
        // reports the download's result.
        runStarted(DownloadService.class);

        waitUntil(() -> "downloaded successfully".equals(title(notification(105))));
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Downloaded songs are named "artist - title.mp3" in the public Music directory.
        for (String song : new String[]{"Quiet Harbor - Morning Light", "Paper Lanterns - Northern Road",
                "Quiet Harbor - Late Tram"}) {
            assertTrue(song, new File(music, song + ".mp3").exists());
        }
    }

    @Test
    public void shuffleAllPlaysTheListInItsNewOrder() {
        row(myMusic, 0).findViewById(R.id.shuffle_all).performClick();

        // The intent sent to VKAudioService carries the first song to play under "vk_audio".
        VKAudio first = started(VKAudioService.class).getParcelableExtra("vk_audio");
        List<String> queue = new ArrayList<>();
        for (VKAudio audio : VKPlaylistHolder.getInstance(activity).getPlaylist()) {
            // After shuffling, each song's line equals its new position in the queue, for example
            // 0, 1, 2.
            assertEquals(queue.size(), audio.getLine());
            queue.add(audio.getTitle());
        }
        assertEquals(queue.get(0), first.getTitle());
        // The list on screen shows the same shuffled order as the queue.
        assertEquals(songs(tab, R.id.rv_local_all_songs), queue);
    }

    @Test
    public void theCachingNotificationPausesResumesAndCancels() {
        // Tasks are held before caching starts, so that the first song's task is captured instead
        // of run.
        List<Runnable> tasks = holdTasks();
        paid();
        row(myMusic, 0).findViewById(R.id.cache_all).performClick();
        CacheService service = runStarted(CacheService.class);
        waitUntil(() -> !tasks.isEmpty());
        // Once the first task is queued, the caching notification reads "Waiting for caching 1/3".
        assertEquals("Waiting for caching 1/3", title(notification(106)));

        // The first song: its progress notification offers pause.
        tasks.remove(0).run();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The main looper is stepped one message at a time, so the Pause action is read as soon as
        // it appears, before the remaining messages run.
        while (button("Pause") == null && !main.isIdle()) {
            main.runOneTask();
        }
        PendingIntent pause = button("Pause");
        main.idle();

        // Paused at the second song's first block: cancel and resume remain.
        waitUntil(() -> !tasks.isEmpty());
        // Pause is pressed before the second song's task runs. After that task, the title stays at
        // 2/3 and the wake lock is released.
        press(service, pause);
        runNext(tasks);
        assertEquals("Caching 2/3", title(notification(106)));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Resume takes the wake lock again and queues a new task for the second song.
        press(service, button("Resume"));
        waitUntil(() -> !tasks.isEmpty());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        runNext(tasks);
        waitUntil(() -> SQLite.getInstance(activity).getCacheItemList(2).size() == 2);

        // Cancelled at the third song: the notification goes, so do the queue and its file.
        waitUntil(() -> !tasks.isEmpty());
        press(service, button("Cancel"));
        runNext(tasks);
        assertNull(notification(106));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Cancelling empties the Cache queue, leaves the two songs already cached and removes the
        // third song's file from the folder.
        assertTrue(queue().getTotalAudioListByAction("Cache").isEmpty());
        assertEquals(2, SQLite.getInstance(activity).getCacheItemList(2).size());
        assertEquals(2, new File(Environment.getExternalStorageDirectory(), ".Minton Music/m").list().length);
    }

    @Test
    public void aSongThatCannotBeStoredEndsCachingWithTheErrorAndAnEmptyQueue() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), ".Minton Music/m");
        folder.getParentFile().mkdirs();
        // A plain file is placed where the /m folder should be, so no song file can be created
        // inside it.
        assertTrue(folder.createNewFile());
        List<Runnable> tasks = holdTasks();
        paid();
        row(myMusic, 0).findViewById(R.id.cache_all).performClick();
        runStarted(CacheService.class);

        runNext(tasks);

        assertEquals("Caching failed", title(notification(106)));
        // The failure ends the whole run: no Cache entry is left in the queue.
        assertTrue(queue().getTotalAudioListByAction("Cache").isEmpty());
    }

    @Test
    public void afterASongThatCannotBeStoredTheNextIsCachedAsUsual() throws Exception {
        File blocked = new File(Environment.getExternalStorageDirectory(), ".Minton Music/x");
        blocked.getParentFile().mkdirs();
        // Only /x is blocked: song 1 is queued for /x and fails, while song 2 is queued for /m.
        assertTrue(blocked.createNewFile());
        queue().addDownloadAudio(song("1", "/x", "Cache", VK + "audio/1_1.mp3"));
        queue().addDownloadAudio(song("2", "/m", "Cache", VK + "audio/1_2.mp3"));
        List<Runnable> tasks = holdTasks();
        // Starts CacheService directly with the start_download action, bypassing the list header.
        Robolectric.buildService(CacheService.class, new Intent("start_download")).create().startCommand(0, 1);

        runNext(tasks);
        assertEquals("Caching failed", title(notification(106)));
        runNext(tasks);
        assertEquals("Cached successfully", title(notification(106)));
        List<VKAudio> cached = SQLite.getInstance(activity).getCacheItemList(2);
        assertEquals(1, cached.size());
        // Only the song that could be stored is recorded as cached.
        assertEquals("2", cached.get(0).getId());
    }

    @Test
    public void aSongServedWithoutItsLengthIsCachedAndDownloadedOnce() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes the server send a chunked body, so the response has no
            // Content-Length header.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[5000]);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/1_1.mp3";
        List<Runnable> tasks = holdTasks();
        try {
            // The service is created and started, then given the song directly after the song has
            // been added to the queue.
            CacheService cache = Robolectric.buildService(CacheService.class, new Intent("start_download")).create().startCommand(0, 1).get();
            VKAudio cached = song("1", "/m", "Cache", url);
            queue().addDownloadAudio(cached);
            cache.downloadAudio(cached);
            runNext(tasks);
            assertEquals("Cached successfully", title(notification(106)));

            DownloadService download = Robolectric.buildService(DownloadService.class, new Intent("start_download")).create().startCommand(0, 1).get();
            VKAudio downloaded = song("1", "/m", "Download", url);
            queue().addDownloadAudio(downloaded);
            download.downloadAudio(downloaded);
            runNext(tasks);
            assertEquals("downloaded successfully", title(notification(105)));
            assertTrue(queue().getTotalAudioList().isEmpty());
            // Both queue rows are removed and no task is left over, so each service fetched the
            // song only once.
            assertTrue(tasks.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void resumeRightAfterPauseLeavesTheRunningTaskAlone() {
        queue().addDownloadAudio(song("1", "/m", "Cache", VK + "audio/1_1.mp3"));
        queue().addDownloadAudio(song("2", "/m", "Download", VK + "audio/1_2.mp3"));
        List<Runnable> tasks = holdTasks();
        for (Class<? extends Service> type : List.of(CacheService.class, DownloadService.class)) {
            // Start, pause and resume are sent in order, with no task run between them.
            ServiceController<? extends Service> service = Robolectric.buildService(type, new Intent("start_download")).create().startCommand(0, 1);
            service.withIntent(new Intent("pause_action")).startCommand(0, 2);
            service.withIntent(new Intent("resume_action")).startCommand(0, 3);
        }
        // There is one held task per service, so the resume left the running task alone and added
        // no second one.
        assertEquals(2, tasks.size());
    }

    @Test
    public void aSongOfAnAutoCachedCategoryIsQueuedForCachingOnceWhileItPlays() {
        MaterialDialog categories = vkSetting("auto_cache");
        // Index 0 selects the first category, which the song clicked below must belong to for
        // auto-caching to queue it.
        categories.setSelectedIndices(new Integer[]{0});
        categories.getActionButton(DialogAction.POSITIVE).performClick();
        // Every media source reports a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Row 1 is the first song, "Morning Light".
        row(myMusic, 1).findViewById(R.id.audio).performClick();
        Intent play = started(VKAudioService.class);

        // The same play intent is delivered to the service twice, as two start commands.
        ServiceController<VKAudioService> player = Robolectric.buildService(VKAudioService.class, delivered(play))
                .create().startCommand(0, 1);
        player.withIntent(delivered(play)).startCommand(0, 2);

        // The wait ends after two vk_audio broadcasts with command 1, one for each start.
        waitUntil(() -> shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "vk_audio".equals(intent.getAction()) && intent.getIntExtra("command", -1) == 1).count() == 2);
        List<VKAudio> queued = queue().getTotalAudioListByAction("Cache");
        // Despite two starts, the song is queued for caching only once.
        assertEquals(1, queued.size());
        assertEquals("Morning Light", queued.get(0).getTitle());
        started(CacheService.class);
        player.destroy();
    }

    @Test
    public void clearingMyMusicInTheVkSettingsDropsItsCache() {
        cacheAll();
        File folder = new File(Environment.getExternalStorageDirectory(), ".Minton Music/m");
        assertTrue(folder.exists());

        // Clearing index 0, the My music category, deletes its cache folder and its rows in
        // SQLite.
        MaterialDialog categories = vkSetting("clear_cache");
        categories.setSelectedIndices(new Integer[]{0});
        categories.getActionButton(DialogAction.POSITIVE).performClick();

        assertFalse(folder.exists());
        assertTrue(SQLite.getInstance(activity).getCacheItemList(2).isEmpty());
    }

    private void paid() {
        // commit writes the preference synchronously, so the flag is set before the button is
        // clicked.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("is_donate", true).commit();
    }

    private void cacheAll() {
        paid();
        row(myMusic, 0).findViewById(R.id.cache_all).performClick();
        runStarted(CacheService.class);
        waitUntil(() -> "Cached successfully".equals(title(notification(106))));
    }

    /** Opens the settings from the main screen, then the VK page, and clicks the preference. */
    private MaterialDialog vkSetting(String key) {
        activity.findViewById(R.id.ic_settings).performClick();
        // Builds the SettingsActivity from the intent that MainActivity started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.vk_settings).performClick();
        // Idling commits the fragment transaction, so the VK settings page can be found by its
        // tag.
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag(VKSettingsFragment.class.getSimpleName());
        page.findPreference(key).performClick();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** A song of My music queued under the action, kept in the cache folder. */
    private static VKAudio song(String id, String folder, String action, String url) {
        return new VKAudio(false, action, folder, "1_" + id + ".frogo", id, "1", "Quiet Harbor", "Song " + id, "184",
                "null", url, "", "", 0, 2);
    }

    private DBInterface queue() {
        // Each call builds a new Room handle on the same database; main-thread queries are allowed
        // because the tests run on the main thread.
        return Room.databaseBuilder(activity, DBContext.class, "frogo_player").allowMainThreadQueries().build().dbActions();
    }

    /**
     * Scans notification 106's actions by title. It returns null when there is no notification, no
     * actions or no action with that title.
     */
    private static PendingIntent button(String title) {
        Notification notification = notification(106);
        if (notification != null && notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                if (title.contentEquals(action.title)) {
                    return action.actionIntent;
                }
            }
        }
        return null;
    }

    /** What the system does with a notification button's intent. */
    private static void press(CacheService service, PendingIntent button) {
        // Delivers the intent saved in the button's PendingIntent straight to onStartCommand, with
        // start id 2.
        service.onStartCommand(delivered(shadowOf(button).getSavedIntent()), 0, 2);
    }

    /** Download tasks wait in the list instead of running on AsyncTask's threads. */
    private static List<Runnable> holdTasks() {
        List<Runnable> tasks = new ArrayList<>();
        // Every task AsyncTask would run is appended to the list instead, in submission order.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        return tasks;
    }

    /** Runs the next held download task, then its results. */
    private static void runNext(List<Runnable> tasks) {
        // The task may still be submitted from pending work, so runNext waits for it, runs it,
        // then idles the main looper so its results are delivered.
        waitUntil(() -> !tasks.isEmpty());
        tasks.remove(0).run();
        ShadowLooper.idleMainLooper();
    }
}
