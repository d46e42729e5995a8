/*
 * Checks under Robolectric two kinds of player control: clicking RepeatButton and ShuffleButton
 * and then reading the ints they store in the app's default SharedPreferences, and running a
 * CircleTimerView countdown by advancing the main looper's clock. The dial helper wires each dial
 * to a Recorder, which turns every listener callback into a string. Each timer test can then
 * compare the whole ordered list of callbacks, with the values they carried, against what it
 * expects.
 */
package com.pelnotra.android.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh application, so these preferences start empty and one
     * test's clicks do not carry into another.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void repeatCyclesNoneAllOneAndShuffleToggles() {
        RepeatButton repeat = new RepeatButton(context, null);
        List<Integer> repeatStates = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            repeat.performClick();
            repeatStates.add(pref.getInt("repeat_state", -1));
        }
        // The fourth click brings back the first stored value, so the button cycles through three
        // stored states: 0, 1 and -1.
        assertEquals(List.of(0, 1, -1, 0), repeatStates);

        new ShuffleButton(context, null).performClick();
        assertEquals(1, pref.getInt("shuffle_state", 0));
        // A button made later starts from the stored state.
        new ShuffleButton(context, null).performClick();
        assertEquals(0, pref.getInt("shuffle_state", 0));
    }

    @Test
    public void dialCountsDownSecondsToStop() {
        List<String> events = new ArrayList<>();
        CircleTimerView dial = dial(3, events);
        dial.startTimer();

        // idleFor moves the looper's fake clock forward and runs every callback that falls due in
        // that time; starting at 3, two seconds give ticks 2 and 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, dial.getCurrentTime());
        // Five more seconds reach 0 and the stop; the three seconds after that add no event, since
        // the expected list ends with a single stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, dial.getCurrentTime());
        assertEquals(List.of("start 3", "tick 2", "tick 1", "tick 0", "stop"), events);
    }

    @Test
    public void pausedDialKeepsItsTime() {
        List<String> events = new ArrayList<>();
        CircleTimerView dial = dial(120, events);
        dial.startTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dial.pauseTimer();
        // Five seconds of looper time after the pause bring no tick, so the time stays at 119.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(119, dial.getCurrentTime());
        assertEquals(List.of("start 120", "tick 119", "pause 119"), events);
    }

    private CircleTimerView dial(int seconds, List<String> events) {
        CircleTimerView dial = new CircleTimerView(context, null);
        // The listener is attached before setCurrentTime, yet no change or changed entry appears
        // in any expected list, so setting the time this way does not call those two callbacks.
        dial.setCircleTimerListener(new Recorder(events));
        dial.setCurrentTime(seconds);
        return dial;
    }

    private static final class Recorder implements CircleTimerView.CircleTimerListener {
        private final List<String> events;

        Recorder(List<String> events) {
            this.events = events;
        }

        @Override public void onTimerStop() { events.add("stop"); }
        @Override public void onTimerStart(int time) { events.add("start " + time); }
        @Override public void onTimerPause(int time) { events.add("pause " + time); }
        @Override public void onTimerTimingValueChanged(int time) { events.add("tick " + time); }
        @Override public void onTimerSetValueChanged(int time) { events.add("changed " + time); }
        @Override public void onTimerSetValueChange(int time) { events.add("change " + time); }
    }
}
