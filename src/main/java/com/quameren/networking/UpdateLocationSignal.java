/*
 * Builds the device's position and status into comma-separated update fields and sends them to a
 * server through Retrofit when a network is connected; otherwise it stores the update as a
 * database row or hands it to Session for the SMS path. sendUpdateSignal is the entry point: it
 * loads identity and status values from shared preferences into static fields, picks the
 * coordinates, and then branches on connectivity and the "sms" preference. Update_locationCall
 * chooses which coordinates and status to send from DashboardActivity flags and stored
 * preferences, and getLocationUpdateResponse enqueues the call and records an acceptance time
 * under "locationupdate". Every method shares static state, and preferences is assigned only in
 * sendUpdateSignal, so that method has to run before the others. mHandlerTask repeats
 * scheduleLocationUpdate on the shared handler until that handler's queue is cleared.
 */
package com.quameren.networking;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quameren.OrbisRedAlert;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.activity.DashboardActivity;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.AllSignalModel;
import com.quameren.model.LocationUpdateBeans;
import com.quameren.services.UpdateLocationIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All state lives in static fields, so every caller reads and overwrites the same values, and each
 * run of sendUpdateSignal replaces what the previous run left.
 */
public class UpdateLocationSignal {
    /**
     * Holds the most recent request built by Update_locationCall; getLocationUpdateResponse
     * enqueues it.
     */
    static Call<LocationUpdateBeans> locationupdate_ResponseCall;
    /**
     * Body of the last successful HTTP response, kept whether or not its status is "1".
     */
    static LocationUpdateBeans locationupdate_response;
    private static DatabaseHelper databaseHelper;

    /**
     * imei1, number1, refid1 and status1 are reloaded on every sendUpdateSignal from the
     * preference keys IMEI_NUMBER, number, REF_ID and messageStatus, with "" when a key is absent.
     */
    public static String imei1;

    public static String number1;

    //get values from shared preference
    public static String refid1;
    public static String status1;
    public static String postype;
    public static String messageType1;
    public static String interval;
    /**
     * Filled by sendUpdateSignal. speed is set to a fixed text value there rather than a measured
     * speed, and currentLat and currentLong hold coordinates as strings.
     */
    public static String speed, currentLat, currentLong, posdatatime, datetime1;
    public static BroadcastReceiver broadcastReceiver;
    static WebRequest mWebrequest;
    static SharedPreferences preferences;
    /**
     * date is "ddMMyy" and time is "HHmmss", so date + time is a twelve-digit timestamp. For
     * example, 14:30:05 gives a time part of "143005".
     */
    static String time, update_location, date;
    /**
     * Created with the no-argument constructor when the class loads, so it is bound to the Looper
     * of the thread that first loads the class and posts its runnables there.
     */
    static final Handler handler = new Handler();
    /**
     * Last coordinates passed to sendUpdateSignal; 0.0 is treated as "no fix" there.
     */
    static double longitude;
    static double latitude;
    public static TelephonyManager tManager;
    /**
     * A stored FCMSignalStatus of "0" suppresses server posts from sendUpdateSignal. Any other
     * value, including "", allows them.
     */
    static String fcmstatus = "", fcmmessage = "" ;

    /**
     * Entry point for one update. It refreshes the static fields from preferences, then either
     * posts to the server, stores an AllSignalModel row (when "sms" is not "1"), or takes the SMS
     * path. Every exception is caught and printed, so callers never see a failure.
     */
    @SuppressLint("MissingPermission")
    public static void sendUpdateSignal(Context context, double latitude, double longitude) {


        // Replaces this thread's StrictMode policy with one that permits all operations, so disk
        // and network work done here is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        UpdateLocationSignal.longitude = longitude;
        UpdateLocationSignal.latitude = latitude;
        mWebrequest = WebRequest.getSingleton(context);
        preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the date and time left by the previous run, because they are refreshed only further
        // down.
        datetime1 = date + time;


        postype = "GPS";
        interval = "";
        speed = "v1.2.0";
        imei1 = preferences.getString("IMEI_NUMBER", "");
        refid1 = preferences.getString("REF_ID", "");
        status1 = preferences.getString("messageStatus", "");
        number1 = preferences.getString("number", "");
        messageType1 = "PUD";
        posdatatime = preferences.getString("posdatatime", "");
        fcmstatus = preferences.getString("FCMSignalStatus", "");
        fcmmessage = preferences.getString("FCMSignalmessage", "");


        try {

            // A zero coordinate counts as missing and falls back to the stored string. For
            // example, longitude 0.0 with no "currentLONGITUDE" stored gives currentLong = "".
            if (longitude == 0.0) {

                currentLong = preferences.getString("currentLONGITUDE", "");
            } else {

                currentLong = String.valueOf(longitude);
            }
            if (latitude == 0.0) {

                currentLat = preferences.getString("currentLATTITUDE", "");
            } else {

                currentLat = String.valueOf(latitude);
            }
        }catch (Exception e){e.printStackTrace();}
        try {

            // Field order: refid, lat, long, timestamp, IMEI, number, message type, timestamp
            // again, position type, status, interval, speed. The SMS path passes this early copy
            // on, before the online branch rebuilds it.
            update_location = "" + refid1 + "," + currentLat + "," + currentLong + "," + date + time + "," + imei1 + "," + number1 + "," + messageType1 + "," + date + time + "," + postype + "," + status1 + "," + interval + "," + speed;

            // Only checks that an active network reports itself as connected; actual reachability
            // is probed later by checkNetIsWorkingOrNot.
            if (UpdateLocationSignal.isNetworkAvailable(context)
            ) {

                date = get_current_date();
                time = get_current_time();
                update_location = "" + refid1 + "," + currentLat + "," + currentLong + "," + date + time + "," + imei1 + "," + number1 + "," + messageType1 + "," + date + time + "," + postype + "," + status1 + "," + interval + "," + speed;


                // The timestamp is taken again here, so the value sent is as close as possible to
                // the moment of the call.
                if (!fcmstatus.equalsIgnoreCase("0")) {
                    date = get_current_date();
                    time = get_current_time();
                    Update_locationCall(refid1, currentLat, currentLong, date + time, imei1, number1, messageType1, date + time, postype, status1, interval, speed);
                }


            } else {
                // With "sms" not set to "1", the update is kept in the local database instead of
                // being texted.
                if (!preferences.getString("sms", "").equalsIgnoreCase("1")) {

                    // offline() records a "locationupdate" time and clears the shared handler's
                    // queue, which stops the mHandlerTask loop.
                    offline();
                    date = get_current_date();
                    time = get_current_time();
                    datetime1 = date + time;

                    if (!fcmstatus.equalsIgnoreCase("0")) {
                        date = get_current_date();
                        time = get_current_time();
                    }

                    databaseHelper = new DatabaseHelper(OrbisRedAlert.getAppContext());
                    AllSignalModel mSignalModel = new AllSignalModel();
                    mSignalModel.setSpeed(speed);
                    mSignalModel.setImei(imei1);
                    mSignalModel.setInterval(interval);
                    // A non-empty DashboardActivity.eventStatus overrides the status stored in
                    // preferences.
                    if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                        mSignalModel.setStatusType(status1);
                    } else {
                        mSignalModel.setStatusType(DashboardActivity.eventStatus);
                    }

                    mSignalModel.setPostType(postype);

                    mSignalModel.setPostDateTime(date + time);
                    if (DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                        mSignalModel.setCurrentLng(currentLong);
                        mSignalModel.setCurrentLat(currentLat);
                    } else {
                        mSignalModel.setCurrentLng(currentLong);
                        mSignalModel.setCurrentLat(currentLat);
                    }
                    mSignalModel.setMessageType("PUD");

                    mSignalModel.setNumber(number1);
                    // The row's separate date and time come from ServiceCall's formats, not from
                    // the "ddMMyy"/"HHmmss" stamp used for postDateTime.
                    mSignalModel.setDate(ServiceCall.getCurrentDate());
                    mSignalModel.setTime(ServiceCall.getCurrentTimeDB());
                    // Persists the row through DatabaseHelper; Session.getOfflineText is called
                    // next with the same context.
                    databaseHelper.createSignal(mSignalModel);

                    Session mSession = new Session(context);

                    mSession.getOfflineText();

                } else {
                    // SMS path: it runs the same offline() bookkeeping, then publishes a
                    // PRT-prefixed message through DashboardActivity.sSmsMessage.
                    offline();
                    date = get_current_date();
                    time = get_current_time();
                    datetime1 = date + time;
                    if (!fcmstatus.equalsIgnoreCase("0")) {
                        date = get_current_date();
                        time = get_current_time();
                    }


                    Log.e("negi", "offline");

                    // Unlike update_location, this message puts the timestamp before the IMEI and
                    // the coordinates after the message type.
                    DashboardActivity.sSmsMessage = "PRT," + date + time + "," + imei1 + "," + number1 + "," + messageType1 + "," + currentLat + "," + currentLong + "," + date + time + "," + postype + "," + status1 + "," + interval + "," + speed;

                    // Hands off to sendSMS, which delegates to Session.
                    sendSMS("07700900000", update_location, context);

                    Log.e("negi", "sendSMS");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a Session for the context and calls getSmsCallBack with the tag "PUD".
     */
    public static void sendSMS(String mobileNumber, String message, Context context) {
        Session mSession = new Session(context);
        mSession.getSmsCallBack("PUD");
    }

    /**
     * Refreshes the timestamp and update_location, then posts a delayed server call. The request
     * uses whatever static fields the last sendUpdateSignal left, so it must have run first.
     */
    public static void scheduleLocationUpdate() {

        date = get_current_date();
        time = get_current_time();
        update_location = "" + refid1 + "," + currentLat + "," + currentLong + "," + date + time + "," + imei1 + "," + number1 + "," + messageType1 + "," + date + time + "," + postype + "," + status1 + "," + interval + "," + speed;

        // A fresh Handler bound to the calling thread's Looper, not the shared handler, so
        // clearing the shared handler's queue does not cancel this 20000 ms post.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        date = get_current_date();
                        time = get_current_time();

                        Update_locationCall(refid1, currentLat, currentLong, date + time, imei1, number1, messageType1, date + time, postype, status1, interval, speed);

                    }
                }, 20000);

    }


    /**
     * Builds the request without sending it. Coordinates come from the stored
     * "currentLATTITUDE"/"currentLONGITUDE" preferences, not from currentLat2/currentLong2. refid1
     * and the stored IMEI are used in place of the refid and imei arguments. A non-empty
     * eventStatus replaces the status argument, and L_INDEX is sent as the last field.
     */
    public static void Update_locationCall(String refid, String currentLat2, String currentLong2, String datetime, String imei, String number, String messageType, String posdatatime, String postype, String status, String interval, String speed) {

        // With gpsPosition empty, a request is always built; missing coordinates are sent as a
        // single space.
        if (DashboardActivity.gpsPosition.isEmpty()) {
            if (
                    !preferences.getString("currentLATTITUDE", "").equalsIgnoreCase("0.0")) {
                if (UpdateLocationIntentService.gps_enabled) {
                    if (!preferences.getString("currentLATTITUDE", "").equalsIgnoreCase("0.0")) {
                        if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                            locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, status, interval, speed, preferences.getString("L_INDEX", ""));
                        } else {

                            locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, DashboardActivity.eventStatus, interval, speed, preferences.getString("L_INDEX", ""));
                        }
                    } else {
                        // Single-space placeholders tell the server no position is available in
                        // this branch.
                        locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, " ", " ", datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, status, interval, speed, preferences.getString("L_INDEX", ""));
                    }
                } else {
                    if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                        locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, " ", " ", datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, status, interval, speed, preferences.getString("L_INDEX", ""));
                    } else {
                        locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, " ", " ", datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, DashboardActivity.eventStatus, interval, speed, preferences.getString("L_INDEX", ""));
                    }
                }
            } else {
                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, " ", " ", datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, status, interval, speed, preferences.getString("L_INDEX", ""));
                } else {
                    locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, " ", " ", datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, DashboardActivity.eventStatus, interval, speed, preferences.getString("L_INDEX", ""));
                }
            }
        } else {

            // With gpsPosition set, only gpsposcriteria "3" builds a request. Any other value
            // returns at the else branch without sending and leaves locationupdate_ResponseCall
            // unchanged.
            if (preferences.getString("gpsposcriteria", "").equalsIgnoreCase("3")) {

                if (!preferences.getString("currentLATTITUDE", "").equalsIgnoreCase("0.0")) {
                    if (UpdateLocationIntentService.gps_enabled) {
                        if (!preferences.getString("currentLATTITUDE", "").equalsIgnoreCase("0.0")) {
                            if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {

                                locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, status, interval, speed, preferences.getString("L_INDEX", ""));
                            } else {
                                locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, DashboardActivity.eventStatus, interval, speed, preferences.getString("L_INDEX", ""));
                            }
                        } else {

                            // This branch uses empty strings, not single spaces, as placeholders.
                            locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, "", "", datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, status, interval, speed, preferences.getString("L_INDEX", ""));
                        }
                    } else {
                        if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                            locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, "", "", datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, status, interval, speed, preferences.getString("L_INDEX", ""));
                        } else {
                            locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, "", "", datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, DashboardActivity.eventStatus, interval, speed, preferences.getString("L_INDEX", ""));
                        }
                    }
                } else {
                    if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                        locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, "", "", datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, status, interval, speed, preferences.getString("L_INDEX", ""));
                    } else {
                        locationupdate_ResponseCall = WebRequest.apiInterface.userLocationUpdate(refid1, "", "", datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, posdatatime, postype, DashboardActivity.eventStatus, interval, speed, preferences.getString("L_INDEX", ""));
                    }
                }

            } else {

                return;

            }

        }

        // Reached only when a request was built in one of the branches above.
        getLocationUpdateResponse(locationupdate_ResponseCall);

    }


    //get update location Response and store the update time
    public static void getLocationUpdateResponse(Call<LocationUpdateBeans> locationResp) {

        // enqueue runs the request asynchronously. On Android, Retrofit delivers onResponse and
        // onFailure on the main thread by default.
        locationResp.enqueue(new Callback<LocationUpdateBeans>() {
            @Override
            public void onResponse(Call<LocationUpdateBeans> call, Response<LocationUpdateBeans> response) {

                // Non-2xx responses are dropped with no retry and no log.
                if (response.isSuccessful()) {


                    // The connectivity probe runs after every successful HTTP response and after
                    // every failure.
                    checkNetIsWorkingOrNot();
                    locationupdate_response = response.body();


                    // Only a body status of "1" counts as accepted; other values leave
                    // "locationupdate" unchanged.
                    if (response.body().getStatus().equalsIgnoreCase("1")) {

                        // Clearing the shared handler stops mHandlerTask from reposting itself
                        // after an accepted update.
                        handler.removeCallbacks(null);
                        handler.removeCallbacksAndMessages(null);
                        String updatedtime = get_locationcurrent_time();

                        if (updatedtime != null) {
                            SharedPreferences.Editor mEditor2 = preferences.edit();
                            mEditor2.remove("locationupdate");
                            mEditor2.apply();

                        }

                        // Stores the acceptance time as "MM/dd/yyyy hh:mm:ss aa". For example,
                        // 14:30:05 gives "02:30:05 PM" as the time part.
                        SharedPreferences.Editor mEditor = preferences.edit();
                        mEditor.putString("locationupdate", updatedtime);
                        mEditor.commit();
                    }

                }
            }


            @Override
            public void onFailure(Call<LocationUpdateBeans> call, Throwable t) {
                t.printStackTrace();
                // Transport errors such as timeouts or DNS failures are written to the log file.
                appendLog("UpdateLocationCall.com  " + t.toString());

                checkNetIsWorkingOrNot();


            }
        });
    }


    //check internet connectivity using WebView for 2g,3g,4g,wifi

    public static void checkNetIsWorkingOrNot() {

        // Loads a public page in an off-screen WebView built on the application context. Nothing
        // is returned: success only makes the view visible and clears its cache, and an error is
        // written to the log. WebView has to be created on a thread with a Looper, normally the
        // main thread.
        WebView wv = new WebView(OrbisRedAlert.getAppContext());
        wv.setWebViewClient(new WebViewClient());
        wv.getSettings().setLoadsImagesAutomatically(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setAllowContentAccess(true);
        wv.loadUrl("http://www.google.com");
        wv.setVisibility(View.INVISIBLE);
        // Replaces the plain client set earlier, so page callbacks reach WebViewClass.
        wv.setWebViewClient(new WebViewClass(wv));
    }

    /**
     * Receives the probe's page events for the WebView it was given.
     */
    static class WebViewClass extends WebViewClient {
        final WebView wv;

        WebViewClass(WebView wv) {
            this.wv = wv;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            wv.setVisibility(View.VISIBLE);
            view.clearCache(true);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Writes the error description to the shared log file.
            appendLog("Update_locationcall.java  onReceivedError : " + description + " " + description);

        }
    }

    //Create a TXT File For save a Error Log's
    public static void appendLog(String text) {
        // Appends "date => text" plus "\n\r" to allexception.txt under the external storage root,
        // creating the folder on first use. Any exception is printed and swallowed, so logging
        // never fails the caller.
        try {
            Date currentTime = Calendar.getInstance().getTime();

            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OrbisRedAletProLog/";
            File root = new File(rootPath);
            if (!root.exists()) {
                root.mkdirs();
            }
            File f = new File(rootPath + "allexception" + ".txt");
            if (f.exists()) {
                try {
                    FileWriter fw = new FileWriter(f, true);
                    fw.write(currentTime.toString() + " => " + text);
                    fw.append("\n\r");
                    fw.close();


                } catch (IOException ignored) {
                }
            } else {
                // On first use the file is created and opened once to make sure it exists and is
                // empty. It is then written without append mode, so the first entry starts the
                // file.
                f.createNewFile();
                FileOutputStream out = new FileOutputStream(f);
                out.flush();
                out.close();

                FileWriter writer = new FileWriter(f);
                writer.append(currentTime.toString() + " => " + text);
                writer.append("\n\r");

                writer.flush();
                writer.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Returns true only when there is an active network and it reports being connected; a null
     * active network gives false.
     */
    public static boolean isNetworkAvailable(Context ctx) {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        @SuppressWarnings("deprecation") NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    //following method to get current time
    public static String get_current_time() {

        // 24-hour "HHmmss" in the default time zone; 14:30:05 becomes "143005".
        Calendar c = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss");

        return simpleDateFormat.format(c.getTime());
    }

    /**
     * 12-hour clock with an AM/PM marker; used only for the "locationupdate" preference.
     */
    public static String get_locationcurrent_time() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");

        String formattime = simpleDateFormat.format(c.getTime());
        return formattime;
    }

    //get current date
    public static String get_current_date() {
        // "ddMMyy": six digits with a two-digit year, placed before get_current_time's value in
        // every timestamp.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("ddMMyy");
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    //md5 algorithm
    public static final String md5(final String s) {
        // Hashes the bytes of s in the platform default charset and returns 32 lowercase hex
        // characters, or "" if MD5 is unavailable. A null s throws NullPointerException, which is
        // not caught here.
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops sign extension, and the loop pads to two digits. A byte
                // of -1 becomes "ff" and a byte of 10 becomes "0a".
                String h = Integer.toHexString(aMessageDigest & 0xFF);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Records the current time under "locationupdate" and builds a PRT message with an MD5
     * checksum into a local string. It then clears the shared handler, which stops the
     * mHandlerTask loop. Exceptions, including a null preferences, are printed and swallowed.
     */
    public static void offline() {

        try {
            String updatedtime = get_locationcurrent_time();

            if (updatedtime != null) {
                SharedPreferences.Editor mEditor2 = preferences.edit();
                mEditor2.remove("locationupdate");
                mEditor2.apply();

            }

            SharedPreferences.Editor mEditor = preferences.edit();
            mEditor.putString("locationupdate", updatedtime);
            mEditor.commit();

            date = get_current_date();
            time = get_current_time();

            StringBuilder sb = new StringBuilder();
            sb.append("PRT,");
            sb.append(date);
            sb.append(time);
            sb.append(",");
            sb.append(imei1);
            sb.append(",");
            sb.append(number1);
            sb.append(",");
            sb.append(messageType1);
            sb.append(",");
            sb.append(currentLat);
            sb.append(",");
            sb.append(currentLong);
            sb.append(",");
            sb.append(date);
            sb.append(time);
            sb.append(",");
            sb.append(postype);
            sb.append(",");
            sb.append(status1);
            sb.append(",");
            sb.append(interval);
            sb.append(",");
            sb.append(speed);
            sb.append(",");
            String messagechck = sb.toString();
            // Drops the trailing comma, so the hash covers text ending in the speed field. For
            // example, "...,v1.2.0," is hashed as "...,v1.2.0", and sb2 then appends that hash
            // after the same fields.
            messagechck = messagechck.substring(0, messagechck.length() - 1);
            String checksum = md5(messagechck);

            StringBuilder sb2 = new StringBuilder();
            sb2.append("PRT,");
            sb2.append(date);
            sb2.append(time);
            sb2.append(",");
            sb2.append(imei1);
            sb2.append(",");
            sb2.append(number1);
            sb2.append(",");
            sb2.append(messageType1);
            sb2.append(",");
            sb2.append(currentLat);
            sb2.append(",");
            sb2.append(currentLong);
            sb2.append(",");
            sb2.append(date);
            sb2.append(time);
            sb2.append(",");
            sb2.append(postype);
            sb2.append(",");
            sb2.append(status1);
            sb2.append(",");
            sb2.append(interval);
            sb2.append(",");
            sb2.append(speed);
            sb2.append(",");
            sb2.append(checksum);
            String data = sb2.toString();

            // Empties the shared handler's queue, including any pending mHandlerTask post.
            handler.removeCallbacks(null);
            handler.removeCallbacksAndMessages(null);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each run schedules a server post 20 seconds later through scheduleLocationUpdate, then posts
     * itself again 30 seconds later on the shared handler. An exception in scheduleLocationUpdate
     * does not stop the reposting. The loop ends only when the handler's queue is cleared, after an
     * accepted response or in offline().
     */
    static Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {

            try {
                scheduleLocationUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.postDelayed(mHandlerTask, 30000);

        }
    };
}
