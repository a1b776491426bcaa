// Stand-in for Google Play services' com.google.android.gms.maps.model.PolylineOptions
// (play-services-maps), which needs the Google Play services app. Only what the app's code uses:
// color and width (the app never adds the polyline to the map).
package com.google.android.gms.maps.model;

/**
 * The look of a polyline: its colour and its width in pixels.
 */
public final class PolylineOptions {

    private int color;
    private float width;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
