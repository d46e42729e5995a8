package com.pelnotra.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.preference.PreferenceManager;

/**
 * An image button that steps through the states kept in an int preference on each click and
 * shows the icon of the current state.
 */
abstract class PrefStateButton extends AppCompatImageButton {

    private final SharedPreferences pref;
    private final String key;
    private int state;

    PrefStateButton(Context context, AttributeSet attrs, String key, int defState) {
        super(context, attrs);
        this.key = key;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        state = pref.getInt(key, defState);
        setImageResource(icon(state));
        setOnClickListener(v -> {
            state = next(state);
            pref.edit().putInt(key, state).apply();
            setImageResource(icon(state));
        });
    }

    abstract int next(int state);

    abstract int icon(int state);
}
