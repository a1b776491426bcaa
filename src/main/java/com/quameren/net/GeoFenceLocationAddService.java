/*
 * Registers one circular geofence around the latitude and longitude saved in Session preferences,
 * or removes the geofences tied to its PendingIntent when no latitude is saved. onHandleIntent
 * builds a GoogleApiClient with this service as its connection callbacks and connects it. The
 * client then calls onConnected, which runs startGeofencing. Adding and removing share one
 * PendingIntent, cached in pendingIntent, that targets GeofenceRegistrationService, so transitions
 * are delivered there and removal matches what was added. Results come back asynchronously through
 * ResultCallback and are reported by log and toast; a successful add also sends the HSC signal
 * through GeoFenceSignals.
 */
package com.quameren.net;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.quameren.OrbisRedAlert;
import com.quameren.Util.Session;
import com.quameren.networking.GeoFenceSignals;

/**
 * IntentService that registers one geofence around the saved coordinates, or removes it when none
 * are saved, once its client has connected (onConnected).
 */
public class GeoFenceLocationAddService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final int INTERVAL_update = 10000;
    private PendingIntent pendingIntent;
    /**
     * Built fresh on every onHandleIntent call and read by startGeofencing and removeGeoFencing,
     * which both need it connected.
     */
    private GoogleApiClient googleApiClient;

    private GeofencingRequest geofencingRequest;
    private static final String TAG = "GeoIntentService";

    public GeoFenceLocationAddService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Toast.makeText(this, "onHandleIntent", Toast.LENGTH_SHORT).show();
        // This service is registered as both connection listeners, so a successful connect leads
        // to onConnected and startGeofencing, and a failed one goes to the empty
        // onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        connect();
    }


    /**
     * The request id "Orbis" is the id GeofenceRegistrationService checks for on enter
     * transitions. The radius in metres is parsed from the "radius" preference, so an empty or
     * non-numeric value makes Float.valueOf throw a NumberFormatException. Responsiveness is 1000
     * ms, and both enter and exit transitions are reported.
     */
    private Geofence getGeofence(double lat, double lng) {
        return new Geofence.Builder()
                .setRequestId("Orbis")
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setCircularRegion(lat, lng, Float.valueOf(new Session(this).getPrefrences("radius", "").toString()))
                .setNotificationResponsiveness(1000)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER|Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }


    private void startGeofencing() {

        connect();

        // Only the saved latitude decides between adding and removing. The longitude is parsed
        // without its own check, so an empty "GeolngSaved" makes Double.valueOf throw.
        if(!new Session(this).getPrefrences("GeolatSaved", "").toString().isEmpty()) {

            Log.d(TAG, "Start geofencing monitoring call");
            Toast.makeText(this, "startgeofece", Toast.LENGTH_SHORT).show();

            pendingIntent = getGeofencePendingIntent();
            geofencingRequest = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofence(getGeofence(Double.valueOf(new Session(this).getPrefrences("GeolatSaved", "").toString()), Double.valueOf(new Session(this).getPrefrences("GeolngSaved", "").toString())))
                    .build();

            // The API calls below need a connected client. If it is not connected, the request is
            // built but never sent.
            if (!googleApiClient.isConnected()) {
                Log.d(TAG, "Google API client not connected");
                Toast.makeText(this, "Google API",Toast.LENGTH_SHORT).show();
            } else {
                try {
                    LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, pendingIntent).setResultCallback(new ResultCallback<Status>() {

                        @Override
                        public void onResult(@NonNull Status status) {

                            if (status.isSuccess()) {
                                GeoFenceSignals.sendGeoFenceSignal(GeoFenceLocationAddService.this, "HSC");
                                Toast.makeText(OrbisRedAlert.getAppContext(), "Successfully Geofencing Connected", Toast.LENGTH_SHORT).show();

                            } else {
                                Log.d(TAG, "Failed to add Geofencing " + status.getStatus());
                                Toast.makeText(GeoFenceLocationAddService.this, "Failed to add Geofencing", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (SecurityException securityException) {
                    Log.d(TAG, securityException.getMessage());
                    Toast.makeText(this, securityException.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }else{
            removeGeoFencing();
            Toast.makeText(this, "no save location",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Removal is by PendingIntent, so every geofence registered with the same service intent is
     * dropped, not only the one with id "Orbis". Any exception is printed and swallowed.
     */
    private void removeGeoFencing() {
        try {
            pendingIntent = getGeofencePendingIntent();
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, pendingIntent).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        Log.d(TAG, "Stop geofencing");
                    } else {
                        Log.d(TAG, "Not stop geofencing");
                        Toast.makeText(OrbisRedAlert.getAppContext(), "Not stop geofencing", Toast.LENGTH_SHORT).show();

                    }
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, "exception",Toast.LENGTH_SHORT).show();
        }
       }

    /**
     * Reuses the cached intent once one exists. Otherwise request code 0 with FLAG_UPDATE_CURRENT
     * yields the same PendingIntent for this component on each call, which is what removeGeofences
     * matches against.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(this, GeofenceRegistrationService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Left empty, so on a failed connection onConnected never runs and no geofence is added or
     * removed.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startGeofencing();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * The null check covers calls made before onHandleIntent has built the client.
     */
    public void connect() {
        if (googleApiClient != null){
            googleApiClient.connect();
        }
    }
}
