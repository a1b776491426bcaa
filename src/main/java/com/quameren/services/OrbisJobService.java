/*
 * Runs as a scheduled job. When the stored "STATUS" preference is "1", it arms the alarm that
 * starts UpdateLocationIntentService; otherwise it leaves the alarm untouched.
 */
package com.quameren.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;

import com.quameren.Util.GlobalConstants;
import com.quameren.networking.UpdateLocationSignal;

/**
 * onStartJob does its work at once and returns false, so JobScheduler treats the job as finished.
 * onStopJob returning true asks for a reschedule.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class OrbisJobService extends JobService {

    AlarmManager alarmManager;
    Intent alarm;
    PendingIntent pendingIntent;
    String verifyStatus = "";
    SharedPreferences preferences;

    final int SDK_INT = android.os.Build.VERSION.SDK_INT;
    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        verifyStatus = preferences.getString("STATUS", "");

        // Only the text "1", in any letter case, arms the alarm. A missing STATUS reads as "" and
        // does nothing.
        if (verifyStatus.equalsIgnoreCase("1")) {
            resetAlarm();
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }

    /**
     * The PendingIntent matches the one UpdateLocationIntentService.resetAlarm builds: same
     * service class, request code 0. AlarmManager therefore keeps only the alarm from whichever of
     * the two classes called last.
     */
    private void resetAlarm() {
        try {

            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarm = new Intent(this, UpdateLocationIntentService.class);
            pendingIntent = PendingIntent.getService(this, 0, alarm, 0);
            // The default period is 15 minutes, 900000 ms, and a PUD_TIMER preference of "5" gives
            // 300000 ms. A blank or "0" value keeps the default. A non-numeric value throws, the
            // error is logged and no alarm is set.
            int PUD_TIMER = 1 * 60_000 * 15;
            if (preferences.getString("PUD_TIMER", "") != null && !preferences.getString("PUD_TIMER", "").isEmpty() && !preferences.getString("PUD_TIMER", "").equalsIgnoreCase("0"))
                PUD_TIMER = 1 * 60_000 * Integer.valueOf(preferences.getString("PUD_TIMER", ""));

            // Below API 19 a single wall-clock alarm is set. From API 19 on, the alarm repeats
            // inexactly on elapsed time: first after one period, then about once per period.
            if (SDK_INT < 19) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PUD_TIMER, pendingIntent);
            } else if (19 <= SDK_INT && SDK_INT < 23) {
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + PUD_TIMER, PUD_TIMER, pendingIntent);
            } else if (SDK_INT >= 23) {

                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + PUD_TIMER, PUD_TIMER, pendingIntent);

            }
        } catch (Exception e) {
            e.printStackTrace();
            UpdateLocationSignal.appendLog("UpdateLocationIntentService.com  " + e.toString());
        }
    }
}
