// Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent
// (play-services-location), which needs the Google Play services app. Only what the app's code
// uses: fromIntent, hasError, getErrorCode, getGeofenceTransition, getTriggeringGeofences.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.List;

/**
 * Reads back the extras that GeofenceMonitor puts into the Intent it fires (the library's extra
 * names): the transition, the triggering fences and location, or an error code.
 */
public class GeofencingEvent {

    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int errorCode;
    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /**
     * Null for a null intent. Missing extras read as -1 (no error, no transition) and a null list.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                intent.<Geofence>getParcelableArrayListExtra(EXTRA_GEOFENCE_LIST));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
