/*
 * Drives the button-pairing screen against TordaLioButton, which makes Robolectric's Bluetooth
 * shadows report one button at MAC with battery level 64. The screen reports each outcome in a
 * toast, so most checks read the latest toast. The rest read the fake's GATT state or the device
 * list. setUp builds a new fake and a new screen for each test.
 */
package com.quameren.activity;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pairing screen (settings' device pairing): scan for the SOS button, connect it, read its
 * battery, ring it, hear its presses and disconnect it.
 */
@RunWith(RobolectricTestRunner.class)
public class TordaLioPaireBluetoothActivityTest {

    private static final String MAC = "C4:7C:8D:6A:10:02";

    private TordaLioButton button;
    private TordaLioPaireBluetoothActivity screen;

    @Before
    public void setUp() {
        // Grants the location permission that BLE scanning needs on Android, before the screen is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The 64 passed here is what the screen later reports as "Battery level is 64.0".
        button = new TordaLioButton(MAC, 64);
        screen = Robolectric.buildActivity(TordaLioPaireBluetoothActivity.class).setup().get();
    }

    @Test
    public void scanConnectBatteryRingAndDisconnect() {
        click(R.id.scanButton);
        assertEquals("New scanned device: " + MAC, ShadowToast.getTextOfLatestToast());
        RecyclerView list = screen.findViewById(R.id.rvTordalioDevices);
        // The list has no window to lay it out, so it is measured and laid out on a 1080×1920
        // frame by hand; otherwise it would have no child to read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("(" + MAC + ")", ((TextView) list.getChildAt(0).findViewById(R.id.txtMacAddress)).getText().toString());

        click(R.id.connectButton);
        // The click only opens the GATT connection; accept() reports it connected.
        button.accept();
        assertEquals("New connection state: Connected", ShadowToast.getTextOfLatestToast());
        click(R.id.batteryButton);
        assertEquals("Battery level is 64.0", ShadowToast.getTextOfLatestToast());
        click(R.id.ringButton);
        // Ringing writes 2 to the alert level, and a press of kind 3 is reported as a long click.
        assertArrayEquals(new byte[]{2}, button.ringer());
        button.press(3);
        assertEquals("New click: long", ShadowToast.getTextOfLatestToast());

        // A second click on the connect button disconnects, and the GATT is then closed.
        click(R.id.connectButton);
        assertEquals("New connection state: Disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(button.gatt()).isClosed());
    }

    @Test
    public void buttonActionsBeforeConnectingAreRefused() {
        click(R.id.scanButton);
        click(R.id.ringButton);
        assertEquals("An error occurred: Device " + MAC + " is not connected", ShadowToast.getTextOfLatestToast());
        // Toasts are reset between clicks, so each assertion sees the toast of its own click.
        ShadowToast.reset();
        click(R.id.batteryButton);
        assertEquals("An error occurred: Device " + MAC + " is not connected", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.sleepButton);
        assertEquals("An error occurred: Device " + MAC + " is not connected", ShadowToast.getTextOfLatestToast());
        // No action opened a GATT connection.
        assertTrue(shadowOf(button.device).getBluetoothGatts().isEmpty());
    }

    private void click(int id) {
        View view = screen.findViewById(id);
        view.performClick();
    }
}
