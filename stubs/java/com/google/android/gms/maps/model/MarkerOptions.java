// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions
// (play-services-maps), which needs the Google Play services app. Only what the app's code uses:
// position, title, icon (and their getters, which the stand-in map reads).
package com.google.android.gms.maps.model;

/**
 * What GoogleMap.addMarker draws. Without an icon the map draws its default pin.
 */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
