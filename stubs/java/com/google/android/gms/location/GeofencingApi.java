// Stand-in for Google Play services' com.google.android.gms.location.GeofencingApi
// (play-services-location), which needs the Google Play services app, missing on these hosts.
// Only what the app's code uses: addGeofences(GoogleApiClient, GeofencingRequest, PendingIntent)
// and removeGeofences(GoogleApiClient, PendingIntent).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Registers geofences with the GeofenceMonitor, which watches Android's LocationManager and fires
 * the PendingIntent on each transition (read it back with GeofencingEvent.fromIntent). Both calls
 * need a connected client, as in the library.
 */
public class GeofencingApi {

    GeofencingApi() {
    }

    /**
     * Needs ACCESS_FINE_LOCATION (SecurityException otherwise). A fence with the request id of a
     * registered one replaces it.
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest geofencingRequest, PendingIntent pendingIntent) {
        checkConnected(client);
        return new PendingResult<>(GeofenceMonitor.get(client.getContext()).add(geofencingRequest, pendingIntent));
    }

    /**
     * Removes every fence registered with this PendingIntent.
     */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        checkConnected(client);
        GeofenceMonitor.get(client.getContext()).remove(pendingIntent);
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
