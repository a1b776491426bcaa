/*
 * Builds each of the older screens under Robolectric from shared preferences seeded as the login
 * leaves them, and checks that each one lays out content and stays open. Further tests follow the
 * older log screen from empty to showing a queued signal, and read what the escalation and GPS
 * criteria screens pick up from stored values. The last test drives the older red alert screen
 * from raising to a held cancel against the in-process OrbisServer. It starts that server only
 * after the alert is queued, so the first signal has nowhere to go. Every test writes to the same
 * preference file, GlobalConstants.PREF_NAME.
 */
package com.quameren.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.AllSignalModel;
import com.quameren.networking.UpdateLocationSignal;
import com.quameren.server.OrbisServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older copies of the screens (PLAN.md decision 4) are in the build and declared: each one
 * opens by its intent and gets created.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Test
    public void eachOlderScreenOpensByItsIntent() {
        // Login stores "pressdetectedlevel"; SettingScreen parses it as it opens.
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstants.PREF_NAME, 0).edit()
                .putString("pressdetectedlevel", "0").commit();
        // An array of Class<? extends Activity> cannot be created in Java, so the list is typed
        // Class<?> and each entry is cast back inside the loop.
        Class<?>[] screens = {LoginScreen.class, SettingScreen.class, EscalationScreen.class, DeviceInfoScreen.class,
                RedAlertActivate.class, GpsCriteriaActivity.class, SingleActivity.class,
                com.quameren.Activity.LogDetailActivity.class};
        for (Class<?> screen : screens) {
            // The cast is unchecked because the array's element type carries no bound, hence the
            // suppression.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) screen;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), c);
            // setup() runs create, start, postCreate, resume and visible in turn. A screen that
            // throws in any of those steps fails here, before the assertions.
            Activity activity = Robolectric.buildActivity(c, intent).setup().get();
            // A non-empty content frame shows the layout was set. The class name is the assertion
            // message, so a failure names the screen.
            assertTrue(screen.getName(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
            assertFalse(screen.getName(), activity.isFinishing());
        }
    }

    @Test
    public void olderLogShowsSignalsQueuedAfterItOpenedEmpty() {
        // The number and reference id are what a signal is sent with. sms "0" keeps an offline
        // signal out of SMS, so it is queued in the database instead.
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstants.PREF_NAME, 0).edit()
                .putString("number", "07700900123").putString("REF_ID", "1001").putString("sms", "0").commit();
        // A null active network is how these tests take the device offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        com.quameren.Activity.LogDetailActivity log =
                Robolectric.buildActivity(com.quameren.Activity.LogDetailActivity.class).setup().get();
        // Opened while the queue is empty, the signal list is hidden.
        assertEquals(View.GONE, log.rvSignals.getVisibility());

        // One location update sent while offline becomes a queued row.
        UpdateLocationSignal.sendUpdateSignal(RuntimeEnvironment.getApplication(), 51.5072, -0.1276);
        // The returned adapter is not used. The assertions below rely on the already open log
        // screen now showing the queued row.
        Session.getLogAdapter();
        assertEquals(View.VISIBLE, log.rvSignals.getVisibility());
        assertEquals(View.GONE, log.mtxtNoData.getVisibility());
    }

    @Test
    public void olderScreensOpenOnWhatIsStored() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstants.PREF_NAME, 0);
        // L_INDEX is the value the escalation screen must read back. With RadioBoxIndex "1"
        // stored, the apply below saves gpsposcriteria "2".
        prefs.edit().putString("L_INDEX", "501").putString("RadioBoxIndex", "1").commit();
        // Logout removes the press level; the settings screen still opens.
        assertFalse(Robolectric.buildActivity(SettingScreen.class).setup().get().isFinishing());

        // SettingScreen opens the escalation screen with its extra; it reads the user's index.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EscalationScreen.class).putExtra("dashescalation", "0");
        EscalationScreen escalation = Robolectric.buildActivity(EscalationScreen.class, intent).setup().get();
        // indexstatus is private, so reflection reads it. It must equal the L_INDEX stored above.
        Field index = EscalationScreen.class.getDeclaredField("indexstatus");
        index.setAccessible(true);
        assertEquals("501", index.get(escalation));

        // The option saved before is applied again as it shows.
        GpsCriteriaActivity gps = Robolectric.buildActivity(GpsCriteriaActivity.class).setup().get();
        // Apply is clicked without choosing anything, so it saves the option restored from
        // RadioBoxIndex.
        gps.findViewById(R.id.btnApply).performClick();
        assertEquals("Settings applied successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("2", prefs.getString("gpsposcriteria", ""));
        // DashboardActivity.gpsPosition is static and outlives this test, so it is emptied for the
        // tests after it.
        DashboardActivity.gpsPosition = "";
    }

    /** The older red alert screen, with no fix yet: it dials the set number, queues the start the server never got, and a hold cancels. */
    @Test
    public void redAlertActivateRaisesAndCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, 0);
        // redalert "2" is the state in which an alert may start. redalertnumber is the number
        // dialled, as the tel: check below confirms.
        prefs.edit().putString("STATUS", "1").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("IMEI_NUMBER", "358240051111110").putString("redalert", "2")
                .putString("redalertnumber", "01632960555").commit();
        // The static flag is set as at launch, so this screen sends its start signal.
        OrbisActivity.red = true;
        RedAlertActivate screen = Robolectric.buildActivity(RedAlertActivate.class).setup().get();
        // The screen dials as it is created, so the first started activity is the call.
        assertEquals("tel:01632960555", shadowOf(app).getNextStartedActivity().getDataString());
        boolean queued = false;
        // The EMG is sent off the main thread. The loop polls up to 100 times at 50 ms, about 5 s,
        // idling the main looper each time so posted callbacks run, until an EMG row appears.
        for (int i = 0; i < 100 && !queued; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (AllSignalModel row : new DatabaseHelper(app).getAllSignals()) {
                queued |= "EMG".equals(row.getMessageType());
            }
        }
        assertTrue("no server: the EMG waits in the offline queue", queued);

        // The server starts only now, so the EMG above failed and was queued while the cancel
        // below can get through. The port comes from the app's base_url, so the app's requests
        // reach this server.
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        try {
            // Only a down event is sent, with no up, so the hold counts from here.
            screen.findViewById(R.id.rl_deactive_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // Advancing the main looper 3 s completes the hold that cancels.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Map<String, String> cancel = null;
            // Polls up to about 5 s for an EMGUC on the server. If several are recorded, the last
            // one seen is kept.
            for (int i = 0; i < 100 && cancel == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                for (Map<String, String> signal : OrbisServer.signals()) {
                    cancel = "EMGUC".equals(signal.get("message_type")) ? signal : cancel;
                }
            }
            // The cancel carries the IMEI stored at the start of this test.
            assertEquals("358240051111110", cancel.get("imei"));
            // Leaves time for the server's reply to the cancel to arrive and post its callbacks,
            // then runs them.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("the server's reply leaves the next alert to start", "2", prefs.getString("redalert", ""));
        } finally {
            // Stopped in finally, so a failing assertion does not leave the server's port bound
            // for later tests.
            OrbisServer.stop();
        }
    }
}
