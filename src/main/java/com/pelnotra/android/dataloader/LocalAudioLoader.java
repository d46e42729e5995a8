package com.pelnotra.android.dataloader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import com.pelnotra.android.model.LocalAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * Songs of the device's MediaStore. Every list numbers its songs' line from 0 in the order it
 * returns them.
 */
public class LocalAudioLoader {

    /**
     * The orders of pref "local_audio_sort" 0-4, which the sort menu's items write as their order:
     * title A-Z, title Z-A, artist, album, date added (newest first).
     */
    static final String[] SORT_ORDERS = {
            "title COLLATE NOCASE",
            "title COLLATE NOCASE DESC",
            "artist COLLATE NOCASE, title COLLATE NOCASE",
            "album COLLATE NOCASE, title COLLATE NOCASE",
            "date_added DESC, title COLLATE NOCASE"};

    /** The columns getSongsForCursor reads, the song's id first under the given name. */
    static String[] projection(String idColumn) {
        return new String[]{idColumn, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION};
    }

    /**
     * The music files matching selection, in the order of pref "local_audio_sort". Null when the
     * library can't be read (no storage permission).
     */
    public static Cursor makeSongCursor(Context context, String selection, String[] selectionArgs) {
        int sort = PreferenceManager.getDefaultSharedPreferences(context).getInt("local_audio_sort", 0);
        return makeSongCursor(context, selection, selectionArgs, SORT_ORDERS[sort]);
    }

    static Cursor makeSongCursor(Context context, String selection, String[] selectionArgs, String sortOrder) {
        String where = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        if (selection != null) {
            where += " AND (" + selection + ")";
        }
        try {
            return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection(MediaStore.Audio.Media._ID), where, selectionArgs, sortOrder);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Reads and closes the cursor; a null cursor gives an empty list.
     */
    public static ArrayList<LocalAudio> getSongsForCursor(Cursor cursor) {
        return getSongsForCursor(cursor, -1000);
    }

    static ArrayList<LocalAudio> getSongsForCursor(Cursor cursor, long playlistId) {
        ArrayList<LocalAudio> songs = new ArrayList<>();
        if (cursor == null) {
            return songs;
        }
        while (cursor.moveToNext()) {
            songs.add(new LocalAudio(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getLong(3), cursor.getString(4), cursor.getLong(5), cursor.getInt(6),
                    songs.size(), playlistId));
        }
        cursor.close();
        return songs;
    }

    /**
     * Songs whose title or artist contains the query, ignoring case.
     */
    public static List<LocalAudio> searchSongs(Context context, String query) {
        String like = "%" + query + "%";
        return getSongsForCursor(makeSongCursor(context, MediaStore.Audio.Media.TITLE + " LIKE ? OR "
                + MediaStore.Audio.Media.ARTIST + " LIKE ?", new String[]{like, like}));
    }

    /**
     * The song of the file at path, or null when MediaStore holds none (folders, other files).
     */
    public static LocalAudio getSongFromPath(String path, Context context) {
        List<LocalAudio> songs = getSongsForCursor(makeSongCursor(context, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{path}));
        return songs.isEmpty() ? null : songs.get(0);
    }
}
