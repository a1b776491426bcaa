/*
 * Turns rapid screen on/off toggling into an SOS alert and keeps the location services running.
 * Every screen event goes to checkAndCreateAlert, which counts events inside a 3000 ms window. The
 * count lives in static fields, so it carries over between receiver instances in the same process.
 * When the count reaches a threshold chosen from the stored press level, the receiver records the
 * trigger source and opens RedAlertActivity. Separately, while the stored STATUS is "1", each
 * broadcast checks both location services and schedules with AlarmManager any that are not
 * running. Failures in onReceive are written to a log file on external storage.
 */
package com.quameren.receivers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.quameren.OrbisRedAlert;
import com.quameren.Util.GlobalConstants;
import com.quameren.activity.RedAlertActivity;
import com.quameren.services.UpdateCoordinatesFusedApiService;
import com.quameren.services.UpdateLocationIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SOSBroadcastReceiver extends BroadcastReceiver {
    protected static final long THREE_SEC = 3000; // in ms
    protected static final int TRIGGER_THRESHOLD = 5;
    protected static boolean triggerInProgress = false;
    protected static final long TWO_SEC = 2000;
    protected static int triggerCounter = 0; // no of times pressed power button
    protected static final long ONE_SEC = 1000; // in ms
    private static final int ONE_MILLI = 1000;
    SharedPreferences preferences;
    /**
     * Number of counted events needed. It is recomputed from pressdetectedlevel on every
     * broadcast, before checkAndCreateAlert reads it.
     */
    int requiredCount = 0;

    int screen = 0;
    /**
     * Start of the current counting window, where 0 means no window has started yet. It is static,
     * so it persists between receiver instances in the same process.
     */
    private static long lastTriggerTime = 0;
    /**
     * Length of the counting window in ms. It is measured from lastTriggerTime and does not slide
     * forward with each event.
     */
    int timeer = 3000;
    private String verifystatus = "";

    int detectstatus;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
            this.verifystatus = preferences.getString("STATUS", "");
            // Seeds the level with "0" and commits it synchronously, so the parseInt below never
            // sees a missing key on first run. A non-numeric stored value still throws and lands
            // in the catch.
            if (preferences.getString("pressdetectedlevel", "").isEmpty()) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("pressdetectedlevel", "0");
                editor.commit();
            }

            detectstatus = Integer.parseInt(preferences.getString("pressdetectedlevel", ""));
            // Level 0 needs a count of 5 and any other level needs 3. Because the first event of a
            // window counts as 0, the alert comes on the 6th or the 4th event within the window.
            if (detectstatus == 0) {
                requiredCount = TRIGGER_THRESHOLD;
            } else {
                requiredCount = 3;
            }

            // Screen-on and screen-off both count, so each change of screen state is one event.
            if (intent.getAction().contains(Intent.ACTION_SCREEN_ON)) {
                if (!triggerInProgress) {
                    checkAndCreateAlert(context);
                    screen = 1;
                }
            } else if (intent.getAction().contains(Intent.ACTION_SCREEN_OFF)) {

                if (!triggerInProgress) {
                    checkAndCreateAlert(context);
                    screen = 2;
                }
            }

            // Runs on every broadcast, not only screen events, whenever STATUS is "1".
            if (this.verifystatus.equalsIgnoreCase("1")) {

                updateService(context);

            }
        } catch (Exception e) {
            e.printStackTrace();
            appendLog("SOSBroadCastReceiver   " + e.toString());
        }
    }

    /**
     * Appends a timestamped line to allexception.txt under OrbisRedAletProLog on external storage,
     * creating the folder and file when they are absent. Each entry ends with "\n\r". An
     * IOException while appending is dropped silently; other failures are printed.
     */
    public void appendLog(String texts) {
        try {
            Date currentTime = Calendar.getInstance().getTime();
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OrbisRedAletProLog/";
            File root = new File(rootPath);
            if (!root.exists()) {
                root.mkdirs();
            }
            File f = new File((rootPath) + "allexception.txt");
            if (f.exists()) {

                try {
                    FileWriter fw = new FileWriter(f, true);
                    fw.write(currentTime.toString() + " => " + texts);
                    fw.append("\n\r");
                    fw.close();
                } catch (IOException ioe) {

                }
            } else {
                f.createNewFile();
                FileOutputStream out = new FileOutputStream(f);
                out.flush();
                out.close();
                FileWriter writer = new FileWriter(f);
                writer.append(currentTime.toString() + " => " + texts);
                writer.append("\n\r");
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateService(Context mContext) {
        // Restart the location update service and reschedule it if it is not running
        if (!isServiceRunning(mContext)) {
            Log.e("UpdateService", "not running");
            Intent serviceIntent = new Intent(mContext, UpdateLocationIntentService.class);
            mContext.startService(serviceIntent);
            restAlarmForPUD(mContext);

        }

        // Schedules UpdateCoordinatesFusedApiService to start 15000 ms from now.
        if (!isFusedServiceRunning(mContext)) {
            int time_in_millis = 15000;


            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent alarm = new Intent(mContext, UpdateCoordinatesFusedApiService.class);
            PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, alarm, 0);

            // From API 19, plain set may be deferred, so setExact is used; from API 23,
            // setExactAndAllowWhileIdle also fires during Doze. Request code 0 and flags 0 reuse
            // one PendingIntent for this service, so each call replaces the previous alarm instead
            // of adding one.
            if (Build.VERSION.SDK_INT < 19) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time_in_millis, pendingIntent);
            } else if (19 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 23) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time_in_millis, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time_in_millis, pendingIntent);
            }
        }
    }

    /**
     * Schedules the next UpdateLocationIntentService start after PUD_TIMER minutes, for example
     * "5" gives 5 * 60000 = 300000 ms. An empty or "0" value falls back to 15 minutes, which is
     * 900000 ms. It reads the preferences field, so onReceive must have loaded it first. A
     * non-numeric value throws up to onReceive's catch.
     */
    private void restAlarmForPUD(Context context) {
        AlarmManager alarmManagers = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intentAlarm = new Intent(OrbisRedAlert.getAppContext(), UpdateLocationIntentService.class);
        PendingIntent pendingInt = PendingIntent.getService(context, 0, intentAlarm, 0);
        int time_in_millis = 0;
        if (preferences.getString("PUD_TIMER", "") != null && !preferences.getString("PUD_TIMER", "").isEmpty() && !preferences.getString("PUD_TIMER", "").equalsIgnoreCase("0")) {
            time_in_millis = Integer.valueOf(preferences.getString("PUD_TIMER", "")) * 60000;

        } else {
            time_in_millis = 1000 * 60 * 15;
        }

        // Same API split as in updateService; the matching PendingIntent replaces any alarm
        // already set for this service.
        if (Build.VERSION.SDK_INT < 19) {
            alarmManagers.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time_in_millis, pendingInt);
        } else if (19 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 23) {
            alarmManagers.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time_in_millis, pendingInt);
        } else if (Build.VERSION.SDK_INT >= 23) {
            alarmManagers.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time_in_millis, pendingInt);
        }
    }

    /**
     * Scans the running services for one whose class name equals UpdateLocationIntentService; an
     * empty list gives false.
     */
    public boolean isServiceRunning(Context mContext) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services.size() <= 0) {
            return false;
        } else {
            for (int i = 0; i < services.size(); i++) {
                ActivityManager.RunningServiceInfo serviceInfo = services.get(i);
                ComponentName serviceName = serviceInfo.service;
                if (serviceName.getClassName().equals(UpdateLocationIntentService.class.getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same scan as isServiceRunning, but for UpdateCoordinatesFusedApiService.
     */
    private boolean isFusedServiceRunning(Context mContext) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services.size() <= 0) {
            return false;
        } else {
            for (int i = 0; i < services.size(); i++) {
                ActivityManager.RunningServiceInfo serviceInfo = services.get(i);
                ComponentName serviceName = serviceInfo.service;
                if (serviceName.getClassName().equals(UpdateCoordinatesFusedApiService.class.getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Counts events in a fixed window. The first event, or any event 3000 ms or more after
     * lastTriggerTime, starts a new window at count 0; each later event adds 1. With requiredCount
     * 3, events at 0, 800, 1500 and 2200 ms give counts 0, 1, 2 and 3, so the fourth event raises
     * the alert.
     */
    private void checkAndCreateAlert(Context context) {

        long currentTime = System.currentTimeMillis();
        if (lastTriggerTime != 0 && (currentTime - lastTriggerTime) < timeer) {
            triggerCounter++;
        } else {
            lastTriggerTime = currentTime;
            triggerCounter = 0;
        }
        Log.e("tigger", String.valueOf(triggerCounter));
        // A stored receivedstate of "1" blocks the alert. The counter then keeps rising past
        // requiredCount until the window lapses.
        if (triggerCounter == requiredCount && !preferences.getString("receivedstate", "").equalsIgnoreCase("1")) {
            triggerInProgress = true;
            SharedPreferences settings;
            SharedPreferences.Editor editorr;
            // commit writes synchronously, so RedAlertActivity finds redalert and Triggerfrom
            // already set when it starts.
            settings = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
            editorr = settings.edit();
            editorr.putString("redalert", "2");
            editorr.putString("Triggerfrom", "SOS");
            editorr.commit();
            Intent intent = new Intent(context, RedAlertActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
            // non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.putExtra("timer", true);
            context.startActivity(intent);
            triggerInProgress = false;
            // Only the counter is reset and lastTriggerTime is kept, so further events inside the
            // same 3000 ms window count up again from 0.
            triggerCounter = 0;
        }
    }
}
