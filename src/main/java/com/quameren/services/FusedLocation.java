package com.quameren.services;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.quameren.Util.GlobalConstants;

/**
 * Requests the user's current location from the fused location provider. Building one connects a
 * GoogleApiClient and starts high-accuracy updates; the first fix is stored in the
 * currentLATTITUDE and currentLONGITUDE preferences, which the signals read, and then the updates
 * stop and the client disconnects. The result arrives later, so callers read the preferences
 * on their next run.
 */
public class FusedLocation implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "FusedLocation";
    private final Context mContext;
    private final GoogleApiClient googleApiClient;

    public FusedLocation(Context context) {
        this.mContext = context.getApplicationContext();
        googleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        googleApiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationRequest locationRequest = LocationRequest.create()
                .setInterval(2000)
                .setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (SecurityException e) {
            // Without location permission nothing is stored.
            Log.d(TAG, e.toString());
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "connection failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        SharedPreferences preferences = mContext.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("currentLATTITUDE", String.valueOf(location.getLatitude()));
        editor.putString("currentLONGITUDE", String.valueOf(location.getLongitude()));
        editor.commit();
        // One fix per request: the updates stop here, so repeated requests don't pile up.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }
}
