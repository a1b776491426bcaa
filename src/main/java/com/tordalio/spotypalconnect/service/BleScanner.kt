/*
 * Scans for BLE devices whose advertised name is "tordalio", ignoring case, and emits each match's
 * address through an Observable. Subscribing stores the emitter in a shared field, checks
 * fine-location permission and that Bluetooth is on, then starts a scan if none is running.
 * Disposing the subscription stops the scan and clears the emitter. Because there is one emitter
 * field, a later subscription takes over the results from an earlier one.
 */
package com.tordalio.spotypalconnect.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

@Keep
class BleScanner(
    private val ctx: Context,
    private val bluetoothAdapter: BluetoothAdapter
) {
    // Read at each use: the adapter has no LE scanner while Bluetooth is off.
    private val bluetoothLeScanner
        get() = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
    private val tag = BleScanner::class.simpleName

    /**
     * Guards against starting a second scan or stopping a scan that is not running.
     */
    var isScanning: Boolean = false
        private set
    /**
     * Holds only the most recent subscriber. It is null when nobody is listening or after an
     * error.
     */
    private var scanningEmitter: ObservableEmitter<String>? = null
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)

            val device = result.device
            // The name can be null. Kotlin's String?.equals then returns false, so unnamed devices
            // are skipped.
            val name = device.name

            if (name.equals("tordalio", true)) {
                Log.d(tag,"TordaLio device: ${device.address}" )
                // A match that arrives with no emitter stops the scan, so a scan left running
                // without a listener ends on its next match.
                if (scanningEmitter != null) {
                    scanningEmitter?.onNext(device.address)
                } else {
                    stopScanForDevices()
                }
            }
        }
    }

    private fun stopScanForDevices() {
        if (isScanning) {
            isScanning = false
            Log.d(tag, "Will stop scanning")
            bluetoothLeScanner.stopScan(leScanCallback)
        }
    }

    fun startScanForDevices(): Observable<String> {
        return Observable.create { emitter ->
            scanningEmitter = emitter

            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // If a scan is already running and Bluetooth is on, nothing new is started. The
                // new emitter just receives results from the existing scan.
                if (!isScanning && bluetoothAdapter.isEnabled) {
                    isScanning = true
                    bluetoothLeScanner.startScan(leScanCallback)
                } else if (!bluetoothAdapter.isEnabled) {
                    emitter.onError(Throwable("Bluetooth is off"))
                    scanningEmitter = null
                }
            } else {
                emitter.onError(Throwable("No location access"))
                scanningEmitter = null
            }

            // Cancelling stops the scan and clears the emitter, so any late callbacks fall into
            // the stop branch above.
            emitter.setCancellable {
                stopScanForDevices()
                scanningEmitter = null
            }
        }
    }
}
