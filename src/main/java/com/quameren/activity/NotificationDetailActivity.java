/*
 * Shows the title and body of one notification, fetched from the server with the compose and
 * broadcast ids that NotificationActivity puts in the launching intent. The request starts in
 * onCreate and fills the two text views only when the response is successful. Both callbacks
 * dismiss the progress dialog.
 */
package com.quameren.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quameren.R;
import com.quameren.Util.Session;
import com.quameren.model.NotificationDetailFinalResponse;
import com.quameren.networking.WebRequest;

import retrofit2.Call;
import retrofit2.Response;

public class NotificationDetailActivity extends OrbisActivity{

    private ImageView ivBack,ivGoBack;
    private Session mSession;
    private TextView txtTitle,txtDescription;
    Call<NotificationDetailFinalResponse> notificationDetailResponse;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        txtTitle=findViewById(R.id.txt_title);
        txtDescription=findViewById(R.id.txt_msg_detail);
        ivBack=findViewById(R.id.ivBack);
        ivGoBack=findViewById(R.id.ivGoBack);
        mSession = new Session(this);
        ivBack=findViewById(R.id.ivBack);

        // Both extras are expected in the launching intent. getExtras() returns null when the
        // intent carries no extras at all.
        String  composeId=getIntent().getExtras().getString("compseId");
        String  broadCastId=getIntent().getExtras().getString("broadcastId");

        getMessageBodyById(composeId,broadCastId);

        // ivGoBack also sets the dashboard's onbackPressForFingerPrint flag; ivBack goes back
        // without touching that flag.
        ivGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DashboardActivity.onbackPressForFingerPrint =true;
                onBackPressed();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

    }



    /**
     * The progress dialog is shown before the call is built, so it covers the whole request. It is
     * dismissed on failure as well as on success.
     */
    private void getMessageBodyById(String composeid,String broadCastId) {

        showProgressDialog(NotificationDetailActivity.this,"Loading...");
        notificationDetailResponse = WebRequest.apiInterface.getMessageBody(composeid,broadCastId);
        notificationDetailResponse.enqueue(new retrofit2.Callback<NotificationDetailFinalResponse>() {
            @Override
            public void onResponse(Call<NotificationDetailFinalResponse> call, Response<NotificationDetailFinalResponse> response) {

                dismissProgressDialog();

                if(response.isSuccessful())
                {
                    txtTitle.setText(response.body().getData().getMessageTitle());
                    txtDescription.setText(response.body().getData().getMessageMainmessage());
                }
            }

            @Override
            public void onFailure(Call<NotificationDetailFinalResponse> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
            }
        });
    }


}
