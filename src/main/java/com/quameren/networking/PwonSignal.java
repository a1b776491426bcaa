package com.quameren.networking;

import android.content.Context;

/**
 * Reports that the app's protection was switched on or off: "PWON" after login and after the
 * phone restarts, "PWOFF" on logout. Sent, queued or texted like every other signal
 * (GeoFenceSignals).
 */
public class PwonSignal {

    public static void sendPWONSignal(Context context, String messageType) {
        GeoFenceSignals.send(context, messageType, "", "");
    }
}
