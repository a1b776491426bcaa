/*
 * A RecyclerView adapter listing nearby device addresses and showing, for every row, one
 * connection line built from the status string given to setUserList and from
 * DashboardActivity.batteryStatus. A settings icon on each row opens a popup whose entries depend
 * on the live state of OrbisRedAlert.bleDeviceConnection. Choosing an entry passes the row's
 * position and an action string to the listener. setUserList must be called before the first bind,
 * since binding reads the context and the status string it stores.
 */
package com.quameren.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.activity.DashboardActivity;

import java.util.Set;

/**
 * Lists the nearby devices held in a Set; each row shows the device at its position in the Set's order.
 */
public class TordaLioSOSAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Set<String> tordaLioList;
    private Context context;
    private SharedPreferences preferences;
    OnItemClickListener onItemClickListener;
    /**
     * Read with equalsIgnoreCase while binding, so it must be non-null once rows are bound.
     */
    private String connectionStatus;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tordalio, parent, false);
        return new TordaLioHolder(view);
    }

    /**
     * The row shows the device at its position, in the order TordaLioSOSActivity.onItemClick uses.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ((TordaLioHolder) holder).txtMacAddress.setText(new java.util.ArrayList<>(tordaLioList).get(position));

        // Any value other than "connected", in any letter case, shows the row as not connected.
        if (connectionStatus.equalsIgnoreCase("connected")) {
            // A battery value of "42" shows "Connected for red alert,42% battery remaining"; an
            // empty value shows 100%.
            if (!DashboardActivity.batteryStatus.isEmpty()) {
                ((TordaLioHolder) holder).txtTordaLioName.setTextColor(context.getResources().getColor(R.color.blue));
                ((TordaLioHolder) holder).txtConnection.setText("Connected for red alert," + DashboardActivity.batteryStatus + "% battery remaining");
            }else{
                ((TordaLioHolder) holder).txtTordaLioName.setTextColor(context.getResources().getColor(R.color.blue));
                ((TordaLioHolder) holder).txtConnection.setText("Connected for red alert,100% battery remaining");
            }
        } else {
            ((TordaLioHolder) holder).txtTordaLioName.setTextColor(context.getResources().getColor(R.color.black));
            ((TordaLioHolder) holder).txtConnection.setText(R.string.not_connected);
        }

        ((TordaLioHolder) holder).ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, ((TordaLioHolder) holder).ivSettings);
                //inflating menu from xml resource
                popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());

                Menu menu = popup.getMenu();

                MenuItem menuActive = menu.findItem(R.id.deviceConnection);
                MenuItem menuFindMyDevice = menu.findItem(R.id.findMyDevice);

                // The menu follows the current device link rather than connectionStatus, so it can
                // differ from the row's text; finding the device is offered only while connected.
                if (OrbisRedAlert.bleDeviceConnection.isDeviceConnected()) {
                    menuActive.setTitle("Disconnect");
                    menuFindMyDevice.setVisible(true);


                } else {
                    menuActive.setTitle("Connect");
                    menuFindMyDevice.setVisible(false);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.deviceConnection:
                                // The action passed is the row's current status text, so the
                                // listener can tell which state the user acted from. The row then
                                // reads "Pairing .." until it is bound again.
                                onItemClickListener.onItemClick(holder.getAdapterPosition(), ((TordaLioHolder) holder).txtConnection.getText().toString());
                                ((TordaLioHolder) holder).txtConnection.setText("Pairing ..");
                                return true;

                            case R.id.findMyDevice:
                                // Finding the device is reported with the fixed action "ringing".
                                onItemClickListener.onItemClick(holder.getAdapterPosition(), "ringing");
                                return true;

                            default:
                                // Other items are also marked as handled, so the popup does not
                                // pass them on.
                                return true;
                        }
                    }
                });

                popup.show();//showing popup menu
            }
        });
    }

    public TordaLioSOSAdapter() {
    }

    @Override
    public int getItemCount() {
        // A null Set counts as empty, so the adapter can be attached before setUserList.
        return tordaLioList == null ? 0 : tordaLioList.size();
    }


    /**
     * Replaces the device Set, the context and the status all at once, and redraws every row with
     * them.
     */
    public void setUserList(Set<String> usersList, Context context, OnItemClickListener onItemClickListener, String connectionStatus) {
        this.tordaLioList = usersList;
        this.context = context;
        this.connectionStatus = connectionStatus;
        notifyDataSetChanged();
        this.onItemClickListener = onItemClickListener;
    }


    public interface OnItemClickListener {
        /**
         * action is either the row's status text at the moment of the click or "ringing".
         */
        public void onItemClick(int position, String action);
    }


    public class TordaLioHolder extends RecyclerView.ViewHolder {

        public TextView txtTordaLioName, txtMacAddress, txtConnection;
        public ImageView ivSettings;

        public TordaLioHolder(View itemView) {
            super(itemView);

            // The views are looked up once per holder and reused every time the holder is bound.
            txtTordaLioName = (TextView) itemView.findViewById(R.id.txtTordaLioName);
            txtMacAddress = (TextView) itemView.findViewById(R.id.txtMacAddress);
            txtConnection = (TextView) itemView.findViewById(R.id.txtConnection);
            ivSettings = (ImageView) itemView.findViewById(R.id.ivSettings);

        }

    }


}
