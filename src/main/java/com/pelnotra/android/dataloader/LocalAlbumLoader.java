/*
 * Queries MediaStore's album table, optionally filtered by a title pattern, and turns each row
 * into a LocalAlbum; both public entries share one private query that reads and closes the cursor.
 */
package com.pelnotra.android.dataloader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.pelnotra.android.model.LocalAlbum;

import java.util.ArrayList;
import java.util.List;

/**
 * Albums of the device's MediaStore, sorted by title.
 */
public class LocalAlbumLoader {

    public static List<LocalAlbum> getAllAlbums(Context context) {
        return getAlbums(context, null, null);
    }

    /** Albums whose title contains the query, ignoring case. */
    public static List<LocalAlbum> getAlbums(Context context, String query) {
        // Bound as an argument; a % or _ in the query still acts as a wildcard, and an empty query
        // matches every titled album.
        return getAlbums(context, MediaStore.Audio.Albums.ALBUM + " LIKE ?", new String[]{"%" + query + "%"});
    }

    private static List<LocalAlbum> getAlbums(Context context, String selection, String[] selectionArgs) {
        List<LocalAlbum> albums = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.ARTIST_ID, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Albums.FIRST_YEAR},
                selection, selectionArgs, MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE");
        // A null cursor from the provider gives an empty list rather than an exception.
        if (cursor == null) {
            return albums;
        }
        while (cursor.moveToNext()) {
            // Indexes follow the projection: id, album, artist, artist id, song count, first year.
            albums.add(new LocalAlbum(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getLong(3), cursor.getInt(4), cursor.getInt(5)));
        }
        cursor.close();
        return albums;
    }
}
