/*
 * Reacts to broadcast actions by driving VKAudioService: "dismiss" stops TimerService, "pause"
 * pauses a playing VK service, media button keys toggle playback or move through the
 * VKPlaylistHolder playlist, and headset plug events pause on unplug and start the last track on
 * plug. Media button handling is rate-limited through the shared preference "isReadyEvent", which
 * is cleared on each handled press and set again 300 ms later. Next and previous pick the index
 * beside getCurrentPlaying, wrapping at either end, and ask VKAudioService to start that track.
 * Any exception from that start is dropped.
 */
package com.pelnotra.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.pelnotra.android.holder.VKPlaylistHolder;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.service.TimerService;
import com.pelnotra.android.service.VKAudioService;

public class VKAudioReceiver extends BroadcastReceiver {

    /**
     * Set from VKPlaylistHolder.getInstance in the next, previous and plug branches, and read only
     * right after being set, within the same call.
     */
    private VKPlaylistHolder vkPlaylistHolder;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            /*
              Dismiss TimerService if requested
             */
            if (intent.getAction().equals("dismiss")) {
                context.getApplicationContext().stopService(new Intent(context, TimerService.class));
            }

            /*
              handle pause request from remote notification
             */
            if (intent.getAction().equals("pause")
                    && VKAudioService.getInstance().isWorkingVkService()
                    && VKAudioService.isPlayingVK()) {
                // Pause is sent only when the service reports it is working and playing, so a
                // pause request for an idle player does nothing.
                VKAudioService.getInstance().pauseAudioService(context);
            }

            /*
              Get button events from headphone/bluetooth
             */
            if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                // Presses are handled only while "isReadyEvent" is true, which is the default when
                // it was never written. After a press the flag stays false for 300 ms, so a
                // repeated broadcast of the same press, or a fast second press, inside that window
                // is dropped.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isReadyEvent", true)) {
                    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    int keyCode = event.getKeyCode();
                    // PAUSE, HEADSETHOOK, PLAY_PAUSE and PLAY all toggle: each one pauses when
                    // playing and resumes otherwise. A PLAY key can therefore pause.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            if (VKAudioService.getInstance().isWorkingVkService()) {
                                if (VKAudioService.isPlayingVK()) {
                                    VKAudioService.getInstance().pauseAudioService(context);
                                } else {
                                    VKAudioService.getInstance().resumeAudioService(context);
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            vkPlaylistHolder = VKPlaylistHolder.getInstance(context);
                            if (vkPlaylistHolder != null) {
                                // Next wraps to the start. With 5 tracks and current index 4,
                                // nextIndex is 5, which is not below the size, so index 0 plays.
                                int nextIndex = vkPlaylistHolder.getCurrentPlaying() + 1;
                                VKAudio vkAudio;
                                if (nextIndex < vkPlaylistHolder.getPlaylist().size()) {
                                    vkAudio = vkPlaylistHolder.getPlaylist().get(nextIndex);
                                } else {
                                    vkAudio = vkPlaylistHolder.getPlaylist().get(0);
                                }
                                try {
                                    // Any exception thrown while starting the chosen track is
                                    // caught and dropped here.
                                    VKAudioService.getInstance().startAudioService(context, vkAudio);
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            vkPlaylistHolder = VKPlaylistHolder.getInstance(context);
                            if (vkPlaylistHolder != null) {
                                // Previous wraps to the end. With 5 tracks and current index 0,
                                // prevIndex is -1, so index 4 plays.
                                int prevIndex = vkPlaylistHolder.getCurrentPlaying() - 1;
                                VKAudio vkAudio;
                                if (prevIndex >= 0) {
                                    vkAudio = vkPlaylistHolder.getPlaylist().get(prevIndex);
                                } else {
                                    vkAudio = vkPlaylistHolder.getPlaylist().get(vkPlaylistHolder.getPlaylist().size() - 1);
                                }
                                try {
                                    VKAudioService.getInstance().startAudioService(context, vkAudio);
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                    }
                    // The reset is posted before the flag is cleared and runs on the receiver's
                    // thread after 300 ms. The flag is cleared even when the key code matched no
                    // case. Both writes use apply, so the in-memory value changes at once while
                    // the disk write happens in the background.
                    new Handler().postDelayed(() -> PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isReadyEvent", true).apply(), 300L);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isReadyEvent", false).apply();
                }
            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // Android's headset plug broadcast puts 0 in "state" for unplugged and 1 for
                // plugged. The default -1 matches neither case, so nothing happens.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        // On unplug, playback is paused only if the service is working and
                        // currently playing.
                        if (VKAudioService.getInstance().isWorkingVkService()) {
                            if (VKAudioService.isPlayingVK()) {
                                VKAudioService.getInstance().pauseAudioService(context);
                            }
                        }
                        break;
                    case 1:
                        if (VKAudioService.getInstance().isWorkingVkService()) {
                            if (!VKAudioService.isPlayingVK()) {
                                // On plug, a working but not-playing service gets getLastPlaying
                                // started through startAudioService rather than
                                // resumeAudioService. A failed start is dropped.
                                vkPlaylistHolder = VKPlaylistHolder.getInstance(context);
                                if (vkPlaylistHolder != null) {
                                    VKAudio vkAudio = vkPlaylistHolder.getLastPlaying();
                                    try {
                                        VKAudioService.getInstance().startAudioService(context, vkAudio);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
    }
}
