/*
 * Handles activity-recognition results on a worker thread: each probable activity is logged to a
 * file on external storage, then checked against a confidence threshold and a minimum interval.
 * When both pass, it stores the current time in seconds as "oldPudTime", stores an elapsed-time
 * text for the dashboard and sends a "PUD" geofence signal. pudTimeDifference and printDifference
 * both measure from that stored "oldPudTime", so one preference drives both the throttle and the
 * displayed text.
 */
package com.quameren.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.networking.GeoFenceSignals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * IntentService to handle incoming broadcasts of detected activity.
 */
public class DetectedActivitiesIntentService extends IntentService {

    protected static final String TAG = DetectedActivitiesIntentService.class.getSimpleName();

    /**
     * Set by printDifference and read by handleUserActivity in the same call; keeps its last value
     * if printDifference fails.
     */
    private String timeDashboardUpdate;

    SharedPreferences preferences;

    public DetectedActivitiesIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        // Must be assigned before the loop, because appendLog and handleUserActivity both read it.
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);

        ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();

        // Activities are handled one after another, so once one passes and stores a new
        // oldPudTime, later ones in the same result measure about 0 minutes; with an interval of
        // 5, only the first sends a signal.
        for (DetectedActivity activity : detectedActivities) {
            Log.e(TAG, "Detected activity: " + activity.getType() + ", " + activity.getConfidence());
            broadcastActivity(activity);
        }
    }

    private void broadcastActivity(DetectedActivity activity) {
        // The log time is in Unix seconds; pudTimeDifference is called here and again in
        // handleUserActivity, each reading the preference anew.
        appendLog("Activity Broadcast fired and movement detected at " + System.currentTimeMillis() / 1000 + " Activity: " + activity.getType() + " Confidence: " + activity.getConfidence() + " Time elapsed: " + pudTimeDifference());
        handleUserActivity(activity.getType(), activity.getConfidence());
    }

    public void appendLog(String texts) {

        try {
            Date currentTime = Calendar.getInstance().getTime();
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OrbisRedAletProLog/";

            File root = new File(rootPath);
            if (!root.exists()) {
                root.mkdirs();
            }

            File f = new File(rootPath + "Activity_log_"+preferences.getString("number","")+"_Android"+Build.VERSION.RELEASE + ".txt");
            if (!f.exists()) {

                f.createNewFile();
                FileOutputStream out = new FileOutputStream(f);
                out.flush();
                out.close();
                FileWriter writer = new FileWriter(f);
                writer.append(currentTime.toString() + " => " + texts);
                writer.append("\n\r");
                writer.flush();
                writer.close();
            } else {
                try {
                    FileWriter fw = new FileWriter(f, true);
                    fw.write(currentTime.toString() + " => " + texts);
                    fw.append("\n\r");
                    fw.close();
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleUserActivity(int type, int confidence) {
        String label = getString(R.string.activity_unknown);

        // Runs before the threshold checks, so TimeDashBoard is refreshed for every activity,
        // measured from the previous oldPudTime.
        printDifference();

        // Confidence runs from 0 to 100; activities at 30 or lower are dropped without further
        // work.
        if (confidence > 30) {
            Log.e("Type", String.valueOf(type));
            // The interval in minutes is compared with elapsed minutes: with
            // "gpsFrequencyUpdateTime" at 5 and the last PUD 7 minutes ago, 7 >= 5 passes. A
            // non-numeric stored value throws NumberFormatException, which nothing here catches.
            if (pudTimeDifference() >= Long.valueOf(preferences.getString("gpsFrequencyUpdateTime", ""))) {


                // Stored in seconds; both readers multiply by 1000 to get back milliseconds.
                new Session(this).setPrefrences("oldPudTime", String.valueOf(System.currentTimeMillis() / 1000));
                new Session(this).getUpdateTime(timeDashboardUpdate);
                // timeDashboardUpdate still holds the text printDifference computed against the
                // old timestamp, so it shows the gap that led to this signal.
                new Session(this).setPrefrences("TimeDashBoard", timeDashboardUpdate);


                // Types not listed here, such as TILTING, keep the unknown label set at the top.
                switch (type) {
                    case DetectedActivity.IN_VEHICLE:
                        label = getString(R.string.activity_in_vehicle);
                        break;
                    case DetectedActivity.ON_BICYCLE:
                        label = getString(R.string.activity_on_bicycle);
                        break;
                    case DetectedActivity.ON_FOOT:
                        label = getString(R.string.activity_on_foot);
                        break;
                    case DetectedActivity.RUNNING:
                        label = getString(R.string.activity_running);
                        break;
                    case DetectedActivity.STILL:
                        label = getString(R.string.activity_still);
                        break;
                    case DetectedActivity.WALKING:
                        label = getString(R.string.activity_walking);
                        break;
                    case DetectedActivity.UNKNOWN:
                        label = getString(R.string.activity_unknown);
                        break;
                }


                GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "PUD");
            }

        }
    }

    /**
     * Whole minutes since oldPudTime, truncated: a PUD 150 seconds ago gives 150000 / 60000 = 2.
     * An unparsable oldPudTime, or any other exception, is caught and yields 0.
     */
    public long pudTimeDifference() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/M/yyyy hh:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        long elapsedMinutes = 0L;
        try {
            Date LastPUD = new Date(Long.valueOf((new Session(this).getPrefrences("oldPudTime", "")).toString()) * 1000L);
            Date today = new Date();

            elapsedMinutes = (int) ((today.getTime() - LastPUD.getTime()) / 60000);

            Log.e("time", "Time in minutes, since last PUD: " + String.valueOf(elapsedMinutes));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return elapsedMinutes;
    }

    /**
     * Formats the gap since oldPudTime with only its largest nonzero unit, using truncating
     * division: 5,400,000 ms gives 0 days and 1 hour, so "1 hour(s) ago", though it is 90 minutes.
     * A gap under one minute gives the fixed seconds text.
     */
    public void printDifference() {
        try {
            Date LastPUD = new Date(Long.valueOf((new Session(this).getPrefrences("oldPudTime", "")).toString()) * 1000L);
            Date today = new Date();

            long diff = today.getTime() - LastPUD.getTime();

            // 1000 * 60 * 60 * 24 is 86,400,000, which still fits in an int, so the divisors do
            // not overflow.
            int numOfDays = (int) (diff / (1000 * 60 * 60 * 24));
            int hours = (int) (diff / (1000 * 60 * 60));
            int minutes = (int) (diff / (1000 * 60));
            int seconds = (int) (diff / (1000));

            if (numOfDays > 0) {
                timeDashboardUpdate = String.valueOf(numOfDays) + " day(s) ago";
            } else {
                if (hours > 0) {
                    timeDashboardUpdate = String.valueOf(hours) + " hour(s) ago";
                } else {
                    if (minutes > 0) {
                        timeDashboardUpdate = String.valueOf(minutes) + " minute(s) ago";
                    } else {
                        timeDashboardUpdate = " A few seconds ago";
                    }
                }
            }
            new Session(this).getUpdateTime(timeDashboardUpdate);
            new Session(this).setPrefrences("TimeDashBoard", timeDashboardUpdate);

        } catch (Exception e) {
            // An unparsable oldPudTime leaves timeDashboardUpdate and the stored text unchanged.
            e.printStackTrace();
        }

    }
}
