// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognition
// (play-services-location), which needs the Google Play services app, missing on these hosts.
// Only what the app's code uses: getClient(Context).
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point of activity recognition (see ActivityRecognitionClient).
 */
public class ActivityRecognition {

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
