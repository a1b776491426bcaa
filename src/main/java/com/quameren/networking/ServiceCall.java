package com.quameren.networking;

import android.content.BroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date and time of the rows of the offline signal queue, and the receiver slot that screens
 * unregister when they come back to the front.
 */
public class ServiceCall {

    /**
     * Set by whoever registers a receiver here; unregistering it while null throws, which the
     * callers catch.
     */
    public static BroadcastReceiver broadcastReceiver;

    // Day, month and two-digit year without separators, as in the PRT frames: "171225".
    public static String getCurrentDate() {
        SimpleDateFormat df = new SimpleDateFormat("ddMMyy");
        return df.format(Calendar.getInstance().getTime());
    }

    /**
     * 24-hour time without separators: "134501". It is the row's key in the queue, so date + time
     * is the signal's ddMMyyHHmmss post time.
     */
    public static String getCurrentTimeDB() {
        SimpleDateFormat df = new SimpleDateFormat("HHmmss");
        return df.format(Calendar.getInstance().getTime());
    }
}
