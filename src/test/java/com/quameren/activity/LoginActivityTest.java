/*
 * Drives the login screens against the local server as a new user: type NUMBER, wait for the code
 * dialog, then give the code the server issued, read back with OrbisServer.codeFor. setUp grants
 * SMS, call and location permissions and feeds a GPS fix before the activity is built. Tests check
 * the saved session preferences, the server's state JSON and recorded signals, the started
 * services and the move to TabHostActivity, as well as the messages for empty or wrong input.
 * Helpers wait by idling the main looper and sleeping in a loop, since replies come over a real
 * connection.
 */
package com.quameren.activity;

import static com.quameren.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.server.OrbisServer;
import com.quameren.services.OrbisMessagingService;
import com.quameren.services.SOSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Logs in as a new user would: a number of one's own (the server enrols it), the code the server
 * sent, typed or retrieved from the SMS, then home.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Used both as the typed number and as the key for reading back the code the server issued.
     */
    private static final String NUMBER = "07700900555";

    private Application app;
    private SharedPreferences prefs;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fix at 51.5007, -0.1246 is fed to the GPS provider before the activity is built.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5007);
        here.setLongitude(-0.1246);
        shadowOf(lm).simulateLocation(here);
        prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    @Test
    public void typedCodeLogsInStartsServicesAndSignalsThenGoesHome() throws Exception {
        // The messaging service receives a new-token intent with "push-token-1", which must later
        // show up as device_token in the server state.
        Robolectric.buildService(OrbisMessagingService.class, new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .putExtra("token", "push-token-1")).create().startCommand(0, 1);
        Dialog codeDialog = askForCode();
        ((EditText) codeDialog.findViewById(R.id.et_otp)).setText(OrbisServer.codeFor(NUMBER));
        codeDialog.findViewById(R.id.btn_login_otp).performClick();

        // STATUS "1" is the logged-in value; waitFor polls because the code is checked by the
        // server over a real connection.
        waitFor(() -> "1".equals(prefs.getString("STATUS", "")));
        assertEquals(NUMBER, prefs.getString("number", ""));
        assertEquals("User " + NUMBER, prefs.getString("Name", ""));
        assertEquals("45", prefs.getString("coordinatesRefreshTime", ""));
        assertTrue(OrbisServer.stateJson().contains("\"number\":\"" + NUMBER + "\""));
        assertTrue(OrbisServer.stateJson().contains("\"logged_in\":true"));
        assertTrue(OrbisServer.stateJson().contains("\"device_token\":\"push-token-1\""));
        // getAllStartedServices lists starts without consuming them.
        assertTrue(startedServices().contains(SOSService.class.getName()));
        // Any recorded signal holding PWON, PUD or kill as a value counts; all three must arrive.
        waitFor(() -> hasSignal("PWON") && hasSignal("PUD") && hasSignal("kill"));

        // Home five seconds after the code is accepted.
        Intent home = waitForStarted(12000);
        assertEquals(TabHostActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The tab host is built from the intent the login started, and its current local activity
        // must be the dashboard.
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class, home).setup().get();
        Activity dashboard = tabs.getLocalActivityManager().getCurrentActivity();
        assertTrue(dashboard instanceof DashboardActivity);
        assertEquals("User " + NUMBER, ((TextView) dashboard.findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void codeRetrievedFromTheSmsIsFilledInAndVerified() throws Exception {
        Dialog codeDialog = askForCode();
        String code = OrbisServer.codeFor(NUMBER);
        // setPackage restricts delivery to the app's own package.
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.getPackageName());
        retrieved.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        // The code sits inside the message text, so the screen has to pick it out and fill the
        // field with it.
        retrieved.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your Orbis Red Alert code is " + code + " FA+9qCX9VSu");
        app.sendBroadcast(retrieved);

        waitFor(() -> "1".equals(prefs.getString("STATUS", "")));
        assertEquals(code, ((EditText) codeDialog.findViewById(R.id.et_otp)).getText().toString());
        assertTrue(OrbisServer.stateJson().contains("\"logged_in\":true"));
    }

    @Test
    public void emptyNumberAndEmptyCodeKeepTheirMessages() throws Exception {
        // Tapping login with the phone field empty asks for a number, and the server issues no
        // code.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter phone number", ShadowToast.getTextOfLatestToast());
        assertNull(OrbisServer.codeFor(NUMBER));

        Dialog codeDialog = askForCode();
        codeDialog.findViewById(R.id.btn_login_otp).performClick();
        assertEquals("Please Enter OTP", ShadowToast.getTextOfLatestToast());
        // The server still holds the code, so tapping with an empty field sent nothing to check.
        assertNotNull("no code was spent", OrbisServer.codeFor(NUMBER));
    }

    @Test
    public void wrongCodeStaysAtTheCodeDialogWithItsMessage() throws Exception {
        Dialog codeDialog = askForCode();
        String code = OrbisServer.codeFor(NUMBER);
        ((EditText) codeDialog.findViewById(R.id.et_otp)).setText(code.equals("000000") ? "111111" : "000000");
        codeDialog.findViewById(R.id.btn_login_otp).performClick();

        // The error appears in a new AlertDialog over the code dialog, which stays open.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please enter correct OTP", message.getText().toString());
        assertTrue(codeDialog.isShowing());
        assertEquals("", prefs.getString("STATUS", ""));
        // A wrong attempt leaves the issued code in place.
        assertEquals("the code still holds", code, OrbisServer.codeFor(NUMBER));
    }

    @Test
    public void resendReplacesTheCodeDialogAndACodeAfterCancelIsLeft() throws Exception {
        for (int i = 0; i < 2; i++) {
            // The first round uses the login built in setUp, the second a LoginScreen, so both
            // screens are held to the same behaviour.
            Activity screen = i == 0 ? login : Robolectric.buildActivity(LoginScreen.class).setup().get();
            Dialog first = askForCode(screen);
            first.findViewById(R.id.resend_otp).performClick();
            // Resend opens a new code dialog and closes the first.
            waitFor(() -> ShadowDialog.getLatestDialog() != first
                    && ShadowDialog.getLatestDialog().findViewById(R.id.et_otp) != null);
            assertFalse(first.isShowing());

            // After cancel, a valid SMS with the current code arrives, yet STATUS must stay empty.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_otp).performClick();
            Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.getPackageName());
            retrieved.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
            retrieved.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is " + OrbisServer.codeFor(NUMBER));
            app.sendBroadcast(retrieved);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", prefs.getString("STATUS", ""));
        }
    }

    private Dialog askForCode() throws InterruptedException {
        return askForCode(login);
    }

    /** Types the number, taps login and waits for the code dialog. */
    private Dialog askForCode(Activity screen) throws InterruptedException {
        // The dialog showing before, so the wait below recognises only a newly shown code dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) screen.findViewById(R.id.et_phone)).setText(NUMBER);
        screen.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_otp) != null);
        // Opening the dialog must have made the server issue a code.
        assertNotNull(OrbisServer.codeFor(NUMBER));
        return ShadowDialog.getLatestDialog();
    }

    private java.util.List<String> startedServices() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            names.add(started.getComponent().getClassName());
        }
        return names;
    }

    private static boolean hasSignal(String type) {
        for (Map<String, String> signal : OrbisServer.signals()) {
            // containsValue matches the type in any field of the signal, not one named key.
            if (signal.containsValue(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls started activities, idling the main looper and sleeping 50 ms between tries, and fails
     * once millis have passed with none.
     */
    private Intent waitForStarted(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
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
