/*
 * Gives PrefStateButton a three-step cycle over the repeat_state preference, starting at -1, and
 * the drawable for each step.
 */
package com.pelnotra.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnotra.android.R;

/**
 * Cycles repeat_state: -1 none, 0 all, 1 one, then none again.
 */
public class RepeatButton extends PrefStateButton {

    public RepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs, "repeat_state", -1);
    }

    @Override
    int next(int state) {
        // 1 wraps back to -1; any other value steps up by one, so -1 goes to 0 and 0 to 1.
        return state == 1 ? -1 : state + 1;
    }

    @Override
    int icon(int state) {
        return state == 0 ? R.drawable.ic_repeat_all
                : state == 1 ? R.drawable.ic_repeat_one : R.drawable.ic_repeat_none;
    }
}
