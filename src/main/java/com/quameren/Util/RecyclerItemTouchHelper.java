package com.quameren.Util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe to delete: rows are swiped left or right and cannot be dragged. The screen that uses it
 * supplies onSwiped, which deletes the swiped row.
 */
public abstract class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {

    private Context mContext;

    public RecyclerItemTouchHelper(Context context) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mContext = context;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }
}
