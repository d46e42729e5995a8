/*
 * Mirrors the caching receiver for downloads: result codes from DownloadService become one
 * notification, id 105, on "channel_download_progress". Each result is posted to a Handler, where
 * the item and progress are read, a display name is built, and a show method is chosen by code.
 * Cancel, pause and resume actions are PendingIntents to DownloadService, made once in the
 * constructor. The N/M counter comes from the preferences "last_downloaded_count" and
 * "total_downloading_count". After success or error, the database rows tagged with the download
 * action decide whether a wait notification follows or the counters reset. A successful download
 * also shows a short toast.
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
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.pelnotra.android.R;
import com.pelnotra.android.constant.Constant;
import com.pelnotra.android.db.DBContext;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.service.DownloadService;

import java.util.List;

public class DownloadReceiver extends ResultReceiver {

    private final Context context;
    private final DBContext dbContext;
    private final NotificationManager notificationManager;
    private static final String TAG = DownloadReceiver.class.getSimpleName();
    private final Helper helper;
    /**
     * Holds the name from the most recent bundle with an item; bundles without one keep the
     * earlier value.
     */
    private String fileName;
    private NotificationCompat.Builder notificationBuilder;
    private Intent cancelDownIntent;
    private PendingIntent pCancelDownIntent;
    private Intent pauseDownIntent;
    private PendingIntent pPauseDownIntent;
    private Intent resumeDownIntent;
    private PendingIntent pResumeDownIntent;
    private VKAudio item;
    private final SharedPreferences preferences;

    public DownloadReceiver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        helper = Helper.getInstance(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A separate Room instance on the same "frogo_player" file as other users of DBContext.
        // Main-thread queries are enabled so the row lookups and deletes below can run on the
        // handler thread.
        dbContext = Room.databaseBuilder(context, DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration().allowMainThreadQueries().build();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is only created on Android O and later; low importance makes each progress
        // update silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_download_progress", Constant.NOTIFICATION_CHANNEL_DOWNLOAD_PROGRESS_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        createPendingIntents();
    }

    /**
     * The item field is read into each intent's "vk_audio" extra here, at construction time,
     * before any result has arrived.
     */
    private void createPendingIntents() {

        cancelDownIntent = new Intent(context, DownloadService.class);
        cancelDownIntent.setAction("cancel_action");
        cancelDownIntent.putExtra("vk_audio", item);
        // Request code 0 is shared by all three, but distinct actions keep them as separate
        // PendingIntents.
        pCancelDownIntent = PendingIntent.getService(context, 0, cancelDownIntent, 0);

        pauseDownIntent = new Intent(context, DownloadService.class);
        pauseDownIntent.setAction("pause_action");
        pauseDownIntent.putExtra("vk_audio", item);
        pPauseDownIntent = PendingIntent.getService(context, 0, pauseDownIntent, 0);

        resumeDownIntent = new Intent(context, DownloadService.class);
        resumeDownIntent.setAction("resume_action");
        resumeDownIntent.putExtra("vk_audio", item);
        pResumeDownIntent = PendingIntent.getService(context, 0, resumeDownIntent, 0);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        Handler handler = new Handler();
        // Runs on the looper of the thread that delivered the result, after onReceiveResult has
        // returned.
        handler.post(() -> {
            item = resultData.getParcelable("vk_audio");
            long currentDownloadProgress = resultData.getLong("current_download_progress");
            if (item != null) {
                // Removes every "/" from artist and title; for example, "Foo/Bar" by "X/Y" becomes
                // "XY - FooBar".
                fileName = item.getArtist().replace("/", "") + " - " + item.getTitle().replace("/", "");
            }
            // 8344 and 8348 both lead to showNotifDownProgress, where a value of 100 turns into
            // the success path. Unlisted codes are ignored.
            if (resultCode == 8344) {
                Log.e(TAG, "RECEIVER_UPDATE_PROGRESS");
                showNotifDownProgress(currentDownloadProgress);
            } else if (resultCode == 8345) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_ERROR");
                showNotifDownError();
            } else if (resultCode == 8346) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_CANCEL");
                cancelDownNotif();
            } else if (resultCode == 8348) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_RESUME");
                showNotifDownProgress(currentDownloadProgress);
            } else if (resultCode == 8347) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_PAUSE");
                showNotifDownPause(currentDownloadProgress);
            } else if (resultCode == 8350) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_PAUSE");
                showNotifWait();
            }
        });
    }

    private void showNotifWait() {
        // Counters default to 1 when unset, giving "1/1". The indeterminate bar and the single
        // cancel action mark the gap before the next download starts.
        String title = context.getResources().getString(R.string.msj_wait_downloading) + " " +
                preferences.getInt("last_downloaded_count", 1) + "/" + preferences.getInt("total_downloading_count", 1);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                .setProgress(100, 0, true)
                .setContentTitle(title)
                .setOngoing(false)
                .addAction(R.drawable.ic_stop, context.getResources().getString(R.string.txt_cancel), pCancelDownIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationManager.notify(105, notificationBuilder.build());
    }

    private void clearDownloadedList() {
        // Removes all rows carrying the download action string and resets the counters to 1 and 0,
        // emptying the queue.
        List<VKAudio> list = dbContext.dbActions().getTotalAudioListByAction(context.getResources().getString(R.string.txt_download));
        for (VKAudio audio : list) {
            dbContext.dbActions().removeDownloadAudio(audio.getId(), audio.getOwnerId());
        }
        preferences.edit().putInt("last_downloaded_count", 1).putInt("total_downloading_count", 0).apply();
    }

    private void cancelDownNotif() {
        notificationManager.cancel(105);
    }

    private void showNotifDownPause(long currentDownloadProgress) {
        String title = context.getResources().getString(R.string.txt_downloading) + " " +
                preferences.getInt("last_downloaded_count", 1) + "/" + preferences.getInt("total_downloading_count", 1);
        // Identical to the progress notification except that it offers resume instead of pause;
        // still ongoing while paused.
        notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                .setProgress(100, (int) currentDownloadProgress, false)
                .setContentTitle(title)
                .setContentText(fileName)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop, context.getResources().getString(R.string.txt_cancel), pCancelDownIntent)
                .addAction(R.drawable.ic_play, context.getResources().getString(R.string.txt_resume), pResumeDownIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationManager.notify(105, notificationBuilder.build());
    }

    private void showNotifDownError() {
        // Cancels the current notification, builds the error one, and clears the whole download
        // queue before posting it. Later items are dropped along with the failed one.
        notificationManager.cancel(105);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                .setContentTitle(context.getResources().getString(R.string.msj_download_error))
                .setContentText(fileName.replace(".mp3", ""))
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_error);
        clearDownloadedList();
        notificationManager.notify(105, notificationBuilder.build());
    }

    private void showNotifDownProgress(long currentDownloadProgress) {
        // Progress equal to 100 ends the item; anything else is drawn as an int percentage on a 0
        // to 100 bar.
        if (currentDownloadProgress == 100) {
            showNotifDownSuccess();
            return;
        }
        String title = context.getResources().getString(R.string.txt_downloading) + " " +
                preferences.getInt("last_downloaded_count", 1) + "/" + preferences.getInt("total_downloading_count", 1);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                .setProgress(100, (int) currentDownloadProgress, false)
                .setContentTitle(title)
                .setContentText(fileName)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop, context.getResources().getString(R.string.txt_cancel), pCancelDownIntent)
                .addAction(R.drawable.ic_pause, context.getResources().getString(R.string.txt_pause), pPauseDownIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationManager.notify(105, notificationBuilder.build());
    }

    private void showNotifDownSuccess() {
        // The old ongoing notification is cancelled, so the success notice appears fresh and can
        // be dismissed.
        notificationManager.cancel(105);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                .setContentTitle(context.getResources().getString(R.string.msj_download_successful))
                .setContentText(fileName.replace(".mp3", ""))
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_success);
        notificationManager.notify(105, notificationBuilder.build());
        int downloadedCount = preferences.getInt("last_downloaded_count", 1);
        // Counter goes up by one; for example, a saved 1 becomes 2, so the next title shows "2/M".
        preferences.edit().putInt("last_downloaded_count", downloadedCount + 1).apply();
        String message = context.getResources().getString(R.string.msj_download_successful);
        // The toast joins the display name and the success message with a space.
        Toast.makeText(context, fileName + " " + message, Toast.LENGTH_SHORT).show();
        List<VKAudio> list = dbContext.dbActions().getTotalAudioListByAction(context.getResources().getString(R.string.txt_download));
        // An empty download list resets the counters to 1 and 0. Otherwise the wait notification
        // immediately replaces the success one under id 105.
        if (list.size() == 0) {
            preferences.edit().putInt("last_downloaded_count", 1).putInt("total_downloading_count", 0).apply();
        } else {
            showNotifWait();
        }
    }


}
