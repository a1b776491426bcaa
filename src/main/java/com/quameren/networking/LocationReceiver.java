/*
 * Handles device boot and shutdown broadcasts and keeps location tracking and alert signalling
 * running after a restart. Each broadcast loads shared preferences and, once per receiver
 * instance, connects a Play services client whose onConnected requests one location fix. On boot
 * it stores a reboot flag. If the stored STATUS is "1", it schedules the fused-coordinate service
 * alarm, may post a warning notification and sends a PWON signal. On API 28 and below it also
 * registers a geofence and an update-location alarm. On shutdown it clears the stored countdown
 * values and stops the countdown services. The SMS callback sends a text and stores a signal
 * record when sending fails for lack of radio or service.
 */
package com.quameren.networking;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.quameren.OrbisRedAlert;
import com.quameren.Util.CounterClass;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.activity.DashboardActivity;
import com.quameren.activity.OrbisActivity;
import com.quameren.activity.SplashActivity;
import com.quameren.database.DatabaseHelper;
import com.quameren.interfaces.OnSmsSendCallback;
import com.quameren.model.AllSignalModel;
import com.quameren.services.AmberIntentService;
import com.quameren.services.AmberService;
import com.quameren.services.GeofenceRegistrationService;
import com.quameren.services.UpdateCoordinatesFusedApiService;
import com.quameren.services.UpdateLocationIntentService;

public class LocationReceiver extends BroadcastReceiver implements OnSmsSendCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set only inside the boot branch. showLocalNotification, updateSmsCallBack and sendSMS all
     * read it, so before a boot broadcast it is null.
     */
    Context receiverContext; //custom context needed for sending signals
    /**
     * Built lazily in onReceive. startGeofencing and startLocationMonitor share it, and connect()
     * reconnects it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * A new model is created on each sendSMS call and filled by the SMS_SENT receiver when a
     * failure result arrives.
     */
    private AllSignalModel allSignalModel;
    private CounterClass counterClass;
    /**
     * Rebuilt on every delayed startGeofencing run from the saved latitude, longitude and radius.
     */
    private GeofencingRequest geofencingRequest;

    /**
     * Holds the SMS_SENT receiver from the most recent sendSMS call. The next call tries to
     * unregister it from the passed context before replacing it, and catches any exception.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Assigned by stopRepeatingTask from the MainTimerHandler sub instance; it is not posted to in
     * this class.
     */
    private Handler handler;

    /**
     * Period in milliseconds at which mHandlerTask reposts itself.
     */
    private static final int INTERVAL_update = 10000;
    private Handler mHandler;
    private PendingIntent pendingIntent;
    /**
     * Each run reposts itself on mHandler 10000 ms later, so once posted it keeps looping until
     * removed. stopRepeatingTask removes it. mHandler must be non-null whenever this runs.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(mHandlerTask, INTERVAL_update);
        }
    };
    /**
     * Captured once per instance. The alarm branches compare against 19 and 23 to pick the
     * AlarmManager call that each API level supports.
     */
    final int SDK_INT = Build.VERSION.SDK_INT;
    double latt, lngg;
    String lat = "", lng = "";
    /**
     * Holds the STATUS preference read on boot. Only "1" (any case) starts the boot work, and the
     * empty default keeps it off.
     */
    String verifystatus = "";
    /**
     * Reassigned at the start of every onReceive; stopAmberTimer and sendSMS read it without
     * loading it themselves.
     */
    SharedPreferences preferences;

    private Session mSession;

    // Called when PWON/reboot
    @Override
    public void onReceive(final Context ctx, Intent intent) {
        Log.e("LocationReceiver", "before intent");
        // Loaded before the action checks so the shutdown path below, through stopAmberTimer,
        // finds preferences already set.
        preferences = ctx.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);

        Toast.makeText(ctx, "Application restart successful", Toast.LENGTH_SHORT).show();

        // The client is created and connected only when this instance has none. Connection is
        // asynchronous, and onConnected later starts the location request.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(ctx)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            googleApiClient.connect();
        }
        // Boot branch. It records a reboot flag, then splits on API level to start tracking.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            preferences = ctx.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("Reboot", "true");
            // commit writes synchronously, so the flag is on disk before the rest of the boot work
            // runs.
            ed.commit();
            Toast.makeText(ctx, "Reboot", Toast.LENGTH_SHORT).show();
            mSession = new Session(OrbisRedAlert.getAppContext());
            Log.e("Receiver", "Orbis");
            // Set the alarm here.
            if (Build.VERSION.SDK_INT > 28) {
                try {
                    Session session = new Session(ctx);
                    // Registers this receiver as the Session SMS callback so that
                    // updateSmsCallBack can later reach it. receiverContext is stored for that
                    // path.
                    session.setSMSCallBack(this);
                    receiverContext = ctx;
                    Log.e("LocationReceiver", "BootRecevier");
                    preferences = ctx.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
                    verifystatus = preferences.getString("STATUS", "");
                    Log.e("LocationReceiver", "onReceive");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (verifystatus.equalsIgnoreCase("1")) {
                        Log.e("LocationReceiver", "verifystatus");
                        SharedPreferences.Editor e = preferences.edit();
                        // Stored and committed before the delayed task is posted, so the trigger
                        // source is in preferences by the time the PWON signal is sent.
                        e.putString("Triggerfrom", "PWON");
                        e.commit();

                        // new Handler() binds to the looper of the calling thread, which is the
                        // main thread for onReceive. The task runs 1000 ms later.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("LocationReceiver", "handler");
                                // Schedules the fused-coordinate service alarm 15 s from now, then
                                // schedules the job.
                                startCoordinateFromFusedLocation(ctx);
                                Utility.scheduleJob(ctx);
                                if (Build.VERSION.SDK_INT >= 28) {
                                    // read app bucket
                                    UsageStatsManager usageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
                                    if (usageStatsManager != null) {
                                        Log.d("Test", "getAppStandbyBucket():" + usageStatsManager.getAppStandbyBucket());

                                        // The notification is posted only for the working-set,
                                        // frequent and rare buckets. Any other bucket value,
                                        // including active, gets none.
                                        if (usageStatsManager.getAppStandbyBucket() == UsageStatsManager.STANDBY_BUCKET_WORKING_SET ||
                                                usageStatsManager.getAppStandbyBucket() == UsageStatsManager.STANDBY_BUCKET_FREQUENT ||
                                                usageStatsManager.getAppStandbyBucket() == UsageStatsManager.STANDBY_BUCKET_RARE) {
                                            showLocalNotification(ctx);
                                        }
                                    }
                                }
                                // Sent last, after the alarms and the optional notification.
                                PwonSignal.sendPWONSignal(ctx, "PWON");
                                Log.e("LocationReceiver", "PWON");
                            }
                        }, 1000);
                    }
                    Log.e("LocationReceiver", "commit");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("LocationReceiver", "catch");
                }
            } else {
                try {
                    Session session = new Session(ctx);
                    session.setSMSCallBack(this);
                    receiverContext = ctx;
                    Log.e("LocationReceiver", "BootRecevier");
                    preferences = ctx.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
                    verifystatus = preferences.getString("STATUS", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (verifystatus.equalsIgnoreCase("1")) {
                        // Unlike the newer-API branch, geofencing and the fused alarm start at
                        // once rather than inside the delayed task.
                        startGeofencing();
                        startCoordinateFromFusedLocation(ctx);

                        Log.e("LocationReceiver", "verifystatus");
                        SharedPreferences.Editor e = preferences.edit();
                        e.putString("Triggerfrom", "PWON");
                        e.commit();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("LocationReceiver", "handler");
                                AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent(ctx, UpdateLocationIntentService.class);
                                // Request code 0 and flags 0 give the same PendingIntent identity
                                // on each boot, so a new alarm for this service replaces the
                                // previous one.
                                PendingIntent alarmIntent = PendingIntent.getService(ctx, 0, intent, 0);
                                int interval = 900000;

                                // PUD_TIMER is a count of minutes. For example, "5" gives 5 × 60 ×
                                // 1000 = 300000 ms. An empty value or "0" falls to the 15-minute
                                // default.
                                if (preferences.getString("PUD_TIMER", "") != null && !preferences.getString("PUD_TIMER", "").isEmpty() && !preferences.getString("PUD_TIMER", "").equalsIgnoreCase("0")) {
                                    int pudTime = Integer.valueOf(preferences.getString("PUD_TIMER", ""));
                                    interval = pudTime * 60 * 1000;
                                    Log.e("LocationReceiver", String.valueOf(interval));
                                } else {
                                    interval = 15 * 60 * 1000; // 15 min (900000)
                                    Log.e("LocationReceiver", String.valueOf(interval));
                                }
                                // Below 19, a single alarm. From 19 to 22, an inexact repeating
                                // alarm with interval as its period. From 23, a single exact alarm
                                // that may fire in idle mode and does not repeat by itself.
                                if (SDK_INT < 19) {
                                    alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmIntent);
                                } else if (19 <= SDK_INT && SDK_INT < 23) {
                                    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, alarmIntent);
                                } else if (SDK_INT >= 23) {
                                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmIntent);
                                }

                                // Same bucket check as the newer-API branch, run after the alarm
                                // is set.
                                if (Build.VERSION.SDK_INT >= 28) {
                                    // read app bucket
                                    UsageStatsManager usageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
                                    if (usageStatsManager != null) {
                                        Log.d("Test", "getAppStandbyBucket():" + usageStatsManager.getAppStandbyBucket());

                                        if (usageStatsManager.getAppStandbyBucket() == UsageStatsManager.STANDBY_BUCKET_WORKING_SET ||
                                                usageStatsManager.getAppStandbyBucket() == UsageStatsManager.STANDBY_BUCKET_FREQUENT ||
                                                usageStatsManager.getAppStandbyBucket() == UsageStatsManager.STANDBY_BUCKET_RARE) {
                                            showLocalNotification(ctx);
                                        }
                                    }
                                }
                                PwonSignal.sendPWONSignal(ctx, "PWON");
                                Log.e("LocationReceiver", "PWON");
                            }
                        }, 1000);
                    }
                    Log.e("LocationReceiver", "commit");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("LocationReceiver", "catch");
                }
            }
        }
        // Checked independently of the boot branch, with a case-insensitive match on the shutdown
        // action.
        if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SHUTDOWN)){
            Log.e("LocationReceiver", "ACTION_SHUTDOWN intent");
            stopAmberTimer();
        }
    }

    /**
     * Blanks millisInFuture and countDownInterval. If a CounterClass singleton exists with a
     * formatted time, it stops the repeating handler tasks and both countdown services, resets the
     * formatted time, cancels the counter and sends AMSP. Any exception is printed and swallowed.
     * It reads the preferences field that onReceive sets.
     */
    void stopAmberTimer() {
        try {
            SharedPreferences.Editor sa = preferences.edit();
            sa.putString("millisInFuture", "");
            sa.putString("countDownInterval", "");
            sa.commit();
            counterClass = CounterClass.getInstance();

            // When no running countdown is found, only the stored values are cleared and no AMSP
            // signal is sent.
            if (counterClass != null && CounterClass.getFormatedTime() != null) {
                stopRepeatingTask();
                Intent intentservice = new Intent(OrbisRedAlert.getAppContext(), AmberIntentService.class);
                OrbisRedAlert.getAppContext().stopService(intentservice);

                Intent intent_service = new Intent(OrbisRedAlert.getAppContext(), AmberService.class);
                OrbisRedAlert.getAppContext().stopService(intent_service);
                CounterClass.setFormatedTime();
                counterClass.cancel();
                counterClass = null;
                // Sent only after the services are stopped and the counter is cancelled.
                GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "AMSP");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches both shared handlers before clearInstance, because clearing first would lose them.
     * removeCallbacksAndMessages(null) empties the main handler's queue, which includes
     * mHandlerTask.
     */
    void stopRepeatingTask() {
        mHandler = MainTimerHandler.getMainInstance();
        handler = MainTimerHandler.getSubInstance();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacks(mHandlerTask);
        handler.removeCallbacks(null);
        MainTimerHandler.clearInstance();
    }

    /**
     * Starts a connect, then waits 1000 ms on the main looper so the asynchronous connection has
     * time to finish. If the client is still not connected, it only shows a toast and does not
     * retry.
     */
    void startGeofencing() {
        connect();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An empty GeolatSaved means no saved location, and no geofence is registered.
                if (!new Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolatSaved", "").toString().isEmpty()) {
                    Log.d("LocationReceiver", "Start geofencing monitoring call");
                    googleApiClient.connect();
                    Toast.makeText(OrbisRedAlert.getAppContext(), "startgeofece", Toast.LENGTH_SHORT).show();
                    pendingIntent = getGeofencePendingIntent();
                    // With INITIAL_TRIGGER_ENTER, a device already inside the circle when the
                    // geofence is added gets an enter event at once. The saved strings are parsed
                    // with Double.valueOf.
                    geofencingRequest = new GeofencingRequest.Builder()
                            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                            .addGeofence(getGeofence(Double.valueOf(new Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolatSaved", "").toString()), Double.valueOf(new Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolngSaved", "").toString())))
                            .build();

                    if (!googleApiClient.isConnected()) {
                        Log.d("LocationReceiver", "Google API client not connected");
                        Toast.makeText(OrbisRedAlert.getAppContext(), "Google API", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // The result arrives asynchronously in the callback, which reports
                            // success or failure only through a toast and a log.
                            LocationServices.GeofencingApi.addGeofences(
                                    googleApiClient,
                                    geofencingRequest,
                                    pendingIntent
                            ).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(@NonNull Status status) {
                                    if (status.isSuccess()) {
                                        Toast.makeText(OrbisRedAlert.getAppContext(), "Successfully Geofencing Connected", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Log.d("LocationReceiver", "Failed to add Geofencing " + status.getStatus());
                                        Toast.makeText(OrbisRedAlert.getAppContext(), "Failed to add Geofencing", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (SecurityException e) {
                            Log.d("LocationReceiver", e.getMessage());
                            Toast.makeText(OrbisRedAlert.getAppContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(OrbisRedAlert.getAppContext(), "no save location", Toast.LENGTH_SHORT).show();
                }
            }
        }, 1000);

    }

    /**
     * Reuses the cached field when set. Otherwise it builds a service PendingIntent with request
     * code 0 and FLAG_UPDATE_CURRENT for the geofence transition service.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(OrbisRedAlert.getAppContext(), GeofenceRegistrationService.class);
        return PendingIntent.getService(OrbisRedAlert.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Does nothing if onReceive has not built the client yet.
     */
    public void connect() {
        if (googleApiClient != null)
            googleApiClient.connect();
    }

    /**
     * Uses the fixed request id "Orbis", so adding again replaces the earlier geofence with that
     * id. The radius comes from the "radius" preference, parsed as a float in metres. It fires on
     * both enter and exit with up to 1000 ms responsiveness.
     */
    private Geofence getGeofence(double latitude, double longitude) {
        return new Geofence.Builder()
                .setRequestId("Orbis")
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setCircularRegion(latitude, longitude,
                        Float.valueOf(new Session(OrbisRedAlert.getAppContext()).getPrefrences("radius", "").toString()))
                .setNotificationResponsiveness(1000)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    /**
     * Runs only on API 26 and above. It uses receiverContext for system services, so
     * receiverContext must already be set by the boot branch.
     */
    private void showLocalNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String CHANNEL_ID = "my_channel_01";// The id of the channel.
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationManager notificationManager = (NotificationManager) receiverContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // Tapping the notification opens SplashActivity, using request code 0.
                PendingIntent pendingIntent = PendingIntent.getActivity(receiverContext, 0,
                        new Intent(context, SplashActivity.class), 0);

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();

                // The pattern alternates off and on starting with a delay: wait 1 s, vibrate 1 s,
                // pause 1 s, vibrate 1 s, pause 1 s. An index of -1 plays it once.
                long[] vibrationPattern = {1000, 1000, 1000, 1000, 1000};
                final Vibrator vibrator = (Vibrator) receiverContext.getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates directly in addition to the channel's own vibration setting.
                vibrator.vibrate(vibrationPattern, -1);
                Notification.Builder notificationBuilder = new Notification.Builder(receiverContext, CHANNEL_ID)
                        .setSmallIcon(com.quameren.R.drawable.app_icon)
                        .setContentTitle("IMPORTANT ORBIS RED ALERT NOTIFICATION")
                        .setContentText("Please click this notification to ensure the Red Alert application continues to function")
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setStyle(new Notification.BigTextStyle()
                                .bigText("Please click this notification to ensure the Red Alert application continues to function"));

                // The channel uses high importance with the default notification sound. Once a
                // channel id exists, the system keeps the user-visible settings it was first
                // created with.
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setSound(uri, audioAttributes);

                notificationBuilder.setContentIntent(pendingIntent);
                // Configure the notification channel.
                notificationChannel.setDescription("Important Notification");
                notificationChannel.enableLights(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.shouldShowLights();
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
                // The fixed id 1 makes a later post replace this notification instead of adding a
                // second one.
                notificationManager.notify(1, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start the fused api service to get the coordinate
     **/
    public void startCoordinateFromFusedLocation(Context contextApp) {

        // Sets one alarm 15 s ahead for the fused-coordinate service on every API level: set below
        // 19, setExact from 19 to 22, and setExactAndAllowWhileIdle from 23. Request code 0 and
        // flags 0 mean a new call replaces the pending alarm.
        AlarmManager alarmMgr = (AlarmManager) contextApp.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(contextApp, UpdateCoordinatesFusedApiService.class);
        PendingIntent alarmIntent = PendingIntent.getService(contextApp, 0, intent, 0);
        int interval = 15*1000; // 15 sec (15000)
        if (SDK_INT < 19) {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmIntent);
        } else if (19 <= SDK_INT && SDK_INT < 23) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmIntent);
        } else if (SDK_INT >= 23) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmIntent);
        }
    }

    /**
     * Re-registers this receiver as the Session callback, then sends with signalName as the label.
     * receiverContext is null unless the boot branch has run.
     */
    @Override
    public void updateSmsCallBack(String signalName) {
        Log.e("updateSmsCallBack", "signalName");
        Session session = new Session(receiverContext);
        session.setSMSCallBack(this);
        // sendSMS takes the destination it stores in preferences and the text from
        // DashboardActivity.sSmsMessage, not from its phoneNo and msg arguments.
        sendSMS("07700900123", signalName, receiverContext, signalName);
    }

    public void sendSMS(String phoneNo, String msg, Context contect, final String signalName) {

        // Sets the shared static helper before any SMS_SENT result can call createSignal on it.
        OrbisActivity.databaseHelper = new DatabaseHelper(OrbisRedAlert.getAppContext());
        try {
            contect.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        allSignalModel = new AllSignalModel();
        Log.e("tests", signalName);
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // commit writes synchronously, so the send call below and the sent receiver read these
        // values back. "sun" becomes the stored record's message type.
        SharedPreferences.Editor editorr = preferences.edit();
        editorr.putString("sun", signalName);
        editorr.putString("ambernumber", "07700900123");
        editorr.putString("messageTypeo", DashboardActivity.sSmsMessage);
        editorr.commit();
        // Both broadcasts use fixed actions with request code 0, so the receivers below match the
        // results by action alone.
        PendingIntent sentPI = PendingIntent.getBroadcast(OrbisRedAlert.getAppContext(), 0, new Intent(
                SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(OrbisRedAlert.getAppContext(), 0,
                new Intent(DELIVERED), 0);

        //---when the SMS has been delivered---
        OrbisRedAlert.getAppContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                }
            }
        }, new IntentFilter(DELIVERED));
        Log.e("SmsTrace", "233");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Log.e("SmsTrace", "onReceive");

                // RADIO_OFF also matches a case in the switch below; this block returns, so that
                // result is stored once.
                if (getResultCode() == SmsManager.RESULT_ERROR_RADIO_OFF) {
                    allSignalModel.setSpeed("v1.2.0");
                    allSignalModel.setImei("");
                    allSignalModel.setInterval("");
                    // An empty eventStatus is stored as "Start Shift"; any other value is stored
                    // unchanged.
                    if (DashboardActivity.eventStatus.equalsIgnoreCase(""))
                        allSignalModel.setStatusType("Start Shift");
                    else
                        allSignalModel.setStatusType(DashboardActivity.eventStatus);
                    allSignalModel.setPostType(UpdateLocationSignal.postype);
                    allSignalModel.setPostDateTime(UpdateLocationSignal.date + UpdateLocationSignal.time);

                    // When gpsPosition is "1", blank coordinates are stored. Otherwise the last
                    // values held by UpdateLocationSignal are used.
                    if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                        allSignalModel.setCurrentLng(UpdateLocationSignal.currentLong);
                        allSignalModel.setCurrentLat(UpdateLocationSignal.currentLat);
                    } else {
                        allSignalModel.setCurrentLng(" ");
                        allSignalModel.setCurrentLat(" ");
                    }
                    allSignalModel.setMessageType(preferences.getString("sun", ""));
                    // The stored number comes from the "number" preference, not from the
                    // "ambernumber" value used as the destination.
                    allSignalModel.setNumber(preferences.getString("number", ""));
                    allSignalModel.setDate(ServiceCall.getCurrentDate());
                    allSignalModel.setTime(ServiceCall.getCurrentTimeDB());
                    OrbisActivity.databaseHelper.createSignal(allSignalModel);

                    Session.getOnUpdateOnlineText();
                    return;
                }
                switch (getResultCode()) {
                    case Activity.RESULT_OK:

                        //---when the SMS has been sent---
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    // NO_SERVICE (RADIO_OFF returned above) takes this case. RESULT_OK,
                    // RESULT_CANCELED and NULL_PDU store nothing.
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        allSignalModel.setSpeed("v1.2.0");
                        allSignalModel.setImei("");
                        allSignalModel.setInterval("");
                        if (DashboardActivity.eventStatus.equalsIgnoreCase(""))
                            allSignalModel.setStatusType("Start Shift");
                        else
                            allSignalModel.setStatusType(DashboardActivity.eventStatus);
                        allSignalModel.setPostType(UpdateLocationSignal.postype);
                        allSignalModel.setPostDateTime(UpdateLocationSignal.date + UpdateLocationSignal.time);

                        allSignalModel.setCurrentLng(UpdateLocationSignal.currentLong);
                        allSignalModel.setCurrentLat(UpdateLocationSignal.currentLat);
                        allSignalModel.setMessageType(preferences.getString("sun", ""));
                        allSignalModel.setNumber(preferences.getString("number", ""));
                        allSignalModel.setDate(ServiceCall.getCurrentDate());
                        allSignalModel.setTime(ServiceCall.getCurrentTimeDB());
                        OrbisActivity.databaseHelper.createSignal(allSignalModel);

                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        break;
                    // Stores the same record as the no-service case, always including the
                    // UpdateLocationSignal coordinates.
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Log.e("tests", signalName);
                        allSignalModel.setSpeed("v1.2.0");
                        allSignalModel.setImei("");
                        allSignalModel.setInterval("");
                        if (DashboardActivity.eventStatus.equalsIgnoreCase(""))
                            allSignalModel.setStatusType("Start Shift");
                        else
                            allSignalModel.setStatusType(DashboardActivity.eventStatus);
                        allSignalModel.setPostType(UpdateLocationSignal.postype);
                        allSignalModel.setPostDateTime(UpdateLocationSignal.date + UpdateLocationSignal.time);

                        allSignalModel.setCurrentLng(UpdateLocationSignal.currentLong);
                        allSignalModel.setCurrentLat(UpdateLocationSignal.currentLat);
                        allSignalModel.setMessageType(preferences.getString("sun", ""));
                        allSignalModel.setNumber(preferences.getString("number", ""));
                        allSignalModel.setDate(ServiceCall.getCurrentDate());
                        allSignalModel.setTime(ServiceCall.getCurrentTimeDB());

                        OrbisActivity.databaseHelper.createSignal(allSignalModel);

                        break;
                }
            }
        };
        // Registered before sending so the sent result broadcast is not missed.
        OrbisRedAlert.getAppContext().registerReceiver(broadcastReceiver, new IntentFilter(SENT));
        SmsManager sms = SmsManager.getDefault();
        // Sends one text with both PendingIntents attached, so the send and delivery results come
        // back as the two broadcasts above.
        sms.sendTextMessage(preferences.getString("ambernumber", ""), null, preferences.getString("messageTypeo", ""), sentPI, deliveredPI);
        Log.e("SmsTrace", "registerReceiver");
        Log.e("updateSmsCallBack", "IntentFilter");
        // Registers this receiver as the Session callback again after the send, using
        // receiverContext.
        Session session = new Session(receiverContext);
        session.setSMSCallBack(this);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Starts high-accuracy updates every 2000 ms, at most every 1000 ms. The listener logs
        // the first fix and removes itself.
        startLocationMonitor();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * A missing location permission raises SecurityException, which is only logged, so no fix is
     * requested. The listener removes itself through the shared googleApiClient field.
     */
    private void startLocationMonitor() {
        Log.d("tyt", "start location monitor");
        LocationRequest locationRequest = LocationRequest.create()
                .setInterval(2000)
                .setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d("tyt", "Location Change Lat Lng " + location.getLatitude() + " " + location.getLongitude());
                // Removing the listener from inside its own callback makes the request deliver a
                // single fix.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
        };
        try {
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(googleApiClient, locationRequest, locationListener);
        }
        catch (SecurityException e) {
            Log.d("tyt", e.getMessage());
        }
    }
}
