package com.quameren.interfaces;

/**
 * onItemMove returns whether the item was actually moved. onItemDismiss gets the swiped item's
 * adapter position.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when the user is dragging an item, and when should move the item's position on our
     * data set and then notify the adapter with {@code notifyItemMoved(int, int)}.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called when the user swipes an item in the recyclerview and should do the following:
     *  - remove the item from our data set
     *  - update the recyclerview adapter with {@code notifyItemRemove(int)}
     */
    void onItemDismiss(int position);
}
