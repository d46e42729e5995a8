/*
 * Drives a CircleTimerView and keeps its time in the timer_sec preference, with -1 meaning none is
 * saved. On creation a saved time is loaded and the dial started from it; otherwise the dial is
 * set to zero. The view's start callback starts TimerService and its pause callback stops it.
 * Sticky EventBus events tagged with this class's name either start the dial and save its time (at
 * least MIN_SEC, only while visible) or pause it and clear the time. A positive value change and
 * the dial's stop both post a switch_state_stopwatch event tagged for TimerDialog.
 */
package com.pelnotra.android.fragment;

import android.content.Intent;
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
import com.pelnotra.android.service.TimerService;
import com.pelnotra.android.view.CircleTimerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TimerStopwatchFragment extends Fragment implements CircleTimerView.CircleTimerListener {

    private final String TAG = TimerStopwatchFragment.class.getSimpleName();
    /**
     * Lowest value a start event runs the dial with; a lower reading is raised to this first.
     */
    private static final int MIN_SEC = 60;
    private CircleTimerView circleTimerView;

    private static TimerStopwatchFragment instance;
    private Helper helper;
    private SharedPreferences pref;
    /**
     * Set through setUserVisibleHint; start events act only while it is true.
     */
    private boolean isVisibleToUser;

    public TimerStopwatchFragment() {
        // Required empty public constructor
    }

    public static Fragment getInstance() {

        if (instance == null) {
            instance = new TimerStopwatchFragment();
        }

        return new TimerStopwatchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        helper = Helper.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View mView = inflater.inflate(R.layout.lay_frag_stopwatch, container, false);

        initComponents(mView);
        setTimer();

        return mView;
    }

    private void initComponents(View mView) {
        circleTimerView = mView.findViewById(R.id.ctv);
        circleTimerView.setCircleTimerListener(this);
    }

    private void setTimer() {

        // -1 marks no saved time; otherwise the dial restarts from the saved value, not from any
        // time elapsed since it was saved.
        int sec = pref.getInt("timer_sec", -1);

        if (sec != -1) {
            circleTimerView.setCurrentTime(sec);
            circleTimerView.startTimer();
        } else {
            circleTimerView.setCurrentTime(0);
        }
    }

    @Override
    public void onTimerSetValueChanged(int time) {

    }

    @Override
    public void onTimerSetValueChange(int time) {

        // A positive new value pauses the dial, clears the saved time, and tells TimerDialog to
        // switch its stopwatch state; zero or less changes nothing.
        if (time > 0) {
            EventBus.getDefault().post(new Data(new String[]{TimerDialog.class.getSimpleName()}, "switch_state_stopwatch"));
            circleTimerView.pauseTimer();
            pref.edit().putInt("timer_sec", -1).apply();
        }
    }

    @Override
    public void onTimerTimingValueChanged(int time) {

    }

    @Override
    public void onTimerStart(int time) {
        // Skipped when detached, as the Intent is built from the activity.
        if (getActivity() == null)
            return;
        getActivity().getApplicationContext().startService(new Intent(getActivity(), TimerService.class));
    }

    @Override
    public void onTimerPause(int time) {
        if (getActivity() == null)
            return;
        // Pausing the dial, including on a stop event or a value change, stops the service this
        // way.
        getActivity().getApplicationContext().stopService(new Intent(getActivity(), TimerService.class));
    }

    @Override
    public void onTimerStop() {
        // The dial's own stop only notifies TimerDialog; unlike a value change, it leaves
        // timer_sec as it is.
        EventBus.getDefault().post(new Data(new String[]{TimerDialog.class.getSimpleName()}, "switch_state_stopwatch"));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws on a second registration of the same object, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistered while stopped; the sticky subscription delivers the latest Data again on
        // the next registration.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {

        if (data.getTags() == null)
            return;

        for (String tag : data.getTags()) {

            // Each tag equal to this class's name handles the event once, so a repeated tag
            // repeats the action.
            if (tag != null && tag.equals(TAG)) {

                if (data.getAction() != null) {

                    switch (data.getAction()) {

                        case "startTimerStopwatch":

                            Log.e(TAG, String.valueOf(isVisibleToUser));

                            if (isVisibleToUser) {
                                // Example: a dial reading 25 is raised to 60 before starting,
                                // while 90 is left as it is.
                                if (circleTimerView.getCurrentTime() < MIN_SEC) {
                                    circleTimerView.setCurrentTime(MIN_SEC);
                                }

                                circleTimerView.startTimer();
                                // The saved value is the dial's time after any raise, which
                                // setTimer reloads on the next creation.
                                pref.edit().putInt("timer_sec", circleTimerView.getCurrentTime()).apply();
                            }

                            break;

                        case "stopTimerStopwatch":

                            // A stop event pauses the dial and clears the saved time whether or
                            // not the fragment is visible.
                            circleTimerView.pauseTimer();
                            pref.edit().putInt("timer_sec", -1).apply();

                            break;
                    }
                }
            }
        }
    }
}
