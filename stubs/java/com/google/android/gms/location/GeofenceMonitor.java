// Part of the Google Play services stand-in (play-services-location's geofencing, which needs
// the Google Play services app): the watcher behind GeofencingApi. Not a library class.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the registered geofences of the app and listens to Android's GPS and network providers
 * (on the main looper) while there are any. For each location it measures the distance to every
 * fence (Location.distanceBetween): inside is within the radius. A change of side fires the
 * fence's PendingIntent with an ENTER or EXIT, if the fence asked for that transition. The first
 * location after registration fires an ENTER for a device already inside when the request's
 * initial trigger has INITIAL_TRIGGER_ENTER; otherwise it only records the side. Expired fences
 * are dropped, and so are fences whose PendingIntent was cancelled.
 */
final class GeofenceMonitor implements android.location.LocationListener {

    private static GeofenceMonitor instance;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private boolean listening;

    private static final class Registration {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long expiresAt;
        /** Null until the first location after registration. */
        Boolean inside;

        Registration(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            this.expiresAt = geofence.getExpirationDuration() < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + geofence.getExpirationDuration();
        }
    }

    private GeofenceMonitor(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static synchronized GeofenceMonitor get(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new GeofenceMonitor(appContext);
        }
        return instance;
    }

    /**
     * Registers the request's fences with the PendingIntent, then checks them against the newest
     * last-known location (on the main thread, after this returns).
     */
    synchronized Status add(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofence usage requires ACCESS_FINE_LOCATION");
        }
        if (!isEnabled(LocationManager.GPS_PROVIDER) && !isEnabled(LocationManager.NETWORK_PROVIDER)) {
            return new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
        }
        // There is no cap on the number of fences or PendingIntents here, unlike the library,
        // which allows 100 geofences per app and 5 PendingIntents and answers
        // GEOFENCE_TOO_MANY_GEOFENCES or GEOFENCE_TOO_MANY_PENDING_INTENTS past those limits.
        for (Geofence geofence : request.getGeofences()) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                if (it.next().geofence.getRequestId().equals(geofence.getRequestId())) {
                    it.remove();
                }
            }
            registrations.add(new Registration(geofence, pendingIntent, request.getInitialTrigger()));
        }
        startListening();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Location last = lastKnownLocation();
                if (last != null) {
                    onLocationChanged(last);
                }
            }
        });
        return new Status(CommonStatusCodes.SUCCESS);
    }

    synchronized void remove(PendingIntent pendingIntent) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
        if (registrations.isEmpty()) {
            stopListening();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        List<Registration> fired = new ArrayList<>();
        List<Integer> transitions = new ArrayList<>();
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration registration = it.next();
                if (now >= registration.expiresAt) {
                    it.remove();
                    continue;
                }
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        registration.geofence.getLatitude(), registration.geofence.getLongitude(), distance);
                boolean inside = distance[0] <= registration.geofence.getRadius();
                int transition = 0;
                if (registration.inside == null) {
                    // Only the ENTER bit of the initial trigger is read: a request with
                    // INITIAL_TRIGGER_EXIT (2 in the library) never fires for a device first seen
                    // outside, where the library fires an EXIT at once.
                    if (inside && (registration.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                        transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                    }
                } else if (inside != registration.inside) {
                    transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                registration.inside = inside;
                if (transition != 0 && (registration.geofence.getTransitionTypes() & transition) != 0) {
                    fired.add(registration);
                    transitions.add(transition);
                }
            }
            if (registrations.isEmpty()) {
                stopListening();
            }
        }
        for (int i = 0; i < fired.size(); i++) {
            fire(fired.get(i), transitions.get(i), location);
        }
    }

    private void fire(Registration registration, int transition, Location location) {
        ArrayList<Geofence> triggering = new ArrayList<>();
        triggering.add(registration.geofence);
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putParcelableArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, triggering);
        fillIn.putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
        try {
            registration.pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            remove(registration.pendingIntent);
        }
    }

    private boolean isEnabled(String provider) {
        return locationManager.isProviderEnabled(provider);
    }

    private Location lastKnownLocation() {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Asks each provider for fixes no more often than the most responsive fence asks.
     */
    private void startListening() {
        if (listening) {
            locationManager.removeUpdates(this);
        }
        long minTime = Long.MAX_VALUE;
        for (Registration registration : registrations) {
            minTime = Math.min(minTime, registration.geofence.getNotificationResponsiveness());
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, minTime, 0f, this, Looper.getMainLooper());
            }
        }
        listening = true;
    }

    private void stopListening() {
        if (listening) {
            locationManager.removeUpdates(this);
            listening = false;
        }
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
}
