/*
 * Callbacks over a VKAudio list. Item and action clicks pass the VKAudioAdapter, the list and the
 * chosen item, and action clicks also pass its position. The download-all, cache-all and
 * shuffle-all callbacks take only the list.
 */
package com.pelnotra.android.listener;

import com.pelnotra.android.adapter.VKAudioAdapter;
import com.pelnotra.android.model.VKAudio;

import java.util.List;

public interface VKAudioListener {
    void onVKAudioItemClickListener(VKAudioAdapter adapter, List<VKAudio> vkAudios, VKAudio vkAudio);
    void onVKAudioActionClickListener(VKAudioAdapter adapter, List<VKAudio> vkAudios, VKAudio vkAudio, int position);
    void onVKDownloadAllClickListener(List<VKAudio> vkAudios);
    void onVKCacheAllClickListener(List<VKAudio> vkAudios);
    void onVKShuffleAllClickListener(List<VKAudio> vkAudios);
}
