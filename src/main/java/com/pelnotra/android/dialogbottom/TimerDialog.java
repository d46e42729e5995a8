/*
 * Shows a bottom sheet with a two-page ViewPager, one page for the stopwatch timer and one for the
 * audio-count timer, each with its own switch row. Changing page shows that page's row and sets
 * its switch from the "timer_sec" or "timer_count" preference, where -1 means no timer. Tapping a
 * row toggles its switch and posts stop and start actions over EventBus to both timer fragments,
 * and switching one timer on switches the other off. While the dialog is started it also receives
 * sticky events tagged with its own name that turn a switch off.
 */
package com.pelnotra.android.dialogbottom;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelnotra.android.R;
import com.pelnotra.android.fragment.TimerAudioCountFragment;
import com.pelnotra.android.fragment.TimerStopwatchFragment;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.model.Data;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TimerDialog extends BottomSheetDialogFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Assigned in initializeComponents; checkTimer and onPageSelected read it, so they depend on
     * that call having run first.
     */
    private static SharedPreferences pref;
    /**
     * Compared against incoming event tags in onEvent to pick out events addressed to this dialog.
     */
    private final String TAG = TimerDialog.class.getSimpleName();
    private View view;
    private Helper helper;
    private ViewPager viewPager;
    private WormDotsIndicator dotsIndicator;
    private RelativeLayout sectionSwitchStopwatch, sectionSwitchAudioCount;
    private Switch switchStopwatch, switchAudioCount;
    private SectionPagerAdapter vpAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
        getDialog().setCanceledOnTouchOutside(true);

        helper = Helper.getInstance(getActivity());

        view = View.inflate(getActivity(), R.layout.lay_timer_bottom_action, null);

        // Order matters: this call sets pref and the views, setViewPager needs viewPager, and
        // checkTimer needs pref and switchStopwatch.
        initializeComponents(view);
        setDialogStateExpanded(getDialog());
        setViewPager();
        setOnClickListeners(sectionSwitchStopwatch, sectionSwitchAudioCount);
        // Only the stopwatch is checked here because the ViewPager opens on page 0; the
        // audio-count switch is synced in onPageSelected.
        checkTimer();

        return view;
    }

    private void checkTimer() {
        // A missing key and a stored -1 both read as "no stopwatch timer", and the switch is then
        // left in its layout state.
        if (pref.getInt("timer_sec", -1) != -1) {
            switchStopwatch.setChecked(true);
        }
    }

    /**
     * Besides opening the sheet expanded, this also pulls it back whenever the user starts to drag
     * it.
     */
    private void setDialogStateExpanded(Dialog dialog) {
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Keep the sheet expanded instead of letting it be dragged down
                behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        // A drag first reports STATE_DRAGGING and is immediately reset to
                        // expanded, so the sheet cannot be swiped down; a tap outside still
                        // cancels it.
                        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                    }
                });
            }
        });
    }

    private void initializeComponents(View view) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        sectionSwitchStopwatch = view.findViewById(R.id.section_switch_stopwatch);
        sectionSwitchAudioCount = view.findViewById(R.id.section_switch_audio_count);

        switchStopwatch = view.findViewById(R.id.swt_stopwatch);
        switchStopwatch.setOnCheckedChangeListener(this);

        switchAudioCount = view.findViewById(R.id.swt_audio_count);
        switchAudioCount.setOnCheckedChangeListener(this);

        viewPager = view.findViewById(R.id.vp);
        // Page changes drive which switch row is visible and what state it shows.
        viewPager.addOnPageChangeListener(this);
        dotsIndicator = view.findViewById(R.id.dots_indicator);
    }

    private void setViewPager() {
        // The child fragment manager makes the two page fragments belong to this dialog rather
        // than to the activity.
        vpAdapter = new SectionPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(vpAdapter);

        // Called after the adapter is attached, so the dots match the adapter's pages.
        dotsIndicator.setViewPager(viewPager);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Turning a timer on sends "stop" for the other timer before "start" for this one, so at
        // most one timer is asked to run; turning it off sends a single stop.
        switch (view.getId()) {
            case R.id.section_switch_stopwatch:
                if (switchStopwatch.isChecked()) {
                    switchStopwatch.setChecked(false);
                    sendEventBus("stopTimerStopwatch");
                } else {
                    switchStopwatch.setChecked(true);
                    switchAudioCount.setChecked(false);
                    sendEventBus("stopTimerAudioCount");
                    sendEventBus("startTimerStopwatch");
                }
                break;
            case R.id.section_switch_audio_count:
                if (switchAudioCount.isChecked()) {
                    switchAudioCount.setChecked(false);
                    sendEventBus("stopTimerAudioCount");
                } else {
                    switchAudioCount.setChecked(true);
                    switchStopwatch.setChecked(false);
                    sendEventBus("stopTimerStopwatch");
                    sendEventBus("startTimerAudioCount");
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 0 is the stopwatch page and every other position is the audio-count page, as in
        // SectionPagerAdapter.getItem.
        if (position == 0) {
            sectionSwitchStopwatch.setVisibility(View.VISIBLE);
            sectionSwitchAudioCount.setVisibility(View.GONE);

            // The switch mirrors the stored value: -1 switches it off, and any other value
            // switches it on.
            if (pref.getInt("timer_sec", -1) == -1) {
                switchStopwatch.setChecked(false);
            } else {
                switchStopwatch.setChecked(true);
            }
        } else {
            sectionSwitchStopwatch.setVisibility(View.GONE);
            sectionSwitchAudioCount.setVisibility(View.VISIBLE);

            if (pref.getInt("timer_count", -1) == -1) {
                switchAudioCount.setChecked(false);
            } else {
                switchAudioCount.setChecked(true);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Always two pages; position 0 gives the stopwatch fragment and any other position gives the
     * audio-count fragment, each from its getInstance.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return TimerStopwatchFragment.getInstance();
            } else {
                return TimerAudioCountFragment.getInstance();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }


    /**
     * Tags both timer fragments by simple name so whichever fragment handles the action can react;
     * the action string says what to do.
     */
    private void sendEventBus(String action) {
        String[] tags = {TimerStopwatchFragment.class.getSimpleName(), TimerAudioCountFragment.class.getSimpleName()};
        EventBus.getDefault().post(new Data(tags, action));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The check prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so no events reach the dialog while it is
        // stopped.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * Sticky delivery means the last posted Data is handed over right after registration, so a
     * switch-off posted while the dialog was stopped still applies; MAIN mode runs this on the UI
     * thread, where the switches can be changed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data event) {
        // Events without tags are ignored.
        if (event.getTags() == null) {
            return;
        }

        for (String tag : event.getTags()) {
            // Tags are checked in order, and the first tag that is not this dialog's TAG (or a
            // null action) ends the handling, so an action is applied only while the tags seen so
            // far all match.
            if (tag != null && tag.equals(TAG) && event.getAction() != null) {
                switch (event.getAction()) {
                    case "switch_state_stopwatch":
                        // Only the switch is changed here; no stop event is posted, and the
                        // checked-change listener does nothing.
                        switchStopwatch.setChecked(false);
                        break;
                    case "switch_state_audio_count":
                        switchAudioCount.setChecked(false);
                        break;
                }
            } else {
                return;
            }
        }
    }
}
