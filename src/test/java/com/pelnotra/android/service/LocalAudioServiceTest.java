/*
 * Exercises LocalAudioService through notification actions, media button and headset plug
 * broadcasts, and audio focus changes, with a Playback helper driving the player. setUp builds a
 * fresh Playback, takes its local queue, starts the service on the first song and calls run;
 * tearDown calls stopAll. Each action is sent through button, mediaButton or a broadcast and is
 * followed by playback.settle before the state or title is asserted. notification waits until id
 * 102 has been posted before reading it.
 */
package com.pelnotra.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.pelnotra.android.Playback;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.receiver.LocalAudioReceiver;
import com.pelnotra.android.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * LocalAudioService as the system, the notification, media buttons and the headset drive it, over
 * the songs of MediaFixture in title order: Blue Ember, Harbor Lights, Morning Tide, ...
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Playback playback;
    private List<LocalAudio> queue;

    @Before
    public void setUp() {
        playback = new Playback();
        queue = playback.localQueue();
        // Starts on queue item 0, Blue Ember, which the next and previous expectations count from.
        LocalAudioService.getInstance().startAudioService(app, queue.get(0));
        playback.run();
    }

    @After
    public void tearDown() {
        playback.stopAll();
    }

    @Test
    public void theNotificationShowsTheSongAndItsButtonsPlayPauseSkipAndGoBack() throws Exception {
        assertEquals("Blue Ember", notification().extras.getString(Notification.EXTRA_TITLE));
        // Action 1 toggles: the first press pauses and the second resumes.
        button(1);
        assertEquals(State.PAUSED, playback.state());
        // The action's title changes only after the notification is posted again, so it is polled.
        playback.until(() -> "play".contentEquals(notification().actions[1].title));
        button(1);
        assertEquals(State.STARTED, playback.state());

        // Next goes from Blue Ember to Harbor Lights, and previous then returns to Blue Ember.
        button(2);
        assertEquals("Harbor Lights", playback.playing());
        playback.until(() -> "Harbor Lights".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        button(0);
        assertEquals("Blue Ember", playback.playing());

        // Swiped away once paused, the notification ends a running sleep timer.
        app.startService(new Intent(app, TimerService.class));
        button(1);
        // Notification 101 is present after TimerService was started and playback paused, and it
        // must be gone after the delete intent.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101));
        notification().deleteIntent.send();
        // Lets the delete intent's handling run before the check.
        playback.settle();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101));
    }

    @Test
    public void mediaButtonsSkipAndPauseThroughTheRegisteredReceiver() {
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Harbor Lights", playback.playing());
        playback.play(300);
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(State.PAUSED, playback.state());
        // The combined key most headsets and remotes send toggles as well.
        playback.play(300);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(State.STARTED, playback.state());
        playback.play(300);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(State.PAUSED, playback.state());
    }

    @Test
    public void unpluggingTheHeadsetPausesAndPluggingItInResumes() {
        // After play(3000), the paused position is kept and compared on resume with a tolerance of
        // 500.
        playback.play(3000);
        // As ACTION_HEADSET_PLUG defines, state 0 means unplugged and 1 means plugged in.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        playback.settle();
        assertEquals(State.PAUSED, playback.state());
        int position = playback.player().getCurrentPosition();

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        playback.settle();
        assertEquals(State.STARTED, playback.state());
        assertEquals("Blue Ember", playback.playing());
        // Resuming continues near the saved position instead of restarting the song.
        assertEquals(position, playback.player().getCurrentPosition(), 500);
    }

    @Test
    public void aSongWhoseFileIsGoneIsSkipped() throws Exception {
        // Deleting the file of queue item 1, Harbor Lights, makes next pass over it to Morning
        // Tide.
        assertTrue(new File(Util.getInstance(app).getLocalAudioRealPath(queue.get(1).getId())).delete());
        button(2);
        assertEquals("Morning Tide", playback.playing());
        assertEquals(State.STARTED, playback.state());

        // With no file left, next goes once round the queue and stops.
        for (LocalAudio song : queue) {
            new File(Util.getInstance(app).getLocalAudioRealPath(song.getId())).delete();
        }
        button(2);
        assertEquals(State.STARTED, playback.state());
    }

    @Test
    public void afterAnotherAppTakesTheFocusForGoodPlayAsksForItAgain() throws Exception {
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        // The focus request the service made at start; its listener is then told that the loss is
        // permanent.
        ShadowAudioManager.AudioFocusRequest taken = audio.getLastAudioFocusRequest();
        taken.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.PAUSED, playback.state());

        button(1);
        assertEquals(State.STARTED, playback.state());
        // Play makes a new request instead of reusing the old one, but keeps the same listener.
        assertNotSame(taken, audio.getLastAudioFocusRequest());
        assertSame(taken.listener, audio.getLastAudioFocusRequest().listener);
    }

    @Test
    public void aSongThatEndsWithItsQueueEmptiedStopsThere() {
        // Empties the holder's playlist, then plays the full track length, so the song ends with
        // nothing left to play.
        LocalPlaylistHolder.getInstance(app).setPlaylist(new ArrayList<>());
        playback.play(Playback.TRACK_MS);
        assertEquals(State.PAUSED, playback.state());
    }

    /** Taps the notification's button: 0 previous, 1 play or pause, 2 next. */
    private void button(int index) throws Exception {
        // Sends the action's PendingIntent as a tap would, then settles.
        notification().actions[index].actionIntent.send();
        playback.settle();
    }

    private Notification notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Polls until the notification with id 102 is posted, then reads it.
        playback.until(() -> shadowOf(manager).getNotification(102) != null);
        return shadowOf(manager).getNotification(102);
    }

    /** What the system sends the media button receiver the service registered. */
    private void mediaButton(int keyCode) {
        // Addressed explicitly to LocalAudioReceiver, carrying only a key-down event.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, LocalAudioReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        playback.settle();
    }

}
