/*
 * Foreground service started by the alarms that this class or OrbisJobService sets. Each start
 * posts the ongoing tracking notification, records the GPS provider state, takes a wake lock and
 * stores "PUD" as the trigger source. When "gpsposcriteria" is "3", sendData sends a trigger
 * signal and the stored coordinates, then arms the next alarm, so the service restarts itself once
 * per PUD_TIMER period. With any other value nothing is sent and this class sets no new alarm.
 * Failures go through appendLog to a text file on external storage.
 */
package com.quameren.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.networking.TriggerSignal;
import com.quameren.networking.UpdateLocationSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class UpdateLocationIntentService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;
    GoogleApiClient mGoogleApiClient;
    Location mCurrentLocation;
    AlarmManager alarmManager;
    Intent alarm;
    PendingIntent pendingIntent;
    /**
     * Static, so other classes can read the GPS state from the latest start. It keeps its last
     * value, initially true, if the provider check throws.
     */
    public static boolean gps_enabled = true;
    SharedPreferences preferences;
    final int SDK_INT = android.os.Build.VERSION.SDK_INT;

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            new FusedLocation(UpdateLocationIntentService.this);

            // Below Android O a bare Notification is passed; from O on a channel-backed
            // notification is built. Both use id 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground();
            } else {
                startForeground(1, new Notification());
            }

            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            // Registers this service for both connection callbacks, but only connect() starts the
            // connection, and connect() does nothing until this builder has run.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // Acquired with no timeout on every start. It is released at the end of sendData when
            // "gpsposcriteria" is "3", and at once otherwise, when nothing is sent.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FCFCFCFC");
            wakeLock.acquire();

            preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);

            // commit writes synchronously, so "Triggerfrom" is already stored as "PUD" when
            // sendData runs.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("Triggerfrom", "PUD");
            editor.commit();

            // Any other value, including a missing one read as "", releases the wake lock at once
            // and skips both sending and rescheduling.
            if (preferences.getString("gpsposcriteria", "").equalsIgnoreCase("3")){

                sendData();
            } else {
                wakeLock.release();
            }


            // Posts the foreground notification under id 1 again, which updates the one already
            // shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground();
            } else {
                startForeground(1, new Notification());
            }
            new FusedLocation(UpdateLocationIntentService.this);


        } catch (Exception e) {
            e.printStackTrace();
            appendLog(e.toString());
        }
        // The base Service implementation returns START_STICKY, so the system restarts the service
        // if it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The receiver is a static field of UpdateLocationSignal. Unregistering one that is
            // not registered with this context throws IllegalArgumentException, which is logged to
            // the file.
            if (UpdateLocationSignal.broadcastReceiver != null) {
                unregisterReceiver(UpdateLocationSignal.broadcastReceiver);
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            appendLog("UpdateLocationIntentService.com  "+e.toString());
        }
    }
    public void connect() {
        if(mGoogleApiClient!=null)
        {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends the trigger signal first, then the coordinates stored under "currentLATTITUDE" and
     * "currentLONGITUDE", then arms the next alarm. A missing coordinate makes Double.valueOf("")
     * throw, so no update is sent and no alarm is set. The wake lock is released after the try
     * block either way.
     */
    private void sendData() {

        try {

             TriggerSignal.sendTriggerSignal(this, "", "");
             UpdateLocationSignal.sendUpdateSignal(this, Double.valueOf(preferences.getString("currentLATTITUDE", "")), Double.valueOf(preferences.getString("currentLONGITUDE", "")));
             resetAlarm();

        } catch (Exception e) {
            e.printStackTrace();
            appendLog("UpdateLocationIntentService.com  "+e.toString());
        }
        wakeLock.release();

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onLocationChanged(Location location) {
        // Only stores the latest fix. sendData sends the coordinates held in preferences, not this
        // field.
        mCurrentLocation = location;
    }

    /**
     * Uses the same period rules as OrbisJobService.resetAlarm: 15 minutes by default, otherwise
     * PUD_TIMER minutes, e.g. "10" gives 600000 ms. Its PendingIntent equals the one
     * OrbisJobService builds, so this call replaces that class's alarm.
     */
    private void resetAlarm() {
        try {


            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarm = new Intent(this, UpdateLocationIntentService.class);
            pendingIntent = PendingIntent.getService(this, 0, alarm, 0);
            int PUD_TIMER = 1 * 60_000 * 15;
            if (preferences.getString("PUD_TIMER", "") != null && !preferences.getString("PUD_TIMER", "").isEmpty() && !preferences.getString("PUD_TIMER", "").equalsIgnoreCase("0"))
                PUD_TIMER = 1 * 60_000 * Integer.valueOf(preferences.getString("PUD_TIMER", ""));

            if (SDK_INT < 19) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PUD_TIMER, pendingIntent);
            } else if (19 <= SDK_INT && SDK_INT < 23) {
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + PUD_TIMER, PUD_TIMER, pendingIntent);
            } else if (SDK_INT >= 23) {
                // From API 23 the alarm is one-shot, exact, allowed during Doze and set on
                // wall-clock time. The next alarm is armed only when sendData runs again.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PUD_TIMER, pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            appendLog("UpdateLocationIntentService.com  "+e.toString());
        }
    }

    /**
     * Builds an IMPORTANCE_NONE channel and the ongoing notification that keeps the service in the
     * foreground, posted under id 1. If a channel with this id already exists, it keeps the
     * settings from when it was first created.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.example.simpleapp";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Orbis is tracking your location")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(1, notification);
    }



    /**
     * Appends one entry per call to allexception.txt in a folder under the external storage root,
     * creating the folder and file when absent. Each entry is the current time, " => " and the
     * text. A write failure on an existing file is ignored; other failures are only printed.
     */
    public void appendLog(String texts) {
        try {
            Date currentTime = Calendar.getInstance().getTime();
            String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "OrbisRedAletProLog/";
            File root = new File(filepath);
            if (!root.exists()) {
                root.mkdirs();
            }
            File file = new File(filepath + "allexception.txt");
            if (file.exists()) {
                try {
                    FileWriter fileWriter = new FileWriter(file, true);
                    fileWriter.write(currentTime.toString() + " => " + texts);
                    fileWriter.append("\n\r");
                    fileWriter.close();

                } catch (IOException e) {

                }

            } else {
                // For a new file the first entry is written by a plain FileWriter, which
                // overwrites rather than appends; the two have the same effect on an empty file.
                file.createNewFile();
                FileOutputStream fileOut = new FileOutputStream(file);
                fileOut.flush();
                fileOut.close();

                FileWriter writer = new FileWriter(file);
                writer.append(currentTime.toString() + " => " + texts);
                writer.append("\n\r");
                writer.flush();
                writer.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


}
