/*
 * Keeps one fused-location client connected for the whole process and caches its latest fix in two
 * fields. The private constructor builds the client and starts connecting. Once the connection is
 * up, onConnected subscribes this object to location updates, and each update passes through
 * onLocationChanged into latitude and longitude. The getters only return those cached values and
 * never query the provider themselves.
 */
package com.quameren.Util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * The latest position from the fused location provider, kept by one shared instance. The first
 * getInstance connects and asks for updates; until the first fix arrives both coordinates are 0.0,
 * which callers take as "no fix".
 */
public class FusedLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "FusedLocationManager";
    /**
     * Created on the first getInstance call and kept afterwards; the context passed on later calls
     * is ignored.
     */
    private static FusedLocationManager instance;

    private final GoogleApiClient googleApiClient;
    private double latitude;
    private double longitude;

    private FusedLocationManager(Context context) {
        // Built on the application context, so the shared instance does not hold on to whichever
        // screen called getInstance first.
        googleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connecting is asynchronous, so updates begin only when onConnected runs; until then the
        // getters return the initial 0.0 values.
        googleApiClient.connect();
    }

    public static FusedLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new FusedLocationManager(context);
        }
        return instance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The same request as LocationReceiver's monitor: high accuracy, every 2 s, at most every 1 s.
        LocationRequest locationRequest = LocationRequest.create()
                .setInterval(2000)
                .setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            // Passing this as the listener routes every fix to onLocationChanged; without location
            // permission the SecurityException is only logged, and both coordinates stay 0.0.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (SecurityException e) {
            Log.d(TAG, "No location permission: " + e.getMessage());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Both fields are overwritten from the same Location, so they always come from one fix,
        // the most recent delivered.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }
}
