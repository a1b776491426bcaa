/*
 * Robolectric tests drive the SOS button screen and the dashboard with a simulated TordaLio
 * button, then check views, stored preferences, toasts, started activities and notifications. The
 * connection, the nearby list and the listeners live in static fields of OrbisRedAlert,
 * TordaLioSOSActivity, the location service companion and Session, so setUp resets them before
 * each test. dashboard() starts the OrbisServer back end and stores a logged-in user, and
 * connectedButton() connects the button through the screen's own scan. The row, menu and text
 * helpers operate the list's first row. idle advances the main looper's clock so that delayed work
 * runs.
 */
package com.quameren.activity;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.server.OrbisServer;
import com.quameren.services.UpdateCoordinatesFusedApiService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SOS button screen: scan, connect, ring and disconnect a TordaLio button; with the dashboard
 * open, the connected button's long press raises a red alert and a dropped link is notified.
 */
@RunWith(RobolectricTestRunner.class)
public class TordaLioSOSActivityTest {

    /**
     * Address the simulated button advertises; the first row of the list is expected to show it.
     */
    private static final String MAC = "C4:7C:8D:6A:10:01";

    private Application context;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The app reads this preference file; dashboard() writes the login into it, and the
        // long-press test reads the red alert flags from it.
        preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // Granted by default so that scans can proceed; the permission test denies it first.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The connection and the listeners are static, so one test's button must not reach the next.
        OrbisRedAlert.bleDeviceConnection = null;
        OrbisRedAlert.tordaLioNearbyList.clear();
        OrbisRedAlert.firstTime = true;
        OrbisRedAlert.isDeviceRinging = false;
        TordaLioSOSActivity.connection = null;
        UpdateCoordinatesFusedApiService.Companion.setBleDeviceConnection(null);
        Session.setTordaLioDeviceClickListener(null);
        Session.setTordaLioDisConnectedListener(null);
        Session.setTordaLioScanningListener(null);
    }

    @After
    public void tearDown() {
        // Runs after every test, including the tests that never started the server.
        OrbisServer.stop();
    }

    @Test
    public void scanConnectRingAndDisconnect() {
        // With firstTime false, the scan only lists the button, so this test connects it through
        // the row menu (compare connectedButton, which leaves firstTime true).
        OrbisRedAlert.firstTime = false;
        TordaLioButton button = new TordaLioButton(MAC, 80);
        TordaLioSOSActivity screen = Robolectric.buildActivity(TordaLioSOSActivity.class).setup().get();
        TextView scan = screen.findViewById(R.id.txtScan);

        // The scan finds the button: the first row shows its address and the "no device" text is
        // hidden.
        scan.performClick();
        View row = row(screen);
        assertEquals(MAC, text(row, R.id.txtMacAddress));
        assertEquals(View.GONE, screen.findViewById(R.id.txtNoDevice).getVisibility());

        // deviceConnection on an unconnected row starts the connection, and button.accept()
        // completes it from the button's side; the row is fetched again because the list has
        // changed.
        menu(row, R.id.deviceConnection);
        button.accept();
        row = row(screen);
        assertEquals("Connected", status());
        assertEquals("Connected for red alert,100% battery remaining", text(row, R.id.txtConnection));
        // The scan label reads "Scan" once the button is connected.
        assertEquals("Scan", scan.getText().toString());

        menu(row, R.id.findMyDevice);
        // findMyDevice writes the single byte 2 to the button's ringer.
        assertArrayEquals(new byte[]{2}, button.ringer());

        // The same menu item on a connected row disconnects it: the GATT is closed, and the
        // connection object stays set but reports that it is not connected.
        menu(row, R.id.deviceConnection);
        assertTrue(shadowOf(button.gatt()).isClosed());
        assertFalse(OrbisRedAlert.bleDeviceConnection.isDeviceConnected());
        assertEquals("Disconnected", status());
        assertEquals("Not connected", text(row(screen), R.id.txtConnection));
    }

    @Test
    public void scanWithoutLocationAccessOrWithBluetoothOffShowsWhyAndStops() {
        // Without fine location access, the scan that runs when the screen is set up stops with a
        // toast and leaves the label as "Scan".
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new TordaLioButton(MAC, 80);
        TordaLioSOSActivity screen = Robolectric.buildActivity(TordaLioSOSActivity.class).setup().get();
        assertEquals("An error occurred: No location access", ShadowToast.getTextOfLatestToast());
        assertEquals("Scan", ((TextView) screen.findViewById(R.id.txtScan)).getText().toString());

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With Bluetooth off and BLE scanning not always available, setup asks for Bluetooth
        // through ACTION_REQUEST_ENABLE, shows a toast and lists nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen = Robolectric.buildActivity(TordaLioSOSActivity.class).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals("An error occurred: Bluetooth is off", ShadowToast.getTextOfLatestToast());
        assertTrue(OrbisRedAlert.tordaLioNearbyList.isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtNoDevice).getVisibility());

        // Bluetooth turned on with the screen open: the next scan finds the button.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen.findViewById(R.id.txtScan).performClick();
        assertEquals(1, OrbisRedAlert.tordaLioNearbyList.size());
    }

    @Test
    public void longPressOfTheConnectedButtonRaisesRedAlert() throws Exception {
        // The dashboard is built before the button connects, so that it can ring the button and
        // listen to its presses.
        DashboardActivity dashboard = dashboard();
        TordaLioButton button = connectedButton();

        // press(1) is a short press and starts no activity; press(3) below is the long press that
        // opens RedAlertActivity.
        button.press(1);
        idle(Duration.ofSeconds(1));
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        button.press(3);
        idle(Duration.ofSeconds(1));
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(RedAlertActivity.class.getName(), started.getComponent().getClassName());
        // A long press leaves redalert "2", Triggerfrom "RedAlert" and RedAlertSoSByTordaLio
        // "yes", and batteryStatus takes the 80 the button was built with.
        assertEquals("2", preferences.getString("redalert", ""));
        assertEquals("RedAlert", preferences.getString("Triggerfrom", ""));
        assertEquals("yes", preferences.getString("RedAlertSoSByTordaLio", ""));
        assertEquals("80.0", DashboardActivity.batteryStatus);
    }

    @Test
    public void theLocationServiceTakesEachPressOnceHoweverOftenItStarts() {
        TordaLioButton button = new TordaLioButton(MAC, 80);
        Robolectric.buildActivity(TordaLioSOSActivity.class).setup();
        button.accept();
        // No dashboard exists in this test, so the location service is handed the connection
        // directly.
        UpdateCoordinatesFusedApiService.Companion.setBleDeviceConnection(OrbisRedAlert.bleDeviceConnection);
        ServiceController<UpdateCoordinatesFusedApiService> service = Robolectric.buildService(UpdateCoordinatesFusedApiService.class).create();
        // Two start commands, with ids 1 and 2, start the service twice; a single press must still
        // produce exactly one toast.
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        idle(Duration.ofSeconds(6));
        // Toasts shown while the service starts are counted here and left out of the check.
        int toasts = ShadowToast.shownToastCount();
        button.press(1);
        idle(Duration.ofSeconds(1));
        assertEquals(1, ShadowToast.shownToastCount() - toasts);
        assertEquals("New click: short", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void droppedButtonIsNotifiedAndForgotten() throws Exception {
        dashboard();
        TordaLioButton button = connectedButton();

        // drop() breaks the link from the button's side.
        button.drop();
        idle(Duration.ofSeconds(1));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(notification ->
                "SOS Button Disconnected".equals(notification.extras.getString(Notification.EXTRA_TEXT))));
        assertEquals("Disconnected", status());
        // After a drop, the static state matches what setUp sets: no connection, firstTime true
        // and an empty list.
        assertNull(OrbisRedAlert.bleDeviceConnection);
        assertTrue(OrbisRedAlert.firstTime);
        assertTrue(OrbisRedAlert.tordaLioNearbyList.isEmpty());
    }

    /** The dashboard of a logged-in user, with the back end running. */
    private DashboardActivity dashboard() throws Exception {
        // The port comes from base_url, so the app's own requests reach this server.
        OrbisServer.start(Uri.parse(context.getString(R.string.base_url)).getPort());
        // The stored values of a logged-in user; DEMO_NUMBER is the number the server accepts.
        preferences.edit().putString("STATUS", "1").putString("Name", "Sam Taylor")
                .putString("number", OrbisServer.DEMO_NUMBER).putString("L_INDEX", "501").putString("REF_ID", "1001")
                .putString("updateTemplateSettings", "1").commit();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // One second lets the dashboard's startup work run; the clear leaves only activities that
        // the button starts for later checks.
        idle(Duration.ofSeconds(1));
        shadowOf(dashboard).clearNextStartedActivities();
        return dashboard;
    }

    /**
     * Opens the SOS button screen with no button connected since the last disconnect: its scan
     * finds the button and connects it at once. The dashboard then rings it, reads its battery and
     * listens to its presses.
     */
    private TordaLioButton connectedButton() {
        TordaLioButton button = new TordaLioButton(MAC, 80);
        // firstTime is still true from setUp, so this setup's scan connects the button at once.
        Robolectric.buildActivity(TordaLioSOSActivity.class).setup();
        button.accept();
        assertEquals("Connected", status());
        // Eleven seconds let the dashboard take over the button; after that the ringer holds 0.
        idle(Duration.ofSeconds(11));
        assertArrayEquals(new byte[]{0}, button.ringer());
        return button;
    }

    /** The button's state as the app stores it (Session, the default preferences). */
    private String status() {
        // Session reads the default preferences, not the PREF_NAME file used elsewhere in the
        // test.
        return new Session(context).getPrefrences("SpotiPalDeviceStatus", "").toString();
    }

    private static void idle(Duration duration) {
        // idleFor moves the main looper's clock forward and runs each task that falls due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static View row(TordaLioSOSActivity screen) {
        RecyclerView list = screen.findViewById(R.id.rvTordaLioDevices);
        // RecyclerView creates its rows only during layout; laying it out on a 1080 by 1920 box
        // makes the first row exist as child 0.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks an item of the row's menu. */
    private static void menu(View row, int itemId) {
        row.findViewById(R.id.ivSettings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the chosen item, so the popup never has to
        // be shown.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }
}
