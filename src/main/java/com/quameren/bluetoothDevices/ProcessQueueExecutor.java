package com.quameren.bluetoothDevices;

/**
 * The thread that works through the Bluetooth device's command queue; BluetoothDeviceReceiver
 * interrupts it when the device drops.
 */
public class ProcessQueueExecutor extends Thread {
}
