// Stand-in for EqualizerFragment of the bullhead equalizer library (not served by any registry): a
// panel with an on/off switch and one slider per band of android.media.audiofx.Equalizer on the
// given audio session. The switch writes pref "pref_equalizer_state", which the player fragments
// show on their equalizer button. The Equalizer is kept after the panel closes, so the levels stay.
package com.bullhead.equalizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

public class EqualizerFragment extends Fragment {

    private static Equalizer equalizer;
    private static int equalizerSession;

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        ColorStateList accent = ColorStateList.valueOf(getArguments().getInt("accent"));
        int session = getArguments().getInt("session");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF202020);
        root.setClickable(true);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        if (equalizer == null || equalizerSession != session) {
            if (equalizer != null)
                equalizer.release();
            equalizer = new Equalizer(0, session);
            equalizerSession = session;
        }
        Equalizer eq = equalizer;
        eq.setEnabled(pref.getBoolean("pref_equalizer_state", true));

        Switch onOff = new Switch(context);
        onOff.setChecked(eq.getEnabled());
        onOff.setThumbTintList(accent);
        onOff.setOnCheckedChangeListener((button, checked) -> {
            eq.setEnabled(checked);
            pref.edit().putBoolean("pref_equalizer_state", checked).apply();
        });
        root.addView(onOff);

        short min = eq.getBandLevelRange()[0];
        short max = eq.getBandLevelRange()[1];
        for (short band = 0; band < eq.getNumberOfBands(); band++) {
            TextView label = new TextView(context);
            label.setTextColor(Color.WHITE);
            label.setText(eq.getCenterFreq(band) / 1000 + " Hz");
            SeekBar slider = new SeekBar(context);
            slider.setMax(max - min);
            slider.setProgress(eq.getBandLevel(band) - min);
            slider.setProgressTintList(accent);
            slider.setThumbTintList(accent);
            final short b = band;
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser)
                        eq.setBandLevel(b, (short) (min + progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            root.addView(label);
            root.addView(slider);
        }
        return root;
    }

    public static class Builder {

        private final Bundle args = new Bundle();

        public Builder setAccentColor(int color) {
            args.putInt("accent", color);
            return this;
        }

        public Builder setAudioSessionId(int sessionId) {
            args.putInt("session", sessionId);
            return this;
        }

        public EqualizerFragment build() {
            EqualizerFragment fragment = new EqualizerFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
