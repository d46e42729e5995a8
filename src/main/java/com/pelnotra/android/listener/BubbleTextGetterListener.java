package com.pelnotra.android.listener;

/**
 * Supplies the label shown in the fast-scroll bubble for a list position.
 */
public interface BubbleTextGetterListener {

    /**
     * @param position the position of the scroll handle
     * @return the text value at that position
     */
    String getTextToShowInBubble(final int position);
}
