// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition
// (play-services-maps), which needs the Google Play services app. Only what the app's code uses:
// the target field (zoom is what GoogleMap needs besides it).
package com.google.android.gms.maps.model;

/**
 * Where the map's camera looks: the point at the centre of the map, and the zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
