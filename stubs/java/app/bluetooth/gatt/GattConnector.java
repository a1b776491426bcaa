// Stand-in for the SOS button SDK's app.bluetooth.gatt.GattConnector (the button's vendor SDK,
// not served here). Only what com.tordalio.spotypalconnect.service.BleInterface uses: the
// constructor, as the ObservableOnSubscribe<String> of Observable.create.
package app.bluetooth.gatt;

import android.bluetooth.BluetoothDevice;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

/**
 * Connects to the button with BluetoothDevice.connectGatt and emits the connection state as
 * text: "Connected" once the button's services are discovered, "Disconnected" when the link
 * drops or the connection is closed. Disposing the subscription closes the connection (unless a
 * newer connect has taken the manager over).
 */
public class GattConnector implements ObservableOnSubscribe<String> {

    private final BleGattManager manager;
    private final boolean autoConnect;

    public GattConnector(BleGattManager manager, boolean autoConnect) {
        this.manager = manager;
        this.autoConnect = autoConnect;
    }

    @Override
    public void subscribe(final ObservableEmitter<String> emitter) {
        synchronized (manager) {
            manager.connectionEmitter = emitter;
            BluetoothDevice device = manager.bluetoothAdapter.getRemoteDevice(manager.getMacAddress());
            manager.bluetoothGatt = device.connectGatt(manager.context, autoConnect, manager.gattCallback);
        }
        emitter.setCancellable(() -> {
            synchronized (manager) {
                if (manager.connectionEmitter == emitter) {
                    manager.close();
                }
            }
        });
    }
}
