/*
 * Drives SetAmberActivity's countdown under Robolectric. Each test seeds a logged-in user with a
 * position and an allowed range of 5 minutes to 12 hours, and turns the hour and minute wheels
 * with simulated drags. It then checks the signals OrbisServer records for start, extend, stop and
 * expiry, along with the call, notification and service each step starts or stops. The countdown
 * lives in the static CounterClass instance, so setUp and tearDown both cancel and clear it. Time
 * is advanced with the main looper's idleFor, while await polls for signals sent off the main
 * thread. The pre-alert tests fire the Stop and Extend actions on the notification the countdown
 * posts.
 */
package com.quameren.activity;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quameren.R;
import com.quameren.Util.CounterClass;
import com.quameren.Util.GlobalConstants;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.AllSignalModel;
import com.quameren.server.OrbisServer;
import com.quameren.services.AmberIntentService;
import com.quameren.services.AmberService;
import com.weigan.loopview.LoopView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.quameren.TestSupport.await;
import static com.quameren.TestSupport.count;
import static com.quameren.TestSupport.signal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The amber timer: start with a time chosen on the wheels (AMST), extend (AMEX), stop (AMSP),
 * expiry (AMEXP, then the red alert), and the stop and extend actions that reach it through
 * NotificationReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SetAmberActivityTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Each getNextStartedActivity call removes the intent it returns, so intents drained here are
     * kept for later searches.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // As the login stores them (the server's template: 5 minutes to 12 hours).
        prefs.edit().putString("STATUS", "1").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("IMEI_NUMBER", "358240051111110")
                .putString("currentLATTITUDE", "51.5072").putString("currentLONGITUDE", "-0.1276")
                .putString("minambertimerhours", "0").putString("minambertimerminutes", "5")
                .putString("maxambertimerhours", "12").putString("maxambertimerminutes", "0").commit();
        clearCountdown();
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
        clearCountdown();
    }

    /** No countdown is left running from an earlier test or for a later one. */
    private static void clearCountdown() {
        // There is no instance until a timer has been started.
        if (CounterClass.getInstance() != null) {
            CounterClass.getInstance().cancel();
            CounterClass.getInstance().clear();
        }
        // Resets the shared formatted time that the tests read through getFormatedTime.
        CounterClass.setFormatedTime();
    }

    @Test
    public void startSendsAmstWithTheChosenTime() throws InterruptedException {
        SetAmberActivity screen = Robolectric.buildActivity(SetAmberActivity.class).setup().get();
        // The wheels are turned to 1 hour and 10 minutes.
        turnTo(screen.findViewById(R.id.loopView_hour), 1);
        turnTo(screen.findViewById(R.id.loopView_mint), 10);
        screen.findViewById(R.id.rl_start).performClick();

        assertEquals(AmberService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01632960123", call.getDataString());
        assertTrue(await(() -> signal("AMST") != null));
        // The interval is in minutes: 1 h and 10 min gives 70.
        assertEquals("70", signal("AMST").get("interval"));
        assertEquals("1", prefs.getString("timerrunning", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s of looper time the display reads 01:09:5x. The last digit is left open because
        // the countdown can start anywhere within its first second.
        assertTrue(countText(screen), countText(screen).matches("01:09:5\\d"));
        assertEquals("Amber timer activated!", notificationText());
    }

    /** Started again (the timer extended), each Amber service lets go of the wake lock it held. */
    @Test
    public void amberServicesStartedAgainReleaseEveryWakeLock() {
        // Two startCommand calls on one service are the restart an extension causes, and each
        // start takes a new wake lock. After destroy, both the first lock and the latest must be
        // released.
        ServiceController<AmberService> service = Robolectric.buildService(AmberService.class).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2).destroy();
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The same check runs for the intent service, which handles two intents before it is
        // destroyed.
        IntentServiceController<AmberIntentService> intentService = Robolectric.buildIntentService(AmberIntentService.class, new Intent()).create().handleIntent();
        first = ShadowPowerManager.getLatestWakeLock();
        intentService.handleIntent().destroy();
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void extendStartsTheChosenTimeAgainAndSendsAmex() throws InterruptedException {
        // With no stored fix, the AMEX below carries an empty lat.
        prefs.edit().remove("currentLATTITUDE").remove("currentLONGITUDE").commit();  // no fix yet
        SetAmberActivity screen = Robolectric.buildActivity(SetAmberActivity.class).setup().get();
        // Only the minute wheel turns, so the hour stays at 0 and the timer is 10 minutes.
        turnTo(screen.findViewById(R.id.loopView_mint), 10);
        screen.findViewById(R.id.rl_start).performClick();
        // Four minutes into ten leaves 00:06:0x.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(CounterClass.getFormatedTime(), CounterClass.getFormatedTime().startsWith("00:06:0"));

        // Extend restarts the whole chosen 10 minutes rather than adding to what is left. Two
        // seconds later the display reads 00:09:5x and the AMEX interval is 10.
        screen.findViewById(R.id.rl_extend).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(countText(screen), countText(screen).matches("00:09:5\\d"));
        assertTrue(await(() -> signal("AMEX") != null));
        assertEquals("10", signal("AMEX").get("interval"));
        assertEquals("", signal("AMEX").get("lat"));
    }

    @Test
    public void stopEndsTheTimerAndSendsAmsp() throws InterruptedException {
        SetAmberActivity screen = Robolectric.buildActivity(SetAmberActivity.class).setup().get();
        // The wheels are not turned, so start uses their opening 5 minutes, which is the AMSP
        // interval reported below.
        screen.findViewById(R.id.rl_start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        screen.findViewById(R.id.rl_stop).performClick();
        // Stop clears the countdown, sets timerrunning to "0", stops AmberService and enables
        // start again.
        assertNull(CounterClass.getFormatedTime());
        assertEquals("0", prefs.getString("timerrunning", ""));
        assertTrue(stoppedServices().contains(AmberService.class.getName()));
        assertTrue(await(() -> signal("AMSP") != null));
        assertEquals("5", signal("AMSP").get("interval"));
        assertTrue(screen.findViewById(R.id.rl_start).isEnabled());
    }

    @Test
    public void expirySendsAmexpAndRaisesTheRedAlert() throws InterruptedException {
        SetAmberActivity screen = Robolectric.buildActivity(SetAmberActivity.class).setup().get();
        screen.findViewById(R.id.rl_start).performClick();
        // Five minutes and 2 seconds runs just past the 5 minute expiry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(2));

        // Expiry opens RedAlertActivity and finishes this screen, with redalert "2" and
        // Triggerfrom "Amber" stored for the alert.
        assertTrue(await(() -> startedScreen(RedAlertActivity.class) != null));
        assertTrue(screen.isFinishing());
        assertEquals("2", prefs.getString("redalert", ""));
        assertEquals("Amber", prefs.getString("Triggerfrom", ""));
        assertEquals("5", signal("AMEXP").get("interval"));
        // Another 5 s, plus time for replies, pass before checking that expiry was signalled
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one AMEXP", 1, count("AMEXP"));
    }

    @Test
    public void preAlertNotificationStopActionStopsTheTimer() throws Exception {
        SetAmberActivity screen = startWithPreAlert();

        // Stop on the pre-alert notification stops AmberIntentService as well as AmberService.
        preAlertAction("Stop").send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CounterClass.getFormatedTime());
        assertEquals("0", prefs.getString("timerrunning", ""));
        List<String> stopped = stoppedServices();
        assertTrue(stopped.toString(), stopped.contains(AmberService.class.getName()));
        assertTrue(stopped.toString(), stopped.contains(AmberIntentService.class.getName()));
        assertTrue(await(() -> signal("AMSP") != null));
        assertTrue(screen.findViewById(R.id.rl_start).isEnabled());
    }

    @Test
    public void preAlertNotificationExtendActionStartsTheTimeAgain() throws Exception {
        startWithPreAlert();

        // Extend from the notification restarts the chosen 5 minutes. Two seconds later the time
        // reads 00:04:5x and the AMEX interval is 5.
        preAlertAction("Extend").send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(CounterClass.getFormatedTime(), CounterClass.getFormatedTime().matches("00:04:5\\d"));
        assertTrue(await(() -> signal("AMEX") != null));
        assertEquals("5", signal("AMEX").get("interval"));
    }

    @Test
    public void aTimeBelowTheMinimumKeepsItsMessage() throws InterruptedException {
        SetAmberActivity screen = Robolectric.buildActivity(SetAmberActivity.class).setup().get();
        // Minute item 0 with the hour at 0 is below the stored 5 minute minimum.
        turnTo(screen.findViewById(R.id.loopView_mint), 0);
        screen.findViewById(R.id.rl_start).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Amber timer must not be less than 5 minutes",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(CounterClass.getFormatedTime());
        assertNull(shadowOf(app).getNextStartedService());
        // Leaves time for an AMST to be recorded, had one been sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(signal("AMST"));
    }

    @Test
    public void offlineTheStartGoesBySmsWithItsChecksumAndTheStopIsQueuedWithItsPosition() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs.edit().putString("sms", "1").commit();
        SetAmberActivity screen = Robolectric.buildActivity(SetAmberActivity.class).setup().get();
        screen.findViewById(R.id.rl_start).performClick();
        // The static sSmsMessage holds the SMS frame that was built.
        String frame = DashboardActivity.sSmsMessage;
        assertTrue(frame, frame.startsWith("PRT,") && frame.contains(",AMST,51.5072,-0.1276,"));
        // The checksum is recomputed here as the 32-digit lowercase hex MD5 of everything before
        // the last comma. %032x keeps the leading zeros that BigInteger's value would drop.
        String record = frame.substring(0, frame.lastIndexOf(','));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(record.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), frame.substring(frame.lastIndexOf(',') + 1));

        // SMS is turned off before the stop, so the AMSP goes to the database queue with the
        // stored position.
        prefs.edit().putString("sms", "0").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.rl_stop).performClick();
        List<AllSignalModel> queued = new DatabaseHelper(app).getAllSignals();
        // The AMSP is the first row the queue returns.
        assertEquals("AMSP", queued.get(0).getMessageType());
        assertEquals("51.5072", queued.get(0).getCurrentLat());
        assertEquals("-0.1276", queued.get(0).getCurrentLng());
    }

    @Test
    public void aSavedTimeOpensWithoutServerLimits() {
        // With no server minimum stored, a saved 10 opens the minute wheel at item 5.
        prefs.edit().remove("minambertimerhours").remove("minambertimerminutes").putInt("select_min_preferences", 10).commit();
        SetAmberActivity screen = Robolectric.buildActivity(SetAmberActivity.class).setup().get();
        assertEquals(5, ((LoopView) screen.findViewById(R.id.loopView_mint)).getSelectedItem());
    }

    /** Starts 5 minutes with the login's 2 minute pre-alert and runs the clock to it. */
    private SetAmberActivity startWithPreAlert() {
        // A 2 min 0 s pre-alert before the end of a 5 minute timer fires at 3 min, so the clock
        // runs 3 min 1 s to pass it.
        prefs.edit().putString("AmberTimerPreAlertMinutes", "2").putString("AmberTimerPreAlertSecond", "0").commit();
        SetAmberActivity screen = Robolectric.buildActivity(SetAmberActivity.class).setup().get();
        screen.findViewById(R.id.rl_start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3).plusSeconds(1));
        return screen;
    }

    private PendingIntent preAlertAction(String title) {
        // The pre-alert notification uses id 1 and the title Amber Alert. The action whose title
        // matches is returned, and a missing one fails the test.
        Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Amber Alert", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        for (Notification.Action action : alert.actions) {
            if (action.title.toString().equals(title)) {
                return action.actionIntent;
            }
        }
        throw new AssertionError("no " + title + " action");
    }

    /** Drags the wheel, as a finger does, until the item is in the middle, then lifts. */
    private static void turnTo(LoopView wheel, int item) {
        // A down event starts the drag, and the moves that follow shift y from there.
        float y = 1000;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        // Dragging up brings later items to the middle.
        float step = wheel.getSelectedItem() < item ? -4 : 4;
        // Moves 4 px at a time, checking the middle item after each move, for at most 5000 moves.
        // The assertion after the lift catches a wheel that never got there or settled elsewhere
        // on release.
        for (int i = 0; i < 5000 && wheel.getSelectedItem() != item; i++) {
            y += step;
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, y, 0));
        assertEquals(item, wheel.getSelectedItem());
    }

    private static String countText(SetAmberActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_count)).getText().toString();
    }

    private List<String> stoppedServices() {
        List<String> stopped = new ArrayList<>();
        // Drains every stopped service, since each getNextStoppedService call removes the one it
        // returns.
        for (Intent service; (service = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(service.getComponent().getClassName());
        }
        return stopped;
    }

    private Intent startedScreen(Class<?> screen) {
        // New started intents are drained into the field, then every intent kept so far is
        // searched. An intent drained by an earlier call is still found this way.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        for (Intent intent : started) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    private String notificationText() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // A missing notification fails the test here rather than returning null.
        assertNotNull(notification);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
