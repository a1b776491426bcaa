package com.quameren.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.quameren.Util.Session;
import com.quameren.networking.LocationReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The saved HomeSafe registered as a geofence by LocationReceiver (its power-on path); the
 * transitions it fires reach GeofenceRegistrationService, which wakes the device.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceRegistrationServiceTest {

    private static final double LAT = 51.5007, LNG = -0.1246;

    private Application app;
    private Session session;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        session = new Session(app);
        session.setPrefrences("GeolatSaved", String.valueOf(LAT));
        session.setPrefrences("GeolngSaved", String.valueOf(LNG));
        // With a 100 m radius, moveTo(LAT + 0.01) lands about 1.1 km from the center, well
        // outside.
        session.setPrefrences("radius", "100");
    }

    @Test
    public void leavingTheRegisteredFenceWakesTheDevice() {
        Intent exit = exitFromRegisteredFence();
        // The first triggering fence carries the request id the receiver registered it under.
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, GeofencingEvent.fromIntent(exit).getGeofenceTransition());
        assertEquals("Orbis", GeofencingEvent.fromIntent(exit).getTriggeringGeofences().get(0).getRequestId());

        handle(exit);
        // handle runs the service on this thread, so the wake lock is already held when it
        // returns.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Held for a short wake only, then let go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * The older add service registers the saved fence for its own transition service once its
     * client has connected, and removes it when no HomeSafe is saved.
     */
    @Test
    public void theOlderAddServiceRegistersAndRemovesTheSavedFence() {
        // handleIntent runs the service's work synchronously, and idling then lets the location
        // client connect and add the fence.
        Robolectric.buildIntentService(com.quameren.net.GeoFenceLocationAddService.class, new Intent()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // A fix at the center is the first fix inside, which fires an enter transition to the
        // older net transition service.
        moveTo(LAT);
        Intent enter = nextStarted(com.quameren.net.GeofenceRegistrationService.class);
        assertNotNull("the saved fence was registered", enter);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, GeofencingEvent.fromIntent(enter).getGeofenceTransition());
        Robolectric.buildIntentService(com.quameren.net.GeofenceRegistrationService.class, enter).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // With the saved latitude cleared, the add service removes its fence, so leaving the area
        // starts nothing.
        session.setPrefrences("GeolatSaved", "");
        Robolectric.buildIntentService(com.quameren.net.GeoFenceLocationAddService.class, new Intent()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        moveTo(LAT + 0.01);
        assertNull(nextStarted(com.quameren.net.GeofenceRegistrationService.class));
    }

    @Test
    public void aTransitionFlaggedByThePushIsSkippedOnce() {
        Intent exit = exitFromRegisteredFence();
        // With the flag set, the next transition is passed over without a wake lock, and the flag
        // is set back to "false".
        session.setPrefrences("ByFcmNoti", "true");
        handle(exit);
        // Null means no wake lock was created at all in this test.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals("false", session.getPrefrences("ByFcmNoti", ""));

        // Only one transition is skipped: the same intent handled again takes the wake lock.
        handle(exit);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // ---- helpers ----

    /**
     * Registers the saved fence through LocationReceiver.startGeofencing, as its power-on path
     * does on Android 9 and older, and walks out of it: the intent the geofence fires.
     */
    private Intent exitFromRegisteredFence() {
        LocationReceiver receiver = new LocationReceiver();
        // The receiver first handles SHUTDOWN. Its startGeofencing is then called by name through
        // ReflectionHelpers.
        receiver.onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.callInstanceMethod(receiver, "startGeofencing");
        // One second of looper time lets the fence registration finish before any fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        moveTo(LAT);
        // The first fix inside produces ENTER. That intent is taken off the queue, so the next one
        // returned is the exit.
        Intent enter = nextGeofenceIntent();
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, GeofencingEvent.fromIntent(enter).getGeofenceTransition());
        // Looper time passes between the two fixes, so their elapsed-realtime stamps differ.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        moveTo(LAT + 0.01);
        return nextGeofenceIntent();
    }

    private void moveTo(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock and the elapsed-realtime stamp are set, the latter from the shadow
        // clock that idleFor advances.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextGeofenceIntent() {
        Intent started = nextStarted(GeofenceRegistrationService.class);
        if (started == null) {
            throw new AssertionError("the geofence fired nothing");
        }
        return started;
    }

    /** The next start of this service, or null when the fence started none. */
    private Intent nextStarted(Class<?> service) {
        // Starts of other services are consumed from the queue and skipped; the result is null
        // once the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private static void handle(Intent intent) {
        // Each call builds a new service instance, so between calls only the shared preferences
        // carry over.
        Robolectric.buildIntentService(GeofenceRegistrationService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }
}
