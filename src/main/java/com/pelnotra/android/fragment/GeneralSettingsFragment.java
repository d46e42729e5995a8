/*
 * Shows the general settings screen for animation mode, grid-or-list layout and grid size.
 * onCreate loads the XML, looks up the two checkboxes and the seek bar, and registers this
 * fragment as change listener on all three. It enables the seek bar only when the stored
 * pref_use_grid_list flag is true. Each change is copied into the default shared preferences, and
 * switching the grid checkbox enables or disables the grid-size seek bar to match. While started,
 * the fragment is registered on the default EventBus for sticky Data events on the main thread.
 */
package com.pelnotra.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.pelnotra.android.R;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.model.Data;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GeneralSettingsFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    private static final String KEY_MODE_ANIMATION = "mode_animation";
    private static final String KEY_GRID_LIST = "grid_list";
    private static final String KEY_GRID_SIZE = "grid_size";
    private static final String TAG = AudioSettingsFragment.class.getSimpleName();

    private CheckBoxPreference modeAnimation;
    private CheckBoxPreference gridlist;
    private SeekBarPreference gridSize;

    private SharedPreferences pref;
    private Helper helper;


    /**
     * Left empty because the XML is added in onCreate, after super.onCreate has created the
     * preference manager it needs.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.general_settings_preferences);
        initHelper();
        initPreferences();

        // Called with no preferences, so the loop inside attaches nothing and no click listener is
        // set.
        setOnPreferenceClickListener();
        setOnPreferenceChangeListener(modeAnimation, gridlist, gridSize);
        // Uses the stored grid flag with a default of false, so with nothing stored the size
        // slider starts disabled; pref must already be set by initHelper.
        gridSize.setEnabled(pref.getBoolean("pref_use_grid_list", false));
    }

    private void initHelper() {
        helper = Helper.getInstance(getActivity().getApplicationContext());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void setOnPreferenceClickListener(Preference... preferences) {
        for (Preference preference : preferences)
            preference.setOnPreferenceClickListener(this);
    }

    /**
     * Takes plain Preference so the seek bar can share the loop with the two checkboxes.
     */
    private void setOnPreferenceChangeListener(Preference... preferences) {
        for (Preference preference : preferences)
            preference.setOnPreferenceChangeListener(this);
    }

    private void initPreferences() {
        modeAnimation = findPreference(KEY_MODE_ANIMATION);
        gridlist = findPreference(KEY_GRID_LIST);
        gridSize = findPreference(KEY_GRID_SIZE);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws on a second registration of the same object, so the check guards
        // repeated onStart calls; sticky delivery hands over the last posted Data right away.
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
        }
        // Returning false leaves the click unhandled, so default preference behaviour proceeds.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object val) {

        switch (preference.getKey()) {
            case KEY_MODE_ANIMATION:
                // Stored under mode_animation_status, a different key from the checkbox's own
                // mode_animation, which the preference persists itself because this method returns
                // true.
                pref.edit().putBoolean("mode_animation_status", Boolean.parseBoolean(val.toString())).apply();
                break;

            case KEY_GRID_LIST:
                // Parsed from the value's text: Boolean.TRUE gives true, anything else false.
                boolean gridListEnable = Boolean.parseBoolean(val.toString());
                pref.edit().putBoolean("pref_use_grid_list", gridListEnable).apply();
                // Keeps the grid-size slider usable only while grid layout is on, the same rule
                // applied at creation.
                if (!gridListEnable) {
                    gridSize.setEnabled(false);
                } else {
                    gridSize.setEnabled(true);
                }
                break;
            case KEY_GRID_SIZE:
                // SeekBarPreference hands its new value as an Integer, so the cast holds for this
                // key; sliding to 3, for example, sets the slider to 3 and stores 3 as
                // pref_grid_list_count.
                int gridSizeInt = (Integer) val;
                gridSize.setValue(gridSizeInt);
                pref.edit().putInt("pref_grid_list_count", gridSizeInt).apply();
                break;

        }

        // Returning true accepts every change, so each preference also saves its own value.
        return true;
    }
}
