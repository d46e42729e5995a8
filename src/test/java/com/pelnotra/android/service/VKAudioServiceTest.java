/*
 * Drives VKAudioService under Robolectric against the StandIns server, with a Playback helper
 * watching the shadow MediaPlayer. Each test queues VKAudio songs in VKPlaylistHolder, starts the
 * service and checks what reaches the player: a resolved stream address or a cached file. Other
 * tests cover PlayerActivity's play/pause and next controls, the foreground notification and audio
 * focus, an emptied queue, and a song sheet over a recreated player. setUp starts StandIns before
 * logging in and makes a fresh Playback. tearDown stops all playback before stopping StandIns, the
 * reverse of setUp.
 */
package com.pelnotra.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.Environment;
import android.os.IBinder;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.pelnotra.android.Playback;
import com.pelnotra.android.R;
import com.pelnotra.android.StandIns;
import com.pelnotra.android.activity.PlayerActivity;
import com.pelnotra.android.dialogbottom.VKAudioActionDialog;
import com.pelnotra.android.holder.VKPlaylistHolder;
import com.pelnotra.android.model.VKAudio;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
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
import org.robolectric.shadows.util.DataSource;

/**
 * VKAudioService over the VK stand-in: songs stream from their resolved address or play from the
 * cache folder.
 */
@RunWith(RobolectricTestRunner.class)
public class VKAudioServiceTest {
    /**
     * Prefix of every address the service is expected to resolve; the assertions append paths such
     * as audio/1_1.mp3 to it.
     */
    private static final String VK = "https://127.0.0.1:8182/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in every setUp, so no player or activity state carries from one test to the next.
     */
    private Playback playback;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        StandIns.logIn(app);
        playback = new Playback();
    }

    @After
    public void tearDown() {
        playback.stopAll();
        StandIns.stop();
    }

    @Test
    public void aSongsStreamIsResolvedAndPlaysAndThePlayerPausesResumesAndResolvesTheNext() {
        // The stand-in's first user's songs as My music lists them: the url holds the reload key.
        List<VKAudio> songs = List.of(song(0, "1", "1", "Quiet Harbor", "Morning Light", "1_1_act_url"),
                song(1, "2", "1", "Paper Lanterns", "Northern Road", "1_2_act_url"),
                song(2, "3", "2", "Quiet Harbor", "Late Tram", "2_3_act_url"));
        // The queue goes into the holder before the service starts, because the next-button step
        // and getItemPlaying later read the song order from this holder.
        VKPlaylistHolder.newInstance(app, songs);
        VKAudioService.getInstance().startAudioService(app, songs.get(0));
        // Starting is asynchronous, so the test waits for the shadow player to report STARTED
        // before it reads the data source.
        playback.until(() -> playback.state() == State.STARTED);
        // The song's url field holds a key rather than an address, so this proves the service
        // resolved song 1_1 to its mp3 under VK.
        assertEquals(DataSource.toDataSource(VK + "audio/1_1.mp3"), shadowOf(playback.player()).getDataSource());

        PlayerActivity player = playback.open(PlayerActivity.class);
        assertEquals("Morning Light", ((TextView) player.findViewById(R.id.player_title)).getText().toString());
        // Each tap toggles the state: the first one gives PAUSED and the second gives STARTED
        // again.
        playback.tap(player.findViewById(R.id.player_play_pause));
        assertEquals(State.PAUSED, playback.state());
        playback.tap(player.findViewById(R.id.player_play_pause));
        assertEquals(State.STARTED, playback.state());

        // Moving to the next song resolves a new address asynchronously, so the wait needs both
        // the new data source and the STARTED state.
        player.findViewById(R.id.section_next).performClick();
        DataSource next = DataSource.toDataSource(VK + "audio/1_2.mp3");
        playback.until(() -> next.equals(shadowOf(playback.player()).getDataSource()) && playback.state() == State.STARTED);
        // The holder's playing item follows the player, so it is now the queue's second entry,
        // "Northern Road".
        assertEquals("Northern Road", VKPlaylistHolder.getInstance(app).getItemPlaying().getTitle());
    }

    @Test
    public void aPlayerOpenedOnAPausedSongShowsItsCoverShrunk() {
        VKAudio song = song(0, "1", "1", "Quiet Harbor", "Morning Light", "1_1_act_url");
        playAlone(song);
        playback.tap(playback.open(PlayerActivity.class).findViewById(R.id.player_play_pause));
        assertEquals(State.PAUSED, playback.state());

        // A second PlayerActivity is opened while the song is paused, and its cover card carries
        // an animation from the moment it is created.
        Animation cover = playback.open(PlayerActivity.class).findViewById(R.id.cover_card_view).getAnimation();
        Transformation end = new Transformation();
        // Setting the start time to 0 and sampling at the animation's duration yields its final
        // transformation, independent of the clock.
        cover.setStartTime(0);
        cover.getTransformation(cover.getDuration(), end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        // A final X scale of 0.7 within 0.01 means the cover ends at 70% of its width.
        assertEquals(0.7f, values[Matrix.MSCALE_X], 0.01f);
    }

    @Test
    public void aCachedSongPlaysFromItsFileInTheCacheFolder() throws Exception {
        // The path is built from the song's folder "/m" and its file name "1_1.frogo", both
        // produced by song().
        File cached = new File(Environment.getExternalStorageDirectory(), ".Minton Music/m/1_1.frogo");
        cached.getParentFile().mkdirs();
        // The test writes 417 zero bytes; the assertion only checks which path is handed to the
        // player.
        Files.write(cached.toPath(), new byte[417]);
        // A cached song keeps the address it was cached from.
        VKAudio song = song(0, "1", "1", "Quiet Harbor", "Morning Light", VK + "audio/1_1.mp3");
        playAlone(song);
        // The cached file is chosen over the song's own url, even though that url is a playable
        // address.
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), shadowOf(playback.player()).getDataSource());
    }

    @Test
    public void aSongGoesForegroundBeforeItsCoverArrivesAndAsksForTheFocusAgainAfterLosingIt() throws Exception {
        // The socket never accepts a connection, so a cover request to its port cannot complete;
        // try-with-resources closes it when the test ends.
        try (ServerSocket slowCovers = new ServerSocket(0)) {
            VKAudio song = song(0, "1", "1", "Quiet Harbor", "Morning Light", VK + "audio/1_1.mp3");
            song.setCover("http://127.0.0.1:" + slowCovers.getLocalPort() + "/1_1.png");
            playAlone(song);
            // A one-slot array lets the anonymous connection callback hand the bound service back
            // to the test.
            VKAudioService[] service = new VKAudioService[1];
            app.bindService(new Intent(app, VKAudioService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    service[0] = ((VKAudioService.MusicServiceBinder) binder).getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            // Settling runs the pending bind and start work, so the service is connected and has
            // gone foreground.
            playback.settle();
            // The foreground notification is already posted even though the cover request is still
            // stuck on the silent socket.
            assertNotNull(shadowOf(service[0]).getLastForegroundNotification());

            ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
            ShadowAudioManager.AudioFocusRequest taken = audio.getLastAudioFocusRequest();
            // The focus request's own listener receives a permanent loss, as the system would
            // deliver it; the player must react by pausing.
            taken.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
            assertEquals(State.PAUSED, playback.state());
            VKAudioService.getInstance().resumeAudioService(app);
            playback.settle();
            assertEquals(State.STARTED, playback.state());
            // Resuming files a new focus request object but reuses the same listener, so later
            // focus changes still reach the service.
            assertNotSame(taken, audio.getLastAudioFocusRequest());
            assertSame(taken.listener, audio.getLastAudioFocusRequest().listener);
        }
    }

    @Test
    public void aSongThatEndsWithItsQueueEmptiedStopsThere() {
        VKAudio song = song(0, "1", "1", "Quiet Harbor", "Morning Light", VK + "audio/1_1.mp3");
        playAlone(song);
        // The queue is replaced with an empty list while the song is already playing.
        VKPlaylistHolder.newInstance(app, new ArrayList<>());
        playback.play(Playback.TRACK_MS);
        // After playing for a full track length the player ends PAUSED, with nothing queued to
        // move on to.
        assertEquals(State.PAUSED, playback.state());
    }

    @Test
    public void aSongSheetOpenOverThePlayerWhileItIsRecreatedCloses() {
        VKAudio song = song(0, "1", "1", "Quiet Harbor", "Morning Light", VK + "audio/1_1.mp3");
        playAlone(song);
        // The helper shows the sheet over the player, recreates the player and reports whether the
        // sheet is still shown; it must not be.
        assertFalse(playback.sheetShownAfterRecreation(VKAudioActionDialog.class));
    }

    /** Queues the song alone and plays it until the player has started. */
    private void playAlone(VKAudio song) {
        VKPlaylistHolder.newInstance(app, List.of(song));
        VKAudioService.getInstance().startAudioService(app, song);
        playback.until(() -> playback.state() == State.STARTED);
    }

    /**
     * Builds the song's file name as owner_id.frogo in the /m folder and its cover under VK img/.
     * The line argument is the song's position in the list, and the remaining arguments are fixed.
     */
    private static VKAudio song(int line, String id, String owner, String artist, String title, String url) {
        return new VKAudio(false, "download", "/m", owner + "_" + id + ".frogo", id, owner, artist, title, "184",
                VK + "img/" + owner + "_" + id + ".png", url, "", "del", line, 2);
    }
}
