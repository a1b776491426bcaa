/*
 * Watches the accelerometer for as long as the service runs and restarts a SecondCounterClass
 * countdown on each strong movement, with its length taken from preferences. onStartCommand
 * registers the listener, onSensorChanged filters the readings and calls resetAlarm, and onDestroy
 * unregisters the listener.
 */
package com.quameren.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.quameren.Util.GlobalConstants;
import com.quameren.notifications.SecondCounterClass;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NoMovementService extends Service implements SensorEventListener {
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The Handler is created on the thread running onStartCommand, the main thread, so sensor
        // callbacks arrive there at the SENSOR_DELAY_UI rate.
        mSensorManager.registerListener(this,mAccelerometer,SensorManager.SENSOR_DELAY_UI, new Handler());


        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // registration again.
        return START_STICKY;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.e("Accuracy","ACCURACY");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // The value is the squared magnitude divided by g squared, so a threshold of 2 means
            // about 1.41 g (13.9 m/s²). At rest the value is about 1. A reading of (0, 0, 14)
            // gives 196 / 96.17 ≈ 2.04 and triggers a reset.
            float accelerationSquareRoot = (x * x + y * y + z * z) / (SensorManager.GRAVITY_EARTH*SensorManager.GRAVITY_EARTH);
            if (accelerationSquareRoot >= 2) {
               resetAlarm();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSensorManager.unregisterListener(this);


    }

    /**
     * Reads the countdown length from the "selectedminute" and "selectedsecond" preferences; e.g.
     * 2 and 30 give 120000 + 30000 = 150000 ms. It then cancels the current SecondCounterClass
     * instance and starts a new one from eextendinitInstance. A missing or non-numeric preference
     * makes parseInt throw, and the method returns before touching the counter.
     */
    public void resetAlarm(){

        SecondCounterClass fallcounterClass = null;
        int convert_minutes_mili;
        int convert_sec_mili;
        int countDownInterval;
        try {

            SharedPreferences preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);

            int select_min = Integer.parseInt(preferences.getString("selectedminute", ""));
            int select_sec = Integer.parseInt(preferences.getString("selectedsecond", ""));

            convert_minutes_mili = select_min * 60 * 1000;
            convert_sec_mili = select_sec * 1000;

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

            String date_time = simpleDateFormat.format(calendar.getTime());
            // Both dates parse the same formatted instant, so diff is 0. countDownInterval is then
            // select_min + select_sec, e.g. 2 + 30 = 32.
            Date date_current = simpleDateFormat.parse(simpleDateFormat.format(calendar.getTime()));
            Date date_diff = simpleDateFormat.parse(date_time);
            long diff = date_current.getTime() - date_diff.getTime();
            countDownInterval = (int) (select_min+select_sec- diff);


        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            fallcounterClass = SecondCounterClass.getInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // If getInstance threw, fallcounterClass is still null, so cancel throws and no new
        // counter is started. The exception is only printed.
        try {
            fallcounterClass.cancel();

            SecondCounterClass fallcounterClass1 = SecondCounterClass.eextendinitInstance(convert_minutes_mili + convert_sec_mili, countDownInterval);
            fallcounterClass1.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
