/*
 * An outcome callback: onSuccess delivers a VKAudio, while onFailed carries no data.
 */
package com.pelnotra.android.listener;

import com.pelnotra.android.model.VKAudio;

public interface OnAudioUrlUpdateListener {
    void onSuccess(VKAudio vkAudio);
    void onFailed();
}
