/*
 * Runs the app's main status screen. It binds the dashboard views and applies default and
 * server-pushed settings held in `preferences`. It starts the SOS, GPS and fall-detection
 * services, and keeps the amber countdown, online state, offline queue, battery, signal and
 * last-location labels current through one-second Handler loops and broadcast receivers. onCreate
 * must read its preference values into fields before initializeID runs, because initializeID
 * builds the views from them and starts the loops. Outgoing events go as SMS through sendSMS,
 * whose failures land in the local offline queue counted by changeOfflineUi, or as Retrofit calls
 * for diagnostics, configuration and logout. Other components reach this screen through the
 * listener interfaces registered with Session and through the companion object's static fields.
 */
package com.quameren.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.sip.SipManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.PowerManager
import android.os.UserManager
import android.os.Vibrator
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.format.DateUtils.getRelativeTimeSpanString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.JsonObject
import com.quameren.OrbisRedAlert
import com.quameren.R
import com.quameren.Util.CounterClass
import com.quameren.Util.GlobalConstants
import com.quameren.Util.LocationHandler
import com.quameren.Util.PrefManager
import com.quameren.Util.Session
import com.quameren.Util.Utility
import com.quameren.database.DatabaseHelper
import com.quameren.interfaces.OnFcmNotification
import com.quameren.interfaces.OnSipDialogShowService
import com.quameren.interfaces.OnSmsSendCallback
import com.quameren.interfaces.OnUpdateOnlineText
import com.quameren.interfaces.TordaLioDeviceClickListener
import com.quameren.interfaces.TordaLioDisConnectedListener
import com.quameren.interfaces.updateRecognizationListner
import com.quameren.model.AllSignalModel
import com.quameren.model.ConfigurationModel
import com.quameren.model.LogoutModel
import com.quameren.networking.EscalationApiCall
import com.quameren.networking.FallHandler
import com.quameren.networking.GeoFenceSignals
import com.quameren.networking.LocationReceiver
import com.quameren.networking.MainTimerHandler
import com.quameren.networking.PwonSignal
import com.quameren.networking.TriggerSignal
import com.quameren.networking.UpdateLocationSignal
import com.quameren.networking.WebRequest
import com.quameren.notifications.SecondCounterClass
import com.quameren.receivers.InternetConnectReceiver
import com.quameren.services.AmberIntentService
import com.quameren.services.AmberService
import com.quameren.services.BackgroundDetectedActivitiesService
import com.quameren.services.DetectedActivitiesIntentService
import com.quameren.services.FallDetectService
import com.quameren.services.FusedLocation
import com.quameren.services.GPSTracker
import com.quameren.services.NoMovementService
import com.quameren.services.SOSService
import com.quameren.services.UpdateCoordinatesFusedApiService
import com.quameren.services.UpdateLocationIntentService

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.net.URLEncoder
import java.sql.Timestamp
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each listener interface listed here is registered with Session in onCreate. Callbacks such as
 * updateText, updateLocalData, updateSmsCallBack, showDialogView, isDeviceClick and
 * disconnectedTordaLio therefore reach this instance once onCreate has run. Icon taps wired in
 * initializeID arrive through onClick.
 */
class DashboardActivity : OrbisActivity(), TordaLioDisConnectedListener, TordaLioDeviceClickListener, updateRecognizationListner, OnSmsSendCallback, OnSipDialogShowService, OnFcmNotification, View.OnClickListener, OnUpdateOnlineText {
    /**
     * Record for the signal of the current sendSMS call. Each call replaces it with a new
     * AllSignalModel. The sent receiver or the catch block fills it and stores it through
     * databaseHelper.createSignal when the send fails.
     */
    private lateinit var allSignalModel: AllSignalModel
    /**
     * Receiver for the SMS_SENT broadcast of the latest sendSMS call. sendSMS unregisters the
     * previous one before creating a new one, and the radio-off path unregisters it after use.
     * onDestroy tries once more and catches the IllegalArgumentException thrown when it is not
     * registered.
     */
    var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Registered in checkBatteryPercentage for ACTION_BATTERY_CHANGED. Each broadcast writes the
     * level into tvActiveBattery, whose text appDiagnostic later reports as batteryHealth.
     */
    var mBatInfoReceiver: BroadcastReceiver? = null
    lateinit var telephonyManager: TelephonyManager
    /**
     * Date and time of the current send. onCreate sets them and each sendSMS call refreshes them;
     * the postDateTime of a queued signal is `date` followed directly by the current time.
     */
    private lateinit var date: String
    private lateinit var time: String
    lateinit var tManager: TelephonyManager;
    private lateinit var imei: String
    private lateinit var number: String
    private lateinit var messageType: String
    lateinit var builder: AlertDialog.Builder

    /**
     * Registered in initializeID for LISTEN_SIGNAL_STRENGTHS, so each signal change rewrites
     * tvSignalDetail.
     */
    lateinit var myPhoneStateListener: MyPhoneStateListener

    private var UserName: String? = null
    lateinit var iv_user: CircleImageView
    lateinit var iv_bell: ImageView
    lateinit var iv_fall: ImageView
    lateinit var iv_call: ImageView
    lateinit var iv_battery: ImageView
    lateinit var iv_location: ImageView
    lateinit var iv_signal: ImageView
    lateinit var tvSignalDetail: TextView
    lateinit var iv_amber: ImageView
    lateinit var ivBluetooth: ImageView
    lateinit var ivReadNotification: ImageView
    /**
     * Partial wake lock built in onCreate with ON_AFTER_RELEASE; creating a wake lock does not
     * acquire it.
     */
    lateinit var wl: PowerManager.WakeLock
    private lateinit var rlAmber: LinearLayout
    lateinit var tvUserName: TextView
    lateinit var tvActive: TextView
    lateinit var tvCallTime: TextView
    lateinit var tvContact: TextView
    lateinit var tvActiveBattery: TextView
    lateinit var tvUerDescription: TextView
    lateinit var tvTimer: TextView
    lateinit var tvAddress: TextView
    /**
     * Copy of the "CALDETECTION" preference taken in onCreate. onResume reads today's calendar
     * events only when it equals "Activated", ignoring case.
     */
    var isCalActivate: String? = null
    /**
     * Pulsing alpha animation. It runs on the amber icon while CounterClass reports a formatted
     * time, and the countdown loop clears it once that time becomes null.
     */
    private lateinit var animation: AlphaAnimation
    lateinit var tvActiveFall: TextView
    private lateinit var mSession: Session

    /**
     * Logout call that logout() builds from the stored "number" and hands to getSignOutResponse,
     * which enqueues it.
     */
    private lateinit var signOutResponse: Call<LogoutModel>
    /**
     * Diagnostics upload that appDiagnostic creates on the fourth counted tap of the avatar.
     */
    private var diagnosticApiForApps: Call<JsonObject>? = null
    /**
     * Configuration upload built by hitGetConfigurationApi and enqueued by getConfigurationApi.
     */
    private var getConfiguration: Call<ConfigurationModel>? = null
    /**
     * Runs the three-second reset of orbisIconclickCount posted after each avatar tap. A
     * successful diagnostics reply removes every pending reset from it.
     */
    private lateinit var handlerButtonClick: Handler
    lateinit var tvSensitive: TextView
    private lateinit var speed: String
    /**
     * Message type of the latest sendSMS call. It is also stored under "sun", because the sent
     * receiver runs later and reads the type back from there.
     */
    private var smsType: String? = null
    /**
     * Main-thread handler that runs runnableTvSeconds once per second; updateLocalData removes
     * that runnable from it to stop the label loop.
     */
    private val handler = Handler()
    private val handlerOTA = Handler()
    /**
     * The 'last updated' label loop most recently posted on `handler` by updateLastLocationText or
     * initializeID; updateLocalData removes the runnable held here.
     */
    private var runnableTvSeconds: Runnable? = null
    /**
     * Set to "GPS" in onCreate and copied into the postType of each signal queued by sendSMS.
     */
    private lateinit var postType: String
    /**
     * Read from "posdatatime" in onCreate; updateLocalData writes it back under the same key when
     * the criteria are "3".
     */
    private lateinit var postDateTime: String
    lateinit var callIntent: Intent
    lateinit var menuList: ArrayList<String>
    /**
     * Time of the last location update, in the "MM/dd/yyyy hh:mm:ss aa" pattern that
     * currentLocationTime produces. startRepeatingTask reloads it from "locationupdate" every
     * second. The label loops parse it into text such as "2 minutes ago", and an empty value means
     * no label loop is started.
     */
    private lateinit var locationUpdateTime: String
    lateinit var notificationManagerCompat: NotificationManagerCompat

    var manager: SipManager? = null
    /**
     * Set back to true by updateLocalData when activity-based locations are off and the criteria
     * are "3".
     */
    var toCheckActivity = true
    /**
     * Instance fetched through CounterClass.getInstance. stopAmberTimer and logout cancel it and
     * set it to null, and the countdown loop hides its label once it is null.
     */
    internal var counterClass: CounterClass? = null
    /**
     * Value of "SOSDetected". In onCreate "0" stops SOSService; any other value, including an
     * empty one, starts it.
     */
    internal var SOSDetect = ""
    private var cityName = ""
    /**
     * Hour and minute parts of the amber time, read in onCreate and joined into amber_time as
     * "hour:minute".
     */
    private var amber_hour = ""
    private var amber_min = ""
    private var amber_time = ""
    /**
     * Value of "FallDetection". updateLocalData sets the fall label to "Activated" only when this
     * equals "Activated", ignoring case, and to "Inactive" otherwise.
     */
    private var fall_detect: String? = ""
    private var status = ""
    private var prt = "PRT"
    private var userImage = ""
    private var sipEnable = ""
    private var test = 0
    /**
     * Number of avatar taps in the current window. appDiagnostic sends diagnostics when it reaches
     * exactly 4 and resets it to zero when it goes past 4.
     */
    internal var orbisIconclickCount = 0
    var appLiveOrNot = "live"

    /**
     * Walks ActivityManager.getRunningServices, asking for up to Integer.MAX_VALUE entries, and
     * returns true at the first entry whose class name equals serviceClass's name. An empty list
     * gives false. From Android 8.0 this call lists only the caller's own services, which includes
     * the services this class starts.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Builds the screen in a fixed order: shared helpers and Session listeners, then preference
     * defaults, then preference reads into fields, then initializeID, which needs those fields,
     * then the battery receiver, which writes a view that initializeID binds. All of this sits in
     * one try, so an exception is logged through appendLog and the rest of the block is skipped.
     * The delayed coordinate check, the airplane-mode receiver and the nearby-list reset after the
     * try still run.
     */
    @SuppressLint("InvalidWakeLockTag")
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_screen)

        try {
            // Shared handler used by startRepeatingTask at the end of the field reads, so it must
            // be set before that call.
            mDashboardHandler = LocationHandler.getMainLocationInstance()
            databaseHelper = DatabaseHelper(this@DashboardActivity)
            // Rows of the offline signal queue; their count decides the queue text that
            // changeOfflineUi shows.
            allSignals = databaseHelper.allSignals
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            mContext = this@DashboardActivity

            notificationManagerCompat = NotificationManagerCompat.from(this)
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            wl = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE or PowerManager.PARTIAL_WAKE_LOCK, "Screen OFF")

            mSession = Session(this)
            // Registers this screen as the target of the callbacks implemented below, such as
            // updateText, updateLocalData, showDialogView, updateSmsCallBack and isDeviceClick.
            Session.setOnUpdateOnlineText(this)
            Session.setFcmNotificationListener(this)
            Session.setOnSipDialogShowService(this)
            Session.setUpdateRecognizationListner(this)
            Session.setSMSCallBack(this)
            Session.setTordaLioDeviceClickListener(this)
            Session.setTordaLioDisConnectedListener(this)

            supportActionBar!!.setDisplayShowTitleEnabled(false)
            Utility.status_bar_color_change(this@DashboardActivity)
            builder = AlertDialog.Builder(this)
            // SetAmberActivity.interval is copied into the interval of each signal queued by
            // sendSMS, so each new dashboard starts it at "0".
            SetAmberActivity.interval = "0"

            // showDialogView stores "1" here when the app was in the background, so the SIP dialog
            // appears once the screen exists. The batch below writes "0", so the dialog is shown
            // only once.
            if (preferences.getString("SIPDIALOG", "")
                            .equals("1", ignoreCase = true)) {
                showDialogForSip(this)
            }


            // Static flag, so the connectivity and headset receivers are registered once per
            // process rather than once per dashboard instance.
            if (firstTimeAppCheck) {
                firstTimeAppCheck = false
                val filter = IntentFilter()
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                registerReceiver(InternetConnectReceiver(), filter)
                registerReceiver(MusicIntentReceiver(), IntentFilter(Intent.ACTION_HEADSET_PLUG))
            }

            // One editor collects every default written below and commits them together, after the
            // OTA defaults have been added.
            val editor = preferences.edit()
            editor.putString("SIPDIALOG", "0")
            editor.putString("RedAlertSoSByTordaLio", "no")
            // Template defaults apply only when "updateTemplateSettings" is "0", and only to keys
            // that are still empty. For example, an empty "PressLevelApi" becomes "2", while an
            // existing "1" is kept.
            if (preferences.getString("updateTemplateSettings", "")
                            .equals("0", ignoreCase = true)
            ) {
                if (preferences.getString("CalDetected", "").isEmpty()) {
                    editor.putString("CalDetected", "0")
                }
                if (preferences.getString("FingerPrint", "").isEmpty()) {
                    editor.putString("FingerPrint", "0")
                }
                if (preferences.getString("FingerPrint", "").isEmpty()) {
                    editor.putString("FingerPrint", "0")
                }
                if (preferences.getString("PressLevelApi", "").isEmpty()) {
                    editor.putString("PressLevelApi", "2")
                }
                if (preferences.getString("ripalarm", "").isEmpty()) {
                    editor.putString("ripalarm", "0")
                }
                if (preferences.getString("fallDetected", "").isEmpty()) {
                    editor.putString("fallDetected", "0")
                }
                if (preferences.getString("FallDetectSenstivityApi", "").isEmpty()) {
                    editor.putString("FallDetectSenstivityApi", "3")
                }
            }
            try {
                // OTADATA holds the configuration JSON. An empty or malformed value, or one
                // without "settingName", throws JSONException and skips the fixed defaults; values
                // already put into the editor are still committed below.
                val obj = JSONObject(preferences.getString("OTADATA", ""))

                /* OTA DATA default settings preferences */
                if (obj.getString("settingName").toString()
                                .equals("Default", ignoreCase = true)
                ) {
                    // For a template named "Default", ignoring case, these fixed values overwrite
                    // the stored ones: amber timer from 0 h 5 min to 12 h 0 min, man-down timer
                    // from 5 min 0 s to 60 min 0 s, criteria "4", SOS on, SMS on and RIP alarm
                    // off.
                    editor.putString("minambertimerhours", "0")
                    editor.putString("minambertimerminutes", "5")
                    editor.putString("maxambertimerhours", "12")
                    editor.putString("maxambertimerminutes", "0")
                    editor.putString("minmandowntimerminutes", "5")
                    editor.putString("minmandowntimerseconds", "0")
                    editor.putString("maxmandowntimerminutes", "60")
                    editor.putString("maxmandowntimerseconds", "0")
                    editor.putString("settings", "1")
                    editor.putString("gpsposcriteria", "4")
                    editor.putString("ripalarm", "0")
                    editor.putString("sms", "1")
                    editor.putString("SOSDetected", "1")
                    editor.putString("pressdetectedlevel", "0")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Fall sensitivity gets its default "3" here whatever "updateTemplateSettings" holds,
            // so it is also set when the template block above is skipped.
            if (preferences.getString("FallDetectSenstivityApi", "").isEmpty()) {
                editor.putString("FallDetectSenstivityApi", "3")
            }
            // commit() writes synchronously, so the reads that follow see the defaults just
            // written.
            editor.commit()

            try {
                // Reads every value the view setup needs; missing keys come back as empty strings.
                cityName = preferences.getString("City", "")
                UserName = preferences.getString("Name", "")
                ripAlarm = preferences.getString("RIPALARM", "")
                gpsPosition = preferences.getString("gpsposcriteria", "")
                date = get_current_date()
                time = get_current_time()
                tManager = baseContext.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
                imei = ""


                number = preferences.getString("number", "")
                messageType = "EMG"
                postDateTime = preferences.getString("posdatatime", "")
                userImage = preferences.getString("userImage", "")
                sipEnable = preferences.getString("SipCall", "")
                locationUpdateTime = preferences.getString("locationupdate", "")
                // Starts the one-second poll that keeps locationUpdateTime in step with the
                // "locationupdate" preference.
                startRepeatingTask()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Fixed strings; postType is copied into queued signals, and sendSMS writes the same
            // version text directly into the speed field.
            postType = "GPS"
            speed = "v1.2.0"
            amber_hour = preferences.getString("AMBERTIME", "")
            amber_min = preferences.getString("AMBERTIME_min", "")
            SOSDetect = preferences.getString("SOSDetected", "")
            isCalActivate = preferences.getString("CALDETECTION", "")
            if (SOSDetect.equals("0", ignoreCase = true)) {
                val intent = Intent(this@DashboardActivity, SOSService::class.java)
                stopService(intent)
            } else {
                val intent = Intent(this@DashboardActivity, SOSService::class.java)
                startService(intent)
            }

            // Both parts get a leading "0" unless each is longer than nine characters. Even with
            // both preferences empty the result is "0:0", so amber_time is not empty after this
            // step. initializeID and viewRegenrate therefore take the branch that starts their
            // one-second countdown loop.
            if (amber_hour.length > 9 && amber_min.length > 9) {
                amber_hour = "$amber_hour"
                amber_min = "$amber_min"
            } else {
                amber_hour = "0$amber_hour"
                amber_min = "0$amber_min"
            }

            amber_time = "$amber_hour:$amber_min"

            // Must follow the field reads above, because it uses UserName, userImage, amber_time,
            // cityName and locationUpdateTime.
            initializeID()
            // Runs after initializeID. The battery broadcast is sticky, so registering delivers
            // the current level, and the receiver writes tvActiveBattery, which initializeID
            // binds.
            checkBatteryPercentage()
            try {
                // Escalation data is fetched on each creation; a failure is only printed and does
                // not stop the setup.
                EscalationApiCall.getEscalation(this@DashboardActivity)
            } catch (e: Exception) {
                e.printStackTrace()
            }


            menuList = ArrayList()
            menuList.add(resources.getString(R.string.profile_info))
            menuList.add(resources.getString(R.string.setting))
            menuList.add(resources.getString(R.string.device_info))
            menuList.add(resources.getString(R.string.user_info))
            menuList.add(resources.getString(R.string.escalation_detail))
            // GPSTracker is started only when it is not already running. On Android 8.0 and later
            // it goes through startForegroundService, which requires the service to call
            // startForeground shortly after starting.
            if (!isMyServiceRunning(GPSTracker::class.java)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(Intent(context, GPSTracker::class.java))
                } else {
                    startService(Intent(context, GPSTracker::class.java))
                }
            }

            // The screen stays on while the dashboard window is shown.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            gpsCheck(this)
            FusedLocation(this)

            // Unread badge: visible only when "RedUnred" is "1"; an empty or any other value hides
            // it. The same check runs in onResume, in initializeID and in the updateLocalData
            // error path.
            if (!preferences.getString("RedUnred", "").isEmpty()) {
                if (preferences.getString("RedUnred", "")
                                .equals("1", ignoreCase = true)
                ) {
                    ivReadNotification.visibility = View.VISIBLE
                } else {
                    ivReadNotification.visibility = View.GONE
                }
            } else {
                ivReadNotification.visibility = View.GONE
            }

            // With criteria "4", the saved "TimeDashBoard" text, when it is non-empty and not the
            // string "null", is restored into this label and the map screen's label and kept in
            // globalTimeIntervalPud.
            if (preferences.getString("gpsposcriteria", "")
                            .equals("4", ignoreCase = true)
            ) {
                if (Session(this@DashboardActivity).getPrefrences("TimeDashBoard", "")
                                .toString().isEmpty() == false && Session(this@DashboardActivity).getPrefrences("TimeDashBoard", "")
                                .toString() != null && !Session(this@DashboardActivity).getPrefrences("TimeDashBoard", "")
                                .toString()
                                .equals("null", ignoreCase = true)) {

                    tv_seconds.text = "Last updated: " + Session(this@DashboardActivity).getPrefrences("TimeDashBoard", "").toString()
                    globalTimeIntervalPud = Session(this@DashboardActivity).getPrefrences("TimeDashBoard", "")!!.toString()
                    MapboxActivity.tv_bottom_last_location_time.text = globalTimeIntervalPud
                    tv_seconds.visibility = View.VISIBLE
                }
            }

        } catch (e: Exception) {
            // Any failure in the setup above is printed and appended to the app log with the class
            // name; the remaining setup steps in the try are skipped.
            e.printStackTrace()
            appendLog(localClassName + "  " + e.toString())
        }

        // Five seconds after creation, the coordinate service is scheduled unless it is already
        // running; this also happens when the setup above failed.
        val handler = Handler()
        handler.postDelayed({
            if (!isUpdateCoordinateServiceRunning()) {
                startCoordinateFromFusedLocation()
            }
        }, 5000)

        // An airplane-mode change refreshes the online label ten seconds later, and only when
        // isNetworkAvailable reports no network at the moment the broadcast arrives.
        val filter = IntentFilter("android.intent.action.AIRPLANE_MODE")
        val receiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("AirplaneMode", "Service state changed")
                if (!isNetworkAvailable) {
                    val handler = Handler()
                    handler.postDelayed({ changeOfflineUi() }, 10000)
                }
            }
        }
        context.registerReceiver(receiver, filter)

        // Without a button connection, the shared nearby-device list is emptied.
        if (OrbisRedAlert.bleDeviceConnection == null) {
            OrbisRedAlert.tordaLioNearbyList.clear()
        }


    }

    //Schedules UpdateCoordinatesFusedApiService through the AlarmManager
    @RequiresApi(Build.VERSION_CODES.M)
    fun startCoordinateFromFusedLocation() {
        // Does nothing when "coordinatesRefreshTime" is empty. Otherwise the value is read as
        // seconds, so "30" gives 30000 ms, and a non-numeric value throws NumberFormatException to
        // the caller. The alarm fires once. The PendingIntent uses request code 0 and no flags, so
        // a later call replaces the pending alarm, and logout cancels it by building an equal
        // PendingIntent.
        if (!preferences.getString("coordinatesRefreshTime", "").isEmpty()) {
            val SDK_INT = Build.VERSION.SDK_INT
            val coordinatesInterval = preferences.getString("coordinatesRefreshTime", "")
                    .toInt() * 1000
            val alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarmIntent = Intent(this@DashboardActivity, UpdateCoordinatesFusedApiService::class.java)
            val contentIntent = PendingIntent.getService(this@DashboardActivity, 0, alarmIntent, 0)

            // The setter depends on the API level: plain set before KitKat, setExact from KitKat,
            // and setExactAndAllowWhileIdle from Marshmallow, which lets the alarm fire during
            // Doze.
            if (SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + coordinatesInterval, contentIntent)
            } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + coordinatesInterval, contentIntent)
            } else if (SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + coordinatesInterval, contentIntent)
            }
        }
    }

    //Checks whether UpdateCoordinatesFusedApiService is running.
    private fun isUpdateCoordinateServiceRunning(): Boolean {
        // Same scan as isMyServiceRunning, fixed to UpdateCoordinatesFusedApiService; an empty
        // service list returns false at once.
        var serviceRunning = false

        val manager_list: MutableList<ActivityManager.RunningServiceInfo>
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        manager_list = manager.getRunningServices(Int.MAX_VALUE)

        if (manager_list.size <= 0) {
            return serviceRunning
        }

        for (i in manager_list.indices) {
            val runningServiceInfo = manager_list[i]

            if (runningServiceInfo.service.className == UpdateCoordinatesFusedApiService::class.java.name) {
                serviceRunning = true
                break
            }
        }
        return serviceRunning
    }


    /**
     * Starts the 'last updated' label loop, but only when locationUpdateTime is non-empty and the
     * criteria are "3". The runnable reposts itself on `handler` every second while the criteria
     * stay "3"; once they change, it stops reposting and clears globalTimeIntervalPud.
     * initializeID holds a near copy of this loop, and a change to one copy does not reach the
     * other.
     */
    fun updateLastLocationText() {
        if (locationUpdateTime.equals("", ignoreCase = true)) {
            Log.e("LastUpdateTimeIfInner", locationUpdateTime.toString())
        } else {
            if (preferences.getString("gpsposcriteria", "")
                            .toString().equals("3", ignoreCase = true)) {
                runnableTvSeconds = object : Runnable {
                    override fun run() {

                        if (preferences.getString("gpsposcriteria", "")
                                        .toString().equals("3", ignoreCase = true)) {
                            if (!preferences.getString("gpsposcriteria", "").isEmpty() && preferences.getString("gpsposcriteria", "")
                                            .equals("3", ignoreCase = true)) {
                                tv_seconds.visibility = View.VISIBLE
                            } else if (!preferences.getString("gpsposcriteria", "").isEmpty() && preferences.getString("gpsposcriteria", "")
                                            .equals("4", ignoreCase = true)) {
                                tv_seconds.visibility = View.VISIBLE
                                if (Session(this@DashboardActivity).getPrefrences("TimeDashBoard", "")
                                                .toString().isEmpty() == true) {
                                    tv_seconds.text = ""
                                }
                            }

                            if (preferences.getString("gpsposcriteria", "")
                                            .toString().equals("1", ignoreCase = true) || preferences.getString("gpsposcriteria", "")
                                            .toString().equals("2", ignoreCase = true) || preferences.getString("gpsposcriteria", "")
                                            .toString().equals("4", ignoreCase = true)) {

                                tv_seconds.text = ""
                                globalTimeIntervalPud = ""

                            }
                            // The repost comes before the parse, so a time that fails to parse
                            // keeps the loop running and only prints the exception.
                            handler.postDelayed(this, 1000)
                            try {
                                val now = System.currentTimeMillis()
                                // This pattern must match currentLocationTime, which writes
                                // "locationupdate". A value in any other form throws
                                // ParseException, which is caught below.
                                val sdf = SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa")
                                val convertedDate = sdf.parse(locationUpdateTime)
                                // Relative text with one-second resolution: an update 90 s before
                                // now gives "1 minute ago", one 30 s before now gives "30 seconds
                                // ago".
                                var relavetime1 = getRelativeTimeSpanString(convertedDate.time, now, DateUtils.SECOND_IN_MILLIS)
                                //At "60 seconds ago" the text is recomputed in the abbreviated relative format
                                if (relavetime1 === "60 seconds ago") {
                                    relavetime1 = getRelativeTimeSpanString(convertedDate.time,
                                            now, DateUtils.SECOND_IN_MILLIS,
                                            DateUtils.FORMAT_ABBREV_RELATIVE)
                                }

                                if (relavetime1 === "5 Minutes ago") {
                                    startRepeatingTask()
                                } else {
                                    stopRepeatingTask()
                                }

                                if (relavetime1 === "6 minutes ago") {

                                    val updatedtime = currentLocationTime
                                    if (updatedtime != null) {
                                        val editor2 = preferences.edit()
                                        editor2.remove("locationupdate")
                                        editor2.apply()
                                    }
                                    val editor = preferences.edit()
                                    editor.putString("locationupdate", updatedtime)
                                    editor.commit()
                                    startRepeatingTask()
                                } else {
                                    stopRepeatingTask()
                                }

                                // Only criteria "3" writes the relative text to this label and to
                                // the map screen's label.
                                if (!preferences.getString("gpsposcriteria", "").isEmpty() && preferences.getString("gpsposcriteria", "")
                                                .equals("3", ignoreCase = true)) {
                                    tv_seconds.text = "Last Updated :" + relavetime1.toString()
                                    MapboxActivity.tv_bottom_last_location_time.text = relavetime1.toString()
                                }

                                if (preferences.getString("gpsposcriteria", "")
                                                .toString().equals("1", ignoreCase = true) || preferences.getString("gpsposcriteria", "")
                                                .toString().equals("2", ignoreCase = true) || preferences.getString("gpsposcriteria", "")
                                                .toString().equals("4", ignoreCase = true)) {

                                    tv_seconds.text = ""
                                    globalTimeIntervalPud = ""
                                }
                                if (MapboxActivity.tv_bottom_last_location_time != null) {
                                    Log.e("LastUpdateTime", relavetime1.toString())
                                }
                                Log.e("seconds", test.toString())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }


                        } else {
                            globalTimeIntervalPud = ""
                        }
                    }
                }
                handler.post(runnableTvSeconds!!)
            }
        }
    }

    /**
     * Only the SMS sent receiver is unregistered here. The IllegalArgumentException for a receiver
     * that was never registered or was already removed is printed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

    }

    /**
     * The send result arrives later through the SMS_SENT and SMS_DELIVERED broadcasts. Their
     * PendingIntents use request code 0 and no flags, so every call reuses the same two. Send
     * failures are handled in the sent receiver; the catch block handles anything thrown before or
     * during sendTextMessage.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun sendSMS(phoneNumber: String, message: String, context: Context, s: String) {

        // Sends sSmsMessage to the number stored under "ambernumber". The text s is kept under
        // "sun" and becomes the messageType of any queued record. Failed sends are stored in the
        // offline queue.
        try {
            date = get_current_date()
            time = get_current_time()

            // Removes the previous call's sent receiver, so that one SMS_SENT broadcast is handled
            // by a single receiver; the exception when none is registered is printed.
            try {
                unregisterReceiver(broadcastReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A fresh model per call, so fields from an earlier failed send do not carry over.
            allSignalModel = AllSignalModel()

            smsType = s
            Log.e("tests", s)

            val SENT = "SMS_SENT"
            val DELIVERED = "SMS_DELIVERED"
            // Type, recipient and text are stored first and read back when sending. The sent
            // receiver reads "sun" only when the result arrives, so a second call before then
            // changes the type recorded for the first. A null sSmsMessage removes "messageTypeo",
            // so the text reads as empty. sendTextMessage throws IllegalArgumentException for
            // empty text, and the catch block then queues the record.
            val editorr = preferences.edit()
            editorr.putString("sun", smsType)
            editorr.putString("ambernumber", "07700900123")
            editorr.putString("messageTypeo", sSmsMessage)
            editorr.commit()


            // Both PendingIntents broadcast plain actions from the given context; the system sets
            // resultCode when it fires them.
            val sentPI = PendingIntent.getBroadcast(context, 0, Intent(SENT), 0)
            val deliveredPI = PendingIntent.getBroadcast(context, 0, Intent(DELIVERED), 0)

            //---when the SMS has been delivered---
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(arg0: Context, arg1: Intent) {
                    when (resultCode) {
                        Activity.RESULT_OK -> {
                        }
                        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> {
                        }
                        SmsManager.RESULT_ERROR_NO_SERVICE -> {
                        }
                        SmsManager.RESULT_ERROR_NULL_PDU -> {
                        }
                        SmsManager.RESULT_ERROR_RADIO_OFF -> {
                        }
                    }
                }
            }, IntentFilter(DELIVERED))

            //---when the SMS has been sent---
            broadcastReceiver = object : BroadcastReceiver() {
                @RequiresApi(Build.VERSION_CODES.N)
                override fun onReceive(context: Context, intent: Intent) {

                    // Radio off is checked before the `when`. The record is built as in the
                    // failure branches below, queued and shown, and then this receiver unregisters
                    // itself. Results of later sends are not handled until sendSMS registers a new
                    // receiver.
                    if (resultCode == SmsManager.RESULT_ERROR_RADIO_OFF) {
                        allSignalModel.speed = "v1.2.0"
                        allSignalModel.imei = preferences.getString("IMEI_NUMBER", "")
                        allSignalModel.interval = SetAmberActivity.interval
                        if (messageStatus.equals(" ", ignoreCase = true)) {
                            allSignalModel.statusType = " "
                        } else {
                            allSignalModel.statusType = messageStatus
                        }

                        allSignalModel.postType = postType
                        allSignalModel.postDateTime = date + get_current_time()
                        // Coordinates are a single space when the criteria are "1" and the type
                        // stored under "sun" is neither "EMG" nor "STA"; otherwise the latest
                        // UpdateLocationSignal position is used. For example, criteria "1" with
                        // type "AMSP" stores blanks, while type "EMG" stores the position.
                        if (gpsPosition.equals("1", ignoreCase = true) && !preferences.getString("sun", "").equals("EMG", ignoreCase = true) && !preferences.getString("sun", "")
                                        .equals("STA", ignoreCase = true)) {
                            allSignalModel.currentLng = " "
                            allSignalModel.currentLat = " "
                        } else {
                            allSignalModel.currentLng = UpdateLocationSignal.currentLong
                            allSignalModel.currentLat = UpdateLocationSignal.currentLat
                        }

                        allSignalModel.messageType = preferences.getString("sun", "")
                        allSignalModel.number = preferences.getString("number", "")
                        allSignalModel.date = getCurrentDate()
                        allSignalModel.time = getCurrentTimeDB()
                        // createSignal adds the record to the offline queue, and changeOfflineUi
                        // then shows the new queue size.
                        databaseHelper.createSignal(allSignalModel)
                        changeOfflineUi()

                        unregisterReceiver(broadcastReceiver)
                    }
                    // RESULT_OK stores nothing. The listed failure codes queue the signal with the
                    // current time so it can be sent later; radio off is queued once, above.
                    else when (resultCode) {
                        Activity.RESULT_OK -> {
                        }
                        // Generic failure queues the same record as radio off, but this receiver
                        // stays registered afterwards.
                        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> {
                            allSignalModel.speed = "v1.2.0"
                            allSignalModel.imei = preferences.getString("IMEI_NUMBER", "")
                            allSignalModel.interval = SetAmberActivity.interval
                            if (messageStatus.equals(" ", ignoreCase = true)) {
                                allSignalModel.statusType = " "
                            } else {
                                allSignalModel.statusType = messageStatus
                            }

                            allSignalModel.postType = postType
                            allSignalModel.postDateTime = date + get_current_time()
                            if (gpsPosition.equals("1", ignoreCase = true) && !preferences.getString("sun", "").equals("EMG", ignoreCase = true) && !preferences.getString("sun", "")
                                            .equals("STA", ignoreCase = true)) {
                                allSignalModel.currentLng = " "
                                allSignalModel.currentLat = " "
                            } else {
                                allSignalModel.currentLng = UpdateLocationSignal.currentLong
                                allSignalModel.currentLat = UpdateLocationSignal.currentLat
                            }

                            allSignalModel.messageType = preferences.getString("sun", "")
                            allSignalModel.number = preferences.getString("number", "")
                            allSignalModel.date = getCurrentDate()
                            allSignalModel.time = getCurrentTimeDB()
                            databaseHelper.createSignal(allSignalModel)
                            changeOfflineUi()
                        }
                        SmsManager.RESULT_ERROR_RADIO_OFF -> {
                            allSignalModel.speed = "v1.2.0"
                            allSignalModel.imei = preferences.getString("IMEI_NUMBER", "")
                            allSignalModel.interval = SetAmberActivity.interval

                            if (messageStatus.equals(" ", ignoreCase = true)) {
                                allSignalModel.statusType = " "
                            } else {
                                allSignalModel.statusType = messageStatus
                            }

                            allSignalModel.postType = postType
                            allSignalModel.postDateTime = date + get_current_time()
                            if (gpsPosition.equals("1", ignoreCase = true) && !preferences.getString("sun", "").equals("EMG", ignoreCase = true) && !preferences.getString("sun", "")
                                            .equals("STA", ignoreCase = true)) {
                                allSignalModel.currentLng = " "
                                allSignalModel.currentLat = " "
                            } else {
                                allSignalModel.currentLng = UpdateLocationSignal.currentLong
                                allSignalModel.currentLat = UpdateLocationSignal.currentLat
                            }

                            allSignalModel.messageType = preferences.getString("sun", "")
                            allSignalModel.number = preferences.getString("number", "")
                            allSignalModel.date = getCurrentDate()
                            allSignalModel.time = getCurrentTimeDB()
                            databaseHelper.createSignal(allSignalModel)
                            changeOfflineUi()
                        }
                        // No service is handled like a generic failure, and the receiver also
                        // stays registered.
                        SmsManager.RESULT_ERROR_NO_SERVICE -> {
                            allSignalModel.speed = "v1.2.0"
                            allSignalModel.imei = preferences.getString("IMEI_NUMBER", "")
                            allSignalModel.interval = SetAmberActivity.interval

                            if (messageStatus.equals(" ", ignoreCase = true)) {
                                allSignalModel.statusType = " "
                            } else {
                                allSignalModel.statusType = messageStatus
                            }

                            allSignalModel.postType = postType
                            allSignalModel.postDateTime = date + get_current_time()
                            if (gpsPosition.equals("1", ignoreCase = true) && !preferences.getString("sun", "").equals("EMG", ignoreCase = true) && !preferences.getString("sun", "")
                                            .equals("STA", ignoreCase = true)) {
                                allSignalModel.currentLng = " "
                                allSignalModel.currentLat = " "
                            } else {
                                allSignalModel.currentLng = UpdateLocationSignal.currentLong
                                allSignalModel.currentLat = UpdateLocationSignal.currentLat
                            }

                            allSignalModel.messageType = preferences.getString("sun", "")
                            allSignalModel.number = preferences.getString("number", "")
                            allSignalModel.date = getCurrentDate()
                            allSignalModel.time = getCurrentTimeDB()
                            databaseHelper.createSignal(allSignalModel)
                            changeOfflineUi()
                        }
                    }
                }
            }
            // The sent receiver is registered on the passed context, while the unregister calls
            // use this activity; when called from updateSmsCallBack both are this activity.
            context.registerReceiver(broadcastReceiver, IntentFilter(SENT))

            val sms = SmsManager.getDefault()
            // Recipient and text are read back from preferences, and the outcome is reported
            // through sentPI and deliveredPI.
            sms.sendTextMessage(preferences.getString("ambernumber", ""), null,
                    preferences.getString("messageTypeo", ""), sentPI, deliveredPI)

        } catch (e1: Exception) {
            // Runs when anything above throws, including an empty recipient or text. The raw text
            // goes to the SMS table through createSMS, from which changeOfflineUi can resend it,
            // and a signal record is queued as in the receiver.
            e1.printStackTrace()
            databaseHelper.createSMS(preferences.getString("messageTypeo", ""))
            allSignalModel.speed = "v1.2.0"
            allSignalModel.imei = preferences.getString("IMEI_NUMBER", "")
            allSignalModel.interval = SetAmberActivity.interval
            if (messageStatus.equals(" ", ignoreCase = true)) {
                allSignalModel.statusType = " "
            } else {
                allSignalModel.statusType = messageStatus
            }

            allSignalModel.postType = postType
            allSignalModel.postDateTime = date + get_current_time()
            if (gpsPosition.equals("1", ignoreCase = true) && !preferences.getString("sun", "").equals("EMG", ignoreCase = true) && !preferences.getString("sun", "")
                            .equals("STA", ignoreCase = true)) {
                allSignalModel.currentLng = " "
                allSignalModel.currentLat = " "
            } else {
                allSignalModel.currentLng = UpdateLocationSignal.currentLong
                allSignalModel.currentLat = UpdateLocationSignal.currentLat
            }

            allSignalModel.messageType = preferences.getString("sun", "")
            allSignalModel.number = preferences.getString("number", "")
            allSignalModel.date = getCurrentDate()
            allSignalModel.time = getCurrentTimeDB()
            databaseHelper.createSignal(allSignalModel)
            changeOfflineUi()

            appendLog("SMS exception airplane mode")
        }
    }


    @RequiresApi(Build.VERSION_CODES.N)
    fun getNetworkType(): String {
        val mTelephonyManager = context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val networkType = mTelephonyManager.networkType
        when (networkType) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> return "2G"
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD -> return "3G"
            TelephonyManager.NETWORK_TYPE_LTE -> return "4G"
            else -> return "Unknown"
        }
    }


    @Throws(ParseException::class)
    fun readCalendarEvent(context: Context) {
        val contentResolver = context.contentResolver


        val calendar = Calendar.getInstance()

        val startColumn = "dtstart"
        val endColumn = "dtend"

        val sdf = SimpleDateFormat("MM/dd/yy")
        val currentDate = sdf.format(calendar.time)


        val sdf1 = SimpleDateFormat("hh:mm:ss MM/dd/yy")
        val calendarEnd = Calendar.getInstance()
        // The day bounds come from parsing today's date with fixed times, in the device's default
        // time zone.
        val dayEnd = sdf1.parse("23:59:59 $currentDate")
        calendarEnd.time = dayEnd


        val calendarStart = Calendar.getInstance()
        val dayStart = sdf1.parse("00:00:00 $currentDate")
        calendarStart.time = dayStart

        // Bounds are compared as epoch milliseconds with the dtstart and dtend columns, so an
        // event that starts before today or ends after today does not match.
        val cursor = contentResolver.query(Uri.parse("content://com.android.calendar/events"),
                arrayOf("calendar_id", "title", "description", "dtstart", "dtend", "eventTimezone", "eventLocation"), "($startColumn>" + calendarStart.timeInMillis + " and " + endColumn + "<" + calendarEnd.timeInMillis + " AND ( deleted != 1 ) )", null, "dtstart ASC")


        try {
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {

                    // sTitle is set for every row, so after the loop it holds the title of the
                    // last row, whether or not it matched.
                    sTitle = cursor.getString(1)
                    val date = getDateCurrentTimeZone(java.lang.Long.parseLong(cursor.getString(3)))
                    val dateEnd = getDateCurrentTimeZone(java.lang.Long.parseLong(cursor.getString(4)))
                    val location = cursor.getString(6)

                    // Only times of day are compared: start, end and now are all reduced to
                    // "HH:mm:ss" strings before TimeCheck runs.
                    val dateFormat = SimpleDateFormat("HH:mm:ss")
                    val time = Timestamp(System.currentTimeMillis())
                    if (TimeCheck().isTimeBetweenTwoTime(date, dateEnd, dateFormat.format(time))) {
                        println("Given time lies between two times")
                        if (location != null) {
                            eventStatus = "RED ALERT APP AUTOMATIC CALENDER EXPORT: TITLE: $sTitle | LOCATION: $location"
                        } else {
                            eventStatus = "RED ALERT APP AUTOMATIC CALENDER EXPORT: TITLE: $sTitle | LOCATION: "
                        }
                    } else {
                        println("Given time doesn't lies between two times")
                    }
                }
            } else {
                eventStatus = ""
            }
        } catch (ex: AssertionError) {
            ex.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Formats epoch milliseconds as "HH:mm:ss" in the device's default time zone; for example,
     * 3600000 in UTC gives "01:00:00". Any exception yields an empty string.
     */
    fun getDateCurrentTimeZone(timestamp: Long): String {
        try {
            val sdf = SimpleDateFormat("HH:mm:ss")
            val currenTimeZone = Date(timestamp)
            return sdf.format(currenTimeZone)
        } catch (e: Exception) {
            return ""
        }

    }


    /**
     * Refreshes state that may have changed while the screen was hidden: the calendar status when
     * calendar detection is "Activated", the unread badge, the online label, the amber countdown
     * through viewRegenrate and the button icon. A new LocationReceiver is registered on every
     * resume.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    override fun onResume() {
        super.onResume()

        if (isCalActivate != null && isCalActivate.equals("Activated", ignoreCase = true)) {
            try {
                readCalendarEvent(this)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }
        if (!preferences.getString("RedUnred", "").isEmpty()) {
            if (preferences.getString("RedUnred", "")
                            .equals("1", ignoreCase = true)
            ) {
                ivReadNotification.visibility = View.VISIBLE
            } else {
                ivReadNotification.visibility = View.GONE
            }
        } else {
            ivReadNotification.visibility = View.GONE
        }
        changeOfflineUi()

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_BOOT_COMPLETED)
        filter.addAction(Intent.ACTION_SHUTDOWN)
        filter.addAction(Intent.CATEGORY_DEFAULT)
        filter.addAction("android.intent.action.ACTION_BOOT_COMPLETED")
        filter.addAction(Intent.CATEGORY_DEFAULT)
        filter.addAction(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        registerReceiver(LocationReceiver(), filter)
        viewRegenrate()

        // The button icon shows only when a connection object exists and reports itself connected.
        if (OrbisRedAlert.bleDeviceConnection != null && OrbisRedAlert.bleDeviceConnection.isDeviceConnected()) {
            ivBluetooth.visibility = View.VISIBLE
        } else {
            ivBluetooth.visibility = View.GONE
        }
        // Tapping the button icon opens the button screen on top of the dashboard.
        ivBluetooth.setOnClickListener(View.OnClickListener {
            startActivity(Intent(this@DashboardActivity, TordaLioSOSActivity::class.java))
        })

    }


    override fun onPause() {
        super.onPause()
    }

    /**
     * The battery broadcast is sticky, so registering delivers the current level at once. The raw
     * "level" extra is shown with a percent sign and the "scale" extra is not read; a missing
     * extra shows "0%".
     */
    private fun checkBatteryPercentage() {
        mBatInfoReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctxt: Context, intent: Intent) {
                val level = intent.getIntExtra("level", 0)
                tvActiveBattery.text = level.toString() + "%"
            }
        }
        registerReceiver(mBatInfoReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    /**
     * Reports whether the Wi-Fi network returned by ConnectivityManager.getNetworkInfo is
     * connected.
     */
    fun wifiConnectOrNot(): Boolean {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        return mWifi.isConnected
    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun changeOfflineUi() {
        try {
            if (getNetworkType() != null) {
                // The queue is re-read on every call, so the count includes rows that sendSMS
                // added a moment earlier.
                allSignals = databaseHelper.allSignals
                val tech = getNetworkType()
                if (tech.equals("LTE", ignoreCase = true) || tech.equals("GSM", ignoreCase = true) || tech.equals("CDMA", ignoreCase = true) || tech.equals("EDGE", ignoreCase = true) || tech.equals("HSDPA", ignoreCase = true)
                        || tech.equals("4G", ignoreCase = true) || tech.equals("HSUPA", ignoreCase = true) || tech.equals("2G", ignoreCase = true)
                        || tech.equals("3G", ignoreCase = true)) {
                    ivOffline.setBackgroundResource(R.drawable.ic_circular_green)
                    tvOffline!!.text = "Application Online"
                    if (allSignals.size > 0) {
                        ivOffline.setBackgroundResource(R.drawable.ic_circular_green)
                        tvOffline!!.text = "Application Online" + " - " + "Processing queue..."
                    }

                    // Stored SMS texts are resent only when isNetworkAvailable reports no data
                    // network while a cellular generation is reported. Each text is sent without
                    // sent or delivery intents, so no result is observed, and the SMS table is
                    // emptied afterwards.
                    if (databaseHelper.allSMS.size > 0) {
                        if (!isNetworkAvailable) {
                            databaseHelper.deleteAll()
                            for (i in 0 until databaseHelper.allSMS.size) {
                                val smsManager = SmsManager.getDefault()
                                smsManager.sendTextMessage("07700900123", null, databaseHelper.allSMS[i], null, null)
                            }
                            tvOffline!!.text = "Application Online"
                            databaseHelper.deleteSmsTable()
                        }
                    }
                } else if (wifiConnectOrNot()) {
                    ivOffline.setBackgroundResource(R.drawable.ic_circular_green)
                    tvOffline!!.text = "Application Online"
                    if (allSignals.size > 0) {
                        ivOffline.setBackgroundResource(R.drawable.ic_circular_green)
                        tvOffline!!.text = "Application Online" + " - " + "Processing queue..."
                    }
                } else {
                    ivOffline.setBackgroundResource(R.drawable.ic_circular_gray)
                    tvOffline!!.text = "Application offline "
                    if (allSignals.size > 0) {
                        ivOffline.setBackgroundResource(R.drawable.ic_circular_gray)
                        tvOffline!!.text = "Application offline" + " - " + allSignals.size.toString() + " Event(s) in offline queue"
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Acts only on Android 8.0 and later. A vibration pattern starts with a delay, so five 1000 ms
     * entries give wait, vibrate, wait, vibrate, wait: two one-second pulses. Channel
     * "my_channel_01" is shared with showNotification, and a channel's importance and sound cannot
     * change after it is first created, so whichever method creates it first fixes them. Both
     * methods post with id 1, so each replaces the other's notification.
     */
    override fun notificationOffline(message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val CHANNEL_ID = "my_channel_01"
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val att = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                val pattern = longArrayOf(1000, 1000, 1000, 1000, 1000)
                val v = OrbisRedAlert.getAppContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                v.vibrate(pattern, -1)
                val notificationBuilder = Notification.Builder(OrbisRedAlert.getAppContext(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle("ORBIS")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setStyle(Notification.BigTextStyle().bigText(message))

                val notificationChannel = NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.setSound(uri, att)
                notificationChannel.description = "Important Notification"
                notificationChannel.enableLights(true)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationChannel.shouldShowLights()
                notificationChannel.lightColor = Color.RED
                notificationChannel.vibrationPattern = longArrayOf(1000, 1000, 1000, 1000, 1000)
                notificationChannel.enableVibration(true)
                notificationManager.createNotificationChannel(notificationChannel)

                notificationManager.notify(1, notificationBuilder.build())

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Binds every dashboard view and wires its listeners. It then starts the amber countdown loop,
     * starts the 'last updated' label loop when the criteria are "3", and starts fall detection
     * when it is enabled. It reads fields set in onCreate, and calls changeOfflineUi only after
     * ivOffline and tvOffline are bound.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun initializeID() {
        myPhoneStateListener = MyPhoneStateListener()
        telephonyManager = applicationContext
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
        tvOffline = findViewById<View>(R.id.txt_offline) as TextView
        ivBluetooth = findViewById<View>(R.id.ivBluetooth) as ImageView
        // Tapping the online label opens the log screen only when the offline queue has rows; with
        // an empty queue the tap does nothing.
        tvOffline!!.setOnClickListener(View.OnClickListener { view ->
            allSignals = databaseHelper.allSignals
            if (allSignals.size > 0) {

                val intent = Intent(application, LogDetailActivity::class.java)
                startActivity(intent)


            }
        })
        iv_bell = findViewById<View>(R.id.iv_bell) as ImageView
        ivReadNotification = findViewById<View>(R.id.ivRead) as ImageView
        ivOffline = findViewById<View>(R.id.iv_offline_gray) as ImageView
        iv_amber = findViewById<View>(R.id.iv_amber) as ImageView
        rlAmber = findViewById<View>(R.id.rl_amber) as LinearLayout
        // The amber icon, its row, and the bell, fall, call, location, battery and signal icons
        // all route to onClick below. Battery and signal have no case there, so their taps do
        // nothing.
        iv_amber.setOnClickListener(this)
        iv_bell.setOnClickListener(this)
        iv_fall = findViewById<View>(R.id.iv_fall) as ImageView
        iv_fall.setOnClickListener(this)
        iv_call = findViewById<View>(R.id.iv_call) as ImageView
        iv_call.setOnClickListener(this)
        iv_user = findViewById<View>(R.id.iv_user) as CircleImageView
        iv_location = findViewById<View>(R.id.iv_location) as ImageView
        iv_location.setOnClickListener(this)
        iv_battery = findViewById<View>(R.id.iv_battery) as ImageView
        iv_battery.setOnClickListener(this)
        iv_signal = findViewById<View>(R.id.iv_signal) as ImageView
        iv_signal.setOnClickListener(this)

        iv_user = findViewById<View>(R.id.iv_user) as CircleImageView
        tvUserName = findViewById<View>(R.id.tv_user_name) as TextView
        Utility.text_font_helvetica(this@DashboardActivity, tvUserName)
        tvUserName.text = UserName

        rlAmber.setOnClickListener(this)

        tvUerDescription = findViewById<View>(R.id.tv_user_desc) as TextView
        Utility.text_font_helvetica(this@DashboardActivity, tvUerDescription)
        tvActive = findViewById<View>(R.id.tv_active) as TextView
        Utility.text_font_helvetica(this@DashboardActivity, tvActive)

        tvTimer = findViewById<View>(R.id.tv_timer) as TextView
        changeOfflineUi()
        handlerButtonClick = Handler()
        Utility.text_font_helvetica(this@DashboardActivity, tvTimer)

        // Each tap vibrates for 30 ms, raises the count and schedules its own reset to zero three
        // seconds later. With taps at 0 s, 1 s, 2 s and 2.9 s the count reaches 4 and diagnostics
        // are sent. With the fourth tap at 3.5 s, the first tap's reset has already zeroed the
        // count, so that tap counts as 1.
        iv_user.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                v.vibrate(30)
                orbisIconclickCount++

                handlerButtonClick.postDelayed(object : Runnable {
                    override fun run() {
                        Log.e("clock", orbisIconclickCount.toString())
                        orbisIconclickCount = 0
                    }
                }, 3000)

                appDiagnostic()


            }
        })

        if (!preferences.getString("RedUnred", "").isEmpty()) {
            if (preferences.getString("RedUnred", "")
                            .equals("1", ignoreCase = true)
            ) {
                ivReadNotification.visibility = View.VISIBLE
            } else {
                ivReadNotification.visibility = View.GONE
            }
        } else {
            ivReadNotification.visibility = View.GONE
        }
        try {
            // The fixed placeholder image address, compared ignoring case, loads the bundled
            // avatar. Any other value is loaded as a URL, with the bundled avatar shown on error;
            // both loads use Glide's full disk cache.
            if (userImage
                            .equals("http://203.0.113.10:50/dev//img/dashboardImage.png", ignoreCase = true)
            ) {
                Glide.with(this@DashboardActivity)
                        .load(R.drawable.orbis_man)
                        .centerCrop()
                        .error(R.drawable.orbis_man)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(iv_user)
            } else {
                Glide.with(this@DashboardActivity)
                        .load(userImage)
                        .centerCrop()
                        .error(R.drawable.orbis_man)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(iv_user)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // If CounterClass.getInstance throws, the error is printed and counterClass keeps its
            // previous value.
            counterClass = CounterClass.getInstance()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A non-null formatted time means a countdown is running, so the status reads "Activated"
        // and the amber icon pulses. Otherwise the saved hour and minute picker selections are
        // reset to 0.
        if (CounterClass.getFormatedTime() != null) {
            tvActive.text = "Activated"
            animation = AlphaAnimation(0.9f, 0.3f) //fades the alpha from 0.9 to 0.3
            animation.setDuration(500) //half-second duration for each animation cycle
            animation.interpolator = LinearInterpolator()
            animation.repeatCount = Animation.INFINITE //repeating indefinitely
            animation.repeatMode = Animation.REVERSE //animation will start from end point once ended.
            iv_amber.startAnimation(animation) //to start animation
        } else {
            tvActive.text = "Deactivated"
            val editor = preferences.edit()
            editor.putInt("select_min_preferences", 0)
            editor.putInt("select_hours_preferences", 0)
            editor.commit()
        }
        // Because onCreate does not leave amber_time empty before calling this method, the else
        // branch runs and the one-second loop below starts.
        if (amber_time.equals("", ignoreCase = true)) {
            tvActive.text = "Deactivated"
            val editor = preferences.edit()
            editor.putInt("select_min_preferences", 0)
            editor.putInt("select_hours_preferences", 0)
            editor.commit()
        } else {
            val handler = Handler()
            // The loop reposts itself first, so the removeCallbacksAndMessages calls below also
            // cancel that repost and end the loop. The formatted time is read as "H:M:S" with
            // hours folded into minutes: "1:05:30" shows "65 mins 30 secs", "0:04:10" shows "4
            // mins  10 secs", and "0:00:00" hides the label. A null time hides the label, ends the
            // loop and stops the pulse.
            val r = object : Runnable {
                override fun run() {
                    if (amber_time.equals("", ignoreCase = true)) {
                        tvActive.text = "Deactivated"
                        val editor = preferences.edit()
                        editor.putInt("select_min_preferences", 0)
                        editor.putInt("select_hours_preferences", 0)
                        editor.commit()
                    }

                    handler.postDelayed(this, 1000)
                    try {
                        if (counterClass != null) {
                            val timme = CounterClass.getFormatedTime()
                            if (timme != null) {
                                // A time with fewer than three parts throws
                                // IndexOutOfBoundsException, and a non-number throws
                                // NumberFormatException. Both are caught by the outer catch, and
                                // the repost made above keeps the loop alive.
                                val time = timme.split(":")
                                val hour = Integer.parseInt(time[0].trim { it <= ' ' })
                                val min = Integer.parseInt(time[1].trim { it <= ' ' })
                                val sec = Integer.parseInt(time[2].trim { it <= ' ' })


                                try {
                                    tvTimer.setVisibility(View.VISIBLE)
                                    if (hour != 0) {
                                        val exhour = hour * 60
                                        val exmin = min + exhour
                                        tvTimer.text = Integer.toString(exmin) + " mins " + sec + " secs"
                                    } else if (min != 0) {
                                        tvTimer.text = Integer.toString(min) + "  mins  " + sec + " secs"
                                    } else if (sec != 0) {
                                        tvTimer.text = Integer.toString(min) + "  mins  " + sec + " secs"
                                    } else {
                                        tvTimer.visibility = View.GONE
                                    }
                                } catch (ex: NumberFormatException) {
                                    ex.printStackTrace()
                                }

                            } else {
                                tvTimer.visibility = View.GONE
                                handler.removeCallbacksAndMessages(null)
                                iv_amber.clearAnimation()

                            }
                        } else {
                            tvTimer.visibility = View.GONE
                            handler.removeCallbacksAndMessages(null)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            handler.postDelayed(r, 0)
        }

        // tv_seconds is a companion field, so updateTime and updateLocalData can write it; it is
        // bound here, before any label loop reads it.
        tv_seconds = findViewById<View>(R.id.tv_seconds) as TextView
        Utility.text_font_helvetica(this@DashboardActivity, tv_seconds)
        // Near copy of the loop in updateLastLocationText. Here criteria "3" also stores the
        // relative text in globalTimeIntervalPud, and the map label is checked for null before
        // being written.
        if (locationUpdateTime.equals("", ignoreCase = true)) {
            Log.e("LastUpdateTimeIfInner", locationUpdateTime.toString())
        } else {
            if (preferences.getString("gpsposcriteria", "")
                            .toString().equals("3", ignoreCase = true)) {
                runnableTvSeconds = object : Runnable {
                    override fun run() {

                        if (preferences.getString("gpsposcriteria", "")
                                        .toString().equals("3", ignoreCase = true)) {
                            if (!preferences.getString("gpsposcriteria", "").isEmpty() && preferences.getString("gpsposcriteria", "")
                                            .equals("3", ignoreCase = true)) {
                                tv_seconds.visibility = View.VISIBLE
                            } else if (!preferences.getString("gpsposcriteria", "").isEmpty() && preferences.getString("gpsposcriteria", "")
                                            .equals("4", ignoreCase = true)) {
                                tv_seconds.visibility = View.VISIBLE
                                if (Session(this@DashboardActivity).getPrefrences("TimeDashBoard", "")
                                                .toString().isEmpty() == true) {
                                    tv_seconds.text = ""
                                }
                            }

                            if (preferences.getString("gpsposcriteria", "")
                                            .toString().equals("1", ignoreCase = true) || preferences.getString("gpsposcriteria", "")
                                            .toString().equals("2", ignoreCase = true) || preferences.getString("gpsposcriteria", "")
                                            .toString().equals("4", ignoreCase = true)) {
                                tv_seconds.text = ""
                                globalTimeIntervalPud = ""

                            }
                            handler.postDelayed(this, 1000)
                            try {
                                val now = System.currentTimeMillis()
                                val sdf = SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa")
                                val convertedDate = sdf.parse(locationUpdateTime)
                                var relavetime1 = getRelativeTimeSpanString(convertedDate.time, now, DateUtils.SECOND_IN_MILLIS)
                                //At "60 seconds ago" the text is recomputed in the abbreviated relative format
                                if (relavetime1 === "60 seconds ago") {
                                    relavetime1 = getRelativeTimeSpanString(convertedDate.time,
                                            now, DateUtils.SECOND_IN_MILLIS,
                                            DateUtils.FORMAT_ABBREV_RELATIVE)
                                }

                                if (relavetime1 === "5 Minutes ago") {
                                    startRepeatingTask()
                                } else {
                                    stopRepeatingTask()
                                }

                                if (relavetime1 === "6 minutes ago") {

                                    val updatedtime = currentLocationTime
                                    if (updatedtime != null) {
                                        val editor2 = preferences.edit()
                                        editor2.remove("locationupdate")
                                        editor2.apply()
                                    }
                                    val editor = preferences.edit()
                                    editor.putString("locationupdate", updatedtime)
                                    editor.commit()
                                    startRepeatingTask()
                                } else {
                                    stopRepeatingTask()
                                }

                                if (!preferences.getString("gpsposcriteria", "").isEmpty() && preferences.getString("gpsposcriteria", "")
                                                .equals("3", ignoreCase = true)) {
                                    tv_seconds.text = "Last Updated :" + relavetime1.toString()
                                    globalTimeIntervalPud = relavetime1.toString()
                                    if (MapboxActivity.tv_bottom_last_location_time != null) MapboxActivity.tv_bottom_last_location_time.text = relavetime1.toString()
                                }

                                if (preferences.getString("gpsposcriteria", "")
                                                .toString().equals("1", ignoreCase = true) || preferences.getString("gpsposcriteria", "")
                                                .toString().equals("2", ignoreCase = true) || preferences.getString("gpsposcriteria", "")
                                                .toString().equals("4", ignoreCase = true)) {

                                    tv_seconds.text = ""
                                    globalTimeIntervalPud = ""
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }


                        } else {
                            globalTimeIntervalPud = ""
                        }
                    }
                }
                handler.post(runnableTvSeconds!!)
            }
        }
        tvAddress = findViewById<View>(R.id.tv_address) as TextView
        Utility.text_font_helvetica(this@DashboardActivity, tvAddress)
        // An empty city shows "No Location Found" in both the description and the address label.
        if (cityName.equals("", ignoreCase = true)) {
            tvUerDescription.text = "No Location Found"
            tvAddress.text = "No Location Found"
        } else {
            tvUerDescription.text = cityName
            tvAddress.text = cityName
        }
        tvActiveFall = findViewById<View>(R.id.tv_active_fall) as TextView
        Utility.text_font_helvetica(this@DashboardActivity, tvActiveFall)
        fall_detect = preferences.getString("FallDetection", "")
        // Here the fall label follows "fallDetected" equal to "1", while updateLocalData sets it
        // from "FallDetection" equal to "Activated". When enabled, FallDetectService is started as
        // a foreground service.
        if (preferences.getString("fallDetected", "").equals("1", ignoreCase = true)) {
            tvActiveFall.text = "Activated"
            val intent = Intent(this@DashboardActivity, FallDetectService::class.java)
            startForegroundService(intent)
        } else {
            tvActiveFall.text = "Inactive"
        }
        tvSensitive = findViewById<View>(R.id.tv_senstive) as TextView
        Utility.text_font_helvetica(this@DashboardActivity, tvSensitive)

        tvCallTime = findViewById<View>(R.id.tv_call_time) as TextView
        Utility.text_font_helvetica(this@DashboardActivity, tvCallTime)

        tvContact = findViewById<View>(R.id.tv_contact) as TextView
        Utility.text_font_helvetica(this@DashboardActivity, tvContact)
        tvActiveBattery = findViewById<View>(R.id.tv_active_battery) as TextView
        Utility.text_font_helvetica(this@DashboardActivity, tvActiveBattery)

        tvSignalDetail = findViewById<View>(R.id.tv_signal_detail) as TextView
        Utility.text_font_helvetica(this@DashboardActivity, tvSignalDetail)
    }


    /**
     * Acts only on the fourth counted tap: it disables the avatar, builds a diagnostics payload
     * and uploads it, and a fifth tap resets the count to zero. After a successful reply the
     * pending three-second resets are removed, so the count stays at 4. The next tap makes it 5
     * and resets it, and four further taps are needed to send again. The avatar becomes clickable
     * again only in the branch that parses a successful reply.
     */
    private fun appDiagnostic() {
        if (orbisIconclickCount == 4) {

            iv_user.isClickable = false

            tManager = getBaseContext().getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            tManager.getPhoneType()
            val carrierName = tManager.getNetworkOperatorName()

            var payLoad: String
            // The payload is a single string of "key:value" pairs joined by commas, mostly read
            // from preferences. Values are inserted as they are, so a comma or colon in a value
            // such as the full name appears unescaped. batteryHealth is the battery label text,
            // for example "85%".
            payLoad = "AndroidVersion:" + Build.VERSION.RELEASE +
                    ",DeviceID:" + Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) +
                    ",batteryHealth:" + tvActiveBattery.text.toString() +
                    ",Device:" + Build.MODEL +
                    ",carrier:" + carrierName +
                    ",appVersion:1.2.0" +
                    ",ref:" + preferences.getString("REF_ID", "") +
                    ",lindex:" + preferences.getString("L_INDEX", "") +
                    ",fullname:" + tvUserName.text.toString() +
                    ",emailaddress:" + preferences.getString("useremail", "") +
                    ",updateTemplateSettings:" + preferences.getString("updateTemplateSettings", "") +
                    ",triggerSos:" + preferences.getString("SOSDetected", "") +
                    ",presslabel:" + preferences.getString("pressdetectedlevel", "") +
                    ",ripAlarm:" + preferences.getString("ripalarm", "") +
                    ",fallDetect:" + preferences.getString("fallDetected", "") +
                    ",fallSenstivity:" + preferences.getString("FallDetectSenstivityApi", "") +
                    ",minmandowntimerminutes:" + preferences.getString("minmandowntimerminutes", "") +
                    ",minmandowntimerseconds: " + preferences.getString("minmandowntimerseconds", "") +
                    ",maxmandowntimerminutes: " + preferences.getString("maxmandowntimerminutes", "") +
                    ",maxmandowntimerseconds:" + preferences.getString("maxmandowntimerseconds", "") +
                    ",minambertimerhours:" + preferences.getString("minambertimerhours", "") +
                    ",minambertimerminutes:" + preferences.getString("minambertimerminutes", "") +
                    ",maxambertimerhours:" + preferences.getString("maxambertimerhours", "") +
                    ",maxambertimerminutes:" + preferences.getString("maxambertimerminutes", "") +
                    ",gpsfrequencyupdate:" + preferences.getString("gpsFrequencyUpdateTime", "") +
                    ",settings:" + preferences.getString("settings", "") +
                    ",gpsposcriteria:" + preferences.getString("gpsposcriteria", "") +
                    ",settingName:" + preferences.getString("settingName", "") +
                    ",settingId:" + preferences.getString("settingId", "") +
                    ",sms:" + preferences.getString("sms", "") +
                    ",finger_print_lock:" + preferences.getString("FingerPrint", "") +
                    ",calendar:" + preferences.getString("CalDetected", "") +
                    ",escalation_status:" + preferences.getString("escalation_status", "") +
                    ",unread_messages:" + preferences.getString("RedUnred", "") +
                    ",geofence_settings:" + preferences.getString("geofence_settings", "")


            // Retrofit on Android delivers these callbacks on the main thread, so toasts and the
            // click flag are set directly.
            diagnosticApiForApps = WebRequest.apiInterface.diagnosticApiForApps(preferences.getString("L_INDEX", ""), payLoad, UserName, number, "android")
            diagnosticApiForApps!!.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (response.isSuccessful) {
                        try {
                            // The Gson body is turned back into text and parsed with org.json. An
                            // "error" of "0" shows the success toast; any other value shows "msg".
                            // A missing key throws JSONException, which is printed and leaves the
                            // avatar disabled.
                            val jsonObject = JSONObject(response.body().toString())
                            if (jsonObject["error"].toString().equals("0", ignoreCase = true)) {
                                showBlackBackgroundToast("Diagnostics sent")

                            } else {

                                Toast.makeText(this@DashboardActivity, jsonObject["msg"].toString(), Toast.LENGTH_SHORT).show()
                            }
                            handlerButtonClick.removeCallbacksAndMessages(null)
                            iv_user.isClickable = true
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    t.printStackTrace()
                }
            })
        } else if (orbisIconclickCount > 4) {
            orbisIconclickCount = 0
        }
    }


    /**
     * Repeats the amber status block from initializeID; onResume calls it on every resume. Each
     * call creates its own Handler and loop, which ends once the countdown's formatted time
     * becomes null.
     */
    fun viewRegenrate() {
        try {
            counterClass = CounterClass.getInstance()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (CounterClass.getFormatedTime() != null) {
            tvActive.text = "Activated"
            animation = AlphaAnimation(0.9f, 0.3f) //fades the alpha from 0.9 to 0.3
            animation.setDuration(500) //half-second duration for each animation cycle
            animation.interpolator = LinearInterpolator()
            animation.repeatCount = Animation.INFINITE //repeating indefinitely
            animation.repeatMode = Animation.REVERSE //animation will start from end point once ended.
            iv_amber.startAnimation(animation) //to start animation
        } else {
            tvActive.text = "Deactivated"
            val editor = preferences.edit()
            editor.putInt("select_min_preferences", 0)
            editor.putInt("select_hours_preferences", 0)
            editor.commit()
        }
        if (amber_time.equals("", ignoreCase = true)) {
            tvActive.text = "Deactivated"
            val editor = preferences.edit()
            editor.putInt("select_min_preferences", 0)
            editor.putInt("select_hours_preferences", 0)
            editor.commit()
        } else {
            val handler = Handler()
            val r = object : Runnable {
                override fun run() {
                    if (amber_time.equals("", ignoreCase = true)) {
                        tvActive.text = "Deactivated"
                        val editor = preferences.edit()
                        editor.putInt("select_min_preferences", 0)
                        editor.putInt("select_hours_preferences", 0)
                        editor.commit()
                    }

                    handler.postDelayed(this, 1000)
                    try {
                        if (counterClass != null) {
                            val timme = CounterClass.getFormatedTime()
                            if (timme != null) {
                                val time = timme.split(":")
                                val hour = Integer.parseInt(time[0].trim { it <= ' ' })
                                val min = Integer.parseInt(time[1].trim { it <= ' ' })
                                val sec = Integer.parseInt(time[2].trim { it <= ' ' })


                                try {
                                    tvTimer.setVisibility(View.VISIBLE)
                                    if (hour != 0) {
                                        val exhour = hour * 60
                                        val exmin = min + exhour
                                        tvTimer.text = Integer.toString(exmin) + " mins " + sec + " secs"
                                    } else if (min != 0) {
                                        tvTimer.text = Integer.toString(min) + "  mins  " + sec + " secs"
                                    } else if (sec != 0) {
                                        tvTimer.text = Integer.toString(min) + "  mins  " + sec + " secs"
                                    } else {
                                        tvTimer.visibility = View.GONE
                                    }
                                } catch (ex: NumberFormatException) {
                                    ex.printStackTrace()
                                }

                            } else {
                                tvTimer.visibility = View.GONE
                                handler.removeCallbacksAndMessages(null)
                                iv_amber.clearAnimation()

                            }
                        } else {
                            tvTimer.visibility = View.GONE
                            handler.removeCallbacksAndMessages(null)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            handler.postDelayed(r, 0)
        }
    }

    /**
     * Schedules UpdateLocationIntentService once, after "PUD_TIMER" minutes: "10" gives 600000 ms,
     * and an empty value or "0" gives 900000 ms. A non-numeric value throws NumberFormatException
     * to the caller; updateLocalData catches it. The PendingIntent equals the one logout rebuilds
     * to cancel this alarm.
     */
    private fun resetAlarm() {
        val alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this@DashboardActivity, UpdateLocationIntentService::class.java)
        val alarmIntent = PendingIntent.getService(this@DashboardActivity, 0, intent, 0)

        val mInterval: Int
        if (preferences.getString("PUD_TIMER", "") == null || preferences.getString("PUD_TIMER", "").isEmpty() || preferences.getString("PUD_TIMER", "").equals("0", ignoreCase = true)) {
            mInterval = 900000 // 15 minutes by default
        } else {
            mInterval = Integer.valueOf(preferences.getString("PUD_TIMER", "")) * 60000
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mInterval, alarmIntent)
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mInterval, alarmIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mInterval, alarmIntent)
        }
    }

    /**
     * Each handled icon checks in the same order: GPS status first, then whether location is
     * enabled. The target opens only when both pass; otherwise the matching prompt is shown.
     */
    override fun onClick(v: View) {
        when (v.id) {


            R.id.iv_location -> if (Utility.checkGpsStatus(this@DashboardActivity)) {
                if (isLocationEnable()) {
                    openMapTab()
                } else {
                    checkLocationEnable(this)
                }
            } else {
                gpsCheck(this)
            }

            R.id.iv_fall -> if (Utility.checkGpsStatus(this@DashboardActivity)) {
                if (isLocationEnable()) {
                    openFallTab()
                } else {
                    checkLocationEnable(this)
                }
            } else {
                gpsCheck(this)
            }
            R.id.iv_amber, R.id.rl_amber -> if (Utility.checkGpsStatus(this@DashboardActivity)) {
                if (isLocationEnable()) {
                    Utility.moveToNextActivity(this@DashboardActivity, SetAmberActivity::class.java)
                } else {
                    checkLocationEnable(this)
                }
            } else {
                gpsCheck(this)
            }
            R.id.iv_bell -> {

                if (Utility.checkGpsStatus(this@DashboardActivity)) {
                    if (isLocationEnable()) {
                        startActivity(Intent(this@DashboardActivity, NotificationActivity::class.java))
                    } else {
                        checkLocationEnable(this)
                    }
                } else {
                    gpsCheck(this)
                }
            }

            R.id.iv_call -> {
                onbackPressForFingerPrint = true
                // The touch listener is attached during the first click, so from the second press
                // on every touch vibrates for 50 ms. Returning false lets the press still reach
                // onClick.
                iv_call.setOnTouchListener { v, event ->

                    val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    v.vibrate(50)
                    false
                }
                if (Utility.checkGpsStatus(this@DashboardActivity)) {
                    if (isLocationEnable()) {
                        // The label records the call time in 24-hour form, for example "Last call
                        // :14:05", before the call is placed.
                        val c = Calendar.getInstance()
                        val df = SimpleDateFormat("HH:mm")
                        val formattedDate = df.format(c.time)
                        tvCallTime.text = "Last call :" + formattedDate
                        sipEnable = preferences.getString("SipCall", "")
                        val number = "01632960123"
                        // With a network and "SipCall" equal to "1" the SIP dialog is shown;
                        // otherwise a direct call goes to a fixed number. ACTION_CALL needs the
                        // CALL_PHONE permission, and startActivity throws SecurityException
                        // without it.
                        if (isNetworkAvailable && sipEnable.equals("1", ignoreCase = true)) {
                            showDialogForSip(this@DashboardActivity)
                        } else {

                            val number = "tel:" + URLEncoder.encode(number)
                            callIntent = Intent(Intent.ACTION_CALL)
                            callIntent.data = Uri.parse(number)
                            startActivity(callIntent)
                        }
                    } else {
                        checkLocationEnable(this)
                    }
                } else {
                    gpsCheck(this)
                }
            }
        }
    }

    /**
     * The first menu item is retitled "Settings" in every case. Its text and icon turn gray when
     * "settings" is "0"; otherwise, including when the key is empty, they are black with the
     * normal icon.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val result = super.onPrepareOptionsMenu(menu);
        if (!preferences.getString("settings", "").isEmpty()) {
            if (preferences.getString("settings", "")
                            .equals("0", ignoreCase = true)
            ) {
                val positionOfMenuItem = 0
                val item = menu.getItem(positionOfMenuItem)
                val s = SpannableString("Settings")
                s.setSpan(ForegroundColorSpan(resources.getColor(R.color.setting_gray)), 0, s.length, 0)
                item.title = s
                item.icon = resources.getDrawable(R.drawable.ic_settings_gray)
            } else {
                val positionOfMenuItem = 0
                val item = menu.getItem(positionOfMenuItem)
                val s = SpannableString("Settings")
                s.setSpan(ForegroundColorSpan(Color.BLACK), 0, s.length, 0)
                item.icon = resources.getDrawable(R.drawable.ic_settings_new)
                item.title = s
            }
        } else {
            val positionOfMenuItem = 0
            val item = menu.getItem(positionOfMenuItem)
            val s = SpannableString("Settings")
            s.setSpan(ForegroundColorSpan(Color.BLACK), 0, s.length, 0)
            item.icon = resources.getDrawable(R.drawable.ic_settings_new)
            item.title = s
        }
        return result
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.items, menu)
        // MenuBuilder is a restricted AppCompat class; setOptionalIconsVisible shows item icons in
        // the overflow menu.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Screens that replace the dashboard start with CLEAR_TOP and the dashboard finishes. The log,
     * permission, button and escalation screens open on top of it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_device_info -> {
                val intent2 = Intent(this@DashboardActivity, DeviceInfoActivity::class.java)
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent2)
                finish()
                return true
            }
            R.id.action_setting -> {
                // Settings open when "settings" is empty or holds any value but "0"; "0" only
                // shows the refusal toast.
                if (preferences.getString("settings", "").isEmpty()) {
                    val intent1 = Intent(this@DashboardActivity, SettingActivity::class.java)
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent1)
                    finish()
                    return true
                } else if (!preferences.getString("settings", "").isEmpty() && preferences.getString("settings", "")
                                .equals("0", ignoreCase = true)) {
                    Toast.makeText(this@DashboardActivity, "Not authorised to access settings", Toast.LENGTH_SHORT).show()
                    return true
                } else {
                    val intent1 = Intent(this@DashboardActivity, SettingActivity::class.java)
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent1)
                    finish()
                    return true
                }

            }
            R.id.action_user_log_out -> {
                logout()
                return true
            }
            R.id.action_app_log -> {
                val appLog = Intent(this@DashboardActivity, LogDetailActivity::class.java)
                startActivity(appLog)
                return true
            }

            R.id.action_permission -> {

                val permissionInfo = Intent(this@DashboardActivity, AppPermissionActivity::class.java)
                startActivity(permissionInfo)

                return true
            }
            R.id.itemBlutooth -> {
                startActivity(Intent(this@DashboardActivity, TordaLioSOSActivity::class.java))
                return true
            }
            R.id.action_user_guide_info -> {

                // The first-launch flag is set to true before the guide opens, and the dashboard
                // finishes.
                val prefManager = PrefManager(getApplicationContext())
                prefManager.setFirstTimeLaunch(true)
                val exercisePIntent = Intent(this@DashboardActivity, UserGuideActivity::class.java)
                startActivity(exercisePIntent)
                finish()

                return true
            }
            R.id.shareLogs -> {
                onbackPressForFingerPrint = true
                // Shares every file in the log folder on external storage. A missing folder makes
                // list() return null and nothing happens; an empty folder opens the chooser with
                // no attachments.
                val ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().absolutePath
                val targetPath = ExternalStorageDirectoryPath + "/OrbisRedAletProLog/"
                val pictures = File(targetPath)
                val listOfPictures = pictures.list()
                /*
                        Add All file into ArrayList as Uri
                         */
                val uris = ArrayList<Uri>()
                if (listOfPictures != null) {
                    // getUriForFile needs a provider declared with the authority
                    // "<package>.fileprovider" whose paths cover this folder; otherwise it throws
                    // IllegalArgumentException.
                    for (filename in listOfPictures) {
                        // A file:// URI may not leave the app (Android 7+): FileProvider serves the file.
                        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(pictures, filename))
                        uris.add(uri)
                    }

                    /*
                        create a share intent for multiple files
                         */
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND_MULTIPLE
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    shareIntent.type = "image/*"

                    /*create a chooser so that user can choose app to perform operation
                         */
                    val chooserIntent = Intent.createChooser(shareIntent, "Send Multiple Images")
                    startActivity(chooserIntent)
                }
                return true
            }
            R.id.useEscalations -> {
                val escalationInfo = Intent(this@DashboardActivity, EscalationActivity::class.java)
                startActivity(escalationInfo)

                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    //Call the Logout related Apis and logout the user from the current status
    private fun logout() {
        // The amber countdown is stopped first; then the logout request is built from the stored
        // "number".
        stopAmberTimer()

        signOutResponse =
                WebRequest.apiInterface.logoutUser(preferences.getString("number", ""))
        getSignOutResponse(signOutResponse)
    }

    /* Stops Amber Timer on Logout */
    fun stopAmberTimer() {
        // Acts only when a countdown instance exists and reports a formatted time. It then stops
        // the repeating task and both amber services, clears the formatted time, cancels the
        // counter, drops the reference and sends an "AMSP" geofence signal. An exception is
        // printed and the remaining steps are skipped.
        try {


            counterClass = CounterClass.getInstance()
            if (counterClass != null && CounterClass.getFormatedTime() != null) {
                stopRepeatingTask()
                val intent_service = Intent(applicationContext, AmberIntentService::class.java)
                stopService(intent_service)
                val intent_service1 = Intent(applicationContext, AmberService::class.java)
                stopService(intent_service1)
                CounterClass.setFormatedTime()
                counterClass!!.cancel()
                counterClass = null
                GeoFenceSignals.sendGeoFenceSignal(this, "AMSP")

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    //Sends the logout request and clears the local state once it succeeds.
    private fun getSignOutResponse(logoutCall: Call<LogoutModel>?) {
        // Shows a progress dialog and enqueues the logout call. Local state is cleared only for a
        // successful HTTP reply whose body status is "1", ignoring case. Other replies only
        // dismiss the dialog, and a failed request also shows an alert that logout needs an active
        // connection.
        try {
            showProgressDialog(this, "Please wait...")
            logoutCall!!.enqueue(object : Callback<LogoutModel> {
                override fun onResponse(call: Call<LogoutModel>, response: Response<LogoutModel>) {
                    dismissProgressDialog()
                    if (response.isSuccessful) {

                        val session = Session(OrbisRedAlert.getAppContext())

                        // Geofencing is removed whenever the HTTP reply succeeded and
                        // "GeolatSaved" is set. This runs before the status check, so it also
                        // happens when the server status is not "1".
                        if (!session.getPrefrences("GeolatSaved", "").toString().isEmpty()) {
                            removeGeoFencing()
                        }

                        val logoutModel = response.body()
                        // A null body makes this null-safe comparison false, so the dismiss branch
                        // runs.
                        if (logoutModel?.status.equals("1", ignoreCase = true)) {
                            var fallTimerRunning = ""
                            try {
                                // "Triggerfrom" is committed as "PWOFF" before sendTriggerSignal
                                // runs.
                                val editor = preferences.edit()
                                editor.putString("Triggerfrom", "PWOFF")
                                editor.commit()

                                fallTimerRunning = preferences.getString("falltimerrunning", "")
                                val minutRunning = preferences.getString("timerrunning", "")
                                TriggerSignal.sendTriggerSignal(this@DashboardActivity, "", "")
                                // A running main timer is marked stopped, its handler instance
                                // cleared, and the counter cleared and cancelled. Exceptions in
                                // this part are printed without stopping the logout.
                                if (minutRunning.equals("1", ignoreCase = true)) {
                                    val editor1 = preferences.edit()
                                    editor1.putString("timerrunning", "0")
                                    editor1.commit()
                                    MainTimerHandler.clearInstance()
                                    counterClass = CounterClass.getInstance()
                                    CounterClass.setFormatedTime()
                                    counterClass!!.clear()
                                    counterClass!!.cancel()
                                    counterClass = null
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // fallTimerRunning is read inside the try above. If that try fails
                            // before the read, it stays empty and this reset is skipped.
                            if (fallTimerRunning.equals("1", ignoreCase = true)) {
                                val editor = preferences.edit()
                                editor.putString("falltimerrunning", "0")
                                editor.commit()
                                MainTimerHandler.clearInstance()
                                try {

                                    FallHandler.clearInstance()
                                    val secondCounterClass = SecondCounterClass.getInstance()
                                    SecondCounterClass.setFFormatedTime()
                                    secondCounterClass.clear()
                                    secondCounterClass.cancel()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }

                            // Removes the session's settings, timers and template values from
                            // preferences and blanks five Session values. Keys not listed, such as
                            // "number" and "useremail", survive logout.
                            globalTimeIntervalPud = ""
                            val editor = preferences.edit()
                            editor.remove("STATUS")
                            editor.remove("selectedminute")
                            editor.remove("selectedsecond")
                            editor.remove("FallDetection")
                            editor.remove("fallDetected")
                            editor.remove("MoveDetection")
                            editor.remove("moveChecked")
                            editor.remove("selectedHours")
                            editor.remove("selectedMinutes")
                            editor.remove("locationupdate")
                            editor.remove("CALDETECTION")
                            editor.remove("gpsposcriteria")
                            editor.remove("CalDetected")
                            editor.remove("coordinatesRefreshTime")
                            editor.remove("minambertimerhours")
                            editor.remove("minambertimerminutes")
                            editor.remove("maxambertimerhours")
                            editor.remove("maxambertimerminutes")
                            editor.remove("settings")
                            editor.remove("minmandowntimerminutes")
                            editor.remove("maxmandowntimerminutes")
                            editor.remove("minmandowntimerseconds")
                            editor.remove("maxmandowntimerseconds")
                            editor.remove("RIPALARM")
                            editor.remove("ripalarm")
                            editor.remove("FallDetectSenstivityApi")
                            editor.remove("PressLevelApi")
                            editor.remove("OTADATA")
                            editor.remove("settingName")
                            editor.remove("updateTemplateSettings")
                            editor.remove("PUD_TIMER")
                            editor.remove("SIPCALL")
                            editor.remove("SipCall")
                            editor.remove("SOSDetection")
                            editor.remove("pressdetectedlevel")
                            editor.remove("fallDetected")
                            editor.remove("FallDetection")
                            editor.remove("spinnerSelection")
                            editor.remove("falldetectedsensitivity")
                            editor.remove("spinnerSelection1")
                            editor.remove("millisInFuture")
                            editor.remove("countDownInterval")
                            editor.remove("RedUnred")
                            editor.remove("minambert`imerhours")
                            editor.remove("PUD_CURRENT_TIME")
                            editor.remove("minambertimerminutes")
                            editor.remove("activity_based_locations")
                            editor.remove("gpsFrequencyUpdateTime")
                            Session(this@DashboardActivity).setPrefrences("previousType", "")
                            Session(this@DashboardActivity).setPrefrences("ExitValue", "")
                            Session(this@DashboardActivity).setPrefrences("TimeDashBoard", "")
                            Session(this@DashboardActivity).setPrefrences("oldPudTime", "")
                            Session(this@DashboardActivity).setPrefrences("ManualPudmSent", "")
                            editor.apply()
                            preferences.getBoolean("dashfirstRun", false)
                            editor.commit()
                            // The power-off signal is sent after the removals above are applied.
                            // The activity-recognition, SOS, fall and movement services are then
                            // stopped.
                            PwonSignal.sendPWONSignal(applicationContext, "PWOFF")
                            stopService(Intent(this@DashboardActivity, BackgroundDetectedActivitiesService::class.java))
                            stopService(Intent(this@DashboardActivity, DetectedActivitiesIntentService::class.java))
                            val intent_service = Intent(applicationContext, SOSService::class.java)
                            stopService(intent_service)
                            val intentss = Intent(applicationContext, FallDetectService::class.java)
                            stopService(intentss)
                            val intent = Intent(applicationContext, NoMovementService::class.java)
                            stopService(intent)
                            stopService(Intent(this@DashboardActivity, BackgroundDetectedActivitiesService::class.java))
                            stopService(Intent(this@DashboardActivity, DetectedActivitiesIntentService::class.java))
                            OrbisActivity.deleteCache(this@DashboardActivity)
                            try {
                                // Each PendingIntent is rebuilt with the same service, request
                                // code 0 and no flags as in resetAlarm and
                                // startCoordinateFromFusedLocation. It therefore matches the
                                // scheduled one, and cancel removes that alarm.
                                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                val intent2 = Intent(this@DashboardActivity, UpdateLocationIntentService::class.java)
                                val alarmIntent = PendingIntent.getService(this@DashboardActivity, 0, intent2, 0)
                                alarmManager.cancel(alarmIntent)
                                var alarmManagers = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                val intentAlarm = Intent(this@DashboardActivity, UpdateCoordinatesFusedApiService::class.java)
                                val pendingIntents = PendingIntent.getService(this@DashboardActivity, 0, intentAlarm, 0)
                                alarmManagers.cancel(pendingIntents)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            stopService(Intent(applicationContext, UpdateLocationIntentService::class.java))
                            stopService(Intent(applicationContext, UpdateCoordinatesFusedApiService::class.java))
                            val intentLogoutSettings = Intent(this@DashboardActivity, LoginActivity::class.java)
                            // CLEAR_TASK together with NEW_TASK drops the existing task, so
                            // pressing back on the login screen does not return here.
                            intentLogoutSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intentLogoutSettings)
                            finish()
                        } else {
                            dismissProgressDialog()
                        }
                    } else {
                        dismissProgressDialog()
                    }
                }

                override fun onFailure(call: Call<LogoutModel>, t: Throwable) {
                    dismissProgressDialog()
                    showBuilder(this@DashboardActivity, "Alert", "Cannot logout without Active Internet")

                    t.printStackTrace()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun openMapTab() {
        // Opens the tab host on tab 1 and finishes the dashboard, setting the flag before leaving.
        onbackPressForFingerPrint = true
        val intent = Intent(this@DashboardActivity, TabHostActivity::class.java)
        intent.putExtra("tab", 1)
        startActivity(intent)
        finish()
    }

    fun openFallTab() {
        // Same as openMapTab but on tab 4.
        val intent11 = Intent(this@DashboardActivity, TabHostActivity::class.java)
        intent11.putExtra("tab", 4)
        startActivity(intent11)
        onbackPressForFingerPrint = true
        finish()
    }

    /*Creates a dialog box on back-press for exiting app.*/
    override fun onBackPressed() {
        // Back asks for confirmation instead of finishing the screen.
        showBuilder1(this@DashboardActivity, "Orbis App", "Do you really want to exit this app?")

    }

    fun showBuilder1(context: Context, title: String, message: String) {

        // "Yes" shows the home screen, finishes the dashboard and then kills the whole process,
        // which ends every component running in it, including its services and receivers. "No"
        // only closes the dialog.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton("Yes") { dialog, which ->
            val homeIntent = Intent(Intent.ACTION_MAIN)
            homeIntent.addCategory(Intent.CATEGORY_HOME)
            homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(homeIntent)
            dialog.dismiss()
            finish()
            android.os.Process.killProcess(android.os.Process.myPid())
        }
        builder.setNegativeButton("No") { dialog, which -> dialog.dismiss() }

        val dialog = builder.create()
        dialog.show()
    }

    /* Re-reads the last location update time every second. */
    fun startRepeatingTask() {
        // Each call posts a new runnable on mDashboardHandler; it reposts itself every second and
        // reloads locationUpdateTime from "locationupdate".
        val r = object : Runnable {
            override fun run() {
                mDashboardHandler.postDelayed(this, 1000)
                try {
                    locationUpdateTime = preferences.getString("locationupdate", "")
                } catch (nfe: NumberFormatException) {
                    nfe.printStackTrace()
                }
            }
        }

        mDashboardHandler.postDelayed(r, 0)
    }

    fun stopRepeatingTask() {

        mDashboardHandler = LocationHandler.getMainLocationInstance()
        mDashboardHandler.removeCallbacks(null)
        LocationHandler.clearInstance()
    }

    /**
     * Online-status callback; it only re-evaluates the online label.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    override fun updateText() {
        changeOfflineUi()
    }

    /**
     * Unless the pending notification title is "getConfiguration", applies the configuration JSON
     * in "OTADATA" to preferences and adjusts location tracking to match; with that title it
     * uploads the current configuration instead. Every key is read before the single commit. A
     * missing key throws JSONException, so nothing from this batch is written, and the Throwable
     * handler only refreshes the unread badge and logs the raw JSON.
     */
    override fun updateLocalData() {
        if (!preferences.getString("notificationTitle", "")
                        .equals("getConfiguration", ignoreCase = true)) {
            try {
                val editorr = preferences.edit()
                val obj = JSONObject(preferences.getString("OTADATA", ""))

                // Posted to the UI thread before the batch is committed. It sends a "PDL" geofence
                // signal and refreshes the fall label from "FallDetection", a key this method does
                // not write.
                runOnUiThread {
                    try {
                        GeoFenceSignals.sendGeoFenceSignal(this, "PDL")

                        fall_detect = preferences.getString("FallDetection", "")
                        if (fall_detect != null) {

                            if (fall_detect.equals("Activated", ignoreCase = true)) {
                                tvActiveFall.text = "Activated"
                            } else {
                                tvActiveFall.text = "Inactive"
                            }
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val ripAlarm = obj.getString("ripAlarm")
                // "gpsfrequencyupdate" is stored both as "PUD_TIMER", which resetAlarm reads as
                // minutes, and as "gpsFrequencyUpdateTime".
                editorr.putString("PUD_TIMER", obj.getString("gpsfrequencyupdate"))

                // Each flag is stored twice: as a word such as "Activated" and as "1" or "0",
                // which diagnostics and configuration uploads send. Any value other than "1"
                // counts as off.
                if (ripAlarm.equals("1", ignoreCase = true)) {
                    editorr.putString("RIPALARM", "Activated")
                    editorr.putString("ripalarm", "1")
                } else {
                    editorr.putString("RIPALARM", "Deactivate")
                    editorr.putString("ripalarm", "0")
                }

                if (obj.getString("triggerSos").equals("1", ignoreCase = true)) {
                    editorr.putString("SOSDetection", "Activated")
                    editorr.putString("SOSDetected", "1")
                } else {
                    editorr.putString("SOSDetection", "Deactivated")
                    editorr.putString("SOSDetected", "0")
                }
                // Press level "1" selects spinner row 1 with detected level "0", and "2" selects
                // row 0 with level "1". Any other value leaves these keys unchanged.
                if (obj.getString("presslabel").equals("1", ignoreCase = true)) {
                    editorr.putInt("spinnerSelection1", 1)
                    editorr.putString("pressdetectedlevel", "0")
                    editorr.putString("PressLevelApi", obj.getString("presslabel"))
                } else if (obj.getString("presslabel").equals("2", ignoreCase = true)) {
                    editorr.putInt("spinnerSelection1", 0)
                    editorr.putString("pressdetectedlevel", "1")
                    editorr.putString("PressLevelApi", obj.getString("presslabel"))
                }


                if (obj.getString("finger_print_lock").equals("1", ignoreCase = true)) {
                    editorr.putString("FINGERPRINT", "Activated")
                    editorr.putString("FingerPrint", "1")
                    // finger_print_lock also sets SplashActivity.firstTimeApp to true or false.
                    SplashActivity.firstTimeApp = true
                } else {
                    editorr.putString("FINGERPRINT", "Deactivated")
                    editorr.putString("FingerPrint", "0")
                    SplashActivity.firstTimeApp = false
                }


                if (obj.getString("calendar").equals("1", ignoreCase = true)) {
                    editorr.putString("CALDETECTION", "Activated")
                    editorr.putString("CalDetected", "1")
                } else {
                    editorr.putString("CALDETECTION", "Deactivated")
                    editorr.putString("CalDetected", "0")
                }

                if (obj.getString("sms").equals("1", ignoreCase = true)) {
                    editorr.putString("sms", "1")
                } else {
                    editorr.putString("sms", "0")
                }

                editorr.putString("AmberTimerPreAlertMinutes", obj.getString("amber_timer_pre_alerts_minutes"))
                editorr.putString("AmberTimerPreAlertSecond", obj.getString("amber_timer_pre_alerts_seconds"))
                // "coorrdinates_refresh_rate" becomes "coordinatesRefreshTime", which
                // startCoordinateFromFusedLocation reads as seconds.
                editorr.putString("coordinatesRefreshTime", obj.getString("coorrdinates_refresh_rate"))

                editorr.putString("minambertimerhours", obj.getString("minambertimerhours"))
                editorr.putString("minambertimerminutes", obj.getString("minambertimerminutes"))
                editorr.putString("maxambertimerhours", obj.getString("maxambertimerhours"))
                editorr.putString("maxambertimerminutes", obj.getString("maxambertimerminutes"))
                editorr.putString("minmandowntimerminutes", obj.getString("minmandowntimerminutes"))
                editorr.putString("minmandowntimerseconds", obj.getString("minmandowntimerseconds"))
                editorr.putString("maxmandowntimerminutes", obj.getString("maxmandowntimerminutes"))
                editorr.putString("maxmandowntimerseconds", obj.getString("maxmandowntimerseconds"))

                editorr.putString("gpsFrequencyUpdateTime", obj.getString("gpsfrequencyupdate"))
                editorr.putString("gpsposcriteria", obj.getString("gpsposcriteria"))
                editorr.putString("escalation_status", obj.getString("escalation_status"))
                editorr.putString("settings", obj.getString("settings"))
                editorr.putString("settingName", obj.getString("settingName"))
                editorr.putString("settingId", obj.getString("settingId"))
                editorr.putString("activity_based_locations", obj.getString("activity_based_locations"))
                // gpsPosition is the static value sendSMS uses to decide whether queued signals
                // carry coordinates.
                gpsPosition = obj.getString("gpsposcriteria")



                // Committed before the branches below, so resetAlarm and the criteria checks read
                // the new values.
                editorr.commit()

                // With activity-based locations at "0", criteria "3" stops activity recognition,
                // reschedules the location alarm and restarts the label loop. Criteria "4" clears
                // the saved label time, sends a "PUD" geofence signal after one second and calls
                // updatePUDByActivity. Any other criteria stop activity recognition, clear the
                // label and reschedule the alarm. Any other activity_based_locations value stops
                // the label loop and calls updatePUDByActivity.
                if (obj.getString("activity_based_locations").equals("0", ignoreCase = true)) {

                    if (preferences.getString("gpsposcriteria", "")
                                    .equals("3", ignoreCase = true)) {
                        if (isRecognizationServiceRunning()) {
                            stopService(Intent(this, BackgroundDetectedActivitiesService::class.java))
                        }
                        stopService(Intent(this, BackgroundDetectedActivitiesService::class.java))
                        stopService(Intent(this, DetectedActivitiesIntentService::class.java))
                        var edt = preferences.edit()
                        edt.remove("PUD_CURRENT_TIME")
                        edt.remove("previousActivityState")
                        toCheckActivity = true
                        edt.apply()
                        resetAlarm()
                        // The current time becomes the new "locationupdate", and posdatatime is
                        // written back, before the label loop starts.
                        val updatedtime = currentLocationTime
                        if (updatedtime != null) {
                            val editor2 = preferences.edit()
                            editor2.remove("locationupdate")
                            editor2.apply()
                        }
                        val editor24 = preferences.edit()
                        editor24.putString("locationupdate", updatedtime)
                        editor24.putString("posdatatime", postDateTime)
                        editor24.commit()
                        updateLastLocationText()
                        Session(this).setPrefrences("ManualPudmSent", "")

                    } else if (preferences.getString("gpsposcriteria", "")
                                    .equals("4", ignoreCase = true)) {
                        Session(this).setPrefrences("TimeDashBoard", "")
                        Session(this).setPrefrences("ManualPudmSent", "")

                        runOnUiThread {
                            try {
                                tv_seconds.text = ""
                                tv_seconds.visibility = View.INVISIBLE
                                val handler = Handler()
                                handler.postDelayed({ GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "PUD") }, 1000)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // oldPudTime is stored in whole seconds, so 123456789 ms becomes "123456".
                        Session(this).setPrefrences("oldPudTime", (System.currentTimeMillis() / 1000L).toString())
                        updatePUDByActivity()
                    } else {

                        stopService(Intent(this, BackgroundDetectedActivitiesService::class.java))
                        stopService(Intent(this, DetectedActivitiesIntentService::class.java))
                        if (isRecognizationServiceRunning()) {
                            stopService(Intent(this, BackgroundDetectedActivitiesService::class.java))
                        }

                        runOnUiThread {
                            try {
                                tv_seconds.text = ""
                                globalTimeIntervalPud = ""
                                tv_seconds.visibility = View.INVISIBLE
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        resetAlarm()
                    }
                } else {

                    runOnUiThread {
                        try {
                            // Only the runnable held in runnableTvSeconds is removed, and it runs
                            // no more.
                            runnableTvSeconds?.let { handler.removeCallbacks(it) }
                            updatePUDByActivity()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (t: Throwable) {
                // Catches any Throwable from the block above, including JSON errors and a
                // non-numeric "PUD_TIMER" in resetAlarm.
                t.printStackTrace()

                runOnUiThread {
                    try {
                        if (!preferences.getString("RedUnred", "").isEmpty()) {
                            if (preferences.getString("RedUnred", "")
                                            .equals("1", ignoreCase = true)
                            ) {
                                ivReadNotification.visibility = View.VISIBLE
                            } else {
                                ivReadNotification.visibility = View.GONE
                            }
                        } else {
                            ivReadNotification.visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("My App", "Could not parse malformed JSON: \"" + preferences.getString("OTADATA", "") + "\"")
            }

        } else {
            hitGetConfigurationApi()
        }
    }

    /**
     * Uploads the current settings from preferences, plus device details, as positional arguments
     * to updateConfiguration, so their order must match that interface method. App name, version
     * and carrier are fixed strings, and the owner flag is sent as "true" or "false".
     */
    private fun hitGetConfigurationApi() {
        getConfiguration =
                WebRequest.apiInterface.updateConfiguration(preferences.getString("activity_based_locations", ""),
                        getDeviceIMEI(), "Orbis Red Alert Professional", "1.2.0", preferences.getString("settingName", ""),
                        preferences.getString("SOSDetected", ""), preferences.getString("PressLevelApi", ""), preferences.getString("ripalarm", ""),
                        preferences.getString("sms", ""), preferences.getString("gpsposcriteria", ""),
                        preferences.getString("PUD_TIMER", ""), preferences.getString("settings", ""), preferences.getString("CalDetected", ""),
                        preferences.getString("FingerPrint", ""), preferences.getString("unique_id", ""), preferences.getString("settingId", ""),
                        preferences.getString("minambertimerhours", ""), preferences.getString("minambertimerminutes", ""), preferences.getString("maxambertimerhours", ""),
                        preferences.getString("maxambertimerminutes", ""), preferences.getString("minmandowntimerminutes", ""),
                        preferences.getString("minmandowntimerseconds", ""), preferences.getString("maxmandowntimerminutes", ""),
                        preferences.getString("maxmandowntimerseconds", ""), preferences.getString("currentLATTITUDE", ""),
                        preferences.getString("currentLONGITUDE", ""), preferences.getString("number", ""), "vodafone",
                        Build.MODEL, Build.VERSION.RELEASE, Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID),
                        isCurrentUserOwner(this).toString(), preferences.getString("coordinatesRefreshTime", ""), preferences.getString("AmberTimerPreAlertMinutes", ""), preferences.getString("AmberTimerPreAlertSecond", ""), preferences.getString("escalation_status", ""))
        getConfigurationApi(getConfiguration)
    }

    /**
     * Calls the hidden UserManager.getUserHandle by reflection and returns true for user 0, the
     * device's system user. Any failure, such as the method being absent or blocked, returns
     * false.
     */
    fun isCurrentUserOwner(context: Context): Boolean {
        return try {
            val getUserHandle = UserManager::class.java.getMethod("getUserHandle")
            val currentUser = getUserHandle.invoke(context.getSystemService(Context.USER_SERVICE)) as Int
            currentUser == 0
        } catch (e: Exception) {
            false
        }

    }

    //Gets the device IMEI, or the Android ID when no IMEI is available.
    override fun getDeviceIMEI(): String {
        // Falls back to the Android ID when the telephony service is missing or its device ID is
        // null or empty.
        var deviceUniqueIdentifier: String? = null
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        if (null != tm) {
            deviceUniqueIdentifier = tm.deviceId
        }
        if (null == deviceUniqueIdentifier || 0 == deviceUniqueIdentifier.length) {
            deviceUniqueIdentifier = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        }
        return deviceUniqueIdentifier
    }


    /**
     * Enqueues the configuration upload. A successful reply takes no further action, and a failed
     * request shows an alert reading "Fail".
     */
    private fun getConfigurationApi(configurationCall: Call<ConfigurationModel>?) {
        configurationCall!!.enqueue(object : Callback<ConfigurationModel> {
            override fun onResponse(call: Call<ConfigurationModel>, response: Response<ConfigurationModel>) {
                if (response.isSuccessful) {

                    val sessionResp = response.body()
                }
            }

            override fun onFailure(call: Call<ConfigurationModel>, t: Throwable) {
                showBuilder(this@DashboardActivity, "Alert", "Fail")
                t.printStackTrace()
            }
        })
    }

    /* Shows the SIP dialog, or relaunches the app first when it is in the background */
    override fun showDialogView() {
        // In the background, it launches the app by its package name and stores "SIPDIALOG" as
        // "1", which the next onCreate reads to show the dialog. In the foreground it shows the
        // dialog at once.
        if (isAppIsInBackground(this@DashboardActivity)) {
            val appPackageName = "com.orbisalertNew"
            launchApp(appPackageName, this@DashboardActivity)
            val editor = preferences.edit()
            editor.putString("SIPDIALOG", "1")
            editor.commit()
        } else {
            showDialogForSip(this@DashboardActivity)
        }
    }

    /**
     * The same text is passed as both the message and the type, so the type of any queued record
     * equals the text.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    override fun updateSmsCallBack(s: String) {
        sendSMS("07700900123", s, this@DashboardActivity, s)
    }

    /**
     * Posted to the UI thread because the caller may run on another thread. A non-empty value is
     * shown after "Last Updated : " and copied to globalTimeIntervalPud and the map label. Null or
     * empty only clears the text and leaves visibility and globalTimeIntervalPud as they were.
     */
    override fun updateTime(s: String?) {
        runOnUiThread {
            if (s != null && !s.equals("", ignoreCase = true)) {

                tv_seconds.visibility = View.VISIBLE
                tv_seconds.text = "Last Updated : " + s
                globalTimeIntervalPud = s
                if (MapboxActivity.tv_bottom_last_location_time != null) {
                    MapboxActivity.tv_bottom_last_location_time.text = s
                }
            } else {
                tv_seconds.text = ""
            }
        }


    }

    //Rings the paired SOS button and then listens for its clicks; a long press triggers the red alert.
    override fun isDeviceClick() {
        // Everything waits five seconds; then the button rings for 500 ms, is marked connected,
        // has its battery read and is subscribed to for clicks. On a long press, if
        // "RedAlertSoSByTordaLio" is not "yes", the red alert starts and the key becomes "yes"; if
        // it is "yes", the button's red alert is cancelled instead. So the first long press starts
        // it and the second cancels it. When "redalertByApp" is "1", only a toast is shown. Other
        // click kinds and subscription errors are ignored.
        runOnUiThread {
            val handler = Handler()
            handler.postDelayed({
                Log.e("rav", "dismiss")
                OrbisRedAlert.isDeviceRinging = true
                OrbisRedAlert.ringDevice()
                val handler = Handler()
                handler.postDelayed({
                    OrbisRedAlert.isDeviceRinging = false
                    OrbisRedAlert.ringDevice()
                }, 500)
                Session(OrbisRedAlert.getAppContext())
                Session.getTordaLioScanning("Connected")
                checkBatteryStatusSOSButton()

                OrbisRedAlert.bleDeviceConnection!!.subscribeToButtonClick().subscribe({ clickEmitted ->
                    Log.e("rav", clickEmitted)
                    runOnUiThread {
                        if (clickEmitted.equals("long", ignoreCase = true)) {
                            // An empty "redalertByApp" and any value other than "1" lead to the
                            // same handling.
                            if (preferences.getString("redalertByApp", "").isEmpty()) {
                                if (!preferences.getString("RedAlertSoSByTordaLio", "")
                                                .equals("yes", ignoreCase = true)) {
                                    val editorr = preferences.edit()
                                    editorr.putString("Triggerfrom", "RedAlert")
                                    editorr.putString("redalert", "2")
                                    // onCreate writes "no" to this key, so after the dashboard
                                    // opens the first long press starts the alert unless another
                                    // path has set "yes".
                                    editorr.putString("RedAlertSoSByTordaLio", "yes")
                                    editorr.commit()
                                    val redAlertActivateIntent = Intent(OrbisRedAlert.getAppContext(), RedAlertActivity::class.java)
                                    startActivity(redAlertActivateIntent)
                                } else {
                                    Session(this@DashboardActivity)
                                    Session.getTordaLioRedAlertCancel()
                                }

                            } else {
                                if (!preferences.getString("redalertByApp", "")
                                                .equals("1", ignoreCase = true)) {
                                    if (!preferences.getString("RedAlertSoSByTordaLio", "")
                                                    .equals("yes", ignoreCase = true)) {
                                        val editorr = preferences.edit()
                                        editorr.putString("Triggerfrom", "RedAlert")
                                        editorr.putString("redalert", "2")
                                        editorr.putString("RedAlertSoSByTordaLio", "yes")
                                        editorr.commit()
                                        val redAlertActivateIntent = Intent(OrbisRedAlert.getAppContext(), RedAlertActivity::class.java)
                                        startActivity(redAlertActivateIntent)
                                    } else {
                                        Session(this@DashboardActivity)
                                        Session.getTordaLioRedAlertCancel()
                                    }
                                } else {
                                    Toast.makeText(OrbisRedAlert.getAppContext(), "Red alert already activated by app." + clickEmitted, Toast.LENGTH_SHORT).show()
                                }

                            }
                        }

                    }
                }) { error ->
                    StringBuilder().append("An error occurred: ")
                }

            }, 5000)

        }
    }


    /**
     * After a 500 ms delay, sets isDeviceRinging to true and calls ringDevice, then 500 ms later
     * does the same with false.
     */
    fun ringDevice() {
        val handler = Handler()
        handler.postDelayed({
            OrbisRedAlert.isDeviceRinging = true
            OrbisRedAlert.ringDevice()
            val handler = Handler()
            handler.postDelayed({
                OrbisRedAlert.isDeviceRinging = false
                OrbisRedAlert.ringDevice()
            }, 500)
        }, 500)
    }


    @RequiresApi(Build.VERSION_CODES.O)
    override fun disconnectedTordaLio() {
        OrbisRedAlert.firstTime = true
        showNotification("Orbis", "SOS Button Disconnected")
        OrbisRedAlert.tordaLioNearbyList!!.clear()

        Session(OrbisRedAlert.getAppContext()).setPrefrences("SpotiPalDeviceStatus", "Disconnected")
        Session(OrbisRedAlert.getAppContext())
        Session.getTordaLioScanning("Disconnected")
        OrbisRedAlert.bluetoothInstance()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun showNotification(title: String, message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val CHANNEL_ID = "my_channel_01"
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val pi = PendingIntent.getActivity(this, 0, Intent(this, SetAmberActivity::class.java), 0)
            val att = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(longArrayOf(1000, 1000, 1000, 1000, 1000), -1)
            val notificationBuilder = Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pi)

            val notificationChannel = NotificationChannel(CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_MAX)
            notificationChannel.setSound(uri, att)
            notificationChannel.description = message
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationChannel.shouldVibrate()
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.setVibrationPattern(longArrayOf(1000, 1000, 1000, 1000, 1000))
            notificationChannel.enableVibration(true)
            notificationManager.createNotificationChannel(notificationChannel)
            notificationManager.notify(1, notificationBuilder.build())
        } else {

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val mNotifyBuilder = NotificationCompat.Builder(this)
            // Set the Notification Title
            mNotifyBuilder.setContentTitle(message)
            mNotifyBuilder.setTicker(message)
            // Dismiss Notification
            mNotifyBuilder.setAutoCancel(true)
            mNotifyBuilder.setDefaults(Notification.DEFAULT_ALL)
            // Set the Notification Icon
            mNotifyBuilder.setSmallIcon(R.drawable.app_icon)
            val pi = PendingIntent.getActivity(this, 0, Intent(this, SetAmberActivity::class.java), 0)
            mNotifyBuilder.setContentIntent(pi)

            notificationManager.notify(101, mNotifyBuilder.build())
        }
    }

    /**
     * Labels the signal from each strength update. For GSM, 99 means unknown and shows "Weak"; any
     * other value shows "Strong" and is converted to dBm as value × 2 − 113, so 20 gives −73 dBm.
     * Non-GSM updates show the last stored value, which is 0 until a GSM reading arrives.
     */
    inner class MyPhoneStateListener : PhoneStateListener() {
        var signalStrengthValue: Int = 0

        override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
            super.onSignalStrengthsChanged(signalStrength)
            if (signalStrength.isGsm) {
                if (signalStrength.gsmSignalStrength != 99) {
                    signalStrengthValue = signalStrength.gsmSignalStrength * 2 - 113
                    tvSignalDetail.text = "Strong"
                } else {
                    signalStrengthValue = signalStrength.gsmSignalStrength
                    tvSignalDetail.text = "Weak"
                }
            } else {
                tvSignalDetail.text = " Strength : " + signalStrengthValue
            }
        }
    }

    /**
     * Tells whether a time of day lies between two others; all three are "HH:mm:ss" strings parsed
     * onto the same base day.
     */
    class TimeCheck {

        /**
         * The start is inclusive and the end exclusive: for 09:00:00 to 10:00:00, 09:00:00 and
         * 09:30:00 give true and 10:00:00 gives false. Zero-padded strings compare as text in time
         * order. When the end sorts before the start, both the end and the current time move one
         * day forward. An unparsable string throws ParseException.
         */
        @Throws(ParseException::class)
        fun isTimeBetweenTwoTime(initialTime: String, finalTime: String, currentTime: String): Boolean {
            //Start Time
            val inTime = SimpleDateFormat("HH:mm:ss").parse(initialTime)
            val calendar1 = Calendar.getInstance()
            calendar1.time = inTime

            //Current Time
            val checkTime = SimpleDateFormat("HH:mm:ss").parse(currentTime)
            val calendar3 = Calendar.getInstance()
            calendar3.time = checkTime

            //End Time
            val finTime = SimpleDateFormat("HH:mm:ss").parse(finalTime)
            val calendar2 = Calendar.getInstance()
            calendar2.time = finTime

            if (finalTime.compareTo(initialTime) < 0) {
                calendar2.add(Calendar.DATE, 1)
                calendar3.add(Calendar.DATE, 1)
            }

            val actualTime = calendar3.time
            return (actualTime.after(calendar1.time) || actualTime.compareTo(calendar1.time) == 0) && actualTime.before(calendar2.time)
        }
    }

    /**
     * Headset broadcasts start the red alert only when "RIPALARM" is "Activated". A broadcast with
     * no wired headset connected while the static flag is true clears the flag and starts
     * RedAlertActivity; any other headset broadcast sets the flag. So plugging in sets the flag,
     * and the next unplug starts the alert. Starting an activity from the application context
     * needs FLAG_ACTIVITY_NEW_TASK.
     */
    class MusicIntentReceiver : BroadcastReceiver() {
        private lateinit var preferences: SharedPreferences

        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast reloads the app's private preferences file and copies "RIPALARM" into
            // the companion's ripAlarm.
            preferences = OrbisRedAlert.getAppContext().getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE)

            ripAlarm = preferences.getString("RIPALARM", "")

            if (ripAlarm != null) {
                if (ripAlarm.equals("Activated", ignoreCase = true)) {
                    val audioManager = OrbisRedAlert.getAppContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val isWiredHeadsetOn = audioManager.isWiredHeadsetOn
                    if (intent.action == Intent.ACTION_HEADSET_PLUG) {
                        if (!audioManager.isWiredHeadsetOn && isDeviceHeadPhoneConntected) {
                            isDeviceHeadPhoneConntected = false
                            val editorr = preferences.edit()
                            editorr.putString("Triggerfrom", "RedAlert")
                            editorr.putString("redalert", "2")
                            editorr.commit()
                            val redAlertActivateIntent = Intent(OrbisRedAlert.getAppContext(), RedAlertActivity::class.java)
                            redAlertActivateIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            OrbisRedAlert.getAppContext().startActivity(redAlertActivateIntent)
                        } else {
                            isDeviceHeadPhoneConntected = true
                        }
                    }
                }
            }

        }
    }

    companion object {
        /**
         * Last 'last updated' text, shared with other screens. The label loops and updateTime set
         * it; criteria changes and logout clear it.
         */
        @JvmField
        var globalTimeIntervalPud: CharSequence? = null
        /**
         * Online indicator image, bound in initializeID and set by changeOfflineUi.
         */
        lateinit var ivOffline: ImageView
        private var mContext: Context? = null
        /**
         * Handler taken from LocationHandler in onCreate and used by startRepeatingTask.
         */
        lateinit var mDashboardHandler: Handler
        @JvmField
        var ripAlarm: String? = null
        @JvmField
        var sSmsMessage: String? = null
        @JvmField
        var sTitle: String? = null
        @JvmField
        var tvOffline: TextView? = null
        /**
         * Last-location label, bound in initializeID.
         */
        lateinit var tv_seconds: TextView
        @JvmField
        var onbackPressForFingerPrint = false
        @JvmField
        var eventStatus = ""
        @JvmField
        var isDeviceHeadPhoneConntected = false
        @JvmField
        var gpsPosition = ""
        @JvmField
        var messageStatus = " "
        @JvmField
        var firstTimeAppCheck = true
        @JvmField
        var batteryStatus = ""

        /**
         * Current local time in "MM/dd/yyyy hh:mm:ss aa", the pattern the label loops parse;
         * 15:07:09 appears as "03:07:09" followed by the PM marker.
         */
        @JvmStatic
        val currentLocationTime: String
            get() {
                val c = Calendar.getInstance()
                @SuppressLint("SimpleDateFormat") val df = SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa")
                return df.format(c.time)
            }

        /* Reads the SOS button battery level after a short delay */
        private fun checkBatteryStatusSOSButton() {
            // Reads the button battery once, five seconds after the call, and only if a connection
            // exists at that moment; read errors are ignored.
            val handler = Handler()
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (OrbisRedAlert.bleDeviceConnection != null) {
                        OrbisRedAlert.bleDeviceConnection!!.readBatteryLife().subscribe({ batteryStatus ->
                            Log.e("battery", "battery")
                            DashboardActivity.batteryStatus = batteryStatus.toString()
                        }, { error ->
                            StringBuilder().append("Connection error occurred: ")
                        })
                    }
                }
            }, 5000)

        }
    }
}
