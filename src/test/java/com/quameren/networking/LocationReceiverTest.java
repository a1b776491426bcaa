/*
 * Robolectric tests cover LocationReceiver's handling of boot and shutdown and its SMS failure
 * callback, against a local OrbisServer. setUp stores a logged-in user with a refresh time of 60.
 * tearDown stops the server, clears the static Session callbacks and cancels the CounterClass
 * singleton, so that none of these outlive a test. On boot the receiver waits for one GPS fix, and
 * a second later there is an alarm for the coordinates service, a pending OrbisJobService job and
 * a PWON signal. A failed SMS is queued in DatabaseHelper. Shutdown stops a running amber timer,
 * clears millisInFuture and sends AMSP only when the timer was running.
 */
package com.quameren.networking;

import static com.quameren.TestSupport.idle;
import static com.quameren.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.quameren.R;
import com.quameren.Util.CounterClass;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.activity.DashboardActivity;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.AllSignalModel;
import com.quameren.server.OrbisServer;
import com.quameren.services.OrbisJobService;
import com.quameren.services.UpdateCoordinatesFusedApiService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Boot and shutdown (LocationReceiver, declared for BOOT_COMPLETED and ACTION_SHUTDOWN).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest {

    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        preferences = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString("STATUS", "1").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("REF_ID", "1001").putString("L_INDEX", "501").putString("IMEI_NUMBER", "test-device")
                .putString("coordinatesRefreshTime", "60").commit();
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
        Session.setSMSCallBack(null);
        Session.setOnUpdateOnlineText(null);
        if (CounterClass.getInstance() != null) {
            CounterClass.getInstance().cancel();
            CounterClass.getInstance().clear();
        }
        CounterClass.setFormatedTime();
    }

    @Test
    public void bootStartsTheServicesAgainAndSendsPwon() {
        // With fine location granted, the receiver can register for GPS updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The receiver follows the position until its first fix, then stops.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // A single fix is enough for the receiver to remove its listener.
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        idle();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals("true", preferences.getString("Reboot", ""));
        assertEquals("PWON", preferences.getString("Triggerfrom", ""));

        // One second later: the coordinates service's alarm, the job, and PWON.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The alarm's PendingIntent is checked to target UpdateCoordinatesFusedApiService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(UpdateCoordinatesFusedApiService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // get(0) needs at least one pending job; the job must belong to OrbisJobService.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(OrbisJobService.class.getName(), job.getService().getClassName());
        // PWON reaches the server over the network off the main thread, so the test polls for it.
        waitFor(() -> signalTypes().contains("PWON"));
    }

    @Test
    public void smsFailedWithTheRadioOffIsQueuedAndTheDashboardToldOffline() {
        LocationReceiver receiver = new LocationReceiver();
        // The same instance first handles boot, then receives the SMS callback.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        boolean[] told = {false};
        Session.setOnUpdateOnlineText(() -> told[0] = true);
        // The message and the current coordinates are read from these static fields when the
        // failed SMS is queued; the queued row's latitude is checked against 51.5072.
        DashboardActivity.sSmsMessage = "PRT,test";
        UpdateLocationSignal.currentLat = "51.5072";
        UpdateLocationSignal.currentLong = "-0.1276";
        receiver.updateSmsCallBack("PUD");
        // An ordered broadcast carries RESULT_ERROR_RADIO_OFF as its result code, in the way a
        // failed send report would.
        app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
        idle();
        List<AllSignalModel> queued = new DatabaseHelper(app).getAllSignals();
        assertEquals(1, queued.size());
        assertEquals("51.5072", queued.get(0).getCurrentLat());
        assertTrue(told[0]);
    }

    @Test
    public void shutdownStopsTheRunningAmberTimer() {
        // The stored settings match the timer started below: 600000 ms in the future, ticking
        // every 1000 ms.
        preferences.edit().putString("millisInFuture", "600000").putString("countDownInterval", "1000").commit();
        CounterClass.initInstance(600000, 1000).start();
        // Idling lets the timer's first tick set the formatted time.
        idle();
        assertNotNull(CounterClass.getFormatedTime());

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();

        assertNull(CounterClass.getFormatedTime());
        // After shutdown the stored value is an empty string, not removed: the null default would
        // show removal.
        assertEquals("", preferences.getString("millisInFuture", null));
        waitFor(() -> signalTypes().contains("AMSP"));
    }

    @Test
    public void shutdownWithoutAmberSendsNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertEquals("", preferences.getString("millisInFuture", null));
        // Checked right after idle, since nothing is expected to be sent.
        assertTrue(OrbisServer.signals().isEmpty());
    }

    /**
     * Collects message_type only from requests on the "signal" endpoint and skips requests to
     * other endpoints.
     */
    private static List<String> signalTypes() {
        List<String> types = new ArrayList<>();
        for (Map<String, String> signal : OrbisServer.signals()) {
            if ("signal".equals(signal.get("endpoint"))) {
                types.add(signal.get("message_type"));
            }
        }
        return types;
    }
}
