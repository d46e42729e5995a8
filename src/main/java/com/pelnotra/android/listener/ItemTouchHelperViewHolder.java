/*
 * A pair of hooks signalling that an item was selected and later cleared.
 */
package com.pelnotra.android.listener;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
