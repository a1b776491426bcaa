package com.quameren.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

/**
 * Requests activity recognition updates while it runs (gpsposcriteria "4"). The results go to
 * DetectedActivitiesIntentService, which sends the PUD signal once gpsFrequencyUpdateTime minutes
 * have passed since the last one. Stopping the service removes the updates.
 */
public class BackgroundDetectedActivitiesService extends Service {

    private static final String TAG = BackgroundDetectedActivitiesService.class.getSimpleName();
    /**
     * How often activities are detected. The PUD rate itself is set by gpsFrequencyUpdateTime.
     */
    public static final long DETECTION_INTERVAL_IN_MILLISECONDS = 30 * 1000;

    private ActivityRecognitionClient mActivityRecognitionClient;
    private PendingIntent mPendingIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mActivityRecognitionClient = ActivityRecognition.getClient(this);
        Intent intent = new Intent(this, DetectedActivitiesIntentService.class);
        mPendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Requesting again with the same PendingIntent replaces the earlier request.
        try {
            mActivityRecognitionClient.requestActivityUpdates(DETECTION_INTERVAL_IN_MILLISECONDS, mPendingIntent);
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            mActivityRecognitionClient.removeActivityUpdates(mPendingIntent);
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
        }
    }
}
