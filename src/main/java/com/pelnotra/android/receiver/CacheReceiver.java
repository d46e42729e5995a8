/*
 * Turns result codes sent by the caching service into one status notification, id 106, on the
 * "channel_cache_progress" channel. onReceiveResult reads the audio item and the progress from the
 * bundle and posts the work to a Handler. That work then picks a show method by code, and each
 * show method builds a new notification that replaces the last one under the same id. The
 * progress, pause and wait notifications carry cancel, pause or resume actions, built once in the
 * constructor as PendingIntents aimed at CacheService. The preferences "last_cached_count" and
 * "total_caching_count" hold the N/M counter in titles, and the Room rows tagged with the cache
 * action decide whether more items wait.
 */
package com.pelnotra.android.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.pelnotra.android.R;
import com.pelnotra.android.constant.Constant;
import com.pelnotra.android.db.DBContext;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.service.CacheService;

import java.util.List;

public class CacheReceiver extends ResultReceiver {

    private final Context context;
    private final DBContext dbContext;
    private final NotificationManager notificationManager;
    private static final String TAG = CacheReceiver.class.getSimpleName();
    private final Helper helper;
    /**
     * Display name from the last bundle that carried an item; a bundle without an item leaves the
     * old name in place.
     */
    private String fileName;
    private NotificationCompat.Builder notificationBuilder;
    private Intent cancelCacheIntent;
    private PendingIntent pCancelCacheIntent;
    private Intent pauseCacheIntent;
    private PendingIntent pPauseCacheIntent;
    private Intent resumeCacheIntent;
    private PendingIntent pResumeCacheIntent;
    private VKAudio item;
    private final SharedPreferences preferences;

    public CacheReceiver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        helper = Helper.getInstance(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each receiver builds its own Room instance on the "frogo_player" database.
        // allowMainThreadQueries lets the list reads and deletes below run on the handler's
        // thread, which Room would otherwise reject on the main thread.
        dbContext = Room.databaseBuilder(context, DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration().allowMainThreadQueries().build();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; earlier versions ignore the channel
        // id given to the builder. Low importance keeps the frequent progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_cache_progress", Constant.NOTIFICATION_CHANNEL_CACHE_PROGRESS_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        createPendingIntents();
    }

    private void createPendingIntents() {

        cancelCacheIntent = new Intent(context, CacheService.class);
        cancelCacheIntent.setAction("cancel_action");
        cancelCacheIntent.putExtra("vk_audio", item);
        // All three PendingIntents use request code 1, but their actions differ, so the system
        // keeps them as three separate intents rather than one.
        pCancelCacheIntent = PendingIntent.getService(context, 1, cancelCacheIntent, 0);

        pauseCacheIntent = new Intent(context, CacheService.class);
        pauseCacheIntent.setAction("pause_action");
        pauseCacheIntent.putExtra("vk_audio", item);
        pPauseCacheIntent = PendingIntent.getService(context, 1, pauseCacheIntent, 0);

        resumeCacheIntent = new Intent(context, CacheService.class);
        resumeCacheIntent.setAction("resume_action");
        resumeCacheIntent.putExtra("vk_audio", item);
        pResumeCacheIntent = PendingIntent.getService(context, 1, resumeCacheIntent, 0);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        Handler handler = new Handler();
        // The no-argument Handler binds to the looper of the thread that calls onReceiveResult, so
        // the update runs on that thread after this call returns.
        handler.post(() -> {
            item = resultData.getParcelable("vk_audio");
            long currentCacheProgress = resultData.getLong("current_download_progress");
            if (item != null) {
                // Slashes are stripped from artist and title; for example, artist "AC/DC" and
                // title "T.N.T" give "ACDC - T.N.T".
                fileName = item.getArtist().replace("/", "") + " - " + item.getTitle().replace("/", "");
            }
            // Codes 8344 and 8348 share the progress path, so either one arriving with 100 turns
            // into the success notification. A code not listed here changes nothing.
            if (resultCode == 8344) {
                showNotifCacheProgress(currentCacheProgress);
            } else if (resultCode == 8345) {
                showNotifCacheError();
            } else if (resultCode == 8346) {
                cancelCacheNotif();
            } else if (resultCode == 8348) {
                showNotifCacheProgress(currentCacheProgress);
            } else if (resultCode == 8347) {
                showNotifCachePause(currentCacheProgress);
            } else if (resultCode == 8350) {
                showNotifWait();
            }
        });
    }

    private void showNotifWait() {
        // Both counters default to 1, so with nothing saved the title ends in "1/1". The bar is
        // indeterminate and only cancel is offered.
        String title = context.getResources().getString(R.string.msj_wait_caching) + " " +
                preferences.getInt("last_cached_count", 1) + "/" + preferences.getInt("total_caching_count", 1);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setProgress(100, 0, true)
                .setContentTitle(title)
                .setOngoing(false)
                .addAction(R.drawable.ic_stop, context.getResources().getString(R.string.txt_cancel), pCancelCacheIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationManager.notify(106, notificationBuilder.build());
    }

    private void clearCachedList() {
        // Deletes every row whose action equals the cache action string, then resets the counters
        // to 1 and 0, so no queued item remains.
        List<VKAudio> list = dbContext.dbActions().getTotalAudioListByAction(context.getResources().getString(R.string.txt_cache));
        for (VKAudio audio : list) {
            dbContext.dbActions().removeDownloadAudio(audio.getId(), audio.getOwnerId());
        }
        preferences.edit().putInt("last_cached_count", 1).putInt("total_caching_count", 0).apply();
    }

    private void cancelCacheNotif() {
        notificationManager.cancel(106);
    }

    private void showNotifCachePause(long currentCacheProgress) {
        String title = context.getResources().getString(R.string.txt_caching) + " " +
                preferences.getInt("last_cached_count", 1) + "/" + preferences.getInt("total_caching_count", 1);
        // Same layout as the progress notification, with resume in place of pause; it stays
        // ongoing so it cannot be swiped away while paused.
        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setProgress(100, (int) currentCacheProgress, false)
                .setContentTitle(title)
                .setContentText(fileName)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop, context.getResources().getString(R.string.txt_cancel), pCancelCacheIntent)
                .addAction(R.drawable.ic_play, context.getResources().getString(R.string.txt_resume), pResumeCacheIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationManager.notify(106, notificationBuilder.build());
    }

    private void showNotifCacheError() {
        // The progress notification is removed first, so the error shows as a fresh, dismissable
        // notification. The queue is cleared before posting, so one failure drops every remaining
        // cache item.
        notificationManager.cancel(106);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setContentTitle(context.getResources().getString(R.string.msj_cache_error))
                .setContentText(fileName.replace(".frogo", ""))
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_error);
        clearCachedList();
        notificationManager.notify(106, notificationBuilder.build());
    }

    private void showNotifCacheProgress(long currentCacheProgress) {
        // Only exactly 100 counts as done; other values are cast to int for a bar whose maximum is
        // 100.
        if (currentCacheProgress == 100) {
            showNotifCacheSuccess();
            return;
        }
        String title = context.getResources().getString(R.string.txt_caching) + " " +
                preferences.getInt("last_cached_count", 1) + "/" + preferences.getInt("total_caching_count", 1);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setProgress(100, (int) currentCacheProgress, false)
                .setContentTitle(title)
                .setContentText(fileName)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop, context.getResources().getString(R.string.txt_cancel), pCancelCacheIntent)
                .addAction(R.drawable.ic_pause, context.getResources().getString(R.string.txt_pause), pPauseCacheIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationManager.notify(106, notificationBuilder.build());
    }

    private void showNotifCacheSuccess() {
        notificationManager.cancel(106);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setContentTitle(context.getResources().getString(R.string.msj_cache_successful))
                .setContentText(fileName.replace(".frogo", ""))
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_success);
        notificationManager.notify(106, notificationBuilder.build());
        // Advances the counter to the next item; for example, 2/3 becomes 3/3 in the next wait
        // title. If no cache rows remain, the counters go back to 1 and 0. Otherwise a wait
        // notification replaces this success one under the same id 106.
        int cachedCount = preferences.getInt("last_cached_count", 1);
        preferences.edit().putInt("last_cached_count", cachedCount + 1).apply();
        List<VKAudio> list = dbContext.dbActions().getTotalAudioListByAction(context.getResources().getString(R.string.txt_cache));
        if (list.size() == 0) {
            preferences.edit().putInt("last_cached_count", 1).putInt("total_caching_count", 0).apply();
        } else {
            showNotifWait();
        }
    }
}
