/*
 * Callbacks that receive a LocalAudio when its artist or its album is requested.
 */
package com.pelnotra.android.listener;

import com.pelnotra.android.model.LocalAudio;

public interface AudioArtistAlbumListener {
    void onClickGoToArtist(LocalAudio localAudio);
    void onClickGoToAlbum(LocalAudio localAudio);
}
