/*
 * Turns the system's Bluetooth broadcasts into listener calls: the constructor hands itself to the
 * listener and registers for five actions, and onReceive matches each action to one listener
 * method, or to two for an adapter state change.
 */
package com.quameren.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quameren.interfaces.BluetoothDiscoveryDeviceListener;

/**
 * Passes the Bluetooth discovery and pairing broadcasts on to a BluetoothDiscoveryDeviceListener,
 * which gets this controller through setBluetoothController. Building one registers it for those
 * broadcasts on the given context; unregister it there when done.
 */
public class BluetoothController extends BroadcastReceiver {

    /**
     * A null listener throws a NullPointerException in the constructor, before anything is
     * registered.
     */
    private final BluetoothDiscoveryDeviceListener listener;

    public BluetoothController(Context context, BluetoothDiscoveryDeviceListener listener) {
        this.listener = listener;
        // The listener gets the controller before registration, so it holds it before any
        // broadcast can arrive.
        listener.setBluetoothController(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            listener.onDeviceDiscovered(device);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            listener.onDeviceDiscoveryStarted();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            listener.onDeviceDiscoveryEnd();
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing state extra reads as ERROR, which is not STATE_TURNING_ON, so only
            // onBluetoothStatusChanged follows.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_TURNING_ON) {
                listener.onBluetoothTurningOn();
            }
            // Every state change ends here; turning on calls onBluetoothTurningOn first.
            listener.onBluetoothStatusChanged();
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // A missing extra reads as ERROR and BOND_BONDING matches neither case, so neither
            // reaches the listener.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            // A pairing attempt ends bonded or, when it failed, not bonded.
            if (bondState == BluetoothDevice.BOND_BONDED || bondState == BluetoothDevice.BOND_NONE) {
                listener.onDevicePairingEnded();
            }
        }
    }
}
