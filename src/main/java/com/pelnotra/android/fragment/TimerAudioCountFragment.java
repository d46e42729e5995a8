/*
 * Lets the user pick a count with a NumberPicker and keeps it in the timer_count preference, where
 * -1 means no count is saved. On creation a saved count is restored into the picker. Changing the
 * picker clears the saved count and posts a switch_state_audio_count event tagged for TimerDialog.
 * Sticky EventBus events tagged with this class's name either save the picker value, only while
 * the fragment is marked visible, or clear it.
 */
package com.pelnotra.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.pelnotra.android.R;
import com.pelnotra.android.dialogbottom.TimerDialog;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.model.Data;
import com.shawnlin.numberpicker.NumberPicker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TimerAudioCountFragment extends Fragment implements NumberPicker.OnValueChangeListener {

    private final String TAG = TimerAudioCountFragment.class.getSimpleName();
    private NumberPicker numberPicker;

    private Helper helper;
    private SharedPreferences pref;
    /**
     * Updated through setUserVisibleHint and false until the host first calls it; start events
     * save the count only while it is true.
     */
    private boolean isVisibleToUser;

    public TimerAudioCountFragment() {
        // Required empty public constructor
    }

    public static Fragment getInstance() {
        return new TimerAudioCountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        helper = Helper.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View mView = inflater.inflate(R.layout.lay_frag_audio_count, container, false);
        initComponents(mView);
        setTimer();

        return mView;
    }

    private void setTimer() {

        // -1 marks no saved count, in which case the picker keeps the value it was inflated with.
        int count = pref.getInt("timer_count", -1);

        if (count != -1)
            numberPicker.setValue(count);
    }

    private void initComponents(View mView) {
        numberPicker = mView.findViewById(R.id.number_picker);
        numberPicker.setOnValueChangedListener(this);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Any change resets the saved count to -1 and tells TimerDialog, through an event tagged
        // with its name, to switch its audio-count state, so a later start event must save the new
        // value.
        EventBus.getDefault().post(new Data(new String[]{TimerDialog.class.getSimpleName()}, "switch_state_audio_count"));
        pref.edit().putInt("timer_count", -1).apply();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when an object registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistered while stopped; because the subscriber is sticky, the latest Data is
        // delivered again when onStart registers it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread, where the picker can be read, and also receives the last sticky
     * Data right after registering.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {

        if (data.getTags() == null)
            return;

        // An event may name several receivers; it is handled once for each tag equal to this
        // class's name.
        for (String tag : data.getTags()) {

            if (tag != null && tag.equals(TAG)) {

                if (data.getAction() != null) {

                    switch (data.getAction()) {

                        case "startTimerAudioCount":

                            Log.e(TAG, String.valueOf(isVisibleToUser));

                            // While not visible, a start event leaves the saved count unchanged.
                            if (isVisibleToUser)
                                pref.edit().putInt("timer_count", numberPicker.getValue()).apply();

                            break;

                        case "stopTimerAudioCount":

                            // A stop event clears the saved count whether or not the fragment is
                            // visible.
                            pref.edit().putInt("timer_count", -1).apply();

                            break;
                    }
                }
            }
        }
    }
}
