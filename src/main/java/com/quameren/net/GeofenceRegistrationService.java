/*
 * Handles the PendingIntent that geofence transitions are delivered to, as registered by
 * GeoFenceLocationAddService. onHandleIntent reads the GeofencingEvent, logs any error code, and
 * otherwise looks only at the first triggering geofence. An enter on "Orbis" goes one way and
 * every other transition goes the other, but both branches work the same way. If the ByFcmNoti
 * preference is "true", the transition is consumed by resetting that flag to "false". Otherwise a
 * runnable is posted to the main looper that holds a partial wake lock for 3 seconds. The class
 * also holds helpers that stop the amber countdown (stopAmberTimer and stopRepeatingTask), format
 * transition details and error codes, and post a high-importance notification.
 */
package com.quameren.net;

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
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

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
import com.quameren.services.AmberIntentService;
import com.quameren.services.AmberService;

import java.util.ArrayList;
import java.util.List;

public class GeofenceRegistrationService extends IntentService  {
    /**
     * Delay in milliseconds between self re-posts of mHandlerTask: 10000 ms, so it runs every 10
     * seconds.
     */
    private static final int INTERVAL_update = 10000;
    private static final String TAG = "GeoIntentService";
    private CounterClass counterClass;
    private Handler handler;
    /**
     * Assigned only in stopRepeatingTask, from the shared MainTimerHandler, so mHandlerTask
     * re-posts onto whatever handler was fetched last.
     */
    private Handler mHandler;
    PowerManager.WakeLock wl;

    /**
     * Does no work except schedule itself again on mHandler after INTERVAL_update.
     * stopRepeatingTask removes it.
     */
    Runnable mHandlerTask = new Runnable()
    {
        @Override
        public void run() {
            mHandler.postDelayed(mHandlerTask, INTERVAL_update);
        }

    };

    public GeofenceRegistrationService() {
        super(TAG);
    }

    Handler hand = new Handler();

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.d(TAG, "GeofencingEvent error " + geofencingEvent.getErrorCode());
        } else {
            int transition = geofencingEvent.getGeofenceTransition();
            List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
            // Only the first triggering geofence is inspected, so if several fire in one event the
            // rest are ignored.
            Geofence geofence = geofences.get(0);
            // Only an enter on the fence with id "Orbis" takes this branch. An exit of "Orbis", or
            // any transition of a fence with another id, takes the else branch.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER && geofence.getRequestId().equals("Orbis")) {
                Log.d(TAG, "You are inside Tacme");

                // A "true" value, in any letter case, consumes exactly one transition: the flag is
                // set back to "false" and nothing else happens. An empty or any other value falls
                // through to the wake lock.
                if(!new Session(this).getPrefrences("ByFcmNoti", "").toString().isEmpty() && new Session(this).getPrefrences("ByFcmNoti", "").toString().equalsIgnoreCase("true")){
                    new Session(this).setPrefrences("ByFcmNoti", "false");
                }else {
                    // Posted to the main looper so the work outlives the IntentService worker
                    // thread, which ends after onHandleIntent returns. It also lets the
                    // no-argument Handler created inside run on a thread that has a looper.
                    Handler mHandler = new Handler(this.getMainLooper());
                    mHandler.post(new Runnable() {
                        @SuppressLint("InvalidWakeLockTag")
                        @Override
                        public void run() {
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            // Each transition replaces the wake lock held in wl; each is held
                            // for 3 s and then released by itself.
                            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Screen OFF");
                            wl.acquire(3000);

                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                }
                            }, 3000); ////for 3 second
                        }
                    });

                }
            } else {
                // Same one-shot consumption of the ByFcmNoti flag as in the enter branch.
                if(!new Session(this).getPrefrences("ByFcmNoti", "").toString().isEmpty() && new Session(this).getPrefrences("ByFcmNoti", "").toString().equalsIgnoreCase("true")){
                    new Session(this).setPrefrences("ByFcmNoti", "false");
                }else {
                    Log.d(TAG, "You are outside Tacme");
                    Handler mHandler = new Handler(this.getMainLooper());
                    mHandler.post(new Runnable() {
                        @SuppressLint("InvalidWakeLockTag")
                        @Override
                        public void run() {
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Screen OFF");
                            // The timed acquire releases the lock by itself after 3000 ms;
                            // ON_AFTER_RELEASE affects the screen timeout only when the lock is
                            // released.
                            wl.acquire(3000);
                        }
                    });
                }
            }

        }
    }

    /**
     * Acts only when a CounterClass instance exists and its formatted time is non-null. It then
     * stops the repeating handler tasks, stops AmberIntentService and AmberService, resets the
     * formatted time, cancels the counter and finally sends the AMSP signal. Any exception is
     * printed and swallowed, so a failure partway leaves the later steps undone and AMSP unsent.
     */
    void stopAmberTimer(){
       try {
           counterClass = CounterClass.getInstance();
           if(counterClass != null && CounterClass.getFormatedTime()!=null)
           {
               stopRepeatingTask();
               Intent intentservice = new Intent(getApplicationContext(), AmberIntentService.class);
               stopService(intentservice);
               Intent intent_service = new Intent(getApplicationContext(), AmberService.class);
               stopService(intent_service);
               CounterClass.setFormatedTime();
               counterClass.cancel();
               // Clears the local reference only; the instance held by CounterClass itself is not
               // touched here.
               counterClass = null;
               GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "AMSP");
           }
       }catch (Exception e){
           e.printStackTrace();
       }
   }

    /**
     * Fetches the shared handlers from MainTimerHandler, creating them if absent, and clears their
     * callbacks. clearInstance then nulls them, so the next getter creates fresh handlers.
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
     * Joins the request ids of all triggering fences after a transition word. For example, an
     * enter with ids Orbis and Home gives "Entering Orbis, Home". Any transition other than enter
     * or exit leaves status null, and string concatenation then puts the text null directly in
     * front of the ids.
     */
    private String getGeofenceTrasitionDetails(int geoFenceTransition, List<Geofence> triggeringGeofences) {
        ArrayList<String> triggeringGeofencesList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesList.add(geofence.getRequestId());
        }
        String status = null;
        if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
            status = "Entering ";
        else if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            status = "Exiting ";
        return status + TextUtils.join(", ", triggeringGeofencesList);
    }

    /**
     * Maps three GeofenceStatusCodes values to readable text; every other code, including success,
     * gives "Unknown error.".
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

    /**
     * Does anything only on API 26 (O) and above, where notification channels exist; on older
     * versions the call returns without notifying. Any exception inside is printed and swallowed.
     */
    public void notification(String title, String subText) {

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String CHANNEL_ID = "my_channel_01";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) OrbisRedAlert.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

                // Tapping the notification opens TabHostActivity with the extra MapScreen set to
                // "true".
                Intent resultIntent = new Intent(this, TabHostActivity.class).putExtra("MapScreen", "true");

                PendingIntent pi = PendingIntent.getActivity(this, 0,
                        resultIntent,
                        0);

                AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                // With repeat index -1 the pattern plays once: wait 1 s, vibrate 1 s, pause 1 s,
                // vibrate 1 s, pause 1 s, about 5 s in all. This direct vibration is separate from
                // the channel's own vibration.
                long[] pattern = new long[]{1000, 1000, 1000, 1000, 1000};
                Vibrator vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrate.vibrate(pattern, -1);


                Notification.Builder notificationBuilder = new Notification.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(title)
                        .setContentText(subText)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setStyle(new Notification.BigTextStyle().bigText(subText)).setContentIntent(pi);

                // Creating a channel whose id already exists does not change its importance, sound
                // or vibration, so the settings from the first call stay in effect on later calls.
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setSound(notification, att);
                notificationChannel.setDescription("Important Notification");
                notificationChannel.enableLights(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.shouldShowLights();
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);

                // The fixed id 1 means each new notification replaces the previous one instead of
                // stacking.
                notificationManager.notify(1, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
