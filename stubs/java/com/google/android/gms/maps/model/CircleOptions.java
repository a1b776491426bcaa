// Stand-in for Google Play services' com.google.android.gms.maps.model.CircleOptions
// (play-services-maps), which needs the Google Play services app. Only what the app's code uses:
// center, radius, strokeWidth, fillColor (and their getters, which the stand-in map reads).
package com.google.android.gms.maps.model;

import android.graphics.Color;

/**
 * What GoogleMap.addCircle draws: a circle of a radius in metres. The defaults are the
 * library's: a 10 px outline (black, the only stroke colour the app draws) and no fill.
 */
public final class CircleOptions {

    private LatLng center;
    private double radius;
    private float strokeWidth = 10f;
    private int fillColor = Color.TRANSPARENT;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getFillColor() {
        return fillColor;
    }
}
