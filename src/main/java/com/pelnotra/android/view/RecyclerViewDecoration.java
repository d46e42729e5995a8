/*
 * Gives the last adapter item alone a bottom offset of the given pixel amount, so the final row
 * can scroll clear of the bottom player.
 */
package com.pelnotra.android.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves room below the last item (for the bottom player).
 */
public class RecyclerViewDecoration extends RecyclerView.ItemDecoration {

    private final int bottom;

    public RecyclerViewDecoration(int bottom) {
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION is -1, which equals the last index when the list is empty, so it is ruled
        // out first.
        if (position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1) {
            outRect.bottom = bottom;
        }
    }
}
