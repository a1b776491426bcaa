/*
 * Exercises DashboardActivity against OrbisServer, which is started before each test on the port
 * of the base_url resource and stopped after it. setUp grants SMS, call and location permissions,
 * turns on the GPS provider and writes the preferences the dashboard reads, so every test starts
 * with a logged-in user who may open settings. Tests read the screen's text views, click menu
 * items through the activity shadow and inspect the intents and services recorded on the
 * application shadow. Steps that wait on the server are polled, with the main looper drained each
 * pass, for up to 10 seconds.
 */
package com.quameren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.AllSignalModel;
import com.quameren.networking.UpdateLocationSignal;
import com.quameren.networking.WebRequest;
import com.quameren.server.OrbisServer;
import com.quameren.services.SOSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The home screen (tab 0): its tiles, the offline banner, its menu, the call button and logout. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * The user's phone number, stored in the preferences and also used to log in at the server in
     * the logout test.
     */
    private static final String NUMBER = "07700900556";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server listens on the port taken from the base_url string resource, so the app's
        // requests reach it with no other setup.
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // STATUS 1 and settings 1 are the values the tests treat as logged in and settings
        // allowed; the settings test overrides settings with 0.
        prefs.edit().putString("STATUS", "1").putString("number", NUMBER).putString("Name", "Sam Taylor")
                .putString("gpsposcriteria", "4").putString("settings", "1").commit();
    }

    @After
    public void tearDown() {
        // Stopped after each test so that the next setUp can bind the same port again.
        OrbisServer.stop();
    }

    @Test
    public void showsItsTilesAndTheOfflineBanner() {
        // One signal is written to the database before the screen opens, which is why the banner
        // reports 1 event in the offline queue.
        AllSignalModel queued = new AllSignalModel();
        queued.setMessageType("EMG");
        queued.setTime("120000");
        new DatabaseHelper(app).createSignal(queued);

        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = controller.get();
        assertEquals("Sam Taylor", text(dashboard, R.id.tv_user_name));
        assertEquals("No Location Found", text(dashboard, R.id.tv_address));
        assertEquals("Deactivated", text(dashboard, R.id.tv_active));
        assertEquals("Inactive", text(dashboard, R.id.tv_active_fall));
        assertEquals("Application offline - 1 Event(s) in offline queue", text(dashboard, R.id.txt_offline));

        // Once the telephony manager reports an LTE network, the pause and resume cycle is what
        // the banner must react to, switching to online.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        controller.pause().resume();
        assertEquals("Application Online - Processing queue...", text(dashboard, R.id.txt_offline));
    }

    @Test
    public void menuItemsStartTheirScreens() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // A log line is written first so that share logs has at least one file to attach.
        dashboard.appendLog("a line for the shared log");
        // LinkedHashMap keeps insertion order, so the items are clicked in this order and each
        // started intent is taken before the next click.
        Map<Integer, String> targets = new LinkedHashMap<>();
        targets.put(R.id.action_device_info, DeviceInfoActivity.class.getName());
        targets.put(R.id.action_setting, SettingActivity.class.getName());
        targets.put(R.id.action_app_log, LogDetailActivity.class.getName());
        targets.put(R.id.action_permission, AppPermissionActivity.class.getName());
        targets.put(R.id.itemBlutooth, TordaLioSOSActivity.class.getName());
        targets.put(R.id.action_user_guide_info, UserGuideActivity.class.getName());
        targets.put(R.id.useEscalations, EscalationActivity.class.getName());
        for (Map.Entry<Integer, String> target : targets.entrySet()) {
            assertTrue(shadowOf(dashboard).clickMenuItem(target.getKey()));
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // activity started by the click just made.
            assertEquals(target.getValue(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.shareLogs));
        // Share logs goes through a chooser, and the actual send intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertFalse(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
        // The attachments are content URIs and the read-grant flag is set, so the app that
        // receives them can open them.
        assertEquals("content", ((Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void anSmsSentWithTheRadioOffIsQueuedOnceWithItsPosition() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // These static fields hold the current position and are set before the callback so that
        // the queued row can carry them.
        UpdateLocationSignal.currentLat = "51.5072";
        UpdateLocationSignal.currentLong = "-0.1276";
        // The message is set directly on the static field that the SMS callback works from.
        DashboardActivity.sSmsMessage = "PRT,EMG";
        dashboard.updateSmsCallBack("EMG");
        // The shadow keeps the PendingIntent the app passed for the sent result; sending it with
        // RESULT_ERROR_RADIO_OFF plays back a radio-off failure, and idling runs the receiver.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        shadowOf(Looper.getMainLooper()).idle();

        List<AllSignalModel> queued = new DatabaseHelper(app).getAllSignals();
        // A single row, not more: the radio-off result must queue the message once, with the
        // latitude and longitude set above.
        assertEquals(1, queued.size());
        assertEquals("51.5072", queued.get(0).getCurrentLat());
        assertEquals("-0.1276", queued.get(0).getCurrentLng());
    }

    @Test
    public void settingsRefusedWhenTheCentreWithholdsThem() {
        // settings 0 overrides the 1 written in setUp before the screen opens, so the centre
        // withholds settings.
        prefs.edit().putString("settings", "0").commit();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_setting));
        assertEquals("Not authorised to access settings", ShadowToast.getTextOfLatestToast());
        // No activity was started, so the refusal comes before any intent to the settings screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void callButtonCallsTheCentre() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The click starts an ACTION_CALL intent to the centre's number, which relies on the
        // CALL_PHONE grant from setUp, and stamps the last-call text.
        dashboard.findViewById(R.id.iv_call).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01632960123", call.getDataString());
        assertTrue(text(dashboard, R.id.tv_call_time).startsWith("Last call :"));
    }

    @Test
    public void logoutFromTheMenuLogsOutAtTheServerClearsAndGoesToLogin() throws Exception {
        // getSingleton sets up the static apiInterface that the next two calls use directly.
        WebRequest.getSingleton(app);
        // Logging in and then verifying the OTP through the app's own API puts the server in the
        // logged-in state that logout must clear; codeFor gives the code the server issued for
        // this number.
        WebRequest.apiInterface.userLogin(NUMBER, "FA+9qCX9VSu", "Orbis Red Alert").execute();
        WebRequest.apiInterface.verifyOTP("Orbis Red Alert Professional", "1.2.0", "", NUMBER, "OrbisRedAlert",
                "android", "test-device", "", OrbisServer.codeFor(NUMBER), "vodafone", "Robolectric", "15").execute();
        assertTrue(OrbisServer.stateJson().contains("\"logged_in\":true"));
        // These keys are written so that the test can check afterwards that logout removes every
        // one of them.
        prefs.edit().putString("OTADATA", "{}").putString("minambertimerhours", "0")
                .putString("minmandowntimerseconds", "0").putString("coordinatesRefreshTime", "45").commit();

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Drops any activity the dashboard started while opening, so waitForStarted sees only what
        // logout starts.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_user_log_out));

        Intent next = waitForStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
        assertFalse(OrbisServer.stateJson().contains("\"logged_in\":true"));
        for (String key : new String[]{"STATUS", "OTADATA", "minambertimerhours", "minmandowntimerseconds",
                "coordinatesRefreshTime", "settings"}) {
            assertFalse(key, prefs.contains(key));
        }
        // stoppedServices drains every stopped-service record so far, so the SOS service only has
        // to be one of them.
        assertTrue(stoppedServices().contains(SOSService.class.getName()));
    }

    @Test
    public void logoutWithoutTheServerKeepsTheUserLoggedIn() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Stopping the server after the screen is open makes the logout request fail to connect.
        OrbisServer.stop();
        shadowOf(app).clearNextStartedActivities();
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_user_log_out));

        // Polls for up to 10 seconds until an AlertDialog is the latest dialog, draining the
        // looper so a failure callback can show it; on time-out the loop falls through and the
        // assertions below fail.
        long end = System.currentTimeMillis() + 10000;
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Cannot logout without Active Internet", message.getText().toString());
        // STATUS still 1 and no started activity show that a failed logout leaves the user logged
        // in.
        assertEquals("1", prefs.getString("STATUS", ""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * getNextStoppedService removes each record it returns, so a second call to this method
     * returns an empty list.
     */
    private List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            names.add(stopped.getComponent().getClassName());
        }
        return names;
    }

    private static String text(DashboardActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /**
     * The sleep between looper drains gives background work time to post its result; fail ends the
     * test once 10 seconds pass with no started activity.
     */
    private Intent waitForStarted() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) {
                fail("no screen started");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return next;
    }
}
