// Stand-in for the SOS button SDK's app.bluetooth.gatt.ClickNotifier (the button's vendor SDK,
// not served here). Only what com.tordalio.spotypalconnect.service.BleInterface uses: the
// constructor, as the ObservableOnSubscribe<String> of Observable.create.
package app.bluetooth.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

/**
 * Emits each press of the button: "short", "double" or "long" (see BleGattManager). Subscribing
 * turns on notifications of the click characteristic (locally and through its Client
 * Characteristic Configuration descriptor); it fails when the button is not connected or
 * refuses. The subscription ends with an error when the connection ends.
 */
public class ClickNotifier implements ObservableOnSubscribe<String> {

    private final BleGattManager manager;

    public ClickNotifier(BleGattManager manager) {
        this.manager = manager;
    }

    @Override
    public void subscribe(final ObservableEmitter<String> emitter) {
        synchronized (manager) {
            BluetoothGatt gatt = manager.bluetoothGatt;
            if (gatt == null || manager.connectionState != BleGattManager.STATE_CONNECTED || manager.clickCharacteristic == null) {
                emitter.onError(new IllegalStateException("Device " + manager.getMacAddress() + " is not connected"));
                return;
            }
            manager.clickEmitters.add(emitter);
            emitter.setCancellable(() -> manager.clickEmitters.remove(emitter));
            if (!gatt.setCharacteristicNotification(manager.clickCharacteristic, true)) {
                emitter.tryOnError(new IllegalStateException("Device " + manager.getMacAddress() + " refused click notifications"));
                return;
            }
            BluetoothGattDescriptor descriptor = manager.clickCharacteristic.getDescriptor(BleGattManager.CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(descriptor)) {
                    emitter.tryOnError(new IllegalStateException("Device " + manager.getMacAddress() + " refused click notifications"));
                }
            }
        }
    }
}
