/*
 * Callback that passes the RecyclerView.ViewHolder to requestDrag, returning nothing to the
 * caller.
 */
package com.quameren.interfaces;

import androidx.recyclerview.widget.RecyclerView;

public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
