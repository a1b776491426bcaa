package com.quameren.networking;

import android.content.Context;
import android.content.SharedPreferences;

import com.quameren.OrbisRedAlert;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.activity.DashboardActivity;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.AllSignalModel;
import com.quameren.model.SignalBeans;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends one signal, named by its message type, from code that has no screen of its own: HomeSafe
 * set, left, entered and deleted (HSC, HSL, HSE, HSD), location update (PUD), amber stopped or
 * expired (AMSP, AMEXP), settings applied (PDL). PwonSignal and TriggerSignal send theirs through
 * here too.
 * <p>
 * Like UpdateLocationSignal: online, the signal goes to the server; offline, it is stored in the
 * offline queue, or, when the "sms" preference is "1", handed to the registered SMS sender as a
 * PRT text. An FCMSignalStatus of "0" (data requests restricted) suppresses all three.
 */
public class GeoFenceSignals {

    private static final String POST_TYPE = "GPS";
    private static final String SPEED = "v1.2.0";

    public static void sendGeoFenceSignal(Context context, String messageType) {
        send(context, messageType, "", "");
    }

    /**
     * Sends, queues or texts the signal, as the network and the "sms" preference allow.
     */
    static void send(Context context, String messageType, String status, String interval) {
        SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        if (preferences.getString("FCMSignalStatus", "").equalsIgnoreCase("0")) {
            return;
        }
        if (UpdateLocationSignal.isNetworkAvailable(context)) {
            post(context, messageType, status, interval);
        } else if (!preferences.getString("sms", "").equalsIgnoreCase("1")) {
            queue(preferences, messageType, status, interval);
        } else {
            text(preferences, messageType, status, interval);
        }
    }

    /**
     * Posts the signal to the server. Coordinates are the stored ones, left out when gpsPosition
     * is "1"; a calendar event status, when there is one, replaces the status.
     */
    static void post(Context context, String messageType, String status, String interval) {
        SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        WebRequest.getSingleton(context);
        String dateTime = UpdateLocationSignal.get_current_date() + UpdateLocationSignal.get_current_time();
        String lat = "", lng = "";
        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
            lat = preferences.getString("currentLATTITUDE", "");
            lng = preferences.getString("currentLONGITUDE", "");
        }
        Call<SignalBeans> signalCall = WebRequest.apiInterface.signal(dateTime, preferences.getString("IMEI_NUMBER", ""),
                preferences.getString("number", ""), messageType, lat, lng, dateTime, POST_TYPE,
                statusOf(status), interval, SPEED);
        signalCall.enqueue(new Callback<SignalBeans>() {
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
                UpdateLocationSignal.appendLog("GeoFenceSignals " + messageType + "  " + t.toString());
            }
        });
    }

    /**
     * Stores the signal in the offline queue, which is sent when the network comes back.
     */
    private static void queue(SharedPreferences preferences, String messageType, String status, String interval) {
        String dateTime = UpdateLocationSignal.get_current_date() + UpdateLocationSignal.get_current_time();
        AllSignalModel signalModel = new AllSignalModel();
        signalModel.setSpeed(SPEED);
        signalModel.setImei(preferences.getString("IMEI_NUMBER", ""));
        signalModel.setInterval(interval);
        signalModel.setStatusType(statusOf(status));
        signalModel.setPostType(POST_TYPE);
        signalModel.setPostDateTime(dateTime);
        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
            signalModel.setCurrentLng(preferences.getString("currentLONGITUDE", ""));
            signalModel.setCurrentLat(preferences.getString("currentLATTITUDE", ""));
        } else {
            signalModel.setCurrentLat(" ");
            signalModel.setCurrentLng(" ");
        }
        signalModel.setMessageType(messageType);
        signalModel.setNumber(preferences.getString("number", ""));
        signalModel.setDate(ServiceCall.getCurrentDate());
        signalModel.setTime(ServiceCall.getCurrentTimeDB());
        new DatabaseHelper(OrbisRedAlert.getAppContext()).createSignal(signalModel);
        Session.getOfflineText();
    }

    /**
     * Builds the PRT text (fields, then the md5 of the fields) and hands it to the registered SMS
     * sender (the dashboard or LocationReceiver), which sends DashboardActivity.sSmsMessage.
     */
    private static void text(SharedPreferences preferences, String messageType, String status, String interval) {
        String dateTime = UpdateLocationSignal.get_current_date() + UpdateLocationSignal.get_current_time();
        String lat = " ", lng = " ";
        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
            lat = preferences.getString("currentLATTITUDE", "");
            lng = preferences.getString("currentLONGITUDE", "");
        }
        String message = "PRT," + dateTime + "," + preferences.getString("IMEI_NUMBER", "") + ","
                + preferences.getString("number", "") + "," + messageType + "," + lat + "," + lng + ","
                + dateTime + "," + POST_TYPE + "," + statusOf(status) + "," + interval + "," + SPEED;
        DashboardActivity.sSmsMessage = message + "," + UpdateLocationSignal.md5(message);
        Session.getSmsCallBack(messageType);
    }

    private static String statusOf(String status) {
        return DashboardActivity.eventStatus.equalsIgnoreCase("") ? status : DashboardActivity.eventStatus;
    }
}
