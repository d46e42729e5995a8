/*
 * Opens local search from the main screen's search icon, types a query and reads the single result
 * list. The library comes from MainScreen.library, plus a "Jazz" playlist holding Quiet Engine.
 * The list groups album, artist, playlist and song rows. The tests check the row order for a
 * query, the empty text when nothing matches, and that a replaced search leaves no extra observer
 * on LocalPlaylistHolder.
 */
package com.pelnotra.android.fragment;

import static com.pelnotra.android.MainScreen.row;
import static com.pelnotra.android.MainScreen.startedTitle;
import static com.pelnotra.android.MainScreen.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnotra.android.MainScreen;
import com.pelnotra.android.MediaFixture;
import com.pelnotra.android.R;
import com.pelnotra.android.holder.LocalPlaylistHolder;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The local search screen opened from the main screen's search icon.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSearchTest {
    private MainScreen screen;

    @Before
    public void setUp() {
        long[] ids = MainScreen.library();
        MediaFixture.addPlaylist("Jazz", ids[MediaFixture.QUIET_ENGINE]);
        screen = MainScreen.launch();
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void aQueryListsTheMatchingAlbumArtistPlaylistAndSongAndTheSongPlaysOnATap() {
        // "z" matches one of each kind: the album and song Zephyr, the artist Lena Ruiz and the
        // playlist Jazz.
        RecyclerView results = search("z");

        assertEquals("Zephyr", text(row(results, 0), R.id.album_title));
        assertEquals("Lena Ruiz", text(row(results, 1), R.id.artist_name));
        assertEquals("Jazz", text(row(results, 2), R.id.playlist_name));
        assertEquals("Zephyr", text(row(results, 3), R.id.audio_title));
        assertEquals(4, results.getAdapter().getItemCount());

        row(results, 3).findViewById(R.id.audio).performClick();
        // The tap's playback start runs after a delay, so the looper is advanced 200 ms first.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("Zephyr", startedTitle());
    }

    @Test
    public void aQueryWithNoMatchShowsTheEmptyText() {
        RecyclerView results = search("qx");

        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.page().getView().findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void onlyTheLatestResultListFollowsPlayback() {
        LocalPlaylistHolder holder = LocalPlaylistHolder.getInstance(null);
        search("z");
        // Counted after one search; after going back and searching again the count must be the
        // same, so the closed search has let go of its observer.
        int observers = holder.countObservers();

        screen.activity.onBackPressed();
        search("e");
        assertEquals(observers, holder.countObservers());
    }

    private RecyclerView search(String query) {
        // Each call opens search again from the icon, so one test can run several searches.
        screen.activity.findViewById(R.id.ic_search).performClick();
        ((EditText) screen.page().getView().findViewById(R.id.txt_search)).setText(query);
        return screen.list(R.id.rv_search);
    }
}
