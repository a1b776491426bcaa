package com.quameren.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.AllSignalModel;
import com.quameren.server.OrbisServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Class<?>[] screens = {LoginScreen.class, SettingScreen.class, EscalationScreen.class, DeviceInfoScreen.class,
                RedAlertActivate.class, GpsCriteriaActivity.class, SingleActivity.class,
                com.quameren.Activity.LogDetailActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) screen;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), c);
            Activity activity = Robolectric.buildActivity(c, intent).setup().get();
            assertTrue(screen.getName(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
            assertFalse(screen.getName(), activity.isFinishing());
        }
    }

    /** The older red alert screen, with no fix yet: it dials the set number, queues the start the server never got, and a hold cancels. */
    @Test
    public void redAlertActivateRaisesAndCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, 0);
        prefs.edit().putString("STATUS", "1").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("IMEI_NUMBER", "358240051111110").putString("redalert", "2")
                .putString("redalertnumber", "01632960555").commit();
        OrbisActivity.red = true;
        RedAlertActivate screen = Robolectric.buildActivity(RedAlertActivate.class).setup().get();
        assertEquals("tel:01632960555", shadowOf(app).getNextStartedActivity().getDataString());
        boolean queued = false;
        for (int i = 0; i < 100 && !queued; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (AllSignalModel row : new DatabaseHelper(app).getAllSignals()) {
                queued |= "EMG".equals(row.getMessageType());
            }
        }
        assertTrue("no server: the EMG waits in the offline queue", queued);

        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        try {
            screen.findViewById(R.id.rl_deactive_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Map<String, String> cancel = null;
            for (int i = 0; i < 100 && cancel == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                for (Map<String, String> signal : OrbisServer.signals()) {
                    cancel = "EMGUC".equals(signal.get("message_type")) ? signal : cancel;
                }
            }
            assertEquals("358240051111110", cancel.get("imei"));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("the server's reply leaves the next alert to start", "2", prefs.getString("redalert", ""));
        } finally {
            OrbisServer.stop();
        }
    }
}
