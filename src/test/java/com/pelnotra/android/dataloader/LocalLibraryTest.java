/*
 * Robolectric tests of the local loaders and Util, reading the songs that MediaFixture.install
 * puts in place before each test. ids holds the media id of each song, indexed by the MediaFixture
 * constants, and the tests pass these ids or their album ids to the loaders. They check how songs
 * group into albums and artists, playlist order and the Last added entry, case-insensitive search,
 * folder listing, and the file, content URI and album art each song leads to.
 */
package com.pelnotra.android.dataloader;

import static com.pelnotra.android.MediaFixture.BLUE_EMBER;
import static com.pelnotra.android.MediaFixture.HARBOR_LIGHTS;
import static com.pelnotra.android.MediaFixture.MORNING_TIDE;
import static com.pelnotra.android.MediaFixture.PAPER_KITES;
import static com.pelnotra.android.MediaFixture.QUIET_ENGINE;
import static com.pelnotra.android.MediaFixture.ZEPHYR;
import static com.pelnotra.android.MediaFixture.names;
import static com.pelnotra.android.MediaFixture.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.pelnotra.android.MediaFixture;
import com.pelnotra.android.model.LocalAlbum;
import com.pelnotra.android.model.LocalArtist;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.LocalPlaylist;
import com.pelnotra.android.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the local lists rest on, read through the loaders from the songs of a new user's
 * device in the MediaStore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {

    private Application app;
    /**
     * Indexed by constants such as MORNING_TIDE; each entry is that song's media id from the fresh
     * install.
     */
    private long[] ids;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ids = MediaFixture.install();
    }

    @Test
    public void albumsAndArtistsHoldTheirSongs() {
        // Stored before loading, because the expected order of the album's songs depends on this
        // sort setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("local_audio_sort", 1).commit();
        List<LocalAudio> coastline = AlbumAudioLoader.getSongsForAlbum(app, MediaFixture.albumId(ids[MORNING_TIDE]));
        assertEquals(List.of("Morning Tide", "Harbor Lights"), titles(coastline));
        // getLine is the song's zero-based position in the returned list, so the second song has
        // 1.
        assertEquals(1, coastline.get(1).getLine());
        assertEquals("Coastline", coastline.get(0).getAlbum());
        assertEquals(MediaFixture.albumId(ids[MORNING_TIDE]), coastline.get(0).getAlbumid());
        // The artist id comes from a loaded song, so this also checks the album loader fills it
        // in.
        List<LocalAudio> aurora = ArtistAudioLoader.getSongsForArtist(app, coastline.get(0).getArtistId());
        // The artist's songs span both of its albums, Coastline and Night Drive.
        assertEquals(List.of("Morning Tide", "Harbor Lights", "Blue Ember"), titles(aurora));

        List<String> albums = new ArrayList<>();
        for (LocalAlbum album : LocalAlbumLoader.getAllAlbums(app)) {
            // Title, artist and song count are joined into one string, so the whole ordered list
            // is compared at once.
            albums.add(album.getTitle() + "/" + album.getArtistName() + "/" + album.getAudioCount());
        }
        assertEquals(List.of("Coastline/Aurora Fields/2", "Night Drive/Aurora Fields/1", "Small Hours/Milo Grant/2",
                "Zephyr/Lena Ruiz/1"), albums);
        List<String> artists = new ArrayList<>();
        for (LocalArtist artist : LocalArtistLoader.getAllArtists(app)) {
            artists.add(artist.getName() + "/" + artist.getAlbumCount() + "/" + artist.getAudioCount());
        }
        // Each entry is name/album count/song count; Aurora Fields has 2 albums holding 3 songs in
        // total.
        assertEquals(List.of("Aurora Fields/2/3", "Lena Ruiz/1/1", "Milo Grant/1/2"), artists);
    }

    @Test
    public void playlistsKeepTheirOrderAndLastAddedComesFirstWithTheNewestSongs() {
        // The songs are added in an order that is not alphabetical, so the order checked below can
        // only come from the playlist.
        long roadTrip = MediaFixture.addPlaylist("Road trip", ids[QUIET_ENGINE], ids[MORNING_TIDE], ids[ZEPHYR]);
        MediaFixture.addPlaylist("Calm", ids[HARBOR_LIGHTS]);

        List<LocalAudio> songs = PlaylistAudioLoader.getSongsInPlaylist(app, roadTrip);
        assertEquals(List.of("Quiet Engine", "Morning Tide", "Zephyr"), titles(songs));
        assertEquals(ids[MORNING_TIDE], songs.get(1).getId());
        // Here the line is the song's position within the playlist.
        assertEquals(1, songs.get(1).getLine());
        assertEquals(roadTrip, songs.get(2).getPlaylistId());

        List<LocalPlaylist> playlists = LocalPlaylistLoader.getPlaylists(app, true);
        // Passing true puts a Last added entry with id -1 ahead of the real playlists.
        assertEquals(-1, playlists.get(0).getId());
        assertEquals("Last added", playlists.get(0).getName());
        // Calm comes before Road trip although Road trip was created first, so the real playlists
        // are listed by name.
        assertEquals(List.of("Calm", "Road trip"), List.of(playlists.get(1).getName(), playlists.get(2).getName()));
        // With false the Last added entry is left out, leaving only the two real playlists.
        assertEquals(2, LocalPlaylistLoader.getPlaylists(app, false).size());

        List<LocalAudio> lastAdded = LastAddedLoader.getLastAddedAudios(app);
        assertEquals(List.of("Zephyr", "Quiet Engine", "Paper Kites", "Blue Ember", "Harbor Lights", "Morning Tide"),
                titles(lastAdded));
        assertEquals(5, lastAdded.get(5).getLine());
        // Songs from Last added carry playlist id -1000, not -1.
        assertEquals(-1000, lastAdded.get(0).getPlaylistId());
    }

    @Test
    public void searchFindsPartsOfNamesIgnoringCase() {
        MediaFixture.addPlaylist("Road trip", ids[ZEPHYR]);
        assertEquals(List.of("Morning Tide"), titles(LocalAudioLoader.searchSongs(app, "TID")));
        // The query matches the artist name, so both of Milo Grant's songs are found.
        assertEquals(List.of("Paper Kites", "Quiet Engine"), titles(LocalAudioLoader.searchSongs(app, "milo")));
        assertEquals("Night Drive", LocalAlbumLoader.getAlbums(app, "drive").get(0).getTitle());
        assertEquals("Lena Ruiz", LocalArtistLoader.getArtists(app, "ruiz").get(0).getName());
        assertEquals(List.of("Road trip"), names(LocalPlaylistLoader.getPlaylists(app, "trip")));
        // Last added is not among the playlists searched, so "last" finds nothing.
        assertEquals(List.of(), names(LocalPlaylistLoader.getPlaylists(app, "last")));
    }

    @Test
    public void aFolderListsGoingUpThenItsFoldersThenItsAudioFiles() throws IOException {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // A non-audio file and a hidden audio file are added so the listing can show both are left
        // out; the folder must already exist from the install.
        new File(music, "Milo Grant/cover.jpg").createNewFile();
        new File(music, "Milo Grant/.hidden.mp3").createNewFile();

        // ".." comes first, then the folders; the Music root holds no song files of its own.
        assertEquals(List.of("..", "Aurora Fields", "Milo Grant"), fileNames(LocalFolderLoader.getMediaFiles(music, true)));
        List<File> milo = LocalFolderLoader.getMediaFiles(new File(music, "Milo Grant"), true);
        assertEquals(List.of("..", "Paper Kites.mp3", "Quiet Engine.mp3"), fileNames(milo));

        // Index 2 is Quiet Engine.mp3, after ".." and Paper Kites.mp3.
        LocalAudio song = LocalAudioLoader.getSongFromPath(milo.get(2).getAbsolutePath(), app);
        assertEquals(ids[QUIET_ENGINE], song.getId());
        assertEquals(0, song.getLine());
        // The ".." entry is not a song, so no LocalAudio is returned for it.
        assertNull(LocalAudioLoader.getSongFromPath(milo.get(0).getAbsolutePath(), app));
    }

    @Test
    public void aSongLeadsToItsFileAndToItsAlbumsArtWhenThereIsOne() {
        Util util = Util.getInstance(app);
        // Zephyr's file lives under Downloads, not Music, and the real path points there.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Zephyr.mp3")
                .getAbsolutePath(), util.getLocalAudioRealPath(ids[ZEPHYR]));
        // The playable path is the content URI built from the song's media id.
        assertEquals("content://media/external/audio/media/" + ids[ZEPHYR], util.getLocalAudioPath(ids[ZEPHYR]));
        // Only Harbor Lights leads to album art; Blue Ember and Paper Kites give null.
        assertNotNull(Util.getSongArtBitmap(app, ids[HARBOR_LIGHTS]));
        assertNull(Util.getSongArtBitmap(app, ids[BLUE_EMBER]));
        assertNull(Util.getSongArtBitmap(app, ids[PAPER_KITES]));
    }

    private static List<String> fileNames(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }
}
