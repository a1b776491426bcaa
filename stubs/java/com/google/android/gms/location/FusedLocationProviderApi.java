// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
// (play-services-location), which needs the Google Play services app, missing on these hosts.
// Only what the app's code uses: requestLocationUpdates(GoogleApiClient, LocationRequest,
// LocationListener) and removeLocationUpdates(GoogleApiClient, LocationListener). Locations come
// from Android's LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Fuses Android's GPS and network providers: PRIORITY_HIGH_ACCURACY listens to both (GPS only
 * with ACCESS_FINE_LOCATION), any other priority to the network provider. Each provider is asked
 * for a fix every interval, and the listener gets at most one fix per fastest interval. A second
 * request for the same listener replaces the first, as in the library.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Needs a connected client (IllegalStateException otherwise) and a location permission
     * (SecurityException otherwise). Updates arrive on the calling thread's looper, or the main
     * looper when it has none.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, final LocationRequest request, final LocationListener listener) {
        checkConnected(client);
        Context context = client.getContext();
        boolean fine = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission to request location updates.");
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        android.location.LocationListener relay = new android.location.LocationListener() {
            private long lastDelivered = -1;

            @Override
            public void onLocationChanged(Location location) {
                long now = SystemClock.elapsedRealtime();
                if (lastDelivered >= 0 && now - lastDelivered < request.getFastestInterval()) {
                    return;
                }
                lastDelivered = now;
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        synchronized (relays) {
            android.location.LocationListener previous = relays.put(listener, relay);
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
        }

        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY && fine
                && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, relay, looper);
        }
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getInterval(), 0f, relay, looper);
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    /**
     * Stops the updates of this listener. Needs a connected client.
     */
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        android.location.LocationListener relay;
        synchronized (relays) {
            relay = relays.remove(listener);
        }
        if (relay != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(relay);
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
