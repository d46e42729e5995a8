/*
 * Handles playback-control broadcasts for local audio. "dismiss" stops TimerService, and "pause"
 * pauses playback. Media button keys toggle play/pause, skip forward or go back through the
 * playlist. Unplugging a headset pauses playback, and plugging one in restarts the last played
 * item. Pause and resume go through the LocalAudioService singleton after checking that it reports
 * itself working. Next, previous and restart pick an item from LocalPlaylistHolder and call
 * startAudioService. The "isReadyEvent" preference closes for 300 ms after each handled media
 * button, so quick repeat presses are ignored.
 */
package com.pelnotra.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.service.LocalAudioService;
import com.pelnotra.android.service.TimerService;

public class LocalAudioReceiver extends BroadcastReceiver {

    /**
     * Reassigned from LocalPlaylistHolder.getInstance on each event that needs the playlist.
     */
    private LocalPlaylistHolder localPlaylistHolder;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        // "dismiss" and "pause" are tested with separate if statements, so the media button and
        // headset tests below still run; they only match their own actions.
        if (intent.getAction().equals("dismiss")) {
            context.getApplicationContext().stopService(new Intent(context, TimerService.class));
        }
        if (intent.getAction().equals("pause")) {
            // Pauses only when the service is working and currently playing; otherwise the
            // broadcast has no effect.
            if (LocalAudioService.getInstance().isWorkingLocalService() && LocalAudioService.isPlayingLocal()) {
                LocalAudioService.getInstance().pauseAudioService(context);
            }
        }
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to true, so the first media button press is handled even if the flag was
            // never saved.
            if (mPrefs.getBoolean("isReadyEvent", true)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                int keycode = event.getKeyCode();
                // All play, pause and headset-hook keys toggle based on the current playing state
                // rather than on which key was pressed.
                switch (keycode) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (LocalAudioService.getInstance().isWorkingLocalService()) {
                            if (LocalAudioService.isPlayingLocal()) {
                                LocalAudioService.getInstance().pauseAudioService(context);
                            } else {
                                LocalAudioService.getInstance().resumeAudioService(context);
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        localPlaylistHolder = LocalPlaylistHolder.getInstance(context);
                        if (localPlaylistHolder != null) {
                            // Wraps to the start; for example, with 5 items and item 4 playing,
                            // nextIndex is 5, which is not below 5, so item 0 plays.
                            int nextIndex = localPlaylistHolder.getCurrentPlaying() + 1;
                            LocalAudio nextItem;
                            if (nextIndex < localPlaylistHolder.getPlaylist().size()) {
                                nextItem = localPlaylistHolder.getPlaylist().get(nextIndex);
                            } else {
                                nextItem = localPlaylistHolder.getPlaylist().get(0);
                            }
                            try {
                                // Any exception from starting playback is ignored, so the receiver
                                // still returns normally.
                                LocalAudioService.getInstance().startAudioService(context, nextItem);
                            } catch (Exception ignored) {
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        localPlaylistHolder = LocalPlaylistHolder.getInstance(context);
                        if (localPlaylistHolder != null) {
                            int current = localPlaylistHolder.getCurrentPlaying();
                            LocalAudio prevItem;
                            // Wraps to the end; for example, with 5 items and item 0 playing, item
                            // 4 plays.
                            if (current - 1 >= 0) {
                                prevItem = localPlaylistHolder.getPlaylist().get(current - 1);
                            } else {
                                prevItem = localPlaylistHolder.getPlaylist().get(localPlaylistHolder.getPlaylist().size() - 1);
                            }
                            try {
                                LocalAudioService.getInstance().startAudioService(context, prevItem);
                            } catch (Exception ignored) {
                            }
                        }
                        break;
                }
                // Ignore further media button events for 300 ms
                new Handler().postDelayed(() ->
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isReadyEvent", true).apply(), 300);
                // Written after posting the delayed reset, so the gate closes now and reopens 300
                // ms later. This happens for every media button handled while open, including keys
                // matched by no case.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isReadyEvent", false).apply();
            }
        } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing state gives -1, which matches neither case, so nothing happens.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0:
                    if (LocalAudioService.getInstance().isWorkingLocalService() && LocalAudioService.isPlayingLocal()) {
                        LocalAudioService.getInstance().pauseAudioService(context);
                    }
                    break;
                case 1:
                    // Resuming on plug-in restarts the holder's last playing item through
                    // startAudioService, not resumeAudioService.
                    if (LocalAudioService.getInstance().isWorkingLocalService() && !LocalAudioService.isPlayingLocal()) {
                        localPlaylistHolder = LocalPlaylistHolder.getInstance(context);
                        if (localPlaylistHolder != null) {
                            LocalAudio currentItem = localPlaylistHolder.getLastPlaying();
                            try {
                                LocalAudioService.getInstance().startAudioService(context, currentItem);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    break;
            }
        }
    }
}
