package com.pelnotra.android.constant;

import android.os.Environment;

public final class Constant {

    /** Grid columns when pref_grid_list_count is unset; matches the grid_size preference default. */
    public static final int def_grid_list_count = 2;

    /** Where update APKs are downloaded, beside the app's other folders on external storage. */
    public static final String def_location_apks =
            Environment.getExternalStorageDirectory() + "/.Minton Music/apks";

    public static final String NOTIFICATION_CHANNEL_PLAYER_NAME = "Player";
    public static final String NOTIFICATION_CHANNEL_NAME = "Notifications";
    public static final String NOTIFICATION_CHANNEL_DOWNLOAD_PROGRESS_NAME = "Download progress";
    public static final String NOTIFICATION_CHANNEL_CACHE_PROGRESS_NAME = "Cache progress";

    private Constant() {
    }
}
