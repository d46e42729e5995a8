/*
 * Runs a queue of audio downloads held in the Room database one track at a time, streaming each
 * file into the public Music directory, writing ID3 tags and reporting progress through a
 * DownloadReceiver. onStartCommand turns start, cancel, pause and resume intents into a result
 * code in receiverAction, which the running download loop reads between chunks.
 * startLastDownloading takes the first queued track, checkUrlAndDownload either skips it,
 * refreshes its URL through Api, or runs a DownloadTask. When that task finishes, onPostExecute
 * calls startLastDownloading again, so the chain goes on until the queue is empty, cancelled or
 * paused.
 */
package com.pelnotra.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.pelnotra.android.R;
import com.pelnotra.android.api.Api;
import com.pelnotra.android.db.DBContext;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.listener.OnAudioUrlUpdateListener;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.receiver.DownloadReceiver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class DownloadService extends Service {

    private final String TAG = DownloadService.class.getSimpleName();

    private Helper helper;
    /**
     * Built in onCreate and queried from both the main thread and the DownloadTask background
     * thread.
     */
    DBContext dbContext;
    private VKHelper vkHelper;
    private SharedPreferences preferences;

    /**
     * Created on the first onStartCommand, which runs before any download starts, so
     * sendToReceiver can use it.
     */
    private ResultReceiver receiver;
    /**
     * Kept so onStartCommand can tell whether a download is still running; only one task runs at a
     * time.
     */
    private DownloadTask downTask;

    private String fileName;
    /**
     * Absolute path of the file being written; it keeps the last track's path after that download
     * ends, and editTags, the media scan and the delete on cancel or error all use it.
     */
    private String path = "";

    // receiverAction is the result code passed to the DownloadReceiver
    private int progress, receiverAction;

    /**
     * Per-track flags that make each progress milestone reach the receiver at most once;
     * setNotifShowDefault clears them before every download.
     */
    private boolean isShowed_1, isShowed_5, isShowed_15, isShowed_30, isShowed_40,
            isShowed_50, isShowed_60, isShowed_70, isShowed_80, isShowed_90, isShowed_100;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        helper = Helper.getInstance(getApplicationContext());
        vkHelper = VKHelper.getInstance(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Main-thread queries must be allowed because onStartCommand and onPostExecute query the
        // queue on the main thread; destructive migration drops the stored data when the schema
        // version changes.
        dbContext = Room.databaseBuilder(getApplicationContext(), DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.e(TAG, "onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Below Android O, if download-action rows remain when the app's task is removed, an alarm
        // restarts this service about 1500 ms later on the elapsed-time clock.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_download)).size() > 0) {
                Intent restartService = new Intent(getApplicationContext(), this.getClass());
                restartService.setPackage(getPackageName());
                // FLAG_ONE_SHOT lets this pending intent be sent only once.
                PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1500, restartServicePI);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        // The same receiver is reused by every later command and download.
        if (receiver == null) {
            receiver = new DownloadReceiver(getApplicationContext(), new Handler());
        }

        if (intent.getAction() != null && intent.getAction().equals("start_download")) {
            Log.e(TAG, intent.getAction());
            // A running task is not replaced; its loop picks up the new receiverAction on its next
            // chunk.
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (dbContext.dbActions().getTotalAudioList().size() > 0) {
                    // If any row exists in the whole audio table, code 8350 is sent with no track
                    // and the last progress value before the progress code 8344 is set and the
                    // queue is started.
                    receiverAction = 8350;
                    sendToReceiver(null, progress);
                }
                receiverAction = 8344;
                startLastDownloading();
            }
        } else if (intent.getAction() != null && intent.getAction().equals("cancel_action")) {
            Log.e(TAG, intent.getAction());
            receiverAction = 8346;

            // Only an idle service reports the cancel here; a running loop reports it itself,
            // closes and deletes its file.
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                sendToReceiver(null, progress);
            }
            // Cleared even while a task runs, so once the task stops, startLastDownloading finds
            // nothing left to download.
            clearDownloadedList();
        } else if (intent.getAction() != null && intent.getAction().equals("resume_action")) {
            Log.e(TAG, intent.getAction());
            // As with start_download, a running task is not doubled: it reads the new code and
            // goes on.
            receiverAction = 8348;
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                startLastDownloading();
            }
        } else if (intent.getAction() != null && intent.getAction().equals("pause_action")) {
            Log.e(TAG, intent.getAction());
            receiverAction = 8347;

            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                sendToReceiver(null, progress);
            }
        } else {
            // An intent with no recognised action, or none at all, is handled like start_download.
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (dbContext.dbActions().getTotalAudioList().size() > 0) {
                    receiverAction = 8350;
                    sendToReceiver(null, progress);
                }
                receiverAction = 8344;
                startLastDownloading();
            }
        }
        return START_NOT_STICKY;
    }

    final void startLastDownloading() {
        Log.e(TAG, "startLastDownloading: " + dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_download)).size());
        // The first queued row is always taken; it leaves the queue on completion, error, blocking
        // or a failed URL lookup, so each pass reaches the next one. A paused row stays queued and
        // is downloaded again from byte zero on resume.
        if (dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_download)).size() > 0) {
            Log.e(TAG, "getTotalAudioListByAction DOWNLOAD size > 0");
            checkUrlAndDownload(dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_download)).get(0));
        } else {
            // An empty queue ends the chain, so the wake lock taken in onPreExecute is released
            // here.
            helper.stopWakeLock();
        }
    }

    private void checkUrlAndDownload(VKAudio vkAudio) {
        Log.e(TAG, "checkUrlAndDownload");
        // Blocked tracks are dropped without a download, and the recursion moves straight on to
        // the next one.
        if (vkAudio.isBlock()) {
            dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
            startLastDownloading();
        } else {
            if (!vkAudio.getUrl().startsWith("https://")) {
                setAudioUrl(vkAudio);
            } else {
                downloadAudio(vkAudio);
            }
        }
    }

    final void downloadAudio(final VKAudio vkAudio) {
        Log.e(TAG, "downloadAudio");
        downTask = new DownloadTask(vkAudio);
        downTask.execute();
    }

    public void setAudioUrl(final VKAudio vkAudio) {
        Log.e(TAG, "setAudioUrl");
        Handler mainHandler = new Handler();
        // The lookup is posted to a Handler on the calling thread's looper; the stored
        // access_token is read fresh on each call.
        Runnable myRunnable = () -> Api.getInstance(DownloadService.this).getAudioData(vkAudio, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("access_token", "000"),
                new OnAudioUrlUpdateListener() {
                    @Override
                    public void onSuccess(VKAudio vkAudio) {
                        downloadAudio(vkAudio);
                    }

                    @Override
                    public void onFailed() {
                        // A track whose URL cannot be fetched leaves the queue, so the chain does
                        // not retry it forever.
                        dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
                        startLastDownloading();
                    }
                });
        mainHandler.post(myRunnable);
    }

    private void editTags(final VKAudio vkAudio) {
        // The outer catch keeps any tagging failure inside doInBackground, so onPostExecute still
        // runs and the chain goes on.
        try {
            File path_f = new File(path);
            MusicMetadataSet src_set = null;
            try {
                MyID3 id3o = new MyID3();
                src_set = id3o.read(path_f);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Tags are written only when the existing ID3 data of the file could be read.
            if (src_set != null) {
                MusicMetadata meta = new MusicMetadata("name");
                meta.setArtist(vkAudio.getArtist());
                meta.setSongTitle(vkAudio.getTitle());
                try {
                    // The cover is downloaded, re-encoded as JPEG at quality 100 and attached; if
                    // this throws an IOException, the artist and title are still written without a
                    // picture.
                    URL url = new URL(vkAudio.getCover());
                    URLConnection conn = url.openConnection();
                    Bitmap originalBitmap = BitmapFactory.decodeStream(conn.getInputStream());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] imageInByte = stream.toByteArray();
                    meta.addPicture(new ImageData(imageInByte, "image/jpeg", "jordan photo", 1));
                } catch (IOException e) {
                    System.out.println(e);
                }

                try {
                    MyID3 id3o = new MyID3();
                    id3o.update(path_f, src_set, meta);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                    Log.e("OKKKK", "!!!!!!!!!!");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ID3WriteException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDownloadAction(final VKAudio vkAudio) {
        // Milestone flags from the previous track must be cleared, or its milestones would be
        // suppressed for this one.
        setNotifShowDefault();

        URL url;
        URLConnection conn;
        String urlStr = vkAudio.getUrl();
        int byteCount;
        byte[] buf = new byte[1024];
        // Reset so that an early failure, before any bytes arrive, is reported with 0.
        progress = 0;

        try {
            url = new URL(urlStr);
            conn = url.openConnection();
            conn.connect();
            int lengthOfFile = conn.getContentLength();
            InputStream inputStream = new BufferedInputStream(conn.getInputStream());
            OutputStream outputStream;

            fileName = vkHelper.generateDownloadItemName(vkAudio);

            File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            File mediaStorageDirLocal = new File(mediaStorageDir.getAbsolutePath());
            if (!mediaStorageDirLocal.exists()) {
                mediaStorageDirLocal.mkdirs();
            }

            // FileOutputStream truncates an existing file of that name, so a re-download after
            // pause starts the file over.
            path = mediaStorageDir.getAbsolutePath() + "/" + fileName;
            outputStream = new FileOutputStream(path);

            long total = 0;

            while ((byteCount = inputStream.read(buf)) != -1) {
                total += byteCount;
                // total is a long, so total * 100 cannot overflow for large files. For a
                // 200000-byte file, after two 1024-byte chunks, 2048 * 100 / 200000 = 1, which
                // sends the 1 milestone.
                progress = lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0;

                // Cancel and pause take effect between chunks. The chunk already read is not
                // written; cancel deletes the file being written.
                if (receiverAction == 8346) {
                    Log.e(TAG, String.valueOf(receiverAction));
                    sendToReceiver(vkAudio, progress);
                    clearDownloadedList();
                    outputStream.close();
                    helper.deleteFile(path);
                    break;
                } else if (receiverAction == 8347) {
                    Log.e(TAG, String.valueOf(receiverAction));
                    sendToReceiver(vkAudio, progress);
                    break;
                } else {
                    // A milestone is sent only when a chunk lands exactly on its value; with large
                    // chunks against a small file, progress can step past a value and that
                    // milestone is not reported.
                    if (progress == 1 && !isShowed_1) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_1 = true;
                    } else if (progress == 5 && !isShowed_5) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_5 = true;
                    } else if (progress == 15 && !isShowed_15) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_15 = true;
                    } else if (progress == 30 && !isShowed_30) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_30 = true;
                    } else if (progress == 40 && !isShowed_40) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_40 = true;
                    } else if (progress == 50 && !isShowed_50) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_50 = true;
                    } else if (progress == 60 && !isShowed_60) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_60 = true;
                    } else if (progress == 70 && !isShowed_70) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_70 = true;
                    } else if (progress == 80 && !isShowed_80) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_80 = true;
                    } else if (progress == 90 && !isShowed_90) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_90 = true;
                    } else if (progress == 100 && !isShowed_100) {
                        // The row is removed before reporting 100, and the 100 report carries
                        // is_success_download set to true.
                        dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
                        sendToReceiver(vkAudio, progress);
                        isShowed_100 = true;
                    }
                }
                outputStream.write(buf, 0, byteCount);
            }

            // On the cancel path the output stream is already closed, and closing it again here
            // does no harm.
            closeStreams(outputStream, inputStream);
            // Without a length (-1, or 0) there is no percentage, and the end of the stream
            // completes the track as 100 would.
            if (lengthOfFile <= 0 && byteCount == -1) {
                dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
                progress = 100;
                sendToReceiver(vkAudio, progress);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the track leaves the queue, the partial file is deleted and the current
            // progress is reported with the error code.
            dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
            receiverAction = 8345;
            sendToReceiver(vkAudio, progress);
            helper.deleteFile(path);
        }
    }

    private void clearDownloadedList() {
        for (VKAudio vkAudio : dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_download))) {
            dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
        }
        // Progress counters in the shared preferences return to their starting values after the
        // queue is emptied.
        preferences.edit()
                .putInt("last_downloaded_count", 1)
                .putInt("total_downloading_count", 0)
                .apply();
    }

    private void setNotifShowDefault() {
        isShowed_1 = false;
        isShowed_5 = false;
        isShowed_15 = false;
        isShowed_30 = false;
        isShowed_40 = false;
        isShowed_50 = false;
        isShowed_60 = false;
        isShowed_70 = false;
        isShowed_80 = false;
        isShowed_90 = false;
        isShowed_100 = false;
    }

    private void closeStreams(OutputStream outputStream, InputStream inputStream) {
        // The input stream is closed only after the output has been flushed and closed, and only
        // when there is an output stream.
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                Log.e(TAG, "Streams closed!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendToReceiver(VKAudio vkAudio, long progress) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("vk_audio", vkAudio);
        // Success is derived from progress alone: only a report of exactly 100 marks the download
        // as successful.
        bundle.putBoolean("is_success_download", progress == 100);
        bundle.putLong("current_download_progress", progress);
        // The current receiverAction is the result code, so the same progress value means start,
        // pause, cancel or error depending on the last command.
        receiver.send(receiverAction, bundle);
        Log.e(TAG, "sendToReceiver: progress " + progress);
    }

    /**
     * Runs one track per instance: the download and the tagging in the background, then the
     * continuation of the queue back on the main thread.
     */
    private class DownloadTask extends AsyncTask<Object, Object, Object> {
        private final VKAudio vkAudio;

        public DownloadTask(VKAudio vkAudio) {
            this.vkAudio = vkAudio;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The wake lock is taken here and released when startLastDownloading finds the queue
            // empty, or in onPostExecute after cancel or pause.
            helper.startWakeLock();
        }

        @Override
        protected Object doInBackground(Object... objects) {
            // Blocks this background thread until the stream ends, fails, or a cancel or pause is
            // seen.
            startDownloadAction(vkAudio);
            // Runs after every outcome, including cancel and error, against whatever file path
            // holds.
            editTags(vkAudio);
            return vkAudio;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Log.e(TAG, "onPostExecute: finish! " + path);

            // Asks the media scanner to index the file at path.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));

            // Cancel and pause end the chain and release the wake lock. Every other outcome,
            // including an error, moves on to the next queued item, under the progress code.
            if (receiverAction == 8345)
                receiverAction = 8344;
            // After an error the code was just reset to 8344, so this test lets the chain
            // continue.
            if (receiverAction != 8346 && receiverAction != 8347)
                startLastDownloading();
            else
                helper.stopWakeLock();
        }
    }
}
