package com.quameren.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.quameren.OrbisRedAlert;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.database.DatabaseHelper;
import com.quameren.interfaces.OnStopQueueListener;
import com.quameren.model.AllSignalModel;
import com.quameren.model.LocationUpdateBeans;
import com.quameren.model.SignalBeans;
import com.quameren.networking.WebRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered at run time for CONNECTIVITY_ACTION (DashboardActivity, once per process). On every
 * change it refreshes the dashboard's online/offline banner, and when the network is back it sends
 * the offline queue (DatabaseHelper's signals table), oldest first, one row at a time: a row the
 * server has answered is deleted and the next one follows (a row it refuses, status other than
 * "1", would only be refused again, so it doesn't hold up the rows behind it). A send that fails
 * or gets an HTTP error stops the run and keeps the rows for the next reconnect.
 * <p>
 * It is also the queue's OnStopQueueListener: the log screen's Stop/Start Queue button pauses and
 * resumes the sending, and the choice is kept in STOPQUEUE.
 */
public class InternetConnectReceiver extends BroadcastReceiver implements OnStopQueueListener {
    private static final String TAG = "InternetConnectReceiver";

    /**
     * True while a row is being sent, so that a second broadcast doesn't send the same rows again.
     * DashboardActivity registers one receiver per process, and that one gets every broadcast and
     * the Stop/Start Queue calls.
     */
    private boolean processing = false;
    /**
     * True while the user has stopped the queue.
     */
    private boolean queueStopped = false;
    private final DatabaseHelper databaseHelper;

    public InternetConnectReceiver() {
        databaseHelper = new DatabaseHelper(OrbisRedAlert.getAppContext());
        Session.onStopQueueListener(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        queueStopped = preferences.getString("STOPQUEUE", "").equalsIgnoreCase("STOP");
        Session.getOnUpdateOnlineText();
        if (isNetworkAvailable(context)) {
            sendQueue();
        }
    }

    /**
     * isProcessing false stops the queue after the row in flight; true starts it again at once.
     */
    @Override
    public void stopQueue(boolean isProcessing) {
        queueStopped = !isProcessing;
        if (isProcessing && isNetworkAvailable(OrbisRedAlert.getAppContext())) {
            sendQueue();
        }
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void sendQueue() {
        if (processing) {
            return;
        }
        sendNext();
    }

    /**
     * Sends the first stored row. The sending chains through the replies, so each row goes only
     * after the one before it was answered and deleted.
     */
    private void sendNext() {
        Context context = OrbisRedAlert.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        List<AllSignalModel> allSignals = databaseHelper.getAllSignals();
        // FCMSignalStatus "0" restricts the user's data requests, as for the live signals.
        if (queueStopped || allSignals.isEmpty() || preferences.getString("FCMSignalStatus", "").equalsIgnoreCase("0")) {
            processing = false;
            Session.getOnUpdateOnlineText();
            return;
        }
        processing = true;
        final AllSignalModel signal = allSignals.get(0);
        String lat = signal.getCurrentLat();
        String lng = signal.getCurrentLng();
        // postDateTime is the ddMMyyHHmmss time of the event, sent as both of its times.
        String datetime = signal.getPostDateTime();

        if ("PUD".equalsIgnoreCase(signal.getMessageType())) {
            Call<LocationUpdateBeans> call = WebRequest.apiInterface.userLocationUpdate(preferences.getString("REF_ID", ""), lat, lng,
                    datetime, signal.getImei(), signal.getNumber(), signal.getMessageType(), datetime, signal.getPostType(),
                    signal.getStatusType(), signal.getInterval(), signal.getSpeed(), preferences.getString("L_INDEX", ""));
            call.enqueue(new Callback<LocationUpdateBeans>() {
                @Override
                public void onResponse(Call<LocationUpdateBeans> call, Response<LocationUpdateBeans> response) {
                    if (response.isSuccessful() && response.body() != null && !"1".equalsIgnoreCase(response.body().getStatus())) {
                        Log.e(TAG, "refused: " + signal.getMessageType() + " " + signal.getTime());
                    }
                    sent(signal, response.isSuccessful());
                }

                @Override
                public void onFailure(Call<LocationUpdateBeans> call, Throwable t) {
                    Log.e(TAG, t.toString());
                    sent(signal, false);
                }
            });
        } else {
            Call<SignalBeans> call = WebRequest.apiInterface.signal(datetime, signal.getImei(), signal.getNumber(),
                    signal.getMessageType(), lat, lng, datetime, signal.getPostType(), signal.getStatusType(),
                    signal.getInterval(), signal.getSpeed());
            call.enqueue(new Callback<SignalBeans>() {
                @Override
                public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                    if (response.isSuccessful() && response.body() != null && !"1".equalsIgnoreCase(response.body().getStatus())) {
                        Log.e(TAG, "refused: " + signal.getMessageType() + " " + signal.getTime());
                    }
                    sent(signal, response.isSuccessful());
                }

                @Override
                public void onFailure(Call<SignalBeans> call, Throwable t) {
                    Log.e(TAG, t.toString());
                    sent(signal, false);
                }
            });
        }
    }

    private void sent(AllSignalModel signal, boolean answered) {
        if (!answered) {
            processing = false;
            Session.getOnUpdateOnlineText();
            return;
        }
        // Time is the row's key.
        databaseHelper.deleteSignals(signal.getTime());
        Session.getLogAdapter();
        sendNext();
    }
}
