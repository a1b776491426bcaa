// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (play-services-maps),
// which needs the Google Play services app. Only the type CameraUpdateFactory makes and
// GoogleMap.moveCamera/animateCamera take.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: a new centre, and a new zoom level or NaN to keep the current one.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
