package com.quameren.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.quameren.receivers.SOSBroadcastReceiver;

/**
 * Keeps SOSBroadcastReceiver registered for screen on and screen off while it runs. Those two
 * broadcasts reach only receivers registered at run time, so power-button SOS presses are counted
 * only while this service is started. Stopping the service unregisters the receiver.
 */
public class SOSService extends Service {

    private SOSBroadcastReceiver sosBroadcastReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Repeated starts keep the one receiver, so each screen event is counted once.
        if (sosBroadcastReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            sosBroadcastReceiver = new SOSBroadcastReceiver();
            registerReceiver(sosBroadcastReceiver, filter);
        }
        // START_STICKY lets the system recreate the service, and so the registration, after it
        // is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sosBroadcastReceiver != null) {
            unregisterReceiver(sosBroadcastReceiver);
            sosBroadcastReceiver = null;
        }
    }
}
