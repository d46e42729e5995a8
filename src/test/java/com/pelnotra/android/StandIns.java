package com.pelnotra.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import standin.UpdateStandIn;
import standin.VkStandIn;

/**
 * Starts the stand-in servers of stubs/standin for a test and sets up the host's part: the JVM's
 * https proxy for the VK hosts fixed in the VK SDK and VKHelper, trust in the VK stand-in's
 * certificate, and the browser that Robolectric's WebView lacks.
 */
public final class StandIns {

    private static final File UPDATE_DATA = new File("stubs/standin/update.json");
    private static UpdateStandIn update;
    private static VkStandIn vk;

    private StandIns() {
    }

    public static VkStandIn start() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "8183");
        HttpsURLConnection.setDefaultSSLSocketFactory(VkStandIn.tls().getSocketFactory());
        update = new UpdateStandIn(8181, UPDATE_DATA);
        vk = new VkStandIn(8182, 8183, new File("stubs/standin/vk.json"));
        return vk;
    }

    public static void stop() {
        update.stop();
        vk.stop();
    }

    /** The plugin packages the update stand-in lists (plugin_urls), as the splash stores them. */
    public static String plugins() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(UPDATE_DATA.toPath()), StandardCharsets.UTF_8)).getString("plugin_urls");
    }

    /** The device's part: installs the listed plugin packages; returns the list. */
    public static String installPlugins(Context context) throws Exception {
        String list = plugins();
        for (String pack : list.split(", ")) {
            if (!pack.isEmpty()) {
                PackageInfo info = new PackageInfo();
                info.packageName = pack;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = pack;
                shadowOf(context.getPackageManager()).installPackage(info);
            }
        }
        return list;
    }

    /** Leaves the prefs a login on the VK stand-in leaves (VKHelper.loginVK): a session it knows. */
    public static void logIn(Context context) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(context.getString(R.string.url_vk_auth)).openConnection();
        page.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(page.getHeaderField("Location").replace('#', '?'));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("access_token", redirect.getQueryParameter("access_token"))
                .putString("user_id", redirect.getQueryParameter("user_id"))
                .putString("vk_cookies", page.getHeaderField("Set-Cookie").split(";")[0]).commit();
    }

    /**
     * As a browser would: loads the page the web view was last asked for, keeps the cookie it sets
     * and hands the address it redirects to to the web view's client.
     */
    public static void follow(WebView webView) throws IOException {
        String url = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setInstanceFollowRedirects(false);
        CookieManager.getInstance().setCookie(url, page.getHeaderField("Set-Cookie"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
    }
}
