/*
 * Long-presses rows of the songs tab through MainScreen's sheet helper and checks each action in a
 * song's sheet: play now, adding to and removing from a playlist, tag editing, deleting from the
 * device, and opening the artist and album pages. The library comes from MainScreen.library, plus
 * a "Road trip" playlist of Morning Tide and Paper Kites, and setUp keeps the songs tab's list.
 * The size and bitrate test adds a song and relaunches the screen so that song is listed.
 */
package com.pelnotra.android.fragment;

import static com.pelnotra.android.MainScreen.confirm;
import static com.pelnotra.android.MainScreen.latestDialog;
import static com.pelnotra.android.MainScreen.pickItem;
import static com.pelnotra.android.MainScreen.reloaded;
import static com.pelnotra.android.MainScreen.row;
import static com.pelnotra.android.MainScreen.sheet;
import static com.pelnotra.android.MainScreen.startedTitle;
import static com.pelnotra.android.MainScreen.text;
import static com.pelnotra.android.MainScreen.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelnotra.android.MainScreen;
import com.pelnotra.android.MediaFixture;
import com.pelnotra.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A song's action sheet, opened by a long press on its row (songs tab: Blue Ember, Harbor Lights,
 * Morning Tide, Paper Kites, Quiet Engine, Zephyr).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSongActionsTest {
    private MainScreen screen;
    private RecyclerView songs;

    @Before
    public void setUp() {
        long[] ids = MainScreen.library();
        // The playlist gives the add and remove actions a target.
        MediaFixture.addPlaylist("Road trip", ids[MediaFixture.MORNING_TIDE], ids[MediaFixture.PAPER_KITES]);
        screen = MainScreen.launch();
        songs = screen.list(R.id.rv_local_all_songs);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void playNowPlaysTheSong() {
        // Position 2 is Harbor Lights: the list has one row before the songs, so song n by title
        // sits at position n.
        Dialog sheet = songSheet(2);
        assertEquals("Harbor Lights", text(sheet.getWindow().getDecorView(), R.id.audio_title));
        // Remove from playlist stays hidden outside a playlist page.
        assertEquals(View.GONE, sheet.findViewById(R.id.remove_from_playlist).getVisibility());

        sheet.findViewById(R.id.play_now).performClick();

        assertEquals("Harbor Lights", startedTitle());
    }

    @Test
    public void addToPlaylistAppendsTheSongToTheChosenPlaylist() {
        songSheet(1).findViewById(R.id.add_to_playlist).performClick();
        pickItem(1);

        RecyclerView playlists = screen.tab(3, R.id.rv_local_playlists);
        assertEquals("Road trip", text(row(playlists, 1), R.id.playlist_name));
        // Adding a song takes "Road trip" from two songs to three.
        assertEquals("3 audio", text(row(playlists, 1), R.id.playlist_audio_count));
    }

    @Test
    public void removeFromPlaylistOnAPlaylistPageTakesTheSongOffThePage() {
        RecyclerView playlists = screen.tab(3, R.id.rv_local_playlists);
        row(playlists, 1).findViewById(R.id.playlist).performClick();
        RecyclerView page = screen.list(R.id.rv_local_playlist_songs);

        // Row 1 of the page is Morning Tide; once it is removed, Paper Kites moves up and the
        // count drops to one extra row plus one song.
        sheet(row(page, 1), R.id.audio).findViewById(R.id.remove_from_playlist).performClick();
        confirm();

        waitUntil(() -> page.getAdapter().getItemCount() == 2);
        assertEquals("Paper Kites", text(row(page, 1), R.id.audio_title));
    }

    @Test
    public void editTagsRenamesTheSongInTheList() {
        // Position 6 is Zephyr; renamed "Aria", it sorts to the top at row 1.
        songSheet(6).findViewById(R.id.edit_tags).performClick();
        ((EditText) ((MaterialDialog) latestDialog()).getCustomView().findViewById(R.id.tag_title)).setText("Aria");
        // reloaded confirms the tag dialog and waits for the list to reload.
        reloaded(songs, MainScreen::confirm);

        assertEquals("Aria", text(row(songs, 1), R.id.audio_title));
    }

    @Test
    public void deleteFromDeviceTakesTheSongOffTheList() {
        songSheet(1).findViewById(R.id.delete_from_device).performClick();
        confirm();

        // Six items is the extra row plus the five songs left, so Harbor Lights moves up to row 1.
        waitUntil(() -> songs.getAdapter().getItemCount() == 6);
        assertEquals("Harbor Lights", text(row(songs, 1), R.id.audio_title));
    }

    @Test
    public void goToArtistAndGoToAlbumOpenTheirPages() {
        // Position 4 is Paper Kites, by Milo Grant on Small Hours.
        songSheet(4).findViewById(R.id.go_to_artist).performClick();
        screen.list(R.id.rv_local_artist_songs);
        assertEquals("Milo Grant", text(screen.page().getView(), R.id.artist_name));
        screen.activity.onBackPressed();

        songSheet(4).findViewById(R.id.go_to_album).performClick();
        RecyclerView album = screen.list(R.id.rv_local_album_songs);
        assertEquals("Small Hours", text(screen.page().getView(), R.id.album_title));
        assertEquals("Paper Kites", text(row(album, 1), R.id.audio_title));
    }

    @Test
    public void theSheetShowsTheFilesSizeAndBitrate() {
        // Twenty 128 kbit/s frames last 522 ms.
        MediaFixture.addSong(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "Anchor", "Milo Grant", "Small Hours", 522, 0);
        // The screen is relaunched so its songs list includes the new song, which sorts first as
        // "Anchor".
        screen.close();
        screen = MainScreen.launch();
        songs = screen.list(R.id.rv_local_all_songs);

        Dialog sheet = songSheet(1);

        // Size and bitrate are filled in after the sheet shows, so the test waits for the bitrate
        // text.
        waitUntil(() -> !text(sheet.getWindow().getDecorView(), R.id.bitrate).isEmpty());
        // Twenty 128 kbit/s frames of about 417 bytes each come to roughly 8,340 bytes, shown as
        // 8.1 KB.
        assertEquals("8.1 KB", text(sheet.getWindow().getDecorView(), R.id.size));
        // The figure fits size over duration: 8,340 × 8 bits / 0.522 s ≈ 127.8 kbit/s, shown as a
        // whole number.
        assertEquals("127kbps", text(sheet.getWindow().getDecorView(), R.id.bitrate));
    }

    private Dialog songSheet(int position) {
        // Opens the sheet by long-pressing the row's audio view.
        return sheet(row(songs, position), R.id.audio);
    }
}
