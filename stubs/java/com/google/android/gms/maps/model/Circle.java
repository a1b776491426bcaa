// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle (play-services-maps),
// which needs the Google Play services app. Only the type GoogleMap.addCircle returns; the app's
// code calls nothing on it.
package com.google.android.gms.maps.model;

/**
 * A circle that GoogleMap.addCircle put on the map.
 */
public final class Circle {

    /**
     * Made by GoogleMap.addCircle, which keeps what it draws.
     */
    public Circle() {
    }
}
