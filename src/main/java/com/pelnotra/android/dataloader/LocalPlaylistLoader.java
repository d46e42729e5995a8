package com.pelnotra.android.dataloader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.pelnotra.android.R;
import com.pelnotra.android.model.LocalPlaylist;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaStore playlists, sorted by name. Their song count and duration are left 0: the adapter
 * computes them.
 */
public class LocalPlaylistLoader {

    /** With withLastAdded the "Last added" entry (id -1) comes first. */
    public static List<LocalPlaylist> getPlaylists(Context context, boolean withLastAdded) {
        List<LocalPlaylist> playlists = new ArrayList<>();
        if (withLastAdded) {
            playlists.add(new LocalPlaylist(-1, context.getString(R.string.txt_last_added), 0, 0));
        }
        playlists.addAll(getPlaylists(context, null, null));
        return playlists;
    }

    /** Playlists whose name contains the query, ignoring case; never "Last added". */
    public static List<LocalPlaylist> getPlaylists(Context context, String query) {
        return getPlaylists(context, MediaStore.Audio.Playlists.NAME + " LIKE ?", new String[]{"%" + query + "%"});
    }

    private static List<LocalPlaylist> getPlaylists(Context context, String selection, String[] selectionArgs) {
        List<LocalPlaylist> playlists = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                selection, selectionArgs, MediaStore.Audio.Playlists.NAME + " COLLATE NOCASE");
        if (cursor == null) {
            return playlists;
        }
        while (cursor.moveToNext()) {
            playlists.add(new LocalPlaylist(cursor.getLong(0), cursor.getString(1), 0, 0));
        }
        cursor.close();
        return playlists;
    }
}
