package com.quameren.services

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.location.Location
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.Vibrator
import android.util.Log
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.quameren.OrbisRedAlert
import com.quameren.R
import com.quameren.Util.CounterClass
import com.quameren.Util.GlobalConstants
import com.quameren.Util.Session
import com.quameren.activity.RedAlertActivity
import com.quameren.activity.SetAmberActivity
import com.quameren.activity.TabHostActivity
import com.quameren.networking.GeoFenceSignals
import com.quameren.networking.MainTimerHandler
import com.tordalio.spotypalconnect.service.BleInterface
import com.tordalio.spotypalconnect.service.BleScanner

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The instance holds only per-start working state; everything that must survive between starts is
 * in SharedPreferences or the companion object.
 */
class UpdateCoordinatesFusedApiService : Service() {
    lateinit var powerManager: PowerManager
    lateinit var wakeLock: PowerManager.WakeLock
    lateinit var pendingIntent: PendingIntent
    /**
     * Captured once when the instance is created; setPUDAlarm and resetAlarm branch on it to pick
     * the alarm call for the running platform level.
     */
    val SDK_INT = Build.VERSION.SDK_INT
    lateinit var preferences: SharedPreferences

    /**
     * Posts the amber notification and reposts itself on mHandler every INTERVAL_update ms
     * (10000), so the alert repeats every ten seconds until stopRepeatingTask clears the handler.
     * mHandler must be assigned before run, which startRepeatingTask does.
     */
    var mHandlerTask: Runnable = object : Runnable {
        @RequiresApi(api = Build.VERSION_CODES.O)
        override fun run() {
            showNotification()
            mHandler.postDelayed(this, INTERVAL_update.toLong())
        }
    }
    /**
     * Read only by startRepeatingTask: while false, that call starts the notification loop,
     * otherwise it cancels it.
     */
    var amberStatus = false
    /**
     * Started-only service: returning null means clients cannot bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    lateinit var alarmManager: AlarmManager
    lateinit var alarm: Intent
    private lateinit var amberPreAlertMinutes: String
    private lateinit var amberPreAlertSeconds: String
    private lateinit var dateTime: String
    /**
     * Handler that carries the one-second amber tick; onStartCommand reloads it from
     * MainTimerHandler on every start, before the tick is posted.
     */
    var amberTimerHandler: Handler? = MainTimerHandler.getSubInstance()
    var amberTimerRunnable: Runnable? = null
    private lateinit var handler: Handler
    private lateinit var mHandler: Handler
    /**
     * Set from CounterClass.getInstance() only when the countdown is stopped, then cancelled and
     * cleared.
     */
    private var counterClass: CounterClass? = null
    /**
     * Both dates are written by each tick of amberTimerRunnable and not read elsewhere.
     */
    lateinit var dateCurrent: Date
    lateinit var dateDiff: Date

    /**
     * Called on the main thread for the first start and for every alarm-driven restart. The order
     * matters: preferences must be loaded first because every later step reads them, and the
     * foreground notification is posted before any other work.
     */
    @SuppressLint("InvalidWakeLockTag")
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        try {
            // Assigned on every start; appendLogAmberTime and the tick runnable read this field,
            // so they throw and only print a stack trace if they run before the first start.
            preferences =
                getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE)
            // On Android O and later, startMyOwnForeground posts the notification on its own
            // channel; older versions accept an empty Notification with id 2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground()
            } else {
                // run as a foreground service
                startForeground(2, Notification())
            }
            powerManager =
                getSystemService(POWER_SERVICE) as PowerManager
            wakeLock =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FCFCFCFC")
            // The wake lock is held only while the next alarm is being scheduled. An exception in
            // resetAlarm releases it and jumps to the catch below, skipping the location request,
            // the service checks and the geofence check.
            wakeLock.acquire()
            try { resetAlarm() } finally { wakeLock.release() }
            //Request the user's current location
            FusedLocation(this)
            //AmberTimerHandler initialization
            amberTimerHandler = MainTimerHandler.getSubInstance()
            // Pads the stored pre-alert values to two digits so they can match the tick's
            // "00:mm:ss" text: "5" becomes "05", "12" stays "12", and an empty value stays empty.
            amberPreAlertMinutes =
                checkLength(preferences.getString("AmberTimerPreAlertMinutes", "")!!)
            amberPreAlertSeconds =
                checkLength(preferences.getString("AmberTimerPreAlertSecond", "")!!)
            // With gpsposcriteria "4", BackgroundDetectedActivitiesService is started only when
            // the running-services list does not already contain it, so repeated starts don't
            // start it again.
            if (!isRecognitionServiceRunning() &&
                preferences.getString("gpsposcriteria", "")
                    .equals("4", ignoreCase = true)
            ) {
                startService(
                    Intent(
                        this,
                        BackgroundDetectedActivitiesService::class.java
                    )
                )
            }
            // With gpsposcriteria "3", the PUD alarm is armed only when
            // UpdateLocationIntentService is not running. Any other value skips both services.
            if (preferences.getString("gpsposcriteria", "")
                    .equals("3", ignoreCase = true) &&
                !isPudUpdateLocationServiceRunning()
            ) {
                setPUDAlarm()
            }

            appendLogAmberTime("Update cordinate servcie call")

            // The home-area check runs only once a home latitude has been saved. An empty or
            // non-numeric current coordinate or radius throws NumberFormatException here, which
            // the outer catch logs to allexception.txt; the check is then skipped for this start.
            if (Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolatSaved","").toString().isNotEmpty()){
                // Distance in meters between the last stored current position and the saved home
                // point.
                var distance: Float = distance(preferences.getString("currentLATTITUDE","").toString().toDouble(),
                    preferences.getString("currentLONGITUDE","").toString().toDouble(),
                    Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolatSaved","").toString().toDouble(),
                    Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolngSaved","").toString().toDouble())
                // Outside the radius takes the exit branch. For example, with radius "200", a
                // distance of 350 m is an exit and 150 m is an entry.
                if (distance >Session(this).getPrefrences("radius","").toString().toFloat() ){
                    // ExitValue records the last side seen: "false" after an exit, "true" after an
                    // entry. Each branch fires only when the stored value is the other side or
                    // empty, so repeated starts on the same side raise no further notifications.
                    // On the very first check, with no value stored, whichever side applies fires
                    // once.
                    if (Session(this).getPrefrences("ExitValue","").toString().equals("true", ignoreCase = true) || Session(this).getPrefrences("ExitValue","").toString().isEmpty()){
                        Session(this).setPrefrences("ExitValue","false")
                        notification("HomeSafe Exited - Orbis RedAlert",  "Orbis RedAlert has detected that you have exited the HomeSafe location.")
                        GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "HSL")
                    }
                }
                else{
                    // An entry also stops any running amber countdown. The tick is removed first,
                    // then the stored countdown is cleared, so the resume block after the catch
                    // finds millisInFuture empty and does not restart it in this same start.
                    if (Session(this).getPrefrences("ExitValue","").toString().equals("false", ignoreCase = true) || Session(this).getPrefrences("ExitValue","").toString().isEmpty()){
                        appendLogAmberTime("notification generate")
                        notification("HomeSafe Entered - Orbis RedAlert","Orbis RedAlert has detected that you entered the HomeSafe location. Any running Ambers will be stopped.")
                        if (amberTimerRunnable != null && amberTimerHandler != null) {
                            amberTimerHandler!!.removeCallbacks(amberTimerRunnable!!)
                        }
                        // commit writes synchronously, so the cleared values are on disk before
                        // stopAmberTimer and the geofence signal run.
                        var sa = preferences.edit()
                        sa.putString("millisInFuture", "")
                        sa.putString("countDownInterval", "")
                        sa.commit()
                        stopAmberTimer()
                        Session(this).setPrefrences("ExitValue","true")
                        appendLogAmberTime("stop amber timer")
                        GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "HSE")
                    }
                }

            }
        } catch (e: Exception) {
            // An exception at any earlier step ends only this block; the amber resume, the
            // Bluetooth steps and the return below still run.
            e.printStackTrace()
            appendLog("UpdateCordinatesFusedApiService.com  " + e.toString())
        }

        // A stored amber countdown is resumed only when millisInFuture is non-empty and
        // SetAmberActivity.r is null. The tick runnable of an earlier start is removed, the new one
        // is built, then posted after 64 ms.
        if (SetAmberActivity.r == null && !preferences.getString("millisInFuture", "")!!
                .isEmpty()
        ) {
            amberTimerRunnable?.let { amberTimerHandler!!.removeCallbacks(it) }
            startHandler()
            amberTimerHandler!!.postDelayed(amberTimerRunnable!!, 64)
        }


        // Reconnection is attempted only when the app object holds no BLE connection, no scan is
        // active, and the stored device status is "Connected".
        if (OrbisRedAlert.bleDeviceConnection == null && scanningDisposable == null && Session(this).getPrefrences("SpotiPalDeviceStatus","").equals("Connected")) {
            Session(OrbisRedAlert.getAppContext())
            // A scan starts only while Session has no click listener registered.
            if (Session.tordaLioDeviceClickListener == null) {
                scanningNearbyBluetooth()
            }

        }

        // Handler() binds to the looper of the calling thread, which is the main thread here. Each
        // start schedules one such five-second check.
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                // Uses the companion's connection, which the scan callback fills in, so this runs
                // only if that connection reports connected by the time the delay ends.
                if (bleDeviceConnection?.isDeviceConnected() == true) {
                    tordaLioDeviceEnable()
                }
            }
        }, 5000)
        // Returns the default Service result; the periodic restarts come from the alarm set in
        // resetAlarm, not from this value.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Works as a toggle: when the scanner is idle a new scan is subscribed, and when it is already
     * scanning the current scan is disposed and none is started. A disabled adapter only raises a
     * toast; the scan is still attempted.
     */
    private fun scanningNearbyBluetooth() {
        val bluetoothManger =
            OrbisRedAlert.getAppContext().getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManger.getAdapter()
        // A new BleScanner is built on every call and replaces the companion's scanner, so
        // isScanning below refers to this new instance.
        bleScannerInterface = BleScanner(OrbisRedAlert.getAppContext(), bluetoothAdapter)
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(OrbisRedAlert.getAppContext(), "Enable Bluetooth to pair SOS button", Toast.LENGTH_SHORT)
                .show()
        }
        if (!bleScannerInterface.isScanning) {
            scanningDisposable = bleScannerInterface.startScanForDevices().subscribe(
                object : Consumer<String> {
                    override fun accept(macAddress: String) {
                        // firstTimeScan is set false here and set back only by a connection error.
                        // Only the first MAC address reported since creates a BleInterface.
                        if (firstTimeScan) {
                            firstTimeScan = false
                            bleDeviceConnection =
                                BleInterface(OrbisRedAlert.getAppContext(), bluetoothAdapter, macAddress)
                            // buttonClickByService is reached with isConnected normally false
                            // here, so it takes the connect branch.
                            buttonClickByService()

                        }

                    }
                },
                object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        StringBuilder().append("An error occurred: ")
                    }
                })
            // Bluetooth off or no location access ends the scan before subscribe returns, so a
            // later start may scan again.
            if (scanningDisposable!!.isDisposed) scanningDisposable = null
        } else {
            // Stopping an active scan clears the field, so the condition in onStartCommand lets a
            // later start scan again.
            scanningDisposable?.dispose()
            scanningDisposable = null
        }
    }

    /**
     * Toggles the device link. If a live connection is recorded, it is disposed, the status
     * "Disconnected" is stored and reported to Session. Otherwise bleDeviceConnection, which must
     * already be set, is connected and its state stream is subscribed.
     */
    fun buttonClickByService() {
        if (isConnected && connection != null) {
            connection?.dispose()
            Toast.makeText(OrbisRedAlert.getAppContext(), "New connection state: Disconnected", Toast.LENGTH_SHORT).show()
            connection = null
            Session(OrbisRedAlert.getAppContext()).setPrefrences("SpotiPalDeviceStatus","Disconnected")
            Session(OrbisRedAlert.getAppContext())
            Session.getTordaLioScanning("Disconnected")

        } else {

            // The Disposable is kept in the companion so a later call or a connection error can
            // end the link.
            connection = bleDeviceConnection!!.connect(false).subscribe(
                object : Consumer<String> {
                    override fun accept(connectionState: String) {
                        Log.e("trcx", connectionState);
                        // Every emitted state string updates the flag: "connected" in any letter
                        // case sets it true, and any other value, such as "disconnected", sets it
                        // false.
                        isConnected = connectionState.equals("connected", ignoreCase = true)
                        Log.e("trcxxx", "tst")
                    }
                },
                object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        StringBuilder().append("Connection error occurred: ")
                        // Not connected: the scan ends, so the next start scans and connects anew.
                        isConnected = false
                        connection = null
                        scanningDisposable?.dispose()
                        scanningDisposable = null
                        firstTimeScan = true
                    }
                }
            )
        }

    }

    /**
     * Marks the device as connected in Session and listens for button presses. It needs
     * bleDeviceConnection to be non-null, which the five-second check in onStartCommand ensures by
     * calling it only when that connection reports connected.
     */
    fun tordaLioDeviceEnable() {
        Log.e("trc","dismiss")
        Session(OrbisRedAlert.getAppContext())
        Session.getTordaLioScanning("Connected")

        // The clicks of an earlier start are disposed, so each press is handled once.
        buttonClick?.dispose()
        buttonClick = bleDeviceConnection!!.subscribeToButtonClick().subscribe(
            object : Consumer<String> {
                override fun accept(clickEmitted: String) {
                    Log.e("trc", clickEmitted)
                    // A long press raises a red alert only while RedAlertSoSByTordaLio is not
                    // "yes". Setting it to "yes" makes later long presses show only the toast.
                    if (clickEmitted.equals(
                            "long",
                            ignoreCase = true
                        ) && !preferences.getString("RedAlertSoSByTordaLio", "")
                            .equals("yes", ignoreCase = true)
                    ) {
                        // The three keys are committed synchronously before RedAlertActivity is
                        // launched. Storing "yes" in RedAlertSoSByTordaLio makes later long
                        // presses skip this block.
                        val editorr = preferences.edit()
                        editorr.putString("Triggerfrom", "RedAlert")
                        editorr.putString("redalert", "2")
                        editorr.putString("RedAlertSoSByTordaLio", "yes")
                        editorr.commit()
                        val redAlertActivateIntent = Intent(
                            OrbisRedAlert.getAppContext(),
                            RedAlertActivity::class.java
                        )
                        // A service has no activity task of its own, so starting an activity from
                        // it requires FLAG_ACTIVITY_NEW_TASK.
                        redAlertActivateIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        OrbisRedAlert.getAppContext().startActivity(redAlertActivateIntent)


                    }
                    // Shown for every emitted click, long or short, whether or not an alert was
                    // raised.
                    Toast.makeText(
                        OrbisRedAlert.getAppContext(),
                        "New click: $clickEmitted",
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.e("trcxxxxx", "ButtonClickable")
                }
            },
            object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    StringBuilder().append("An error occurred: ")
                }
            })

    }

    /**
     * Adds a leading zero only to values of exactly one character: "7" gives "07", while "" and
     * "15" are returned unchanged.
     */
    private fun checkLength(value: String): String {
        if (value.length == 1) {
            return "0$value"
        }
        return value
    }

    /**
     * Vibrates once and posts the "Amber Alert" notification with id 1, which opens
     * SetAmberActivity when tapped. mHandlerTask calls it every ten seconds while the pre-alert
     * loop runs.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val CHANNEL_ID = "my_channel_01"
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationManager =
                OrbisRedAlert.getAppContext().getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notificationBuilder: Notification.Builder
            val pi = PendingIntent.getActivity(
                this, 0, Intent(
                    this,
                    SetAmberActivity::class.java
                ), 0
            )
            val att = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // A vibration pattern alternates off and on durations starting with off, so this waits
            // 1 s, vibrates 1 s, pauses 1 s, vibrates 1 s, then pauses 1 s. The -1 repeat index
            // plays it once.
            val pattern = longArrayOf(1000, 1000, 1000, 1000, 1000)
            val vibrator = this.getSystemService(VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(pattern, -1)
            // Uses the same channel id as notification(). Once a channel exists,
            // createNotificationChannel keeps its original importance, sound and vibration and may
            // only update its name and description, so whichever method runs first fixes these
            // settings.
            notificationBuilder = Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Amber Alert")
                .setContentText("Amber Alert")
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pi)
            val notificationChannel =
                NotificationChannel(CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_MAX)
            notificationChannel.setSound(uri, att)
            notificationChannel.description = "Amber Alert"
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationChannel.shouldVibrate()
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.vibrationPattern =
                pattern

            notificationChannel.enableVibration(true)
            notificationManager.createNotificationChannel(notificationChannel)
            // Id 1 is shared with notification(), so this alert replaces any geofence or expiry
            // notification that is still shown.
            notificationManager.notify(1, notificationBuilder.build())
        } else {
            val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val note = NotificationCompat.Builder(this)
            note.setContentTitle("Amber Alert")
            note.setTicker("Amber Alert")
            note.setAutoCancel(true)
            note.setDefaults(Notification.DEFAULT_ALL)
            note.setSmallIcon(R.drawable.app_icon)
            val pi = PendingIntent.getActivity(
                this, 0, Intent(
                    this,
                    SetAmberActivity::class.java
                ), 0
            )
            note.setContentIntent(pi)
            // Used on pre-O devices, with id 101 and the default sound, vibration and lights.
            mgr.notify(101, note.build())
        }
    }

    /**
     * Schedules one start of UpdateLocationIntentService. PUD_TIMER is added to the current time
     * as milliseconds, so "60000" fires one minute later. An empty or non-numeric value throws and
     * is logged to allexception.txt, and no alarm is set.
     */
    private fun setPUDAlarm() {
        try {
            val interval = preferences.getString("PUD_TIMER", "")!!.toInt()
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            val alarm = Intent(this, UpdateLocationIntentService::class.java)
            val pendingIntent = PendingIntent.getService(this, 0, alarm, 0)
            // Picks the alarm call by platform level: plain set below 19, setExact for 19 to 22,
            // and setExactAndAllowWhileIdle from 23 on, which can fire even while the device is
            // idle in Doze.
            if (SDK_INT < 19) {
                alarmManager[AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval] =
                    pendingIntent
            } else if (19 <= SDK_INT && SDK_INT < 23) {
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + interval,
                    pendingIntent
                )
            } else if (SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + interval,
                    pendingIntent
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            appendLog("UpdateLocationIntentService.com  " + e.toString())
        }
    }

    /**
     * Appends one timestamped line to a per-user amber log on external storage. The file name is
     * built from the stored "number" and the Android release, and the directory is created when
     * missing. Each line ends in "\n\r". Any failure is only printed, so logging never interrupts
     * the caller.
     */
    fun appendLogAmberTime(texts: String?) {
        try {
            val currentTime = Calendar.getInstance().time
            val rootPath = (Environment.getExternalStorageDirectory().absolutePath
                    + "/OrbisRedAletProLog/")
            val root = File(rootPath)
            if (!root.exists()) {
                root.mkdirs()
            }
            val f = File(
                rootPath + "amber_timer_log" + preferences.getString("number", "")
                    .toString() + "_Android" + Build.VERSION.RELEASE
                        + ".txt"
            )
            // An IOException while appending is silently dropped.
            if (f.exists()) {
                try {
                    val fw = FileWriter(f, true)
                    fw.write(currentTime.toString() + " => " + texts)
                    fw.append("\n\r")
                    fw.close()
                } catch (e: IOException) {
                }
            } else {
                f.createNewFile()
                val out = FileOutputStream(f)
                out.flush()
                out.close()
                val writer = FileWriter(f)
                writer.append(currentTime.toString() + " => " + texts)
                writer.append("\n\r")
                writer.flush()
                writer.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only builds the tick; the caller posts it. Each run reads CounterClass's formatted time,
     * saves the remaining time, handles the pre-alert and zero cases, then reposts itself one
     * second later. If the time is null or an exception is thrown, nothing is reposted and the
     * tick stops.
     */
    private fun startHandler() {
        amberTimerRunnable = object : Runnable {
            @SuppressLint("NewApi", "LongLogTag")
            override fun run() {
                try {
                    if (CounterClass.getFormatedTime() != null) {
                        val currentString = CounterClass.getFormatedTime()
                        // Expects "hh:mm:ss" text; fewer than two fields throws
                        // ArrayIndexOutOfBoundsException, which the catch below logs.
                        val separated =
                            currentString.split(":").toTypedArray()
                        val hours = separated[0]
                        val minutes = separated[1]

                        // getting current time
                        val calendar = Calendar.getInstance()
                        val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
                        dateTime = simpleDateFormat.format(calendar.time)
                        dateCurrent = simpleDateFormat.parse(simpleDateFormat.format(calendar.time))
                        dateDiff = simpleDateFormat.parse(dateTime)
                        val diff: Long = dateCurrent.time - dateDiff.time
                        // millisInFuture is stored as hours and minutes only, with seconds
                        // dropped. For "01:25:40", 1 × 3600000 + 25 × 60000 = 5100000 ms.
                        val convert_hours_to_mili = hours.toInt() * 60 * 60 * 1000
                        val convert_minutes_mili = minutes.toInt() * 60 * 1000
                        val countDownInterval = (hours.toInt() + minutes.toInt() - diff).toInt()
                        // Matches once the countdown shows the pre-alert value. For example,
                        // stored values "5" and "0" pad to "05" and "00", so the match happens at
                        // "00:05:00".
                        if (CounterClass.getFormatedTime() != null && CounterClass.getFormatedTime().equals(
                                "00:" + amberPreAlertMinutes + ":" + amberPreAlertSeconds,
                                ignoreCase = true
                            )
                        ) {
                            Toast.makeText(
                                OrbisRedAlert.getAppContext(),
                                amberPreAlertMinutes + ":" + amberPreAlertSeconds,
                                Toast.LENGTH_SHORT
                            ).show()
                            startRepeatingTask()
                        }
                        // Saving a non-empty millisInFuture on each tick lets a later start of
                        // this service resume the countdown through the check after
                        // onStartCommand's catch.
                        if (!CounterClass.getFormatedTime()
                                .equals("00:00:00", ignoreCase = true)
                        ) {
                            val editorr = preferences.edit()
                            editorr.putString(
                                "millisInFuture",
                                (convert_hours_to_mili + convert_minutes_mili).toString()
                            )
                            editorr.putString("countDownInterval", countDownInterval.toString())
                            editorr.commit()
                            appendLogAmberTime("Amber new time running..CurrentTime" + CounterClass.getFormatedTime())
                        } else {
                            appendLogAmberTime("Amber new time running..CurrentTime  00:00:00>")
                        }
                        // At zero, the stored countdown is cleared, AMEXP is signalled, the
                        // repeating alert and AmberService are stopped, CounterClass is reset,
                        // RedAlertActivity is opened and an expiry notification is posted.
                        if (CounterClass.getFormatedTime()
                                .equals("00:00:00", ignoreCase = true)
                        ) {

                            val sa = preferences.edit()
                            sa.putString("millisInFuture", "")
                            sa.putString("countDownInterval", "")
                            sa.commit()
                            GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "AMEXP")
                            appendLogAmberTime("Time after 00:00:00" + CounterClass.getFormatedTime())
                            counterClass = CounterClass.getInstance()
                            if (counterClass != null && CounterClass.getFormatedTime() != null) {
                                appendLogAmberTime("counterClass != null && CounterClass.getFormatedTime()!=null --Line no 265" + CounterClass.getFormatedTime())
                                stopRepeatingTask()
                                val intent_service =
                                    Intent(applicationContext, AmberService::class.java)
                                stopService(intent_service)
                                CounterClass.setFormatedTime()
                                counterClass!!.cancel()
                                counterClass = null
                            }
                            val intent =
                                Intent(OrbisRedAlert.getAppContext(), RedAlertActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                            val ed = preferences.edit()
                            ed.putString("millisInFuture", "")
                            ed.commit()
                            notification("Orbis", "Amber Exceed")
                            //reset timer
                            amberTimerHandler!!.removeCallbacks(amberTimerRunnable!!)
                        }
                        amberTimerHandler!!.postDelayed(this, 1000)
                    }
                } catch (e: Exception) {
                    appendLogAmberTime("exception$e")
                    Log.e("Exception", "" + e)
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Takes the main timer handler and runs mHandlerTask at once, which shows the notification
     * immediately and then every ten seconds.
     */
    fun startRepeatingTask() {
        if (!amberStatus) {
            mHandler = MainTimerHandler.getMainInstance()
            mHandlerTask.run()
        } else {
            // Clearing all messages with a null token already removes mHandlerTask.
            mHandler.removeCallbacksAndMessages(null)
            mHandler.removeCallbacks(mHandlerTask)
        }
    }

    /**
     * Nothing is released here. The Bluetooth scanner, connection and click subscriptions live in
     * the companion object and are not disposed when the service is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Acts only while CounterClass has an instance and a formatted time, so calling it with no
     * countdown running does nothing. It stops the ten-second alert, clears the stored countdown
     * so no later start resumes it, stops AmberService, resets CounterClass, and signals AMSP.
     */
    fun stopAmberTimer() {
        try {
            counterClass = CounterClass.getInstance()
            if (counterClass != null && CounterClass.getFormatedTime() != null) {
                stopRepeatingTask()
                val sa = preferences.edit()
                sa.putString("millisInFuture", "")
                sa.putString("countDownInterval", "")
                sa.commit()
                val intent_service =
                    Intent(applicationContext, AmberService::class.java)
                stopService(intent_service)
                CounterClass.setFormatedTime()
                counterClass!!.cancel()
                counterClass = null
                GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "AMSP")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches both timer handlers again before clearing them, so it works even if mHandler was
     * never assigned on this instance. Clearing the MainTimerHandler instances comes last.
     */
    fun stopRepeatingTask() {
        mHandler = MainTimerHandler.getMainInstance()
        handler = MainTimerHandler.getSubInstance()
        mHandler.removeCallbacksAndMessages(null)
        mHandler.removeCallbacks(mHandlerTask)
        handler.removeCallbacks(null)
        MainTimerHandler.clearInstance()
    }

    /**
     * Posts a titled notification with id 1 that opens TabHostActivity with the MapScreen extra.
     * Below Android O nothing is posted, and errors are only printed.
     */
    fun notification(title: String?, subText: String?) {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val CHANNEL_ID = "my_channel_01"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val notificationBuilder: Notification.Builder
                val notificationManager =
                    OrbisRedAlert.getAppContext().getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                val pi = PendingIntent.getActivity(
                    this, 0, Intent(this, TabHostActivity::class.java)
                        .putExtra("MapScreen", "true"), 0
                )
                val att = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                // Same timing as in showNotification: a 1 s delay, then vibration and pauses of 1
                // s each, played once.
                val pattern = longArrayOf(1000, 1000, 1000, 1000, 1000)
                val vibrator = this.getSystemService(VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(pattern, -1)
                notificationBuilder = Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(title)
                    .setContentText(subText)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setStyle(
                        Notification.BigTextStyle()
                            .bigText(subText)
                    )
                    .setContentIntent(pi)
                val notificationChannel =
                    NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.setSound(uri, att)
                notificationChannel.description = "Important Notification"
                notificationChannel.enableLights(true)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationChannel.shouldShowLights()
                notificationChannel.lightColor = Color.RED
                notificationChannel.vibrationPattern =
                    pattern
                notificationChannel.enableVibration(true)
                notificationManager.createNotificationChannel(notificationChannel)
                notificationManager.notify(1, notificationBuilder.build())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds two bare Location objects and uses distanceTo, which returns the distance in meters
     * along the WGS84 ellipsoid. One degree of latitude is about 111 km.
     */
    private fun distance(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Float {
        val loc1 = Location("")
        loc1.latitude = lat1
        loc1.longitude = lon1
        val loc2 = Location("")
        loc2.latitude = lat2
        loc2.longitude = lon2
        val distanceInMeters = loc1.distanceTo(loc2)
        return distanceInMeters
    }

    /**
     * Works like appendLogAmberTime but writes to a single allexception.txt file and does not read
     * preferences, so it can log failures even before preferences are assigned.
     */
    fun appendLog(texts: String?) {
        try {
            val currentTime = Calendar.getInstance().time
            val rootPath = (Environment.getExternalStorageDirectory().absolutePath
                    + "/OrbisRedAletProLog/")
            val root = File(rootPath)
            if (!root.exists()) {
                root.mkdirs()
            }
            val f = File(
                rootPath + "allexception.txt"
            )
            if (f.exists()) {

                // File write logic here
                try {
                    val fw = FileWriter(f, true)
                    fw.write(currentTime.toString() + " => " + texts)
                    fw.append("\n\r")
                    fw.close()
                } catch (e: IOException) {
                }
            } else {
                f.createNewFile()
                val out = FileOutputStream(f)
                out.flush()
                out.close()

                // File write logic here
                val writer = FileWriter(f)
                writer.append(currentTime.toString() + " => " + texts)
                writer.append("\n\r")
                writer.flush()
                writer.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Scans the running-services list for BackgroundDetectedActivitiesService by class name. From
     * Android O, getRunningServices lists only the caller's own services, which is enough for this
     * check; an empty list gives false.
     */
    private fun isRecognitionServiceRunning(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val serviceList = manager.getRunningServices(Int.MAX_VALUE)
        if (serviceList.size <= 0) {
            return false
        }
        for (i in serviceList.indices) {
            val serviceInfo = serviceList[i]
            val serviceName = serviceInfo.service
            if (serviceName.className == BackgroundDetectedActivitiesService::class.java.name) {
                return true
            }
        }
        return false
    }

    /**
     * Same check by class name for UpdateLocationIntentService, which the PUD alarm starts.
     */
    private fun isPudUpdateLocationServiceRunning(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val serviceList = manager.getRunningServices(Int.MAX_VALUE)
        if (serviceList.size <= 0) {
            return false
        }
        for (i in serviceList.indices) {
            val serviceInfo = serviceList[i]
            val serviceName = serviceInfo.service
            if (serviceName.className == UpdateLocationIntentService::class.java.name) {
                return true
            }
        }
        return false
    }

    /**
     * Schedules the next start of this same service, coordinatesRefreshTime seconds from now; "30"
     * gives 30000 ms. The PendingIntent has the same request code and intent each time, so it
     * matches the previous one and the new alarm replaces the pending alarm. An empty or
     * non-numeric value throws, and this call then schedules no next start.
     */
    private fun resetAlarm() {
        alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarm = Intent(this, UpdateCoordinatesFusedApiService::class.java)
        pendingIntent = PendingIntent.getService(this, 0, alarm, 0)
        val interval =
            preferences.getString("coordinatesRefreshTime", "")!!
                .toInt() * 1000
        if (SDK_INT < 19) {
            alarmManager[AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval] =
                pendingIntent
        } else if (19 <= SDK_INT && SDK_INT < 23) {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + interval,
                pendingIntent
            )
        } else if (SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + interval,
                pendingIntent
            )
        }
    }

    /**
     * Creates a silent channel with IMPORTANCE_NONE and posts the ongoing-location notification
     * with id 3 through startForeground. It runs on every start; creating an existing channel
     * again leaves it unchanged.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun startMyOwnForeground() {
        val NOTIFICATION_CHANNEL_ID = "com.orbis.android"
        val channelName = "My Background Service"
        val chan =
            NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager =
            (getSystemService(NOTIFICATION_SERVICE)) as NotificationManager
        manager.createNotificationChannel(chan)
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        val notification = notificationBuilder.setOngoing(false)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle("Orbis is tracking your location")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        startForeground(3, notification)
    }

    /**
     * Process-wide Bluetooth state shared by every start and every instance of the service, so a
     * scan or connection begun in one start is still seen by the next.
     */
    companion object {
        lateinit var bleScannerInterface: BleScanner
        /**
         * Set by the first scan result and read by the five-second connection check and by
         * buttonClickByService.
         */
        var bleDeviceConnection: BleInterface? = null
        lateinit var bluetoothAdapter: BluetoothAdapter
        private const val INTERVAL_update = 10000 //10 seconds
        var connection: Disposable? = null
        var scanningDisposable: Disposable? = null
        var buttonClick: Disposable? = null
        /**
         * Written only by the connection stream; buttonClickByService reads it to choose between
         * disconnecting and connecting.
         */
        var isConnected = false
        var firstTimeScan = true

    }
}
