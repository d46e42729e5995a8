package com.pelnotra.android.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.pelnotra.android.R;
import com.vk.sdk.VKSdk;

import retrofit2.Retrofit;

public class App extends Application {

    private static MintonApi mintonApi;

    @Override
    public void onCreate() {
        super.onCreate();
        mintonApi = new Retrofit.Builder()
                .baseUrl(getString(R.string.url_update_server))
                // Callbacks on the main thread, as Retrofit does on a device (on a JVM it would use OkHttp's thread).
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(MintonApi.class);
        // The SDK's users.get (VKHelper, VKSettingsFragment) takes its API version from here.
        VKSdk.initialize(this);
    }

    /**
     * The app's own update server, asked by the splash screen.
     */
    public static MintonApi getMintonApi() {
        return mintonApi;
    }
}
