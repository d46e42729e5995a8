/*
 * VKPlayList callbacks: item clicks pass the list and the chosen playlist, while action clicks
 * pass the VKPlaylistAdapter, the playlist and its position.
 */
package com.pelnotra.android.listener;

import com.pelnotra.android.adapter.VKPlaylistAdapter;
import com.pelnotra.android.model.VKPlayList;

import java.util.List;

public interface VKPlaylistListener {
    void onVKPlaylistItemClickListener(List<VKPlayList> vkPlayLists, VKPlayList vkPlayList);
    void onVKPlaylistActionClickListener(VKPlaylistAdapter adapter, VKPlayList vkPlayList, int position);
}
