/*
 * Shows the offline signal logs held by DatabaseHelper in a RecyclerView, with a bottom bar to
 * clear them and to pause or resume the send queue. onCreate, the clear button and updateAdapter
 * each follow the same path: read all signals, build an OfflineLogsAdapter when the list is
 * non-empty, then toggle the list, the empty-state text and the bottom bar. Session is given this
 * activity both as the listener for log updates, which calls updateAdapter, and as the listener
 * for SIP dialog requests. The queue state is stored in SharedPreferences under "STOPQUEUE" as
 * "STOP" or "START".
 */
package com.quameren.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quameren.adapter.OfflineLogsAdapter;
import com.quameren.R;
import com.quameren.database.DatabaseHelper;
import com.quameren.Util.Session;
import com.quameren.activity.DashboardActivity;
import com.quameren.activity.GlobalConstants;
import com.quameren.activity.OrbisActivity;
import com.quameren.interfaces.OnLogUpdateListener;
import com.quameren.interfaces.OnSipDialogShowService;

/**
 * Screen listing queued offline logs; it is registered with Session as the receiver of log-update
 * and SIP-dialog callbacks.
 */
public class LogDetailActivity extends OrbisActivity implements OnSipDialogShowService, OnLogUpdateListener {
    public TextView mtxtNoData, mtxtClear, mtxtCancel;
    public ImageView ivBack;
    public RecyclerView rvSignals;
    /**
     * Bar holding the clear and queue buttons, shown only while at least one log exists.
     */
    private LinearLayout llBottomQueue;
    public OfflineLogsAdapter offlineLogsAdapter;
    private String startStopValue;
    private Session mSession;
    /**
     * Single-method callback for stopping the log queue.
     */
    public interface onStopLogListener {
        void stopLogQueue();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_log_detail);
        mSession = new Session(this);
        mSession.setOnSipDialogShowService(this);
        databaseHelper = new DatabaseHelper(this);
        allSignals = databaseHelper.getAllSignals();
        mtxtClear = (TextView) findViewById(R.id.txtClear);
        mtxtCancel = (TextView) findViewById(R.id.txtCancel);
        llBottomQueue = (LinearLayout) findViewById(R.id.llBottomQueue);
        ivBack = (ImageView) findViewById(R.id.iv_back_setting);
        rvSignals = (RecyclerView) findViewById(R.id.rv_signal);
        mtxtNoData = (TextView) findViewById(R.id.txt_no_data);

        mSession =new Session(this);
        mSession.onLogUpdate(this);
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvSignals.setLayoutManager(mLayoutManager);
        // An absent preference comes back as the empty string, so the state falls back to "start";
        // otherwise the stored value is kept.
        startStopValue=preferences.getString("STOPQUEUE","");
        if(startStopValue.equalsIgnoreCase(""))
        {
            startStopValue="start";
        }
        else
        {
            startStopValue=preferences.getString("STOPQUEUE","");;
        }

        // With no logs the adapter stays unset, so setAdapter below receives whatever adapter was
        // last assigned, null on first creation.
        if (allSignals.size() > 0) {
            offlineLogsAdapter = new OfflineLogsAdapter(this, allSignals);
            llBottomQueue.setVisibility(View.VISIBLE);
        }
        else {
            rvSignals.setVisibility(View.GONE);
            mtxtNoData.setVisibility(View.VISIBLE);
            llBottomQueue.setVisibility(View.GONE);
        }
        rvSignals.setAdapter(offlineLogsAdapter);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the online status text before leaving, then hands off to
                // onBackPressed.
                mSession.getOnUpdateOnlineText();
                onBackPressed();
            }
        });
        mtxtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle works only with a network; offline it shows a toast and leaves the
                // button text and stored state unchanged.
                if(isNetworkAvailable()) {
                    // The button's own label is the toggle state: "Stop Queue" means the queue is
                    // running, so a tap stops it, tells Session false and saves "STOP"; any other
                    // label restarts it with true and "START".
                    if (mtxtCancel.getText().toString().equalsIgnoreCase("Stop Queue")) {
                        mSession.getStopQueueListener(false);
                        mtxtCancel.setText("Start Queue");

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("STOPQUEUE", "STOP");
                        editor.commit();
                    } else {
                        mSession.getStopQueueListener(true);
                        mtxtCancel.setText("Stop Queue");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("STOPQUEUE", "START");
                        editor.commit();
                    }
                }
                else
                {
                    Toast.makeText(LogDetailActivity.this,"No internet connection",Toast.LENGTH_SHORT).show();
                }
            }
        });

        mtxtClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every stored log and then re-reads, so the screen normally switches to
                // the empty state.
                databaseHelper.deleteAll();
                allSignals = databaseHelper.getAllSignals();
                if (allSignals.size() > 0) {
                    offlineLogsAdapter = new OfflineLogsAdapter(LogDetailActivity.this, allSignals);
                    llBottomQueue.setVisibility(View.VISIBLE);
                }
                else {
                    rvSignals.setVisibility(View.GONE);
                    mtxtNoData.setVisibility(View.VISIBLE);
                    llBottomQueue.setVisibility(View.GONE);
                }
                rvSignals.setAdapter(offlineLogsAdapter);
            }
        });
        // Only when logs are queued is the "receiver" status text updated, to true with a network
        // or false without one.
        if (allSignals.size()>0)
        {
            ConnectivityManager cm = (ConnectivityManager) LogDetailActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (isNetworkAvailable()) {
                new OrbisActivity().changeTextStatus(true, "receiver");
            } else {
                new OrbisActivity(). changeTextStatus(false, "receiver");
            }
        }
    }
    private void cancelSignalsQueue() {
        new OrbisActivity().changeTextStatus(false,"login");
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the online text is refreshed, DashboardActivity is
        // flagged that the return came from a back press, and the slide animation is applied
        // before finishing.
        super.onBackPressed();
        mSession.getOnUpdateOnlineText();
        DashboardActivity.onbackPressForFingerPrint = true;
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the GPS check on every resume, not only on first creation.
        gpsCheck(this);
    }
    @Override
    public void updateAdapter() {
        allSignals = databaseHelper.getAllSignals();
        if (allSignals.size() > 0) {
            offlineLogsAdapter = new OfflineLogsAdapter(this, allSignals);
            rvSignals.setVisibility(View.VISIBLE);
            mtxtNoData.setVisibility(View.GONE);
            llBottomQueue.setVisibility(View.VISIBLE);
        }
        else {
            rvSignals.setVisibility(View.GONE);
            mtxtNoData.setVisibility(View.VISIBLE);
            llBottomQueue.setVisibility(View.GONE);
        }
        rvSignals.setAdapter(offlineLogsAdapter);
    }

    @Override
    public void showDialogView() {
        if (isAppIsInBackground(this)) {
            String packageName = "com.orbisalertNew";
            launchApp(packageName, this);
        } else {
            showDialogForSip(this);
        }
    }
}
