/*
 * Narrows LocalAudioLoader's music-only query to one ARTIST_ID and lets it read the rows,
 * numbering each song's line from 0.
 */
package com.pelnotra.android.dataloader;

import android.content.Context;
import android.provider.MediaStore;

import com.pelnotra.android.model.LocalAudio;

import java.util.ArrayList;

/**
 * Songs of one artist, in the order of pref "local_audio_sort".
 */
public class ArtistAudioLoader {

    public static ArrayList<LocalAudio> getSongsForArtist(Context context, long artistId) {
        // Without storage permission the list is empty.
        return LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(context,
                MediaStore.Audio.Media.ARTIST_ID + " = ?", new String[]{String.valueOf(artistId)}));
    }
}
