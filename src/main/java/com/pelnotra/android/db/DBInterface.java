/*
 * Declares the storage operations on saved VKAudio rows: insert, delete, existence lookup, count
 * and ordered listing.
 */
package com.pelnotra.android.db;

import com.pelnotra.android.model.VKAudio;

import java.util.List;

public interface DBInterface {

    void addDownloadAudio(VKAudio downloadAudio);

    void removeDownloadAudio(String id, String ownerId);

    String getId(String id, String ownerId, String action);

    int getDownloadAudioListCount();

    List<VKAudio> getTotalAudioList();

    List<VKAudio> getTotalAudioListByAction(String action);
}
