// Stand-in for Firebase Messaging's com.google.firebase.messaging.RemoteMessage
// (firebase-messaging; see FirebaseMessagingService here). Only what the app's code uses: getData.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** One pushed message: its data, the string extras of the intent that delivered it. */
public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof String) {
                    data.put(key, extras.getString(key));
                }
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
