/*
 * Starts UpdateLocationIntentService on every broadcast it receives, whatever the action.
 */
package com.quameren.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quameren.services.UpdateLocationIntentService;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, UpdateLocationIntentService.class);
        context.startService(serviceIntent);
    }
}
