/*
 * Shows the signals stored in the local database as a list, with a button that deletes them all
 * and a button that stops or starts a queue. The queue state is saved in SharedPreferences under
 * "STOPQUEUE" and restored on the next launch. The title, status and signal-type texts also act as
 * controls for a BLE tag. Tapping the title scans, and each scanned address replaces
 * bleDeviceConnection. Tapping the status connects or disconnects that device, and tapping the
 * signal type toggles its ring. The activity registers itself with Session, and the three Rx
 * subscriptions it keeps are disposed in onDestroy.
 */
package com.quameren.activity

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quameren.R
import com.quameren.Util.GlobalConstants
import com.quameren.Util.Session
import com.quameren.adapter.OfflineLogsAdapter
import com.quameren.database.DatabaseHelper
import com.quameren.interfaces.OnLogUpdateListener
import com.quameren.interfaces.OnSipDialogShowService
import com.tordalio.spotypalconnect.service.BleInterface
import com.tordalio.spotypalconnect.service.BleScanner

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

/**
 * Implements both listener interfaces so that Session can call updateAdapter and showDialogView on
 * this instance after onCreate passes it in.
 */
class LogDetailActivity :OrbisActivity(), OnSipDialogShowService, OnLogUpdateListener {


    /**
     * Set from each connection-state emission. It is true only when the emitted string equals
     * "connected", ignoring case, so any other state clears it.
     */
    private var isConnected= false;

    /**
     * Stays null until at least one signal exists, so setAdapter receives null when the database
     * starts out empty.
     */
    var offlineLogsAdapter: OfflineLogsAdapter? = null
    lateinit var txtClear: TextView
    lateinit var txtCancel: TextView
    lateinit var llBottomQueue: LinearLayout
    lateinit var ivBack: ImageView
    private var mSession: Session? = null
    lateinit var rvSignals: RecyclerView
    lateinit var txtNoData: TextView

    private lateinit var bluetoothAdapter: BluetoothAdapter
    private lateinit var bleScannerInterface: BleScanner
    private lateinit var bleDeviceConnection: BleInterface

    private var tag = "test"

    /**
     * Each of these three subscriptions is disposed in onDestroy, and each may be null at that
     * point.
     */
    private var scanningDisposable: Disposable? = null
    private var connection: Disposable? = null
    private var clickDisposable: Disposable? = null
    /**
     * Flipped only after toggleDeviceRing returns normally, so it tracks the last command that was
     * sent without an exception.
     */
    private var isDeviceRinging = false


    /**
     * Suppresses lint warnings for the Bluetooth calls below; no runtime permission check is made
     * in this method.
     */
    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_log_detail)
        mSession = Session(this)
        Session.setOnSipDialogShowService(this)

        // The same adapter is shared by the scanner and by every BleInterface built from a scan
        // result.
        this.bluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter;

        this.bleScannerInterface = BleScanner(this, bluetoothAdapter)

        // Asks the system to turn Bluetooth on, using the package-level request code
        // REQUEST_ENABLE_BT.
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent: Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }

        var tv_Title: TextView? = null
        tv_Title = findViewById(R.id.tv_Title)
        tv_Title.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View?) {

                // A single tap starts a scan, and the next tap, while the scanner still reports
                // scanning, disposes it.
                if (!bleScannerInterface.isScanning) {


                    // Every emitted address overwrites bleDeviceConnection, so a later connect
                    // uses the most recently scanned device. The empty error consumer means scan
                    // errors produce no message.
                    scanningDisposable = bleScannerInterface.startScanForDevices().subscribe({ macAddress ->
                        Log.i(tag, "New scanned device: " + macAddress)

                        Toast.makeText(this@LogDetailActivity,macAddress.toString(),Toast.LENGTH_SHORT).show()
                        bleDeviceConnection = BleInterface(this@LogDetailActivity, bluetoothAdapter, macAddress)

                    }, { throwable: Throwable? ->
                    })
                } else {
                    // Stopping works by disposing the subscription. Clearing the field lets
                    // onDestroy skip it.
                    if (scanningDisposable != null) {
                        scanningDisposable!!.dispose()
                        scanningDisposable = null
                    }
                }
            }
        })

        var txtStatus: TextView? = null
        txtStatus = findViewById(R.id.txtStatus)
        txtStatus.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View?) {
                // This disconnects only when both the flag and the subscription are set. Otherwise
                // it connects, once a scan has set bleDeviceConnection.
                if (isConnected && connection != null) {
                    // Disposing the subscription is the only disconnect step taken here.
                    connection!!.dispose()
                    Toast.makeText(this@LogDetailActivity,"New connection state: " + "Disconnected",Toast.LENGTH_SHORT).show()
                    connection = null


                } else if (this@LogDetailActivity::bleDeviceConnection.isInitialized) {
                    // Passes false to connect, the same value the pairing screen passes.
                    connection = bleDeviceConnection.connect(false).subscribe({ connectionState: String? ->
                        (context as LogDetailActivity).runOnUiThread(object:Runnable{
                            public override fun run() {
                                Toast.makeText(this@LogDetailActivity,connectionState.toString(),Toast.LENGTH_SHORT).show()
                                isConnected = connectionState.equals("connected", ignoreCase = true)

                                // subscribe to button clicks once the connection has had time to settle
                                val handler = Handler()
                                // Waits 5000 ms before subscribing to clicks. Every state emission
                                // schedules another subscription, which replaces the one before.
                                handler.postDelayed({
                                    // Drops the click subscription from an earlier emission before
                                    // replacing it, so only one click subscription stays stored.
                                    clickDisposable?.dispose()
                                    clickDisposable = bleDeviceConnection
                                        .subscribeToButtonClick().subscribe({ clickEmitted: String? ->
                                            runOnUiThread(object: Runnable {
                                                public override fun run() {
                                                    Log.i(tag, "New click: " + clickEmitted)
                                                    Toast.makeText(this@LogDetailActivity,"New click: " + clickEmitted, Toast.LENGTH_SHORT).show()

                                                }
                                            })
                                        }, object :Consumer<Throwable> {
                                            public override fun accept(throwable: Throwable) {
                                                Toast.makeText(this@LogDetailActivity,"An error occurred: " + throwable.localizedMessage, Toast.LENGTH_SHORT).show()
                                            }
                                        })
                                }, 5000)

                            }
                        })
                    }, object:Consumer<Throwable> {
                        public override fun accept(throwable: Throwable) {
                            Toast.makeText(this@LogDetailActivity,"Connection error occurred:" + throwable.localizedMessage,Toast.LENGTH_SHORT).show()

                        }
                    })
                }
            }
        })

        // Each tap sends the ring command and then opens a new click subscription that is not
        // stored and has empty handlers.
        var txtSignalType: TextView  = findViewById(R.id.txtSignalType)
        txtSignalType.setOnClickListener {

            try {
                // The current flag is passed before it flips. If this throws (no device scanned
                // yet, or not connected), the flip is skipped and the flag keeps its old value.
                bleDeviceConnection.toggleDeviceRing(isDeviceRinging)
                isDeviceRinging =! isDeviceRinging

                bleDeviceConnection.subscribeToButtonClick().subscribe({
                },{
                })

            }catch (ex: RuntimeException){

            }
        }


        // The list is read once here, and then again whenever the clear button is tapped or
        // updateAdapter is called.
        databaseHelper = DatabaseHelper(this)
        allSignals = databaseHelper.getAllSignals()


        txtClear = findViewById<TextView>(R.id.txtClear)
        txtCancel = findViewById<TextView>(R.id.txtCancel)
        llBottomQueue = findViewById(R.id.llBottomQueue)
        ivBack = findViewById<ImageView>(R.id.iv_back_setting)
        rvSignals = findViewById<RecyclerView>(R.id.rv_signal)
        txtNoData = findViewById<TextView>(R.id.txt_no_data)
        mSession = Session(this)
        // Passes this activity to Session as its OnLogUpdateListener.
        Session.onLogUpdate(this)


        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE)
        // A missing key returns the default "", so only a stored "STOP" changes the label to
        // "Start Queue".
        if (preferences.getString("STOPQUEUE", "").equals("STOP", ignoreCase = true)) {
            txtCancel.setText("Start Queue")
        }
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(applicationContext)
        rvSignals.setLayoutManager(mLayoutManager)
        // With no signals, the list and the bottom bar are hidden and the empty-state text is
        // shown.
        if (allSignals.size > 0) {
            offlineLogsAdapter = OfflineLogsAdapter(this, allSignals)
            llBottomQueue.setVisibility(View.VISIBLE)
        } else {
            rvSignals.setVisibility(View.GONE)
            txtNoData.setVisibility(View.VISIBLE)
            llBottomQueue.setVisibility(View.GONE)

        }
        rvSignals.setAdapter(offlineLogsAdapter)
        ivBack.setOnClickListener(object:View.OnClickListener {
            public override fun onClick(v: View?) {
                // Also called in onBackPressed, so a back-arrow tap reaches it twice.
                Session.getOnUpdateOnlineText()

                onBackPressed()
            }
        })
        txtCancel.setOnClickListener(object:View.OnClickListener {
            public override fun onClick(v: View?) {
                // The button label serves as the queue state. "Stop Queue" means the queue is
                // running, so a tap passes false to Session, relabels the button and saves "STOP".
                // Any other label passes true and saves "START". commit writes synchronously, and
                // nothing changes when there is no network.
                if (isNetworkAvailable()) {
                    if (txtCancel.getText().toString().equals(("Stop Queue"), ignoreCase = true)) {
                        Session.getStopQueueListener(false)
                        txtCancel.setText("Start Queue")
                        val editor: SharedPreferences.Editor = preferences.edit()
                        editor.putString("STOPQUEUE", "STOP")
                        editor.commit()
                    } else {
                        Session.getStopQueueListener(true)
                        txtCancel.setText("Stop Queue")
                        val editor: SharedPreferences.Editor = preferences.edit()
                        editor.putString("STOPQUEUE", "START")
                        editor.commit()
                    }
                } else {
                    Toast.makeText(this@LogDetailActivity,"No internet connection", Toast.LENGTH_SHORT).show()
                }
            }
        })
        txtClear.setOnClickListener(object:View.OnClickListener {
            public override fun onClick(v: View?) {
                // After deleteAll the reload is normally empty, which hides the list. If rows
                // still come back, a fresh adapter is built over them.
                databaseHelper.deleteAll()
                allSignals = databaseHelper.getAllSignals()

                if (allSignals.size > 0) {
                    offlineLogsAdapter = OfflineLogsAdapter(this@LogDetailActivity, allSignals)
                    llBottomQueue.setVisibility(View.VISIBLE)
                } else {
                    rvSignals.setVisibility(View.GONE)
                    txtNoData.setVisibility(View.VISIBLE)
                    llBottomQueue.setVisibility(View.GONE)

                }
                rvSignals.setAdapter(offlineLogsAdapter)
            }
        })
        // The receiver status is set only when there are stored signals, using network
        // availability as the flag.
        if (allSignals.size > 0) {
            if (isNetworkAvailable()) {
                OrbisActivity().changeTextStatus(true, "receiver")
            } else {
                OrbisActivity().changeTextStatus(false, "receiver")
            }
        }
    }

    /**
     * Sets the dashboard's static onbackPressForFingerPrint flag before finishing, and applies the
     * left-to-right slide animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        Session.getOnUpdateOnlineText()
        DashboardActivity.onbackPressForFingerPrint = true
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        finish()
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate.
        gpsCheck(this)
    }

    /**
     * Releases the scan, connection and click subscriptions so that their callbacks stop reaching
     * this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        scanningDisposable?.dispose()
        connection?.dispose()
        clickDisposable?.dispose()
    }

    /**
     * Unlike the onCreate and clear paths, this method also sets the list back to VISIBLE and
     * hides the empty text. That lets the list reappear after it was emptied.
     */
    override fun updateAdapter() {
        allSignals = databaseHelper.getAllSignals()
        if (allSignals.size > 0) {
            offlineLogsAdapter = OfflineLogsAdapter(this, allSignals)
            rvSignals.setVisibility(View.VISIBLE)
            txtNoData.setVisibility(View.GONE)
            llBottomQueue.setVisibility(View.VISIBLE)
        } else {
            rvSignals.setVisibility(View.GONE)
            txtNoData.setVisibility(View.VISIBLE)
            llBottomQueue.setVisibility(View.GONE)
        }
        rvSignals.setAdapter(offlineLogsAdapter)
    }

    /**
     * When the app is in the background, it launches the app named by packageName. Otherwise it
     * shows the SIP dialog on this activity.
     */
    override fun showDialogView() {


        if (isAppIsInBackground(this)) {
            val packageName = "com.orbisalertNew"
            launchApp(packageName,this)

        } else {
            showDialogForSip(this)
        }
    }
}
