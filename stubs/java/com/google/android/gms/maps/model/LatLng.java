// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLng (play-services-maps),
// which needs the Google Play services app. Only what the app's code uses: the constructor and the
// latitude/longitude fields.
package com.google.android.gms.maps.model;

/**
 * A point in degrees. As in the library, the latitude is clamped to -90..90 and the longitude
 * wrapped into -180..180.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = -180.0 <= longitude && longitude < 180.0 ? longitude
                : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
