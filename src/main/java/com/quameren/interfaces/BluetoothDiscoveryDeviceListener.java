package com.quameren.interfaces;

import android.bluetooth.BluetoothDevice;

import com.quameren.receivers.BluetoothController;

/**
 * Callbacks for Bluetooth discovery and pairing. The controller is handed over through
 * setBluetoothController.
 */
public interface BluetoothDiscoveryDeviceListener {
    void setBluetoothController(BluetoothController bluetoothController);
    /**
     * Notify that the Bluetooth discovery started.
     *
     */
    void onDeviceDiscoveryStarted();

    /**
     * Notify that the Bluetooth discovery ended.
     *
     */
    void onDeviceDiscoveryEnd();

    /**
     * Called once a pairing attempt with a discovered device has finished.
     */
    void onDevicePairingEnded();

    void onBluetoothStatusChanged();

    void onBluetoothTurningOn();
    /**
     * Other device has been discovered.
     *
     * @param device the device
     */
    void onDeviceDiscovered(final BluetoothDevice device);


}
