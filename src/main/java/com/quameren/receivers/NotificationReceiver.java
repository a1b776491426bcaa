/*
 * Routes a notification action to the session: an action equal to "stop", ignoring case, calls
 * getAmberStop, and any other action calls getAmberExtend. The returned values are not used.
 */
package com.quameren.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quameren.Util.Session;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "onReceive: ");
        // A broadcast with no action makes getAction return null, and this call then throws.
        if (intent.getAction().equalsIgnoreCase("stop")) {

            Session session = new Session(context);
            session.getAmberStop()   ;
        } else {
            Session session = new Session(context);
            session.getAmberExtend();

        }

    }
}
