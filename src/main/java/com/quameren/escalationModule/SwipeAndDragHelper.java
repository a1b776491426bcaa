package com.quameren.escalationModule;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag and swipe for the escalation contact list. Rows are dragged up and down from their avatar
 * (the adapter starts the drag, so a long press does not) and swiped left or right. Each move,
 * swipe and the end of a drag is passed on to the adapter through ActionCompletionContract.
 */
public class SwipeAndDragHelper extends ItemTouchHelper.Callback {

    private ActionCompletionContract contract;
    private Context context;
    /**
     * Set while a row is being dragged, so the end of a swipe is not reported as a drag end.
     */
    private boolean dragging = false;

    public SwipeAndDragHelper(ActionCompletionContract contract, Context context) {
        this.contract = contract;
        this.context = context;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        contract.onViewMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        contract.onViewSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            dragging = true;
        }
    }

    /**
     * Called when the row is dropped (or the swipe has ended). Only a drop is reported, once,
     * with the list already in its new order.
     */
    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (dragging) {
            dragging = false;
            contract.onDragComplete();
        }
    }

    /**
     * Implemented by the adapter whose rows this helper moves.
     */
    public interface ActionCompletionContract {
        /**
         * The row at oldPosition is being dragged over newPosition.
         */
        void onViewMoved(int oldPosition, int newPosition);

        /**
         * The row at position has been swiped out.
         */
        void onViewSwiped(int position);

        /**
         * A dragged row has been dropped.
         */
        void onDragComplete();
    }
}
