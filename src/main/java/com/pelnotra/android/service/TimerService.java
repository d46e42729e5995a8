/*
 * Acts as a sleep timer: once a second it decrements a countdown stored under "timer_sec" in the
 * default shared preferences, and when it reaches zero it broadcasts "pause" and stops itself. In
 * this service, -1 stands for no countdown; other code starts one by writing a positive value
 * there and starting the service. Both audio receivers are registered for "pause" in onCreate and
 * unregistered in onDestroy, which also resets the countdown.
 */
package com.pelnotra.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.pelnotra.android.R;
import com.pelnotra.android.constant.Constant;
import com.pelnotra.android.receiver.LocalAudioReceiver;
import com.pelnotra.android.receiver.VKAudioReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {
    private final String TAG = TimerService.class.getSimpleName();

    private TimerTask tTaskStop;
    private Timer timerStop;
    private SharedPreferences pref;
    /**
     * Re-read from preferences on every tick, so a value written elsewhere takes effect on the
     * next second.
     */
    private int seconds;

    private Notification.Builder builder;

    private NotificationManager mNotificationManager;
    private NotificationChannel mChannel;

    private LocalAudioReceiver localAudioReceiver;
    private VKAudioReceiver vkAudioReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        pref = PreferenceManager.getDefaultSharedPreferences(TimerService.this);
        localAudioReceiver = new LocalAudioReceiver();
        vkAudioReceiver = new VKAudioReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pause");
        registerReceiver(localAudioReceiver, intentFilter);
        registerReceiver(vkAudioReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification();

        // Only the first start builds the timer; later starts only post the notification again.
        if (timerStop == null) {
            timerStop = new Timer();

            tTaskStop = new TimerTask() {
                @Override
                public void run() {
                    // A missing key reads as -1, and a negative value makes the tick do nothing.
                    seconds = pref.getInt("timer_sec", -1);
                    Log.e(TAG, "------>>>>>> " + seconds);
                    // With timer_sec at 3 and a first tick at once, the ticks write 2, 1 and 0,
                    // and the fourth tick, about three seconds in, sees 0 and triggers the pause.
                    if (seconds > 0) {
                        seconds--;
                        pref.edit().putInt("timer_sec", seconds).apply();
                    } else if (seconds == 0) {
                        // The Timer thread is not the main thread, so the broadcast and the
                        // self-stop are posted to the main looper.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = () -> {
                            sendBroadcast(new Intent("pause"));
                            pref.edit().putInt("timer_sec", -1).apply();
                            stopService(new Intent(TimerService.this, TimerService.class));
                        };
                        mainHandler.post(myRunnable);
                    }
                }
            };
            // No initial delay, then a fixed one-second period.
            timerStop.schedule(tTaskStop, 0, 1000);
        }
        return START_NOT_STICKY;
    }

    private void showNotification() {
        // The notification has no content intent, so tapping it opens nothing.
        builder = new Notification.Builder(this)
                .setContentIntent(null)
                .setSmallIcon(R.drawable.ic_stopwatch_false)
                .setOngoing(true)
                .setContentTitle(getResources().getString(R.string.txt_stopwatch_running));
        // On O and later a low-importance channel is created and the notification is only posted;
        // below O the service also enters the foreground with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel("channel_notification", Constant.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId("channel_notification");
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            builder.setColorized(true);
            mNotificationManager.notify(101, builder.build());
        } else {
            startForeground(101, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Uses id 101, the same id showNotification posted or entered the foreground with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotificationManager.cancel(101);
        else
            stopForeground(true);
        timerStop.purge();
        timerStop.cancel();
        tTaskStop.cancel();
        // Reset so that a later start does not resume an old countdown.
        pref.edit().putInt("timer_sec", -1).apply();

        // Both receivers were registered in onCreate, so they must be released before the service
        // is gone.
        unregisterReceiver(localAudioReceiver);
        unregisterReceiver(vkAudioReceiver);

        super.onDestroy();
    }
}
