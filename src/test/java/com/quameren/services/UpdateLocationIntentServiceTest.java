/*
 * Drives UpdateLocationIntentService against a local OrbisServer along four paths. A simulated GPS
 * fix is stored, then posted by the run that the re-armed alarm starts. A run with gpsposcriteria
 * "4" stays in the foreground without holding a wake lock. Offline, the stored fix is queued in
 * DatabaseHelper's table, or texted when "sms" is "1". setUp starts the server and seeds the
 * preferences a login leaves. tearDown stops the server and clears the Session SMS callback, so no
 * test inherits another's.
 */
package com.quameren.services;

import static com.quameren.TestSupport.idle;
import static com.quameren.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.AllSignalModel;
import com.quameren.networking.LocationReceiver;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.Map;

/**
 * The periodic location update: the alarm starts UpdateLocationIntentService, which asks for a
 * fix (FusedLocation, through Android's LocationManager) and sends the stored one: to the server
 * when online, into the offline queue when not, or by SMS when "sms" is "1".
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateLocationIntentServiceTest {

    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server listens on the port of the app's base_url, so the app's requests reach it.
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        preferences = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // As a login leaves them, before any fix.
        preferences.edit().putString("STATUS", "1").putString("gpsposcriteria", "3")
                .putString("number", OrbisServer.DEMO_NUMBER).putString("REF_ID", "1001")
                .putString("L_INDEX", "501").putString("IMEI_NUMBER", "test-device")
                .putString("currentLATTITUDE", "0.0").putString("currentLONGITUDE", "0.0").commit();
        // The permissions and the enabled GPS provider let FusedLocation register with the
        // LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
        Session.setSMSCallBack(null);
    }

    @Test
    public void alarmSendsTheFixToTheServer() {
        startService(new Intent(app, UpdateLocationIntentService.class));
        // FusedLocation is listening now: the fix comes from the LocationManager.
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The fix is delivered on the main looper, so the latitude is stored only after this idle.
        idle();
        assertEquals("51.5074", preferences.getString("currentLATTITUDE", ""));

        // The run re-armed its alarm; when it fires, the next run sends the stored fix.
        fireNextAlarm();
        // The upload finishes asynchronously, so this waits for the latest "location" signal to
        // carry the new latitude rather than accepting an earlier one.
        waitFor(() -> lastLocation() != null && "51.5074".equals(lastLocation().get("lat")));
        Map<String, String> update = lastLocation();
        assertEquals("-0.1278", update.get("lng"));
        assertEquals("PUD", update.get("message_type"));
        assertEquals("501", update.get("l_index"));
        // "locationupdate" is written only after the send has run.
        waitFor(() -> !preferences.getString("locationupdate", "").isEmpty());
    }

    @Test
    public void aRunThatSendsNothingIsInTheForegroundAndLetsTheDeviceSleep() {
        // This value gives a run that sends nothing; the test checks that the service still went
        // foreground and let go of its wake lock.
        preferences.edit().putString("gpsposcriteria", "4").commit();
        UpdateLocationIntentService service = Robolectric.buildService(UpdateLocationIntentService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Fails on null if no wake lock was ever acquired; the lock must already be released when
        // startCommand returns.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void offlineUpdateIsQueued() {
        // The offline path sends the stored coordinates, so they are seeded here instead of
        // simulating a fix.
        preferences.edit().putString("currentLATTITUDE", "51.5074").putString("currentLONGITUDE", "-0.1278").commit();
        goOffline();

        startService(new Intent(app, UpdateLocationIntentService.class));

        // No waitFor: the row must already be queued when startCommand returns.
        List<AllSignalModel> queued = new DatabaseHelper(app).getAllSignals();
        assertEquals(1, queued.size());
        assertEquals("PUD", queued.get(0).getMessageType());
        assertEquals("51.5074", queued.get(0).getCurrentLat());
        assertEquals("-0.1278", queued.get(0).getCurrentLng());
        assertFalse(preferences.getString("locationupdate", "").isEmpty());
        // Queuing replaces the upload, so the server records nothing.
        assertTrue(OrbisServer.signals().isEmpty());
    }

    @Test
    public void offlineUpdateIsTextedWhenSmsIsOn() {
        preferences.edit().putString("currentLATTITUDE", "51.5074").putString("currentLONGITUDE", "-0.1278")
                .putString("sms", "1").commit();
        // After a restart LocationReceiver is the app's SMS sender.
        new LocationReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        goOffline();

        startService(new Intent(app, UpdateLocationIntentService.class));

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertNotNull(sms);
        assertEquals("07700900123", sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().startsWith("PRT,"));
        // The fields are comma-separated, with message type, latitude and longitude next to each
        // other in that order.
        assertTrue(sms.getText(), sms.getText().contains(",PUD,51.5074,-0.1278,"));
        // A texted update is not also queued.
        assertTrue(new DatabaseHelper(app).getAllSignals().isEmpty());
    }

    private void startService(Intent intent) {
        // Runs onCreate and then one start command with flags 0 and startId 1.
        Robolectric.buildService(UpdateLocationIntentService.class, intent).create().startCommand(0, 1);
    }

    private void fireNextAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("an alarm is armed", alarm);
        alarms.fireAlarm(alarm);
        // The alarm only records the started intent; the service is run here through the same
        // helper.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateLocationIntentService.class.getName(), started.getComponent().getClassName());
        startService(started);
    }

    private void goOffline() {
        // A disconnected Wi-Fi network as the active network makes the service treat the device as
        // offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Returns the most recently recorded "location" signal, or null if there is none yet.
     */
    private static Map<String, String> lastLocation() {
        Map<String, String> last = null;
        for (Map<String, String> signal : OrbisServer.signals()) {
            if ("location".equals(signal.get("endpoint"))) {
                last = signal;
            }
        }
        return last;
    }
}
