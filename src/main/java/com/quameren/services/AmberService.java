/*
 * Runs a foreground service that, while the stored STATUS preference is "1", keeps the CPU awake
 * with a partial wake lock, and otherwise stops itself at once. onStartCommand reads the
 * preference, replaces the wake lock, takes the shared handler and posts an ongoing notification,
 * through a channel on Android O and later. onDestroy writes a line to a log file on external
 * storage and releases the lock; appendLog names that file from the stored "number" preference and
 * the OS release.
 */
package com.quameren.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.LocationHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class AmberService extends Service {

    private Boolean isScreenOff = false;
    public static final int INTERVAL = 10000; //10secs
    static Handler mHandler;
    PowerManager.WakeLock wl;
    boolean isInForeGrnd = false;
    private int lastInteractionTime;
    private SharedPreferences preferences;

    /**
     * Reposts itself every INTERVAL ms on the static handler, so once posted it keeps re-running
     * the same three-way test.
     */
    Runnable mHandlerTask = new Runnable() {

        @Override
        public void run() {
            try {
                if ((isScreenOff) || (getLastInteractionTime() > 10000) || (!isInForeGrnd)) {
                    wl.acquire();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler.postDelayed(mHandlerTask, INTERVAL); //10secs
        }
    };

    public AmberService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // Any STATUS other than "1", ignoring case, takes the stop branch below and leaves wl
        // null.
        if (preferences.getString("STATUS", "").equalsIgnoreCase("1")) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The previous lock is released before being replaced, so it does not stay held with
            // no reference to it.
            if (wl != null && wl.isHeld())
                wl.release();
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Screen OFF");
            mHandler = LocationHandler.getMainLocationInstance();
            try {
                if ((isScreenOff) || (getLastInteractionTime() > 10000) || (!isInForeGrnd)) {
                    wl.acquire();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Android O and later need a notification channel before startForeground can show its
            // notification, which startMyOwnForeground creates; older releases take a bare
            // Notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground();

            } else {
                startForeground(3, new Notification());
            }

        } else {
            stopService(new Intent(this, AmberService.class));
            stopSelf();
        }
        // The base Service implementation returns START_STICKY, so the system may recreate the
        // service after killing it and call this again with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Writes one timestamped line per call, ended by "\n\r", to a file per stored number and OS
     * release; every failure is printed or ignored, none is thrown.
     */
    public void appendLog(String texts) {
        try {
            Date currentTime = Calendar.getInstance().getTime();
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OrbisRedAletProLog/";

            File root = new File(rootPath);
            if (!root.exists()) {
                root.mkdirs();
            }
            // Read again here because preferences is otherwise set only in onStartCommand, and
            // onDestroy calls this even when that never ran.
            preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
            File f = new File(rootPath + "Amber_log_"+preferences.getString("number", "")+"_Android" + Build.VERSION.RELEASE + ".txt");
            // A new file is created, emptied by the bare stream, then written with a non-appending
            // writer; an existing file is opened in append mode instead.
            if (!f.exists()) {

                f.createNewFile();
                FileOutputStream out = new FileOutputStream(f);
                out.flush();
                out.close();
                FileWriter writer = new FileWriter(f);
                writer.append(currentTime.toString() + " => " + texts);
                writer.append("\n\r");
                writer.flush();
                writer.close();
            } else {
                try {
                    FileWriter fw = new FileWriter(f, true);
                    fw.write(currentTime.toString() + " => " + texts);
                    fw.append("\n\r");
                    fw.close();
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            appendLog("Amber service onDestroy");
            // If onStartCommand took the stop branch, wl is still null; the resulting
            // NullPointerException is caught and ignored.
            if (wl.isHeld())
                wl.release();
            wl = null;

        } catch (Exception e) {
        }
    }


    public long getLastInteractionTime() {
        return lastInteractionTime;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.example.simpleapp";
        String channelName = "My Background Service";
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every start command.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Orbis is tracking your location.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(3, notification);
    }

}
