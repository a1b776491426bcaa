/*
 * Gives every screen a shared base that connects the platform, the database and the rest of the
 * app. onCreate runs before the subclass's own setup: it records the screen in the static context,
 * opens the preferences and creates the process-wide DatabaseHelper once. The remaining helpers
 * are independent. They cover date and hash formatting, network and location checks, dialogs and
 * toasts, a daily log file, notifications posted at once or later through NotificationPublisher,
 * and starting activity recognition or removing the geofence through Play services.
 */
package com.quameren.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.AllSignalModel;
import com.quameren.networking.ServiceCall;
import com.quameren.services.BackgroundDetectedActivitiesService;
import com.quameren.services.GeofenceRegistrationService;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base of every screen: the preferences file, the signal queue and the helpers the screens share.
 */
public class OrbisActivity extends AppCompatActivity {

    /**
     * Log tag used by showLog, and so also by changeTextStatus and updateStatus, and by the
     * failure paths of appendLog.
     */
    private static final String TAG = "OrbisActivity";
    /**
     * The one channel getNotification posts on; it is created on Android O and later before the
     * notification is built.
     */
    private static final String CHANNEL_ID = "my_channel_01";

    /**
     * Static, so that helpers called on a detached instance reach the last created screen.
     */
    public static Context context;
    /**
     * One helper for all screens, created by the first screen's onCreate on the application
     * context, so it outlives any single screen.
     */
    public static DatabaseHelper databaseHelper;
    /**
     * true until a red-alert screen has sent its start signal; that screen sets it back on destroy.
     */
    public static boolean red = true;
    /**
     * Null until onCreate runs, so helpers that read it must not be called on an instance that was
     * never created.
     */
    public SharedPreferences preferences;
    public List<AllSignalModel> allSignals;
    /**
     * At most one progress dialog per screen; showProgressDialog closes any earlier one first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so fragments restored during the platform's onCreate can
        // already use context and preferences.
        context = this;
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE);
        if (databaseHelper == null) {
            // The application context keeps the shared helper from holding on to the first screen
            // after it is destroyed.
            databaseHelper = new DatabaseHelper(OrbisRedAlert.getAppContext());
        }
        super.onCreate(savedInstanceState);
    }

    public String get_current_date() {
        // Six digits with no separators (two each for day, month and year); Locale.ENGLISH keeps
        // ASCII digits whatever the device locale, and appendLog uses this value to name one log
        // file per day.
        return new SimpleDateFormat("ddMMyy", Locale.ENGLISH).format(new Date());
    }

    public String get_current_time() {
        // 24-hour clock with no separators, e.g. 14:07:09 gives "140709".
        return new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(new Date());
    }

    public String getCurrentDate() {
        return ServiceCall.getCurrentDate();
    }

    public String getCurrentTimeDB() {
        return ServiceCall.getCurrentTimeDB();
    }

    public String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // BigInteger(1, digest) reads the 16 bytes as a positive number, and %032x pads it
            // with leading zeros, so the result is always 32 lowercase hex characters; any
            // exception yields "".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    public float distance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        // distanceBetween writes the distance in metres into results[0]; a one-element array is
        // enough when the bearings are not needed.
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    public String getDeviceIMEI() {
        // Returns the Settings.Secure ANDROID_ID value for this device and signing key.
        return Settings.Secure.getString(OrbisRedAlert.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) OrbisRedAlert.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network, which yields false.
        return info != null && info.isConnected();
    }

    public boolean isLocationEnable() {
        LocationManager manager = (LocationManager) OrbisRedAlert.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough here, whereas gpsCheck needs the GPS provider itself.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks to turn GPS on, when it is off.
     */
    public void gpsCheck(Context activity) {
        if (!Utility.checkGpsStatus(activity)) {
            openLocationSettings(activity, "GPS is off. Turn on GPS to use this feature.");
        }
    }

    public void checkLocationEnable(Context activity) {
        if (!isLocationEnable()) {
            openLocationSettings(activity, "Location is off. Turn on location to use this feature.");
        }
    }

    private void openLocationSettings(final Context activity, String message) {
        // Needs a screen context for the dialog; Settings opens the system location page and
        // Cancel only closes the dialog, so the caller is never told what the user did.
        new AlertDialog.Builder(activity)
                .setTitle("Location")
                .setMessage(message)
                .setPositiveButton("Settings", (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void showToast(String message) {
        // The application context lets the toast show even if the calling screen finishes at once.
        Toast.makeText(OrbisRedAlert.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showBlackBackgroundToast(String message) {
        // A plain TextView replaces the standard toast layout, giving white text on black with the
        // set padding.
        TextView view = new TextView(OrbisRedAlert.getAppContext());
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.BLACK);
        view.setPadding(24, 16, 24, 16);
        Toast toast = new Toast(OrbisRedAlert.getAppContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showLog(String message) {
        Log.d(TAG, message);
    }

    /**
     * Appends a time-stamped line to the app log that the dashboard's "share logs" menu sends.
     */
    public void appendLog(String text) {
        try {
            // mkdirs does nothing when the folder exists; any failure, such as storage being
            // unavailable, is only logged, and the line is lost.
            File dir = new File(android.os.Environment.getExternalStorageDirectory(), "OrbisRedAletProLog");
            dir.mkdirs();
            // The second argument true opens the file for appending, so each call adds to that
            // day's file instead of overwriting it.
            FileWriter writer = new FileWriter(new File(dir, "log_" + get_current_date() + ".txt"), true);
            writer.append(getCurrentDate()).append(' ').append(getCurrentTimeDB()).append(' ').append(text).append('\n');
            writer.close();
        } catch (Exception e) {
            Log.d(TAG, "appendLog: " + e.getMessage());
        }
    }

    public void showBuilder(Context ctx, String title, String message) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    public void showProgressDialog(Context ctx, String message) {
        // Closing the previous dialog first means a second call never leaves an undismissable
        // dialog behind.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared in every case, so a repeated dismiss call does nothing.
        progressDialog = null;
    }

    /**
     * Shakes the field and turns its text red to mark it as wrong.
     */
    public void animateView(View view, Context ctx) {
        // The red text colour is not reset afterwards; the caller restores it.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.RED);
        }
        // Moves the view between 0 and 10 px horizontally; CycleInterpolator(5) repeats that five
        // times within the 500 ms.
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(5));
        view.startAnimation(shake);
    }

    public void hideKeyboard(Activity activity) {
        // The keyboard is hidden through the focused view's window token; with nothing focused the
        // call does nothing.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Tells the dashboard to refresh its online/offline banner, and shows the offline notice.
     */
    public void changeTextStatus(boolean online, String from) {
        showLog("changeTextStatus " + online + " from " + from);
        Session.getOnUpdateOnlineText();
        if (!online) {
            // The base notificationOffline is empty, so the notice appears only on screens that
            // override it.
            notificationOffline("Application offline - events are kept in the offline queue");
        }
    }

    /**
     * Screens that show the offline state override this.
     */
    public void notificationOffline(String message) {
    }

    /**
     * The SIP call screen of the alarm receiving centre: this build has no SIP stack, so the
     * dialog tells the user and clears the pending request.
     */
    public void showDialogForSip(Context ctx) {
        // Sets SIPDIALOG to "0" before the dialog shows, so the request counts as handled even if
        // the user never presses OK.
        getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE).edit().putString("SIPDIALOG", "0").apply();
        showBuilder(ctx, "SIP Call", "The alarm receiving centre asked for a SIP call.");
    }

    /**
     * The SIP call's state; the amber screen shows it.
     */
    public void updateStatus(String status) {
        showLog(status);
    }

    public boolean isAppIsInBackground(Context ctx) {
        // Returns false only when a foreground process lists this package; a null process list
        // counts as background.
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(ctx.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public void launchApp(String packageName, Context ctx) {
        // Null when the package is not installed or has no launcher screen, in which case nothing
        // starts.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is required because ctx may be a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    public static void deleteCache(Context ctx) {
        // Deletes the cache directory itself as well as its contents.
        deleteDir(ctx.getCacheDir());
    }

    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    // Children go first because File.delete fails on a non-empty directory; the
                    // results for the children are ignored.
                    deleteDir(new File(dir, child));
                }
            }
        }
        return dir != null && dir.delete();
    }

    /**
     * Removes the home-safe geofence that LocationReceiver registered for GeofenceRegistrationService.
     */
    public void removeGeoFencing() {
        Intent intent = new Intent(OrbisRedAlert.getAppContext(), GeofenceRegistrationService.class);
        // removeGeofences drops every geofence registered with an equal PendingIntent, so the
        // component and request code 0 must match the ones used at registration.
        final PendingIntent pendingIntent = PendingIntent.getService(OrbisRedAlert.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A one-element array lets the anonymous callback reach the client, which is only assigned
        // after the callback object is built.
        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] = new GoogleApiClient.Builder(OrbisRedAlert.getAppContext()).addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Removal runs only once connected; with no failure listener, a failed
                        // connection removes nothing and reports nothing.
                        LocationServices.GeofencingApi.removeGeofences(client[0], pendingIntent);
                        client[0].disconnect();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                }).build();
        client[0].connect();
    }

    public boolean isRecognizationServiceRunning() {
        ActivityManager manager = (ActivityManager) OrbisRedAlert.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name; Integer.MAX_VALUE lifts the limit on how many running services
        // are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BackgroundDetectedActivitiesService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Location updates driven by activity recognition (gpsposcriteria "4").
     */
    public void updatePUDByActivity() {
        // Starting an already running service only delivers another onStartCommand to it, so
        // repeated calls do not create copies.
        startService(new Intent(OrbisRedAlert.getAppContext(), BackgroundDetectedActivitiesService.class));
    }

    public void notification(String text) {
        NotificationManager manager = (NotificationManager) OrbisRedAlert.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 replaces the previous notification instead of stacking;
        // scheduleNotification uses id 1 as well.
        manager.notify(1, getNotification(OrbisRedAlert.getAppContext(), text));
    }

    public Notification getNotification(Context ctx, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating the channel again with the same id keeps the importance the user chose;
            // below Android O the channel id is ignored.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Orbis Red Alert", NotificationManager.IMPORTANCE_HIGH));
        }
        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .build();
    }

    public void scheduleNotification(Notification notification, int delay) {
        Intent intent = new Intent(this, NotificationPublisher.class);
        intent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        intent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a second schedule overwrites the pending notification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The delay is in ms on the boot clock, which counts sleep, e.g. 5000 fires five seconds
        // from now; an alarm with an equal PendingIntent is replaced, and AllowWhileIdle lets it
        // fire during Doze.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }
}
