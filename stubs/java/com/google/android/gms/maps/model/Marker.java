// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (play-services-maps),
// which needs the Google Play services app. Only what the app's code uses: showInfoWindow().
package com.google.android.gms.maps.model;

/**
 * A marker that GoogleMap.addMarker put on the map. Its info window shows the title above it.
 */
public final class Marker {

    private final Runnable onChange;
    private boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker, which passes how to redraw the map.
     */
    public Marker(Runnable onChange) {
        this.onChange = onChange;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        onChange.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
