// Stand-in for Google Play services' com.google.android.gms.location.GeofenceStatusCodes
// (play-services-location), which needs the Google Play services app. Only the codes the app's
// code names: GEOFENCE_NOT_AVAILABLE, GEOFENCE_TOO_MANY_GEOFENCES,
// GEOFENCE_TOO_MANY_PENDING_INTENTS (the library's values).
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Status codes of geofencing. GeofencingApi.addGeofences answers GEOFENCE_NOT_AVAILABLE when no
 * location provider is enabled.
 */
public final class GeofenceStatusCodes extends CommonStatusCodes {

    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    private GeofenceStatusCodes() {
    }
}
