/*
 * Tests HomeSafe crossings by calling UpdateCoordinatesFusedApiService's onStartCommand again and
 * again, as its alarm would. The fence is saved at LAT, LNG with a 100 m radius. Between runs,
 * moveTo reports a fix through the shadow LocationManager and waits until the app has stored it as
 * currentLATTITUDE, so the next run compares that position with the fence. Signals are read back
 * from the local server by message_type, HSE on entry and HSL on exit, and notifications are read
 * from the NotificationManager shadow. Two further tests cover an unreadable refresh time and the
 * amber tick the service keeps on MainTimerHandler's sub handler.
 */
package com.quameren.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.activity.SetAmberActivity;
import com.quameren.activity.TabHostActivity;
import com.quameren.networking.MainTimerHandler;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The HomeSafe crossings in a run: each start of UpdateCoordinatesFusedApiService (its alarm)
 * compares the last location the device reported with the saved fence, and tells the server and
 * the user when the side changed.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceCrossingTest {

    /**
     * The fence center. A latitude step of 0.01 degrees is about 1.1 km, far outside the 100 m
     * radius.
     */
    private static final double LAT = 51.5007, LNG = -0.1246;

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<UpdateCoordinatesFusedApiService> service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        // Location permission and an enabled GPS provider let the app's location listener receive
        // the fixes simulated by moveTo.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // coordinatesRefreshTime "45" is a readable refresh time. The current position starts at
        // the fence center, so the first run finds the device inside.
        prefs.edit().putString("STATUS", "1").putString("number", OrbisServer.DEMO_NUMBER).putString("L_INDEX", "501")
                .putString("IMEI_NUMBER", "test-device").putString("coordinatesRefreshTime", "45")
                .putString("currentLATTITUDE", String.valueOf(LAT)).putString("currentLONGITUDE", String.valueOf(LNG)).commit();
        Session session = new Session(app);
        session.setPrefrences("GeolatSaved", String.valueOf(LAT));
        session.setPrefrences("GeolngSaved", String.valueOf(LNG));
        session.setPrefrences("radius", "100");
        // Created once; each run only calls startCommand on this same instance, so state kept in
        // the service carries across runs.
        service = Robolectric.buildService(UpdateCoordinatesFusedApiService.class).create();
    }

    @After
    public void stopServer() {
        OrbisServer.stop();
    }

    @Test
    public void leavingTheFenceSendsHslAndANotificationThatOpensTheMap() {
        // The first run reports the starting side, inside, as HSE.
        run();
        waitFor(() -> signalTypes().contains("HSE"));

        moveTo(LAT + 0.01);
        run();
        waitFor(() -> signalTypes().contains("HSL"));
        // The exit notification's content intent opens TabHostActivity with the string extra
        // MapScreen set to "true".
        Notification exited = notificationTitled("HomeSafe Exited - Orbis RedAlert");
        Intent opens = shadowOf(exited.contentIntent).getSavedIntent();
        assertEquals(TabHostActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("true", opens.getStringExtra("MapScreen"));

        moveTo(LAT);
        run();
        // Coming back inside gives a second HSE and an entry notification.
        waitFor(() -> count("HSE") == 2);
        assertNotNull(notificationTitled("HomeSafe Entered - Orbis RedAlert"));
    }

    @Test
    public void stayingOutsideReportsTheExitOnce() {
        run();
        moveTo(LAT + 0.01);
        run();
        waitFor(() -> signalTypes().contains("HSL"));
        // Two more runs while still outside must send no new HSL, because only a change of side is
        // reported.
        run();
        run();
        // A duplicate would arrive asynchronously, so the counts are checked only after a fixed
        // wait.
        settle();
        assertEquals(1, count("HSL"));
        assertEquals(1, count("HSE"));
    }

    @Test
    public void anUnreadableRefreshTimeReleasesTheWakeLockAndTheStoredAmberStillResumes() {
        // An empty coordinatesRefreshTime is the unreadable case. The stored amber countdown of
        // 600000 ms, which is 10 minutes, is what the run should still resume.
        prefs.edit().putString("coordinatesRefreshTime", "").putString("millisInFuture", "600000").commit();
        SetAmberActivity.r = null;
        run();
        // Even when the refresh time can't be used, the run must release the wake lock it took and
        // still post the amber tick.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(MainTimerHandler.getSubInstance().hasCallbacks(service.get().getAmberTimerRunnable()));
    }

    @Test
    public void eachStartKeepsOneAmberTickAndAScanThatFailedIsTriedAgain() {
        prefs.edit().putString("millisInFuture", "600000").commit();
        SetAmberActivity.r = null;
        // With no saved fence, a device status of "Connected" and Bluetooth off, the run tries a
        // scan that fails. The scan handle stays null, so the next start tries again.
        new Session(app).setPrefrences("GeolatSaved", "");
        new Session(app).setPrefrences("SpotiPalDeviceStatus", "Connected");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Static state left by other tests is cleared, so this run starts with no scan and no
        // connection.
        UpdateCoordinatesFusedApiService.Companion.setScanningDisposable(null);
        Session.setTordaLioDeviceClickListener(null);
        OrbisRedAlert.bleDeviceConnection = null;
        run();
        // The tick this run posted. The second run must remove it before posting its own, so only
        // one tick is pending.
        Runnable first = service.get().getAmberTimerRunnable();
        assertNotNull(first);
        assertNull(UpdateCoordinatesFusedApiService.Companion.getScanningDisposable());
        run();
        assertFalse(MainTimerHandler.getSubInstance().hasCallbacks(first));
    }

    // ---- helpers ----

    private void run() {
        // Calls onStartCommand again on the same instance, as a repeated alarm start does. Idling
        // then runs what the call posted to the main looper.
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device reports a fix at this latitude; FusedLocation stores it for the next run. */
    private void moveTo(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        // Waits until the app has saved the fix, so the next run reads the new position. The
        // comparison uses String.valueOf, the same format setUp used.
        waitFor(() -> String.valueOf(latitude).equals(prefs.getString("currentLATTITUDE", "")));
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private Notification notificationTitled(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Matched on EXTRA_TITLE. When no notification has that title, the test fails here
            // instead of getting null.
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    private static int count(String type) {
        int n = 0;
        for (String each : signalTypes()) {
            n += each.equals(type) ? 1 : 0;
        }
        return n;
    }

    private static List<String> signalTypes() {
        List<String> types = new ArrayList<>();
        for (Map<String, String> signal : OrbisServer.signals()) {
            types.add(signal.get("message_type"));
        }
        return types;
    }

    /** Gives signals already sent half a second to reach the server. */
    private static void settle() {
        // Unlike waitFor, this always waits the full 500 ms; it is for checks that something did
        // not happen.
        long end = System.nanoTime() + 500_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls up to 250 times at 20 ms intervals, about 5 seconds, idling the main looper each
        // time so posted results are handled. The final assert reports the timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
