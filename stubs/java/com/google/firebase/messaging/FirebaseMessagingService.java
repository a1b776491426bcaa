// Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessagingService
// (firebase-messaging). The real package brings Google Play services' basement, base and tasks,
// whose classes the Play services stand-in here defines too, so the two can't share the app.
// Only what the app's code uses: onNewToken and onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's receiver of pushes. Whoever delivers a push starts the service with an intent, as
 * the platform does: ACTION_NEW_TOKEN with the token in EXTRA_TOKEN when a token is issued, and
 * ACTION_MESSAGING_EVENT with the message's data as string extras for each message.
 */
public abstract class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
        } else if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
