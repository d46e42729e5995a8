/*
 * Runs the main screen's albums, artists, playlists and folders tabs over the local library that
 * MainScreen.library builds, plus a "Road trip" playlist of Morning Tide and Paper Kites. Each
 * test opens a tab with screen.tab(index, list id), then clicks or long-presses rows and reads the
 * opened page through screen.page() and screen.list(). Playback started from a click is checked
 * through startedTitle. The folder test is the only one that builds and runs LocalAudioService
 * itself, and it resets that service's static state afterwards. The cover test swaps RxJava's io
 * scheduler to run image loads in a chosen order, and the update test collects EventBus subscriber
 * exceptions.
 */
package com.pelnotra.android.fragment;

import static com.pelnotra.android.MainScreen.pickItem;
import static com.pelnotra.android.MainScreen.row;
import static com.pelnotra.android.MainScreen.rowTitles;
import static com.pelnotra.android.MainScreen.sheet;
import static com.pelnotra.android.MainScreen.startedService;
import static com.pelnotra.android.MainScreen.startedTitle;
import static com.pelnotra.android.MainScreen.text;
import static com.pelnotra.android.MainScreen.waitUntil;
import static com.pelnotra.android.MediaFixture.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelnotra.android.MainScreen;
import com.pelnotra.android.MediaFixture;
import com.pelnotra.android.R;
import com.pelnotra.android.dataloader.PlaylistAudioLoader;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.service.LocalAudioService;
import com.pelnotra.android.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The albums, artists, playlists and folders tabs and the pages and action sheets they open.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryPagesTest {
    /**
     * Robolectric's application, used for content resolver and playlist queries.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MainScreen screen;
    /**
     * MediaStore playlist id of "Road trip", read back to check what was added or deleted.
     */
    private long roadTrip;
    /**
     * Album id of Coastline, used to build its album art URI.
     */
    private long coastline;

    @Before
    public void setUp() {
        long[] ids = MainScreen.library();
        // Morning Tide's album is Coastline, the album that row 0 of the albums tab opens.
        coastline = MediaFixture.albumId(ids[MediaFixture.MORNING_TIDE]);
        roadTrip = MediaFixture.addPlaylist("Road trip", ids[MediaFixture.MORNING_TIDE], ids[MediaFixture.PAPER_KITES]);
        // The screen launches only after the library and the playlist exist, so the tabs load
        // them.
        screen = MainScreen.launch();
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void anAlbumPageShowsItsSongsUnderItsArtBlurred() throws IOException {
        RecyclerView albums = screen.tab(1, R.id.rv_local_albums);
        // The albums tab lays its rows out as a plain list, not a grid.
        assertFalse(albums.getLayoutManager() instanceof GridLayoutManager);
        row(albums, 0).findViewById(R.id.album).performClick();

        RecyclerView songs = screen.list(R.id.rv_local_album_songs);
        View page = screen.page().getView();
        assertEquals("Coastline", text(page, R.id.album_title));
        assertEquals(List.of("Harbor Lights", "Morning Tide"), rowTitles(songs, 2));
        ImageView header = page.findViewById(R.id.album_cover);
        // The header shows the blur's copy of the album's art, which it downsamples to half the width.
        int art = MediaStore.Images.Media.getBitmap(app.getContentResolver(), Util.getAlbumArtUri(coastline)).getWidth();
        // The header is done once it holds a bitmap half that width, for example 100 pixels for
        // art 200 wide.
        waitUntil(() -> header.getDrawable() instanceof BitmapDrawable && width(header) == art / 2);
    }

    @Test
    public void aClosedAlbumPagesSongListNoLongerFollowsPlayback() {
        LocalPlaylistHolder holder = LocalPlaylistHolder.getInstance(app);
        RecyclerView albums = screen.tab(1, R.id.rv_local_albums);
        // Counted before the page opens: opening it must add exactly one observer and going back
        // must remove it again.
        int observers = holder.countObservers();
        row(albums, 0).findViewById(R.id.album).performClick();
        screen.list(R.id.rv_local_album_songs);
        assertEquals(observers + 1, holder.countObservers());

        screen.activity.onBackPressed();
        assertNull(screen.page());
        assertEquals(observers, holder.countObservers());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void anAlbumRowReboundBeforeItsCoverLoadsNeverShowsTheEarlierAlbumsCover() {
        RecyclerView albums = screen.tab(1, R.id.rv_local_albums);
        RecyclerView.ViewHolder holder = albums.findViewHolderForAdapterPosition(0);
        ImageView cover = holder.itemView.findViewById(R.id.album_cover);
        String coastlineArt = Util.getAlbumArtUri(coastline).toString();
        // Coastline's own cover has to load first, so there is an earlier cover that a late load
        // could bring back.
        waitUntil(() -> cover(cover).contains(coastlineArt));

        // Coastline's row is bound again and then to the next album, whose cover is done first.
        List<Runnable> loads = new ArrayList<>();
        // While this handler is set, each load on the io scheduler is queued in loads instead of
        // running, so index 0 is Coastline's rebind and index 1 the next album's.
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(loads::add));
        try {
            ((RecyclerView.Adapter) albums.getAdapter()).bindViewHolder(holder, 0);
            ((RecyclerView.Adapter) albums.getAdapter()).bindViewHolder(holder, 1);
        } finally {
            // The finally block restores the default io scheduler even if a bind throws, so later
            // loads run normally.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        // The later load finishes first and Coastline's stale load last; if the stale result were
        // applied, the row would show Coastline's art again.
        loads.get(1).run();
        loads.get(0).run();
        // "albumart/" marks an album art URI, so the row shows some album's cover, just not
        // Coastline's.
        waitUntil(() -> cover(cover).contains("albumart/") && !cover(cover).contains(coastlineArt));
    }

    /** What the legacy graphics shadow tells of the bitmap the view shows, its source among it. */
    private static String cover(ImageView view) {
        // An empty string when no bitmap is shown, so contains checks on it fail instead of
        // throwing.
        return view.getDrawable() instanceof BitmapDrawable
                ? shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription() : "";
    }

    @Test
    public void theAlbumSheetPlaysAllAndAddsTheAlbumToAPlaylist() {
        RecyclerView albums = screen.tab(1, R.id.rv_local_albums);
        sheet(row(albums, 0), R.id.album).findViewById(R.id.play_all).performClick();
        // Play all starts with the album's first song by title.
        assertEquals("Harbor Lights", startedTitle());

        sheet(row(albums, 0), R.id.album).findViewById(R.id.add_to_playlist).performClick();
        // Item 1 of the chooser is "Road trip".
        pickItem(1);
        // The playlist keeps its two songs and gets the album's two appended, so Morning Tide
        // appears twice.
        assertEquals(List.of("Morning Tide", "Paper Kites", "Harbor Lights", "Morning Tide"),
                titles(PlaylistAudioLoader.getSongsInPlaylist(app, roadTrip)));
    }

    @Test
    public void anArtistPageShowsTheArtistsSongsAndPlaysThemAll() {
        RecyclerView artists = screen.tab(2, R.id.rv_local_artists);
        row(artists, 0).findViewById(R.id.artist).performClick();

        RecyclerView songs = screen.list(R.id.rv_local_artist_songs);
        View page = screen.page().getView();
        assertEquals("Aurora Fields", text(page, R.id.artist_name));
        assertEquals(List.of("Blue Ember", "Harbor Lights", "Morning Tide"), rowTitles(songs, 3));
        waitUntil(() -> ((ImageView) page.findViewById(R.id.artist_cover)).getDrawable() != null);
        page.findViewById(R.id.play_all_local_artist_songs).performClick();
        assertEquals("Blue Ember", startedTitle());
    }

    @Test
    public void theArtistSheetPlaysAllAndAddsTheArtistsSongsToANewPlaylist() {
        RecyclerView artists = screen.tab(2, R.id.rv_local_artists);
        // Row 2 is the artist whose only song here is Paper Kites.
        Dialog sheet = sheet(row(artists, 2), R.id.artist);
        sheet.findViewById(R.id.play_all).performClick();
        assertEquals("Paper Kites", startedTitle());

        sheet(row(artists, 2), R.id.artist).findViewById(R.id.add_to_playlist).performClick();
        // Item 0 of the chooser creates a new playlist and opens a name input dialog.
        pickItem(0);
        ((MaterialDialog) MainScreen.latestDialog()).getInputEditText().setText("Evening");
        MainScreen.confirm();
        RecyclerView playlists = screen.tab(3, R.id.rv_local_playlists);
        assertEquals("Evening", text(row(playlists, 1), R.id.playlist_name));
        // The new playlist holds the artist's two songs.
        assertEquals("2 audio", text(row(playlists, 1), R.id.playlist_audio_count));
    }

    @Test
    public void thePlaylistsTabLeadsWithLastAddedWhosePagePlaysTheNewestFirst() {
        RecyclerView playlists = screen.tab(3, R.id.rv_local_playlists);
        assertEquals("Last added", text(row(playlists, 0), R.id.playlist_name));
        // Last added counts all six library songs.
        assertEquals("6 audio", text(row(playlists, 0), R.id.playlist_audio_count));
        assertEquals("Road trip", text(row(playlists, 1), R.id.playlist_name));
        row(playlists, 0).findViewById(R.id.playlist).performClick();

        RecyclerView songs = screen.list(R.id.rv_local_playlist_songs);
        // Only the first two rows are read, and they hold the newest songs.
        assertEquals(List.of("Zephyr", "Quiet Engine"), rowTitles(songs, 2));
        screen.page().getView().findViewById(R.id.play_all_local_playlist_songs).performClick();
        assertEquals("Zephyr", startedTitle());
    }

    @Test
    public void deletingAPlaylistFromItsPageReturnsToTheTabWithoutItButLastAddedStays() {
        RecyclerView playlists = screen.tab(3, R.id.rv_local_playlists);
        // "Last added" is no MediaStore playlist: its delete leaves the tab as it was.
        deleteFromItsPage(playlists, 0);
        assertEquals(2, playlists.getAdapter().getItemCount());
        assertEquals("Road trip", text(row(playlists, 1), R.id.playlist_name));

        deleteFromItsPage(playlists, 1);
        // Deleting "Road trip" takes effect asynchronously, after which its MediaStore playlist is
        // empty.
        waitUntil(() -> playlists.getAdapter().getItemCount() == 1);
        assertTrue(PlaylistAudioLoader.getSongsInPlaylist(app, roadTrip).isEmpty());
    }

    @Test
    public void aLongPressOnAPlaylistOpensOnlyItsSheet() {
        RecyclerView playlists = screen.tab(3, R.id.rv_local_playlists);
        View playlist = row(playlists, 1).findViewById(R.id.playlist);
        // One gesture: down, then the looper idles past the tap and long-press timeouts plus 100
        // ms so the long press fires, then up with the same down time.
        long down = SystemClock.uptimeMillis();
        playlist.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        playlist.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));

        // The long press opened the sheet, and the up event that followed opened no page.
        assertNull(screen.page());
        assertTrue(MainScreen.latestDialog().isShowing());
        assertEquals("Road trip", text(MainScreen.latestDialog().getWindow().getDecorView(), R.id.playlist_name));
    }

    /**
     * An update names the tabs it is for, and may name several: each tab named reloads, and one
     * not loaded yet takes it without failing.
     */
    @Test
    public void anUpdateNamingSeveralTabsReloadsEachAndOneNotLoadedYetTakesIt() {
        // Registered before any post, so an exception thrown by any subscriber is collected rather
        // than only logged.
        Failures failures = new Failures();
        EventBus.getDefault().register(failures);
        RecyclerView songs = screen.list(R.id.rv_local_all_songs);
        // reloaded runs the post and waits for the songs list to load again after it.
        MainScreen.reloaded(songs, () -> EventBus.getDefault().post(new Data(
                new String[]{"LocalPlaylistHolderFragment", "LocalAllSongsFragment"}, "updateList")));

        // Beside the artists tab the playlists tab is made, but it loads only when shown.
        screen.tab(2, R.id.rv_local_artists);
        EventBus.getDefault().post(new Data(new String[]{"LocalPlaylistsFragment"}, "updateList"));
        // The unloaded tab took the update without any subscriber throwing.
        assertEquals(List.of(), failures.thrown);

        RecyclerView playlists = screen.tab(3, R.id.rv_local_playlists);
        MediaFixture.addPlaylist("Jazz");
        EventBus.getDefault().post(new Data(new String[]{"LocalAllSongsFragment", "LocalPlaylistsFragment"}, "updateList"));
        // Idling the main looper lets the playlists tab reload before its row is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Jazz", text(row(playlists, 1), R.id.playlist_name));
        EventBus.getDefault().unregister(failures);
    }

    /** What EventBus reports of a subscriber that threw. */
    public static class Failures {
        /**
         * Every throwable reported, in the order EventBus posts them.
         */
        final List<Throwable> thrown = new ArrayList<>();

        @Subscribe
        public void on(SubscriberExceptionEvent event) {
            thrown.add(event.throwable);
        }
    }

    private void deleteFromItsPage(RecyclerView playlists, int position) {
        row(playlists, position).findViewById(R.id.playlist).performClick();
        screen.list(R.id.rv_local_playlist_songs);
        // The page's action icon opens the sheet that holds the delete entry, and confirm answers
        // the delete question.
        screen.page().getView().findViewById(R.id.ic_local_playlist_action).performClick();
        MainScreen.latestDialog().findViewById(R.id.delete_playlist).performClick();
        MainScreen.confirm();

        // After the delete the page closes and the tab bar is visible again.
        assertNull(screen.page());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.tabs_area).getVisibility());
    }

    @Test
    public void walkingIntoAFolderAndUpAndTappingAFilePlaysIt() {
        // Every media source reports a duration of 201,000 ms and no preparation delay, so the
        // player can prepare any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(201_000, 0));
        RecyclerView folders = screen.tab(4, R.id.rv_local_folders);
        // Robolectric keeps shared storage in a folder beside the app's own, one below "Internal storage".
        String storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile().getName();
        walk(folders, "Internal storage", storage);
        walk(folders, storage, "Music");
        walk(folders, "Music", "Aurora Fields");
        walk(folders, "Aurora Fields", "Blue Ember.mp3");
        // ".." climbs back to Music, where the other artist's folder is listed.
        walk(folders, "..", "Milo Grant");
        walk(folders, "Milo Grant", "Paper Kites.mp3");
        tap(folders, "Paper Kites.mp3");

        // Robolectric only records the start, so the service is built from the recorded intent and
        // driven by hand.
        Intent start = startedService(LocalAudioService.class);
        // Calls onCreate, then onStartCommand with flags 0 and start id 1.
        ServiceController<LocalAudioService> service = Robolectric.buildService(LocalAudioService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        try {
            assertTrue(LocalAudioService.isPlayingLocal());
            assertEquals("Paper Kites", text(screen.activity.findViewById(R.id.sec_player), R.id.sec_player_title));
        } finally {
            // The service and the queue keep their state in statics: leave nothing playing.
            service.get().pauseMusic(false);
            // Destroying the service runs its teardown.
            service.destroy();
            LocalAudioService.getInstance().setPlaying(false);
            LocalPlaylistHolder.getInstance(app).setLastPlaying(null);
        }
    }

    /** Taps the row titled name and waits for a row titled next. */
    private static void walk(RecyclerView folders, String name, String next) {
        tap(folders, name);
        // Each step ends only when the next row appears, so the following tap finds it.
        waitUntil(() -> position(folders, next) >= 0);
    }

    private static void tap(RecyclerView folders, String name) {
        // Rows load asynchronously, so the tap waits until one with that title is laid out.
        waitUntil(() -> position(folders, name) >= 0);
        row(folders, position(folders, name)).findViewById(R.id.folder).performClick();
    }

    private static int position(RecyclerView folders, String name) {
        // Only attached children are searched, so a row scrolled out of view gives -1.
        for (int i = 0; i < folders.getChildCount(); i++) {
            View child = folders.getChildAt(i);
            if (name.equals(text(child, R.id.folder_title))) {
                return folders.getChildAdapterPosition(child);
            }
        }
        return -1;
    }

    private static int width(ImageView view) {
        // Callers check first that the drawable is a BitmapDrawable; the cast would fail on any
        // other drawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }
}
