package com.pelnotra.android.dataloader;

import android.content.Context;

import com.pelnotra.android.model.LocalAudio;

import java.util.List;

/**
 * The "Last added" list (playlist id -1): every song, the most recently added first. Its songs
 * keep playlist id -1000, since they can't be removed from it.
 */
public class LastAddedLoader {

    public static List<LocalAudio> getLastAddedAudios(Context context) {
        // The songs tab's "date added" order.
        return LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(context, null, null,
                LocalAudioLoader.SORT_ORDERS[4]));
    }
}
