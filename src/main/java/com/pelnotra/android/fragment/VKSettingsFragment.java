/*
 * Shows the VK account, auto-cache and clear-cache settings and acts on taps on them. onCreate
 * loads the preference XML, finds the three preferences, builds two multi-choice dialogs and fills
 * in the account row. The account row's summary text doubles as state: onPreferenceClick compares
 * it with the login and logout strings to pick an action, so setPreferenceData must set exactly
 * those strings. Login and logout results come back as sticky EventBus Data events tagged with
 * TAG, which redraw the account row.
 */
package com.pelnotra.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelnotra.android.R;
import com.pelnotra.android.activity.MainActivity;
import com.pelnotra.android.db.SQLite;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.service.VKAudioService;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.File;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class VKSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    // Tag a Data event must carry to be handled by onEvent; also used as the log tag.
    private final static String TAG = VKSettingsFragment.class.getSimpleName();

    // These keys must match the preference XML; initPreferences and onPreferenceClick both rely on
    // them.
    private final static String KEY_VK_LOGIN_LOGOUT = "vk_login_logout";
    private final static String KEY_AUTO_CACHE = "auto_cache";
    private final static String KEY_CLEAR_CACHE = "clear_cache";

    private Preference vkLoginLogout, clearCache, autoCache;
    // Built once in initDialogs and reused for every tap.
    private MaterialDialog clearCacheDialog, autoCacheCategoryDialog;
    private Helper helper;
    private VKHelper vkHelper;
    private SharedPreferences pref;

    public VKSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded here, not in the empty onCreatePreferences; they must exist
        // before initPreferences looks them up.
        addPreferencesFromResource(R.xml.vk_settings_preferences);
        initHelper();
        initPreferences();
        // Dialogs are built only with an attached activity; the auto-cache and clear-cache taps
        // show them later.
        if (getActivity() != null)
            initDialogs();
        setOnPreferenceClickListener(vkLoginLogout, clearCache, autoCache);
        setPreferenceData();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    private void initHelper() {
        // Helpers are given the application context.
        helper = Helper.getInstance(getActivity().getApplicationContext());
        vkHelper = VKHelper.getInstance(getActivity().getApplicationContext());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void initDialogs() {
        clearCacheDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.txt_choose_category)
                .items(R.array.pref_clear_cache_category_entries)
                .itemsCallbackMultiChoice(null, (dialog, which, text) -> {

                    // Each checked index clears one cache category in the database and its folder:
                    // 0 "/m", 1 "/s", 2 "/p", 3 "/r", 4 "/o"; other indices do nothing. Checking 1
                    // and 3, for example, clears categories 1 and 3 and shows the success toast
                    // twice.
                    for (int index : which)
                        switch (index) {
                            case 0:
                                SQLite.getInstance(getActivity()).clearCacheDbByCategory(0);
                                clearDir("/m");
                                break;
                            case 1:
                                SQLite.getInstance(getActivity()).clearCacheDbByCategory(1);
                                clearDir("/s");
                                break;
                            case 2:
                                SQLite.getInstance(getActivity()).clearCacheDbByCategory(2);
                                clearDir("/p");
                                break;
                            case 3:
                                SQLite.getInstance(getActivity()).clearCacheDbByCategory(3);
                                clearDir("/r");
                                break;
                            case 4:
                                SQLite.getInstance(getActivity()).clearCacheDbByCategory(4);
                                clearDir("/o");
                                break;

                        }
                    // Returning true lets the dialog accept the selection.
                    return true;
                })
                .positiveText(R.string.txt_clear_cache).positiveColorRes(R.color.colorRed)
                .negativeText(R.string.txt_cancel).negativeColorRes(R.color.colorGrey)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        autoCacheCategoryDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.txt_choose_category)
                .items(R.array.pref_cache_category_entries)
                .itemsCallbackMultiChoice(null, (dialog, which, text) -> {
                    // The choice is stored as Arrays.toString text, so indices 0 and 2 become "[0,
                    // 2]" and no choice becomes "[]"; setChoosenAutoCacheIndicates parses this
                    // format back.
                    if (which.length >= 1)
                        pref.edit().putString("auto_cache_categories", Arrays.toString(which)).apply();
                    else
                        pref.edit().putString("auto_cache_categories", Arrays.toString(new Integer[0])).apply();
                    return true;
                })
                .positiveText(R.string.txt_choose).negativeColorRes(R.color.colorGrey)
                .negativeText(R.string.txt_cancel).onNegative((dialog, which) -> dialog.dismiss())
                .cancelListener(dialog -> setChoosenAutoCacheIndicates())
                .build();
        // Preselects the saved categories so the dialog opens with them checked.
        setChoosenAutoCacheIndicates();
    }

    private void clearDir(String folder) {
        File dir;
        // "use_sd_card" picks the removable card as the root, otherwise primary external storage;
        // the folder below the root is the same either way.
        if (pref.getBoolean("use_sd_card", false))
            dir = new File(helper.getRemovableSdCardPath() + "/.Minton Music" + folder);
        else
            dir = new File(Environment.getExternalStorageDirectory().toString() + "/.Minton Music" + folder);
        // Deletes the folder with its contents; the toast follows without checking the outcome.
        helper.deleteRecursive(dir);
        Toast.makeText(getActivity(), R.string.msj_successful, Toast.LENGTH_SHORT).show();
    }

    private void setChoosenAutoCacheIndicates() {
        // Reverses the stored format: "[0, 2]" loses its brackets to "0, 2" and splits on ", "
        // into "0" and "2". "[]" becomes "", which splits into one empty string.
        String[] categories = pref
                .getString("auto_cache_categories", Arrays.toString(new Integer[0]))
                .replace("[", "")
                .replace("]", "")
                .split(", ");
        if (categories.length >= 1) {
            Integer[] categoriesInt = new Integer[categories.length];
            for (int i = 0; i < categories.length; i++)
                if (!categories[i].equals("")) {
                    categoriesInt[i] = Integer.valueOf(categories[i]);
                    // Called after each parsed value; the last call carries all of them.
                    autoCacheCategoryDialog.setSelectedIndices(categoriesInt);
                }
        }
    }

    private void setPreferenceData() {
        // Four states in order: feature off shows the disabled text; no stored user id ("000"
        // default) shows login; a stored name shows "name surname" with logout; otherwise the
        // profile is fetched first.
        if (!pref.getBoolean("vk_enable", false)) {
            vkLoginLogout.setTitle("");
            vkLoginLogout.setSummary(getActivity().getResources().getString(R.string.txt_disabled));
        } else if (pref.getString("user_id", "000").equals("000")) {
            vkLoginLogout.setTitle("");
            vkLoginLogout.setSummary(getActivity().getResources().getString(R.string.txt_login));
        } else if (!pref.getString("name", "000").equals("000")) {
            vkLoginLogout.setTitle(pref.getString("name", "000") + " " + pref.getString("surname", "000"));
            vkLoginLogout.setSummary(getActivity().getResources().getString(R.string.txt_logout));
        } else {
            // Asks the VK API for the user's first name, last name and 200-pixel photo, using the
            // stored token and user id.
            VKRequest request = VKApi.users().get(VKParameters.from(
                    "fields", "photo_200",
                    "count", 1,
                    "access_token", pref.getString("access_token", "000"),
                    "owner_id", pref.getString("user_id", "000")));
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    try {
                        // Reads the first user of the "response" array; any missing field ends in
                        // the catch and leaves the row unchanged.
                        JSONObject data = response.json.getJSONArray("response").getJSONObject(0);
                        String photo200 = data.getString("photo_200");
                        String name = data.getString("first_name");
                        String surname = data.getString("last_name");
                        // With the name stored, later calls take the stored-name branch without a
                        // request.
                        pref.edit().putString("photo_200", photo200).putString("name", name).putString("surname", surname).apply();
                        // The title is read back from the preferences just written.
                        vkLoginLogout.setTitle(pref.getString("name", "000") + " " + pref.getString("surname", "000"));
                        vkLoginLogout.setSummary(getActivity().getResources().getString(R.string.txt_logout));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    // On error the row keeps whatever it showed before.
                    Helper.addLogError(TAG, String.valueOf(error));
                }
            });
        }
    }

    private void setOnPreferenceClickListener(Preference... preferences) {
        for (Preference preference : preferences)
            preference.setOnPreferenceClickListener(this);
    }

    private void initPreferences() {
        vkLoginLogout = findPreference(KEY_VK_LOGIN_LOGOUT);
        autoCache = findPreference(KEY_AUTO_CACHE);
        clearCache = findPreference(KEY_CLEAR_CACHE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data info) {
        if (info.getTags() == null)
            return;

        // The loop stops at the first tag that is null or not TAG, so only leading TAG entries are
        // acted on.
        for (String tag : info.getTags()) {
            if (tag == null || !tag.equals(TAG) || info.getAction() == null)
                break;
            switch (info.getAction()) {
                // Both login and logout just redraw the account row from the stored preferences.
                case "vkLogin":
                case "vkLogout":
                    setPreferenceData();
                    break;
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {

            case KEY_VK_LOGIN_LOGOUT:
                // The summary decides the action; the disabled summary matches neither string, so
                // a tap does nothing while VK is off.
                if (preference.getSummary().equals(getActivity().getResources().getString(R.string.txt_login)))
                    vkHelper.loginVK(getActivity(), null);
                else if (preference.getSummary().equals(getActivity().getResources().getString(R.string.txt_logout)))
                    vkHelper.logoutVK(getActivity(), o -> {
                        // After logout, if the VK audio service reports itself working, it is
                        // paused and MainActivity gets a sticky "secPlayerHide" event to hide its
                        // player.
                        if (VKAudioService.getInstance().isWorkingVkService()) {
                            VKAudioService.getInstance().pauseAudioService(getActivity());
                            String[] tags = {MainActivity.class.getSimpleName()};
                            EventBus.getDefault().postSticky(new Data(tags, "secPlayerHide"));
                        }
                    });
                break;
            case KEY_AUTO_CACHE:
                autoCacheCategoryDialog.show();
                break;
            case KEY_CLEAR_CACHE:
                clearCacheDialog.show();
                break;

        }
        // Returning false reports the click as not handled to the preference framework.
        return false;
    }
}
