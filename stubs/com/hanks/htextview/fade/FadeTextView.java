// Stand-in for FadeTextView of the HTextView library (not served by any registry): a TextView whose
// animateText fades the new text in.
package com.hanks.htextview.fade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FadeTextView extends TextView {

    public FadeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        setText(text);
        setAlpha(0f);
        animate().alpha(1f).setDuration(600).start();
    }
}
