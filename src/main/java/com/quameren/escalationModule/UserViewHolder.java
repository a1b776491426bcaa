package com.quameren.escalationModule;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameren.R;

/**
 * One escalation contact row: name, number and the avatar that serves as the drag handle.
 */
public class UserViewHolder extends RecyclerView.ViewHolder {

    public TextView username;
    public TextView txtNumber;
    public ImageView userAvatar;

    public UserViewHolder(View itemView) {
        super(itemView);
        username = (TextView) itemView.findViewById(R.id.username);
        txtNumber = (TextView) itemView.findViewById(R.id.txtNumber);
        userAvatar = (ImageView) itemView.findViewById(R.id.userAvatar);
    }
}
