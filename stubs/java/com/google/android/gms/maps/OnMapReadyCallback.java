// Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback
// (play-services-maps), which needs the Google Play services app. Only what the app's code uses:
// onMapReady.
package com.google.android.gms.maps;

/**
 * Called on the main thread once SupportMapFragment's map can be used.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
