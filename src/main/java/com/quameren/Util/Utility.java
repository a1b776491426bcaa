package com.quameren.Util;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quameren.R;
import com.quameren.services.OrbisJobService;

/**
 * Small helpers shared by the screens, the services and the receivers.
 */
public class Utility {

    private static final int ORBIS_JOB_ID = 0;

    /**
     * Colours the status bar in the app's red, as the red-alert screens do for themselves.
     */
    public static void status_bar_color_change(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
            // the translucent status flag cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.color_red_alert));
        }
    }

    /**
     * Sets the Helvetica face on the text, keeping its bold/italic style. The app ships no font
     * file: "helvetica" is one of the family names the platform maps to its sans-serif face.
     */
    public static void text_font_helvetica(Context context, TextView textView) {
        int style = textView.getTypeface() != null ? textView.getTypeface().getStyle() : Typeface.NORMAL;
        textView.setTypeface(Typeface.create("helvetica", style));
    }

    /**
     * true when the GPS location provider is switched on.
     */
    public static boolean checkGpsStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The same check as checkGpsStatus, for callers that hold an instance.
     */
    public boolean checkGpsStatusT(Context context) {
        return checkGpsStatus(context);
    }

    /**
     * Opens the next screen on top of the current one, which stays below it for Back.
     */
    public static void moveToNextActivity(Activity activity, Class<?> nextActivity) {
        activity.startActivity(new Intent(activity, nextActivity));
    }

    /**
     * Asks JobScheduler to run OrbisJobService once, soon (within 1 to 3 s); the job arms the
     * periodic location update alarm again after a reboot.
     */
    public static void scheduleJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, OrbisJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(ORBIS_JOB_ID, serviceComponent);
        builder.setMinimumLatency(1000);
        builder.setOverrideDeadline(3000);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }
}
