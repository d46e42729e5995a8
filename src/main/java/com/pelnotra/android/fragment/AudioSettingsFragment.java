/*
 * Shows the audio scanner settings screen: it loads the preference XML, looks up the full-scan
 * entry and the fast-scroll and auto-scan checkboxes, and attaches itself as their click and
 * change listener. A click on full scan builds the song list from the device's audio cursor. It
 * then hands that list to the shared helper for scanning, along with the internal and removable
 * storage paths and the current view. Toggling a checkbox writes its new boolean into the default
 * shared preferences. While started, the fragment is registered on the default EventBus for sticky
 * Data events delivered on the main thread.
 */
package com.pelnotra.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.pelnotra.android.R;
import com.pelnotra.android.dataloader.LocalAudioLoader;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.model.Data;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioSettingsFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    private static final String KEY_FULL_SCAN = "full_scan";
    private static final String TAG = AudioSettingsFragment.class.getSimpleName();
    private static final String KEY_FAST_SCROLL = "fast_scroll";
    private static final String KEY_AUTO_SCAN = "auto_scan";

    private Preference fullScan;
    private CheckBoxPreference fastScroll;
    private CheckBoxPreference autoScan;

    private SharedPreferences pref;
    private Helper helper;


    /**
     * Left empty because the XML is added in onCreate, after super.onCreate has set up the
     * preference manager that addPreferencesFromResource needs.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initPreferences, since findPreference only sees entries once this XML is
        // in the hierarchy; the listener wiring below in turn needs the looked-up fields to be
        // non-null.
        addPreferencesFromResource(R.xml.audio_settings_preferences);
        initHelper();
        initPreferences();

        setOnPreferenceClickListener(fullScan);
        setOnPreferenceChangeListener(autoScan, fastScroll);
    }

    private void initHelper() {
        // getActivity() is called here, so this needs the fragment attached to its activity; the
        // helper gets the application context.
        helper = Helper.getInstance(getActivity().getApplicationContext());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void setOnPreferenceClickListener(Preference... preferences) {
        for (Preference preference : preferences)
            preference.setOnPreferenceClickListener(this);
    }

    private void setOnPreferenceChangeListener(CheckBoxPreference... preferences) {
        for (CheckBoxPreference preference : preferences)
            preference.setOnPreferenceChangeListener(this);
    }

    private void initPreferences() {
/*Audio Scanner*/
        fullScan = findPreference(KEY_FULL_SCAN);

        fastScroll = findPreference(KEY_FAST_SCROLL);
        autoScan = findPreference(KEY_AUTO_SCAN);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when an object registers twice, so the check keeps a repeated onStart
        // from failing; because the subscriber is sticky, the last posted Data is delivered right
        // after registering.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data object) {
        if (object.getTags() == null) {
            return;
        }
        for (String tag : object.getTags()) {
            if (tag == null || !tag.equals(TAG) || object.getAction() == null) {
                break;
            }
            switch (object.getAction()) {
            }
        }
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case KEY_FULL_SCAN:
                // The whole song list is built from the cursor here, on the main thread, before
                // scanFiles is called.
                helper.scanFiles(LocalAudioLoader.getSongsForCursor(LocalAudioLoader.makeSongCursor(
                        getActivity(), null, null)),
                        helper.getInternalStoragePath(), helper.getRemovableSdCardPath(), true, getView());
                break;

        }
        // Returning false reports the click as not handled, so the preference's own click
        // behaviour still runs.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object val) {

        switch (preference.getKey()) {
            case KEY_AUTO_SCAN:
                // Boolean.parseBoolean on the value's text gives true only for the text true in
                // any case; a checkbox passes a Boolean, so Boolean.TRUE becomes true and anything
                // else false.
                pref.edit().putBoolean("auto_scan", Boolean.parseBoolean(val.toString())).apply();
                break;

            case KEY_FAST_SCROLL:
                pref.edit().putBoolean("fast_scroll", Boolean.parseBoolean(val.toString())).apply();
        }

        // Returning true lets the checkbox accept the new state and persist it under its own key
        // as well.
        return true;
    }
}
