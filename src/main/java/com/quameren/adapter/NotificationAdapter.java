package com.quameren.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameren.R;
import com.quameren.model.NotificationTitleData;

import java.util.List;

/**
 * Adapter for the notification list: one row per notification title, in bold while it is unread
 * (read status "0"). It keeps the caller's list by reference, so the caller refills that same
 * list and notifies.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    private Context context;
    private List<NotificationTitleData> dataList;
    private ClickListener clickListener;

    public NotificationAdapter(Context context, List<NotificationTitleData> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new NotificationHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {
        NotificationTitleData data = dataList.get(position);
        holder.txtNotificationTitle.setText(data.getMessageTitle());
        if ("0".equalsIgnoreCase(data.getReadStatus())) {
            holder.txtNotificationTitle.setTypeface(null, Typeface.BOLD);
        } else {
            holder.txtNotificationTitle.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Takes the row out of the list at once, before the server has answered the delete.
     */
    public void removeItem(int position) {
        dataList.remove(position);
        notifyItemRemoved(position);
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
    }

    public class NotificationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView txtNotificationTitle;

        public NotificationHolder(View itemView) {
            super(itemView);
            txtNotificationTitle = (TextView) itemView.findViewById(R.id.txtNotificationTitle);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so rows removed since binding are allowed for.
            clickListener.onItemClick(getAdapterPosition(), v);
        }
    }
}
