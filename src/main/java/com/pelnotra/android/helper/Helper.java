/*
 * Helper is a process-wide singleton that gathers utilities for a music player: file size and
 * bitrate text, file deletion, permission checks, bottom-sheet dialog launchers, menu styling,
 * image helpers and a media scan. getInstance must run before any method that uses the static menu
 * list, preferences or interstitial ad, because only it creates them. A scan runs scanFiles, then
 * scanDirectory and addSongToList on a worker thread, which fill songsList; sendData then asks the
 * media scanner to index unknown files, posts an update event and empties the list. Menu
 * highlighting needs addMenuViews before setCheckedMenuItem, and startWakeLock and stopWakeLock
 * share the wakeLock field.
 */
package com.pelnotra.android.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.LocalAudioAdapter;
import com.pelnotra.android.dialogbottom.LocalAlbumActionDialog;
import com.pelnotra.android.dialogbottom.LocalArtistActionDialog;
import com.pelnotra.android.dialogbottom.LocalAudioActionDialog;
import com.pelnotra.android.dialogbottom.LocalPlaylistActionDialog;
import com.pelnotra.android.dialogbottom.TimerDialog;
import com.pelnotra.android.fragment.LocalAllSongsFragment;
import com.pelnotra.android.listener.PlaylistDeleteListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.LocalAlbum;
import com.pelnotra.android.model.LocalArtist;
import com.pelnotra.android.model.LocalAudio;
import com.pelnotra.android.model.LocalPlaylist;
import com.pelnotra.android.view.RecyclerViewDecoration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class Helper {

    /**
     * Used as the log tag and as the wake lock tag.
     */
    private static final String TAG = Helper.class.getSimpleName();

    public String apkName = "";
    /**
     * Set only by getInstance, which also creates menuViewList, pref and interstitialAd; building
     * a Helper through the public constructor leaves those statics untouched.
     */
    private static Helper instance = null;
    /**
     * Cards are only appended, by addMenuViews, and setCheckedMenuItem restyles every one of them.
     */
    private static List<CardView> menuViewList;
    /**
     * Each map holds the keys songTitle, the file name without ".mp3", and songPath. addSongToList
     * fills it during a scan, and sendData reads it and then replaces it with an empty list.
     */
    private ArrayList<HashMap<String, String>> songsList = new ArrayList<>();
    private final Context context;
    private Snackbar snackbar;
    /**
     * Set only for full scans. While it is shown, a second full scan returns at once and
     * scanDirectory posts progress text to it.
     */
    private Snackbar fullScanSnackbar;
    private boolean isScanFinish = true;
    private PowerManager.WakeLock wakeLock;
    private static InterstitialAd interstitialAd;
    private static WebView browser;
    private static SharedPreferences pref;

    /**
     * Binary multiples used to scale sizes: K is 1,024, M is 1,048,576, G is 1,073,741,824 and T
     * is 1,099,511,627,776 bytes.
     */
    private static final long K = 1024;
    private static final long M = K * K;
    private static final long G = M * K;
    private static final long T = G * K;
    private ExecutorService es;
    /**
     * Main-looper handler that scanDirectory uses to change the snackbar text from the worker
     * thread.
     */
    private Handler fullScanMainThread;
    /**
     * Holds the latest animation built by animDown or animUp; each call overwrites it.
     */
    private ScaleAnimation anim;

    private int index;

    /**
     * Only the first call builds the instance and keeps its context. Later calls return that same
     * object and ignore their argument.
     */
    public static Helper getInstance(Context context){
        if(instance == null) {
            instance = new Helper(context);
            menuViewList = new ArrayList<>();
            pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Create InterstitialAd.
            interstitialAd = new InterstitialAd(context);
            if (!interstitialAd.isLoading()) {
                interstitialAd.setAdUnitId(context.getResources().getString(R.string.full_ad_unit_id));
                // Loading again after each close means a fresh ad is being fetched for the next
                // show.
                interstitialAd.setAdListener(new AdListener(){
                    @Override
                    public void onAdClosed() {
                        loadInterstitialAd();
                    }
                });
                loadInterstitialAd();
            }
        }
        return instance;
    }

    public Helper(Context context){
        this.context = context;
    }

    /**
     * Sends a default ad request to the shared interstitial.
     */
    private static void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * FileWriter without an append flag replaces any existing content. An IOException is printed
     * and swallowed, so the caller cannot tell that the write failed.
     */
    public void writeFile(String sFileName, String sBody) {
        try {
            FileWriter writer = new FileWriter(sFileName);
            writer.write(sBody);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the buffer from available(), makes a single read and decodes the bytes with the
     * platform default charset. Returns null on any IOException.
     */
    public String readFile(String fileName) {
        try {
            File fl = new File(fileName);
            FileInputStream fin = new FileInputStream(fl);
            byte[] buffer = new byte[fin.available()];
            String ret;
            fin.read(buffer);
            fin.close();
            ret = new String(buffer);
            return (ret);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the Content-Length of the URL and formats it. getContentLength gives -1 when the
     * length is unknown; for -1 or 0 the conversion returns null, and the concatenation then
     * yields the text "null".
     */
    public String getSize(String url) {
        URLConnection conn = null;
        URL u = null;
        int size = 0;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (u != null) {
            try {
                conn = u.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(conn != null) {
            // Asks the server for an uncompressed body, so the reported length is the real byte
            // count and not a compressed one.
            conn.setRequestProperty("Accept-Encoding", "identity");
            size = conn.getContentLength();
        }
        return ("" + convertToStringRepresentation(size));
    }

    /**
     * File.length() is 0 for a missing file, which gives the same "null" text as an empty one.
     */
    public String getSizeUri(String path) {
        File file = new File(path);
        long size = file.length();
        String s = "" + convertToStringRepresentation(size);
        Log.e("SIZE", s + ", " + path);
        return s;
    }

    /**
     * Walks the dividers from largest to smallest and uses the first one not above the value. For
     * example, 1,536,000 bytes is below G but at least M, so it becomes 1.4648 and then "1.5 MB".
     * Values below 1 return null.
     */
    private static String convertToStringRepresentation(final long value){
        final long[] dividers = new long[] { T, G, M, K, 1 };
        final String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
        if(value < 1)
            return null;
        String result = null;
        for(int i = 0; i < dividers.length; i++){
            final long divider = dividers[i];
            if(value >= divider){
                result = format(value, divider, units[i]);
                break;
            }
        }
        return result;
    }

    /**
     * The pattern groups thousands and keeps at most one decimal: 2,048 with divider K gives "2
     * KB", and 512 with divider 1 gives "512 B".
     */
    private static String format(final long value, final long divider, final String unit){
        final double result =
                divider > 1 ? (double) value / (double) divider : (double) value;
        return new DecimalFormat("#,##0.#").format(result) + " " + unit;
    }

    /**
     * Turns the byte length into bits, divides by the bitrate and then by 1000, using integer
     * division throughout. For example, 4,000,000 bytes at bitrate "128" gives 32,000,000 / 128 =
     * 250,000, then 250. A non-numeric bitrate throws NumberFormatException, and a zero bitrate
     * returns "".
     */
    public String getQuality(String url, String bitrate) {
        URLConnection conn = null;
        URL u = null;
        int size = 0;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (u != null) {
            try {
                conn = u.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(conn != null) {
            conn.setRequestProperty("Accept-Encoding", "identity");
            size = conn.getContentLength();
        }

        String quality = "";
        if(Integer.parseInt(bitrate) == 0) return quality;
        if(size != 0) {
            quality = String.valueOf(((size * 8) / Integer.parseInt(bitrate)) / (1000));
        }
        return quality;
    }

    /**
     * Uses the same bits-over-bitrate formula on a local file in long arithmetic but without the
     * final division by 1000. For example, 3,200,000 bytes at "320" gives 80,000.
     */
    public String getQualityUri(String path, String bitrate) {
        File file = new File(path);
        long size = file.length();
        String quality = "";
        if(Integer.parseInt(bitrate) == 0) return "";
        if(size != 0) {
            quality = String.valueOf(((size * 8) / Integer.parseInt(bitrate)));
        }
        return quality;
    }

    public void hideKeyboard(Context context, View editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void setApkName(String apkName){
        this.apkName = apkName;
    }

    public String getApkName(){
        return apkName;
    }

    /**
     * Returns the first non-loopback address of the requested family in interface enumeration
     * order, or "" when there is none or on any exception. IPv4 is detected by the absence of a
     * colon. An IPv6 address is uppercased and its zone cut off, so "fe80::1%wlan0" becomes
     * "FE80::1".
     */
    public static String getIPAddress(boolean useIPv4) {
        try {

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {

                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                for (InetAddress addr : addrs) {

                    if (!addr.isLoopbackAddress()) {

                        String sAddr = addr.getHostAddress();

                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {

                            if (isIPv4)

                                return sAddr;

                        } else if (!isIPv4) {

                            int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix

                            return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();

                        }

                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";

    }

    /**
     * Adding a card twice stores it twice, so setCheckedMenuItem would style it twice.
     */
    public void addMenuViews(CardView ... views){
        menuViewList.addAll(Arrays.asList(views));
    }

    /**
     * Each card must contain a LinearLayout as its first child, with an ImageView at index 0 and a
     * TextView at index 1, or the casts throw. The card whose tag equals checkedMenuItem gets the
     * white checked style and all others get the green and black unchecked style. A null argument
     * therefore unchecks every card.
     */
    public void setCheckedMenuItem(String checkedMenuItem) {
        for (CardView menuItem : menuViewList) {
            if (menuItem != null) {
                LinearLayout layout;
                int colorWhite = ContextCompat.getColor(context, R.color.colorWhite);
                int colorGreen = ContextCompat.getColor(context, R.color.colorGreen);

                layout = (LinearLayout) menuItem.getChildAt(0);
                ImageView imgIcon = (ImageView) layout.getChildAt(0);
                TextView txtTitle = (TextView) layout.getChildAt(1);

                if (checkedMenuItem != null && checkedMenuItem.equals(menuItem.getTag())) {
                    imgIcon.getDrawable().setColorFilter(colorWhite, PorterDuff.Mode.SRC_IN);
                    txtTitle.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    menuItem.setBackgroundResource(R.drawable.selector_menu_item_checked);
                    // Elevation is cleared in both branches; the call exists only from Lollipop
                    // on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        menuItem.setElevation(0);
                    }
                } else {
                    imgIcon.getDrawable().setColorFilter(colorGreen, PorterDuff.Mode.SRC_IN);
                    txtTitle.setTextColor(context.getResources().getColor(R.color.colorBlack));
                    menuItem.setBackgroundResource(R.drawable.selector_menu_item_unchecked_light);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        menuItem.setElevation(0);
                    }
                }
            }
        }
    }

    /**
     * Deletes depth-first and returns false at the first child that cannot be removed, so any
     * siblings already deleted stay gone. Returns false for null, for a path that is neither a
     * file nor a directory, and when the directory listing fails.
     */
    public boolean deleteFileDir(File dir) {
        if (dir!= null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String aChildren : children) {
                    boolean success = deleteFileDir(new File(dir, aChildren));
                    if (!success) {
                        return false;
                    }
                }
            } else {
                return false;
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Children are deleted before their parent because File.delete only removes empty directories.
     * Every result is ignored.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * Only an existing path is deleted, and the result of delete() is discarded.
     */
    public void deleteFile(String localPath) {
        File file = new File(localPath);
        Log.e(TAG, "deleteFile: "+file.getAbsolutePath());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * True only when the system would show a rationale for both storage permissions, which is the
     * case after an earlier denial that did not block further prompts.
     */
    public static boolean checkPermissionIsDisabled(Activity activity){
        boolean r1 = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean r2 = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        return r1 && r2;
    }

    /**
     * The outcome arrives in the activity's onRequestPermissionsResult under the given request
     * code.
     */
    public static void sendPermissionRequest(Activity activity, int code){
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, code);
    }

    /**
     * From Android N, file URIs can no longer be handed to other apps, so the APK is shared
     * through a FileProvider whose authority must match a provider declared in the manifest. The
     * read grant lets the installer open the file. Older versions use a plain file URI with the
     * package-archive MIME type.
     */
    public static void installApk(Context context, String appName) {
        File apkFile = new File(appName);
        Intent intent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileUri = FileProvider.getUriForFile(context,
                    "mp3.musicplayer.spotify.provider", apkFile);
             intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(fileUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri fileUri = Uri.fromFile(apkFile);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** this method open web link in to browser */
    public void goToAppInPlayMarketURL(String appURL) {
        Uri uri;
        try {
            // Opening this one fixed address also turns on the vk_enable preference, the same flag
            // that isAppExisted sets.
            uri = Uri.parse(appURL);
            if(appURL.equals("https://player-home.example/")){
                pref.edit().putBoolean("vk_enable", true).apply();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the opened screen off the back stack, and NEW_DOCUMENT with
            // MULTIPLE_TASK opens it as a separate task each time.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(appURL));
                context.startActivity(intent2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startWakeLock(){
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // getSystemService can return null, in which case no lock is taken.
        if(powerManager != null){
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // The ten-minute timeout releases the lock even if stopWakeLock is never called. A
            // second start replaces wakeLock, and the earlier lock then ends only by its timeout.
            wakeLock.acquire(10*60*1000L /*10 minutes*/);
            Log.e(TAG, "WAKE LOOK STARTED");
        }
    }

    /**
     * Releasing a lock that has already timed out or was released throws, and the catch absorbs
     * that. Because wakeLock is kept, repeated calls just land in the catch again.
     */
    public void stopWakeLock(){
        if(wakeLock != null){
            try{
                wakeLock.release();
                Log.e(TAG, "STOP WAKE LOOK !!!");
            }catch (Throwable th) {
                // release failures are ignored
            }
        }
    }

    /**
     * Nothing is shown for a null context. The audio item travels in the arguments Bundle, while
     * the adapter, position, list and flags go to the dialog constructor.
     */
    public void showLocalAudioBottomActionDialog(Context context,
                                                 FragmentManager fragmentManager,
                                                 List<LocalAudio> originalList,
                                                 LocalAudio localAudio,
                                                 LocalAudioAdapter localAudioAdapter,
                                                 int position,
                                                 boolean isFinalDelete,
                                                 boolean isFromStream) {

        if (context != null) {
            Bundle args = new Bundle();
            args.putParcelable("local_audio", localAudio);
            LocalAudioActionDialog localAudioActionDialog = new LocalAudioActionDialog(localAudioAdapter, position, originalList, isFinalDelete, isFromStream);
            localAudioActionDialog.setArguments(args);
            localAudioActionDialog.show(fragmentManager, localAudioActionDialog.getTag());
        }
    }

    /**
     * Passes the playlist as a parcelable argument and the delete listener to the constructor.
     */
    public void showLocalPlaylistBottomActionDialog(Context context, FragmentManager fragmentManager,
                                                    LocalPlaylist localPlaylist, PlaylistDeleteListener playlistDeleteListener) {

        if (context != null) {
            Bundle args = new Bundle();
            args.putParcelable("local_playlist", localPlaylist);
            LocalPlaylistActionDialog localPlaylistActionDialog = new LocalPlaylistActionDialog(playlistDeleteListener);
            localPlaylistActionDialog.setArguments(args);
            localPlaylistActionDialog.show(fragmentManager, localPlaylistActionDialog.getTag());
        }
    }

    /**
     * Shows the artist actions sheet with the artist as its only argument.
     */
    public void showLocalArtistActionBottomDialog(Context context, FragmentManager fragmentManager, LocalArtist localArtist) {

        if (context != null) {
            Bundle args = new Bundle();
            args.putParcelable("local_artist", localArtist);
            LocalArtistActionDialog localArtistActionDialog = new LocalArtistActionDialog();
            localArtistActionDialog.setArguments(args);
            localArtistActionDialog.show(fragmentManager, localArtistActionDialog.getTag());
        }
    }

    /**
     * Shows the album actions sheet with the album as its only argument.
     */
    public void showLocalAlbumActionBottomDialog(Context context, FragmentManager fragmentManager, LocalAlbum localAlbum) {

        if (context != null) {
            Bundle args = new Bundle();
            args.putParcelable("local_album", localAlbum);
            LocalAlbumActionDialog localAlbumActionDialog = new LocalAlbumActionDialog();
            localAlbumActionDialog.setArguments(args);
            localAlbumActionDialog.show(fragmentManager, localAlbumActionDialog.getTag());
        }
    }

    /**
     * The timer sheet takes no arguments; a null context shows nothing.
     */
    public void showTimerBottomDialog(Context context, FragmentManager fragmentManager) {

        if (context != null) {
            TimerDialog timerDialog = new TimerDialog();
            timerDialog.show(fragmentManager, timerDialog.getTag());
        }
    }

    /**
     * With user_id missing or "000" and a non-empty list, the list is split on exactly ", " and
     * each name is checked against the installed applications. The first match sets vk_enable to
     * true and returns true. Any other user_id enables the flag without a check. No match, an
     * empty list or an exception falls through to store false. For example, "a.b, c.d" is checked
     * as a.b and then c.d.
     */
    public boolean isAppExisted(String list) {
        try {
            if(pref.getString("user_id", "000").equals("000") && (list != null && !list.equals(""))) {
                String packagesArray[] = list.split(", ");
                for (String pack : packagesArray) {
                    // The installed list is fetched again for every package name in the input.
                    PackageManager pm = context.getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                    for (ApplicationInfo pInfo : packages) {
                        if (pInfo.packageName.equals(pack)) {
                            pref.edit().putBoolean("vk_enable", true).apply();
                            return true;
                        }
                    }
                }
            } else if(!pref.getString("user_id", "000").equals("000")){
                pref.edit().putBoolean("vk_enable", true).apply();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pref.edit().putBoolean("vk_enable", false).apply();
        return false;
    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap. A drawable with no
     * intrinsic size reports -1, and createBitmap then throws. Before Lollipop the drawable is
     * wrapped and mutated so that changes stay off the shared cached instance.
     */
    public Bitmap getBitmapFromVectorDrawable(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * The bitmap goes through a JPEG round trip, which drops alpha, so decodeStream can apply
     * inSampleSize 2 and halve each side (400×400 becomes 200×200) before blurring. The blur uses
     * radius 8, inside RenderScript's allowed range of up to 25, and its result is copied back
     * into the downsampled bitmap.
     */
    public Drawable convertBitmapToBlurredDrawable(Bitmap bitmap, Context context) {
        RenderScript rs = RenderScript.create(context);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;

        final ByteArrayOutputStream outPutStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outPutStream);
        byte[] bytes = outPutStream.toByteArray();
        final ByteArrayInputStream inPutStream = new ByteArrayInputStream(bytes);
        Bitmap bmpOut = BitmapFactory.decodeStream(inPutStream, null, options);

        Allocation input = Allocation.createFromBitmap(rs, bmpOut);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(8f);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bmpOut);
        return new BitmapDrawable(context.getResources(), bmpOut);
    }

    /**
     * Turns 80dp into pixels for the current density; at density 2.75 that is 220 px. Each call
     * adds one more decoration to the list.
     */
    public void setBottomPlayerPadding(RecyclerView recyclerView){
        int dpValue = 80;
        // get pixel values from dp/dip values
        int margine = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                context.getResources().getDisplayMetrics()));
        recyclerView.addItemDecoration(new RecyclerViewDecoration(margine));
    }

    /**
     * Looks up the platform dimension navigation_bar_height by name. An id of 0 means it was not
     * found, and the padding is then left unchanged. Below O_MR1 the bottom padding is reset to
     * zero.
     */
    public void setBottomNavigationPadding(RecyclerView recyclerView){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int height = resources.getDimensionPixelSize(resourceId);
                recyclerView.setPadding(0, 0, 0, height);
            }
        } else {
            recyclerView.setPadding(0, 0, 0 ,0);
        }
    }

    /**
     * True only when both storage permissions are granted.
     */
    public boolean isReadAndWriteExternalPermissionGranted(){
        int res = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int res2 = context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        return res == PackageManager.PERMISSION_GRANTED && res2 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * getExternalFilesDirs returns one entry per storage volume, so a second entry implies a
     * secondary volume.
     */
    public boolean hasRemovableSdCard(){
        return ContextCompat.getExternalFilesDirs(context, null).length >= 2;
    }

    /**
     * The four getParentFile hops climb from <volume>/Android/data/<package>/files up to the
     * volume root, for example from /storage/XXXX/Android/data/pkg/files to /storage/XXXX.
     */
    public String getRemovableSdCardPath(){
        if(ContextCompat.getExternalFilesDirs(context, null).length >= 2){
            return ContextCompat.getExternalFilesDirs(context, null)[1].getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
        }else return "";
    }

    /**
     * The same climb on the first entry, so /storage/emulated/0/Android/data/pkg/files gives
     * /storage/emulated/0.
     */
    public String getInternalStoragePath(){
        if(ContextCompat.getExternalFilesDirs(context, null).length >= 1){
            return ContextCompat.getExternalFilesDirs(context, null)[0].getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
        }else return "";
    }

    /**
     * Splits the time into hours, minutes and seconds. For example, 3,725,000 ms is 3,725 s,
     * giving 1 hour, then 125 s left, which is 2 minutes and 5 seconds, formatted with the long
     * pattern. Both patterns receive all three values in the order hours, minutes, seconds.
     */
    public String makeShortTimeString(final long millis) {

        long secs = millis / 1000;
        long hours, mins;

        hours = secs / 3600;
        secs%=3600;
        mins = secs / 60;
        secs = secs % 60;

        final String durationFormat = context.getResources().getString(
                hours == 0 ? R.string.durationformatshort : R.string.durationformatlong);

        return String.format(durationFormat, hours, mins, secs);
    }

    //<editor-fold desc="Log file utils">
    public static void addLogError(String className, String text) {
        Log.e(className, text);
    }
    //</editor-fold>

    //<editor-fold desc="Scan for files">
    public void scanFiles(List<LocalAudio> original_audio_list, String recoursePath, String recourseSdPath, boolean isFullScan, View view) {
        if(isFullScan) {
            if (fullScanSnackbar != null && fullScanSnackbar.isShown()) return;
            if(view != null)
            fullScanSnackbar = Snackbar.make(view,
                    Html.fromHtml("<font color=\"#ffffff\">Syncing all files. Please, wait...</font>"),
                    Snackbar.LENGTH_INDEFINITE);

            if (fullScanSnackbar != null) {
                // Created just before show(), so scanDirectory, which uses it only while the
                // snackbar is shown, always finds it set.
                fullScanMainThread = new Handler(Looper.getMainLooper());
                fullScanSnackbar.show();
            }
        }
        // A new pool is made for each call but gets only this one task; sendData shuts it down
        // when the task ends.
        ExecutorService service = Executors.newFixedThreadPool(300);
        service.submit(() -> {
            if(recoursePath != null && !recoursePath.equals("")) {
                File home = new File(recoursePath);
                File[] listFiles = home.listFiles();
                if (listFiles != null && listFiles.length > 0) {
                    // loop through all files
                    for (File file : listFiles) {
                        if (file.isDirectory()) {
                            scanDirectory(file);
                        } else {
                            addSongToList(file);
                        }
                    }
                }
            }

            if(recourseSdPath != null && !recourseSdPath.equals("")) {
                File homeSd = new File(recourseSdPath);
                File[] listFilesSd = homeSd.listFiles();
                if (listFilesSd != null && listFilesSd.length > 0) {
                    // loop through all files
                    for (File file : listFilesSd) {
                        if (file.isDirectory()) {
                            scanDirectory(file);
                        } else {
                            addSongToList(file);
                        }
                    }
                }
            }
           // Runs on the worker thread once both roots have been walked.
           sendData(service, original_audio_list);
        });

    }

    /**
     * A song counts as already known when its title appears anywhere in the text of
     * original_audio_list.toString(). Each unknown file is sent to the media scanner by broadcast.
     * After one second the main thread dismisses the snackbar and posts an updateList event for
     * LocalAllSongsFragment. songsList is then replaced so the next scan starts empty.
     */
    private void sendData(ExecutorService es, List<LocalAudio> original_audio_list){
        final int[] scannedCount = {0};
        for (HashMap<String, String> song : songsList) {
            if (!original_audio_list.toString().contains(song.get("songTitle").replace(".mp3", ""))) {
                scannedCount[0]++;
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(song.get("songPath")))));
            }
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (fullScanSnackbar != null && fullScanSnackbar.isShown()) {
                fullScanSnackbar.dismiss();
            }

            String[] update = {LocalAllSongsFragment.class.getSimpleName()};
            EventBus.getDefault().post(new Data(update, "updateList"));
        }, 1000);
        context.getContentResolver().notifyChange(Uri.parse("content://media"), null);
        songsList = new ArrayList<>();
        es.shutdown();
    }

    /**
     * Recurses depth-first. Progress text is posted through the main-looper handler because the
     * snackbar must be changed on the UI thread.
     */
    private void scanDirectory(File directory) {
        if(fullScanSnackbar != null && fullScanSnackbar.isShown()) {
            fullScanMainThread.post(() ->
                    fullScanSnackbar.setText(Html.fromHtml("<font color=\"#ffffff\">Scanned folder: " + directory.getName() + "</font>")));
        }

        if (directory != null) {
            File[] listFiles = directory.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                // loop through all files
                for (File file : listFiles) {
                    if (file.isDirectory()) {
                        scanDirectory(file);
                    } else {
                        addSongToList(file);
                    }
                }
            }
        }
    }

    /**
     * Returns the first slice of source that equals find when case is ignored, keeping source's
     * own casing: find "abc" in "xxABcx" gives "ABc". An empty find returns "" at once, and a
     * source shorter than find skips the loop and also returns "".
     */
    public String getContainStringCaseInsensitive(String find, String source) {
        int step = find.length();
        for(int i=0; i <= source.length() - find.length(); i++) {
            String tmp = source.substring(i, step + i);
            if(tmp.equalsIgnoreCase(find)) return tmp;
        }
        return "";
    }

    /**
     * Only names ending in lowercase ".mp3" are kept. The title drops the last four characters, so
     * "Song.mp3" becomes "Song".
     */
    private void addSongToList(File song) {
        if (song.getName().endsWith(".mp3")) {
            HashMap<String, String> songMap = new HashMap<>();
            songMap.put("songTitle", song.getName().substring(0, (song.getName().length() - 4)));
            songMap.put("songPath", song.getPath());
            songsList.add(songMap);
        }
    }
    //</editor-fold>

    public void animDown(View view) {
        // new Handler() binds to the calling thread's looper, so this must be called on a looper
        // thread; the post runs the animation on that looper's next pass. The view shrinks to 95%
        // around its center in 80 ms, and fillAfter holds it there until animUp.
        new Handler().post(() -> {
            anim = new ScaleAnimation(
                    1.f, .95f,
                    1.f, .95f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            anim.setFillAfter(true);
            anim.setDuration(80);
            anim.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(anim);
        });
    }

    public void animUp(View view) {
        // Reverses animDown by scaling from 95% back to full size with the same center, duration
        // and interpolator.
        new Handler().post(() -> {
            anim = new ScaleAnimation(
                    .95f, 1.f,
                    .95f, 1.f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            anim.setFillAfter(true);
            anim.setDuration(80);
            anim.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(anim);
        });
    }
}
