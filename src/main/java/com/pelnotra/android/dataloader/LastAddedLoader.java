package com.pelnotra.android.dataloader;

import android.content.Context;
import android.provider.MediaStore;

import com.pelnotra.android.model.LocalAudio;

import java.util.List;

/**
 * The "Last added" list (playlist id -1): every song, the most recently added first. Its songs
 * keep playlist id -1000, since they can't be removed from it.
 */
public class LastAddedLoader {

    public static List<LocalAudio> getLastAddedAudios(Context context) {
        return LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(context, null, null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC, " + MediaStore.Audio.Media.TITLE + " COLLATE NOCASE"));
    }
}
