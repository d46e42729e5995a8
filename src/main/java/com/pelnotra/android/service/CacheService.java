/*
 * Downloads queued audio items one at a time into a hidden ".Minton Music" folder on external
 * storage or a removable SD card, reports progress to a ResultReceiver, and records each finished
 * item in SQLite cache tables. The queue is the Room table's rows whose action matches
 * R.string.txt_cache. onStartCommand sets a code and calls startLastCaching, which takes the first
 * row, fetches a fresh URL through Api when the stored one is not https, and runs a DownloadTask
 * whose onPostExecute stores the item and calls startLastCaching again. The field receiverAction
 * is shared between the main thread and the download loop: intents write it, the loop reads it
 * after each chunk to decide whether to stop, and every message is sent with it as the result
 * code.
 */
package com.pelnotra.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.pelnotra.android.R;
import com.pelnotra.android.api.Api;
import com.pelnotra.android.db.DBContext;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.listener.OnAudioUrlUpdateListener;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.model.VKPlayList;
import com.pelnotra.android.model.VKUser;
import com.pelnotra.android.receiver.CacheReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheService extends Service {

    private final String TAG = CacheService.class.getSimpleName();

    /**
     * Created once, in the first onStartCommand, with a Handler on the main thread, so results are
     * delivered there. Every send happens after that call.
     */
    private ResultReceiver receiver;
    private Helper helper;
    private VKHelper vkHelper;
    private SharedPreferences preferences;
    DBContext dbContext;

    /**
     * Milestone flags for the current item, cleared by setNotifShowDefault at the start of each
     * download, so each listed percentage is reported at most once per item.
     */
    private boolean isShowed_1, isShowed_5, isShowed_15, isShowed_30, isShowed_40, isShowed_50, isShowed_60, isShowed_70, isShowed_80, isShowed_90, isShowed_100;
    /**
     * Last percentage computed by the download loop. Pause and cancel intents that arrive while
     * idle send this value, which may be left over from the previous item.
     */
    private int progress;
    /**
     * Serves both as the command the download loop obeys (8346 cancel, 8347 pause) and as the
     * result code of every message sent. 8344 is set for a start, 8345 after a failed download,
     * 8348 on resume, and 8350 just before a start when the table has rows.
     */
    private int receiverAction;
    private int index = 0;
    /**
     * Folder of the latest download, not the file itself. It is set in startDownloadAction and
     * passed to helper.deleteFile after a failure.
     */
    private String path = "";
    /**
     * Holds only the latest task. A task that is absent or FINISHED means nothing is downloading,
     * so an intent may start a new chain.
     */
    private DownloadTask downTask;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        helper = Helper.getInstance(getApplicationContext());
        vkHelper = VKHelper.getInstance(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Main-thread queries are allowed because the queue is read in onStartCommand and
        // onPostExecute on the main thread, as well as in doInBackground. With destructive
        // fallback, a schema change without a migration drops the tables and, with them, the
        // queue.
        dbContext = Room.databaseBuilder(getApplicationContext(), DBContext.class, "frogo_player").fallbackToDestructiveMigration().allowMainThreadQueries().build();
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
        // Before Android O, schedule a restart of the service while audio is still waiting to be cached
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_cache)).size() > 0) {
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());
            // FLAG_ONE_SHOT lets this pending intent fire once. The alarm starts the service one
            // second later on the elapsed-realtime clock, which does not wake a sleeping device.
            // The restart intent has no action, so onStartCommand treats it as a start.
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        if (receiver == null) {
            receiver = new CacheReceiver(getApplicationContext(), new Handler());
        }
        // Any action other than the four named ones, including none, takes the final else and
        // behaves like start_download.
        if (intent.getAction() != null && intent.getAction().equals("start_download")) {
            Log.e(TAG, intent.getAction());
            // While a task runs, a start intent does nothing here. The running chain re-queries
            // the table in startLastCaching, so rows added meanwhile are still downloaded.
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                // 8350 is sent with a null item and the last progress value before the start code
                // is set. This check counts every row of the table, not only the cache rows.
                if (dbContext.dbActions().getTotalAudioList().size() > 0) {
                    receiverAction = 8350;
                    sendToReceiver(null, progress);
                }
                receiverAction = 8344;
                startLastCaching();
            }
        } else if (intent.getAction() != null && intent.getAction().equals("cancel_action")) {
            Log.e(TAG, intent.getAction());
            // The code is set first so a running loop sees it after its next read and reports the
            // cancel itself. Only when idle is the cancel sent from here, since no loop will send
            // it.
            receiverAction = 8346;
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                sendToReceiver(null, progress);
            }
            // The queue is cleared even while a task runs, and the loop clears it again when it
            // sees the code.
            clearDownloadedList();
        } else if (intent.getAction() != null && intent.getAction().equals("resume_action")) {
            Log.e(TAG, intent.getAction());
            // The paused item is still queued, because removal happens only at 100%. Resuming
            // therefore downloads it again from the start and overwrites the file. A task still
            // running reads the new code and goes on, so no second task is started beside it.
            receiverAction = 8348;
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                startLastCaching();
            }
        } else if (intent.getAction() != null && intent.getAction().equals("pause_action")) {
            Log.e(TAG, intent.getAction());
            // Pause keeps the queue, unlike cancel. onPostExecute then halts the chain until a
            // resume or start intent arrives.
            receiverAction = 8347;
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                sendToReceiver(null, progress);
            }
        } else {
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (dbContext.dbActions().getTotalAudioList().size() > 0) {
                    receiverAction = 8350;
                    sendToReceiver(null, progress);
                }
                receiverAction = 8344;
                startLastCaching();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Always takes the first queued item. onPostExecute and the failure paths call back here until
     * the queue is empty, and then the wake lock is released; after cancel or pause onPostExecute
     * releases it.
     */
    final void startLastCaching() {
        Log.e(TAG, "startLastCaching: " + dbContext.dbActions().getTotalAudioListByAction((getApplicationContext().getResources().getString(R.string.txt_cache))).size());
        if (dbContext.dbActions().getTotalAudioListByAction((getApplicationContext().getResources().getString(R.string.txt_cache))).size() > 0) {
            Log.e(TAG, "getTotalAudioListByAction CACHE size > 0");
            // This is the same query as in the check above, so the item taken is the first row
            // with the cache action.
            VKAudio downItem = dbContext.dbActions().getTotalAudioListByAction((getApplicationContext().getResources().getString(R.string.txt_cache))).get(0);
            checkUrlAndDownload(downItem);
        } else {
            helper.stopWakeLock();
        }
    }

    private void checkUrlAndDownload(VKAudio downloadItem) {
        Log.e(TAG, "checkUrlAndDownload");
        // A blocked item is dropped and the next row is tried at once, adding one nested call per
        // blocked row.
        if (downloadItem.isBlock()) {
            dbContext.dbActions().removeDownloadAudio(downloadItem.getId(), downloadItem.getOwnerId());
            startLastCaching();
        } else {
            if (!downloadItem.getUrl().startsWith("https://")) {
                setAudioUrl(downloadItem);
            } else {
                downloadAudio(downloadItem);
            }
        }
    }

    final void downloadAudio(VKAudio downloadItem) {
        Log.e(TAG, "downloadAudio");
        // Each item gets a fresh task because an AsyncTask can be executed only once. execute runs
        // tasks one after another on AsyncTask's shared serial executor.
        downTask = new DownloadTask(downloadItem);
        downTask.execute();
    }

    public void setAudioUrl(final VKAudio item) {
        Log.e(TAG, "setAudioUrl");
        // Posted to the calling thread's looper, so the request begins after the current call
        // returns. The token comes from the "access_token" preference. On failure, the queued row
        // is removed and the chain continues.
        new Handler().post(() -> Api.getInstance(CacheService.this).getAudioData(item, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("access_token", "000"), new OnAudioUrlUpdateListener() {
            @Override
            public void onSuccess(VKAudio newAudio) {
                downloadAudio(newAudio);
            }

            @Override
            public void onFailed() {
                dbContext.dbActions().removeDownloadAudio(item.getId(), item.getOwnerId());
                startLastCaching();
            }
        }));
    }

    private class DownloadTask extends AsyncTask<Object, Object, Object> {
        private final VKAudio item;

        public DownloadTask(VKAudio item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before each item, so the wake lock is requested once per
            // item.
            helper.startWakeLock();
        }

        @Override
        protected Object doInBackground(Object... objects) {
            startDownloadAction(item);
            // Returns the downloaded item, which onPostExecute receives and stores.
            return item;
        }

        @Override
        protected void onPostExecute(Object item) {
            super.onPostExecute(item);
            Log.e(TAG, "onPostExecute: finish!");
            // After cancel or pause nothing is inserted, the next item is not started and the
            // wake lock is released. The chain waits for a new start or resume intent. A failed
            // item (8345) is not inserted, and the chain goes on under the progress code.
            if (receiverAction != 8346 && receiverAction != 8347) {
                if (receiverAction == 8345) {
                    receiverAction = 8344;
                } else if (!addToCacheDatabase((VKAudio) item)) {
                    Toast.makeText(CacheService.this, getApplicationContext().getResources().getString(R.string.msj_cache_error), Toast.LENGTH_SHORT).show();
                    helper.deleteFile(path);
                }
                startLastCaching();
            } else {
                helper.stopWakeLock();
            }
        }
    }

    /**
     * The folder prefix picks the owner. For "/p", the song is linked to the id parsed from the
     * playlist JSON (id, owner_id, title, cover, access_hash). For "/o", it is linked to the id
     * from the user JSON (id, title, cover). Any other folder links it to 0 and sets both owner
     * flags true. A JSON error leaves success false, so the method returns false.
     */
    private boolean addToCacheDatabase(VKAudio item) {
        VKPlayList playList;
        VKUser user;
        boolean success = false;
        boolean isPlayListSuccess = false;
        boolean isFriendsSuccess = false;
        final String cache_folder = item.getCacheFolder();
        if (cache_folder.startsWith("/p")) {
            try {
                JSONObject object = new JSONObject(item.getPlayList());
                playList = new VKPlayList(object.getLong("id"), object.getLong("owner_id"), object.getString("title"), object.getString("cover"), object.getString("access_hash"));
                isPlayListSuccess = SQLite.getInstance(getApplicationContext()).insertCachePlaylist(playList);
                success = SQLite.getInstance(getApplicationContext()).insertCacheAudio(item, playList.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (cache_folder.startsWith("/o")) {
            try {
                JSONObject object = new JSONObject(item.getUser());
                user = new VKUser(object.getLong("id"), object.getString("title"), object.getString("cover"));
                isFriendsSuccess = SQLite.getInstance(getApplicationContext()).insertCacheFriend(user);
                success = SQLite.getInstance(getApplicationContext()).insertCacheAudio(item, user.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            success = SQLite.getInstance(getApplicationContext()).insertCacheAudio(item, 0L);
            isPlayListSuccess = true;
            isFriendsSuccess = true;
        }
        // The song's row and its owner's row (playlist or friend) must both be stored.
        if (success && (isPlayListSuccess || isFriendsSuccess)) {
            return true;
        } else {
            Toast.makeText(this, getApplicationContext().getResources().getString(R.string.msj_something_went_wrong), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void startDownloadAction(VKAudio item) {
        setNotifShowDefault();
        String url = item.getUrl();
        final String cache_folder = item.getCacheFolder();
        byte data[] = new byte[1024];
        // Progress is reset for each item; the loop below recomputes it after every read.
        progress = 0;
        try {
            URL loadUrl = new URL(url);
            URLConnection connection = loadUrl.openConnection();
            connection.connect();
            // getContentLength returns -1 when the server gives no length, which the division
            // below guards against.
            int fileLength = connection.getContentLength();
            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output;
            String fileName = item.getCacheName();
            long total = 0;
            // The "use_sd_card" preference chooses the removable card root from helper; otherwise
            // the primary external storage root is used. Both get the same subfolder plus
            // cache_folder, created if absent.
            if (preferences.getBoolean("use_sd_card", false)) {
                File file = new File(helper.getRemovableSdCardPath() + "/.Minton Music/" + cache_folder);
                if (!file.exists()) {
                    file.mkdirs();
                }
                path = file.getAbsolutePath();
                Log.e(TAG + " path", path);
                output = new FileOutputStream(file.getAbsolutePath() + "/" + fileName);
            } else {
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/.Minton Music/" + cache_folder);
                if (!file.exists()) {
                    file.mkdirs();
                }
                path = file.getAbsolutePath();
                output = new FileOutputStream(file.getAbsolutePath() + "/" + fileName);
            }
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // total is a long, so total * 100 cannot overflow for large files. With fileLength
                // 200,000, after 10,240 bytes progress is 1,024,000 / 200,000 = 5. Reads are at
                // most 1024 bytes, so with a length of at least 102,400 each read raises progress
                // by at most 1 and every milestone is met; smaller files can step over some.
                progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;

                // Checked after every read. On cancel the chunk just read is not written, the
                // file being written is deleted, and the whole queue is cleared.
                if (receiverAction == 8346) {
                    Log.e(TAG, String.valueOf(receiverAction));
                    sendToReceiver(item, progress);
                    clearDownloadedList();
                    output.close();
                    helper.deleteFile(path + "/" + fileName);
                    break;
                } else if (receiverAction == 8347) {
                    Log.e(TAG, String.valueOf(receiverAction));
                    sendToReceiver(item, progress);
                    break;
                } else {
                    // Only these exact values are reported; percentages in between are not sent.
                    if (progress == 1 && !isShowed_1) {
                        sendToReceiver(item, progress);
                        isShowed_1 = true;
                    } else if (progress == 5 && !isShowed_5) {
                        sendToReceiver(item, progress);
                        isShowed_5 = true;
                    } else if (progress == 15 && !isShowed_15) {
                        sendToReceiver(item, progress);
                        isShowed_15 = true;
                    } else if (progress == 30 && !isShowed_30) {
                        sendToReceiver(item, progress);
                        isShowed_30 = true;
                    } else if (progress == 40 && !isShowed_40) {
                        sendToReceiver(item, progress);
                        isShowed_40 = true;
                    } else if (progress == 50 && !isShowed_50) {
                        sendToReceiver(item, progress);
                        isShowed_50 = true;
                    } else if (progress == 60 && !isShowed_60) {
                        sendToReceiver(item, progress);
                        isShowed_60 = true;
                    } else if (progress == 70 && !isShowed_70) {
                        sendToReceiver(item, progress);
                        isShowed_70 = true;
                    } else if (progress == 80 && !isShowed_80) {
                        sendToReceiver(item, progress);
                        isShowed_80 = true;
                    } else if (progress == 90 && !isShowed_90) {
                        sendToReceiver(item, progress);
                        isShowed_90 = true;
                    } else if (progress == 100 && !isShowed_100) {
                        // At 100 the row leaves the queue and success is reported before this last
                        // chunk is written and before the streams are closed.
                        dbContext.dbActions().removeDownloadAudio(item.getId(), item.getOwnerId());
                        sendToReceiver(item, progress);
                        isShowed_100 = true;
                    }
                }
                output.write(data, 0, count);
            }
            closeStreams(output, input);
            // Without a length (-1, or 0) there is no percentage, and the end of the stream
            // completes the item as 100 would.
            if (fileLength <= 0 && count == -1) {
                dbContext.dbActions().removeDownloadAudio(item.getId(), item.getOwnerId());
                progress = 100;
                sendToReceiver(item, progress);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The failed item leaves the queue, so the next startLastCaching moves on.
            dbContext.dbActions().removeDownloadAudio(item.getId(), item.getOwnerId());
            // onPostExecute sees 8345, skips storing, and resets the code to 8344 before the next
            // item.
            receiverAction = 8345;
            sendToReceiver(item, progress);
            helper.deleteFile(path);
        }
    }

    private void clearDownloadedList() {
        // Every cache row is removed, one call per row.
        List<VKAudio> resultList = dbContext.dbActions().getTotalAudioListByAction((getApplicationContext().getResources().getString(R.string.txt_cache)));
        for (VKAudio item : resultList) {
            dbContext.dbActions().removeDownloadAudio(item.getId(), item.getOwnerId());
        }
        // The two counters are reset to 1 and 0 together with the queue.
        preferences.edit().putInt("last_cached_count", 1).putInt("total_caching_count", 0).apply();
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

    /**
     * Flushes and closes the output, then closes the input. Nothing happens when output is null.
     */
    private void closeStreams(OutputStream output, InputStream input) {
        if (output != null) {
            try {
                output.flush();
                output.close();
                input.close();
                Log.e(TAG, "Streams closed!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendToReceiver(VKAudio item, long progress) {
        Bundle data = new Bundle();
        data.putParcelable("vk_audio", item);
        // Success is flagged only at exactly 100, so a cancel or pause message never carries it. A
        // null item, as sent from onStartCommand, is stored as null.
        data.putBoolean("is_success_download", progress == 100);
        data.putLong("current_download_progress", progress);
        receiver.send(receiverAction, data);
        Log.e(TAG, "sendToReceiver: progress " + progress);
    }
}
