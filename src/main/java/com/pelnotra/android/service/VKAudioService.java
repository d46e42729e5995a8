/*
 * Runs VK audio playback as an Android foreground service. Callers send start intents with a
 * numeric "command" extra, and notification buttons send bare actions; onStartCommand routes both
 * to play, pause, resume or stop. playMusic gets a stream URL through Api when the track has none,
 * play() picks a cached file or that URL and prepares asynchronously, and onPrepared starts
 * playback, the position timer and the buffer reports. State is shared through static fields (the
 * player, the context, the isWorkingVK and isPlayingVK flags) and the VKPlaylistHolder singleton,
 * which tracks the playlist and the current and last items. Each change goes out as a "vk_audio"
 * broadcast with a command code and is mirrored in a media-style notification and a MediaSession;
 * onCompletion picks what follows from the repeat and sleep-count preferences.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.pelnotra.android.R;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.activity.PlayerActivity;
import com.pelnotra.android.api.Api;
import com.pelnotra.android.constant.Constant;
import com.pelnotra.android.db.DBContext;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.holder.VKPlaylistHolder;
import com.pelnotra.android.listener.OnAudioUrlUpdateListener;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.receiver.VKAudioReceiver;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service is its own player and focus listener, so play() and requestAudioFocus can register
 * this instance directly.
 */
public class VKAudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = VKAudioService.class.getSimpleName();
    // MediaSession
    private MediaSessionManager m_objMediaSessionManager;
    /**
     * Created lazily by initMediaSessions; on Lollipop and later, showNotification and
     * updateMediaSession both use it.
     */
    private MediaSession m_objMediaSession;
    /**
     * Set true by a user pause (pauseMusic with false) and cleared by resume and onPrepared;
     * together with the playlist's last line it decides whether command 3 resumes or restarts.
     */
    private boolean isPaused = false;
    /**
     * True from play() until onPrepared. While it is set, pauses are ignored and the timer reports
     * position 0.
     */
    private boolean isLoading = false;
    /**
     * Static, so it is shared by every instance; releaseMP nulls it and play() creates it again on
     * demand.
     */
    private static MediaPlayer mediaPlayer;
    private Intent bufferIntent;
    private Intent durIntent;
    private Binder mBinder = new MusicServiceBinder();
    /**
     * The helper methods set it only while it is null; each onStartCommand then overwrites it with
     * the running service.
     */
    private static Context context;
    private PendingIntent result;
    private TaskStackBuilder tStackBuilder;

    /**
     * Made with new by getInstance rather than started by the system; callers use it for the
     * helper methods, which only send intents and change static flags.
     */
    private static VKAudioService musicService;

    private int index = 0;
    /**
     * Remembers that the last focus loss paused playback, so only that pause is undone when focus
     * returns.
     */
    private boolean pausedByFocusLoss = false;
    /**
     * Marks this service as the active player; the helper methods clear the same flag on
     * LocalAudioService through its setPlaying.
     */
    private static boolean isWorkingVK = false;
    /**
     * True between a start or resume and the next pause.
     */
    private static boolean isPlayingVK = false;
    /**
     * Set by each onStartCommand and cleared only by command 2.
     */
    private static boolean isServiceRunning;

    // notification
    private Notification.Builder builder;
    private Intent notifIntent;
    private NotificationManager mNotificationManager;
    private NotificationChannel mChannel;
    private Notification notif;

    private Helper helper;
    private VKHelper vkHelper;
    /**
     * The "command" extra of the last start intent, or -1 when it is absent.
     */
    private int event;
    private Intent response;

    /**
     * The track shown in notifications and broadcasts. Each intent with extras replaces it (null
     * when no track is sent); play() and pauseMusic also set it.
     */
    private VKAudio currentAudio;

    private VKAudio next;
    private VKAudio prev;

    private int currentPlaying;
    private Bitmap icon;

    // ui and updating
    private Timer timer;
    private TimerTask tTask;
    /**
     * Sampled by the timer every 100 ms; playPrevious uses it for its three-second rule.
     */
    private int currentPosition = 0;
    /**
     * URL of the cover that LoadImageAsync downloads for the notification's large icon.
     */
    private String lastCover = null;
    private Bitmap lastCoverBmp;
    private VKAudioReceiver vkAudioReceiver;
    private AudioManager mAudioManager;
    private SharedPreferences pref;
    private VKPlaylistHolder vkPlaylistHolder;

    /**
     * Focus codes of zero or below are losses (permanent, transient and duck), and all of them
     * pause; positive codes are gains.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            if (focusChange <= 0) {
                if (isWorkingVkService() && isPlayingVK) {
                    // Passing false marks isPaused, so resumeMusic passes its check when focus
                    // comes back.
                    pauseMusic(false);
                    pausedByFocusLoss = true;
                } else {
                    pausedByFocusLoss = false;
                }
            } else {
                // A loss that arrives while already paused clears pausedByFocusLoss, so the
                // matching gain leaves playback paused.
                if (isWorkingVkService() && !isPlayingVK && pausedByFocusLoss) {
                    resumeMusic();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the shared instance lazily; it does not wait for the system to create the service.
     */
    public static VKAudioService getInstance() {
        if (musicService == null) {
            musicService = new VKAudioService();
        }
        return musicService;
    }

    /**
     * Clearing the flag also cancels the position timer, so command 9 broadcasts stop.
     */
    public void setPlaying(boolean working) {
        if (!working) {
            finishTimer();
        }

        isWorkingVK = working;
    }

    public boolean isWorkingVkService() {
        return isWorkingVK;
    }

    /**
     * Sends command 3 with the track. On Android O and later it uses startForegroundService, which
     * obliges the service to call startForeground soon; onStartCommand does that through
     * showNotification because the intent carries a track.
     */
    public void startAudioService(Context mContext, VKAudio musicItem) {
        if (context == null) {
            context = mContext;
        }

        Intent intent = new Intent(mContext, VKAudioService.class);
        intent.putExtra("command", 3);
        intent.putExtra("vk_audio", musicItem);
        intent.setAction("start_action");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        } else {
            mContext.getApplicationContext().startService(intent);
        }

        // Tells the local player it no longer counts as playing, so the two services do not both
        // claim playback.
        LocalAudioService.getInstance().setPlaying(false);
        isWorkingVK = true;
    }

    public void pauseAudioService(Context mContext) {
        if (context == null) {
            context = mContext;
        }

        Intent intent = new Intent(mContext, VKAudioService.class);
        intent.putExtra("command", 7);
        intent.setAction("pause_action");

        // A plain start: the pause path never calls startForeground, which a foreground start
        // would require. Callers pause from a screen or while the service plays in the foreground.
        mContext.getApplicationContext().startService(intent);

        LocalAudioService.getInstance().setPlaying(false);
        isWorkingVK = true;
    }

    /**
     * stopService leads to onDestroy, which releases the player, unregisters the receiver and
     * gives up focus.
     */
    public void dismissAudioService(Context mContext) {
        Intent intent = new Intent(mContext, VKAudioService.class);
        mContext.getApplicationContext().stopService(intent);
    }

    /**
     * Command 6 carries no track, so onStartCommand skips its early notification; startForeground
     * is then reached through resumeMusic or play, which both call showNotification with isOngoing
     * true.
     */
    public void resumeAudioService(Context mContext) {
        if (context == null) {
            context = mContext;
        }

        Intent intent = new Intent(mContext, VKAudioService.class);
        intent.putExtra("command", 6);
        intent.setAction("resume_action");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(mContext, intent);
        } else {
            mContext.getApplicationContext().startService(intent);
        }

        LocalAudioService.getInstance().setPlaying(false);
        isWorkingVK = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper singletons are fetched only when a helper method set the static context
        // before the system created the service.
        if (vkHelper == null && context != null) {
            vkHelper = VKHelper.getInstance(context);
        }

        if (helper == null && context != null) {
            helper = Helper.getInstance(context);
        }

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        vkAudioReceiver = new VKAudioReceiver();

        IntentFilter filter = new IntentFilter();
        // "dismiss" is the notification's delete intent, sent when the user swipes it away.
        filter.addAction("dismiss");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName mEventReceiver = new ComponentName(this, VKAudioReceiver.class);
        if (audioManager != null) {
            // Routes hardware media buttons to VKAudioReceiver.
            audioManager.registerMediaButtonEventReceiver(mEventReceiver);
        }

        registerReceiver(vkAudioReceiver, filter);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            // Focus is requested at creation and again each time playback starts or resumes (a
            // permanent loss does not give it back), and abandoned in onDestroy.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Two intent shapes arrive. Intents from the helper methods carry extras with a command code;
     * the notification buttons send explicit intents with only an action ("prev", "play", "next")
     * and no extras. START_NOT_STICKY keeps the system from restarting the service with a null
     * intent after a kill.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceRunning = true;
        context = this;

        if (intent != null) {
            if (intent.getExtras() != null) {
                try {
                    event = intent.getIntExtra("command", -1);
                    currentAudio = intent.getParcelableExtra("vk_audio");

                    if (currentAudio != null) {
                        // showNotification calls startForeground at once, which a service
                        // started with startForegroundService must reach shortly after starting.
                        showNotification(true, true);
                    }

                    if (m_objMediaSessionManager == null) {
                        initMediaSessions();
                    }

                    if (event == 3) {
                        // Resumes only when the user paused and the requested track has the same
                        // line as the last one playing. For example, tapping the paused track
                        // again continues it, while any other track starts fresh through
                        // playMusic.
                        if (isPaused && currentAudio.getLine() == VKPlaylistHolder.getInstance(context).getLastPlaying().getLine()) {
                            resumeMusic();
                        } else {
                            playMusic(currentAudio, "play");
                        }
                    } else if (event == 2) {
                        killMusicService();
                    } else if (event == 7) {
                        // A pause only acts on a player that is really playing, so repeated pause
                        // commands change nothing.
                        if (mediaPlayer != null && isPlayingVK) {
                            pauseMusic(false);
                        }
                    } else if (event == 6) {
                        resumeMusic();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("prev")) {
                        playPrevious();
                    } else if (intent.getAction().equals("play")) {
                        // The single notification button toggles between pause and resume by the
                        // current playing flag.
                        if (mediaPlayer != null && isPlayingVK) {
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

    /**
     * Pauses and removes the notification but keeps the player and the service; onDestroy releases
     * them.
     */
    private void killMusicService() {
        isServiceRunning = false;
        builder = null;
        pauseMusic(false);
        stopForeground(true);
    }

    /**
     * Sends bound UIs a snapshot at once: command 1 while loading, else 0, plus the pause flag and
     * a track. The track is taken from the holder's item playing, then its last playing, then
     * currentAudio.
     */
    @Override
    public IBinder onBind(Intent intent) {

        if (VKPlaylistHolder.getInstance(context) != null) {
            response = new Intent("vk_audio")
                    .putExtra("command", isLoading ? 1 : 0).putExtra("vk_audio", currentAudio)
                    .putExtra("is_paused", isPaused);

            if (VKPlaylistHolder.getInstance(context).getItemPlaying() != null) {
                response.putExtra("vk_audio", VKPlaylistHolder.getInstance(context).getItemPlaying());
            } else if (VKPlaylistHolder.getInstance(context).getLastPlaying() != null) {
                response.putExtra("vk_audio", VKPlaylistHolder.
                        getInstance(context).getLastPlaying());
            }
            sendBroadcast(response);
        }

        return mBinder;
    }

    /**
     * Same snapshot as onBind, with an added is_loading flag.
     */
    @Override
    public void onRebind(Intent intent) {

        if (VKPlaylistHolder.getInstance(context) != null) {
            response = new Intent("vk_audio")
                    .putExtra("command", isLoading ? 1 : 0).putExtra("is_paused", isPaused)
                    .putExtra("vk_audio", currentAudio)
                    .putExtra("is_loading", isLoading);

            if (VKPlaylistHolder.getInstance(context).getItemPlaying() != null) {
                response.putExtra("vk_audio", VKPlaylistHolder.getInstance(context).getItemPlaying());
            } else if (VKPlaylistHolder.getInstance(context).getLastPlaying() != null) {
                response.putExtra("vk_audio", VKPlaylistHolder.getInstance(context).getLastPlaying());
            }

            sendBroadcast(response);
        }

        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        //send broadcast for update UI
        response = new Intent("vk_audio")
                .putExtra("command", isLoading ? 1 : 0).putExtra("is_paused", isPaused).putExtra("vk_audio", currentAudio)
                .putExtra("is_loading", isLoading);

        sendBroadcast(response);
        // Returning true makes the system call onRebind instead of onBind on the next bind.
        return true;
    }

    /**
     * broadcast the current playing position every 100 ms
     */
    private void setDuration(MediaPlayer player) {
        // The old timer is cancelled first so two timers never broadcast together; a cancelled
        // Timer cannot be scheduled again, so a new one is made.
        finishTimer();
        timer = new Timer();
        tTask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the timer's own thread; posting moves the player read and the
                // broadcast onto the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    durIntent = new Intent("vk_audio");
                    // Reports 0 while loading because the player is being reset and prepared.
                    currentPosition = isLoading ? 0 : player.getCurrentPosition();
                    durIntent.putExtra("command", 9).putExtra("playing_ms", currentPosition)
                            .putExtra("is_paused", isPaused);
                    sendBroadcast(durIntent);
                });
            }
        };
        timer.schedule(tTask, 0, 100);
    }

    /**
     * set buffer position
     */
    private void setBufferPosition() {
        if (mediaPlayer != null) {
            // Replaces the empty listener set in play(). The percent is turned into milliseconds
            // from the track's duration string in seconds; for example "200" at 50 percent gives
            // 200 * 1000 * 50 / 100 = 100000 ms. A duration that cannot be parsed throws inside
            // the try, and nothing is broadcast.
            mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
                bufferIntent = new Intent("vk_audio");
                int bufferValue = 0;
                try {
                    if (VKPlaylistHolder.getInstance(context).getItemPlaying() != null) {
                        bufferValue = Integer.parseInt(VKPlaylistHolder.
                                getInstance(context).getItemPlaying().getDuration()) * 1000 * percent / 100;
                    } else if (VKPlaylistHolder.getInstance(context).getLastPlaying() != null) {
                        bufferValue = Integer.parseInt(VKPlaylistHolder.
                                getInstance(context).getLastPlaying().getDuration()) * 1000 * percent / 100;
                    }
                    bufferIntent.putExtra("command", 10)
                            .putExtra("buffer_ms", bufferValue).putExtra("is_paused", isPaused);

                    sendBroadcast(bufferIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        }
    }

    /**
     * finish timer
     */
    private void finishTimer() {
        if (timer != null) {
            // cancel stops later runs and purge drops the cancelled task; the field is kept, so
            // extra calls do no harm.
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Releasing the player also stops the timer, so no task reads the player after it is
        // freed. The receiver registered in onCreate is then removed and focus is abandoned.
        releaseMP();
        unregisterReceiver(vkAudioReceiver);
        mAudioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    /**
     * The entry point for any track. The action tells which way to skip past a track that cannot
     * play; with "play" such a track is simply not played.
     */
    public void playMusic(VKAudio item, String action) {
        Log.e(TAG, "playMusic: " + item.getUri());
        // block item
        if (item.isBlock()) {
            // A blocked track is marked as playing first, so the skip continues from its place in
            // the playlist.
            VKPlaylistHolder.getInstance(context).setItemPlaying(item);
            if (action.equals("next")) {
                playNext();
            } else if (action.equals("prev")) {
                playPrevious();
            }
            return;
        }

        if (item.getUrl() != null && item.getUrl().startsWith("https://")) {
            // url already known
            play(item);
        } else {
            // request the url first
            Api.getInstance(VKAudioService.this).getAudioData(item, pref.getString("access_token", "000"), new OnAudioUrlUpdateListener() {
                @Override
                public void onSuccess(VKAudio musicItem) {
                    play(musicItem);
                }

                @Override
                public void onFailed() {
                    if (action.equals("next")) {
                        VKPlaylistHolder.getInstance(context).setItemPlaying(item);
                        playNext();
                    } else if (action.equals("prev")) {
                        VKPlaylistHolder.getInstance(context).setItemPlaying(item);
                        playPrevious();
                    }
                }
            });
        }
    }

    /**
     * Marks the track current, may queue it for caching, broadcasts command 1 (loading), clears
     * the cache directory, resets the player, picks a source and starts async preparation;
     * onPrepared finishes the start.
     */
    private void play(VKAudio musicItem) {
        currentAudio = musicItem;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The categories are stored as a list turned into text and default to an empty list.
        // Sections 2, 3 and 4 map to "0", "1" and "2"; for example "[0, 2]" caches sections 2 and
        // 4.
        String categories = pref.getString("auto_cache_categories", Arrays.toString(new Integer[]{}));

        if (categories != null) {
            if (musicItem.getSection() == 2 && categories.contains("0")) {
                cacheAudio(musicItem, pref);
            } else if (musicItem.getSection() == 3 && categories.contains("1")) {
                cacheAudio(musicItem, pref);
            } else if (musicItem.getSection() == 4 && categories.contains("2")) {
                cacheAudio(musicItem, pref);
            }
        }
        this.vkPlaylistHolder = VKPlaylistHolder.getInstance(context);
        response = new Intent("vk_audio")
                .putExtra("command", 1).putExtra("buffer_ms", 0)
                .putExtra("vk_audio", currentAudio).putExtra("is_paused", isPaused)
                .putExtra("is_loading", true);
        //send broadcast for update UI
        sendBroadcast(response);

        try {
            File cacheFile = getCacheDir();
            helper.deleteFileDir(cacheFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set before the reset so the timer reports 0 and pauses are ignored until onPrepared.
        isLoading = true;
        if (mediaPlayer == null) {
            // Fully qualified because a helper class shares the MediaPlayer name; the stream type
            // is set once, when the player is created.
            mediaPlayer = com.pelnotra.android.util.MediaPlayer.getMediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        try {
            // reset brings the player back to idle, which setDataSource needs, including after a
            // stop or a completed track.
            mediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int audioSessionId = mediaPlayer.getAudioSessionId();
        // The player's audio session id is saved under audio_session_id on every play.
        pref.edit().putInt("audio_session_id", audioSessionId).apply();

        if (currentAudio != null) {
            try {
                VKPlaylistHolder.getInstance(context).setItemPlaying(currentAudio);
                File cacheMusicP;

                // The cached file lives in a fixed hidden folder under the removable card path
                // when use_sd_card is set, else under external storage, then in the track's cache
                // folder and cache name.
                if (pref.getBoolean("use_sd_card", false)) {
                    cacheMusicP = new File(helper.getRemovableSdCardPath()
                            + "/.Minton Music/" + currentAudio.getCacheFolder() + "/" + currentAudio.getCacheName());
                } else {
                    cacheMusicP =
                            new File(Environment.getExternalStorageDirectory().toString() + "/.Minton Music/"
                                    + currentAudio.getCacheFolder() + "/" + currentAudio.getCacheName());
                }

                // A cached file is always played before the network copy.
                if (cacheMusicP.exists()) {
                    // cached music
                    Log.e(TAG, "play cache music");
                    mediaPlayer.setDataSource(cacheMusicP.getAbsolutePath());
                } else {
                    // new music from stream
                    Log.e(TAG, "play network music");
                    // Without network or a URL only a toast is shown, and no data source is set
                    // for prepareAsync.
                    if (vkHelper.isNetworkReady() && currentAudio.getUrl() != null) {
                        mediaPlayer.setDataSource(currentAudio.getUrl());
                    } else {
                        Toast.makeText(context,
                                context.getResources().getString(R.string.msj_no_internet_connection),
                                Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Listeners are set again on each play because the player is a shared static object.
        mediaPlayer.setOnPreparedListener(VKAudioService.this);
        mediaPlayer.setOnCompletionListener(VKAudioService.this);
        mediaPlayer.setOnErrorListener(VKAudioService.this);
        mediaPlayer.setOnBufferingUpdateListener(VKAudioService.this);

        // A partial wake lock keeps the CPU awake while the player plays with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        if (mediaPlayer != null) {
            try {
                // Returns at once; onPrepared or onError follows later.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (currentAudio != null) {
            // Refreshes the notification shown earlier in onStartCommand with the track that is
            // now current.
            showNotification(true, true);
        }
    }

    private void cacheAudio(VKAudio musicItem, SharedPreferences pref) {
        // Built on every call with main-thread queries allowed, because this runs on the main
        // thread.
        final DBContext db = Room.databaseBuilder(this,
                DBContext.class, "frogo_player").fallbackToDestructiveMigration().allowMainThreadQueries().build();

        boolean isNotNeedCache = SQLite.getInstance(this).checkItemExists(musicItem);
        // The action is set before the lookup because getId keys on it.
        musicItem.setAction(getResources().getString(R.string.txt_cache));

        // Queues a download only when neither the Room table (under the cache action) nor SQLite
        // already has the track; each queued track raises total_caching_count by one.
        if (db.dbActions().getId(musicItem.getId(), musicItem.getOwnerId(), musicItem.getAction()) == null
                && !isNotNeedCache) {
            if (vkHelper.isNetworkReady()) {
                int total = pref.getInt("total_caching_count", 0);
                total++;
                pref.edit().putInt("total_caching_count", total).apply();
                db.dbActions().addDownloadAudio(musicItem);
                vkHelper.checkPermissionsForStartDownService(this, true, true);
            } else {
                Toast.makeText(this, getResources()
                        .getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // pause music
    public void pauseMusic(boolean isRepeat) {
        // currentAudio is refreshed from the holder even when nothing is paused, preferring the
        // last playing item.
        this.vkPlaylistHolder = VKPlaylistHolder.getInstance(context);

        if (vkPlaylistHolder != null) {
            VKAudio lastPlaying = vkPlaylistHolder.getLastPlaying();
            VKAudio itemPlaying = vkPlaylistHolder.getItemPlaying();

            if (lastPlaying != null) {
                currentAudio = lastPlaying;
            } else if (itemPlaying != null) {
                currentAudio = itemPlaying;
            }
            if (mediaPlayer == null) {
                return;
            }

            // A track still preparing cannot be paused, so the call then only updates
            // currentAudio.
            if (!isLoading) {
                mediaPlayer.pause();
                // With isRepeat true the pause does not mark isPaused, so a later command 3
                // for the same track restarts it instead of resuming.
                isPaused = !isRepeat;
                vkPlaylistHolder.setPaused();
                isPlayingVK = false;

                // The paused notification is not ongoing, so LoadImageAsync leaves foreground but
                // keeps the notification visible.
                showNotification(false, false);
                sendBroadcast(new Intent("vk_audio")
                        .putExtra("command", 7).putExtra("vk_audio", currentAudio)
                        .putExtra("is_paused", isPaused));
            }
        }
    }

    // resume music
    public void resumeMusic() {
        // Without a player it restarts the last track from scratch through playMusic.
        try {
            VKAudio lastPlaying = VKPlaylistHolder.getInstance(context).getLastPlaying();
            if (mediaPlayer == null) {
                if (lastPlaying != null) {
                    playMusic(lastPlaying, "play");
                }
            } else {
                // Nothing happens while a track is still preparing, unless the user had paused.
                if (isPaused || !isLoading) {
                    // Puts the last track back as the item playing in the holder.
                    VKPlaylistHolder.getInstance(context).setItemPlaying(lastPlaying);
                    mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    mediaPlayer.start();
                    isWorkingVK = true;
                    isPaused = false;
                    isPlayingVK = true;
                    showNotification(true, true);
                    sendBroadcast(new Intent("vk_audio")
                            .putExtra("command", 6).putExtra("vk_audio", currentAudio)
                            .putExtra("is_paused", isPaused));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stop runs only on a playing player; after a stop the player needs reset and prepare again,
     * which play() does. The command 2 broadcast goes out either way.
     */
    public void stopMusic() {
        if (mediaPlayer == null) {
            return;
        }

        if (isPlayingVK) {
            mediaPlayer.stop();
        }

        response = new Intent("vk_audio")
                .putExtra("command", 2)
                .putExtra("is_loading", true);
        sendBroadcast(response);
        VKPlaylistHolder vkPlaylistHolder = VKPlaylistHolder.getInstance(context);

        if (vkPlaylistHolder != null) {
            vkPlaylistHolder.setStopped();
        }
    }

    /**
     * The timer stops before release so its task never reads a freed player; nulling the field
     * lets play() create a new one.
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

    // play next song from list
    public boolean playNext() {
        // Returns false only for a missing or empty playlist.
        vkPlaylistHolder = VKPlaylistHolder.getInstance(context);
        if (vkPlaylistHolder == null || vkPlaylistHolder.getPlaylist().size() == 0) {
            return false;
        }

        currentPlaying = vkPlaylistHolder.getCurrentPlaying();
        Log.d(TAG, currentPlaying + ", " + vkPlaylistHolder.getPlaylist().size());

        // Moves forward while an item is left, else wraps to index 0 without shuffling. For
        // example, with 5 items index 2 goes to 3 and index 4 goes to 0. Shuffle 1 picks any
        // index, the current one included.
        if (currentPlaying + 1 < vkPlaylistHolder.getPlaylist().size()) {
            int current = currentPlaying;
            int shuffleId = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("shuffle_state", 0);

            if (shuffleId == 1) {
                int randomVal = new Random().nextInt(vkPlaylistHolder.getPlaylist().size());
                next = vkPlaylistHolder.getPlaylist().get(randomVal);
            } else if (shuffleId == 0) {
                next = vkPlaylistHolder.getPlaylist().get(current + 1);
            }
        } else {
            next = vkPlaylistHolder.getPlaylist().get(0);
        }
        // "next" makes blocked or unresolvable tracks keep skipping forward.
        playMusic(next, "next");

        return true;
    }

    //play from seek
    public void playHere(int msec) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
        }
    }

    // play previous song from list
    public boolean playPrevious() {

        // More than 3000 ms into a track, "previous" restarts it and returns false. The position
        // is the timer's last sample.
        if (getCurrentPosition() > 3000) {
            mediaPlayer.seekTo(0);
            return false;
        }

        vkPlaylistHolder = VKPlaylistHolder.getInstance(context);
        if (vkPlaylistHolder == null || vkPlaylistHolder.getPlaylist().size() == 0) {
            return false;
        }

        currentPlaying = vkPlaylistHolder.getCurrentPlaying();
        // Goes back one for indexes from 1 up to the playlist size, else wraps to the last item.
        // For example, with 5 items index 0 goes to 4 and index 3 goes to 2.
        if (currentPlaying - 1 >= 0 && currentPlaying <= vkPlaylistHolder.getPlaylist().size()) {

            int current = currentPlaying;
            int shuffleId = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("shuffle_state", 0);
            if (shuffleId == 1) {
                int randomVal = new Random().nextInt(vkPlaylistHolder.getPlaylist().size());
                prev = vkPlaylistHolder.getPlaylist().get(randomVal);
            } else if (shuffleId == 0) {
                prev = vkPlaylistHolder.getPlaylist().get(current - 1);
            }
        } else {
            prev = vkPlaylistHolder.getPlaylist().get(vkPlaylistHolder.getPlaylist().size() - 1);
        }

        playMusic(prev, "prev");

        return true;
    }

    /**
     * Returns the timer's last sample, not the player's live value, so it is 0 while loading.
     */
    public synchronized int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Downloads the cover on a pool thread and sets it on the shared builder. On the main thread
     * it then posts notification 102 and either stays foreground or leaves foreground while
     * keeping the notification.
     */
    private class LoadImageAsync extends AsyncTask {
        private boolean isOngoing;
        private VKAudio musicItem;
        private String newCover;

        public LoadImageAsync(VKAudio musicItem, boolean isOngoing) {
            this.isOngoing = isOngoing;
            if (musicItem != null) {
                this.musicItem = musicItem;
                this.newCover = musicItem.getCover();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // These steps leave lastCover equal to the track's cover, or null when the cover is
            // missing or the text "null"; with no track it keeps its old value.
            if (lastCover == null && newCover != null) {
                lastCover = newCover;
            }

            if (lastCover != null && newCover != null && !lastCover.equals(newCover)) {
                lastCover = newCover;
            }

            if (musicItem != null && musicItem.getCover() != null && musicItem.getCover().equals("null")) {
                lastCover = null;
            }

            if (musicItem != null && musicItem.getCover() == null) {
                lastCover = null;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                URL newurl = new URL(lastCover);
                lastCoverBmp = BitmapFactory.decodeStream(newurl.openStream());
                builder.setLargeIcon(lastCoverBmp);
            } catch (IOException e) {
                // Any download failure falls back to the default icon.
                builder.setLargeIcon(icon);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            notif = builder.build();
            // The same id 102 as startForeground, so this replaces the notification already shown.
            mNotificationManager.notify(102, notif);
            if (isOngoing) {
                startForeground(102, notif);
            } else {
                stopForeground(false);
            }
        }
    }

    private void showNotification(boolean isPlaying, boolean isOngoing) {
        // One-time setup, repeated only when one of these fields is still missing: the content
        // intent opens PlayerActivity over MainActivity's parent stack, plus the notification
        // manager and the default icon.
        if (icon == null || notifIntent == null || result == null) {

            // notification
            notifIntent = new Intent(this, PlayerActivity.class);
            notifIntent.setAction("vk_player");
            tStackBuilder = TaskStackBuilder.create(context);
            tStackBuilder.addParentStack(MainActivity.class);
            tStackBuilder.addNextIntent(notifIntent);
            result = tStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            icon = helper.getBitmapFromVectorDrawable(R.drawable.ic_def_audio);
        }

        // The "dismiss" broadcast goes to the receiver registered in onCreate when the
        // notification is removed.
        Intent dismissIntent = new Intent("dismiss");
        PendingIntent pendingDismissIntent = PendingIntent.getBroadcast(
                context, 0, dismissIntent, 0);
        // Actions are added as prev, play or pause, and next, which are indices 0, 1 and 2 for the
        // compact view below. Title and artist come from currentAudio, or from the holder's item
        // when it is null.
        builder = new Notification.Builder(this)
                .setContentIntent(result).setSmallIcon(R.drawable.ic_note).setOngoing(isOngoing)
                .setLargeIcon(icon).setDeleteIntent(pendingDismissIntent)
                .setContentTitle((currentAudio == null ? vkPlaylistHolder.getItemPlaying() : currentAudio).getTitle())
                .setContentText((currentAudio == null ? vkPlaylistHolder.getItemPlaying() : currentAudio).getArtist())
                .addAction(R.drawable.ic_notif_prev, "prev", retreivePlaybackAction(3))
                .addAction(isPlaying ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play,
                        isPlaying ? "pause" : "play", retreivePlaybackAction(1))
                .addAction(R.drawable.ic_notif_next, "next", retreivePlaybackAction(2));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps it and only updates its name, so
            // calling this on each update is allowed.
            mChannel = new NotificationChannel(
                    "channel_player", Constant.NOTIFICATION_CHANNEL_PLAYER_NAME, NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId("channel_player");
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            builder.setColorized(true);
        } else {
            // The pre-O counterpart of the low-importance channel.
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.MediaStyle style = new Notification.MediaStyle();
            style.setShowActionsInCompactView(0, 1, 2);
            if (m_objMediaSession == null) {
                initMediaSessions();
            }
            style.setMediaSession(m_objMediaSession.getSessionToken());
            builder.setStyle(style);
        }

        // Keeps the session's metadata and state in step with this notification.
        updateMediaSession(isPlaying);

        // Foreground at once with the default icon, so a slow cover download cannot hold back
        // the startForeground that startForegroundService requires; LoadImageAsync adds the cover.
        if (isOngoing) {
            startForeground(102, builder.build());
        }
        new LoadImageAsync(currentAudio, isOngoing).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Explicit intents with only an action and no extras, so onStartCommand handles them in its
     * action branch. Each button gets its own request code.
     */
    private PendingIntent retreivePlaybackAction(int which) {
        Intent action;
        final ComponentName serviceName = new ComponentName(this, VKAudioService.class);
        switch (which) {
            case 1:
                // Play and pause
                action = new Intent("play");
                action.setComponent(serviceName);
                return PendingIntent.getService(this, 1, action, 0);
            case 2:
                // Skip tracks
                action = new Intent("next");
                action.setComponent(serviceName);
                return PendingIntent.getService(this, 2, action, 0);
            case 3:
                // Previous tracks
                action = new Intent("prev");
                action.setComponent(serviceName);
                return PendingIntent.getService(this, 3, action, 0);
            default:
                break;
        }
        // Any other code has no action.
        return null;
    }

    public static boolean isServiceRunning() {
        return isServiceRunning;
    }

    public static synchronized boolean isPlayingVK() {
        return isPlayingVK;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // isLoading is cleared before start so the position timer reports real positions and pause
        // works again. The focus is taken before start. Command 0 tells the UI playback began.
        isLoading = false;
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setDuration(mp);
        isWorkingVK = true;
        // Installs the listener that reports buffered milliseconds, replacing this service's empty
        // one.
        setBufferPosition();
        isPlayingVK = true;
        isPaused = false;
        response = new Intent("vk_audio");
        //send broadcast for start UI
        response.putExtra("command", 0).putExtra("is_paused", isPaused)
                .putExtra("vk_audio", currentAudio);
        sendBroadcast(response);
    }

    /**
     * Checks the sleep count first, then the repeat preference: 1 loops the track, -1 stops after
     * the last item, and 0 loops the whole list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        vkPlaylistHolder = VKPlaylistHolder.getInstance(context);
        int repeatState = PreferenceManager.getDefaultSharedPreferences(context).getInt("repeat_state", -1);
        int last = vkPlaylistHolder.getPlaylist().size() - 1;
        Log.e(TAG, String.valueOf(last));
        // With an empty playlist the item playing counts as the last one.
        VKAudio lastItem = last < 0 ? vkPlaylistHolder.getItemPlaying() : vkPlaylistHolder.getPlaylist().get(last);
        VKAudio itemPlaying = vkPlaylistHolder.getItemPlaying();

        int timer_count = pref.getInt("timer_count", -1);
        // timer_count is the number of tracks left before sleep, and -1 means off. For example, 2
        // becomes 1 after the first track and playback goes on; after the next track it hits 0,
        // playback pauses rewound and the count returns to -1.
        if (timer_count > 0) {
            pref.edit().putInt("timer_count", timer_count - 1).apply();

            if (pref.getInt("timer_count", -1) == 0) {
                pauseMusic(false);
                mediaPlayer.seekTo(0);
                pref.edit().putInt("timer_count", -1).apply();
                return;
            }
        }

        //loop song
        if (repeatState == 1) {
            if (itemPlaying != null) {
                // isRepeat true keeps isPaused false, so the following resumeMusic passes its
                // check and plays the rewound track.
                pauseMusic(true);
                mediaPlayer.seekTo(0);
                resumeMusic();
            }
        } else if (repeatState == -1) {
            // without loop
            if (itemPlaying != null && itemPlaying.getLine() == lastItem.getLine()) {
                pauseMusic(false);
                mediaPlayer.seekTo(0);
            } else {
                playNext();
            }
        } else if (repeatState == 0) {
            // loop all songs
            playNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion after an error, so a failed track
        // moves on like a finished one.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * Bound clients get the running service itself through getService.
     */
    public class MusicServiceBinder extends Binder {

        public VKAudioService getService() {
            return VKAudioService.this;
        }
    }

    /**
     * Builds the session once on Lollipop and later, with the default art and both flags, and maps
     * its transport callbacks to the service's pause, resume and skip methods.
     */
    private void initMediaSessions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                m_objMediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
                m_objMediaSession = new MediaSession(getApplicationContext(), "sample session");
                m_objMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

                MediaMetadata.Builder builderMetaData = new MediaMetadata.Builder();
                // A command without audio (pause, resume) leaves currentAudio null; the title and
                // artist then wait for updateMediaSession. Any exception in this block is
                // swallowed and stops the remaining setup.
                if (currentAudio != null) {
                    builderMetaData.putString(MediaMetadata.METADATA_KEY_TITLE, currentAudio.getTitle());
                    builderMetaData.putString(MediaMetadata.METADATA_KEY_ARTIST, currentAudio.getArtist());
                }

                // Also sets the shared icon field that showNotification uses.
                icon = helper.getBitmapFromVectorDrawable(R.drawable.ic_def_audio);
                builderMetaData.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, icon);

                m_objMediaSession.setMetadata(builderMetaData.build());
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                stateBuilder.setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE);

                try {
                    if (mediaPlayer != null) {
                        // The state is set only when a player exists; otherwise the session gets
                        // its actions without a state.
                        stateBuilder.setState(isPlayingVK ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                                PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
                    }
                } catch (Exception e) {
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
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onPause() {
                        super.onPause();
                        try {
                            pauseMusic(false);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onSkipToNext() {
                        super.onSkipToNext();
                        try {
                            // Delayed by 100 ms on the calling thread's looper. The displayed
                            // track is first set as the holder's item, so the skip counts from it.
                            new Handler().postDelayed(() -> {
                                VKPlaylistHolder.getInstance(context).setItemPlaying(currentAudio);
                                playNext();
                            }, 100);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onSkipToPrevious() {
                        super.onSkipToPrevious();
                        try {
                            new Handler().postDelayed(() -> {
                                VKPlaylistHolder.getInstance(context).setItemPlaying(currentAudio);
                                playPrevious();
                            }, 100);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onStop() {
                        super.onStop();

                    }
                });


            } catch (Exception ignored) {

            }
        }

    }

    /**
     * Takes the play state from its argument, not from isPlayingVK, so play() can report playing
     * while the track is still preparing. The album art is always the default icon.
     */
    void updateMediaSession(boolean isPlaying) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            m_objMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            MediaMetadata.Builder builderMetaData = new MediaMetadata.Builder();
            builderMetaData.putString(MediaMetadata.METADATA_KEY_TITLE, (currentAudio == null
                    ? vkPlaylistHolder.getItemPlaying() : currentAudio).getTitle());
            builderMetaData.putString(MediaMetadata.METADATA_KEY_ARTIST, (currentAudio == null
                    ? vkPlaylistHolder.getItemPlaying() : currentAudio).getArtist());

            icon = helper.getBitmapFromVectorDrawable(R.drawable.ic_def_audio);
            builderMetaData.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, icon);

            m_objMediaSession.setMetadata(builderMetaData.build());
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
            stateBuilder.setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE);

            try {
                if (mediaPlayer != null) {
                    stateBuilder.setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            m_objMediaSession.setPlaybackState(stateBuilder.build());
            m_objMediaSession.setActive(true);
        }
    }
}
