package com.pelnotra.android.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by the list owner so that a row can start a manual drag.
 */
public interface OnStartDragListener {
    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
