/*
 * Callbacks that hand an implementer the LocalArtist whose item or action was clicked.
 */
package com.pelnotra.android.listener;

import com.pelnotra.android.model.LocalArtist;

public interface ArtistListener {
    void onLocalArtistItemClickListener(LocalArtist localArtist);
    void onLocalArtistActionClickListener(LocalArtist localArtist);
}
