/*
 * Callbacks that hand an implementer the LocalPlaylist whose item or action was clicked.
 */
package com.pelnotra.android.listener;

import com.pelnotra.android.model.LocalPlaylist;

public interface PlaylistListener {
    void onLocalPlaylistItemClickListener(LocalPlaylist localPlaylist);
    void onLocalPlaylistActionClickListener(LocalPlaylist localPlaylist);
}
