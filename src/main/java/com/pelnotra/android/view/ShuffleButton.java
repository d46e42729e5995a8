/*
 * Gives PrefStateButton a two-state toggle over shuffle_state, starting at 0, with the matching
 * icon.
 */
package com.pelnotra.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnotra.android.R;

/**
 * Toggles shuffle_state: 0 off, 1 on.
 */
public class ShuffleButton extends PrefStateButton {

    public ShuffleButton(Context context, AttributeSet attrs) {
        super(context, attrs, "shuffle_state", 0);
    }

    @Override
    int next(int state) {
        // Any stored value other than 1, not just 0, turns shuffle on.
        return state == 1 ? 0 : 1;
    }

    @Override
    int icon(int state) {
        return state == 1 ? R.drawable.ic_shuffle_on : R.drawable.ic_shuffle_off;
    }
}
