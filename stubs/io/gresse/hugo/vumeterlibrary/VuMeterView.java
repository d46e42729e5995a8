// Stand-in for VuMeterView of the vumeter library (not served by any registry): a few bars that
// move while resumed and sink to a low rest height when stopped.
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class VuMeterView extends View {

    /**
     * Three white bars and a fixed step are hard-coded in this stub, which passes attrs to View
     * but reads none of them; the library's view takes its bar count, colour and speed from its
     * XML attributes.
     */
    private static final int BARS = 3;
    private static final float REST = 0.2f;
    private static final float STEP = 0.05f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final float[] heights = new float[BARS];
    private final float[] targets = new float[BARS];
    private boolean playing;

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        settle(false);
    }

    public void resume(boolean withAnimation) {
        playing = true;
        invalidate();
    }

    public void stop(boolean withAnimation) {
        playing = false;
        settle(withAnimation);
        invalidate();
    }

    /** Heights and targets are fractions of the view height. */
    private void settle(boolean withAnimation) {
        for (int i = 0; i < BARS; i++) {
            targets[i] = REST;
            if (!withAnimation)
                heights[i] = REST;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f - 1);
        boolean moving = playing;
        for (int i = 0; i < BARS; i++) {
            float diff = targets[i] - heights[i];
            if (Math.abs(diff) <= STEP) {
                heights[i] = targets[i];
                if (playing)
                    targets[i] = REST + random.nextFloat() * (1 - REST);
            } else {
                heights[i] += Math.signum(diff) * STEP;
                moving = true;
            }
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (1 - heights[i]), left + barWidth, getHeight(), paint);
        }
        if (moving)
            postInvalidateOnAnimation();
    }
}
