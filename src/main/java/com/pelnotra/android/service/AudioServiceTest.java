/*
 * Sends start, pause, resume and stop requests to LocalAudioService as intents. Each non-stop
 * intent carries an integer "command" extra (3 start, 7 pause, 6 resume) and an action string, and
 * a start intent also carries the track as a parcelable extra. Start and resume use
 * startForegroundService on Android O and later, while pause always uses a plain startService.
 * Pause and resume also set playing flags on the VKAudioService and LocalAudioService singletons
 * right after sending.
 */
package com.pelnotra.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.VKAudio;

public class AudioServiceTest extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * Static, so it is shared by all instances. Every public method except dismissAudioService
     * stores the first context it receives here and never replaces it.
     */
    private static Context context;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startLocalAudioService(Context context, LocalAudio localAudio, String action) {
        if (AudioServiceTest.context == null) {
            AudioServiceTest.context = context;
        }
        Intent serviceIntent = new Intent(context, LocalAudioService.class);
        // Command 3 is used by both start methods, and both target LocalAudioService. They differ
        // only in the extra key for the track: "local_audio" here and "vk_audio" in
        // startVKAudioService.
        serviceIntent.putExtra("command", 3);
        serviceIntent.putExtra("local_audio", localAudio);
        serviceIntent.setAction(action);
        // On Android O and later, startService from the background can throw, so
        // startForegroundService is used. The started service is then expected to call
        // startForeground within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.getApplicationContext().startService(serviceIntent);
        }
    }

    public void startVKAudioService(Context context, VKAudio vkAudio, String action) {
        if (AudioServiceTest.context == null) {
            AudioServiceTest.context = context;
        }
        Intent serviceIntent = new Intent(context, LocalAudioService.class);
        serviceIntent.putExtra("command", 3);
        serviceIntent.putExtra("vk_audio", vkAudio);
        serviceIntent.setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.getApplicationContext().startService(serviceIntent);
        }
    }

    public void pauseAudioService(Context context) {
        if (AudioServiceTest.context == null) {
            AudioServiceTest.context = context;
        }
        Intent serviceIntent = new Intent(context, LocalAudioService.class);
        serviceIntent.putExtra("command", 7);
        serviceIntent.setAction("pause_action");
        // A plain start, as in LocalAudioService.pauseAudioService: the pause path never calls
        // startForeground.
        context.getApplicationContext().startService(serviceIntent);
        VKAudioService.getInstance().setPlaying(false);
        LocalAudioService.getInstance().setPlaying(true);
    }

    public void dismissAudioService(Context context) {
        Intent serviceIntent = new Intent(context, LocalAudioService.class);
        // stopService stops LocalAudioService however many start requests came before, so no
        // command extra is needed.
        context.getApplicationContext().stopService(serviceIntent);
    }

    public void resumeAudioService(Context context) {
        if (AudioServiceTest.context == null) {
            AudioServiceTest.context = context;
        }
        Intent serviceIntent = new Intent(context, LocalAudioService.class);
        serviceIntent.putExtra("command", 6);
        serviceIntent.setAction("resume_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.getApplicationContext().startService(serviceIntent);
        }
        // Marks the local player as playing and the VK player as not right after the resume
        // request is sent, not once playback has actually resumed.
        VKAudioService.getInstance().setPlaying(false);
        LocalAudioService.getInstance().setPlaying(true);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusState) {

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

    }
}
