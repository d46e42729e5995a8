/*
 * Robolectric tests that open the settings activity on one entry, tap preference rows by title,
 * and then check the stored SharedPreferences values, the media-scan broadcasts the app sent, or
 * the main screen's views. open builds a SettingsActivity, clicks the entry, drains the looper and
 * returns the preference fragment shown in R.id.content. row finds a laid-out row by its title
 * text, and tap clicks it and drains the looper so the change is applied before the next check.
 * The settings and main screens are kept in fields so tearDown can release whichever of them a
 * test opened.
 */
package com.pelnotra.android.activity;

import static com.pelnotra.android.MainScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnotra.android.MainScreen;
import com.pelnotra.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The audio and general settings screens, and what their settings change on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests write and read preference keys directly here, the same store the settings rows change.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by open; stays null in tests that never open settings, which is why tearDown checks it.
     */
    private ActivityController<SettingsActivity> settings;
    private MainScreen main;

    @Before
    public void setUp() {
        MainScreen.library();
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.close();
        }
        if (settings != null) {
            // Steps back through the lifecycle in order, pause then stop then destroy, so the
            // activity ends in a valid state.
            settings.pause().stop().destroy();
        }
    }

    @Test
    public void fullScanSendsTheMusicFilesMediaStoreLacksToTheScanner() throws IOException {
        // The file must exist before the scan is tapped, or the scan has nothing to find.
        File drift = unknownSong();

        tap(open(R.id.audio_settings), "Full scan");

        // The scan broadcasts arrive later than the tap, so the test polls until at least one has
        // been sent.
        waitUntil(() -> !scanned().isEmpty());
        // Exactly one URI, the new file, shows that music files already known are not sent to the
        // scanner again.
        assertEquals(List.of(Uri.fromFile(drift)), scanned());
    }

    @Test
    public void theScanOnStartRunsBeforeTheSongsLoadUntilItIsTurnedOff() throws IOException {
        // commit writes synchronously, so the setting is stored before the main screen reads it on
        // launch.
        pref.edit().putBoolean("auto_scan", true).commit();
        File drift = unknownSong();

        main = MainScreen.launch();
        // Checked right after launch with no wait, so the scan broadcast must already have been
        // sent by the time the main screen is up.
        assertEquals(List.of(Uri.fromFile(drift)), scanned());

        tap(open(R.id.audio_settings), "Scan on start");
        // The default of true means a missing key would fail; only a stored false passes.
        assertFalse(pref.getBoolean("auto_scan", true));
    }

    @Test
    public void fastScrollOffHidesTheListsScrollersAndOnShowsThemAgain() {
        main = MainScreen.launch();
        // The view is taken once and checked after each restart, so the main screen must change
        // that same view rather than replace it.
        View scroller = main.activity.findViewById(R.id.fast_scroller);
        // The main screen is stopped before the switch is flipped and resumed after, so the new
        // value takes effect when it comes back to the front.
        main.controller.pause().stop();
        PreferenceFragmentCompat audio = open(R.id.audio_settings);

        tap(audio, "Fast scroll");
        main.controller.restart().resume();
        assertEquals(View.GONE, scroller.getVisibility());

        main.controller.pause().stop();
        tap(audio, "Fast scroll");
        main.controller.restart().resume();
        assertEquals(View.VISIBLE, scroller.getVisibility());
    }

    @Test
    public void theAnimationsSwitchStoresItsState() {
        tap(open(R.id.general_settings), "Animations");

        // With a default of true, this passes only if the tap stored false.
        assertFalse(pref.getBoolean("mode_animation_status", true));
    }

    @Test
    public void gridListWithAGridSizeLaysTheAlbumsArtistsAndPlaylistsOutInThatManyColumns() {
        PreferenceFragmentCompat general = open(R.id.general_settings);
        View size = row(general, "Grid columns");
        // Grid columns stays disabled until Grid list is switched on.
        assertFalse(size.isEnabled());

        tap(general, "Grid list");
        // The row is looked up again each time because enabling it can rebind the list's rows to
        // new views.
        waitUntil(() -> row(general, "Grid columns").isEnabled());
        // One right-arrow key on the seekbar moves it a single step, which must leave 3 stored.
        row(general, "Grid columns").findViewById(R.id.seekbar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(3, pref.getInt("pref_grid_list_count", 0));

        main = MainScreen.launch();
        // Each pair is the tab index followed by the RecyclerView id shown in that tab.
        int[][] tabs = {{1, R.id.rv_local_albums}, {2, R.id.rv_local_artists}, {3, R.id.rv_local_playlists}};
        for (int[] tab : tabs) {
            RecyclerView list = main.tab(tab[0], tab[1]);
            assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        }
    }

    /** A music file on the device that MediaStore doesn't know yet. */
    private static File unknownSong() throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Drift.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any bytes will do; the file only needs to exist with some content.
            out.write(new byte[417]);
        }
        return file;
    }

    private List<Uri> scanned() {
        // Keeps only the scan-file broadcasts out of everything the app sent and returns their
        // data URIs in send order.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()))
                .map(Intent::getData).toList();
    }

    /** Opens the settings screen and its entry; returns the entry's preference screen. */
    private PreferenceFragmentCompat open(int entry) {
        // Stored in the field so tearDown can destroy it; a second call in one test would replace
        // the first controller.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(entry).performClick();
        ShadowLooper.idleMainLooper();
        // The cast assumes the entry put a PreferenceFragmentCompat into R.id.content.
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void tap(PreferenceFragmentCompat screen, String title) {
        row(screen, title).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View row(PreferenceFragmentCompat screen, String title) {
        RecyclerView list = screen.getListView();
        // Only rows currently laid out are searched, so a title scrolled off screen ends in the
        // AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(android.R.id.title);
            // contentEquals compares with the CharSequence directly, so styled text still matches.
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no preference " + title);
    }
}
