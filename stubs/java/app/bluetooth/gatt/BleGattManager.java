// Stand-in for the SOS button SDK's app.bluetooth.gatt.BleGattManager (the button's vendor SDK,
// not served here; the button is a Bluetooth LE device). Only what
// com.tordalio.spotypalconnect.service.BleInterface uses: the constructor, connectionEmitter,
// close(), connectionState, bluetoothGatt, macAddress, separationCharacteristic and
// ringCharacteristic. Works over Android's BluetoothGatt.
package app.bluetooth.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.rxjava3.core.ObservableEmitter;

/**
 * One connection to the SOS button at macAddress. It owns the BluetoothGattCallback and passes
 * what the button reports to the emitters of GattConnector (connection state), ClickNotifier
 * (clicks) and BatteryLevelObservable (battery level).
 *
 * The button's GATT layout:
 * - Battery Service 0x180F, Battery Level 0x2A19 (read, one byte, percent) - the standard ones;
 * - Immediate Alert 0x1802, Alert Level 0x2A06 (write: 0 silent, 2 ring) - the standard ones;
 * - the button service 6e4a0001-7c2b-4f3e-9a51-2d8b0c1e5f00 with
 *   separation 6e4a0002-... (write: 1 alert off, 2 alert on, 3 sleep) and
 *   click 6e4a0003-... (notify, one byte: 1 short, 2 double, 3 long press).
 *
 * connectionState is 1 while connected (services discovered), 0 otherwise.
 */
public class BleGattManager {

    static final UUID BATTERY_SERVICE = uuid16(0x180F);
    static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    static final UUID IMMEDIATE_ALERT_SERVICE = uuid16(0x1802);
    static final UUID ALERT_LEVEL = uuid16(0x2A06);
    static final UUID BUTTON_SERVICE = UUID.fromString("6e4a0001-7c2b-4f3e-9a51-2d8b0c1e5f00");
    static final UUID SEPARATION = UUID.fromString("6e4a0002-7c2b-4f3e-9a51-2d8b0c1e5f00");
    static final UUID CLICK = UUID.fromString("6e4a0003-7c2b-4f3e-9a51-2d8b0c1e5f00");
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid16(0x2902);

    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTED = 1;

    final Context context;
    final BluetoothAdapter bluetoothAdapter;
    private final String macAddress;

    BluetoothGatt bluetoothGatt;
    int connectionState = STATE_DISCONNECTED;
    ObservableEmitter<String> connectionEmitter;
    BluetoothGattCharacteristic separationCharacteristic;
    BluetoothGattCharacteristic ringCharacteristic;
    BluetoothGattCharacteristic clickCharacteristic;
    BluetoothGattCharacteristic batteryCharacteristic;
    final List<ObservableEmitter<String>> clickEmitters = new CopyOnWriteArrayList<>();
    final List<ObservableEmitter<Double>> batteryEmitters = new CopyOnWriteArrayList<>();

    public BleGattManager(Context context, BluetoothAdapter bluetoothAdapter, String macAddress) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.macAddress = macAddress;
    }

    public ObservableEmitter<String> getConnectionEmitter() {
        return connectionEmitter;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /** Null until a connection has discovered the button's services. */
    public BluetoothGattCharacteristic getSeparationCharacteristic() {
        return separationCharacteristic;
    }

    /** Null until a connection has discovered the button's services. */
    public BluetoothGattCharacteristic getRingCharacteristic() {
        return ringCharacteristic;
    }

    /**
     * Ends the connection: disconnects and closes the GATT client, and tells the connection's
     * subscriber "Disconnected" and completes it. The click and battery subscribers get an error.
     */
    public synchronized void close() {
        BluetoothGatt gatt = bluetoothGatt;
        // Cleared first, so the callback ignores what this disconnect reports.
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        ObservableEmitter<String> emitter = connectionEmitter;
        connectionEmitter = null;
        if (emitter != null && gatt != null) {
            emitter.onNext("Disconnected");
        }
        disconnected();
        if (emitter != null) {
            emitter.onComplete();
        }
    }

    private void disconnected() {
        connectionState = STATE_DISCONNECTED;
        separationCharacteristic = null;
        ringCharacteristic = null;
        clickCharacteristic = null;
        batteryCharacteristic = null;
        IllegalStateException notConnected = new IllegalStateException("Device " + macAddress + " is not connected");
        for (ObservableEmitter<String> emitter : clickEmitters) {
            emitter.tryOnError(notConnected);
        }
        clickEmitters.clear();
        for (ObservableEmitter<Double> emitter : batteryEmitters) {
            emitter.tryOnError(notConnected);
        }
        batteryEmitters.clear();
    }

    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (BleGattManager.this) {
                if (gatt != bluetoothGatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnected();
                    if (connectionEmitter != null) {
                        connectionEmitter.onNext("Disconnected");
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (BleGattManager.this) {
                if (gatt != bluetoothGatt) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (connectionEmitter != null) {
                        connectionEmitter.tryOnError(new IllegalStateException("Service discovery on " + macAddress + " failed with status " + status));
                    }
                    return;
                }
                batteryCharacteristic = characteristic(gatt, BATTERY_SERVICE, BATTERY_LEVEL);
                ringCharacteristic = characteristic(gatt, IMMEDIATE_ALERT_SERVICE, ALERT_LEVEL);
                separationCharacteristic = characteristic(gatt, BUTTON_SERVICE, SEPARATION);
                clickCharacteristic = characteristic(gatt, BUTTON_SERVICE, CLICK);
                connectionState = STATE_CONNECTED;
                if (connectionEmitter != null) {
                    connectionEmitter.onNext("Connected");
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            read(gatt, characteristic, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            read(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(gatt, characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(gatt, characteristic, characteristic.getValue());
        }
    };

    /**
     * A battery read: the level (0 to 100) goes to every waiting subscriber, which then completes.
     */
    private void read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (gatt != bluetoothGatt || !BATTERY_LEVEL.equals(characteristic.getUuid())) {
            return;
        }
        for (ObservableEmitter<Double> emitter : batteryEmitters) {
            batteryEmitters.remove(emitter);
            if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0) {
                emitter.onNext((double) (value[0] & 0xFF));
                emitter.onComplete();
            } else {
                emitter.tryOnError(new IllegalStateException("Reading the battery level of " + macAddress + " failed with status " + status));
            }
        }
    }

    /**
     * A click notification: "short", "double" or "long" goes to every click subscriber.
     */
    private void changed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt != bluetoothGatt || !CLICK.equals(characteristic.getUuid()) || value == null || value.length == 0) {
            return;
        }
        String click;
        switch (value[0]) {
            case 1:
                click = "short";
                break;
            case 2:
                click = "double";
                break;
            case 3:
                click = "long";
                break;
            default:
                return;
        }
        for (ObservableEmitter<String> emitter : clickEmitters) {
            emitter.onNext(click);
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    private static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
