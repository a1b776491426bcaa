// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor
// (play-services-maps), which needs the Google Play services app. Only the type that
// BitmapDescriptorFactory.fromResource returns and MarkerOptions.icon takes.
package com.google.android.gms.maps.model;

/**
 * A marker image, as a drawable resource of the app.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * The drawable resource; the stand-in map draws it.
     */
    public int getResourceId() {
        return resourceId;
    }
}
