// Stand-in for Google Play services' com.google.android.gms.location.LocationServices
// (play-services-location), which needs the Google Play services app, missing on these hosts.
// Only what the app's code uses: API, FusedLocationApi, GeofencingApi.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry points of the location stand-ins, which work over Android's LocationManager.
 */
public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
