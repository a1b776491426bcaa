package com.quameren.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.networking.UpdateLocationSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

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

    @Test
    public void olderLogShowsSignalsQueuedAfterItOpenedEmpty() {
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstants.PREF_NAME, 0).edit()
                .putString("number", "07700900123").putString("REF_ID", "1001").putString("sms", "0").commit();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        com.quameren.Activity.LogDetailActivity log =
                Robolectric.buildActivity(com.quameren.Activity.LogDetailActivity.class).setup().get();
        assertEquals(View.GONE, log.rvSignals.getVisibility());

        UpdateLocationSignal.sendUpdateSignal(RuntimeEnvironment.getApplication(), 51.5072, -0.1276);
        Session.getLogAdapter();
        assertEquals(View.VISIBLE, log.rvSignals.getVisibility());
        assertEquals(View.GONE, log.mtxtNoData.getVisibility());
    }

    @Test
    public void olderScreensOpenOnWhatIsStored() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstants.PREF_NAME, 0);
        prefs.edit().putString("L_INDEX", "501").putString("RadioBoxIndex", "1").commit();
        // Logout removes the press level; the settings screen still opens.
        assertFalse(Robolectric.buildActivity(SettingScreen.class).setup().get().isFinishing());

        // SettingScreen opens the escalation screen with its extra; it reads the user's index.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EscalationScreen.class).putExtra("dashescalation", "0");
        EscalationScreen escalation = Robolectric.buildActivity(EscalationScreen.class, intent).setup().get();
        Field index = EscalationScreen.class.getDeclaredField("indexstatus");
        index.setAccessible(true);
        assertEquals("501", index.get(escalation));

        // The option saved before is applied again as it shows.
        GpsCriteriaActivity gps = Robolectric.buildActivity(GpsCriteriaActivity.class).setup().get();
        gps.findViewById(R.id.btnApply).performClick();
        assertEquals("Settings applied successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("2", prefs.getString("gpsposcriteria", ""));
        DashboardActivity.gpsPosition = "";
    }
}
