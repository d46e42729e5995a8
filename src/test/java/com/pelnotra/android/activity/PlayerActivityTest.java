/*
 * Drives PlayerActivity through Playback, which opens screens, advances the clock and exposes the
 * shadowed MediaPlayer. The queue is MediaFixture's six songs in title order. Tests open the
 * player on a queued song and press controls through click, which settles the looper after each
 * tap, or through touch gestures. They then check the playing title, the player's state and
 * position, the stored "repeat_state" and "shuffle_state", and the queue that LocalPlaylistHolder
 * holds. setUp stores its preferences before any screen is built, and tearDown stops all playback
 * through stopAll. EqualizerWithLevels is a shadow installed for the equalizer test only, so the
 * equalizer screen can read band levels.
 */
package com.pelnotra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bullhead.equalizer.EqualizerFragment;
import com.pelnotra.android.MediaFixture;
import com.pelnotra.android.Playback;
import com.pelnotra.android.R;
import com.pelnotra.android.dialogbottom.LocalAudioActionDialog;
import com.pelnotra.android.fragment.LocalAlbumSongsFragment;
import com.pelnotra.android.fragment.LocalArtistSongsFragment;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.service.LocalAudioService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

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
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * The player screen over the songs of MediaFixture, queued in title order: Blue Ember, Harbor
 * Lights, Morning Tide, Paper Kites, Quiet Engine, Zephyr.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
    private Playback playback;
    private List<LocalAudio> queue;
    /**
     * Reassigned whenever a test opens another screen; click, hint, fromActionSheet and queuePage
     * all act on the current one.
     */
    private PlayerActivity player;

    @Before
    public void setUp() {
        // "equalizer_expl" true keeps the equalizer hint off, as the hint test shows by setting it
        // false and finding the hint.
        pref.edit().putBoolean("equalizer_expl", true).putBoolean("auto_scan", false).commit();
        playback = new Playback();
        // Indices follow title order: 0 Blue Ember, 1 Harbor Lights, 2 Morning Tide, 3 Paper
        // Kites, 4 Quiet Engine, 5 Zephyr.
        queue = playback.localQueue();
    }

    @After
    public void tearDown() {
        playback.stopAll();
    }

    @Test
    public void theToggleAndItsSectionPauseAndResumeTheSong() {
        player = playback.openPlayer(queue.get(0));
        assertEquals("Blue Ember", text(player.findViewById(R.id.player_title)));
        playback.play(4000);

        playback.tap(player.findViewById(R.id.player_play_pause));
        // After the pause the clock moves 2000 ms, but the position must not move from this value.
        int paused = playback.player().getCurrentPosition();
        playback.play(2000);
        assertEquals(State.PAUSED, playback.state());
        assertEquals(paused, playback.player().getCurrentPosition());

        click(R.id.section_play_pause);
        playback.play(1000);
        assertEquals(State.STARTED, playback.state());
        // Resumed by the section's button; 1000 ms later the position is the paused one plus 1000,
        // within 500.
        assertEquals(paused + 1000, playback.player().getCurrentPosition(), 500);
    }

    @Test
    public void nextAndPreviousStepThroughTheQueueAndPreviousLateInASongRestartsIt() {
        player = playback.openPlayer(queue.get(0));
        // From Blue Ember, two nexts reach Morning Tide, and prev steps back to Harbor Lights; the
        // title view follows.
        click(R.id.section_next);
        click(R.id.section_next);
        assertEquals("Morning Tide", playback.playing());
        click(R.id.section_prev);
        assertEquals("Harbor Lights", playback.playing());
        assertEquals("Harbor Lights", text(player.findViewById(R.id.player_title)));

        // 5000 ms into Harbor Lights, prev keeps the song and seeks to 0 within 500 ms instead of
        // stepping back as it did early in the song.
        playback.play(5000);
        playback.tick();
        click(R.id.section_prev);
        assertEquals("Harbor Lights", playback.playing());
        assertEquals(0, playback.player().getCurrentPosition(), 500);
    }

    @Test
    public void theSeekBarAndTheTenSecondButtonsMoveThePosition() {
        player = playback.openPlayer(queue.get(0));
        SeekBar bar = player.findViewById(R.id.sb_progress);
        // A tap on the bar must put the position near half its max, within a twentieth of max.
        playback.tap(bar);
        playback.tick();
        int middle = playback.player().getCurrentPosition();
        assertEquals(bar.getMax() / 2, middle, bar.getMax() / 20);

        // Forward adds 10000 ms; two rewinds then take 20000 ms off, so middle + 10000 - 20000
        // ends at middle - 10000.
        click(R.id.section_forward);
        assertEquals(middle + 10_000, playback.player().getCurrentPosition(), 500);
        playback.tick();
        click(R.id.section_rewind);
        playback.tick();
        click(R.id.section_rewind);
        assertEquals(middle - 10_000, playback.player().getCurrentPosition(), 500);
    }

    @Test
    public void atTheEndOfATrackEachRepeatStatePlaysOn() {
        // Quiet Engine, so one track length reaches the last song, Zephyr, and the next one ends
        // the queue.
        player = playback.openPlayer(queue.get(4));
        // Repeat off: the next song, but after the last one the player stops at its start.
        playback.play(Playback.TRACK_MS);
        assertEquals("Zephyr", playback.playing());
        playback.play(Playback.TRACK_MS);
        assertEquals(State.PAUSED, playback.state());
        assertEquals(0, playback.player().getCurrentPosition());

        // The first tap stores repeat state 0; after resuming, the end of Zephyr wraps to Blue
        // Ember.
        click(R.id.section_repeat);
        assertEquals(0, pref.getInt("repeat_state", -1));
        playback.tap(player.findViewById(R.id.player_play_pause));
        playback.play(Playback.TRACK_MS);
        assertEquals("Blue Ember", playback.playing());

        // The second tap stores 1. A track length plus 1000 ms then plays Blue Ember again, still
        // started, about 1000 ms in: the same song repeats.
        click(R.id.section_repeat);
        assertEquals(1, pref.getInt("repeat_state", -1));
        playback.play(Playback.TRACK_MS + 1000);
        assertEquals("Blue Ember", playback.playing());
        assertEquals(State.STARTED, playback.state());
        assertEquals(1000, playback.player().getCurrentPosition(), 500);
    }

    @Test
    public void withShuffleOnNextPlaysSongsOfTheQueueOutOfOrder() {
        player = playback.openPlayer(queue.get(0));
        // Shuffle stores 1 under "shuffle_state".
        click(R.id.section_shuffle);
        assertEquals(1, pref.getInt("shuffle_state", 0));
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            click(R.id.section_next);
            played.add(playback.playing());
        }
        assertTrue(MediaFixture.titles(queue).containsAll(played));
        // The eight titles plain next would give from Blue Ember, wrapping after Zephyr; with
        // shuffle on the played list must differ from it.
        assertNotEquals(List.of("Harbor Lights", "Morning Tide", "Paper Kites", "Quiet Engine", "Zephyr",
                "Blue Ember", "Harbor Lights", "Morning Tide"), played);
    }

    @Test
    public void draggingASongInTheQueueChangesWhatPlaysNextButNoSongGoesAboveTheHeader() {
        player = playback.openPlayer(queue.get(0));
        // Row 0 of the queue list is a header (it holds shuffle_all), so row n shows queue entry n
        // - 1.
        RecyclerView list = queuePage();
        // Row 3, Morning Tide, goes above Harbor Lights. The queue order, the row shown at 2 and
        // the song next plays must all follow.
        dragUp(list, 3);
        List<String> order = List.of("Blue Ember", "Morning Tide", "Harbor Lights", "Paper Kites", "Quiet Engine", "Zephyr");
        assertEquals(order, queued());
        assertEquals("Morning Tide", text(row(list, 2).findViewById(R.id.audio_title)));
        click(R.id.section_next);
        assertEquals("Morning Tide", playback.playing());

        // Row 1 dragged up would pass the header; the order stays the same and the header stays at
        // row 0.
        dragUp(list, 1);
        assertEquals(order, queued());
        assertNotNull(row(list, 0).findViewById(R.id.shuffle_all));
    }

    @Test
    public void aSongSwipedOutOfTheQueueComesBackOnUndo() {
        player = playback.openPlayer(queue.get(0));
        RecyclerView list = queuePage();
        // Row 2 is Harbor Lights; it is swiped left by the list's full width in eighths before the
        // finger lifts.
        int[] title = at(list, row(list, 2).findViewById(R.id.audio_title));
        playback.touch(list, MotionEvent.ACTION_DOWN, title[0], title[1]);
        for (int dx = 0; dx <= list.getWidth(); dx += list.getWidth() / 8) {
            playback.touch(list, MotionEvent.ACTION_MOVE, title[0] - dx, title[1]);
        }
        playback.touch(list, MotionEvent.ACTION_UP, title[0] - list.getWidth(), title[1]);
        playback.play(1000);
        assertFalse(queued().contains("Harbor Lights"));

        // The snackbar's action restores the song to its place, so the queue again equals the full
        // title order.
        player.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        playback.play(500);
        assertEquals(MediaFixture.titles(queue), queued());
    }

    @Test
    public void aQueueEmptyWhenItsPageWasMadeIsListedOnceARefreshNamingThePageComes() {
        // Playback runs before the screen exists, and the holder is emptied so the queue page is
        // built with no list.
        LocalAudioService.getInstance().startAudioService(app, queue.get(0));
        playback.run();
        LocalPlaylistHolder.newInstance(app, new ArrayList<>());
        player = playback.open(PlayerActivity.class);
        RecyclerView list = queuePage();
        assertNull(list.getAdapter());

        // The refresh event names "LocalPlaylistHolderFragment"; afterwards the adapter lists the
        // queue plus its header row: 6 + 1 = 7.
        LocalPlaylistHolder.newInstance(app, queue);
        EventBus.getDefault().post(new Data(new String[]{"LocalPlaylistHolderFragment"}, "refreshList"));
        playback.play(500);
        assertEquals(queue.size() + 1, list.getAdapter().getItemCount());

        // A refresh naming two pages, one of them this page, also reaches it: two songs plus the
        // header give 3.
        LocalPlaylistHolder.newInstance(app, queue.subList(0, 2));
        EventBus.getDefault().post(new Data(new String[]{"LocalAllSongsFragment", "LocalPlaylistHolderFragment"}, "refreshList"));
        playback.play(500);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /**
     * A new player screen on a paused song shows its cover shrunk until play resumes; closed, it
     * stops watching the volume.
     */
    @Test
    public void aPlayerOpenedOnAPausedSongGrowsItsCoverWhenPlayResumesAndClosedLeavesNoObserver() {
        player = playback.openPlayer(queue.get(0));
        click(R.id.section_play_pause);
        assertEquals(State.PAUSED, playback.state());
        // Counted before the second screen opens, so its close can be checked against this number.
        int observers = observers();
        // A second player screen on the paused song while the first is open; player now points at
        // it, so click acts on the new one.
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        player = screen.get();
        playback.settle();
        View cover = player.findViewById(R.id.cover_card_view);
        // The cover animation ends at scale 0.7 while the song is paused, and at 1 once play
        // resumes.
        assertEquals(0.7f, scaleAtEnd(cover.getAnimation()), 0.01f);

        click(R.id.section_play_pause);
        assertEquals(State.STARTED, playback.state());
        assertEquals(1f, scaleAtEnd(cover.getAnimation()), 0.01f);

        screen.pause().stop().destroy();
        assertEquals(observers, observers());
    }

    private static float scaleAtEnd(Animation animation) {
        Transformation end = new Transformation();
        // Asking for the transformation at time equal to the duration from a start of 0 gives the
        // end state without running the clock. MSCALE_X is the horizontal scale in the 3x3 matrix.
        animation.setStartTime(0);
        animation.getTransformation(animation.getDuration(), end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private int observers() {
        // Counts the shadow resolver's observers registered on Settings.System.CONTENT_URI.
        return shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size();
    }

    @Test
    public void goToArtistAndGoToAlbumShowTheSongsPagesWhosePlayAllPlaysThem() {
        // MainActivity opens first; the player then opens on Harbor Lights, whose artist and album
        // pages are checked.
        playback.open(MainActivity.class);
        player = playback.openPlayer(queue.get(1));
        player.findViewById(R.id.section_player_action).performClick();
        View artist = fromActionSheet(R.id.go_to_artist, LocalArtistSongsFragment.class);
        assertEquals("Aurora Fields", text(artist.findViewById(R.id.artist_name)));
        assertEquals(List.of("Blue Ember", "Harbor Lights", "Morning Tide"),
                playAll(artist.findViewById(R.id.rv_local_artist_songs), artist.findViewById(R.id.play_all_local_artist_songs)));
        assertEquals("Blue Ember", playback.playing());

        // Morning Tide's menu on the artist's page.
        row(artist.findViewById(R.id.rv_local_artist_songs), 3).findViewById(R.id.audio).performLongClick();
        View album = fromActionSheet(R.id.go_to_album, LocalAlbumSongsFragment.class);
        assertEquals("Coastline", text(album.findViewById(R.id.album_title)));
        assertEquals(List.of("Harbor Lights", "Morning Tide"),
                playAll(album.findViewById(R.id.rv_local_album_songs), album.findViewById(R.id.play_all_local_album_songs)));
        assertEquals("Harbor Lights", playback.playing());
    }

    @Test
    public void aSongSheetOpenWhileTheScreenIsRecreatedCloses() {
        // Starts playback through the service before Playback checks whether a song sheet still
        // shows once the screen is recreated.
        LocalAudioService.getInstance().startAudioService(app, queue.get(0));
        playback.run();
        assertFalse(playback.sheetShownAfterRecreation(LocalAudioActionDialog.class));
    }

    @Test
    @Config(shadows = EqualizerWithLevels.class)
    public void theEqualizerOpensOnThePlayingSessionAndBackClosesIt() {
        player = playback.openPlayer(queue.get(0));
        click(R.id.section_equalizer_btn);
        Fragment equalizer = player.getSupportFragmentManager().findFragmentById(R.id.container_equalizer);
        assertTrue(equalizer instanceof EqualizerFragment && equalizer.isVisible());
        // The equalizer gets the playing player's audio session id as its "session" argument.
        assertEquals(playback.player().getAudioSessionId(), equalizer.getArguments().getInt("session"));

        // With the equalizer open, back closes it and keeps the player screen.
        player.onBackPressed();
        playback.settle();
        assertNull(player.getSupportFragmentManager().findFragmentById(R.id.container_equalizer));
        assertFalse(player.isFinishing());

        // The flag left stored by a run that ended with the equalizer open: back leaves the player.
        pref.edit().putBoolean("pref_equalizer_open", true).commit();
        // A fresh screen reads the stored flag, so back finishes it.
        player = playback.open(PlayerActivity.class);
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void theEqualizerHintShowsUntilItIsDismissedOnce() {
        pref.edit().putBoolean("equalizer_expl", false).commit();
        player = playback.openPlayer(queue.get(0));
        playback.play(1500);
        ArrayList<View> understood = new ArrayList<>();
        hint().findViewsWithText(understood, app.getString(R.string.txt_i_understood), View.FIND_VIEWS_WITH_TEXT);
        understood.get(0).performClick();
        assertNull(hint());

        player.onBackPressed();
        // A new screen shows no hint, so the dismissal is stored and not only closed on that
        // screen.
        player = playback.open(PlayerActivity.class);
        playback.play(1500);
        assertNull(hint());
    }

    /** The host's part: Robolectric's Equalizer tells its bands but not their levels. */
    @Implements(Equalizer.class)
    public static class EqualizerWithLevels extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // An 8-byte query whose first int, read in native order, is PARAM_BAND_LEVEL gets a
            // level of 0 packed as a short. Every other query goes to ShadowEqualizer. order()
            // also sets the byte order on the caller's buffer.
            return parameter.remaining() == 8 && parameter.order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_BAND_LEVEL
                    ? Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0))) : super.getDefaultParameter(parameter);
        }
    }

    private MaterialShowcaseView hint() {
        ViewGroup decor = (ViewGroup) player.getWindow().getDecorView();
        // Looks only at the decor view's direct children; null when no hint is attached there.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the entry of the song menu opened, and returns the page shown over the player. */
    private View fromActionSheet(int entry, Class<? extends Fragment> pageType) {
        // Settles first so the opened sheet has a view. Then it taps the entry on every
        // LocalAudioActionDialog present.
        playback.settle();
        for (Fragment sheet : player.getSupportFragmentManager().getFragments()) {
            if (sheet instanceof LocalAudioActionDialog) {
                sheet.getView().findViewById(entry).performClick();
            }
        }
        playback.settle();
        // Found by the tag equal to its class's simple name; while it shows, the player's pager is
        // hidden.
        Fragment page = player.getSupportFragmentManager().findFragmentByTag(pageType.getSimpleName());
        assertTrue(page.isVisible());
        assertEquals(View.GONE, player.findViewById(R.id.view_pager).getVisibility());
        return page.getView();
    }

    /** Once the page has listed its songs, taps its play all; returns the queue then. */
    private List<String> playAll(RecyclerView songs, View playAll) {
        // Waits until the list holds more than one item before tapping.
        playback.until(() -> songs.getAdapter() != null && songs.getAdapter().getItemCount() > 1);
        playAll.performClick();
        playback.settle();
        return queued();
    }

    private List<String> queued() {
        // The titles of LocalPlaylistHolder's playlist, the queue the player steps through.
        return MediaFixture.titles(LocalPlaylistHolder.getInstance(app).getPlaylist());
    }

    /**
     * Holds the row's handle and moves it up past the row above. The looper runs only once the
     * finger is lifted: a row held past the list's edge scrolls it on every frame, endlessly on
     * Robolectric's clock.
     */
    private void dragUp(RecyclerView list, int position) {
        // Moves in steps of a quarter row, 5/4 of a row in all, so the row passes the one above.
        // For a 100 px row the moves are 25, 50, 75, 100 and 125 px.
        int height = row(list, position).getHeight();
        int[] handle = at(list, row(list, position).findViewById(R.id.sec_action));
        playback.touch(list, MotionEvent.ACTION_DOWN, handle[0], handle[1]);
        for (int dy = height / 4; dy <= height * 5 / 4; dy += height / 4) {
            playback.touch(list, MotionEvent.ACTION_MOVE, handle[0], handle[1] - dy);
        }
        playback.touch(list, MotionEvent.ACTION_UP, handle[0], handle[1] - height * 5 / 4);
        playback.play(500);
    }

    private RecyclerView queuePage() {
        ((ViewPager) player.findViewById(R.id.view_pager)).setCurrentItem(1);
        playback.play(1000);
        return player.findViewById(R.id.rv_playlist_holder);
    }

    private static View row(RecyclerView list, int position) {
        // Throws when the position has no laid-out holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The centre of view in list's coordinates. */
    private static int[] at(RecyclerView list, View view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        // Maps the view's bounds into the list's coordinates, where the touch events are sent.
        list.offsetDescendantRectToMyCoords(view, rect);
        return new int[]{rect.centerX(), rect.centerY()};
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        // Settles after every tap, so the checks that follow see its effects.
        playback.settle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
