/*
 * A single callback that hands over the LocalAudio whose folder item was clicked.
 */
package com.pelnotra.android.listener;

import com.pelnotra.android.model.LocalAudio;

public interface FolderListener {
    void onLocalFolderItemClickListener(LocalAudio localAudio);
}
