/*
 * Shows a list of strings as rows inflated from adapter_status_menu, writing each string into
 * tvPasscode and revealing the flBeta frame on the fifth row only. RecyclerView calls
 * onCreateViewHolder to build a row, onBindViewHolder to fill it and getItemCount to size the
 * list; tapping any row triggers a full rebind.
 */
package com.quameren.Adapter;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quameren.R;
import com.quameren.activity.DashboardActivity;

import java.util.List;

public class StatusMenuAdapter extends RecyclerView.Adapter<StatusMenuAdapter.ViewHolder> {
    /**
     * Read by both getItemCount and onBindViewHolder, so its size and each position's text must
     * agree at bind time.
     */
    List<String> data;
    DashboardActivity dashboardActivity;

    public StatusMenuAdapter(DashboardActivity dashboardActivity, List<String> data) {
        this.data = data;
        this.dashboardActivity = dashboardActivity;

    }

    @Override
    public StatusMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to parent itself; parent is
        // still passed so the layout's params resolve against it.
        View v = inflater.inflate(R.layout.adapter_status_menu, parent, false);
        StatusMenuAdapter.ViewHolder vh = new StatusMenuAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(StatusMenuAdapter.ViewHolder holder, int position) {

        holder.tvPasscode.setText(data.get(position));



      // Position 4 is the fifth row; with six strings, for example, only the row showing the fifth
      // string gets flBeta.
      if(position==4){
          holder.flBeta.setVisibility(View.VISIBLE);
      }
      else{
          // Holders are recycled, so a holder that showed flBeta at position 4 must hide it again
          // when reused for another position.
          holder.flBeta.setVisibility(View.GONE);

      }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;

        TextView tvPasscode;
        FrameLayout flBeta;

        public ViewHolder(View v) {
            super(v);
            layout = v;
            tvPasscode = (TextView) v.findViewById(R.id.tvPasscode);
            flBeta= (FrameLayout) v.findViewById(R.id.flBeta);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A click only rebinds every row. No position or item is passed to
                    // dashboardActivity.
                    notifyDataSetChanged();
                }
            });
        }
    }
}
