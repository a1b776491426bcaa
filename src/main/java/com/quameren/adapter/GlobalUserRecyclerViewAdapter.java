package com.quameren.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quameren.R;
import com.quameren.escalationModule.UserViewHolder;
import com.quameren.model.escalation.Datum;

import java.util.List;

/**
 * Adapter for the global escalation contacts. They are set for the user, so the rows cannot be
 * dragged, swiped or opened; each shows the name and the first non-empty number in the order
 * mobile, phone, work.
 */
public class GlobalUserRecyclerViewAdapter extends RecyclerView.Adapter<UserViewHolder> {

    private List<Datum> usersList;

    public GlobalUserRecyclerViewAdapter(List<Datum> usersList) {
        this.usersList = usersList;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_local_escalation, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        Datum user = usersList.get(position);
        holder.username.setText(user.getName());
        if (!TextUtils.isEmpty(user.getMobileNumber())) {
            holder.txtNumber.setText(user.getMobileNumber());
        } else if (!TextUtils.isEmpty(user.getPhoneNumber())) {
            holder.txtNumber.setText(user.getPhoneNumber());
        } else {
            holder.txtNumber.setText(user.getWorkNumber());
        }
        // The avatar is the drag handle of the local list; the global list has no order to change.
        holder.userAvatar.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return usersList == null ? 0 : usersList.size();
    }
}
