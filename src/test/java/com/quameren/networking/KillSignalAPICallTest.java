/*
 * A Robolectric test runs KillSignalAPICall against a local OrbisServer. setUp starts the server
 * on base_url's port and stores the user's number, ids and last coordinates. The test first marks
 * the number as killed through the server's admin endpoint, then asks the app for the kill signal
 * and waits until FCMSignalStatus becomes "0". It then sends a location update and checks that the
 * only request the server recorded is the kill fetch.
 */
package com.quameren.networking;

import static com.quameren.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The kill signal, asked for at login (KillSignalAPICall): a signal_status of "0" from the server
 * restricts the user's data requests, so the location updates stop reaching it.
 */
@RunWith(RobolectricTestRunner.class)
public class KillSignalAPICallTest {

    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        preferences = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // The number and ids stored here identify the user in both the kill request and the
        // location request.
        preferences.edit().putString("number", OrbisServer.DEMO_NUMBER).putString("REF_ID", "1001")
                .putString("L_INDEX", "501").putString("gpsposcriteria", "3")
                .putString("currentLATTITUDE", "51.5074").putString("currentLONGITUDE", "-0.1278").commit();
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    @Test
    public void killedUserSendsNoLocation() throws Exception {
        // The server is set to answer signal_status 0 for the demo number before the app asks for
        // it.
        post("/admin/kill", "number=" + OrbisServer.DEMO_NUMBER + "&signal_status=0");

        KillSignalAPICall.getKillSignal(app);
        // getKillSignal completes asynchronously, so the test polls the stored status instead of
        // waiting on the call.
        waitFor(() -> "0".equals(preferences.getString("FCMSignalStatus", "")));

        UpdateLocationSignal.sendUpdateSignal(app, 51.5074, -0.1278);
        // Nothing should arrive, so there is no condition to wait for: the test sleeps 300 ms,
        // runs the queued main-looper tasks, then counts.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, OrbisServer.signals().size());
        assertEquals("kill", OrbisServer.signals().get(0).get("endpoint"));
    }

    private void post(String path, String form) throws IOException {
        // Keeps base_url's scheme, host and port, and replaces only the path.
        URL url = new URL(Uri.parse(app.getString(R.string.base_url)).buildUpon().path(path).build().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A failed admin call stops the test here, before it can be mistaken for a kill result.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
