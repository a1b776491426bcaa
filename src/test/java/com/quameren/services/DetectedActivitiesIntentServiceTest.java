/*
 * Tests activity-based location updates. BackgroundDetectedActivitiesService is started, and
 * activity recognition results are then delivered as broadcasts. deliver takes the service start
 * that each result causes and runs DetectedActivitiesIntentService with it. The dashboard label is
 * captured through a Session listener into shownTimes, and PUD signals are read back from the
 * local server. The seeded gpsFrequencyUpdateTime of 15 minutes and a last-PUD time set 20 or 5
 * minutes back decide whether an update is due.
 */
package com.quameren.services;

import static com.quameren.TestSupport.idle;
import static com.quameren.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Activity-based location updates (gpsposcriteria "4"): BackgroundDetectedActivitiesService asks
 * the activity recognition stand-in for results, which go to DetectedActivitiesIntentService; it
 * updates the dashboard's "last updated" time and sends a PUD once gpsFrequencyUpdateTime minutes
 * have passed since the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectedActivitiesIntentServiceTest {

    private Application app;
    private Session session;
    /**
     * Synchronized because waitFor polls it on the test thread while the service can add to it
     * from another thread.
     */
    private final List<String> shownTimes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("number", OrbisServer.DEMO_NUMBER).putString("IMEI_NUMBER", "test-device")
                .putString("gpsposcriteria", "4").putString("gpsFrequencyUpdateTime", "15")
                .putString("currentLATTITUDE", "51.5074").putString("currentLONGITUDE", "-0.1278").commit();
        session = new Session(app);
        // The dashboard's label listener.
        Session.setUpdateRecognizationListner(shownTimes::add);
        // Started before each test so the recognition request exists before deliver sends a
        // result.
        Robolectric.buildService(BackgroundDetectedActivitiesService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
        Session.setUpdateRecognizationListner(null);
    }

    @Test
    public void walkingAfterTheIntervalSendsAnUpdate() {
        // oldPudTime is in epoch seconds. Twenty minutes back is past the 15-minute interval, so a
        // walking result should send a PUD.
        String lastPud = String.valueOf(new Date().getTime() / 1000 - 20 * 60);
        session.setPrefrences("oldPudTime", lastPud);

        deliver(new DetectedActivity(DetectedActivity.WALKING, 80));

        waitFor(() -> signalTypes().contains("PUD"));
        // The label counts whole minutes since oldPudTime and is computed before the PUD replaces
        // it: 1200 s / 60 = 20.
        assertEquals("20 minute(s) ago", session.getPrefrences("TimeDashBoard", ""));
        assertTrue(shownTimes.contains("20 minute(s) ago"));
        // After sending, oldPudTime moves to the new send time.
        assertNotEquals(lastPud, session.getPrefrences("oldPudTime", ""));
    }

    @Test
    public void noUpdateBeforeTheIntervalOrWhenUnsure() throws Exception {
        // Unsure first: that run reads oldPudTime only for the label, so the next value can be set
        // as soon as the label shows.
        session.setPrefrences("oldPudTime", String.valueOf(new Date().getTime() / 1000 - 20 * 60));
        // STILL at confidence 30 is the unsure case: no PUD even though 20 minutes have passed,
        // but the label is still updated.
        deliver(new DetectedActivity(DetectedActivity.STILL, 30));
        // Waiting for the label ensures the first run has read oldPudTime before it is overwritten
        // below.
        waitFor(() -> shownTimes.contains("20 minute(s) ago"));
        session.setPrefrences("oldPudTime", String.valueOf(new Date().getTime() / 1000 - 5 * 60));
        // Walking is a sure result, but 5 minutes is under the 15-minute interval, so again no PUD
        // is sent.
        deliver(new DetectedActivity(DetectedActivity.WALKING, 80));
        waitFor(() -> shownTimes.contains("5 minute(s) ago"));

        // A short grace period, so that a PUD sent late would still show up in the check below.
        Thread.sleep(300);
        assertTrue(signalTypes().isEmpty());
    }

    /**
     * A result as Play services sends it; the stand-in passes it to the registered PendingIntent,
     * whose service is then run.
     */
    private void deliver(DetectedActivity activity) {
        ActivityRecognitionResult result = new ActivityRecognitionResult(Collections.singletonList(activity),
                System.currentTimeMillis(), 0);
        app.sendBroadcast(new Intent("com.google.android.gms.location.ACTIVITY_RECOGNITION_RESULT")
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result));
        idle();
        // Under Robolectric the PendingIntent only records a service start. The test checks that
        // it names DetectedActivitiesIntentService and then runs that service itself with the same
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(DetectedActivitiesIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DetectedActivitiesIntentService.class, started).create().startCommand(0, 1);
    }

    /**
     * The message_type of each signal the server has received.
     */
    private static List<String> signalTypes() {
        List<String> types = new ArrayList<>();
        for (Map<String, String> signal : OrbisServer.signals()) {
            types.add(signal.get("message_type"));
        }
        return types;
    }
}
