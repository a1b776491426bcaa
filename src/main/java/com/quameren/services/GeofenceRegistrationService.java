/*
 * Reacts to geofence transitions delivered as intents. onHandleIntent decodes the GeofencingEvent
 * and splits it into two branches: entering the geofence with request id "Orbis", and every other
 * transition. Both branches take the same steps: they either consume a one-shot "ByFcmNoti"
 * preference flag or post a short wake lock to the main thread. The other members are helpers
 * built on shared MainTimerHandler and CounterClass singletons. stopAmberTimer tears down a
 * running amber countdown through stopRepeatingTask and then sends an "AMSP" signal. notification
 * posts a high-importance alert that opens the map tab.
 */
package com.quameren.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.Util.CounterClass;
import com.quameren.Util.Session;
import com.quameren.activity.TabHostActivity;
import com.quameren.networking.GeoFenceSignals;
import com.quameren.networking.MainTimerHandler;

import java.util.ArrayList;
import java.util.List;

public class GeofenceRegistrationService extends IntentService {


    /**
     * IntentService runs onHandleIntent on a worker thread named by this string. TAG is static, so
     * it is already set when the constructor passes it to super.
     */
    public GeofenceRegistrationService() {
        super(TAG);
    }

    private  static final String TAG = "GeoIntentService";

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // Decodes the transition type, the triggering geofences and any error code that Location
        // Services packed into the intent.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent.hasError())
        {
            // On error only the numeric code is logged. getErrorString can turn it into text, e.g.
            // GEOFENCE_NOT_AVAILABLE into "GeoFence not available".
            Log.d(TAG,"GeofencingEvent error "+geofencingEvent.getErrorCode());

        } else {

            int transition = geofencingEvent.getGeofenceTransition();
            List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
            // Only the first triggering geofence is inspected. When several fences fire in one
            // event, the others play no part in choosing the branch.
            Geofence geofence = geofences.get(0);

            // Only entering "Orbis" takes this branch. Exits, dwells and transitions of any other
            // request id all go to the else branch.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER && geofence.getRequestId().equals("Orbis"))
            {

                Log.d(TAG, "You are inside Northgate");

                // ByFcmNoti works as a one-shot suppress flag. When it reads "true" in any letter
                // case, this transition only resets it to "false" and posts no wake lock, so the
                // next transition is handled normally. A missing value reads as "" and falls
                // through to the wake lock.
                if (!new Session(this).getPrefrences("ByFcmNoti", "").toString().isEmpty() && new Session(this).getPrefrences("ByFcmNoti", "").toString().equalsIgnoreCase("true")) {
                    new Session(this).setPrefrences("ByFcmNoti", "false");
                } else {

                    // The runnable is posted to the main looper rather than run on the
                    // IntentService worker thread, so it may run after onHandleIntent has
                    // returned.
                    Handler mHandler = new Handler(getMainLooper());
                    mHandler.post(new Runnable() {
                        @SuppressLint("InvalidWakeLockTag")
                        @Override
                        public void run() {

                            PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE);

                            // PARTIAL_WAKE_LOCK keeps the CPU running. It is acquired for 3 s and
                            // then released by itself, so a lock the next transition overwrites in
                            // the wakeLock field is not left held.
                            wakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Screen OFF");
                            wakeLock.acquire(3000);

                        }

                    });
                }

            }
            else
            {
                // Same one-shot ByFcmNoti check as the enter branch. Here the "outside" log line
                // is written only when the flag is not consumed.
                if (!new Session(this).getPrefrences("ByFcmNoti", "").toString().isEmpty() && new Session(this).getPrefrences("ByFcmNoti", "").toString().equalsIgnoreCase("true")) {
                    new Session(this).setPrefrences("ByFcmNoti", "false");
                } else {
                    Log.d(TAG, "You are outside Northgate");

                    // Same 3-second partial wake lock as the enter branch, also posted to the main
                    // thread and stored in the shared wakeLock field.
                    Handler mHandler = new Handler(getMainLooper());
                    mHandler.post(new Runnable() {
                        @SuppressLint("InvalidWakeLockTag")
                        @Override
                        public void run() {

                            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

                            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Screen OFF");
                            wakeLock.acquire(3000);

                        }

                    });

                }
            }


        }

    }

    /**
     * Shared by both branches of onHandleIntent and written only from the runnables posted to the
     * main thread.
     */
    PowerManager.WakeLock wakeLock;

    private CounterClass counterClass;

    /**
     * Acts only when CounterClass.getInstance() and CounterClass.getFormatedTime() are both
     * non-null. Handler callbacks are cleared first, then both amber services are stopped and the
     * counter is reset and cancelled. The "AMSP" signal is sent last, through the application
     * context. Any exception, including one from the signal call, is printed and ends the method.
     */
    void stopAmberTimer() {
        try {
            counterClass = CounterClass.getInstance();
            if (counterClass != null && CounterClass.getFormatedTime() != null) {

                stopRepeatingTask();

                Intent intentservice = new Intent(getApplicationContext(), AmberIntentService.class);
                stopService(intentservice);

                Intent intent_service = new Intent(getApplicationContext(), AmberService.class);
                stopService(intent_service);

                CounterClass.setFormatedTime();

                counterClass.cancel();
                counterClass = null;

                GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(),"AMSP");


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler mHandler;
    private Handler handler;

    /**
     * Loads the two shared handlers from MainTimerHandler into fields and empties the main one
     * with a null token, which removes every pending callback and message. Only then does it call
     * MainTimerHandler.clearInstance.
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
     * Reposts itself on the mHandler field every INTERVAL_update (10000 ms) and does no other
     * work. Once posted it loops until its callbacks are removed, as stopRepeatingTask does.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {

            mHandler.postDelayed(mHandlerTask, INTERVAL_update);
        }
    };
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the service, which
     * for a service is the main thread.
     */
    Handler hand = new Handler();
    private static final int INTERVAL_update = 10000; //10 seconds

    /**
     * Builds a summary such as "Entering Orbis", or "Exiting Orbis, B" for an exit from fences
     * "Orbis" and "B". Any other transition leaves status null, and string concatenation renders
     * that as "null" followed by the ids.
     */
    private String getGeofenceTrasitionDetails(int geoFenceTransition, List<Geofence> triggeringGeofences) {
        String status = null;
        ArrayList<String> triggeringGeofencesList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesList.add(geofence.getRequestId());
        }
        if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
            status = "Entering ";
        else if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            status = "Exiting ";
        return status + TextUtils.join(", ", triggeringGeofencesList);
    }


    /**
     * Does nothing below Android O. From O on it vibrates the device directly and then creates or
     * reuses the channel "my_channel_01". It posts notification id 1, which replaces any earlier
     * one from this method. Tapping the notification dismisses it and opens TabHostActivity with
     * MapScreen=true. Exceptions are printed and swallowed.
     */
    public void notification(String title, String subText) {

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final String CHANNEL_ID = "my_channel_01";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) OrbisRedAlert.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, TabHostActivity.class).putExtra("MapScreen", "true"), 0);

                AudioAttributes att = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();

                // With repeat index -1 the pattern plays once: wait 1000 ms, vibrate 1000, pause
                // 1000, vibrate 1000, pause 1000, about 5 s in all.
                long[] vibrationPattern = {1000, 1000, 1000, 1000, 1000};
                Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(vibrationPattern, -1);

                Notification.Builder notificationBuilder = new Notification.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(title)
                        .setContentText(subText)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(subText))
                        .setContentIntent(pi)
                        ;


                // Creating a channel whose id already exists leaves its sound, light and vibration
                // settings unchanged. The values set below therefore take effect only when the
                // channel is first created.
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.setSound(uri, att);
                notificationChannel.setDescription("Important Notification");
                notificationChannel.enableLights(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.shouldShowLights();
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);

                notificationManager.notify(1, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }



    /**
     * Maps the three geofence status codes listed here to text. Any other code, including success,
     * returns "Unknown error.".
     */
    private static String getErrorString(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }
}
