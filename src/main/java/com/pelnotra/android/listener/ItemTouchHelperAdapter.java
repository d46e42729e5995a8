/*
 * Callbacks for moving an item between two positions or dismissing one by position.
 */
package com.pelnotra.android.listener;

import android.view.View;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(View view, int position);
}
