/*
 * A notice, taking no arguments, that a playlist item has been added.
 */
package com.pelnotra.android.listener;

public interface PlaylistAddListener {
    void onAddedPlaylistItem();
}
