package com.quameren.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * A TordaLio SOS button in range, on Robolectric's Bluetooth shadows: it is found by a BLE scan
 * under the name "TordaLio", and a GATT connection to it offers the button's services (battery,
 * immediate alert for the ringer, the button service with separation and click).
 */
class TordaLioButton {

    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    static final UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    static final UUID BUTTON_SERVICE = UUID.fromString("6e4a0001-7c2b-4f3e-9a51-2d8b0c1e5f00");
    static final UUID SEPARATION = UUID.fromString("6e4a0002-7c2b-4f3e-9a51-2d8b0c1e5f00");
    static final UUID CLICK = UUID.fromString("6e4a0003-7c2b-4f3e-9a51-2d8b0c1e5f00");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    private final BluetoothGattCharacteristic click;

    /** Bluetooth on, and a button at macAddress with the given battery level in scan range. */
    TordaLioButton(String macAddress, int battery) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(macAddress);
        shadowOf(device).setName("TordaLio");

        BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{(byte) battery});
        batteryService.addCharacteristic(level);
        BluetoothGattService alertService = new BluetoothGattService(ALERT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        alertService.addCharacteristic(new BluetoothGattCharacteristic(ALERT_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService buttonService = new BluetoothGattService(BUTTON_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        buttonService.addCharacteristic(new BluetoothGattCharacteristic(SEPARATION,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        click = new BluetoothGattCharacteristic(CLICK, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        click.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        buttonService.addCharacteristic(click);

        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(batteryService);
            shadowOf(gatt).addDiscoverableService(alertService);
            shadowOf(gatt).addDiscoverableService(buttonService);
            shadowOf(gatt).allowCharacteristicNotification(click);
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
    }

    /** The latest GATT connection made to the button. */
    BluetoothGatt gatt() {
        return shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
    }

    /** The button accepts the pending connection (the app then discovers its services). */
    void accept() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The link to the button drops (out of range, switched off). */
    void drop() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** A press of the button: 1 short, 2 double, 3 long, as notified on its click characteristic. */
    void press(int kind) {
        BluetoothGatt gatt = gatt();
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, click, new byte[]{(byte) kind});
    }

    /** The last value the app wrote to the button's ringer (2 ring, 0 silent), null if none. */
    byte[] ringer() {
        return gatt().getService(ALERT_SERVICE).getCharacteristic(ALERT_LEVEL).getValue();
    }
}
