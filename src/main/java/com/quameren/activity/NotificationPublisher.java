package com.quameren.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the Notification handed to it in the intent extras, under the id handed with it. The
 * red-alert screens schedule it by alarm (scheduleNotification) to show a notification later.
 */
public class NotificationPublisher extends BroadcastReceiver {

    /**
     * Extra keys: NOTIFICATION_ID holds the int id, NOTIFICATION the Notification itself.
     */
    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        // A missing notification extra posts nothing.
        if (notification != null) {
            notificationManager.notify(id, notification);
        }
    }
}
