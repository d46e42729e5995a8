/*
 * Drives the local songs tab through Robolectric. setUp calls MainScreen.library() and then
 * launches a fresh MainScreen, and tearDown closes it. The sort test reopens the header row's sort
 * popup and picks each item in turn, checking the first titles after each reload. The refresh test
 * drags the SwipeRefreshLayout with synthesized touches and then runs the tab fragment's refresh
 * listener. The drag helper reads the fast scroller's bubble from the text a shadow canvas
 * recorded.
 */
package com.pelnotra.android.fragment;

import static com.pelnotra.android.MainScreen.row;
import static com.pelnotra.android.MainScreen.rowTitles;
import static com.pelnotra.android.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnotra.android.MainScreen;
import com.pelnotra.android.MediaFixture;
import com.pelnotra.android.R;
import com.pelnotra.android.view.FastScroller;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

/**
 * The songs tab: its sort menu, pull to refresh and the fast scroller's bubble.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSongsTabTest {
    /**
     * Launched anew in setUp and closed in tearDown, so each test starts on its own activity.
     */
    private MainScreen screen;

    @Before
    public void setUp() {
        MainScreen.library();
        screen = MainScreen.launch();
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void eachOfTheFiveSortOrdersReordersTheList() {
        // Row i holds the first four titles expected after choosing popup item i, so the array's
        // length also bounds the loop; for example, item 1 should give Zephyr, Quiet Engine, Paper
        // Kites, Morning Tide.
        String[][] firstFour = {
                {"Blue Ember", "Harbor Lights", "Morning Tide", "Paper Kites"},
                {"Zephyr", "Quiet Engine", "Paper Kites", "Morning Tide"},
                {"Blue Ember", "Harbor Lights", "Morning Tide", "Zephyr"},
                {"Harbor Lights", "Morning Tide", "Blue Ember", "Paper Kites"},
                {"Zephyr", "Quiet Engine", "Paper Kites", "Blue Ember"}};
        RecyclerView songs = screen.list(R.id.rv_local_all_songs);
        for (int order = 0; order < firstFour.length; order++) {
            // The sort button sits in row 0, the header, and the popup closes after each choice,
            // so it is reopened on every pass.
            row(songs, 0).findViewById(R.id.sort).performClick();
            // A copy that is effectively final, because the lambda cannot capture the loop
            // variable, which changes.
            int item = order;
            // The popup position is the sort order index, and the choice runs through
            // MainScreen.reloaded before the titles are read.
            MainScreen.reloaded(songs, () -> MainScreen.popupList().performItemClick(null, item, 0));
            assertEquals(List.of(firstFour[order]), rowTitles(songs, 4));
        }
    }

    @Test
    public void pullingDownReloadsTheListWithASongAddedMeanwhile() {
        // Added after the screen has already loaded, so only a reload can bring this song into the
        // list.
        MediaFixture.addSong(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "Anchor", "Milo Grant", "Small Hours", 190_000, 0);
        RecyclerView songs = screen.list(R.id.rv_local_all_songs);
        SwipeRefreshLayout refresh = screen.activity.findViewById(R.id.refresh);
        // All four events share one timestamp and x; only y moves, from 10 down to 400, which is
        // far enough for the assertion to find the layout refreshing.
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 30, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 400, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
        assertTrue(refresh.isRefreshing());

        // The layout calls its listener when the spinner's animation ends, which needs drawn frames.
        MainScreen.reloaded(songs, ((SwipeRefreshLayout.OnRefreshListener)
                screen.activity.getSupportFragmentManager().getFragments().get(0))::onRefresh);

        // Only the first title is read, where Anchor, which sorts before Blue Ember, is expected.
        assertEquals(List.of("Anchor"), rowTitles(songs, 1));
        // The spinner must be cleared once the fragment's reload has finished.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void theFastScrollerBubbleShowsTheFirstLetterOfTheRowDraggedTo() {
        FastScroller scroller = screen.activity.findViewById(R.id.fast_scroller);
        assertEquals(View.VISIBLE, scroller.getVisibility());

        // At the top the bubble shows the first row's initial, B from Blue Ember; at the full
        // height it shows the last row's, Z from Zephyr.
        assertEquals("B", drag(scroller, 0));
        assertEquals("Z", drag(scroller, scroller.getHeight()));
    }

    /** Touches the scroller's handle strip at y and returns the bubble's text while it is held. */
    private static String drag(FastScroller scroller, float y) {
        long t = SystemClock.uptimeMillis();
        // x is the width minus 1, so the touch lands on the rightmost pixel column, inside the
        // handle strip.
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, scroller.getWidth() - 1, y, 0));
        // Runs whatever the down event posted before the frame is drawn.
        ShadowLooper.idleMainLooper();
        Canvas canvas = new Canvas();
        // Drawing into a plain Canvas lets Robolectric's legacy canvas shadow record each text
        // drawn while the finger is still down.
        scroller.draw(canvas);
        // The up event is sent only after the draw, so the bubble is captured while it is held.
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, scroller.getWidth() - 1, y, 0));
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Event 0 is the first text drawn in this frame, which the helper takes to be the bubble's
        // letter.
        return drawn.getDrawnTextEvent(0).text;
    }
}
