// Stand-in for the SOS button SDK's app.bluetooth.gatt.BatteryLevelObservable (the button's
// vendor SDK, not served here). Only what com.tordalio.spotypalconnect.service.BleInterface
// uses: the constructor, as the ObservableOnSubscribe<Double> of Observable.create.
package app.bluetooth.gatt;

import android.bluetooth.BluetoothGatt;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

/**
 * Reads the button's Battery Level characteristic (0x2A19) and emits the level in percent, then
 * completes. Fails when the button is not connected or the read does.
 */
public class BatteryLevelObservable implements ObservableOnSubscribe<Double> {

    private final BleGattManager manager;

    public BatteryLevelObservable(BleGattManager manager) {
        this.manager = manager;
    }

    @Override
    public void subscribe(final ObservableEmitter<Double> emitter) {
        synchronized (manager) {
            BluetoothGatt gatt = manager.bluetoothGatt;
            if (gatt == null || manager.connectionState != BleGattManager.STATE_CONNECTED || manager.batteryCharacteristic == null) {
                emitter.onError(new IllegalStateException("Device " + manager.getMacAddress() + " is not connected"));
                return;
            }
            manager.batteryEmitters.add(emitter);
            emitter.setCancellable(() -> manager.batteryEmitters.remove(emitter));
            if (!gatt.readCharacteristic(manager.batteryCharacteristic)) {
                emitter.tryOnError(new IllegalStateException("Reading the battery level of " + manager.getMacAddress() + " failed"));
            }
        }
    }
}
