/*
 * Drives MessageActivity against OrbisServer and checks the STA signal the server receives, or the
 * local signal table when the app cannot reach the server. setUp logs a user in through
 * SharedPreferences with a demo number and device ID, grants phone-state permission and enables
 * GPS. Each test then opens the screen, fills the status spinner and text, and presses send.
 * Server results arrive asynchronously, so checks go through TestSupport.await, or through an
 * explicit sleep and looper idle.
 */
package com.quameren.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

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
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static com.quameren.TestSupport.await;
import static com.quameren.TestSupport.signal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The status message screen: a status and a text go to the server as an STA signal; an empty text
 * sends nothing and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The server port comes from the base_url resource, so the app's requests land on it.
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString("STATUS", "1").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("IMEI_NUMBER", "358240051111110").commit();
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    @Test
    public void statusAndTextGoToTheServer() throws InterruptedException {
        prefs.edit().putString("currentLATTITUDE", "51.5072").putString("currentLONGITUDE", "-0.1276").commit();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        Spinner status = screen.findViewById(R.id.sp_status);
        // The spinner starts on "Arrived". Position 4 is expected to be "Delayed", which is also
        // stored as messageStatus after sending.
        assertEquals("Arrived", status.getSelectedItem());
        status.setSelection(4);
        ((EditText) screen.findViewById(R.id.et_message)).setText("Train late, 20 minutes");
        screen.findViewById(R.id.iv_send_message).performClick();

        assertTrue(await(() -> "message sent".equals(ShadowToast.getTextOfLatestToast())));
        Map<String, String> sta = signal("STA");
        assertNotNull("the server got the status", sta);
        // The status is sent as the label, a colon, then the text with its comma removed: "Train
        // late, 20 minutes" becomes "Delayed:Train late 20 minutes".
        assertEquals("Delayed:Train late 20 minutes", sta.get("status"));
        assertEquals(OrbisServer.DEMO_NUMBER, sta.get("number"));
        assertEquals("51.5072", sta.get("lat"));
        assertEquals("Delayed", prefs.getString("messageStatus", ""));
        assertEquals("the form is cleared", "", ((EditText) screen.findViewById(R.id.et_message)).getText().toString());
    }

    @Test
    public void withoutAStoredLocationTheStatusStillGoes() throws InterruptedException {
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_message)).setText("Safe at home");
        screen.findViewById(R.id.iv_send_message).performClick();

        assertTrue(await(() -> signal("STA") != null));
        Map<String, String> sta = signal("STA");
        assertEquals("Arrived:Safe at home", sta.get("status"));
        // With no coordinates in preferences, the signal still goes, with an empty lat.
        assertEquals("", sta.get("lat"));
    }

    @Test
    public void offlineTheStatusIsQueuedWithItsPositionEvenWithoutPhoneState() {
        // Phone-state permission is denied and the network removed, yet the queued row must still
        // carry the stored position.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs.edit().putString("currentLATTITUDE", "51.5072").putString("currentLONGITUDE", "-0.1276").commit();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_message)).setText("Safe at home");
        screen.findViewById(R.id.iv_send_message).performClick();

        // Read straight after the click, so queuing is expected to finish synchronously on the
        // main thread.
        List<AllSignalModel> queued = new DatabaseHelper(screen).getAllSignals();
        assertEquals(1, queued.size());
        assertEquals("51.5072", queued.get(0).getCurrentLat());
        assertEquals("-0.1276", queued.get(0).getCurrentLng());
    }

    @Test
    public void aStatusTheServerNeverGotIsSaidAndQueued() throws InterruptedException {
        // Stopping the server before opening the screen makes the send fail, which must produce
        // the failure toast and a queued STA row.
        OrbisServer.stop();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_message)).setText("Safe at home");
        screen.findViewById(R.id.iv_send_message).performClick();

        assertTrue(await(() -> "Message Sending Failed".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("STA", new DatabaseHelper(screen).getAllSignals().get(0).getMessageType());
    }

    @Test
    public void emptyTextKeepsItsMessageAndSendsNothing() throws InterruptedException {
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        screen.findViewById(R.id.iv_send_message).performClick();

        assertEquals("Please enter message", ShadowToast.getTextOfLatestToast());
        // The 300 ms sleep and looper idle give any stray request time to reach the server before
        // asserting the log is empty; Triggerfrom must also stay unset.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("nothing reached the server", OrbisServer.signals().isEmpty());
        assertEquals("", prefs.getString("Triggerfrom", ""));
    }
}
