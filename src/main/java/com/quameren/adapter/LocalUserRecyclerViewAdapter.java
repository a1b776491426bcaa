/*
 * A RecyclerView adapter for a list of escalation contacts that the user can reorder by dragging a
 * handle and remove by swiping, with a confirmation dialog before removal. setUserList supplies
 * the list, the Context and the listener, and setTouchHelper supplies the ItemTouchHelper; both
 * must be called before rows are touched or swiped. SwipeAndDragHelper then calls onViewMoved,
 * onViewSwiped and onDragComplete, which change the shared list in place and report each change to
 * the listener. A confirmed delete also saves the remaining list to SharedPreferences as JSON.
 */
package com.quameren.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.escalationModule.SwipeAndDragHelper;
import com.quameren.escalationModule.UserViewHolder;
import com.quameren.model.UserEscalationModel.UserData;

import java.util.List;

public class LocalUserRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SwipeAndDragHelper.ActionCompletionContract {

    /**
     * Kept by reference from setUserList, so every move and delete also changes the caller's list.
     */
    private List<UserData> usersList;
    private Context context;
    private SharedPreferences preferences;
    OnItemClickListener onItemClickListener;

    private Dialog dialogDeleteContact;
    private ItemTouchHelper touchHelper;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_local_escalation, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ((UserViewHolder) holder).username.setText(usersList.get(position).getName());

        // The number shown falls back from mobile to phone to work number; for example, an empty
        // mobile and a phone of "555" shows "555". The mobile and phone getters must not return
        // null, because isEmpty is called on them.
        if (!usersList.get(position).getMobileNumber().isEmpty()) {
            ((UserViewHolder) holder).txtNumber.setText(usersList.get(position).getMobileNumber());
        } else if (!usersList.get(position).getPhoneNumber().isEmpty()) {
            ((UserViewHolder) holder).txtNumber.setText(usersList.get(position).getPhoneNumber());
        } else {
            ((UserViewHolder) holder).txtNumber.setText(usersList.get(position).getWorkNumber());

        }

        preferences = OrbisRedAlert.getAppContext().getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // Only a stored status of "0" hides the drag handle; a missing key reads as "" and shows
        // it.
        if (preferences.getString("escalation_status", "").equalsIgnoreCase("0")) {
            ((UserViewHolder) holder).userAvatar.setVisibility(View.GONE);
        } else {
            ((UserViewHolder) holder).userAvatar.setVisibility(View.VISIBLE);
        }


        ((UserViewHolder) holder).userAvatar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() ==
                        MotionEvent.ACTION_DOWN) {
                    // touchHelper must already be set through setTouchHelper, since it is read
                    // when the finger goes down.
                    touchHelper.startDrag(holder);
                }
                // Returning false leaves the touch unconsumed so other handlers on the view still
                // receive it.
                return false;
            }
        });


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind time, so a row
                // that has been dragged reports the item it now shows.
                onItemClickListener.onItemClick(usersList.get(holder.getAdapterPosition()));
            }
        });


    }

    public LocalUserRecyclerViewAdapter() {
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setUserList is
        // called.
        return usersList == null ? 0 : usersList.size();
    }


    public void setUserList(List<UserData> usersList, Context context, OnItemClickListener onItemClickListener) {
        this.usersList = usersList;
        this.context = context;
        notifyDataSetChanged();
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onViewMoved(int oldPosition, int newPosition) {

        // Removing and then inserting shifts the rows in between: moving 0 to 2 on [A,B,C] gives
        // [B,C,A], where the new A is built by UserData's constructor from the old one.
        final UserData targetUser = usersList.get(oldPosition);
        final UserData user = new UserData(targetUser);
        usersList.remove(oldPosition);
        usersList.add(newPosition, user);
        notifyItemMoved(oldPosition, newPosition);
    }


    public interface OnItemClickListener {
        public void onItemClick(UserData userData);

        /**
         * status is "" when the user confirms the delete and "cancel" when the user backs out.
         */
        public void onItemDelete(int position, String customerContactIdentifier, String status);

        void onDragCompleteListener(List<UserData> usersList);
    }


    private void deleteUserEscalationItem(int position) {

        // Needs the Context passed to setUserList.
        dialogDeleteContact = new Dialog(context);


        if (dialogDeleteContact != null) {

            dialogDeleteContact.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogDeleteContact.setContentView(R.layout.dialog_delete_contact);
            dialogDeleteContact.setCanceledOnTouchOutside(false);

            TextView txtYes = (TextView) dialogDeleteContact.findViewById(R.id.txtYes);
            TextView txtCancel = (TextView) dialogDeleteContact.findViewById(R.id.txtCancel);


            txtYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialogDeleteContact.dismiss();
                    // The identifier is read before the removal below, since after it the same
                    // index would hold the next contact.
                    onItemClickListener.onItemDelete(position, usersList.get(position).getCustomerContactIdentifier(), "");
                    usersList.remove(position);
                    notifyItemRemoved(position);

                    // persist the remaining list
                    Gson gson = new Gson();
                    String json = gson.toJson(usersList);
                    SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("MyObject", json);
                    // commit writes synchronously, so the saved JSON matches the list as soon as
                    // this returns.
                    editor.commit();

                }
            });

            txtCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogDeleteContact.dismiss();
                    // The list is left unchanged; only the listener is told the delete was
                    // cancelled.
                    onItemClickListener.onItemDelete(position, usersList.get(position).getCustomerContactIdentifier(), "cancel");

                }
            });


            dialogDeleteContact.show();
        }


    }


    @Override
    public void onViewSwiped(int position) {
        // A swipe only opens the confirmation; the list changes only if the user confirms.
        deleteUserEscalationItem(position);
    }


    @Override
    public void onDragComplete() {
        // Hands over the live, reordered list rather than a copy.
        onItemClickListener.onDragCompleteListener(usersList);
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }
}
