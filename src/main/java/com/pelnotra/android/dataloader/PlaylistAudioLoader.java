/*
 * Reads a playlist's member rows through LocalAudioLoader's column layout, with the member's
 * AUDIO_ID as the song id, so each song carries the playlist id instead of -1000.
 */
package com.pelnotra.android.dataloader;

import android.content.Context;
import android.provider.MediaStore;

import com.pelnotra.android.model.LocalAudio;

import java.util.List;

/**
 * Songs of a MediaStore playlist in their play order, carrying the playlist's id.
 */
public class PlaylistAudioLoader {

    public static List<LocalAudio> getSongsInPlaylist(Context context, long playlistId) {
        // Sorted by PLAY_ORDER, not by pref local_audio_sort.
        return LocalAudioLoader.getSongsForCursor(context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                LocalAudioLoader.projection(MediaStore.Audio.Playlists.Members.AUDIO_ID), null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER), playlistId);
    }
}
