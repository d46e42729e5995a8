/*
 * Keeps one fraction from 0 to 1 that both directions share. List scrolling sets it from the
 * RecyclerView's scroll offset; dragging sets it from the finger's height and scrolls the list to
 * the matching item. onDraw places the handle at that fraction and, while dragging, shows the
 * adapter's bubble text for that item. Scroll callbacks are ignored during a drag so that the
 * handle stays under the finger.
 */
package com.pelnotra.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnotra.android.listener.BubbleTextGetterListener;

/**
 * A fast-scroll handle along the right edge of this view, with a bubble left of it while dragging.
 * Place it over the RecyclerView's right edge; touches left of the handle strip pass through.
 * The adapter is read at use time, so it may be set or replaced after setRecyclerView.
 */
public class FastScroller extends View {

    private static final int HANDLE_COLOR = 0xFF9E9E9E;
    private static final int BUBBLE_COLOR = 0xFF616161;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private RecyclerView recyclerView;
    private float fraction;
    private boolean dragging;
    private String bubbleText;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Each call adds another scroll listener to the given RecyclerView.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // While dragging, the finger sets the fraction, not the list.
                if (dragging) return;
                // range is the scrollable distance, content minus the visible part. With a range
                // of 0, the content fits and the handle stays at the top.
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                fraction = range > 0 ? Math.min(1f, rv.computeVerticalScrollOffset() / (float) range) : 0f;
                invalidate();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a down within the rightmost 32 dp starts a drag. Returning false lets other
                // touches reach the views below.
                if (recyclerView == null || event.getX() < getWidth() - 32 * dp) return false;
                dragging = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) moveTo(event.getY());
                // Reports the move as handled only while a drag is active.
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending or cancelling the gesture hides the bubble.
                dragging = false;
                bubbleText = null;
                invalidate();
                return true;
        }
        return false;
    }

    private void moveTo(float y) {
        // Clamped so that a finger above or below the view pins the handle to an end.
        fraction = getHeight() > 0 ? Math.max(0f, Math.min(1f, y / getHeight())) : 0f;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count > 0) {
            // Maps the fraction onto the item positions: 0.5 with 101 items gives position 50.
            int position = Math.round(fraction * (count - 1));
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // scrollToPositionWithOffset puts the item at the top; other layout managers only
            // bring it into view.
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
            } else {
                recyclerView.scrollToPosition(position);
            }
            // Only adapters that implement BubbleTextGetterListener supply bubble text.
            bubbleText = adapter instanceof BubbleTextGetterListener
                    ? ((BubbleTextGetterListener) adapter).getTextToShowInBubble(position) : null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth(), handleWidth = 6 * dp, handleHeight = 48 * dp;
        // The handle's top runs from 0 to the view's height minus the handle's height, so the
        // handle never leaves the view.
        float top = fraction * Math.max(0f, getHeight() - handleHeight);
        paint.setColor(HANDLE_COLOR);
        canvas.drawRoundRect(width - handleWidth - 4 * dp, top, width - 4 * dp, top + handleHeight,
                handleWidth / 2, handleWidth / 2, paint);
        if (dragging && bubbleText != null && !bubbleText.isEmpty()) {
            float radius = 28 * dp;
            float cx = width - handleWidth - 12 * dp - radius;
            // Centred on the handle but clamped so the whole bubble stays inside the view.
            float cy = Math.max(radius, Math.min(getHeight() - radius, top + handleHeight / 2));
            paint.setColor(BUBBLE_COLOR);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(24 * dp);
            canvas.drawText(bubbleText, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
