/*
 * Drives RedAlertActivity under Robolectric with GPS enabled, a stored position and a logged-in
 * user, against an in-process OrbisServer restarted for each test. Online, creating the screen
 * dials and sends EMG, and a 3 s hold on the cancel button sends EMGUC. Offline, the signal goes
 * either as an SMS frame ending in an MD5 checksum or as a row in the database queue.
 * TestSupport.await and signal poll the server's recorded signals, because sends finish off the
 * main thread. A last test schedules a notification through the alarm manager and checks it posts
 * once the delay passes.
 */
package com.quameren.activity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.AllSignalModel;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import static com.quameren.TestSupport.await;
import static com.quameren.TestSupport.signal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The red alert screen: it raises the alert (EMG to the server, or offline an SMS or a queued
 * row), places the call, and a 3 s hold cancels it (EMGUC) and goes home.
 */
@RunWith(RobolectricTestRunner.class)
public class RedAlertActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        // GPS is reported enabled, so the screen sees a working location provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // The stored position is what EMG and EMGUC carry, as lat in the server signal and in the
        // SMS frame.
        prefs.edit().putString("STATUS", "1").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("IMEI_NUMBER", "358240051111110").putString("redalert", "2")
                .putString("Triggerfrom", "RedAlert")
                .putString("currentLATTITUDE", "51.5072").putString("currentLONGITUDE", "-0.1276").commit();
        // As at launch: no red alert screen has sent a start signal yet.
        OrbisActivity.red = true;
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
        // Auto-scheduling is a static shadow setting, so it is turned off after the notification
        // test turns it on.
        ShadowAlarmManager.setAutoSchedule(false);
    }

    @Test
    public void raiseSendsEmgAndPlacesTheCall() throws InterruptedException {
        Robolectric.buildActivity(RedAlertActivity.class).setup();

        // The first activity the screen starts is the call.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01632960000", call.getDataString());
        // redalert turns "1" only once the server's reply to the EMG has been handled.
        assertTrue("the server acknowledged the alert", await(() -> "1".equals(prefs.getString("redalert", ""))));
        Map<String, String> emg = signal("EMG");
        assertEquals(OrbisServer.DEMO_NUMBER, emg.get("number"));
        assertEquals("51.5072", emg.get("lat"));
        // The server's state JSON records the alert under the title Red alert.
        assertTrue(OrbisServer.stateJson().contains("\"message_title\":\"Red alert\""));
        // The notification with id 1 carries the activated text here. After a cancel, the same id
        // carries the deactivated text.
        assertEquals("Red alert activated!", notificationText(1));
    }

    @Test
    public void onlyAThreeSecondHoldCancelsAndGoesHome() throws InterruptedException {
        RedAlertActivity screen = Robolectric.buildActivity(RedAlertActivity.class).setup().get();
        // The EMG must reach the server before the cancel. Clearing the started activities drops
        // the call, so the check below sees only what the cancel opens.
        assertTrue(await(() -> signal("EMG") != null));
        shadowOf(app).clearNextStartedActivities();
        View cancel = screen.findViewById(R.id.rl_deactive_button);

        // Case one: press, wait 2 s, release. The early release must reset the hold, so the
        // following 3 s pass with no cancel.
        touch(cancel, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        touch(cancel, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("a short press does not cancel", screen.isFinishing());
        // Case two: ACTION_CANCEL ends the gesture just as an early release does.
        touch(cancel, MotionEvent.ACTION_DOWN);
        touch(cancel, MotionEvent.ACTION_CANCEL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("a cancelled gesture does not cancel", screen.isFinishing());
        assertNull(signal("EMGUC"));

        // Case three: a press held for 3 s with no release finishes the screen, opens
        // TabHostActivity and sets redalertActivated to "0".
        touch(cancel, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
        assertEquals(TabHostActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", prefs.getString("redalertActivated", ""));
        assertTrue(await(() -> signal("EMGUC") != null));
        assertEquals("Red alert deactivated!", notificationText(1));
        // Leaves time for the server's reply to EMGUC to arrive and its callbacks to run. That
        // reply sets redalert back to "2".
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the server's reply leaves the next alert to start", "2", prefs.getString("redalert", ""));
    }

    @Test
    public void offlineTheAlertGoesBySmsWhenSmsIsOn() {
        prefs.edit().putString("sms", "1").commit();
        goOffline();
        // Home is open: its dashboard sends the app's SMS.
        Robolectric.buildActivity(TabHostActivity.class).setup();
        // After idling, the dashboard's send has run. The SMS carries the alert, and no signal
        // reaches the server.
        Robolectric.buildActivity(RedAlertActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("07700900123", sms.getDestinationAddress());
        // The frame opens with PRT and then holds the IMEI, number, message type and position in
        // that order.
        assertTrue(sms.getText(), sms.getText().startsWith("PRT,"));
        assertTrue(sms.getText(), sms.getText().contains(",358240051111110," + OrbisServer.DEMO_NUMBER + ",EMG,51.5072,-0.1276,"));
        assertTrue(OrbisServer.signals().isEmpty());
    }

    @Test
    public void offlineTheCancelSmsCarriesItsOwnChecksum() {
        prefs.edit().putString("sms", "1").commit();
        goOffline();
        Robolectric.buildActivity(TabHostActivity.class).setup();
        RedAlertActivity screen = Robolectric.buildActivity(RedAlertActivity.class).setup().get();
        touch(screen.findViewById(R.id.rl_deactive_button), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        String text = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        assertTrue(text, text.contains(",358240051111110," + OrbisServer.DEMO_NUMBER + ",EMGUC,51.5072,-0.1276,"));
        // The last comma splits the frame: the screen's md5 of everything before it must equal the
        // text after it.
        int cut = text.lastIndexOf(',');
        assertEquals(screen.md5(text.substring(0, cut)), text.substring(cut + 1));
    }

    @Test
    public void offlineWithoutSmsTheAlertIsQueued() {
        // With SMS off, the alert is stored instead of sent. When redalertnumber is set, it is the
        // number dialled.
        prefs.edit().putString("sms", "0").putString("redalertnumber", "01632960555").commit();
        goOffline();
        Robolectric.buildActivity(RedAlertActivity.class).setup();

        boolean queued = false;
        // Any queued EMG row for the demo number at the stored latitude satisfies the check.
        for (AllSignalModel row : new DatabaseHelper(app).getAllSignals()) {
            queued |= "EMG".equals(row.getMessageType()) && OrbisServer.DEMO_NUMBER.equals(row.getNumber())
                    && "51.5072".equals(row.getCurrentLat());
        }
        assertTrue("an EMG row waits in the offline queue", queued);
        assertEquals("tel:01632960555", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAlertTheServerNeverGetsIsQueuedWithTheImei() throws InterruptedException {
        // Removing the latitude leaves no fix. Stopping the server makes the send fail while the
        // network still reads as connected, so the EMG must be queued with the IMEI.
        prefs.edit().remove("currentLATTITUDE").commit();  // no fix yet
        OrbisServer.stop();
        Robolectric.buildActivity(RedAlertActivity.class).setup();

        assertTrue("the EMG waits in the offline queue", await(() -> {
            for (AllSignalModel row : new DatabaseHelper(app).getAllSignals()) {
                if ("EMG".equals(row.getMessageType())) {
                    return "358240051111110".equals(row.getImei());
                }
            }
            return false;
        }));
    }

    @Test
    public void notificationPublisherPostsTheScheduledNotification() {
        RedAlertActivity screen = Robolectric.buildActivity(RedAlertActivity.class).setup().get();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With auto-scheduling on, the shadow alarm manager fires a set alarm once the main
        // looper's clock reaches it.
        ShadowAlarmManager.setAutoSchedule(true);

        // The delay is 2000 ms, so nothing is posted at once. After 2 s of looper time the
        // notification appears as id 1.
        screen.scheduleNotification(screen.getNotification(screen, "Red alert deactivated!"), 2000);
        assertNull(notificationText(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Red alert deactivated!", notificationText(1));
    }

    private void goOffline() {
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void touch(View view, int action) {
        // Only the action varies between calls; the times and coordinates are all zero.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private String notificationText(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        // Returns null when nothing is posted under the id, otherwise its EXTRA_TEXT as a string.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
