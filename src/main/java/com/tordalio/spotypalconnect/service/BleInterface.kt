/*
 * Wraps one BleGattManager for a fixed MAC address and exposes it in two ways. Connecting, battery
 * level and button clicks are RxJava Observables built from connector classes that share the same
 * manager. Ringing, the separation alert and sleep are one-shot characteristic writes. The writes
 * need the manager's bluetoothGatt to be set, so a connection must be established first, otherwise
 * they throw IllegalStateException.
 */
package com.tordalio.spotypalconnect.service

import android.bluetooth.BluetoothAdapter
import android.content.Context
import androidx.annotation.Keep
import app.bluetooth.gatt.BatteryLevelObservable
import app.bluetooth.gatt.BleGattManager
import app.bluetooth.gatt.ClickNotifier
import app.bluetooth.gatt.GattConnector
import io.reactivex.rxjava3.core.Observable
import java.math.BigInteger

@Keep
class BleInterface(
    ctx: Context,
    bluetoothAdapter: BluetoothAdapter,
    macAddress: String
) {
    private var connection: BleGattManager = BleGattManager(ctx, bluetoothAdapter, macAddress)

    fun connect(autoConnect: Boolean): Observable<String> =
        if (connection.connectionEmitter != null) {
            connection.close()
            Observable.create(GattConnector(connection, autoConnect))
        } else {
            Observable.create(GattConnector(connection, autoConnect))
        }

    fun isDeviceConnected() =
        connection.connectionState == 1

    fun putDeviceToSleep() {
        if (connection.bluetoothGatt == null) {
            throw IllegalStateException("Device ${connection.macAddress} is not connected")
        }
        // BigInteger.valueOf(3).toByteArray() is the single byte 0x03. This is the same
        // characteristic that toggleSeparationAlert writes 1 or 2 to.
        connection.separationCharacteristic.setValue(BigInteger.valueOf(3).toByteArray())
        connection.bluetoothGatt!!.writeCharacteristic(connection.separationCharacteristic)
    }

    fun readBatteryLife(): Observable<Double> =
        Observable.create(BatteryLevelObservable(connection))

    fun subscribeToButtonClick(): Observable<String> =
        Observable.create(ClickNotifier(connection))

    fun toggleDeviceRing(enabled: Boolean) {
        val byte: Int
        if (enabled) {
            byte = 2
        } else {
            byte = 0
        }
        if (connection.bluetoothGatt == null) {
            throw IllegalStateException("Device ${connection.macAddress} is not connected")
        }
        // Enabled writes one byte 0x02, and disabled writes 0x00, since toByteArray of zero is a
        // single zero byte.
        connection.ringCharacteristic.setValue(BigInteger.valueOf(byte.toLong()).toByteArray())
        connection.bluetoothGatt!!.writeCharacteristic(connection.ringCharacteristic)
    }

    fun toggleSeparationAlert(enabled: Boolean) {
        val bte: Int
        if (enabled) {
            bte = 2
        } else {
            bte = 1
        }
        if (connection.bluetoothGatt == null) {
            throw IllegalStateException("Device ${connection.macAddress} is not connected")
        }
        // Enabled writes 0x02 and disabled writes 0x01, on the characteristic that
        // putDeviceToSleep sets to 0x03.
        connection.separationCharacteristic.setValue(BigInteger.valueOf(bte.toLong()).toByteArray())
        connection.bluetoothGatt!!.writeCharacteristic(connection.separationCharacteristic)
    }
}
