/*
 * Callbacks over a LocalAudio list. Item clicks pass the list and the chosen item, action clicks
 * also add the LocalAudioAdapter and the position, and shuffle-all passes only the list.
 */
package com.pelnotra.android.listener;

import com.pelnotra.android.adapter.LocalAudioAdapter;
import com.pelnotra.android.model.LocalAudio;

import java.util.List;

public interface LocalAudioListener {
    void onLocalAudioItemClickListener(List<LocalAudio> localAudios, LocalAudio localAudio);
    void onLocalAudioActionClickListener(LocalAudioAdapter adapter, List<LocalAudio> localAudios, LocalAudio localAudio,
                                                int position);
    void onLocalShuffleAllClickListener(List<LocalAudio> localAudios);
}
