/*
 * A notice, taking no arguments, that a playlist item has been deleted.
 */
package com.pelnotra.android.listener;

public interface PlaylistDeleteListener {
    void onDeletedPlaylistItem();
}
