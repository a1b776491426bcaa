/*
 * Shows the user's notification list, fetched from the server for the phone number stored under
 * the "number" preference, and lets the user open, swipe-delete or clear the entries. dataList is
 * the one list shared by the adapter, the click listener and the swipe callback, so it is cleared
 * and refilled in place rather than reassigned. Every server change (delete one, clear all) ends
 * in a fresh getAllNotificationByTitle call. That call also runs on each onResume and stores in
 * the "RedUnred" preference whether any fetched item is still unread. Each request shows a
 * progress dialog, and both of its callbacks dismiss it.
 */
package com.quameren.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameren.R;
import com.quameren.Util.RecyclerItemTouchHelper;
import com.quameren.Util.Session;
import com.quameren.adapter.NotificationAdapter;
import com.quameren.interfaces.OnSipDialogShowService;
import com.quameren.model.GetAllNotificationFinalResponse;
import com.quameren.model.LogoutModel;
import com.quameren.model.NotificationTitleData;
import com.quameren.networking.WebRequest;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements OnSipDialogShowService and hands itself to Session in onCreate, so showDialogView
 * below is the handler that Session holds while this screen exists.
 */
public class NotificationActivity extends OrbisActivity implements OnSipDialogShowService {
    public RecyclerView rvNotification;
    public ImageView ivClearAll, ivBack;
    public TextView txtNoData;
    public NotificationAdapter notificationAdapter;
    /**
     * Backing list handed to NotificationAdapter. It is only cleared and refilled, so the adapter
     * and both listeners keep working on the same instance.
     */
    private List<NotificationTitleData> dataList;
    private Session mSession;
    /**
     * The most recently issued calls. clearAllNotificationApi is reused for both clear-all and
     * single delete, so it refers only to whichever of them was enqueued last.
     */
    Call<GetAllNotificationFinalResponse> allNotificationByTitle;
    Call<LogoutModel> clearAllNotificationApi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        mSession = new Session(this);
        mSession.setOnSipDialogShowService(this);
        rvNotification = (RecyclerView) findViewById(R.id.rv_notification);
        ivClearAll = findViewById(R.id.ivClearAll);
        txtNoData = findViewById(R.id.txtNoData);
        ivBack = findViewById(R.id.ivBack);


        // The list must exist before the adapter is built, because the adapter receives this
        // reference.
        dataList = new ArrayList<>();
        notificationAdapter = new NotificationAdapter(NotificationActivity.this, dataList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvNotification.setLayoutManager(mLayoutManager);
        rvNotification.setItemAnimator(new DefaultItemAnimator());
        rvNotification.setAdapter(notificationAdapter);

        // Positions index straight into dataList because the adapter shows that same list. The
        // extra keys "compseId" and "broadcastId" must match the keys NotificationDetailActivity
        // reads.
        notificationAdapter.setOnItemClickListener(new NotificationAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                Intent intent = new Intent(NotificationActivity.this, NotificationDetailActivity.class);
                intent.putExtra("compseId", dataList.get(position).getMessageComposeId());
                intent.putExtra("broadcastId", dataList.get(position).getMessageBroadcastId());
                startActivity(intent);
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ivClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllNotification();
            }
        });
        // The list stays empty here until onResume loads it.
        enableSwipeToDeleteAndUndo();
    }

    /**
     * A swiped row's broadcast id is sent to deleteNotification, and the row is removed from the
     * adapter right away, before the server replies. A successful reply then reloads the whole
     * list.
     */
    private void enableSwipeToDeleteAndUndo() {
        RecyclerItemTouchHelper swipeToDeleteCallback = new RecyclerItemTouchHelper(this) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getAdapterPosition();
                final String item = dataList.get(viewHolder.getAdapterPosition()).getMessageTitle();
                final NotificationTitleData titleData =dataList.get(viewHolder.getAdapterPosition());
                final int position1 = viewHolder.getAdapterPosition();
                // The broadcast id is read before removeItem is called, so it comes from the
                // swiped entry.
                deleteNotification(dataList.get(viewHolder.getAdapterPosition()).getMessageBroadcastId());
                notificationAdapter.removeItem(viewHolder.getAdapterPosition());
            }
        };
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(rvNotification);
    }

    /**
     * Asks the server to clear every notification for the stored number. Only a successful HTTP
     * response triggers a reload; on failure the list is left as it is shown.
     */
    private void clearAllNotification() {

        // A missing "number" preference sends an empty string rather than skipping the request.
        clearAllNotificationApi = WebRequest.apiInterface.clearAllNotification(preferences.getString("number", ""));
        showProgressDialog(NotificationActivity.this, "Loading...");
        clearAllNotificationApi.enqueue(new retrofit2.Callback<LogoutModel>() {
            @Override
            public void onResponse(Call<LogoutModel> call, Response<LogoutModel> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    getAllNotificationByTitle();
                }
            }

            @Override
            public void onFailure(Call<LogoutModel> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();


            }
        });
    }


    /**
     * Sets the dashboard's static onbackPressForFingerPrint flag before leaving, and uses the
     * left-to-right slide transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        DashboardActivity.onbackPressForFingerPrint = true;
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the list each time the screen returns to the foreground,
        // including after coming back from the detail screen.
        getAllNotificationByTitle();

    }

    /**
     * Fetches every notification for the stored number and swaps them into dataList. A non-empty
     * result shows the list and the clear icon. An empty result shows txtNoData, hides the clear
     * icon with INVISIBLE (so it keeps its layout space) and stores "RedUnred" = "0". Unsuccessful
     * responses and failures change nothing on screen except dismissing the dialog.
     */
    private void getAllNotificationByTitle() {
        allNotificationByTitle = WebRequest.apiInterface.getAllNotification(preferences.getString("number", ""));
        showProgressDialog(NotificationActivity.this, "Loading...");
        allNotificationByTitle.enqueue(new retrofit2.Callback<GetAllNotificationFinalResponse>() {
            @Override
            public void onResponse(Call<GetAllNotificationFinalResponse> call, Response<GetAllNotificationFinalResponse> response) {

                dismissProgressDialog();

                if (response.isSuccessful()) {

                        if (response.body().getData().size() > 0) {

                            rvNotification.setVisibility(View.VISIBLE);
                            ivClearAll.setVisibility(View.VISIBLE);
                            txtNoData.setVisibility(View.GONE);
                            dataList.clear();
                            dataList.addAll(response.body().getData());
                            notificationAdapter.notifyDataSetChanged();
                            // Stops at the first item whose read status is "0": it stores
                            // "RedUnred" = "1" and returns, so a later read item cannot overwrite
                            // that value. Each read item seen before it writes "0". Example:
                            // statuses [1, 0, 1] write "0", then "1", and stop, leaving "1";
                            // statuses [1, 1] leave "0".
                            for (int i = 0; i < response.body().getData().size(); i++) {

                                if (response.body().getData().get(i).getReadStatus().equalsIgnoreCase("0")) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("RedUnred", "1");
                                    editor.commit();
                                    return;
                                }else{
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("RedUnred", "0");
                                    editor.commit();
                                }


                            }



                        } else {
                            rvNotification.setVisibility(View.GONE);
                            txtNoData.setVisibility(View.VISIBLE);
                            ivClearAll.setVisibility(View.INVISIBLE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("RedUnred", "0");
                            editor.commit();
                        }



                }
            }

            @Override
            public void onFailure(Call<GetAllNotificationFinalResponse> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
            }
        });
    }

    /**
     * Callback from OnSipDialogShowService. If the app is in the background, it launches the named
     * package and stores "SIPDIALOG" = "1". Otherwise it shows the SIP dialog over this activity
     * directly.
     */
    @Override
    public void showDialogView() {
        if (isAppIsInBackground(NotificationActivity.this)) {
            String packageName = "com.orbisalertNew";
            launchApp(packageName, NotificationActivity.this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SIPDIALOG", "1");
            editor.commit();

        } else {
            showDialogForSip(this);
        }
    }

    /**
     * Deletes one notification by broadcast id. On success it shows a toast and reloads the list
     * from the server. On failure the row stays removed on screen until the next reload, for
     * example on the next onResume.
     */
    private void deleteNotification(String messageBroadcastId) {

        clearAllNotificationApi = WebRequest.apiInterface.deleteNotification(messageBroadcastId);
        showProgressDialog(NotificationActivity.this, "Loading...");
        clearAllNotificationApi.enqueue(new retrofit2.Callback<LogoutModel>() {
            @Override
            public void onResponse(Call<LogoutModel> call, Response<LogoutModel> response) {


                dismissProgressDialog();
                if (response.isSuccessful()) {
                    Toast.makeText(NotificationActivity.this, "Notification Delete successfully.", Toast.LENGTH_SHORT).show();
                    getAllNotificationByTitle();

                }
            }

            @Override
            public void onFailure(Call<LogoutModel> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();

            }
        });
    }
}
