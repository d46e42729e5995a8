/*
 * Callbacks that hand an implementer the LocalAlbum whose item or action was clicked.
 */
package com.pelnotra.android.listener;

import com.pelnotra.android.model.LocalAlbum;

public interface AlbumListener {
    void onLocalAlbumItemClickListener(LocalAlbum localAlbum);
    void onLocalAlbumActionClickListener(LocalAlbum localAlbum);
}
