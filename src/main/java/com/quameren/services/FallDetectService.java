package com.quameren.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.activity.RedAlertActivity;

/**
 * Fall detection on the accelerometer, in the foreground while fallDetected is "1". A fall is a
 * free fall (under 0.5 g) followed within a second by an impact; the impact threshold follows the
 * sensitivity FallDetectSenstivityApi (1 to 5, default 3): 3 g at 3, half a g lower per level up
 * and higher per level down. A fall raises a red alert as a power-button SOS does: redalert "2",
 * Triggerfrom "FDA" (the fall alert type) and RedAlertActivity, which stops this service while the
 * alert shows.
 */
public class FallDetectService extends Service implements SensorEventListener {
    private static final String TAG = "FallDetectService";
    private static final float FREE_FALL_G = 0.5f;
    private static final long IMPACT_WINDOW_MS = 1000;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private float impactThresholdG;
    private long freeFallTime = 0;
    /**
     * Set once a fall has raised the alert, so one fall gives one alert.
     */
    private boolean alertRaised = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // DashboardActivity starts it with startForegroundService, so startForeground follows at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(5, new Notification());
        }

        SharedPreferences preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        int sensitivity = 3;
        try {
            sensitivity = Integer.parseInt(preferences.getString("FallDetectSenstivityApi", "3"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        impactThresholdG = 3.0f - (sensitivity - 3) * 0.5f;

        // The listener is removed first, so a repeated start leaves it registered once.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        mSensorManager.unregisterListener(this);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME, new Handler());
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER || alertRaised) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float g = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();

        if (g < FREE_FALL_G) {
            freeFallTime = now;
        } else if (freeFallTime != 0 && now - freeFallTime <= IMPACT_WINDOW_MS) {
            if (g >= impactThresholdG) {
                freeFallTime = 0;
                raiseRedAlert();
            }
        } else {
            freeFallTime = 0;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void raiseRedAlert() {
        alertRaised = true;
        Log.e(TAG, "fall detected");
        SharedPreferences preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("redalert", "2");
        editor.putString("Triggerfrom", "FDA");
        // commit() so the values are stored before RedAlertActivity reads them.
        editor.commit();
        Intent intent = new Intent(this, RedAlertActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.orbis.android";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Orbis fall detection is on")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(5, notification);
    }
}
