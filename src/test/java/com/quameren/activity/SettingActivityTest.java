/*
 * Drives the settings screen under Robolectric against a local OrbisServer, so the screen's
 * network calls reach a fake server whose state the tests read back as JSON. Each test starts from
 * a logged-in profile written into the app's preferences in setUp. It builds the screen through
 * settings(), acts on a view, then checks preferences, toasts, started intents or server state.
 * Server work that finishes later is awaited with waitFor, which pumps the main looper between
 * polls. setUp starts the server anew for each test and tearDown stops it.
 */
package com.quameren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.services.OrbisMessagingService;
import com.quameren.networking.WebRequest;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The settings screen as a logged-in user sees it: the stored profile, the SIP switch stored, the
 * locked switches refused, the links, device pairing and logout; and the configuration the app
 * uploads when the server asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The app's preference file, shared with the screens under test; tests seed it before building
     * a screen and read it afterwards to see what the screen stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The server listens on the port parsed from the base_url resource, so requests the app
        // sends to that URL arrive at it without any change to app configuration.
        OrbisServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstants.PREF_NAME, 0);
        // STATUS "1" marks the session as logged in. FingerPrint "0" is the value
        // lockedSwitchIsRefused expects to survive, and gpsposcriteria "4" and settingName
        // "Standard" are what the configuration upload must echo. commit() writes synchronously,
        // so the screen built next sees every value.
        prefs.edit().putString("STATUS", "1").putString("Name", "Sam Taylor").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("L_INDEX", "501").putString("REF_ID", "1001").putString("pressdetectedlevel", "0")
                .putString("SOSDetected", "1").putString("ripalarm", "0").putString("CalDetected", "0")
                .putString("FingerPrint", "0").putString("gpsposcriteria", "4").putString("settingName", "Standard")
                .putString("PUD_TIMER", "15").putString("escalation_status", "1").commit();
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    @Test
    public void showsTheStoredProfile() {
        // Address and email are seeded only here because only this test reads them back.
        prefs.edit().putString("address_one", "North Site").putString("useremail", "sam.taylor@example.com").commit();
        SettingActivity screen = settings();
        assertEquals("Sam Taylor", ((TextView) screen.findViewById(R.id.et_name)).getText().toString());
        assertEquals("North Site", ((TextView) screen.findViewById(R.id.et_address)).getText().toString());
        assertEquals("sam.taylor@example.com", ((TextView) screen.findViewById(R.id.et_email)).getText().toString());
        assertEquals(OrbisServer.DEMO_NUMBER, ((TextView) screen.findViewById(R.id.et_contactno)).getText().toString());
    }

    @Test
    public void sipSwitchIsStored() {
        SettingActivity screen = settings();
        // Uses touch rather than performClick because the switch's handling begins at the touch
        // events.
        touch(screen.findViewById(R.id.btn_sip));
        // One toggle writes two keys of different spelling and format, "Activated" under SIPCALL
        // and "1" under SipCall; both are checked along with the label.
        assertEquals("Activated", prefs.getString("SIPCALL", ""));
        assertEquals("1", prefs.getString("SipCall", ""));
        assertEquals("ON", ((TextView) screen.findViewById(R.id.txtSIP)).getText().toString());
    }

    @Test
    public void lockedSwitchIsRefused() {
        SettingActivity screen = settings();
        View finger = screen.findViewById(R.id.btn_finger);
        // The seeded profile locks the fingerprint switch: the touch yields a toast, the view
        // turns unclickable and the stored "0" is left as it was.
        touch(finger);
        assertEquals("This setting cannot be changed.", ShadowToast.getTextOfLatestToast());
        assertFalse(finger.isClickable());
        assertEquals("0", prefs.getString("FingerPrint", ""));
    }

    @Test
    public void termsAndPrivacyOpenInTheBrowser() {
        SettingActivity screen = settings();
        screen.findViewById(R.id.tv_terms).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is taken
        // right after that click and before the next one.
        Intent terms = shadowOf(screen).getNextStartedActivity();
        screen.findViewById(R.id.tv_privacy).performClick();
        Intent privacy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // Only the path suffix is checked, with the full URL as the failure message, so the test
        // does not depend on the host part.
        assertTrue(terms.getDataString(), terms.getDataString().endsWith("/terms/"));
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString(), privacy.getDataString().endsWith("/privacy/"));
    }

    @Test
    public void devicePairingOpensThePairingScreen() {
        SettingActivity screen = settings();
        screen.findViewById(R.id.tv_device_pair).performClick();
        assertEquals(TordaLioPaireBluetoothActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Opening pairing also finishes the settings screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndHere() throws Exception {
        // logIn goes through the server's login and OTP endpoints so the server holds a logged-in
        // user whose logged_in flag the logout must clear.
        logIn();
        // The down-timer values are added so the test can show that logout clears them as well as
        // the keys seeded in setUp.
        prefs.edit().putString("minmandowntimerminutes", "5").putString("minmandowntimerseconds", "0").commit();
        SettingActivity screen = settings();
        screen.findViewById(R.id.tv_logout).performClick();
        // Logout completes only after the server answers, so the test polls until the screen
        // finishes instead of checking right after the click.
        waitFor(screen::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(user().get("logged_in").getAsBoolean());
        assertNull(prefs.getString("STATUS", null));
        assertNull(prefs.getString("gpsposcriteria", null));
        assertNull(prefs.getString("minmandowntimerminutes", null));
        assertNull(prefs.getString("minmandowntimerseconds", null));
        // The PWOFF signal reaches the server separately from the screen finishing, so it gets its
        // own wait.
        waitFor(() -> hasSignal("PWOFF"));
    }

    @Test
    public void logoutRefusedKeepsTheUserLoggedIn() throws Exception {
        // With the number blanked, the logout is refused.
        prefs.edit().putString("number", "").commit();
        SettingActivity screen = settings();
        screen.findViewById(R.id.tv_logout).performClick();
        // There is no event to wait for when nothing should happen, so the test sleeps half a
        // second and drains the main looper before checking that the screen is still open and
        // STATUS unchanged.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertEquals("1", prefs.getString("STATUS", ""));
    }

    /** The upload is the dashboard's answer to the server's "getConfiguration" push. */
    @Test
    public void configurationIsUploadedWhenTheServerAsksForIt() throws Exception {
        // Gives the emulated device a fixed ANDROID_ID before the dashboard is built.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5f3a9c01d2e4b687");
        // The dashboard is built and the looper drained first, so its setup has finished before
        // the push arrives.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // SOSDetected changes from the seeded "1" to "0" after the dashboard started. The uploaded
        // trigger_sos is then "0", which shows the values are read when the push comes, not at
        // startup.
        prefs.edit().putString("SOSDetected", "0").commit();
        // Delivers the push by starting the messaging service with a MESSAGING_EVENT intent whose
        // title extra is getConfiguration, without going through Firebase.
        Robolectric.buildService(OrbisMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "getConfiguration")).create().startCommand(0, 1);
        // The user's configuration in the server state stays JSON null until the upload lands.
        waitFor(() -> !user().get("configuration").isJsonNull());
        JsonObject configuration = user().getAsJsonObject("configuration");
        assertEquals("0", configuration.get("trigger_sos").getAsString());
        assertEquals("0", configuration.get("finger_print").getAsString());
        assertEquals("Standard", configuration.get("setting_name").getAsString());
        assertEquals("4", configuration.get("gpsposcriteria").getAsString());
    }

    private SettingActivity settings() {
        // setup() runs create, start and resume; idling afterwards runs what those steps posted,
        // so the views hold their stored values when returned.
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** A finger's tap: the touch the screen listens for, then the click it makes. */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events share the down time; the up event's time is 50 ms later, at point (1,1)
        // inside the view, with no meta keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The up event posts the click to the looper, and idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void logIn() throws Exception {
        // userLogin followed by verifyOTP, with the code OrbisServer.codeFor gives for the demo
        // number, leaves the user logged in on the server. execute() runs each call synchronously
        // on the test thread.
        WebRequest.apiInterface.userLogin(OrbisServer.DEMO_NUMBER, "", "Orbis Red Alert").execute();
        WebRequest.apiInterface.verifyOTP("Orbis Red Alert Professional", "1.2.0", "", OrbisServer.DEMO_NUMBER,
                "OrbisRedAlert", "android", "test-device", "", OrbisServer.codeFor(OrbisServer.DEMO_NUMBER),
                "vodafone", "Robolectric", "15").execute();
        assertTrue(user().get("logged_in").getAsBoolean());
    }

    private static JsonObject user() {
        // Takes the first entry of the server state's users array, which these tests treat as the
        // demo user.
        return JsonParser.parseString(OrbisServer.stateJson()).getAsJsonObject()
                .getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private static boolean hasSignal(String type) {
        // Linear scan of every signal the server has received, matching on message_type.
        for (Map<String, String> signal : OrbisServer.signals()) {
            if (type.equals(signal.get("message_type"))) {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all, draining the main looper
        // after each sleep so callbacks posted by background requests can run.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Re-checks the condition, so a condition that turns true on the last poll still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
