/*
 * Drives FallMoveDetectActivity the way a user and the device would, against a local OrbisServer
 * started on the port of the app's base_url. setUp seeds the preferences of a logged-in session
 * and adds a shadow accelerometer, and shake sends readings from it to registered listeners.
 * Switches and wheels are worked by touch events through toggle and turnTo, and the main looper's
 * clock is advanced to run the countdown. The tests then check preferences, started and stopped
 * services and activities, SMS, and the signals the server recorded. The countdown is the shared
 * SecondCounterClass singleton, so clearCountdown runs before and after every test.
 */
package com.quameren.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.AllSignalModel;
import com.quameren.notifications.SecondCounterClass;
import com.quameren.server.OrbisServer;
import com.quameren.services.FallDetectService;
import com.quameren.services.NoMovementService;
import com.weigan.loopview.LoopView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.quameren.TestSupport.await;
import static com.quameren.TestSupport.count;
import static com.quameren.TestSupport.signal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fall and no-movement detection: the fall switch and sensitivity run FallDetectService, which
 * raises the red alert on a fall; the no-movement time chosen on the wheels counts down (reset by
 * NoMovementService on movement) to the MAND signal, unless switched off in time.
 */
@RunWith(RobolectricTestRunner.class)
public class FallMoveDetectActivityTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Sensor manager of the Robolectric application and the one shadow accelerometer added to it;
     * shake sends readings to every listener registered on this manager.
     */
    private SensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // ShadowSensor.newInstance makes a sensor object, and addSensor registers it so the app's
        // getDefaultSensor for the accelerometer type finds it.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // As the login stores them (the server's template: 5 to 60 minutes).
        prefs.edit().putString("STATUS", "1").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("IMEI_NUMBER", "358240051111110")
                .putString("currentLATTITUDE", "51.5072").putString("currentLONGITUDE", "-0.1276")
                .putString("minmandowntimerminutes", "5").putString("maxmandowntimerminutes", "60").commit();
        clearCountdown();
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
        clearCountdown();
    }

    /** No countdown is left running from an earlier test or for a later one. */
    private static void clearCountdown() {
        // The singleton may not exist yet, so it is cancelled and cleared only when present.
        if (SecondCounterClass.getInstance() != null) {
            SecondCounterClass.getInstance().cancel();
            SecondCounterClass.getInstance().clear();
        }
        SecondCounterClass.setFFormatedTime();
    }

    @Test
    public void fallSwitchAndSensitivityRunFallDetectionWhichRaisesTheRedAlert() {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // shown before the test touches them.
        FallMoveDetectActivity screen = Robolectric.buildActivity(FallMoveDetectActivity.class).setup().get();
        toggle(screen.findViewById(R.id.btn_fallDetect));
        ((Spinner) screen.findViewById(R.id.sp_fall_status)).setSelection(3);
        // The spinner reports a new selection through a posted callback, so the looper must run
        // before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ON", ((TextView) screen.findViewById(R.id.tv_fall1)).getText().toString());
        assertEquals("1", prefs.getString("fallDetected", ""));
        assertEquals("Activated", prefs.getString("FallDetection", ""));
        assertEquals("4", prefs.getString("FallDetectSenstivityApi", ""));
        // startedServices drains Robolectric's queue of started service intents, so a second call
        // would see only starts made after the first.
        assertTrue(startedServices().contains(FallDetectService.class.getName()));

        // The service, as Android runs it: a free fall, then an impact.
        Robolectric.buildService(FallDetectService.class).create().startCommand(0, 1);
        // The first reading has magnitude 1 m/s², the second √(30² + 20²) = √1300 ≈ 36.1 m/s².
        shake(0f, 0f, 1f);
        shake(0f, 30f, 20f);
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(RedAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("FDA", prefs.getString("Triggerfrom", ""));
        assertEquals("2", prefs.getString("redalert", ""));
    }

    @Test
    public void noMovementCountsDownToMand() throws InterruptedException {
        prefs.edit().remove("currentLATTITUDE").remove("currentLONGITUDE").commit();  // no fix yet
        FallMoveDetectActivity screen = startNoMovement(5, 30);
        assertTrue(startedServices().contains(NoMovementService.class.getName()));
        assertEquals("1", prefs.getString("falltimerrunning", ""));
        // After 2 of the chosen 330 seconds the display should show about 00:05:28; the pattern
        // accepts any 00:05:2x to allow for timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(countText(screen), countText(screen).matches("00:05:2\\d"));

        // 30 + 5 × 60 = 330 seconds, the full 5:30 chosen above, so the countdown reaches zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30 + 5 * 60));
        // The signal goes to the server over a real connection, not through the paused looper, so
        // the test polls with await.
        assertTrue(await(() -> signal("MAND") != null));
        // The interval carries only the whole minutes: 5 minutes 30 seconds is sent as "5".
        assertEquals("5", signal("MAND").get("interval"));
        // With the fix removed at the start of the test, the latitude goes out as a single space.
        assertEquals(" ", signal("MAND").get("lat"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Man down activated!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Three more seconds on the clock let the call that follows the notification start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01632960123", call.getDataString());
        // After firing, the countdown is running again from five minutes.
        assertTrue("the countdown starts again", SecondCounterClass.getFFormatedTime().startsWith("00:05:"));
        // The real sleep gives a second request time to reach the server, so the count below would
        // see a repeated MAND.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one MAND", 1, count("MAND"));
    }

    @Test
    public void offlineMandGoesBySmsToTheSetNumberWithItsOwnChecksum() {
        prefs.edit().putString("sms", "1").putString("redalertsmsnumber", "07700900555").commit();
        // With no active network the app finds itself offline and sends the MAND by SMS instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // lastTime is static, so this value sits on the activity class before the screen is built.
        FallMoveDetectActivity.lastTime = 235959;  // the last MAND went just before midnight
        FallMoveDetectActivity screen = startNoMovement(5, 0);
        // 5 × 60 + 1 = 301 seconds, one past the five-minute countdown chosen with zero seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5 * 60 + 1));

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("07700900555", sms.getDestinationAddress());
        String text = sms.getText();
        // The text carries the IMEI and number seeded in setUp, the type, then the latitude and
        // longitude from the preferences, all comma separated.
        assertTrue(text, text.contains(",358240051111110," + OrbisServer.DEMO_NUMBER + ",MAND,51.5072,-0.1276,"));
        // Everything before the last comma is hashed with the screen's own md5, and the result
        // must equal the field after that comma.
        int cut = text.lastIndexOf(',');
        assertEquals(screen.md5(text.substring(0, cut)), text.substring(cut + 1));

        // The SMS finds no service: the MAND waits in the offline queue with its position.
        app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        boolean queued = false;
        // A fresh helper reads the same app database; |= keeps the flag set once any matching row
        // is seen.
        for (AllSignalModel row : new DatabaseHelper(app).getAllSignals()) {
            queued |= "MAND".equals(row.getMessageType()) && "51.5072".equals(row.getCurrentLat());
        }
        assertTrue("the MAND waits in the offline queue", queued);
    }

    @Test
    public void aMandTheServerNeverGetsIsQueued() throws InterruptedException {
        // With the server stopped before the countdown starts, the MAND request cannot be
        // delivered.
        OrbisServer.stop();
        startNoMovement(5, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5 * 60 + 1));

        // The row appears only after the failed request, so the database is polled until a MAND
        // row shows up or await gives up.
        assertTrue("the MAND waits in the offline queue", await(() -> {
            boolean queued = false;
            for (AllSignalModel row : new DatabaseHelper(app).getAllSignals()) {
                queued |= "MAND".equals(row.getMessageType());
            }
            return queued;
        }));
    }

    @Test
    public void movementStartsTheCountdownAgain() throws InterruptedException {
        startNoMovement(5, 0);
        // As in the fall test, the service is run by hand so it hears the accelerometer.
        Robolectric.buildService(NoMovementService.class).create().startCommand(0, 1);
        // Four of the five minutes pass, leaving one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));

        // A reading of magnitude √(15² + 12²) = √369 ≈ 19.2 m/s² counts as movement and sets the
        // countdown back to 00:05:00.
        shake(0f, 15f, 12f);
        assertTrue(SecondCounterClass.getFFormatedTime(), SecondCounterClass.getFFormatedTime().startsWith("00:05:00"));
        // Seven minutes have passed since the start but only three since the reset, so no MAND is
        // due yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(signal("MAND"));
    }

    @Test
    public void switchingOffInTimeCancelsTheCountdown() throws InterruptedException {
        FallMoveDetectActivity screen = startNoMovement(5, 0);
        // Two minutes in, three remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        // The same switch that started no-movement switches it off.
        toggle(screen.findViewById(R.id.btn_fall_move));
        assertNull(SecondCounterClass.getFFormatedTime());
        assertEquals("0", prefs.getString("falltimerrunning", ""));
        assertEquals("Deactivated", prefs.getString("MoveDetection", ""));
        assertTrue(stoppedServices().contains(NoMovementService.class.getName()));
        // Five more minutes pass the moment the first countdown would have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(signal("MAND"));
    }

    @Test
    public void aTimeBelowTheMinimumKeepsItsMessage() {
        // 4 minutes 59 seconds is one second under the 5-minute minimum seeded in setUp.
        FallMoveDetectActivity screen = startNoMovement(4, 59);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please select at least 5 minutes",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No countdown was started, and the switch label below stays OFF.
        assertNull(SecondCounterClass.getFFormatedTime());
        assertEquals("OFF", ((TextView) screen.findViewById(R.id.tv_mov1)).getText().toString());
    }

    /** Chooses the time on the wheels, switches no-movement on and lets the app off battery optimisation when asked. */
    private FallMoveDetectActivity startNoMovement(int minutes, int seconds) {
        FallMoveDetectActivity screen = Robolectric.buildActivity(FallMoveDetectActivity.class).setup().get();
        turnTo(screen.findViewById(R.id.fall_minloopView), minutes);
        turnTo(screen.findViewById(R.id.fall_loopViewsec), seconds);
        toggle(screen.findViewById(R.id.btn_fall_move));

        // Switching no-movement on first asks to be let off battery optimisation; the test reads
        // that request and answers it.
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        // Clears the recorded activity starts so later checks of getNextStartedActivity see only
        // what follows.
        shadowOf(app).clearNextStartedActivities();
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The power manager now reports the app as exempt, and RESULT_OK is delivered to the
        // activity as the answer to the request read above.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
        return screen;
    }

    /** A finger on the switch: the app acts only on a real touch. */
    private static void toggle(View view) {
        // Down and up at (5, 5), inside the view, with the looper run afterwards because a view
        // posts its click when the finger lifts.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the wheel, as a finger does, until the item is in the middle, then lifts. */
    private static void turnTo(LoopView wheel, int item) {
        float y = 1000;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        // Dragging up brings later items to the middle.
        float step = wheel.getSelectedItem() < item ? -4 : 4;
        // At most 5000 moves of 4 pixels each; if the item is still not centred, the assertion
        // after the lift fails.
        for (int i = 0; i < 5000 && wheel.getSelectedItem() != item; i++) {
            y += step;
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, y, 0));
        assertEquals(item, wheel.getSelectedItem());
    }

    private void shake(float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String countText(FallMoveDetectActivity screen) {
        // Text of the countdown display on the screen.
        return ((TextView) screen.findViewById(R.id.tv_count)).getText().toString();
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Takes intents off the queue until it is empty, so the list holds every service started
        // since the last drain.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(service.getComponent().getClassName());
        }
        return names;
    }

    private List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        // Same drain for stopped services.
        for (Intent service; (service = shadowOf(app).getNextStoppedService()) != null; ) {
            names.add(service.getComponent().getClassName());
        }
        return names;
    }
}
