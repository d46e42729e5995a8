/*
 * Plays audio from the device media store as a foreground service and reports its state to the app
 * through "local_audio" broadcasts that carry a numeric command. Callers use the object from
 * getInstance to send intents whose "command" extra onStartCommand dispatches. Notification
 * buttons send "prev", "play" and "next" intents with no extras, and the media session callback
 * calls the same methods directly. play resets the static MediaPlayer and prepares it
 * asynchronously; onPrepared starts playback and a 100 ms position timer, and onCompletion picks
 * the next step from the sleep counter and the repeat setting. The player, flags and context are
 * static, so every instance shares them.
 */
package com.pelnotra.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import com.pelnotra.android.R;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.activity.PlayerActivity;
import com.pelnotra.android.constant.Constant;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.holder.LocalPlaylistHolder;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.receiver.LocalAudioReceiver;
import com.pelnotra.android.util.Util;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service registers itself as the player's prepared, completion, error and buffering listener
 * in play, and as the audio focus listener in onCreate, onPrepared and resumeMusic.
 */
public class LocalAudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener {
    private static final String TAG = LocalAudioService.class.getSimpleName();
    /**
     * Set by getInstance to an object built with the constructor rather than one started by the
     * system; it shares the running service's state only through the static fields below.
     */
    private static LocalAudioService musicService;
    /**
     * True once playback is started or requested through the helpers; setPlaying(false) clears it
     * and also stops the position timer.
     */
    private static boolean isWorkingLocal = false;
    /**
     * True from a start (onPrepared or resumeMusic) until a pause; the focus handler, the
     * notification play button and command 7 read it to choose between pausing and resuming.
     */
    private static boolean isPlayingLocal = false;
    /**
     * Shared by every instance; created on the first play through the app's MediaPlayer util,
     * reset for each track, and set to null only by releaseMP.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Set by the helpers while still null and overwritten with the service itself in each
     * onStartCommand; used for holder, preference and notification lookups.
     */
    private static Context context;
    /**
     * The last state broadcast, rebuilt by onBind, onRebind, onUnbind, play, stopMusic and
     * onPrepared.
     */
    private Intent response;

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            // Focus losses (permanent, transient or duck) are zero or negative and gains are
            // positive. A loss while playing pauses and sets pausedByFocusLoss, so only that case
            // resumes on the next gain.
            if (focusChange <= 0) {
                if (isWorkingLocalService() && isPlayingLocal) {
                    pauseMusic(false);
                    pausedByFocusLoss = true;
                } else {
                    pausedByFocusLoss = false;
                }
            } else {
                // Resume only when this service paused itself on a focus loss. A user pause clears
                // pausedByFocusLoss through the else branch above and stays paused.
                if (isWorkingLocalService() && !isPlayingLocal && pausedByFocusLoss) {
                    resumeMusic();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MediaSession m_objMediaSession;
    private MediaSessionManager m_objMediaSessionManager;
    /**
     * Marks a pause by the user or a command, not a repeat restart; sent as "is_paused" in every
     * broadcast, and checked by command 3 to resume rather than restart.
     */
    private boolean isPaused = false;
    /**
     * True from play until onPrepared; while it is set, pauseMusic leaves the player alone and
     * resumeMusic starts the player only if isPaused is also set.
     */
    private boolean isLoading = false;
    private Binder mBinder = new MusicServiceBinder();
    private Notification notif;
    private NotificationManager mNotificationManager;
    private NotificationChannel mChannel;
    private boolean pausedByFocusLoss = false;
    private PendingIntent result;
    private Notification.Builder builder;
    private Helper helper;
    private Bitmap lastCover = null;
    private Bitmap icon;
    private SharedPreferences pref;
    private Intent notifIntent;
    //timer
    private Timer timer;
    private Intent durIntent;
    private Intent bufferIntent;
    private TimerTask tTask;
    private TaskStackBuilder tStackBuilder;
    /**
     * Last position in ms, read by the timer every 100 ms; playPrevious uses this cached value, so
     * it can lag the player by up to one tick.
     */
    private int currentPosition = 0;
    private LocalAudioReceiver localAudioReceiver;
    private AudioManager mAudioManager;
    private LocalAudio currentAudio;
    private LocalAudio nextAudio;
    private LocalAudio prevAudio;
    private int event;
    private int currentPlaying;
    /**
     * Counts missing files that play skipped in a row; it returns to 0 when a file plays or when
     * the count reaches the playlist size.
     */
    private int missingSkipped = 0;
    private LocalPlaylistHolder playlistHolder;

    /**
     * Creates the shared object on the first call and returns the same one afterwards; it is not
     * the system-started service, so calls on it act through intents and the static fields.
     */
    public static LocalAudioService getInstance() {
        if (musicService == null) {
            musicService = new LocalAudioService();
        }
        return musicService;
    }

    /**
     * Setting false also stops the position broadcasts; onPrepared sets it to true after starting
     * the timer.
     */
    public void setPlaying(boolean working) {
        if (!working) {
            finishTimer();
        }
        LocalAudioService.isWorkingLocal = working;
    }

    public boolean isWorkingLocalService() {
        return isWorkingLocal;
    }

    /**
     * Sends command 3 with the audio, which onStartCommand plays, or resumes if it is the paused
     * track. From Android O a foreground start is used, so the service must call startForeground
     * soon; the ongoing notification that LoadImageAsync posts does this. Afterwards
     * setPlaying(false) is called on the VKAudioService instance and this service is marked
     * working.
     */
    public void startAudioService(Context context, LocalAudio localAudio) {
        if (LocalAudioService.context == null) {
            LocalAudioService.context = context;
        }
        Intent playIntent = new Intent(context, LocalAudioService.class);
        playIntent.putExtra("command", 3);
        playIntent.putExtra("local_audio", localAudio);
        playIntent.setAction("start_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(playIntent);
        } else {
            context.getApplicationContext().startService(playIntent);
        }
        VKAudioService.getInstance().setPlaying(false);
        isWorkingLocal = true;
    }

    public void pauseAudioService(Context context) {
        if (LocalAudioService.context == null) {
            LocalAudioService.context = context;

        }

        Intent pauseIntent = new Intent(context, LocalAudioService.class);
        pauseIntent.putExtra("command", 7);

        pauseIntent.setAction("pause_action");
        // A plain start: the pause path never calls startForeground, which a foreground start
        // would require. Callers pause from a screen or while the service plays in the foreground.
        context.getApplicationContext().startService(pauseIntent);
        VKAudioService.getInstance().setPlaying(false);
        isWorkingLocal = true;
    }

    /**
     * stopService leads to onDestroy, which releases the player, the receiver and the audio focus.
     */
    public void dismissAudioService(Context context){
        Intent stopIntent = new Intent(context, LocalAudioService.class);
        context.getApplicationContext().stopService(stopIntent);
    }
    /**
     * Sends command 6, which calls resumeMusic; resumeMusic posts an ongoing notification, and its
     * task calls startForeground as the foreground start requires.
     */
    public void resumeAudioService(Context context) {
        if (LocalAudioService.context == null) {
            LocalAudioService.context = context;

        }

        Intent resumeIntent = new Intent(context, LocalAudioService.class);
        resumeIntent.putExtra("command", 6);

        resumeIntent.setAction("resume_action");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(resumeIntent);
        } else {
            context.getApplicationContext().startService(resumeIntent);
        }

        VKAudioService.getInstance().setPlaying(false);

        isWorkingLocal = true;
    }

    @Override
    public void onCreate() {
        // Registers LocalAudioReceiver in two ways: dynamically for the notification's "dismiss"
        // delete intent, headset plug and media button broadcasts, and as the media button
        // component through AudioManager. helper is made here only when the static context is
        // already set; otherwise showNotification creates it.
        super.onCreate();
        if (helper==null && context!=null){
            helper = Helper.getInstance(this);
        }
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        localAudioReceiver = new LocalAudioReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("dismiss");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        ComponentName mMediaButtonReceiverComponent = new ComponentName(this, LocalAudioReceiver.class);
        if (am != null) {
            am.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        }
        registerReceiver(localAudioReceiver, filter);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            // Focus is requested at creation and again each time playback starts or resumes (a
            // permanent loss does not give it back), and abandoned in onDestroy. Changes arrive
            // in onAudioFocusChange.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Set by each onStartCommand and cleared by killMusicService; read through isServiceRunning().
     */
    private static boolean isServiceRunning = false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with extras carry a command number: 3 plays or resumes, 2 stops, 7 pauses, 6
        // resumes, 8 deactivates the session. Intents without extras come from the notification
        // buttons built by retreivePlaybackAction and are routed by action. START_NOT_STICKY keeps
        // the system from recreating the service after it is killed.
        isServiceRunning = true;
        context = this;
        if (intent!=null){
            if (intent.getExtras()!=null){
                try {
                    event = intent.getIntExtra("command", -1);
                    Log.e(TAG, "onStartCommand_event" + event);
                    currentAudio = intent.getParcelableExtra("local_audio");
                    // The notification goes out before dispatch, so a foreground start gets its
                    // startForeground call through LoadImageAsync.
                    if (currentAudio!=null){
                        showNotification(true,true);
                    }

                    // Reached with a null manager only when no audio came with the intent, because
                    // showNotification above already builds the session.
                    if (m_objMediaSessionManager == null) {
                        initMediaSessions();
                    }

                    if (event == 3) {
                        // If the requested track has the same getLine() as the holder's last item
                        // while paused, playback continues from the current position instead of
                        // reloading. For example, pausing a track whose getLine() is 4 and then
                        // starting that track again resumes it; starting one with getLine() 5
                        // calls play.
                        if (isPaused && currentAudio.getLine()==LocalPlaylistHolder.getInstance(context).getLastPlaying().getLine()){
                            resumeMusic();
                        } else {
                            play(currentAudio,"play");
                        }
                    }else if (event == 2){
                        killMusicService();
                    } else if (event == 7) {
                        if (mediaPlayer != null && isPlayingLocal) {
                            Log.e(TAG,"pauseMusic() called from 2");
                            pauseMusic(false);
                        }
                    }else if (event == 6){
                        resumeMusic();
                    }else if(event == 8){
                        dissmissMediaSession();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("prev")) {
                        playPrevious();
                    } else if (intent.getAction().equals("play")) {
                        if (mediaPlayer != null && isPlayingLocal) {
                            Log.e(TAG,"pauseMusic() called from 3");
                            pauseMusic(false);
                        } else {
                            resumeMusic();
                        }
                    } else if (intent.getAction().equals("next")) {
                        playNext();
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void killMusicService() {
        // Clears the builder, pauses, and calls stopForeground(true) to leave the foreground
        // state; the service itself keeps running until it is stopped.
        isServiceRunning = false;
        builder = null;
        Log.e(TAG,"pauseMusic() called from 4");
        pauseMusic(false);
        stopForeground( true );
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (LocalPlaylistHolder.getInstance(context)!=null){
            response = new Intent("local_audio").putExtra("command", isLoading ? 1 : 0)
                    .putExtra("local_audio",currentAudio).putExtra("is_paused",isPaused);
            if (LocalPlaylistHolder.getInstance(context).getItemPlaying()!=null){
                response.putExtra("local_audio",LocalPlaylistHolder.getInstance(context).getItemPlaying());
            } else if (LocalPlaylistHolder.getInstance(context).getLastPlaying()!=null){
                response.putExtra("local_audio",LocalPlaylistHolder.getInstance(context).getLastPlaying());
            }
            sendBroadcast(response);
        }
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        if (LocalPlaylistHolder.getInstance(context)!=null){
            if (LocalPlaylistHolder.getInstance(context).getItemPlaying()!=null){
                response.putExtra("local_audio",LocalPlaylistHolder.getInstance(context).getItemPlaying());
            } else if (LocalPlaylistHolder.getInstance(context).getLastPlaying()!=null){
                response.putExtra("local_audio",LocalPlaylistHolder.getInstance(context).getLastPlaying());
            }

            response = new Intent("local_audio").putExtra("command", isLoading ? 1 : 0)
                    .putExtra("is_paused",isPaused).putExtra("local_audio",currentAudio).putExtra("is_loading",isLoading);

            sendBroadcast(response);
        }
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        response = new Intent("local_audio").putExtra("command", isLoading ? 1 : 0)
                .putExtra("is_paused",isPaused).putExtra("local_audio",currentAudio).putExtra("is_loading",isLoading);
        sendBroadcast(response);
        return true;
    }

    /**
     * Replaces any running timer with one that fires every 100 ms, starting at once; each tick
     * moves to the main thread, reads the player position and broadcasts command 9 with
     * playing_ms. For example, 12.3 s into a track sends playing_ms 12300.
     */
    private void setDuration(MediaPlayer mediaPlayer) {
        finishTimer();
        timer = new Timer();
        tTask = new TimerTask() {
            @Override
            public void run() {
                // The player is read on the main looper, the thread the service callbacks use,
                // rather than on the Timer's own thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    durIntent = new Intent("local_audio");
                    currentPosition = mediaPlayer.getCurrentPosition();
                    durIntent.putExtra("command", 9).putExtra("playing_ms", currentPosition).putExtra("is_paused",isPaused);
                    sendBroadcast(durIntent);
                });
            }
        };

        timer.schedule(tTask, 0L, 100L);
    }

    /**
     * Replaces the listener that play set (this service) with one that turns the buffered percent
     * into milliseconds of the holder's playing item, or its last item, and broadcasts command 10.
     * For example, getDuration() 240 at 50% gives 240*1000*50/100 = 120000. This is int
     * arithmetic, so it stays exact only while duration*100000 fits in an int.
     */
    private void setBufferPosition() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
                bufferIntent = new Intent("local_audio");
                int buffer_ms;
                if (LocalPlaylistHolder.getInstance(context).getItemPlaying()!=null){
                    buffer_ms = (LocalPlaylistHolder.getInstance(context).getItemPlaying().getDuration()* 1000 * percent) / 100;

                }else if (LocalPlaylistHolder.getInstance(context).getLastPlaying()!=null){
                    buffer_ms = (LocalPlaylistHolder.getInstance(context).getLastPlaying().getDuration()* 1000 * percent) / 100;
                }else{
                    buffer_ms=0;
                }
                bufferIntent.putExtra("command", 10).putExtra("buffer_ms", buffer_ms).putExtra("is_paused",isPaused);
                sendBroadcast(bufferIntent);
            });
        }
    }

    /**
     * Cancelling an already cancelled Timer does nothing, so repeated calls are harmless; a
     * cancelled Timer cannot be scheduled again, which is why setDuration builds a new one.
     */
    private void finishTimer(){
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }


    @Override
    public void onDestroy() {
        // Releases the player first, which also stops the timer, then unregisters the receiver
        // from onCreate and gives up the audio focus.
        Log.e(TAG,"onDestroy");
        releaseMP();
        unregisterReceiver(localAudioReceiver);
        mAudioManager.abandonAudioFocus(this);
        super.onDestroy();

    }

    /**
     * playType tells the missing-file path which way to skip: "next", "prev", or "play" for a
     * direct request, which skips nothing.
     */
    private void play(LocalAudio localAudio,String playType) {
        Uri trackUri = Uri.parse(Util.getInstance(context).getLocalAudioPath(localAudio.getId()));
        boolean exists = isItemExists(trackUri);
        // A missing file is still marked as the playing item, so playNext/playPrevious step on
        // from its position and skip over it; missingSkipped counts the skips in a row, so with
        // no file left the skipping stops after one round. For playType "play" nothing is started.
        if (!exists){
            LocalPlaylistHolder.getInstance(context).setItemPlaying(localAudio);
            if (missingSkipped >= LocalPlaylistHolder.getInstance(context).getPlaylist().size()){
                missingSkipped = 0;
            }else if (playType.equals("next")){
                missingSkipped++;
                playNext();
            }else if (playType.equals("prev")){
                missingSkipped++;
                playPrevious();
            }
        }else{
            missingSkipped = 0;
            this.currentAudio = localAudio;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            playlistHolder = LocalPlaylistHolder.getInstance(context);


            // Command 1 with is_loading true tells listeners that a new track is loading;
            // onPrepared ends this state with command 0.
            this.sendBroadcast(response = new Intent("local_audio")
                    .putExtra("command", 1).putExtra("buffer_ms", 0).putExtra("local_audio", localAudio).putExtra("is_paused", isPaused).putExtra("is_loading", true));
            try {
                // Empties the app cache directory before each track; a failure is only logged.
                File dir = getCacheDir();
                helper.deleteFileDir(dir);
            } catch (Exception e) {
                e.printStackTrace();
            }

            isLoading = true;
            // The static player is reused across tracks; reset returns it to the idle state so
            // that a new data source can be set.
            if (mediaPlayer == null) {
                mediaPlayer = com.pelnotra.android.util.MediaPlayer.getMediaPlayer();
            }
            try {
                mediaPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            int sessionId = mediaPlayer.getAudioSessionId();
            // Saves the player's audio session id under "audio_session_id" for readers of the
            // default preferences.
            sp.edit().putInt("audio_session_id", sessionId).apply();
            try {
                LocalPlaylistHolder.getInstance(context).setItemPlaying(currentAudio);
                mediaPlayer.setDataSource(getApplicationContext(), trackUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            if (mediaPlayer != null) {
                try {
                    // Preparation runs in the background and onPrepared starts playback, so play
                    // returns without waiting for loading.
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (currentAudio!=null){
                showNotification(true,true);
            }
        }
    }

    private boolean isItemExists(Uri uri){
        // Looks up the file path in the media store row's DATA column and checks that the file
        // exists on disk; a null cursor, an empty result or a deleted file all give false, and the
        // cursor is closed on both paths.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                String filePath = cursor.getString(0);
                if(new File(filePath).exists()) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        return false;
    }

    /**
     * The repeat-one path of onCompletion passes isRepeat true: the player pauses without setting
     * isPaused, so the resumeMusic restart that follows is not reported as a user pause. The
     * holder's last item is preferred over its playing item for the broadcast and the
     * notification. While a track is still loading, the player is left untouched.
     */
    public void pauseMusic(boolean isRepeat) {
        playlistHolder = LocalPlaylistHolder.getInstance(context);
        if (playlistHolder!=null){
            LocalAudio lastAudio = playlistHolder.getLastPlaying();
            LocalAudio playingAudio = playlistHolder.getItemPlaying();
            if (lastAudio!=null){
                currentAudio = lastAudio;
            }else{
                if (playingAudio!=null){
                    currentAudio = playingAudio;
                }
            }
            if (mediaPlayer == null) {
                return;
            }
            if (!isLoading) {
                mediaPlayer.pause();
                isPaused = !isRepeat;
                playlistHolder.setPaused();
                isPlayingLocal = false;
                showNotification(false,false);
                sendBroadcast(new Intent("local_audio").putExtra("command", 7).putExtra("local_audio",currentAudio).putExtra("is_paused",isPaused));
            }
        }

    }

    /**
     * With no player, it starts the holder's last item from scratch. Otherwise it restarts the
     * player when paused or not loading, so a track that is still preparing and was never paused
     * is left for onPrepared to start.
     */
    public void resumeMusic() {
        try {
            LocalAudio lastAudio = LocalPlaylistHolder.getInstance(context).getLastPlaying();
            if (lastAudio!=null){
                currentAudio = lastAudio;
            }
            if (mediaPlayer == null) {
                if (lastAudio!=null){
                    play(lastAudio,"play");
                }
            } else if (isPaused || !isLoading) {
                LocalPlaylistHolder.getInstance(context).setItemPlaying(lastAudio);
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                mediaPlayer.start();
                isWorkingLocal = true;
                isPaused = false;
                isPlayingLocal=true;
                showNotification(true,true);
                sendBroadcast(new Intent("local_audio").putExtra("command", 6).putExtra("local_audio",currentAudio).putExtra("is_paused",isPaused));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the player only while it plays, then sends command 2 and marks the holder stopped; the
     * player stays allocated until releaseMP.
     */
    public void stopMusic() {
        if (mediaPlayer == null) {
            return;
        }
        if (isPlayingLocal){
            mediaPlayer.stop();
        }
        sendBroadcast(response = new Intent("local_audio").putExtra("command", 2).putExtra("is_loading", true));
        LocalPlaylistHolder playlistHolder = LocalPlaylistHolder.getInstance(context);
        if (playlistHolder!=null){
            playlistHolder.setStopped();
        }
    }

    /**
     * Deactivating the session stops it from receiving media buttons; the next showNotification
     * sets it active again through updateMediaSession.
     */
    public void dissmissMediaSession(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (m_objMediaSession != null) {
                m_objMediaSession.setActive(false);
            }
        }
    }

    /**
     * The timer is stopped before release because its ticks read the player; setting the field to
     * null makes the next play or resume build a new player.
     */
    public void releaseMP() {
        if (mediaPlayer != null) {
            try {
                finishTimer();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false only for a missing holder or an empty playlist; otherwise it calls play with
     * "next" and returns true. For example, with 5 items, index 2 goes to 3 in order, shuffle
     * picks any index from 0 to 4 (possibly the same one), and index 4 wraps to 0 even in shuffle
     * mode.
     */
    public boolean playNext() {
        playlistHolder =LocalPlaylistHolder.getInstance(context);
        if (playlistHolder==null || playlistHolder.getPlaylist().size()==0){
            return false;
        }else{
            currentPlaying = playlistHolder.getCurrentPlaying();
            Log.d(TAG,currentPlaying+", "+playlistHolder.getPlaylist().size());
            if (currentPlaying+1 < playlistHolder.getPlaylist().size()){
                int nextPlaying = currentPlaying;
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                int shuffleState = sp.getInt("shuffle_state",0);
                if (shuffleState==1){
                    nextPlaying = new Random().nextInt(playlistHolder.getPlaylist().size());
                    nextAudio = playlistHolder.getPlaylist().get(nextPlaying);
                }else if (shuffleState==0){
                    nextPlaying++;
                    nextAudio = playlistHolder.getPlaylist().get(nextPlaying);
                }
            }else{
                nextAudio = playlistHolder.getPlaylist().get(0);
            }
            play(nextAudio, "next");
            return true;
        }
    }

    /**
     * Seeks to a position in milliseconds; nothing happens when no player exists.
     */
    public void playHere(int position) {
        if (mediaPlayer!=null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * More than 3 s into a track, it restarts the track and returns false instead of changing
     * track, judged by the timer's cached position. Otherwise, with 5 items, index 3 goes to 2 and
     * shuffle picks any index. Index 0 wraps to the last item (4), and so does an index beyond the
     * list size.
     */
    public boolean playPrevious() {
        if (getCurrentPosition() > 3000) {
            mediaPlayer.seekTo(0);
            return false;
        }

        playlistHolder =LocalPlaylistHolder.getInstance(context);
        if (playlistHolder==null || playlistHolder.getPlaylist().size()==0){
            return false;
        }else{
            currentPlaying = playlistHolder.getCurrentPlaying();
            if (currentPlaying-1 < 0 || currentPlaying > playlistHolder.getPlaylist().size()){
                prevAudio = playlistHolder.getPlaylist().get(playlistHolder.getPlaylist().size()-1);
            }else{
                int prevPlaying = currentPlaying;
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                int shuffleState = sp.getInt("shuffle_state",0);
                if (shuffleState==1){
                    prevPlaying = new Random().nextInt(playlistHolder.getPlaylist().size());
                    prevAudio = playlistHolder.getPlaylist().get(prevPlaying);
                }else if (shuffleState==0){
                    prevPlaying--;
                    prevAudio = playlistHolder.getPlaylist().get(prevPlaying);
                }
            }
            play(prevAudio, "prev");
            return true;
        }
    }

    /**
     * Returns the value cached by the timer, not a fresh query of the player.
     */
    public synchronized int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Builds the player notification and hands it to LoadImageAsync, which adds the cover and
     * posts it; there, isOngoing decides whether the service enters or leaves the foreground. The
     * tap intent opens PlayerActivity above MainActivity and is built on the first call; it is
     * rebuilt only when icon, notifIntent or result is null. The delete intent broadcasts
     * "dismiss" to the receiver registered in onCreate.
     */
    private void showNotification(boolean isPlaying, boolean isOngoing) {
        if (icon == null || notifIntent == null || result== null) {
            notifIntent = new Intent(this, PlayerActivity.class);
            notifIntent.setAction("local_player");
            tStackBuilder = TaskStackBuilder.create(this);

            tStackBuilder.addParentStack(MainActivity.class);


            tStackBuilder.addNextIntent(notifIntent);

            result = tStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (helper==null){
            helper = Helper.getInstance(this);
        }

        // The default art is set first, so the notification has a large icon even when no cover is
        // found.
        icon = helper.getBitmapFromVectorDrawable(R.drawable.ic_def_audio);

        final String CHANNEL_ID = "channel_player";
        Intent intent = new Intent("dismiss");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Before Android O, low priority is set on the builder; from O the same low level comes
        // from the channel, which is registered on each call under the same id.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
            builder = new Notification.Builder(this).setContentIntent(result)
                    .setSmallIcon(R.drawable.ic_note).setOngoing(isOngoing)
                    .setLargeIcon(icon).setDeleteIntent(pendingIntent)
                    .setContentTitle((currentAudio==null? playlistHolder.getItemPlaying() :currentAudio).getTitle())
                    .setContentText((currentAudio==null? playlistHolder.getItemPlaying() : currentAudio).getArtist())
                    .addAction(R.drawable.ic_notif_prev, "prevAudio", retreivePlaybackAction(3))
                    .addAction(isPlaying ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play, isPlaying ? "pause" : "play", retreivePlaybackAction(1))
                    .addAction(R.drawable.ic_notif_next, "nextAudio", retreivePlaybackAction(2));
            builder.setPriority(Notification.PRIORITY_LOW);
        }else{

            mChannel = new NotificationChannel(CHANNEL_ID, Constant.NOTIFICATION_CHANNEL_PLAYER_NAME, NotificationManager.IMPORTANCE_LOW);
            builder = new Notification.Builder(this).setContentIntent(result)
                    .setSmallIcon(R.drawable.ic_note).setOngoing(isOngoing)
                    .setLargeIcon(icon).setDeleteIntent(pendingIntent)
                    .setContentTitle((currentAudio==null? playlistHolder.getItemPlaying() :currentAudio).getTitle())
                    .setContentText((currentAudio==null? playlistHolder.getItemPlaying() : currentAudio).getArtist())
                    .addAction(R.drawable.ic_notif_prev, "prevAudio", retreivePlaybackAction(3))
                    .addAction(isPlaying ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play, isPlaying ? "pause" : "play", retreivePlaybackAction(1))
                    .addAction(R.drawable.ic_notif_next, "nextAudio", retreivePlaybackAction(2))
                    .setChannelId(CHANNEL_ID);

            if (mNotificationManager!=null){
                mNotificationManager.createNotificationChannel(mChannel);
            }

            builder.setColorized(true);
        }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setShowWhen(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
                // Shows all three actions in compact view, by the order they were added: 0 is
                // previous, 1 is play or pause, 2 is next.
                mediaStyle.setShowActionsInCompactView(0,1,2);
                // The session token is needed just below, so the session is made first if it is
                // missing.
                if (m_objMediaSession==null){
                    initMediaSessions();
                }
                mediaStyle.setMediaSession(m_objMediaSession.getSessionToken());
                builder.setStyle(mediaStyle);
            }

            updateMediaSession(isPlaying);


            // Runs on the thread pool, so it does not wait behind other AsyncTasks on the serial
            // executor; the constructor still reads the cover bitmap on the calling thread.
            new LoadImageAsync(currentAudio, isOngoing).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Maps 1 to "play", 2 to "next" and 3 to "prev", each an explicit intent to this service with
     * its own request code. These arrive in onStartCommand without extras and are routed by
     * action; any other number returns null.
     */
    private PendingIntent retreivePlaybackAction(final int which) {
        ComponentName service = new ComponentName(this, LocalAudioService.class);
        Intent intent;
        switch (which) {

            case 1:
                // Play and pause
                intent = new Intent("play");
                intent.setComponent(service);
                return PendingIntent.getService(this, which, intent, 0);

            case 2:
                // Skip tracks
                intent = new Intent("next");
                intent.setComponent(service);
                return PendingIntent.getService(this, which, intent, 0);

            case 3:
                intent = new Intent("prev");
                intent.setComponent(service);
                return PendingIntent.getService(this, which, intent, 0);

            default:
                break;
        }
        return null;
    }

    /**
     * The constructor and onPreExecute run on the calling thread, doInBackground on the pool, and
     * onPostExecute on the main thread, where the shared builder is built and posted as
     * notification 102.
     */
    private class LoadImageAsync extends AsyncTask {
        private boolean isOngoing;

        public LoadImageAsync(LocalAudio audio, boolean isOngoing) {
            this.isOngoing = isOngoing;
            if (audio != null) {
                newCover = Util.getSongArtBitmap(context, audio.getId());
            }
        }

        private Bitmap newCover;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // lastCover keeps the last cover found; a new one replaces it only when it differs,
            // and a track without art leaves the previous cover stored.
            if (lastCover == null) {
                if (newCover != null) {
                    lastCover = newCover;
                }
            }
            if (lastCover != null && newCover != null) {
                if (!lastCover.equals(newCover)) {
                    lastCover = newCover;
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            if (currentAudio == null) {
                return null;
            }

            // The art is looked up again for the current currentAudio, which can differ from the
            // audio given to the constructor; without art, the default icon is used.
            if (Util.getSongArtBitmap(context, currentAudio.getId())==null){
                builder.setLargeIcon(icon);
            }else{
                try {
                    builder.setLargeIcon(lastCover);
                }catch (Exception e){
                    builder.setLargeIcon(icon);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            notif = builder.build();
            mNotificationManager.notify(102, notif);
            // An ongoing notification puts the service in the foreground under the same id 102;
            // otherwise stopForeground(false) leaves the foreground but keeps the notification
            // shown, and because it is not ongoing it can be swiped away.
            if (isOngoing) {
                startForeground(102, notif);
            } else {

                stopForeground(false);
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }


    /**
     * Returned by onBind, so bound clients call this running instance directly.
     */
    public class MusicServiceBinder extends Binder {
        public LocalAudioService getService() {
            return LocalAudioService.this;
        }
    }

    public static boolean isServiceRunning(){
        return isServiceRunning;
    }

    public static synchronized boolean isPlayingLocal() {
        return isPlayingLocal;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Order: take the focus, start playback, start the position timer, mark the service
        // working, then attach buffering updates before announcing command 0.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
        setDuration(mediaPlayer);
        setPlaying(true);
        this.setBufferPosition();
        isPlayingLocal = true;
        // Clearing isLoading here lets pauseMusic act on the player again.
        isLoading = false;
        isPaused = false;
        response = new Intent("local_audio").putExtra("command", 0).putExtra("is_paused",isPaused).putExtra("local_audio",currentAudio);
        sendBroadcast(response);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playlistHolder = LocalPlaylistHolder.getInstance(context);
        int timerCount = pref.getInt("timer_count",-1);
        int repeatState = PreferenceManager.getDefaultSharedPreferences(context).getInt("repeat_state", -1);
        LocalAudio itemPlaying = playlistHolder.getItemPlaying();
        // This is the last element of the playlist, not the holder's last played item. With an
        // empty playlist the item playing counts as the last one.
        LocalAudio lastItem = playlistHolder.getPlaylist().isEmpty() ? itemPlaying : playlistHolder.getPlaylist().get(playlistHolder.getPlaylist().size()-1);

        // timer_count counts the tracks left before stopping, and -1 means off. For example, 2
        // becomes 1 and playback goes on; at the next completion it becomes 0, so the player
        // pauses and rewinds, and the counter goes back to -1.
        if (timerCount>0){
            timerCount = timerCount-1;
            pref.edit().putInt("timer_count",timerCount).apply();
            if (pref.getInt("timer_count",-1)==0){
                Log.e(TAG,"pauseMusic() called from 5");
                pauseMusic(false);
                mediaPlayer.seekTo(0);
                this.pref.edit().putInt("timer_count",-1).apply();
                return;
            }
        }
        if (repeatState==1){
            if (itemPlaying!=null){
                Log.e(TAG,"pauseMusic() called from 6");
                // Pausing with isRepeat true, rewinding and resuming restarts the same track
                // without flagging a user pause.
                pauseMusic(true);
                mediaPlayer.seekTo(0);
                resumeMusic();
            }
        }else{
            if (repeatState==-1){
                // The match is by getLine(), so reaching the playlist's last item by any route,
                // shuffle included, ends playback there and rewinds it.
                if (itemPlaying!=null && itemPlaying.getLine()==lastItem.getLine()){
                    Log.e(TAG,"pauseMusic() called from 7");
                    pauseMusic(false);
                    mediaPlayer.seekTo(0);
                }else{
                    playNext();
                }
            }else{
                if (repeatState==0){
                    playNext();
                }
            }
        }
    }

    private void initMediaSessions() {
        // Its callbacks route to resumeMusic, pauseMusic, playNext and playPrevious, the same
        // methods the notification buttons reach through onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                m_objMediaSessionManager = ((MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE));

                m_objMediaSession = new MediaSession(getApplicationContext(), "sample session");
                m_objMediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS |
                        MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);

                MediaMetadata.Builder metaDataBuilder = new MediaMetadata.Builder();

                // A command without audio (pause, resume) leaves currentAudio null; the title and
                // artist then wait for updateMediaSession. An exception anywhere in the setup is
                // caught by the outer catch.
                if (currentAudio != null) {
                    metaDataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, currentAudio.getTitle());
                    metaDataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, currentAudio.getArtist());
                }

                icon = helper.getBitmapFromVectorDrawable(R.drawable.ic_def_audio);
                metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,icon);

                m_objMediaSession.setMetadata(metaDataBuilder.build());


                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

                stateBuilder.setActions(
                        PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                                PlaybackState.ACTION_PLAY_PAUSE
                                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                );
                try {
                    if (mediaPlayer != null) {
                        // The position is unknown, at normal speed 1. The state is set only when
                        // a player exists.
                        stateBuilder.setState(isPlayingLocal ?
                                        PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                                PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                m_objMediaSession.setPlaybackState(stateBuilder.build());
                m_objMediaSession.setActive(true);

                m_objMediaSession.setCallback(new MediaSession.Callback() {
                    @Override
                    public void onPlay() {
                        super.onPlay();
                        try {
                            resumeMusic();
                        }catch (Exception e){
                            //no need to handle;
                        }
                    }

                    @Override
                    public void onPause() {
                        super.onPause();
                        try {
                            Log.e(TAG,"pauseMusic() called from 8");
                            pauseMusic(false);
                        }catch (Exception e){
                            //no need to handle;
                        }
                    }

                    @Override
                    public void onSkipToNext() {
                        super.onSkipToNext();
                        try {
                            // new Handler() uses the calling thread's looper; after 100 ms it sets
                            // the holder's playing item to currentAudio, so the next index is
                            // counted from that track.
                            new Handler().postDelayed(() -> {
                                LocalPlaylistHolder.getInstance(context).setItemPlaying(currentAudio);
                                playNext();
                            },100);
                        }catch (Exception e){
                            //no need to handle;
                        }
                    }

                    @Override
                    public void onSkipToPrevious() {
                        super.onSkipToPrevious();
                        try {
                            new Handler().postDelayed(() -> {
                                LocalPlaylistHolder.getInstance(context).setItemPlaying(currentAudio);
                                playPrevious();
                            },100);
                        }catch (Exception e){
                            //no need to handle;
                        }
                    }

                    @Override
                    public void onStop() {
                        super.onStop();
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Refreshes the metadata and state on every notification update and assumes the session
     * exists, which showNotification ensures before calling it. The state follows the isPlaying
     * argument rather than isPlayingLocal, and the art is always the default icon, not the cover.
     */
    void updateMediaSession(boolean isPlaying) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            m_objMediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS |
                    MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);

            MediaMetadata.Builder metaDataBuilder = new MediaMetadata.Builder();

            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, (currentAudio == null ? playlistHolder.getItemPlaying() : currentAudio).getTitle());

            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, (currentAudio == null ? playlistHolder.getItemPlaying() : currentAudio).getArtist());

            icon = helper.getBitmapFromVectorDrawable(R.drawable.ic_def_audio);
            metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, icon);

            m_objMediaSession.setMetadata(metaDataBuilder.build());


            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

            stateBuilder.setActions(
                    PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
            );
            try {
                if (mediaPlayer != null) {
                    stateBuilder.setState(isPlaying ?
                                    PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            m_objMediaSession.setPlaybackState(stateBuilder.build());
            m_objMediaSession.setActive(true);

        }
    }
}
