// Stand-in for Google Play services' com.google.android.gms.location.LocationListener
// (play-services-location), which needs the Google Play services app. Only what the app's code
// uses: onLocationChanged.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the locations that FusedLocationProviderApi.requestLocationUpdates asked for.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
