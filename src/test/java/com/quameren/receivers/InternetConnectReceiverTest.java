/*
 * Robolectric tests check that InternetConnectReceiver sends the signals queued in DatabaseHelper
 * when connectivity returns. setUp starts the server and stores a user. It registers the receiver
 * for CONNECTIVITY_ACTION, goes offline and queues a HomeSafe exit followed by a location update.
 * With the network back, the server must receive both in their queued order and the queue must
 * empty. If the server is stopped first, both rows must stay in the queue.
 */
package com.quameren.receivers;

import static com.quameren.TestSupport.idle;
import static com.quameren.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.database.DatabaseHelper;
import com.quameren.networking.GeoFenceSignals;
import com.quameren.networking.UpdateLocationSignal;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

/**
 * Signals stored while offline go to the server, oldest first, when the network comes back
 * (InternetConnectReceiver, registered at run time for CONNECTIVITY_ACTION as the dashboard does).
 */
@RunWith(RobolectricTestRunner.class)
public class InternetConnectReceiverTest {

    private Application app;
    private DatabaseHelper queue;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        SharedPreferences preferences = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString("number", OrbisServer.DEMO_NUMBER).putString("REF_ID", "1001")
                .putString("L_INDEX", "501").putString("IMEI_NUMBER", "test-device").putString("gpsposcriteria", "3")
                .putString("currentLATTITUDE", "51.5074").putString("currentLONGITUDE", "-0.1278").commit();
        queue = new DatabaseHelper(app);
        // Registered at run time so that it receives the CONNECTIVITY_ACTION broadcasts that
        // setConnected sends.
        app.registerReceiver(new InternetConnectReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Offline: a HomeSafe exit, then (a second later: the time is the row's key) a location.
        setConnected(false);
        GeoFenceSignals.sendGeoFenceSignal(app, "HSL");
        // 1100 ms rather than 1000 leaves a margin so that the two rows get different times.
        Thread.sleep(1100);
        UpdateLocationSignal.sendUpdateSignal(app, 51.5074, -0.1278);
        // Both sends were stored rather than sent, because the active network was disconnected.
        assertEquals(2, queue.getAllSignals().size());
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    @Test
    public void reconnectSendsTheQueueInOrder() {
        setConnected(true);
        waitFor(() -> queue.getAllSignals().isEmpty());

        List<Map<String, String>> received = OrbisServer.signals();
        assertEquals(2, received.size());
        assertEquals("signal", received.get(0).get("endpoint"));
        assertEquals("HSL", received.get(0).get("message_type"));
        // The HSL signal carries the stored current coordinates, since GeoFenceSignals is given
        // none.
        assertEquals("51.5074", received.get(0).get("lat"));
        assertEquals("-0.1278", received.get(0).get("lng"));
        // The location update goes to the "location" endpoint as message type PUD.
        assertEquals("location", received.get(1).get("endpoint"));
        assertEquals("PUD", received.get(1).get("message_type"));
        assertEquals("51.5074", received.get(1).get("lat"));
        assertEquals("-0.1278", received.get(1).get("lng"));
    }

    @Test
    public void queueIsKeptWhileTheServerCannotBeReached() throws Exception {
        // The network is reported up while the server is down, so each send attempt fails.
        OrbisServer.stop();
        setConnected(true);
        // Twenty rounds of idle plus a 100 ms sleep give about two seconds for background attempts
        // and their main-thread callbacks.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(100);
        }
        assertEquals(2, queue.getAllSignals().size());
    }

    private void setConnected(boolean connected) {
        // Replaces the active network with a Wi-Fi NetworkInfo in either the connected or the
        // disconnected state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The broadcast is sent after the state is set, so the receiver reads the new network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }
}
