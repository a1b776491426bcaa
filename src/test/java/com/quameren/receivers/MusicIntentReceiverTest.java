/*
 * Drives the headset-unplug alarm end to end under Robolectric. setUp starts the local test server
 * on the port of the base URL and seeds shared preferences with RIPALARM off. It then builds
 * DashboardActivity so that its run-time receivers are registered. The tests toggle the wired
 * headset through plug, which sets AudioManager and sends HEADSET_PLUG, and they read the started
 * activity from the application shadow. The second test switches the alarm the way the server
 * does, by running OrbisMessagingService on a pushed updateTemplate message. It also checks that
 * an incomplete or unparsable template leaves the stored settings as they were.
 */
package com.quameren.receivers;

import static com.quameren.TestSupport.idle;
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

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.activity.DashboardActivity;
import com.quameren.activity.RedAlertActivity;
import com.quameren.server.OrbisServer;
import com.quameren.services.OrbisMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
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
    /**
     * plug sets this manager's wired-headset flag before each broadcast, so the flag and the
     * broadcast report the same state.
     */
    private AudioManager audioManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The port comes from the app's base_url resource, so requests the app makes to its base
        // URL land on this server.
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        preferences = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // RIPALARM "Deactivate" means the first plug/unplug in the test must raise nothing. commit
        // writes synchronously, so the activity built below already sees these values.
        preferences.edit().putString("STATUS", "1").putString("Name", "Sam Taylor")
                .putString("number", OrbisServer.DEMO_NUMBER).putString("L_INDEX", "501").putString("REF_ID", "1001")
                .putString("updateTemplateSettings", "1").putString("RIPALARM", "Deactivate").commit();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A new process: the dashboard registers its run-time receivers again.
        DashboardActivity.firstTimeAppCheck = true;
        // This static, like firstTimeAppCheck, outlives each test's activity. It is reset so that
        // a value left by an earlier test in the same JVM does not carry over.
        DashboardActivity.isDeviceHeadPhoneConntected = false;
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // Lets the work the dashboard posted during startup run before any broadcast is sent.
        idle();
        // Drains every activity the dashboard launched during setup, so later
        // getNextStartedActivity calls see only what the headset events start. The loop body is
        // empty because the condition itself consumes each entry.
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
        // With RIPALARM still "Deactivate", a full plug-in followed by an unplug must start
        // nothing.
        plug(true);
        plug(false);
        assertNull("RIPALARM is off", shadowOf(app).getNextStartedActivity());

        // No receiver is registered again after this change, so the alert that follows shows the
        // receiver reads RIPALARM on each broadcast.
        preferences.edit().putString("RIPALARM", "Activated").commit();
        plug(true);
        // Plugging in alone never alerts; only the unplug that follows it does.
        assertNull(shadowOf(app).getNextStartedActivity());
        plug(false);

        Intent alert = shadowOf(app).getNextStartedActivity();
        assertNotNull(alert);
        assertEquals(RedAlertActivity.class.getName(), alert.getComponent().getClassName());
        // The alert is recorded in preferences as redalert "2" with trigger source "RedAlert". The
        // SOS path stores "SOS" here instead.
        assertEquals("2", preferences.getString("redalert", ""));
        assertEquals("RedAlert", preferences.getString("Triggerfrom", ""));
    }

    /** The server's push of a settings template switches the alarm on; a bad template changes nothing. */
    @Test
    public void pushedTemplateSwitchesTheAlarmOnAndABadOneChangesNothing() throws Exception {
        // Every key in the list gets "1", except activity_based_locations, which gets "0". The
        // second push, with settingId removed, shows that a template missing one of these keys is
        // not applied.
        JSONObject template = new JSONObject();
        for (String key : new String[] {"gpsfrequencyupdate", "triggerSos", "presslabel", "finger_print_lock", "calendar",
                "amber_timer_pre_alerts_minutes", "amber_timer_pre_alerts_seconds", "coorrdinates_refresh_rate",
                "minambertimerhours", "minambertimerminutes", "maxambertimerhours", "maxambertimerminutes",
                "minmandowntimerminutes", "minmandowntimerseconds", "maxmandowntimerminutes", "maxmandowntimerseconds",
                "escalation_status", "settings", "settingId", "activity_based_locations"}) {
            template.put(key, key.equals("activity_based_locations") ? "0" : "1");
        }
        // ripAlarm "1" becomes RIPALARM "Activated", while sms and gpsposcriteria are stored under
        // their own names as given.
        template.put("ripAlarm", "1").put("sms", "0").put("gpsposcriteria", "3").put("settingName", "Night shift");
        push("updateTemplate", template.toString());
        assertEquals("Activated", preferences.getString("RIPALARM", ""));
        assertEquals("0", preferences.getString("sms", ""));
        assertEquals("3", preferences.getString("gpsposcriteria", ""));
        // The pushed setting takes effect at once: the receiver that is already registered raises
        // the alert on the next unplug.
        plug(true);
        plug(false);
        assertEquals(RedAlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Without settingId the template is rejected, so the ripAlarm "0" and sms "1" in this push
        // must not be applied.
        template.remove("settingId");
        push("updateTemplate", template.put("ripAlarm", "0").put("sms", "1").toString());
        // A body that is not valid JSON must neither fail the test nor touch any stored value.
        push("updateTemplate", "{ripAlarm:");
        assertEquals("Activated", preferences.getString("RIPALARM", ""));
        assertEquals("0", preferences.getString("sms", ""));
    }

    /**
     * Delivers title and body as extras of a MESSAGING_EVENT intent. Each call builds a fresh
     * service instance, so only shared preferences carry over from one push to the next.
     */
    private static void push(String title, String body) {
        Robolectric.buildService(OrbisMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", title).putExtra("body", body)).create().startCommand(0, 1);
        idle();
    }

    /**
     * Sets the wired-headset flag first, then sends HEADSET_PLUG with state 1 or 0. It idles so
     * the receiver has run before the caller checks anything.
     */
    private void plug(boolean in) {
        audioManager.setWiredHeadsetOn(in);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
        idle();
    }
}
