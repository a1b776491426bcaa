/*
 * Exercises LogDetailActivity, which lists the signals waiting in the app's database queue,
 * against the local server. setUp makes the device offline and sends two location updates, which
 * the first test finds as two pending PUD rows. Each test opens its own screen through open and
 * then works it by clicks. The queue tests check what the server received and the Stop/Start state
 * kept in STOPQUEUE. The Bluetooth test drives the screen's scanning and connecting through
 * Robolectric's shadow adapter, LE scanner and device.
 */
package com.quameren.activity;

import static com.quameren.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.networking.UpdateLocationSignal;
import com.quameren.receivers.InternetConnectReceiver;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The app log: the signals that an offline run queued, the queue's Stop/Start button (with the
 * dashboard's connectivity receiver as the queue), and the Bluetooth labels of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogDetailActivityTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so the Bluetooth test can destroy the screen it opened.
     */
    private ActivityController<LogDetailActivity> controller;
    private LogDetailActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString("number", OrbisServer.DEMO_NUMBER).putString("REF_ID", "1001")
                .putString("L_INDEX", "501").putString("sms", "0").commit();

        // An offline run: two location updates a second apart (a row's key is its time in seconds).
        online(false);
        UpdateLocationSignal.sendUpdateSignal(app, 51.5072, -0.1276);
        // 1100 ms rather than exactly 1000 leaves margin so the two update times fall in different
        // seconds.
        Thread.sleep(1100);
        UpdateLocationSignal.sendUpdateSignal(app, 51.5080, -0.1281);
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    private void open() {
        controller = Robolectric.buildActivity(LogDetailActivity.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.rv_signal);
        // Runs work the screen posted during setup before a test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLogListsTheQueuedSignalsOfAnOfflineRun() {
        open();
        // Two rows, one per update queued in setUp.
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            assertEquals("PUD", ((TextView) row.findViewById(R.id.txt_signal)).getText().toString());
            assertEquals("Pending", ((TextView) row.findViewById(R.id.txt_status)).getText().toString());
            // Each row's date shows six digits followed by six more in brackets.
            assertTrue(((TextView) row.findViewById(R.id.txt_date)).getText().toString().matches("\\d{6} \\(\\d{6}\\)"));
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llBottomQueue).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.txt_no_data).getVisibility());

        // Clearing also empties the database queue behind the list, read here through the static
        // helper on OrbisActivity.
        screen.findViewById(R.id.txtClear).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_no_data).getVisibility());
        assertEquals(0, OrbisActivity.databaseHelper.getAllSignals().size());
    }

    @Test
    public void stopHoldsTheQueueAndStartSendsIt() throws Exception {
        // Online before the receiver is created and before the screen opens; the offline test
        // below leaves setUp's offline state in place.
        online(true);
        // The instance is not kept; the test needs only that one has been created while online.
        new InternetConnectReceiver();
        open();
        TextView button = screen.findViewById(R.id.txtCancel);
        assertEquals("Stop Queue", button.getText().toString());

        button.performClick();
        assertEquals("Start Queue", button.getText().toString());
        assertEquals("STOP", prefs.getString("STOPQUEUE", ""));
        // About 200 ms of idling and sleeping in which a running queue would have sent; with it
        // stopped, the server must get nothing.
        idleAWhile();
        assertEquals(0, locationsReceived());
        // A new screen must read the stopped state back rather than start from "Stop Queue".
        open();
        button = screen.findViewById(R.id.txtCancel);
        assertEquals("reopened, the log shows the stopped queue", "Start Queue", button.getText().toString());

        button.performClick();
        assertEquals("Stop Queue", button.getText().toString());
        assertEquals("START", prefs.getString("STOPQUEUE", ""));
        // Both queued updates reach the server; waitFor polls since the requests go over a real
        // connection.
        waitFor("the queue sent", () -> locationsReceived() == 2);
        waitFor("the log emptied", () -> screen.findViewById(R.id.txt_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void offlineTheQueueButtonOnlySaysSo() {
        open();
        TextView button = screen.findViewById(R.id.txtCancel);
        button.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("Stop Queue", button.getText().toString());
        // The preference keeps its empty default, so the queue state was never written.
        assertEquals("", prefs.getString("STOPQUEUE", ""));
    }

    @Test
    public void theBluetoothLabelsScanForTheButton() {
        // Location and the Bluetooth scan and connect permissions, granted before the screen is
        // built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        open();

        // Before any scan, "Status" (connect) and "Signal" (ring) have no device to act on.
        screen.findViewById(R.id.txtStatus).performClick();
        screen.findViewById(R.id.txtSignalType).performClick();
        // The clicks with no device leave the screen open.
        assertFalse(screen.isFinishing());

        // The title starts a scan, which registers one callback with the shadow LE scanner.
        screen.findViewById(R.id.tv_Title).performClick();
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());
        BluetoothDevice button = adapter.getRemoteDevice("C4:7C:8D:6A:11:22");
        shadowOf(button).setName("TordaLio");
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        // The result is delivered straight to the registered callback, with a signal strength of
        // -60.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(button, null, -60, 0));
        // The found device's address is shown as a toast.
        assertEquals("C4:7C:8D:6A:11:22", ShadowToast.getTextOfLatestToast());

        // Found but not connected: ringing it is refused quietly.
        screen.findViewById(R.id.txtSignalType).performClick();

        // A second tap on the title stops the scan and removes its callback.
        screen.findViewById(R.id.tv_Title).performClick();
        assertEquals(0, scanner.getScanCallbacks().size());

        // Scanning again and connecting, then leaving the screen ends both.
        screen.findViewById(R.id.tv_Title).performClick();
        screen.findViewById(R.id.txtStatus).performClick();
        controller.destroy();
        // Destroying the screen both ends the scan and closes the GATT connection that was opened.
        assertEquals(0, scanner.getScanCallbacks().size());
        assertTrue(shadowOf(shadowOf(button).getBluetoothGatts().get(0)).isClosed());
    }

    private void online(boolean on) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // true installs a connected Wi-Fi NetworkInfo as the active network; false removes it so
        // the app sees no network.
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    private static int locationsReceived() {
        int n = 0;
        for (Map<String, String> signal : OrbisServer.signals()) {
            // Only signals the server recorded under the "location" endpoint count.
            n += "location".equals(signal.get("endpoint")) ? 1 : 0;
        }
        return n;
    }

    private static void idleAWhile() throws InterruptedException {
        // Ten rounds of idling with 20 ms sleeps, about 200 ms in all.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
