package com.quameren.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.activity.DashboardActivity;
import com.quameren.activity.RedAlertActivity;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The headset-unplug alarm: the dashboard registers DashboardActivity.MusicIntentReceiver for
 * HEADSET_PLUG (a broadcast only run-time receivers get); with RIPALARM "Activated", pulling the
 * headset out after it was plugged in raises a red alert.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicIntentReceiverTest {

    private Application app;
    private SharedPreferences preferences;
    private AudioManager audioManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        preferences = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString("STATUS", "1").putString("Name", "Sam Taylor")
                .putString("number", OrbisServer.DEMO_NUMBER).putString("L_INDEX", "501").putString("REF_ID", "1001")
                .putString("updateTemplateSettings", "1").putString("RIPALARM", "Deactivate").commit();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A new process: the dashboard registers its run-time receivers again.
        DashboardActivity.firstTimeAppCheck = true;
        DashboardActivity.isDeviceHeadPhoneConntected = false;
        Robolectric.buildActivity(DashboardActivity.class).setup();
        idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Whatever the dashboard opened itself.
        }
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    @Test
    public void unplugAfterPlugRaisesARedAlertOnlyWhenActivated() {
        plug(true);
        plug(false);
        assertNull("RIPALARM is off", shadowOf(app).getNextStartedActivity());

        preferences.edit().putString("RIPALARM", "Activated").commit();
        plug(true);
        assertNull(shadowOf(app).getNextStartedActivity());
        plug(false);

        Intent alert = shadowOf(app).getNextStartedActivity();
        assertNotNull(alert);
        assertEquals(RedAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("2", preferences.getString("redalert", ""));
        assertEquals("RedAlert", preferences.getString("Triggerfrom", ""));
    }

    private void plug(boolean in) {
        audioManager.setWiredHeadsetOn(in);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
