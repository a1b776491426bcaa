// Stand-in for Google Play services' com.google.android.gms.location.GeofencingRequest
// (play-services-location), which needs the Google Play services app. Only what the app's code
// uses: Builder (setInitialTrigger, addGeofence, build) and INITIAL_TRIGGER_ENTER.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * The geofences to add, and which transition fires at once for a device already inside.
 */
public final class GeofencingRequest {

    /** An ENTER fires at registration when the device is already inside the fence. */
    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences;
    private final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    List<Geofence> getGeofences() {
        return geofences;
    }

    int getInitialTrigger() {
        return initialTrigger;
    }

    public static final class Builder {

        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger = INITIAL_TRIGGER_ENTER;

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            geofences.add(geofence);
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger);
        }
    }
}
