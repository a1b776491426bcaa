/*
 * A RecyclerView adapter showing signals that are still waiting to be sent while offline. Each row
 * gives the date with the time in brackets, the message type and a fixed "Pending" status. Through
 * ItemTouchHelperAdapter, a swipe removes an entry and a drag swaps entries, both directly on the
 * list passed to the constructor.
 */
package com.quameren.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.interfaces.ItemTouchHelperAdapter;
import com.quameren.model.AllSignalModel;

import java.util.Collections;
import java.util.List;

public class OfflineLogsAdapter extends RecyclerView.Adapter<OfflineLogsAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {
    SharedPreferences preferences = OrbisRedAlert.getAppContext().getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
    Context context;
    /**
     * Held by reference and changed in place; it must not be null, because getItemCount calls size
     * on it.
     */
    public List<AllSignalModel> allSignalList;


    public OfflineLogsAdapter(Context c, List<AllSignalModel> allSignalModelList) {
        this.context = c;
        allSignalList = allSignalModelList;

    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView txtDate, txtSignal, txtStatus;

        public ItemViewHolder(View itemView) {
            super(itemView);

            txtDate = (TextView) itemView.findViewById(R.id.txt_date);
            txtSignal = (TextView) itemView.findViewById(R.id.txt_signal);
            txtStatus = (TextView) itemView.findViewById(R.id.txt_status);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_offline_logs, parent, false);

        ItemViewHolder itemViewHolder = new ItemViewHolder(view);
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(OfflineLogsAdapter.ItemViewHolder holder,
                                 final int position) {


        final AllSignalModel signal = allSignalList.get(position);
        // For example, date "12/03" and time "10:15" show as "12/03 (10:15)".
        holder.txtDate.setText(signal.getDate() + " (" + signal.getTime() + ")");
        holder.txtSignal.setText(signal.getMessageType());
        // Every row listed here is shown as pending, whatever the signal holds.
        holder.txtStatus.setText("Pending");

    }

    @Override
    public int getItemCount() {
        return allSignalList.size();
    }

    @Override
    public void onItemDismiss(int position) {
        allSignalList.remove(position);
        // Telling the RecyclerView which row went lets it animate that row alone instead of
        // redrawing the whole list.
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // Only the two entries trade places: moving 0 to 2 on [A,B,C] gives [C,B,A].
        Collections.swap(allSignalList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        // true tells the touch helper the move was accepted.
        return true;
    }
}
