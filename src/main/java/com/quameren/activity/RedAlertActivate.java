/*
 * Runs the full-screen red alert: on creation it posts a "Red alert activated!" notification,
 * records redalertActivated as "1", stops SOSService and, unless FCMSignalStatus is "0", calls the
 * red-alert number by SIP or by phone. When the stored redalert value is "2" it sends a start
 * signal in one of three ways: online through signal_Send, offline into the database through
 * queueSignal, or as an SMS text handed to Session. Holding either alert layout for 3000 ms fires
 * run, which sends a cancel signal the same three ways, resets the stored flags and leaves for
 * TabHostActivity or LoginScreen. getSignalResponse moves redalert only on a server reply with
 * status "1", and a failed call falls back to queueSignal. The fields date, time, msg, value and
 * the message strings are shared state that each path must set before it calls signal_Send,
 * queueSignal or Session.
 */
package com.quameren.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quameren.R;
import com.quameren.database.DatabaseHelper;
import com.quameren.services.FallDetectService;
import com.quameren.services.SOSService;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.model.AllSignalModel;
import com.quameren.model.SignalBeans;
import com.quameren.networking.TriggerSignal;
import com.quameren.networking.WebRequest;
import com.skyfishjy.library.RippleBackground;

import java.net.URLEncoder;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Response;

/**
 * preferences, red and helpers such as md5, isNetworkAvailable, notification, showBuilder and
 * get_current_date are not declared in this class, so they come from OrbisActivity or its
 * ancestors.
 */
public class RedAlertActivate extends OrbisActivity implements View.OnClickListener {
    ImageView iv_alert1, iv_back;
    /**
     * Built when the activity object is constructed, so it posts to that thread's looper; both
     * touch listeners post run here with a 3000 ms delay and remove it again on release.
     */
    Handler handel = new Handler();
    /**
     * Assigned by startVibrate in onResume; run and the cancel branch of the server callback stop
     * the vibration through this field.
     */
    Vibrator vibrator;
    /**
     * Holds the Retrofit call most recently built by signal_Send, which getSignalResponse then
     * enqueues.
     */
    Call<SignalBeans> signal_ResponseCall;
    SignalBeans signal_response;
    TelephonyManager tManager;
    String imei;
    String posdatatime;
    Intent callIntent;
    RippleBackground rippleBackground;
    /**
     * Stays empty in this class and is sent as the status field unless
     * DashboardActivity.eventStatus is non-empty.
     */
    String status = "";
    String date;
    /**
     * MD5 of messagechck, appended as the last field of messagesend.
     */
    String checksum = "";
    /**
     * First field of every comma-separated signal line built here.
     */
    String prt = "PRT";
    String datetime;
    String lat;
    String lng;
    /**
     * interval is always sent empty, and the speed slot is filled with the string "v1.2.0" before
     * each send.
     */
    String interval;
    String speed;
    String postype;
    String time;
    String number;
    String messageType, amber_hour = "", amber_min = "";
    RelativeLayout rl_main, rl_deactive_button, rl_main_alert;
    /**
     * messagechck is the 12-field line without a checksum, and messagesend is the same line with
     * the checksum added as a 13th field.
     */
    String messagesend = "", messagechck = "";
    View myLayout;
    String redAlertStatus = "";
    private BroadcastReceiver broadcastReceiver;
    /**
     * Set to "redstart" or "redcancel" before a signal goes out; the server callback reads it to
     * decide which redalert value to store.
     */
    String value = "";
    String triggerFrom = "";
    String verifystatus = "";
    /**
     * fcmstatus "0" blocks the call and every signal; redalertNumber is the number dialled and
     * phoneNumber falls back to a fixed value when unset.
     */
    String fcmstatus = "", fcmmessage = "", redalertNumber = "", phoneNumber = "";
    String msgType = "", statusType = "";
    String msg = "";
    WebRequest mWebrequest;
    private DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_alert_activate);
        // Permits all operations on the calling thread, so the main-thread work in this activity,
        // such as the database inserts, is not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        databaseHelper = new DatabaseHelper(RedAlertActivate.this);

        // Resets the dashboard's shared message status to a single space each time this screen is
        // created.
        DashboardActivity.messageStatus = " ";

        // for oreo or above version show red alert ativate push
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isNetworkAvailable()) {
                notification("Red alert activated!");
            }

        } else {
            // for below oreo show red alert ativate push
            if (isNetworkAvailable()) {
                // Below Oreo the notification is built without a channel; tapping it reopens this
                // activity.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(RedAlertActivate.this)
                                .setSmallIcon(R.drawable.app_icon)
                                .setContentTitle("Red alert activated!")
                                .setContentText("")
                                .setAutoCancel(true);
                // A fixed id of 0 makes a later activation replace this notification instead of
                // stacking a new one.
                int notificationId = 0;
                // Creates explicit intent
                Intent intent = new Intent(RedAlertActivate.this,
                        RedAlertActivate.class);
                PendingIntent pi = PendingIntent.getActivity(
                        RedAlertActivate.this, 0, intent,
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                mBuilder.setContentIntent(pi);
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                // start notification
                mNotificationManager.notify(notificationId, mBuilder.build());
            }
        }
        // The status bar colour and the views, including the touch listeners, are set up before
        // any signal work starts.
        status_bar();
        intialize_ID();
        mWebrequest = WebRequest.getSingleton(RedAlertActivate.this);
        // date and time are captured once here and reused for the first message line; each later
        // send refreshes them.
        date = get_current_date();
        time = get_current_time();

        try {
            tManager = (TelephonyManager) getBaseContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // datetime is date followed directly by time with no separator.
            datetime = date + time;
            imei = preferences.getString("IMEI_NUMBER", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each value defaults to an empty string when its key is missing.
        number = preferences.getString("number", "");
        lat = preferences.getString("currentLATTITUDE", "");
        lng = preferences.getString("currentLONGITUDE", "");
        sipEnable = preferences.getString("SipCall", "");
        messageType = "EMG";
        amber_hour = preferences.getString("AMBERTIME", "");
        amber_min = preferences.getString("AMBERTIME_min", "");
        posdatatime = date + time;
        fcmstatus = preferences.getString("FCMSignalStatus", "");
        fcmmessage = preferences.getString("FCMSignalmessage", "");
        redalertNumber = preferences.getString("redalertnumber", "");
        phoneNumber = preferences.getString("redalertsmsnumber", "");
        triggerFrom = preferences.getString("Triggerfrom", "");
        msgType = preferences.getString("msgtype", "");
        SOSDetect = preferences.getString("SOSDetected", "");

        // set currently red alert activated
        SharedPreferences.Editor editorr = preferences.edit();
        editorr.putString("redalertActivated", "1");
        editorr.commit();


        // stop SOS service
        Intent intentss = new Intent(RedAlertActivate.this, SOSService.class);
        // SOSService is stopped while the alert runs; run restarts it on deactivation unless
        // SOSDetected is "0".
        stopService(intentss);


        // trigger signal
        if (triggerFrom != "") {
            TriggerSignal.sendTriggerSignal(this, "", "");
        }

        // Fixed fallback numbers are used when no SMS or call number is stored.
        if (phoneNumber.equalsIgnoreCase("")) {
            phoneNumber = "07700900000";
        }
        if (redalertNumber.equalsIgnoreCase("")) {
            redalertNumber = "01632960000";
        }
        postype = "GPS";
        interval = "";
        speed = "v1.2.0";

        verifystatus = preferences.getString("STATUS", "");
        // With imei "I", number "N", lat "1.5" and lng "2.5", the line is
        // "PRT,DT,I,N,EMG,1.5,2.5,DT,GPS,,,v1.2.0", where DT is datetime and the two empty slots
        // are status and interval.
        messagechck = prt + "," + datetime + "," + imei + "," + number + "," + messageType + "," + lat
                + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
        checksum = md5(messagechck);
        speed = "v1.2.0";
        messagesend = prt + "," + datetime + "," + imei + "," + number + "," + messageType
                + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;

        // This local Vibrator shadows the field and stops any running vibration before the call
        // begins.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
        // FCMSignalStatus "0" skips the call entirely; any other value, including empty, places
        // it.
        if (!fcmstatus.equalsIgnoreCase("0")) {
            // call to red alert
            if (isNetworkAvailable() && sipEnable.equalsIgnoreCase("1")) {
                // for sip call
                showDialogForSip(RedAlertActivate.this);
            } else {
                // for normal call
                String number = "tel:" + URLEncoder.encode(redalertNumber);
                callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(number));
                startActivity(callIntent);
            }
        }

        redAlertStatus = preferences.getString("redalert", "");

        // A start signal is sent only while redalert is "2". A confirmed start moves it to "1",
        // and run (and a confirmed cancel) moves it back to "2".
        if (redAlertStatus.equalsIgnoreCase("2")) {

            // Fresh date and time are taken so the start signal carries the moment it is sent, not
            // the moment the screen was built.
            date = get_current_date();
            time = get_current_time();
            if (isNetworkAvailable()) {
                value = "redstart";
                // With data requests restricted, a dialog is shown and no start signal is sent.
                if (fcmstatus.equalsIgnoreCase("0")) {
                    showBuilder(this, "Request Failed", "Your data requests are restricted. Please contact Contoso");

                } else {
                    // A stored msgtype replaces the default EMG message type.
                    if (msgType != "") {
                        msg = msgType;
                    } else {
                        msg = "EMG";
                    }
                    if (posdatatime.equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }
                    speed = "v1.2.0";
                    // Refreshes imei from IMEI_NUMBER, which signal_Send's fallback branch sends.
                    getLocation();
                    // red is set to false at the end of onCreate and to true in onDestroy, so each
                    // instance sends at most one start signal, and only if red is true when
                    // onCreate runs.
                    if (red) {

                        signal_Send(date + time, imei, number, msg, lat, lng, date + time, postype, status, interval, speed);

                    }
                }
            } else {
                // With no network and the sms preference not "1", the start signal is stored in
                // the database instead of being sent.
                if (!preferences.getString("sms", "").equalsIgnoreCase("1")) {
                    value = "redstart";
                    date = get_current_date();
                    time = get_current_time();
                    showLog(messagesend);
                    if (msgType != "") {
                        msg = msgType;
                    } else {
                        msg = "EMG";
                    }
                    if (posdatatime.equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }
                    speed = "v1.2.0";
                    // queueSignal reads msg, date and time, so they must be set on the lines above
                    // before this call.
                    queueSignal();
                } else {
                    value = "redstart";
                    date = get_current_date();
                    time = get_current_time();
                    showLog(messagesend);
                    if (msgType != "") {
                        msg = msgType;
                    } else {
                        msg = "EMG";
                    }
                    if (posdatatime.equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }
                    speed = "v1.2.0";
                    // Unlike the line built earlier, this one uses msg and the freshly read date
                    // and time.
                    messagechck = prt + "," + date + time + "," + imei + "," + number + "," + msg + "," + lat
                            + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                    checksum = md5(messagechck);
                    messagesend = prt + "," + date + time + "," + imei + "," + number + "," + msg + "," + lat
                            + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
                    if (fcmstatus.equalsIgnoreCase("0")) {
                        showBuilder(this, "Request Failed", "Your data requests are restricted. Please contact Contoso");

                    } else {
                        if (red) {
                            // The SMS text is passed to Session through
                            // DashboardActivity.sSmsMessage, so it has to be set before
                            // getSmsCallBack is called.
                            DashboardActivity.sSmsMessage = messagesend;
                            Session session = new Session(this);
                            session.getSmsCallBack("EMG");
                        }
                    }
                }
            }
        } else {
            // Reached whenever redalert is not "2", that is when a start has already been
            // confirmed or the key is unset, regardless of the network state.
            Toast.makeText(RedAlertActivate.this, "Network issue", Toast.LENGTH_SHORT).show();
        }

        // Clears the flag after the start handling, so a second pass through onCreate on this
        // instance sends nothing.
        red = false;
    }

    // schedule a notification through the alarm manager
    public void scheduleNotifications(Notification notification, int delay) {
        // Builds a broadcast to NotificationPublisher carrying notification id 1 and the
        // notification itself.
        showLog("NOTIFICATION");
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call updates the extras of an
        // earlier pending intent instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // For a delay of 2000 the trigger time is elapsedRealtime plus 2000 ms.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The alarm call depends on the SDK: set below KitKat, setExact from KitKat up to M, and
        // setExactAndAllowWhileIdle from M on so the alarm can fire while the device is idle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        }
    }

    //method to start vibrate phone
    private void startVibrate() {
        // The pattern is 0 ms off, 250 on, 350 off, 450 on, 550 off, 650 on; repeat index 0 loops
        // it from the start until cancel is called.
        long[] pattern = {0, 250, 350, 450, 550, 650};
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, 0);
    }


    //METHOD TO SET STATUS BAR
    private void status_bar() {
        // From Lollipop on, the status bar is drawn in the red alert colour; older versions keep
        // their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.color_red_alert));
        }
    }

    //METHOD TO INITIALISE XML ELEMENTS
    private void intialize_ID() {
        myLayout = findViewById(R.id.tabmain);
        // iv_alert1 is looked up inside the tabmain layout rather than the whole window.
        iv_alert1 = (ImageView) myLayout.findViewById(R.id.iv_alert1);
        iv_alert1.setBackground(getResources().getDrawable(R.drawable.ic_red_off));
        rl_main = (RelativeLayout) findViewById(R.id.rl_main);
        rippleBackground = (RippleBackground) findViewById(R.id.content);
        rl_deactive_button = (RelativeLayout) findViewById(R.id.rl_deactive_button);
        // The ripple runs for as long as the screen shows the alert; run stops it once the hold
        // completes.
        rippleBackground.startRippleAnimation();
        // Both the deactivate button and the main alert area use the same hold-to-cancel logic and
        // share longClickActive and handel.
        rl_deactive_button.setOnTouchListener(speakTouchListener);
        rl_main_alert = (RelativeLayout) findViewById(R.id.rl_main_alert);
        rl_main_alert.setOnTouchListener(speakTouchListener1);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
    }

    //METHOD TO CHECK SPEAK TOUCH BUTTON
    boolean longClickActive = false;
    /**
     * Time of the ACTION_DOWN that started the current hold, used by ACTION_MOVE to measure how
     * long the finger has been down.
     */
    private long startClickTime;
    /**
     * Read from SOSDetected in onCreate; run keeps SOSService stopped when it is "0" and starts it
     * otherwise.
     */
    String SOSDetect = "";
    private View.OnTouchListener speakTouchListener1 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A hold of 3000 ms is needed. Lifting the finger earlier (or a cancelled
                    // gesture) removes the pending run.
                    if (!longClickActive) {
                        // The flag stops a second ACTION_DOWN during the same hold from posting
                        // run twice.
                        longClickActive = true;

                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        handel.postDelayed(run, 3000);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    longClickActive = false;
                    handel.removeCallbacks(run);
                    // Also clears any other callbacks or messages queued on handel.
                    handel.removeCallbacksAndMessages(null);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving after 1000 ms clears the flag, but the run posted on ACTION_DOWN
                    // stays scheduled until ACTION_UP or ACTION_CANCEL.
                    if (longClickActive) if (Calendar.getInstance().getTimeInMillis() - startClickTime >= 1000)
                        longClickActive = false;
                    break;
            }
            // Returning true consumes every event, so this view keeps receiving the MOVE, UP and
            // CANCEL events of the gesture.
            return true;
        }
    };

    /**
     * Attached to rl_deactive_button; its logic matches speakTouchListener1.
     */
    private View.OnTouchListener speakTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!longClickActive) {
                        longClickActive = true;

                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        handel.postDelayed(run, 3000);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    longClickActive = false;
                    handel.removeCallbacks(run);
                    handel.removeCallbacksAndMessages(null);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (longClickActive) if (Calendar.getInstance().getTimeInMillis() - startClickTime >= 1000)
                        longClickActive = false;
                    break;
            }
            return true;
        }
    };

    @Override
    public void onClick(View v) {
        // The back icon is registered for clicks but its case does nothing, and onBackPressed is
        // empty, so in this class only run calls finish.
        switch (v.getId()) {
            case R.id.iv_back:
                break;
        }
    }

    // disable back button press
    @Override
    public void onBackPressed() {
    }

    /**
     * SipCall preference; "1" with a network chooses the SIP dialog over a phone call.
     */
    private String sipEnable = "";

    /**
     * Fired after a 3000 ms hold; it sends the cancel signal, resets the stored alert state and
     * leaves this screen.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            // Stops the vibration started by startVibrate in onResume.
            vibrator.cancel();
            // Triggerfrom becomes "TAGUC" when a msgtype is stored and "EMGUC" otherwise, and is
            // written with commit before sendTriggerSignal runs.
            if (msgType != "") {
                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putString("Triggerfrom", "TAGUC");
                editor1.commit();
            } else {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("Triggerfrom", "EMGUC");
                editor.commit();

            }

            TriggerSignal.sendTriggerSignal(RedAlertActivate.this, "", "");


            if (isNetworkAvailable()) {
                value = "redcancel";
                date = get_current_date();
                time = get_current_time();
                // The online cancel is skipped when data requests are restricted, but the stored
                // state below is still reset.
                if (!fcmstatus.equalsIgnoreCase("0")) {
                    // A stored msgtype is sent as the cancel type too; otherwise EMGUC is used,
                    // which signal_Send treats specially when gpsPosition is "1".
                    if (msgType != "") {
                        msg = msgType;
                    } else {
                        msg = "EMGUC";
                    }
                    if (posdatatime.equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }
                    speed = "v1.2.0";
                    getLocation();
                    signal_Send(date + time, imei, number, msg, lat, lng, date + time, postype, status, interval, speed);
                }
            } else {
                if (!preferences.getString("sms", "").equalsIgnoreCase("1")) {
                    value = "redcancel";
                    date = get_current_date();
                    time = get_current_time();
                    if (msgType != "") {
                        msg = msgType;
                    } else {
                        msg = "EMGUC";
                    }
                    showLog(messagesend);
                    if (posdatatime.equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }
                    // Builds the same row as queueSignal, here using the cancel message type in
                    // msg.
                    AllSignalModel model = new AllSignalModel();

                    model.setSpeed(speed);
                    model.setImei(imei);
                    model.setInterval(interval);
                    if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                        model.setStatusType(status);
                    } else {
                        model.setStatusType(DashboardActivity.eventStatus);
                    }

                    model.setPostType(postype);
                    model.setPostDateTime(date + time);
                    model.setCurrentLng(lng);
                    model.setCurrentLat(lat);
                    model.setMessageType(msg);
                    model.setNumber(number);
                    model.setDate(getCurrentDate());
                    model.setTime(getCurrentTimeDB());
                    databaseHelper.createSignal(model);
                } else {
                    value = "redcancel";
                    date = get_current_date();
                    time = get_current_time();
                    if (msgType != "") {
                        msg = msgType;
                    } else {
                        msg = "EMGUC";
                    }
                    showLog(messagesend);
                    if (posdatatime.equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }
                    messagechck = prt + "," + date + time + "," + imei + "," + number + "," + msg + "," + lat
                            + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                    checksum = md5(messagechck);
                    messagesend = prt + "," + date + time + "," + imei + "," + number + "," + msg + "," + lat
                            + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
                    if (!fcmstatus.equalsIgnoreCase("0")) {

                        // The SMS text must be placed in DashboardActivity.sSmsMessage before
                        // getSmsCallBack is called.
                        DashboardActivity.sSmsMessage = messagesend;
                        Session session = new Session(RedAlertActivate.this);

                        session.getSmsCallBack("EMGUC");
                    }
                }
            }
            // redalert returns to "2" and redalertActivated to "0" at once, without waiting for
            // the server reply, so the next activation sends a start signal again.
            rippleBackground.stopRippleAnimation();
            SharedPreferences.Editor editorr = preferences.edit();
            editorr.putString("redalert", "2");
            editorr.putString("redalertActivated", "0");
            editorr.commit();

            Vibrator vibrator1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator1.cancel();

            // verifystatus is the STATUS value read in onCreate; "1" returns to TabHostActivity,
            // anything else goes to LoginScreen.
            if (verifystatus.equalsIgnoreCase("1")) {
                SharedPreferences.Editor editor1 = preferences.edit();
                // apply writes asynchronously, unlike the commit calls used elsewhere in this
                // method.
                editor1.remove("msgtype");
                editor1.remove("statustype");
                editor1.apply();

                if (SOSDetect.equalsIgnoreCase("0")) {
                    Intent intent = new Intent(RedAlertActivate.this, SOSService.class);
                    stopService(intent);
                } else {
                    Intent intent = new Intent(RedAlertActivate.this, SOSService.class);
                    startService(intent);
                }

                // for oreo or above version show red alert deactivate push
                if (isNetworkAvailable()) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notification("Red alert deactivated!");
                    } else {
                        // for below oreo show red alert deactivate push
                        scheduleNotification(getNotification(RedAlertActivate.this, "Red alert deactivated!"), 2000);
                    }
                }
                Intent intent = new Intent(RedAlertActivate.this, TabHostActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(RedAlertActivate.this, LoginScreen.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing LoginScreen in the
                // task before it is shown.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    };

    //METHOD TO SEND SIGNAL DATA TO SERVER
    private void signal_Send(String datetime, String imei, String number, String msgType, String
            lat, String lng, String posdatatime, String postype, String status, String interval,
                             String speed) {
        // A non-empty currentLATTITUDE must hold a number. Stored coordinates are sent only when
        // the latitude is non-empty, non-zero and GPS is on.
        if (!preferences.getString("currentLATTITUDE", "").isEmpty()
                && Double.valueOf(preferences.getString("currentLATTITUDE", "")) != 0.0 &&
                Utility.checkGpsStatus(RedAlertActivate.this)) {
            // A non-empty DashboardActivity.eventStatus replaces the status argument in the
            // request.
            if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                // When gpsPosition is "1" and the type is EMGUC, the coordinates go out as empty
                // strings; otherwise the stored currentLATTITUDE and currentLONGITUDE are sent.
                if (!DashboardActivity.gpsPosition.isEmpty()
                        && DashboardActivity.gpsPosition.equalsIgnoreCase("1")
                        && msgType.equalsIgnoreCase("EMGUC")) {
                    // This branch reads IMEI_NUMBER directly from preferences instead of using the
                    // imei argument.
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime,
                            preferences.getString("IMEI_NUMBER", ""),
                            number, msgType, "", "",
                            posdatatime, postype, status, interval, speed);
                } else {
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime,
                            preferences.getString("IMEI_NUMBER", ""),
                            number, msgType,
                            preferences.getString("currentLATTITUDE", ""),
                            preferences.getString("currentLONGITUDE", ""),
                            posdatatime, postype, status, interval, speed);
                }
            } else {
                if (!DashboardActivity.gpsPosition.isEmpty()
                        && DashboardActivity.gpsPosition.equalsIgnoreCase("1")
                        && msgType.equalsIgnoreCase("EMGUC")) {
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime,
                            preferences.getString("IMEI_NUMBER", ""),
                            number, msgType, "", "",
                            posdatatime, postype, DashboardActivity.eventStatus, interval, speed);
                } else {
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime,
                            preferences.getString("IMEI_NUMBER", ""),
                            number, msgType,
                            preferences.getString("currentLATTITUDE", ""),
                            preferences.getString("currentLONGITUDE", ""),
                            posdatatime, postype, DashboardActivity.eventStatus, interval, speed);
                }
            }
        } else {
            // Without a usable fix, the coordinates are sent as single spaces and the imei
            // argument (read from IMEI_NUMBER by getLocation) is used.
            if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime,
                        imei, number, msgType, " ", " ",
                        posdatatime, postype, status, interval, speed);
            } else {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime,
                        imei, number, msgType, " ", " ",
                        posdatatime, postype, DashboardActivity.eventStatus, interval, speed);
            }
        }
        // Each of the branches above assigns signal_ResponseCall, so the call handed over here is
        // always the one just built.
        getSignalResponse(signal_ResponseCall);
    }

    //METHOD TO GET SIGNAL RESPONSE FROM SERVER
    private void getSignalResponse(Call<SignalBeans> signalResp) {
        signalResp.enqueue(new retrofit2.Callback<SignalBeans>() {
            @Override
            public void onResponse(Call<SignalBeans> call, final Response<SignalBeans> response) {
                // Only a successful reply whose status is "1" moves redalert: to "1" for a start,
                // to "2" for a cancel. Any other reply or a failure leaves it unchanged.
                if (response.isSuccessful()) {
                    // The body is kept in signal_response; only its status field is read here.
                    signal_response = response.body();
                    if (response.body().getStatus().equalsIgnoreCase("1")) {
                        // value decides which state a confirmed reply writes: a confirmed cancel
                        // also stops the vibration.
                        if (value.equalsIgnoreCase("redcancel")) {
                            vibrator.cancel();
                            SharedPreferences.Editor editorr = preferences.edit();
                            editorr.putString("redalert", "2");
                            editorr.commit();
                        } else if (value.equalsIgnoreCase("redstart")) {
                            SharedPreferences.Editor editorr = preferences.edit();
                            editorr.putString("redalert", "1");
                            editorr.commit();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
                // queueSignal reads the activity fields as they are when this callback runs, not
                // the arguments that were passed to signal_Send.
                queueSignal();
            }
        });
    }

    /** Stores the signal, built from this screen's fields, in the offline queue. */
    private void queueSignal() {
        // Each call inserts one new row through DatabaseHelper.createSignal.
        AllSignalModel model = new AllSignalModel();

        model.setSpeed(speed);
        model.setImei(imei);
        model.setInterval(interval);
        // A non-empty DashboardActivity.eventStatus replaces the local status in the
        // stored row.
        if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
            model.setStatusType(status);
        } else {
            model.setStatusType(DashboardActivity.eventStatus);
        }

        model.setPostType(postype);
        // postDateTime is date followed directly by time, matching the datetime field of the
        // online request.
        model.setPostDateTime(date + time);
        model.setCurrentLng(lng);
        model.setCurrentLat(lat);
        model.setMessageType(msg);
        model.setNumber(number);
        // The row's own date and time come from getCurrentDate and getCurrentTimeDB, separate from
        // the date and time fields.
        model.setDate(getCurrentDate());
        model.setTime(getCurrentTimeDB());
        databaseHelper.createSignal(model);
    }

    // start vibration, check location and stop FallDetectService when the activity resumes
    @Override
    protected void onResume() {
        super.onResume();
        // Vibration restarts on every resume, because onPause and onStop cancel it.
        startVibrate();
        // Location and GPS checks run on every return to the foreground.
        checkLocationEnable(this);
        gpsCheck(this);
        try {
            Intent intentServicee = new Intent(getApplicationContext(), FallDetectService.class);
            // FallDetectService is stopped each time the screen returns to the foreground.
            stopService(intentServicee);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels through a fresh Vibrator service lookup rather than the field.
        Vibrator vibrator1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator1.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sets red back to true, which lets the next instance's onCreate send its start signal.
        red = true;
        Vibrator vibrator1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator1.cancel();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that exception is caught here.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Vibrator vibrator1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator1.cancel();
    }

    /**
     * It reads no position: it refreshes tManager and datetime and reads imei from IMEI_NUMBER,
     * which signal_Send's fallback branch sends.
     */
    public void getLocation() {
        try {
            // Repeats the lookups from onCreate, so datetime reflects the date and time fields as
            // they are now.
            tManager = (TelephonyManager) getBaseContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            datetime = date + time;
            imei = preferences.getString("IMEI_NUMBER", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
