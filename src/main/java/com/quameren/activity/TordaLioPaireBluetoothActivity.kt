/*
 * Lets a user find and operate a BLE tag. On create it requests location permission and Bluetooth
 * enabling, then connects each button to a BleScanner or to the BleInterface of the last scanned
 * device. A scan result rebuilds bleDeviceConnection and shows that address as the only row of the
 * device list. The connect, battery, click, sleep, ring and separation buttons all act on that
 * instance, so a scan must emit before they are used. Every result is logged and shown through
 * toast, which posts to the UI thread. The top-level request codes declared here are also used by
 * LogDetailActivity.
 */
package com.quameren.activity

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quameren.R
import com.quameren.adapter.TordaLioAdapter
import com.tordalio.spotypalconnect.service.BleInterface
import com.tordalio.spotypalconnect.service.BleScanner

import io.reactivex.rxjava3.disposables.Disposable

/**
 * A top-level constant, visible throughout the package, used as the request code when asking the
 * user to enable Bluetooth.
 */
const val REQUEST_ENABLE_BT = 101
/**
 * The request code passed with the location permission request in checkLocationPermission.
 */
const val REQUEST_LOCATION = 100

class TordaLioPaireBluetoothActivity : AppCompatActivity() {
    private lateinit var bluetoothManager: BluetoothManager
    lateinit var bluetoothAdapter: BluetoothAdapter
    internal lateinit var bleScannerInterface: BleScanner
    lateinit var bleDeviceConnection: BleInterface
    internal var scanningDisposable: Disposable? = null
    internal var connection: Disposable? = null
    /**
     * Updated from connection emissions, and true only for a state string equal to "connected",
     * ignoring case.
     */
    internal var isConnected: Boolean = false
    /**
     * Both toggle flags start false, so the first tap sends true. Each flag flips only when the
     * command does not throw.
     */
    internal var isDeviceRinging: Boolean = false
    private var isSeparationOn: Boolean = false

    var tag = "test"
    private var linearLayoutManager: LinearLayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spoty_pal_paire_bluetooth)

        // The returned value is not used, so setup continues whether or not permission has been
        // granted yet.
        checkLocationPermission()

        //set the bluetooth manager and adapter
        this.bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        this.bluetoothAdapter = bluetoothManager.adapter

        //bleScannerInterface is used to scan
        this.bleScannerInterface = BleScanner(this, bluetoothAdapter)
        //if there is no bluetooth enabled, request bluetooth enabling.
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }

        //Setup scan button
        val scanButton = findViewById<Button>(R.id.scanButton)
        // Each tap either starts a new scan or, while the scanner still reports scanning, disposes
        // the current one.
        scanButton.setOnClickListener{
            //if the interface is not in a scanning state, start a scan
            if (!this.bleScannerInterface.isScanning) {
                //rx java subscription to scan for devices
                scanningDisposable = this.bleScannerInterface.startScanForDevices()
                        .subscribe(
                                {
                                    //scan returns a mac address
                                    macAddress ->
                                    Log.i(tag, "New scanned device: " + macAddress)
                                    toast("New scanned device: " + macAddress)

                                    //set up the interface which allows to do some actions with the smart tag
                                    this.bleDeviceConnection = BleInterface(this, bluetoothAdapter, macAddress)

                                    // Replaces the whole device list with this single address, so
                                    // the list shows only the latest result.
                                    updateAdapterItem(macAddress)

                                },
                                { error ->
                                    run {
                                        Log.e(tag, "An error occurred: " + error.localizedMessage)
                                        toast("An error occurred: " + error.localizedMessage)
                                    }
                                })
            } else {
                //if the interface is in a scanning state, stop the scan
                if (scanningDisposable != null) {
                    scanningDisposable!!.dispose()
                    scanningDisposable = null
                }
            }
        }


        //Setup connect button
        val connectButton = findViewById<Button>(R.id.connectButton)
        // If no scan has emitted yet, reading the lateinit bleDeviceConnection throws, because the
        // property is still uninitialized.
        connectButton.setOnClickListener {
            if (isConnected && connection != null) {
                //if the interface is connected to the device, disconnect it
                connection!!.dispose()
                toast("New connection state: Disconnected")
                connection = null
            } else {
                //connect to the device without auto connect
                connection = this.bleDeviceConnection.connect(false)
                        .subscribe({
                            //new connection state
                           connectionState ->
                            Log.i(tag, "Connection state is: " + connectionState)
                            toast("New connection state: " + connectionState)
                            // Any state other than "connected" clears the flag, which allows the
                            // next tap to connect again.
                            isConnected = connectionState.equals("connected", ignoreCase = true)
                        },
                                {
                                    connectionError ->
                                    run {
                                        Log.e(tag, "Connection error occurred: " + connectionError.localizedMessage)
                                        toast("Connection error occurred: " + connectionError.localizedMessage)
                                    }
                                })
            }
        }

        //Setup read battery life button
        val batteryButton = findViewById<Button>(R.id.batteryButton)
        // The subscription is not stored, so it is never disposed by this activity.
        batteryButton.setOnClickListener{
            this.bleDeviceConnection.readBatteryLife()
                    .subscribe({
                        batteryLevel ->
                        Log.i(tag, "Battery level is " + batteryLevel)
                        toast("Battery level is " + batteryLevel)
                    },
                            {
                                error ->
                                run {
                                    Log.e(tag, "An error occurred: " + error.localizedMessage)
                                    toast("An error occurred: " + error.localizedMessage)
                                }
                            })
        }

        //Setup on click button
        val clickButton = findViewById<Button>(R.id.clickButton)
        // Each tap opens another click subscription on the current device, and none of them is
        // stored.
        clickButton.setOnClickListener{
            this.bleDeviceConnection.subscribeToButtonClick()
                    .subscribe({
                        clickEmitted: String ->
                        run {
                            Log.i(tag, "New click: " + clickEmitted)
                            toast("New click: " + clickEmitted)
                        }
                    }, { error ->
                        run {
                            Log.e(tag, "An error occurred: " +error.localizedMessage)
                            toast("An error occurred: " + error.localizedMessage)
                        }
                    })
        }

        //Setup put to sleep button
        val sleepButton = findViewById<Button>(R.id.sleepButton)
        sleepButton.setOnClickListener {
            try {
                // Only IllegalStateException is caught here; other exceptions propagate out of the
                // click handler.
                this.bleDeviceConnection.putDeviceToSleep()
            } catch (error: IllegalStateException) {
                Log.e(tag, "An error occurred: " + error.localizedMessage)
                toast("An error occurred: " + error.localizedMessage)
            }
        }

        //Setup toggle device ring button
        val ringButton = findViewById<Button>(R.id.ringButton)
        ringButton.setOnClickListener {
            try {
                // Sends the new state instead of the current one. From false, the command carries
                // true and the flag then becomes true.
                this.bleDeviceConnection.toggleDeviceRing(!isDeviceRinging)
                isDeviceRinging = !isDeviceRinging

                this.bleDeviceConnection.subscribeToButtonClick()
                        .subscribe({
                            clickEmitted ->
                            run {
                                Log.i(tag, "New click: " + clickEmitted)
                                toast("New click: " + clickEmitted)
                            }
                        },
                                {
                                    error ->
                                    run {
                                        Log.e(tag, "An error occurred: " + error.localizedMessage)
                                        toast("An error occurred: " + error.localizedMessage)
                                    }
                                })
            } catch (error: IllegalStateException) {
                Log.e(tag, "An error occurred: " + error.localizedMessage)
                toast("An error occurred: " + error.localizedMessage)
            }
        }


        //Setup toggle separation alert button
        val separationButton = findViewById<Button>(R.id.separationButton)
        separationButton.setOnClickListener{
            try {
                // Same pattern as the ring button: sends !isSeparationOn, then flips the flag only
                // if no IllegalStateException was thrown.
                this.bleDeviceConnection.toggleSeparationAlert(!isSeparationOn)
                isSeparationOn = !isSeparationOn
            } catch (error: IllegalStateException) {
                Log.e(tag, "An error occurred: " + error.localizedMessage)
                toast("An error occurred: " + error.localizedMessage)
            }
        }

    }



    /**
     * Each call builds a new vertical layout manager and a new adapter over a one-element list,
     * which discards any previous rows.
     */
    fun updateAdapterItem(macAddress: String){

         var rv_devices = findViewById<View>(R.id.rvTordalioDevices) as RecyclerView
         // Set layout manager to position the items
        linearLayoutManager =
            LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
            )
rv_devices.layoutManager = linearLayoutManager


        // The name is always the fixed label "TordaLio", and only the address varies.
        val users = ArrayList<TordaLioModel>()
        users.add(TordaLioModel("TordaLio", macAddress))
             // Create adapter passing in the device data
        val mAdapter = TordaLioAdapter(users)
        // Attach the adapter to the recyclerview to populate items
        rv_devices.setAdapter(mAdapter)


     }

    /**
     * Returns true right away when fine location is already granted. Otherwise it requests the
     * permission, first showing an explanation dialog if the system says one is needed, and
     * returns false before the user answers. The answer arrives later under REQUEST_LOCATION.
     */
    private fun checkLocationPermission(): Boolean {
        val hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.title_location_permission)
                    .setMessage(R.string.text_location_permission)
                    .setPositiveButton(R.string.confirm
                    ) { dialogInterface, i ->
                        //Prompt the user once explanation has been shown
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION);
                    }.create().show()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Method that displays a toast
     *
     * @param message text to be displayed
     */
     fun toast(message: String) {
        runOnUiThread { //use 'run on UI thread' for toasts because they might execute in a different thread.
            Toast.makeText(
                this,
                message,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Row data for TordaLioAdapter: a display name and the device's MAC address.
     */
    data class TordaLioModel(
        val name: String,
        val address: String)
}
