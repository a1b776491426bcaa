/*
 * Watches Bluetooth broadcasts and tears down the app's link when the remembered device goes away.
 * Each onReceive first loads four preference keys that describe the current connection. Only the
 * two ACL disconnect actions act on them, by comparing the event's device address with
 * Connected_Item_Device. On a match it posts a notification, interrupts processQueueExecutor,
 * turns the adapter off and removes all four keys, so later broadcasts find no stored device and
 * do nothing. The other actions only read extras. The ServiceConnection holds the
 * BluetoothLeService reference between its connect and disconnect callbacks.
 */
package com.quameren.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.activity.TabHostActivity;
import com.quameren.bluetoothDevices.BluetoothLeService;
import com.quameren.bluetoothDevices.ProcessQueueExecutor;

public class BluetoothDeviceReceiver extends BroadcastReceiver {
    public ProcessQueueExecutor processQueueExecutor = new ProcessQueueExecutor();
    private BluetoothLeService mBluetoothLeService;
    String clicked_item = "";
    String Connected_Item_DisplayName = "";
    String Connected_Item_Device = "";
    String Connectivity_Status = "";
    SharedPreferences preferences;
    /**
     * Sets mBluetoothLeService from the LocalBinder and initializes it on connect. On disconnect
     * the field goes back to null, so any code that uses it must check for null.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        @RequiresApi(api = 18)
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Preferences are reread on every broadcast rather than cached, so a device stored or
        // cleared elsewhere since the last event is seen here.
        preferences = ctx.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        clicked_item = preferences.getString("Connected_Item", "");
        Connected_Item_DisplayName = preferences.getString("Connected_Item_DisplayName", "");
        Connected_Item_Device = preferences.getString("Connected_Item_Device", "");
        Connectivity_Status = preferences.getString("Connectivity_Status", "");

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {

        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String name = device.getName();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            // A missing device extra makes getAddress throw; the catch swallows it and nothing is
            // cleared. equalsIgnoreCase matches the stored address even when its letter case
            // differs from the one the system reports.
            try {
                BluetoothDevice ConnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String CONNDEVICE_ADDRESS = ConnectedDevice.getAddress();
                if (CONNDEVICE_ADDRESS.equalsIgnoreCase(Connected_Item_Device)) {
                    // These steps run in this order. An exception partway through, such as a null
                    // default adapter on hardware without Bluetooth, leaves the notification
                    // posted but the four keys still stored.
                    showNotification(ctx);
                    processQueueExecutor.interrupt();
                    mBluetoothAdapter.disable();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("Connected_Item");
                    editor.remove("Connected_Item_DisplayName");
                    editor.remove("Connected_Item_Device");
                    editor.remove("Connectivity_Status");
                    // apply writes to disk asynchronously, but the in-memory preferences already
                    // lack the keys, so the next broadcast's getString calls return the empty
                    // defaults.
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // Same teardown as the disconnect-request branch. Whichever of the two actions arrives
            // first clears Connected_Item_Device, so the second no longer matches the device and
            // does not notify again.
            try {
                BluetoothDevice ConnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String CONNDEVICE_ADDRESS = ConnectedDevice.getAddress();
                if (CONNDEVICE_ADDRESS.equalsIgnoreCase(Connected_Item_Device)) {
                    showNotification(ctx);
                    processQueueExecutor.interrupt();
                    mBluetoothAdapter.disable();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("Connected_Item");
                    editor.remove("Connected_Item_DisplayName");
                    editor.remove("Connected_Item_Device");
                    editor.remove("Connectivity_Status");
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        }
    }

    /**
     * Posts a high-priority notification with the default sound, vibration and lights that opens
     * TabHostActivity when tapped and then dismisses itself. The fixed id 101 makes a repeat call
     * replace the earlier notification instead of adding another.
     */
    private void showNotification(Context ctx) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setSmallIcon(R.drawable.app_icon);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(uri);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        Intent notificationIntent = new Intent(ctx, TabHostActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
        mBuilder.setContentIntent(pendingIntent);
        mNotificationManager.notify(101, mBuilder.build());
    }
}
