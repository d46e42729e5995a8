/*
 * Queries MediaStore's artist table, optionally filtered by a name pattern, and turns each row
 * into a LocalArtist; both public entries share one private query that reads and closes the
 * cursor.
 */
package com.pelnotra.android.dataloader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.pelnotra.android.model.LocalArtist;

import java.util.ArrayList;
import java.util.List;

/**
 * Artists of the device's MediaStore, sorted by name.
 */
public class LocalArtistLoader {

    public static List<LocalArtist> getAllArtists(Context context) {
        return getArtists(context, null, null);
    }

    /** Artists whose name contains the query, ignoring case. */
    public static List<LocalArtist> getArtists(Context context, String query) {
        // Bound as an argument; a % or _ in the query still acts as a wildcard.
        return getArtists(context, MediaStore.Audio.Artists.ARTIST + " LIKE ?", new String[]{"%" + query + "%"});
    }

    private static List<LocalArtist> getArtists(Context context, String selection, String[] selectionArgs) {
        List<LocalArtist> artists = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                selection, selectionArgs, MediaStore.Audio.Artists.ARTIST + " COLLATE NOCASE");
        // A null cursor gives an empty list.
        if (cursor == null) {
            return artists;
        }
        while (cursor.moveToNext()) {
            // Indexes follow the projection: id, name, album count, track count.
            artists.add(new LocalArtist(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
        }
        cursor.close();
        return artists;
    }
}
