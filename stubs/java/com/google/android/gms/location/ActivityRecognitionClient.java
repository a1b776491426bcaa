// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionClient
// (play-services-location), which needs the Google Play services app, missing on these hosts.
// Only what the app's code uses: requestActivityUpdates(long, PendingIntent) and
// removeActivityUpdates(PendingIntent).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers activity recognition results to the registered PendingIntents. Android has no activity
 * detector of its own, so results are sent to the stand-in: a broadcast with the action
 * "com.google.android.gms.location.ACTIVITY_RECOGNITION_RESULT" carrying an
 * ActivityRecognitionResult as the extra
 * "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT". Each such result is passed on at
 * once (whatever the detection interval) to every registered PendingIntent, under the same extra,
 * where ActivityRecognitionResult.extractResult reads it. Registering a PendingIntent again keeps
 * one registration. Tasks succeed at once.
 */
public class ActivityRecognitionClient {

    private static final String ACTION_RESULT = "com.google.android.gms.location.ACTIVITY_RECOGNITION_RESULT";

    private static final List<PendingIntent> pendingIntents = new ArrayList<>();
    private static Context registeredContext;
    private static BroadcastReceiver resultReceiver;

    private final Context context;

    ActivityRecognitionClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (ActivityRecognitionClient.class) {
            if (registeredContext != context) {
                // A new application (a new run): earlier registrations belonged to the old one.
                pendingIntents.clear();
                resultReceiver = null;
                registeredContext = context;
            }
            if (!pendingIntents.contains(callbackIntent)) {
                pendingIntents.add(callbackIntent);
            }
            if (resultReceiver == null) {
                resultReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        deliver(ActivityRecognitionResult.extractResult(intent));
                    }
                };
                context.registerReceiver(resultReceiver, new IntentFilter(ACTION_RESULT));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (ActivityRecognitionClient.class) {
            if (registeredContext == context) {
                pendingIntents.remove(callbackIntent);
                if (pendingIntents.isEmpty() && resultReceiver != null) {
                    context.unregisterReceiver(resultReceiver);
                    resultReceiver = null;
                }
            }
        }
        return Tasks.forResult(null);
    }

    private void deliver(ActivityRecognitionResult result) {
        if (result == null) {
            return;
        }
        List<PendingIntent> targets;
        synchronized (ActivityRecognitionClient.class) {
            targets = new ArrayList<>(pendingIntents);
        }
        for (PendingIntent target : targets) {
            Intent fillIn = new Intent();
            fillIn.putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result);
            try {
                target.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                removeActivityUpdates(target);
            }
        }
    }
}
