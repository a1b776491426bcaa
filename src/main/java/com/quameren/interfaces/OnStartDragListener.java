/*
 * Callback that passes the RecyclerView.ViewHolder to onStartDrag, returning nothing to the
 * caller.
 */
package com.quameren.interfaces;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder vh);
}
