// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory
// (play-services-maps), which needs the Google Play services app. Only what the app's code uses:
// fromResource(int).
package com.google.android.gms.maps.model;

/**
 * Makes marker images.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
