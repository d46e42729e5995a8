/*
 * Drives the sleep timer dialog through Robolectric. setUp opens the player on the first local
 * song, taps the stopwatch section and keeps the TimerDialog fragment's view, which both tests
 * then click through the click helper. Each test checks the timer in two places: the default
 * shared preferences, where timer_sec or timer_count hold the running value and read -1 once the
 * timer is off, and the notification with id 101. tearDown stops all playback so no player state
 * carries into the next test.
 */
package com.pelnotra.android.dialogbottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.pelnotra.android.Playback;
import com.pelnotra.android.R;
import com.pelnotra.android.activity.PlayerActivity;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * The sleep timer's dialog, opened from the player while Blue Ember plays, the first of MediaFixture's
 * songs by title.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
    private Playback playback;
    private View dialog;

    @Before
    public void setUp() {
        playback = new Playback();
        PlayerActivity player = playback.openPlayer(playback.localQueue().get(0));
        player.findViewById(R.id.section_stopwatch).performClick();
        // The click only queues the dialog's display, so the looper is settled first; scanned
        // earlier, the fragment list might not yet hold the TimerDialog and dialog would stay
        // null.
        playback.settle();
        // Every attached fragment is checked, and if several were TimerDialogs the last one's view
        // would be kept.
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TimerDialog) {
                dialog = fragment.getView();
            }
        }
    }

    @After
    public void tearDown() {
        playback.stopAll();
    }

    @Test
    public void theTimeSetOnTheDialRunsInTheNotificationCanBeSwitchedOffAndPausesPlaybackAtZero() {
        // The dial's hand dragged to three o'clock: fifteen minutes.
        View dial = dialog.findViewById(R.id.ctv);
        // A touch at the right edge and half the height lands at three o'clock on the dial; width
        // minus one keeps the point inside the view's bounds.
        playback.touch(dial, MotionEvent.ACTION_DOWN, dial.getWidth() - 1, dial.getHeight() / 2);
        playback.touch(dial, MotionEvent.ACTION_UP, dial.getWidth() - 1, dial.getHeight() / 2);
        click(R.id.section_switch_stopwatch);
        assertTrue(((Switch) dialog.findViewById(R.id.swt_stopwatch)).isChecked());
        // 900 is 15 × 60 seconds, and the delta of 2 lets the countdown tick a second or two
        // before the preference is read.
        assertEquals(900, pref.getInt("timer_sec", -1), 2);
        assertEquals(app.getString(R.string.txt_stopwatch_running), timerNotification().extras.getString(Notification.EXTRA_TITLE));

        click(R.id.section_switch_stopwatch);
        assertFalse(((Switch) dialog.findViewById(R.id.swt_stopwatch)).isChecked());
        assertNull(timerNotification());
        // Switching off writes -1 rather than removing the key, which is why the default 0 is
        // never returned here.
        assertEquals(-1, pref.getInt("timer_sec", 0));

        click(R.id.section_switch_stopwatch);
        // The countdown's last second, set again if a tick already under way writes over it.
        playback.until(() -> {
            if (pref.getInt("timer_sec", -1) > 1) {
                pref.edit().putInt("timer_sec", 1).commit();
            }
            return timerNotification() == null;
        });
        // At zero the player is paused, not stopped, and the stored value goes back to -1.
        assertEquals(State.PAUSED, playback.state());
        assertEquals(-1, pref.getInt("timer_sec", 0));
    }

    @Test
    public void theTimerByTracksPausesPlaybackWhenTheCountedTracksHaveEnded() {
        ((ViewPager) dialog.findViewById(R.id.vp)).setCurrentItem(1);
        playback.settle();
        // Page 1 of the pager is the timer by track count; its switch row has to be visible before
        // it can be clicked.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.section_switch_audio_count).getVisibility());
        // Two tracks, where a turn of the wheel leaves it (Robolectric draws no scroll).
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(2);
        click(R.id.section_switch_audio_count);
        assertEquals(2, pref.getInt("timer_count", -1));

        // Each call plays one full track: after the first, the next song by title is playing, and
        // after the second the count of two is used up.
        playback.play(Playback.TRACK_MS);
        assertEquals("Harbor Lights", playback.playing());
        playback.play(Playback.TRACK_MS);
        assertEquals(State.PAUSED, playback.state());
        // Besides pausing, the player is rewound to position 0.
        assertEquals(0, playback.player().getCurrentPosition());
        assertEquals(-1, pref.getInt("timer_count", 0));
    }

    /**
     * Settling after each click lets the dialog's handlers, preference writes and notification
     * updates run before the caller asserts.
     */
    private void click(int id) {
        dialog.findViewById(id).performClick();
        playback.settle();
    }

    private Notification timerNotification() {
        // Reads notification 101 from Robolectric's shadow NotificationManager; it is null while
        // none is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
    }
}
