/*
 * A lazily created shared instance that gathers account helpers: sign-in through an embedded
 * WebView that stores the access token, user id and cookies in default SharedPreferences, then a
 * profile fetch, logout, and a silent cookie refresh in a hidden static WebView. The first
 * getInstance call creates the instance, the preferences handle and an interstitial ad that
 * reloads itself whenever it is closed; later calls reuse them and ignore their context. Downloads
 * and caching start their services after a storage-permission check and may show that ad. Other
 * methods format durations and file names, build a login URL from a delimited string, and open an
 * audio action dialog once the track has an https URL.
 */
package com.pelnotra.android.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.pelnotra.android.R;
import com.pelnotra.android.adapter.VKAudioAdapter;
import com.pelnotra.android.api.Api;
import com.pelnotra.android.dialogbottom.VKAudioActionDialog;
import com.pelnotra.android.fragment.VKSettingsFragment;
import com.pelnotra.android.listener.OnAudioUrlUpdateListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.model.VKAudio;
import com.pelnotra.android.service.CacheService;
import com.pelnotra.android.service.DownloadService;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class VKHelper {

    /**
     * Created and loaded in getInstance; shown after a service start unless the is_free preference
     * is true.
     */
    public static InterstitialAd interstitialAd;

    /**
     * Set only on the first getInstance call, together with the static pref and interstitialAd, so
     * any method that reads pref expects getInstance to have run first.
     */
    private static VKHelper instance = null;

    private final String TAG = VKHelper.class.getSimpleName();

    /**
     * Context from the first getInstance call, used by isNetworkReady and makeShortTimeString;
     * methods that take their own Context parameter use that one instead.
     */
    private final Context context;
    /**
     * 0 when no cookie refresh is running and 1 while one is.
     */
    private int busy;

    /**
     * Hidden WebView shared by cookie refreshes: created lazily in refreshCookie, then destroyed
     * and nulled when a refresh reaches its target page; after a failed load it stays and is
     * reused.
     */
    private static WebView browser;

    private static SharedPreferences pref;
    /**
     * startTime is set when a refresh client is built and endTime when that refresh succeeds;
     * their difference is only logged.
     */
    private long startTime;
    private long endTime;

    private Snackbar snackbar;

    public VKHelper(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized, so the first call is expected on one thread; the context passed then is
     * the one kept in the instance.
     */
    public static VKHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VKHelper(context);
            pref = PreferenceManager.getDefaultSharedPreferences(context);
            interstitialAd = new InterstitialAd(context);
            if (!interstitialAd.isLoading()) {
                interstitialAd.setAdUnitId(context.getResources().getString(R.string.full_ad_unit_id));
                // The close listener requests a new ad each time one is dismissed, so another can
                // be ready for the next download or cache start.
                interstitialAd.setAdListener(new AdListener() {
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

    /**
     * Loads url in the hidden WebView so the site can set its cookies; CookieRefreshClient reports
     * the outcome to onSuccessListener as true or false.
     */
    public void refreshCookie(Context context, String url, OnSuccessListener onSuccessListener) {
        // busy is 1 while a refresh runs, and later calls are dropped along with
        // their listeners. The refresh client resets it to 0 when the target page is reached or
        // a page fails to load.
        if (busy == 0) {
            Log.e(TAG + " --------->>>", "refreshCookie " + url);
            if (browser == null) {
                setBrowser(context);
            }

            // A new client per call carries this call's listener and restarts the timer, replacing
            // the client from any earlier refresh.
            browser.setWebViewClient(new CookieRefreshClient(context, onSuccessListener));

            browser.loadUrl(url);

            busy = 1;
        }
    }

    /**
     * Configures the refresh WebView for cookie work only: a mobile user agent, JavaScript and DOM
     * storage on for the site's scripts, images and caching off so each page is fetched fresh, and
     * no form data, geolocation or zoom.
     */
    private void setBrowser(Context context) {
        browser = new WebView(context);
        browser.setLayerType(View.LAYER_TYPE_NONE, null);

        browser.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setBlockNetworkImage(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        browser.getSettings().setSaveFormData(false);
        browser.getSettings().setLoadsImagesAutomatically(false);
        browser.getSettings().setGeolocationEnabled(false);
        browser.getSettings().setSupportZoom(false);
    }

    /**
     * Persists cookies set in the WebView: from Lollipop onward it allows third-party cookies for
     * the static browser and flushes CookieManager, and before that it uses CookieSyncManager.
     */
    public static void syncCookie() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(browser, true);
            cookieManager.flush();
        } else {
            final CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
            cookieSyncManager.sync();
        }
    }

    /**
     * On Marshmallow and later, a missing storage-read permission leads to a request for read and
     * write permission with request code 1006 for cache-all and 1005 otherwise, and no service
     * starts in that branch. In that case context must be an Activity for the cast. Otherwise the
     * download or cache service starts directly.
     */
    public void checkPermissionsForStartDownService(Context context, boolean fromCacheAll, boolean fromPlayer) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) context).requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, fromCacheAll ? 1006 : 1005);
        } else if (!fromCacheAll) {
            startDownloadService(context);
        } else {
            startCacheService(context, fromPlayer);
        }
    }

    /**
     * Removes slashes and cuts artist and title to 25 characters each. For example, artist "A/B"
     * with title "Song" gives "AB - Song.mp3", and a 30-character title keeps only its first 25.
     */
    public String generateDownloadItemName(VKAudio audio) {
        String stringArtist = audio.getArtist().replace("/", "");
        String artist = (stringArtist.length() > 25) ? stringArtist.substring(0, 25) : stringArtist;
        String stringTitle = audio.getTitle().replace("/", "");
        String title = (stringTitle.length() > 25) ? stringTitle.substring(0, 25) : stringTitle;

        return artist + " - " + title + ".mp3";
    }

    /**
     * Starts CacheService with the action start_download, then shows a loaded interstitial unless
     * is_free is set or the call came from the player.
     */
    private void startCacheService(Context context, boolean fromPlayer) {
        Intent cacheIntent = new Intent(context, CacheService.class);
        cacheIntent.setAction("start_download");
        context.startService(cacheIntent);

        if (interstitialAd != null && interstitialAd.isLoaded() && !pref.getBoolean("is_free", false)) {
            if (!fromPlayer) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Starts DownloadService with the action start_download, then shows a loaded interstitial
     * unless is_free is set.
     */
    private void startDownloadService(Context context) {
        Intent downloadIntent = new Intent(context, DownloadService.class);
        downloadIntent.setAction("start_download");
        context.startService(downloadIntent);

        if (interstitialAd != null && interstitialAd.isLoaded() && !pref.getBoolean("is_free", false)) {
            interstitialAd.show();
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, and uses the short format when hours is
     * 0 and the long one otherwise. For example, 3,725,000 ms gives dur 3725, hours 1, minutes
     * (3725 - 3600) / 60 = 2, and seconds 3725 - 3720 = 5.
     */
    public String makeShortTimeString(long duration) {

        long dur = duration / 1000;
        long hours = dur / 3600;
        long minutes = (dur - hours * 3600) / 60;
        long seconds = dur - (hours * 3600 + minutes * 60);
        String durationFormat = context.getResources().getString(hours == 0 ? R.string.durationformatshort : R.string.durationformatlong);

        return String.format(durationFormat, hours, minutes, seconds);
    }

    /**
     * Uses the static ad created in getInstance; called from there and from the ad's close
     * listener.
     */
    private static void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Returns false when the connectivity service is unavailable, when there is no active network,
     * or when the active network is not connected.
     */
    public boolean isNetworkReady() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Builds an https URL on the login host from a string split on "<!>". Only a string with
     * exactly seven parts adds the login parameters, taking parts 5 and 6 as ip_h and to. Null
     * gives an empty string, and any other part count gives the bare host URL.
     */
    public String vkUrlBuilder(String data) {
        if (data == null) {
            return "";
        }
        HashMap<String, String> params = new HashMap<>();
        if (data.split("<!>").length == 7) {
            params.put("act", "slogin");
            params.put("role", "fast");
            params.put("role", "fast");
            params.put("ip_h", data.split("<!>")[5]);
            params.put("to", data.split("<!>")[6]);
        }
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("login.vk.com");
        // The parameter order follows HashMap iteration, so it is not fixed.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        return builder.build().toString();
    }

    /**
     * A track whose URL starts with https opens the dialog at once; any other track first fetches
     * fresh data through Api and opens the dialog with the returned track.
     */
    public void checkUrlAndShowActionDialog(Context context, FragmentManager supportFragmentManager, List<VKAudio> vkAudioList, VKAudio audio, VKAudioAdapter adapter, int position, boolean isTop, boolean isRecentlyPlayed) {
        if (audio.getUrl() != null && audio.getUrl().startsWith("https://")) {
            showVKAudioBottomActionDialog(context, supportFragmentManager, vkAudioList, audio, adapter, position, isTop, isRecentlyPlayed);
        } else {
            refreshAndShowBottomActionDialog(context, supportFragmentManager, vkAudioList, audio, adapter, position, isTop, isRecentlyPlayed);
        }
    }

    public void showVKAudioBottomActionDialog(Context context, FragmentManager supportFragmentManager, List<VKAudio> vkAudioList, VKAudio audio, VKAudioAdapter adapter, int position, boolean isTop, boolean isRecentlyPlayed) {
        if (context != null) {
            // The track goes in as a parcelable argument, while the adapter, list, position and
            // flags go to the dialog's constructor.
            Bundle args = new Bundle();
            args.putParcelable("vk_audio", audio);
            VKAudioActionDialog actionDialog = new VKAudioActionDialog(adapter, position, vkAudioList, isTop, isRecentlyPlayed);
            actionDialog.setArguments(args);
            actionDialog.show(supportFragmentManager, actionDialog.getTag());
        }
    }

    private void refreshAndShowBottomActionDialog(Context context, FragmentManager supportFragmentManager, List<VKAudio> vkAudioList, VKAudio audio, VKAudioAdapter adapter, int position, boolean isTop, boolean isRecentlyPlayed) {
        // The stored token falls back to "000" when none is saved; on failure no dialog opens and
        // nothing is reported.
        Api.getInstance(context).getAudioData(audio, pref.getString("access_token", "000"), new OnAudioUrlUpdateListener() {
            @Override
            public void onSuccess(VKAudio audio) {
                showVKAudioBottomActionDialog(context, supportFragmentManager, vkAudioList, audio, adapter, position, isTop, isRecentlyPlayed);
            }

            @Override
            public void onFailed() {

            }
        });

    }

    /**
     * Runs only with a network. It shows a dialog whose WebView loads the auth page. A redirect
     * URL holding an access token saves the token, user id and cookies, closes the dialog, fetches
     * the profile and reports true. A denied redirect only closes the dialog, without calling the
     * listener.
     */
    public void loginVK(Context context, OnSuccessListener onSuccessListener) {
        if (isNetworkReady()) {
            MaterialDialog loginDialog = new MaterialDialog.Builder(context)
                    .customView(R.layout.lay_vk_login_dialog, false).show();

            RelativeLayout customView = (RelativeLayout) loginDialog.getCustomView();

            if (customView != null) {

                final WebView webView = customView.findViewById(R.id.web_view);
                final ProgressBar progressBar = customView.findViewById(R.id.progress_bar);

                if (webView != null) {
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);

                            // A progress bar replaces the page while each page loads.
                            progressBar.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.GONE);

                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);

                            progressBar.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url.contains("access_token")) {

                                String cookie = CookieManager.getInstance().getCookie(url);

                                // Splitting on "=" expects the token in the first value and the
                                // user id in the fourth. For example,
                                // "x#access_token=T&expires_in=0&user_id=5" splits into
                                // ["x#access_token", "T&expires_in", "0&user_id", "5"], giving T
                                // and 5.
                                String[] responseData = url.split("=");
                                String accessToken = responseData[1].split("&")[0];
                                String userId = responseData[3];
                                pref.edit().putString("access_token", accessToken).putString("user_id", userId).putString("vk_cookies", cookie).apply();

                                if (loginDialog != null && loginDialog.isShowing()) {
                                    loginDialog.dismiss();
                                }
                                progressBar.setVisibility(View.GONE);
                                webView.setVisibility(View.VISIBLE);

                                // The profile fetch reads the token and user id saved just above.
                                setUserData();

                                if (onSuccessListener != null) {
                                    onSuccessListener.onSuccess(true);
                                }
                            } else if (url.contains("access_denied")) {
                                if (loginDialog != null && loginDialog.isShowing()) {
                                    loginDialog.dismiss();
                                }

                                progressBar.setVisibility(View.GONE);
                                webView.setVisibility(View.VISIBLE);


                            }
                            // The default result lets the WebView load the URL as usual.
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    });

                }

                if (webView != null) {

                    // JavaScript and DOM storage are turned on before the auth page loads.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.loadUrl(context.getResources().getString(R.string.url_vk_auth));
                }
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the signed-in user's 200-pixel photo and names with the stored token and id, saves
     * them as photo_200, name and surname, and posts a vkLogin Data event addressed to
     * VKSettingsFragment. A parse error is printed and no event is posted; a request error is
     * logged.
     */
    private void setUserData() {
        VKRequest vkRequest = VKApi.users().get(VKParameters.from("fields", "photo_200", "count", 1, "access_token", pref.getString("access_token", "000"), "owner_id", pref.getString("user_id", "000")));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                try {
                    JSONObject jsonObject = response.json.getJSONArray("response").getJSONObject(0);
                    String photoUrl = jsonObject.getString("photo_200");
                    String name = jsonObject.getString("first_name");
                    String lastName = jsonObject.getString("last_name");

                    pref.edit().putString("photo_200", photoUrl).putString("name", name).putString("surname", lastName).apply();

                    String[] keys = {VKSettingsFragment.class.getSimpleName()};
                    EventBus.getDefault().post(new Data(keys, "vkLogin"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);

                Helper.addLogError(TAG, String.valueOf(error));
            }
        });
    }

    /**
     * Asks for confirmation first. Only the positive button clears the user id, token, cookies and
     * names, posts a sticky vkLogout event that an EventBus subscriber registering later still
     * receives, and reports true.
     */
    public void logoutVK(Context context, OnSuccessListener onSuccessListener) {
        new MaterialDialog.Builder(context)
                .title(R.string.txt_logout)
                .content(R.string.msj_vk_logout)
                .positiveText(R.string.txt_logout)
                .positiveColorRes(R.color.colorRed)
                .negativeText(context.getResources().getString(R.string.txt_cancel))
                .negativeColorRes(R.color.colorGrey)
                .onPositive((dialog, which) -> {
                    pref.edit().remove("user_id").remove("access_token").remove("vk_cookies").remove("name").remove("surname").apply();
                    String[] keys = {VKSettingsFragment.class.getSimpleName()};
                    EventBus.getDefault().postSticky(new Data(keys, "vkLogout"));

                    if (onSuccessListener != null) {
                        onSuccessListener.onSuccess(true);
                    }
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Watches the hidden browser during a refresh: reaching a URL that marks the target page saves
     * the cookies and reports true, and a load error reports false. Both paths reset busy.
     */
    private class CookieRefreshClient extends WebViewClient {

        private final Context context;
        /**
         * Both outcomes call this listener without a null check, so it must be non-null.
         */
        private final OnSuccessListener onSuccessListener;

        CookieRefreshClient(Context context, OnSuccessListener onSuccessListener) {
            this.onSuccessListener = onSuccessListener;
            this.context = context;
            try {
                // The cast needs an Activity context; with any other context the exception is
                // printed and construction goes on without a snackbar.
                snackbar = Snackbar.make(((Activity) context).getWindow().getDecorView().getRootView(), R.string.txt_please_wait, Snackbar.LENGTH_INDEFINITE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startTime = System.currentTimeMillis();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e(TAG + " OverrideUrl ----------->>", url);

            // Either marker ends the refresh: cookies for the site root are saved as vk_cookies
            // and then synced to storage.
            if (url.contains("setdomain=") || url.contains("https://m.vk.com/feed")) {

                String cookie = CookieManager.getInstance().getCookie("https://vk.com/");
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("vk_cookies", cookie).apply();

                syncCookie();

                // The posted task runs after this callback returns, so the WebView is destroyed
                // only once it has left its own callback.
                new Handler().postDelayed(() -> {
                    // Resetting busy lets the next refreshCookie run.
                    busy = 0;
                    endTime = System.currentTimeMillis();
                    onSuccessListener.onSuccess(true);
                    Log.e(TAG + " DURATION -------->>", ((endTime - startTime) / 1000) + " sec");
                    if (browser != null) {
                        browser.destroy();
                    }
                    browser = null;
                }, 0);

            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A page that fails to load ends the refresh unrenewed, so the next refreshCookie runs.
            busy = 0;
            onSuccessListener.onSuccess(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
