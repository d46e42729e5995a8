/*
 * Runs the splash screen. When the network is ready, it fetches a JSON configuration through
 * App.getMintonApi(), copies most of its values into default SharedPreferences, and then either
 * shows an update section with release notes or moves on to MainActivity. From the update section
 * the user can open an installed app, go to a store page, or download an APK into
 * Constant.def_location_apks and install it. Downloading and installing both need storage
 * permission, so request codes 1007 (download) and 1010 (install) route permission and settings
 * results back into the matching step. Every path to MainActivity goes through start.
 */
package com.pelnotra.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelnotra.android.R;
import com.pelnotra.android.app.App;
import com.pelnotra.android.constant.Constant;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.VKHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StartActivity extends AppCompatActivity
{
    private Helper helper;
    private SharedPreferences pref;
    
    private ImageView icLogo;
    
    private ProgressBar loading;
    
    private LinearLayout btnSkip;
    
    private RelativeLayout sectionUpdate;
    
    private TextView txtNews;
    
    /**
     * Prefixed to each release-note line so the notes read as an indented dash list.
     */
    private String separator = "\n  - ";
    /**
     * This is the path handed to Helper.installApk. It is assigned only in onClickBtnUpdate, so
     * every install step reads the value built by the last update tap.
     */
    private String apk;
    
    private boolean lastAppIsApk;
    private String lastAppUrl;
    private int lastAppVersionCode;
    private String[] lastAppNewsLines;
    private String lastAppId;
    
    private boolean isSkipButtonVisible;
    
    private boolean isEnableAsd;
    private boolean isNotificationForAsd;
    private String notificationMessage;
    
    private boolean paymentStatus;
    
    private String pluginUrls;
    
    private String wallMessage;
    private String friendMessage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        
        // Helpers and views must exist before checkUpdate, because its callbacks write preferences
        // and change these views.
        initHelper();
        initComponents();
        checkUpdate();
    }
    
    private void initHelper()
    {
        helper = Helper.getInstance(this);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
    }
    
    private void initComponents()
    {
        icLogo = findViewById(R.id.ic_logo);
        loading = findViewById(R.id.loading);
        sectionUpdate = findViewById(R.id.section_update);
        sectionUpdate.setVisibility(View.GONE);
        txtNews = findViewById(R.id.txt_news);
        btnSkip = findViewById(R.id.btn_skip);
    }
    
    private void checkUpdate()
    {
        VKHelper vkHelper = VKHelper.getInstance(this);
        // Without a network the splash still shows for the normal 1400 ms before MainActivity
        // opens.
        if (!vkHelper.isNetworkReady())
        {
            start(false);
            return;
        }
        
        App.getMintonApi().getJson().enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                // Retrofit gives a null body for unsuccessful HTTP responses, so such a reply is
                // treated like "no update" rather than as an error.
                if (response.body() == null)
                {
                    start(false);
                    return;
                }
                
                try
                {
                    // Each getX call throws JSONException when its key is missing or has the wrong
                    // type. That sends control to the catch, and MainActivity opens with no delay.
                    JSONObject json = new JSONObject(response.body().string());
                    
                    lastAppIsApk = json.getBoolean("last_app_is_apk");// в случае обновления выбор между apk или маркетом
                    lastAppUrl = json.getString("last_app_url");
                    lastAppVersionCode = json.getInt("last_app_version_code");
                    // The notes arrive as one string with " - " between items, e.g. "Fixes - New
                    // theme" becomes two entries.
                    lastAppNewsLines = json.getString("last_app_news").split(" - ");
                    lastAppId = json.getString("last_app_id");
                    
                    isSkipButtonVisible = json.getBoolean("is_enable_skip_update");
                    
                    isNotificationForAsd = json.getBoolean("notification_for_asd");
                    notificationMessage = json.getString("notification_message");
                    
                    isEnableAsd = json.getBoolean("is_enable_asd");
                    
                    paymentStatus = json.getBoolean("payment_status");
                    
                    pluginUrls = json.getString("plugin_urls");
                    
                    wallMessage = json.getString("wall_message");
                    friendMessage = json.getString("friend_message");
                    
                    // This comparison runs before the batch write below replaces the stored
                    // message, so is_enable_notification is turned on once per new message text.
                    // The stored value defaults to an empty string, so on first run any non-empty
                    // message counts as new.
                    if (!pref.getString("notification_message", "").equals(notificationMessage))
                    {
                        pref.edit().putBoolean("is_enable_notification", true).apply();
                    }
                    
                    pref.edit()
                            .putString("wall_message", wallMessage)
                            .putString("friend_message", friendMessage)
                            .putInt("last_app_version_code", lastAppVersionCode)
                            .putBoolean("notification_for_asd", isNotificationForAsd)
                            .putBoolean("is_enable_asd", isEnableAsd)
                            .putBoolean("payment_status", paymentStatus)
                            .putString("plugin_urls", pluginUrls)
                            .putString("notification_message", notificationMessage)
                            .apply();
                    
                    // The APK name depends only on the version code, e.g. code 30 gives a name
                    // ending in _30.
                    helper.setApkName("minton_music_" + lastAppVersionCode);
                    
                    // A version code above 25 keeps the user on the splash with the update
                    // section. A code of 25 or less proceeds to MainActivity.
                    if (lastAppVersionCode > 25)
                    {
                        sectionUpdate.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        btnSkip.setVisibility(isSkipButtonVisible ? View.VISIBLE : View.INVISIBLE);
                        txtNews.setText("");
                        
                        // Builds the text one line at a time, e.g. ["Fixes","New theme"] gives "\n
                        // - Fixes\n  - New theme".
                        for (String str : lastAppNewsLines)
                        {
                            str = separator + str;
                            txtNews.setText(txtNews.getText().toString() + str);
                        }
                    }
                    else
                    {
                        start(false);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    start(true);
                }
            }
            
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                if (t.getMessage() != null)
                {
                    // The error is logged only when the throwable carries a message. Either way,
                    // MainActivity opens without delay.
                    Helper.addLogError("onFailure", t.getMessage());
                }
                start(true);
            }
        });
    }
    
    /**
     * The Handler is created on the main thread, so the switch runs there. The delay is 0 ms when
     * true is passed and 1400 ms otherwise, which keeps the splash visible on the normal path.
     */
    private void start(boolean isErrorOcurred)
    {
        new Handler().postDelayed(() -> {
            try
            {
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }, isErrorOcurred ? 0 : 1400);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Code 1007 marks a request made for downloading. Any other code, such as 1010 from
        // startInstallTask, goes straight to installing if permission is now held, and otherwise
        // does nothing.
        if (requestCode == 1007)
        {
            if (!Helper.getInstance(this).isReadAndWriteExternalPermissionGranted())
            {
                showExplanationPermissionDialog();
            }
            else
            {
                Toast.makeText(this, R.string.msj_successful, Toast.LENGTH_SHORT).show();
                
                startDownloadTask();
            }
        }
        else if (Helper.getInstance(this).isReadAndWriteExternalPermissionGranted())
        {
            startInstallTask();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Code 1007 is also used for the app details settings page opened from the explanation
        // dialog. Coming back from that page re-checks the permission and either resumes the
        // download or explains again.
        if (requestCode == 1007)
        {
            if (Helper.getInstance(this).isReadAndWriteExternalPermissionGranted())
            {
                Toast.makeText(this, R.string.msj_successful, Toast.LENGTH_SHORT).show();
                
                startDownloadTask();
            }
            else
            {
                showExplanationPermissionDialog();
            }
        }
    }
    
    private void showExplanationPermissionDialog()
    {
        // Without window focus this returns before building anything, and the user stays on the
        // update section with no prompt.
        if (!hasWindowFocus()) return;
        
        // The dialog cannot be dismissed by Back or by tapping outside it, so the user must either
        // leave the app or try again.
        new MaterialDialog.Builder(this)
                .title(R.string.txt_permission_denied)
                .content(R.string.msj_storage_permission_denied)
                .cancelable(false)
                .negativeText(R.string.txt_dont_use_app)
                .negativeColorRes(R.color.colorGrey)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .positiveText(R.string.txt_try_again)
                .onPositive((dialog, which) -> {
                    // When Helper.checkPermissionIsDisabled returns false, the app details
                    // settings page opens under code 1007 and onActivityResult handles the return.
                    // When it returns true, the permission is requested again under code 1007.
                    if (!Helper.checkPermissionIsDisabled(this))
                    {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 1007);
                    }
                    else
                    {
                        Helper.sendPermissionRequest(this, 1007);
                    }
                })
                .show();
    }
    
    private void startDownloadTask()
    {
        // Both views are looked up at each call and handed to a new task, since an AsyncTask
        // instance can execute only once.
        new DownloadApk(findViewById(R.id.btn_update_now), findViewById(R.id.prog_snackbar)).execute();
    }
    
    private void startInstallTask()
    {
        // The permission is checked again because this is also reached directly from
        // onClickBtnUpdate when the APK already exists. The 1010 request brings control back
        // through onRequestPermissionsResult.
        if (Helper.getInstance(this).isReadAndWriteExternalPermissionGranted())
        {
            Helper.installApk(this, apk);
        }
        else
        {
            Helper.sendPermissionRequest(this, 1010);
        }
    }
    
    public void onClickBtnUpdate(View view)
    {
        // There are three outcomes, in order. First, launch the app named by lastAppId if it is
        // installed and is not the one excluded id. Otherwise, open lastAppUrl in the store when
        // the update is not an APK. Otherwise, download or install the APK file.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(lastAppId);
        if (lastAppId != null && launchIntent != null && !lastAppId.equals("mp3.musicplayer.spotify"))
        {
            startActivity(launchIntent);
        }
        else if (!lastAppIsApk)
        {
            helper.goToAppInPlayMarketURL(lastAppUrl);
        }
        else
        {
            File directory = new File(Constant.def_location_apks);
            // The directory is created before the path is built. The exists check that follows
            // decides between downloading and installing a file already on disk.
            if (!directory.exists()) new File(Constant.def_location_apks).mkdirs();
            
            // Example: a name ending in _30 gives <def_location_apks>/<name>.apk, the same name
            // DownloadApk produces by renaming its finished file.
            apk = Constant.def_location_apks + File.separator + helper.getApkName() + ".apk";
            
            File apkFile = new File(apk);
            if (!apkFile.exists())
            {
                if (Helper.getInstance(this).isReadAndWriteExternalPermissionGranted())
                {
                    startDownloadTask();
                }
                else
                {
                    Helper.sendPermissionRequest(this, 1007);
                }
            }
            else startInstallTask();
        }
    }
    
    public void onClickGoWebsite(View view)
    {
        // The fixed website address goes through the same helper used for store links.
        helper.goToAppInPlayMarketURL("https://music-player.example/");
    }
    
    public void onClickSkip(View view)
    {
        // Passing true gives start its zero delay, so MainActivity opens at once.
        start(true);
    }
    
    /**
     * Downloads lastAppUrl on a background thread into a file named without the .apk suffix and
     * reports progress on the main thread. It renames the file to .apk only after success, so an
     * interrupted download never takes the name onClickBtnUpdate checks before going straight to
     * install.
     */
    private class DownloadApk extends AsyncTask<Void, Void, Boolean>
    {
        private Button btnUpdateNow;
        private ProgressBar progressBar;
        
        private String directory;
        
        DownloadApk(Button btn_update, ProgressBar progressBar)
        {
            this.btnUpdateNow = btn_update;
            this.progressBar = progressBar;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            // Hiding both buttons stops a second download, or a skip, from starting while this one
            // runs.
            btnUpdateNow.setVisibility(View.INVISIBLE);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            
            btnSkip.setVisibility(View.INVISIBLE);
        }
        
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            InputStream is = null;
            OutputStream os = null;
            try
            {
                URL url = new URL(lastAppUrl);
                URLConnection connection = url.openConnection();
                
                connection.connect();
                
                // getContentLength returns -1 when the server sends no length, which makes the
                // computed progress negative. A length of 0 makes the division below throw, which
                // ends in the false result.
                int lenghtOfFile = connection.getContentLength();
                
                is = new BufferedInputStream(connection.getInputStream());
                directory = Constant.def_location_apks;
                File directorio = new File(directory);
                if (!directorio.exists()) new File(directory).mkdirs();
                directory = directory + File.separator + helper.getApkName();
                os = new FileOutputStream(directory);
                
                byte[] data = new byte[1024];
                
                long total = 0;
                
                int count;
                int entro = 0;
                while ((count = is.read(data)) != -1)
                {
                    total += count;
                    
                    // Long arithmetic keeps total*100 from overflowing on large files. Example:
                    // 10,240 of 1,024,000 bytes gives 1.
                    int progress = (int) (total * 100 / lenghtOfFile);
                    
                    // entro makes the switch from an indeterminate to a determinate bar happen
                    // once, the first time progress is exactly 1.
                    if (progress == 1 && entro == 0)
                    {
                        runOnUiThread(() -> progressBar.setIndeterminate(false));
                        entro++;
                    }
                    
                    // progress is a new variable on each pass, so each posted lambda captures that
                    // pass's value.
                    runOnUiThread(() -> progressBar.setProgress(progress));
                    os.write(data, 0, count);
                }
                
                os.flush();
                os.close();
                is.close();
                
                // The update button comes back through runOnUiThread, before onPostExecute starts
                // the install.
                runOnUiThread(() -> btnUpdateNow.setVisibility(View.VISIBLE));
                
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                
                return false;
            }
            finally
            {
                try
                {
                    if (os != null) os.close();
                    if (is != null) is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        @Override
        protected void onPostExecute(Boolean downloaded)
        {
            super.onPostExecute(downloaded);
            
            if (downloaded)
            {
                // On success the file gains its .apk suffix. startInstallTask then installs the
                // path held in apk, which onClickBtnUpdate built with the same name.
                File txtFile = new File(directory);
                File apkFile = new File(directory + ".apk");
                
                if (txtFile.exists()) txtFile.renameTo(apkFile);
                
                startInstallTask();
            }
            else
            {
                // A connection that fails leaves no file and no name for it.
                if (directory != null) helper.deleteFile(directory);
                
                // After a failure the screen returns to its state before the download, with skip
                // shown only if the configuration allowed it.
                progressBar.setVisibility(View.INVISIBLE);
                btnUpdateNow.setVisibility(View.VISIBLE);
                btnSkip.setVisibility(isSkipButtonVisible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
