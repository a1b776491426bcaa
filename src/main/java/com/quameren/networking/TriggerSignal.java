package com.quameren.networking;

import android.content.Context;
import android.content.SharedPreferences;

import com.quameren.Util.GlobalConstants;

/**
 * Tells the server what set off the action that follows: the caller stores the trigger in the
 * "Triggerfrom" preference (AmberStart, AmberExtend, AmberStop, Amber, RedAlert, SOS, EMGUC,
 * TAGUC, NoMovement, Message, PUD, PUDM, PWOFF) and then calls this, before it sends, queues or
 * texts its own signal. The trigger goes out as a signal whose message type is that name, with
 * the caller's status and interval.
 * <p>
 * It is sent only while online (and not when FCMSignalStatus is "0"). Offline it is not queued or
 * texted: the caller's own signal takes that route, and a queued trigger row would take the
 * offline queue's key (its time) from the caller's row stored in the same second.
 */
public class TriggerSignal {

    public static void sendTriggerSignal(Context context, String status, String interval) {
        SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        String trigger = preferences.getString("Triggerfrom", "");
        if (trigger.isEmpty() || preferences.getString("FCMSignalStatus", "").equalsIgnoreCase("0")) {
            return;
        }
        if (UpdateLocationSignal.isNetworkAvailable(context)) {
            GeoFenceSignals.post(context, trigger, status, interval);
        }
    }
}
