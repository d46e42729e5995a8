/*
 * Builds a small music library for tests through the Robolectric application's content resolver.
 * install registers MediaStoreProvider under the "media" authority first, so the inserts that
 * follow reach a provider, then writes a real mp3 for each SONGS row, inserts its MediaStore row,
 * keeps the returned id and gives one album a cover. Further helpers add songs, covers and
 * playlists the same way, read album or artist ids back from a song's row, and turn loaded songs
 * or playlists into title or name lists.
 */
package com.pelnotra.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.LocalPlaylist;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.MediaStoreProvider;

/**
 * The device's music for tests: registers the MediaStore stand-in and puts songs in as a new
 * user's device holds them, as real small mp3 files under external storage.
 */
public final class MediaFixture {

    /**
     * Each constant is a row of SONGS and the index of that song's id in the array install
     * returns, so the two must stay in step.
     */
    public static final int MORNING_TIDE = 0, HARBOR_LIGHTS = 1, BLUE_EMBER = 2, PAPER_KITES = 3,
            QUIET_ENGINE = 4, ZEPHYR = 5;

    /**
     * Public storage directory and folder in it, title, artist, album, duration in ms, days since
     * added.
     */
    private static final Object[][] SONGS = {
            {Environment.DIRECTORY_MUSIC, "Aurora Fields", "Morning Tide", "Aurora Fields", "Coastline", 215_000, 40},
            {Environment.DIRECTORY_MUSIC, "Aurora Fields", "Harbor Lights", "Aurora Fields", "Coastline", 187_000, 39},
            {Environment.DIRECTORY_MUSIC, "Aurora Fields", "Blue Ember", "Aurora Fields", "Night Drive", 242_000, 12},
            {Environment.DIRECTORY_MUSIC, "Milo Grant", "Paper Kites", "Milo Grant", "Small Hours", 201_000, 5},
            {Environment.DIRECTORY_MUSIC, "Milo Grant", "Quiet Engine", "Milo Grant", "Small Hours", 176_000, 2},
            {Environment.DIRECTORY_DOWNLOADS, "", "Zephyr", "Lena Ruiz", "Zephyr", 158_000, 0}};

    private MediaFixture() {
    }

    /**
     * Registers the stand-in and adds the six songs above, with album art for "Coastline" only.
     * Returns their ids, indexed by the constants above.
     */
    public static long[] install() {
        register();
        // MediaStore's DATE_ADDED holds seconds since the epoch, hence the milliseconds are
        // divided down.
        long now = System.currentTimeMillis() / 1000;
        long[] ids = new long[SONGS.length];
        for (int i = 0; i < SONGS.length; i++) {
            Object[] s = SONGS[i];
            // The first two columns give the folder, so Morning Tide is written as Morning
            // Tide.mp3 under the public Music directory's Aurora Fields folder; the last column
            // counts days back, so 40 gives now minus 3,456,000 seconds.
            ids[i] = addSong(new File(Environment.getExternalStoragePublicDirectory((String) s[0]), (String) s[1]),
                    (String) s[2], (String) s[3], (String) s[4], (Integer) s[5], now - (Integer) s[6] * 86_400L);
        }
        // Only MORNING_TIDE's album gets art, looked up by the album id the provider gave that
        // song.
        addAlbumArt(ids[MORNING_TIDE]);
        return ids;
    }

    public static MediaStoreProvider register() {
        // Robolectric creates the provider and attaches it to the "media" authority that
        // MediaStore's content URIs use.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Writes folder/title.mp3 and adds it to MediaStore; returns its id. */
    public static long addSong(File folder, String title, String artist, String album, int durationMs, long dateAdded) {
        // The file is written before the row is inserted so that DATA names a real file; a file of
        // the same name is overwritten.
        File file = new File(folder, title + ".mp3");
        write(file, mp3());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        // parseId reads the new row's id from the end of the URI the insert returns.
        return ContentUris.parseId(context().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    /** Gives the song's album a cover: a small png where Android keeps album thumbnails. */
    public static void addAlbumArt(long audioId) {
        // The cover is keyed by album id, so the song must already be in MediaStore.
        long albumId = albumId(audioId);
        File art = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.android.providers.media/albumthumbs/" + albumId + ".png");
        art.getParentFile().mkdirs();
        try {
            // A 16 by 16 image filled with one colour is enough for a readable png.
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics graphics = image.getGraphics();
            graphics.setColor(java.awt.Color.ORANGE);
            graphics.fillRect(0, 0, 16, 16);
            ImageIO.write(image, "png", art);
        } catch (IOException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        ContentValues values = new ContentValues();
        values.put("album_id", albumId);
        values.put(MediaStore.MediaColumns.DATA, art.getAbsolutePath());
        // The row pairs the album id with the png's path; the insert result is not used.
        context().getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
    }

    /** Adds a playlist holding the songs in the given order; returns its id. */
    public static long addPlaylist(String name, long... audioIds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The playlist row goes in first because its members URI is built from the returned id.
        long id = ContentUris.parseId(context().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        for (int i = 0; i < audioIds.length; i++) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioIds[i]);
            // PLAY_ORDER takes the argument index, so three ids get orders 0, 1 and 2; with no ids
            // the playlist stays empty.
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            context().getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    public static long albumId(long audioId) {
        return column(audioId, MediaStore.Audio.Media.ALBUM_ID);
    }

    public static long artistId(long audioId) {
        return column(audioId, MediaStore.Audio.Media.ARTIST_ID);
    }

    private static long column(long audioId, String column) {
        // The query asks for the one column of the single song's URI, and the cursor is closed
        // after that value is read.
        try (Cursor c = context().getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId),
                new String[]{column}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Keeps the list's order, so tests can compare it with an expected title sequence.
     */
    public static List<String> titles(List<LocalAudio> songs) {
        List<String> titles = new ArrayList<>();
        for (LocalAudio song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    public static List<String> names(List<LocalPlaylist> playlists) {
        List<String> names = new ArrayList<>();
        for (LocalPlaylist playlist : playlists) {
            names.add(playlist.getName());
        }
        return names;
    }

    /** Twenty silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz): a file mp3 readers accept. */
    private static byte[] mp3() {
        // Only the first three bytes of each 417-byte frame are set; the rest stay zero.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        // Twenty copies laid end to end make 417 × 20 = 8,340 bytes.
        byte[] data = new byte[frame.length * 20];
        for (int i = 0; i < 20; i++) {
            System.arraycopy(frame, 0, data, i * frame.length, frame.length);
        }
        return data;
    }

    private static void write(File file, byte[] data) {
        // Creates any missing parent folders, so the first song in a new folder needs no setup.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
