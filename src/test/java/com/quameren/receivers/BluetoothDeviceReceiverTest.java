/*
 * A Robolectric test sends Bluetooth ACL broadcasts to BluetoothDeviceReceiver while the
 * preferences record BUTTON as the connected device. A connect of that device and a disconnect of
 * another address leave notification 101 absent and the stored address unchanged. A disconnect of
 * the stored device posts notification 101 and removes both Connected_Item_Device and
 * Connectivity_Status.
 */
package com.quameren.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.quameren.Util.GlobalConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bluetooth notices (BluetoothDeviceReceiver, declared for the ACL broadcasts): when the stored
 * device drops, the user is notified and the stored connection is forgotten; other devices and
 * connects change nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceReceiverTest {

    /**
     * The address the preferences mark as connected; the other address used differs only in its
     * last byte.
     */
    private static final String BUTTON = "AA:BB:CC:DD:EE:01";

    @Test
    public void storedDeviceDroppingIsNoticedAndForgotten() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString("Connected_Item", "1").putString("Connected_Item_DisplayName", "SOS button")
                .putString("Connected_Item_Device", BUTTON).putString("Connectivity_Status", "Connected").commit();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        send(app, BluetoothDevice.ACTION_ACL_CONNECTED, BUTTON);
        send(app, BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:BB:CC:DD:EE:02");
        // No notification with id 101 is posted for a connect or for a device that is not stored.
        assertNull(shadowOf(notifications).getNotification(101));
        assertEquals(BUTTON, preferences.getString("Connected_Item_Device", ""));

        send(app, BluetoothDevice.ACTION_ACL_DISCONNECTED, BUTTON);
        assertNotNull(shadowOf(notifications).getNotification(101));
        assertFalse(preferences.contains("Connected_Item_Device"));
        assertFalse(preferences.contains("Connectivity_Status"));
    }

    private static void send(Application app, String action, String address) {
        // getRemoteDevice builds a BluetoothDevice for the address, which is sent in EXTRA_DEVICE,
        // the extra that ACL broadcasts carry.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling lets the receiver run before the caller's checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
