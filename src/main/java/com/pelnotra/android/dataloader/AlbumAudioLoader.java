/*
 * Narrows LocalAudioLoader's music-only query to one ALBUM_ID and lets it read the rows, so songs
 * get playlist id -1000.
 */
package com.pelnotra.android.dataloader;

import android.content.Context;
import android.provider.MediaStore;

import com.pelnotra.android.model.LocalAudio;

import java.util.ArrayList;

/**
 * Songs of one album, in the order of pref "local_audio_sort".
 */
public class AlbumAudioLoader {

    public static ArrayList<LocalAudio> getSongsForAlbum(Context context, long albumId) {
        // Without storage permission the list is empty.
        return LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(context,
                MediaStore.Audio.Media.ALBUM_ID + " = ?", new String[]{String.valueOf(albumId)}));
    }
}
