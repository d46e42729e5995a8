/*
 * Draws a ring with a white arc and thumb whose length follows the time, capped at one full turn,
 * and shows the time as mm:ss in the middle. Touches set the time directly from the finger's
 * angle. startTimer posts a one-second tick on the main thread that counts down to 0; pauseTimer
 * and detaching remove it. The listener hears drag changes, release, start, pause, each tick and
 * the stop at 0.
 */
package com.pelnotra.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * The sleep timer's dial. Dragging around it sets whole minutes (one turn is 60 minutes, 12 o'clock
 * is 0); once started it counts the time down by one second per second. Times are in seconds.
 */
public class CircleTimerView extends View {

    /**
     * onTimerSetValueChange fires on each down and move, onTimerSetValueChanged on release, and
     * onTimerTimingValueChanged on each tick.
     */
    public interface CircleTimerListener {
        void onTimerStop();

        void onTimerStart(int time);

        void onTimerPause(int time);

        void onTimerTimingValueChanged(int time);

        void onTimerSetValueChanged(int time);

        void onTimerSetValueChange(int time);
    }

    /**
     * One full turn of the dial and the arc's cap: 3600 seconds, or 60 minutes.
     */
    private static final int TURN_SECONDS = 3600;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Posts to the main looper, so ticks run on the UI thread and can call invalidate.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final float dp;
    private CircleTimerListener listener;
    private int time;
    private boolean running;

    /**
     * Decrements, redraws, then reposts itself while time is above 0. Starting at 2, one tick
     * gives 1 and reposts, and the next gives 0 and stops.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            time--;
            invalidate();
            if (listener != null) listener.onTimerTimingValueChanged(time);
            if (time > 0) {
                handler.postDelayed(this, 1000);
            } else {
                running = false;
                if (listener != null) listener.onTimerStop();
            }
        }
    };

    public CircleTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCircleTimerListener(CircleTimerListener listener) {
        this.listener = listener;
    }

    /** Sets the shown time without notifying the listener. */
    public void setCurrentTime(int seconds) {
        // Negative values become 0.
        time = Math.max(0, seconds);
        invalidate();
    }

    public int getCurrentTime() {
        return time;
    }

    /** Starts the countdown if there is time left and it is not already running. */
    public void startTimer() {
        // The guard keeps a second call from posting a second tick that would double the countdown
        // speed.
        if (running || time <= 0) return;
        running = true;
        handler.postDelayed(tick, 1000);
        if (listener != null) listener.onTimerStart(time);
    }

    /** Stops the countdown; the listener hears of it even when it was not running. */
    public void pauseTimer() {
        running = false;
        handler.removeCallbacks(tick);
        if (listener != null) listener.onTimerPause(time);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending tick so that no countdown runs after the view leaves the window.
        running = false;
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // atan2 of the horizontal offset over the upward offset measures clockwise from 12
        // o'clock. Negative angles are shifted into 0 to 2π.
        double angle = Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY());
        if (angle < 0) angle += 2 * Math.PI;
        // Rounds to whole minutes and converts them to seconds. At 3 o'clock, π/2 gives 15
        // minutes, so 900. Just left of 12 gives 60, so 3600. A running countdown goes on from the
        // new value.
        time = (int) Math.round(angle / (2 * Math.PI) * 60) * 60;
        invalidate();
        if (listener != null) {
            if (action == MotionEvent.ACTION_UP) listener.onTimerSetValueChanged(time);
            else listener.onTimerSetValueChange(time);
        }
        // Stops parents from taking the gesture mid-drag, and lets them again on release.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The 12 dp margin leaves room for the thumb. A view too small for any ring draws nothing.
        float radius = Math.min(cx, cy) - 12 * dp;
        if (radius <= 0) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * dp);
        paint.setColor(0x40FFFFFF);
        canvas.drawCircle(cx, cy, radius, paint);
        // For example, 900 seconds sweeps 90°.
        float sweep = 360f * Math.min(time, TURN_SECONDS) / TURN_SECONDS;
        paint.setColor(0xFFFFFFFF);
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90, sweep, false, paint);
        paint.setStyle(Paint.Style.FILL);
        // Subtracts 90° so that 0° sits at 12 o'clock; the thumb marks the arc's end.
        double end = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + radius * (float) Math.cos(end), cy + radius * (float) Math.sin(end), 10 * dp, paint);
        paint.setTextSize(radius / 3);
        String text = String.format(Locale.US, "%02d:%02d", time / 60, time % 60);
        // ascent is negative, so this shift centres the text vertically on cy.
        canvas.drawText(text, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
