/*
 * Runs the red alert screen. On opening it marks the alert active, dials a stored number or offers
 * a SIP call, and announces the alert start in one of three ways: by HTTP, by SMS, or by storing
 * it in the local signal queue, depending on connectivity and stored settings. While the screen is
 * in the foreground the phone vibrates in a repeating pattern and a ripple animation plays. The
 * cancel flow starts either from run, posted after a 3 s hold on either alert view, or from
 * removeRedAlert, which calls cancelRedAlert. Both send a cancel signal along the same three
 * routes, reset the stored redalert flags, restart or stop SOSService, and move on to
 * TabHostActivity or LoginActivity. State passes through the shared preferences and static fields
 * of DashboardActivity, and getSignalResponse writes redalert only after the server confirms.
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
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;

import com.quameren.R;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.database.DatabaseHelper;
import com.quameren.interfaces.TordaLioDeviceRedAlertCancel;
import com.quameren.model.AllSignalModel;
import com.quameren.model.SignalBeans;
import com.quameren.networking.TriggerSignal;
import com.quameren.networking.WebRequest;
import com.quameren.services.FallDetectService;
import com.quameren.services.SOSService;
import com.skyfishjy.library.RippleBackground;

import java.net.URLEncoder;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements TordaLioDeviceRedAlertCancel so that Session can end the alert from outside this
 * screen. onCreate registers the activity for this, and removeRedAlert is the callback.
 */
public class RedAlertActivity extends OrbisActivity implements View.OnClickListener, TordaLioDeviceRedAlertCancel {
    ImageView iv_alert1, iv_back;
    RippleBackground rippleBackground;
    private BroadcastReceiver broadcastReceiver;
    WebRequest mWebrequest;
    /**
     * date and time are refreshed from get_current_date and get_current_time before each send.
     * Their concatenation is used as both the datetime and the position-time field of every
     * message.
     */
    String date, time, imei, number, messageType, interval, speed;
    String postype, datetime, status, lat, lng, posdatatime;
    TelephonyManager tManager;
    Call<SignalBeans> signal_ResponseCall;
    Intent callIntent;
    /**
     * The only Handler here. The hold listeners post run on it and remove it again, and
     * removeRedAlert empties it.
     */
    Handler handel;
    /**
     * Assigned only in startVibrate, which onResume calls. run, cancelRedAlert and the redcancel
     * branch of getSignalResponse cancel through this field, so they rely on onResume having run
     * once.
     */
    Vibrator vibrator;
    RelativeLayout rl_main, rl_deactive_button, rl_main_alert;
    View myLayout;
    SignalBeans signal_response;
    String redAlertStatus;
    /**
     * value is set to "redstart" or "redcancel" before a send. getSignalResponse reads it to
     * decide which redalert value to store once the server confirms.
     */
    String value, triggerFrom, verifystatus;
    /**
     * A stored FCMSignalStatus of "0" blocks the emergency call and every network or SMS send in
     * this class. Local state is still reset on cancel.
     */
    String fcmstatus;
    String fcmmessage;
    String redalertNumber;
    String phoneNumber;
    String amber_hour, amber_min;
    private DatabaseHelper databaseHelper;
    String messagesend;
    String messagechck;
    String checksum;
    String prt;
    String msgType;
    String statusType;
    String msg;
    /**
     * Shared by both touch listeners, so one pending run covers both views.
     */
    boolean longClickActive = false;
    String SOSDetect;
    private long startClickTime;
    private String sipEnable;

    /**
     * Every string field starts as "", so the concatenations and equalsIgnoreCase calls below
     * never see null for these fields. prt is fixed as the first field of every comma-joined
     * message. The no-argument Handler binds to the thread that constructs the activity, which is
     * the main thread, so run executes there.
     */
    public RedAlertActivity() {
        handel = new Handler();
        status = "";
        checksum = "";
        prt = "PRT";
        amber_hour = "";
        amber_min = "";
        messagesend = "";
        messagechck = "";
        redAlertStatus = "";
        value = "";
        triggerFrom = "";
        verifystatus = "";
        fcmstatus = "";
        fcmmessage = "";
        redalertNumber = "";
        phoneNumber = "";
        msgType = "";
        statusType = "";
        msg = "";
        SOSDetect = "";
        sipEnable = "";
    }

    /**
     * Hold-to-cancel gesture. ACTION_DOWN posts run to fire 3000 ms later, and only ACTION_UP or
     * ACTION_CANCEL removes it, so the alert is cancelled only if the finger stays down for the
     * full 3 s. This listener shares longClickActive and startClickTime with speakTouchListener1,
     * so a second press on either view cannot post run twice while the first is pending.
     */
    private View.OnTouchListener speakTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // holding for 3 seconds cancels the red alert
                    if (!longClickActive) {
                        longClickActive = true;
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        // Example: finger down at 0 ms posts run for 3000 ms. Lifting at 2500 ms
                        // removes it and nothing happens. Holding past 3000 ms runs the whole
                        // cancel flow.
                        handel.postDelayed(run, 3000);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (longClickActive) {
                        long time = Calendar.getInstance().getTimeInMillis();
                        // Once 1000 ms have passed, moving only clears longClickActive. The
                        // callback posted on ACTION_DOWN stays queued, so run still fires at 3000
                        // ms unless the finger is lifted (or the gesture cancelled) first.
                        if (time - startClickTime >= 1000) {
                            longClickActive = false;

                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    longClickActive = false;
                    handel.removeCallbacks(run);
                    // With a null token this empties every callback and message queued on handel,
                    // not only run.
                    handel.removeCallbacksAndMessages(null);
                    break;
            }
            // Tell the framework that the event was handled.
            return (true);
        }
    };
    /**
     * Attached to rl_main_alert in intialize_ID, while speakTouchListener serves
     * rl_deactive_button. Lifting on either view removes the run posted by either one.
     */
    private View.OnTouchListener speakTouchListener1 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (!longClickActive) {
                        longClickActive = true;
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        handel.postDelayed(run, 3000);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (longClickActive) {
                        long time = Calendar.getInstance().getTimeInMillis();
                        if (time - startClickTime >= 1000) {
                            longClickActive = false;

                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    longClickActive = false;
                    handel.removeCallbacks(run);
                    handel.removeCallbacksAndMessages(null);
                    break;
            }
            // Tell the framework that the event was handled.
            return (true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_alert_activate);
        // permitAll lifts every StrictMode check for the main thread, so disk and network work
        // done on it is not flagged or penalised.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        databaseHelper = new DatabaseHelper(this);

        DashboardActivity.messageStatus = " ";
        new Session(RedAlertActivity.this);
        Session.setTordaLioDeviceRedAlertCancel(RedAlertActivity.this);
        // On Android O and later the inherited notification helper posts the notice. Below O a
        // NotificationCompat notice is built right here. Either way it is shown only when online.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isNetworkAvailable()) {
                notification("Red alert activated!");

            }
        } else {


            if (isNetworkAvailable()) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle("Red alert activated!")
                        .setContentText("")

                        .setAutoCancel(true);
                Intent notificationIntent = new Intent(this, RedAlertActivity.class);
                // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with
                // the same intent before this one is made, so tapping the notice reopens this
                // activity with fresh extras.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);


                mBuilder.setContentIntent(contentIntent);
// Gets an instance of the NotificationManager service
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Id 0: a later notify with id 0 replaces this notice instead of adding another.
                mNotificationManager.notify(0, mBuilder.build());
            }

        }


        status_bar();
        intialize_ID();


        mWebrequest = WebRequest.getSingleton(RedAlertActivity.this);

        date = get_current_date();
        time = get_current_time();
        try {
            tManager = (TelephonyManager) getBaseContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            datetime = date + time;
            imei = preferences.getString("IMEI_NUMBER", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // lat and lng come from the last stored position. signal_Send reads the same keys again
        // itself instead of using these fields.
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

        // commit writes synchronously, so redalertActivated is "1" on disk before the call intent
        // starts. Both cancel paths set it back to "0".
        SharedPreferences.Editor editorr = preferences.edit();
        editorr.putString("redalertActivated", "1");
        editorr.commit();

        Intent intentss = new Intent(this, SOSService.class);
        // SOSService stays stopped while the alert is up. The cancel paths restart it when
        // verifystatus is "1", unless SOSDetect is "0".
        stopService(intentss);

        if (triggerFrom != "") {
            TriggerSignal.sendTriggerSignal(RedAlertActivity.this, "", "");

        }
        // Fallback numbers for when nothing is stored. redalertNumber is the one dialled below.
        if (phoneNumber.equalsIgnoreCase("")) {
            phoneNumber = "07700900000";
        }
        if (redalertNumber.equalsIgnoreCase("")) {
            redalertNumber = "01632960000";
        }


        // These fixed values fill the postype, interval and speed fields of every message and
        // queued record built from here on.
        postype = "GPS";
        interval = "";
        speed = "v1.2.0";
        verifystatus = preferences.getString("STATUS", "");


        // Comma-separated fields in this order: PRT, datetime, imei, number, messageType, lat,
        // lng, date+time, postype, status, interval, speed. messagesend is the same text with the
        // md5 of messagechck appended as a 13th field.
        messagechck = prt + "," + datetime + "," + imei + "," + number + "," + messageType + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
        // The checksum covers the twelve fields exactly as joined, commas included. Any change to
        // a field, its value or its order therefore needs messagechck, checksum and messagesend
        // rebuilt together, as the SMS branches below do.
        checksum = md5(messagechck);
        speed = "v1.2.0";
        messagesend = prt + "," + datetime + "," + imei + "," + number + "," + messageType + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
        // This local variable shadows the vibrator field. Cancelling here stops any earlier
        // vibration before the call starts, and onResume then begins the pattern.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
        // With fcmstatus "0" no call is placed. Otherwise, if online with SipCall "1", the SIP
        // dialog is shown; in every other case ACTION_CALL dials redalertNumber directly.
        if (!fcmstatus.equalsIgnoreCase(("0"))) {

            if (isNetworkAvailable()) {
                if (sipEnable.equalsIgnoreCase("1")) {
                    showDialogForSip(RedAlertActivity.this);
                } else {
                    // URLEncoder.encode leaves digits unchanged but turns characters such as '+'
                    // into %2B. For example, a stored "+441234" becomes "tel:%2B441234".
                    // ACTION_CALL needs the CALL_PHONE permission, or startActivity throws a
                    // SecurityException.
                    String uri = "tel:" + URLEncoder.encode(redalertNumber);
                    callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse(uri));
                    startActivity(callIntent);
                }
            } else {
                String uri = "tel:" + URLEncoder.encode(redalertNumber);
                callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(uri));
                startActivity(callIntent);
            }

        }

        redAlertStatus = preferences.getString("redalert", "");

        // The start signal is sent only when the stored redalert is "2". The cancel paths and a
        // confirmed cancel write "2", and a confirmed start writes "1", so an alert the server has
        // already acknowledged is not announced again when this activity opens.
        if (redAlertStatus.equalsIgnoreCase("2")) {

            date = get_current_date();
            time = get_current_time();

            if (isNetworkAvailable()) {
                value = "redstart";

                // On the start path a blocked status shows a "Request Failed" dialog and sends
                // nothing. The cancel paths skip the send without a dialog.
                if (fcmstatus.equalsIgnoreCase(("0"))) {
                    showBuilder(RedAlertActivity.this, "Request Failed", "Your data requests are restricted. Please contact Acme Safety");

                } else {
                    if (msgType != "") {
                        msg = msgType;

                    } else {
                        msg = "EMG";
                    }


                    if (posdatatime
                            .equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }
                    speed = "v1.2.0";

                    // getLocation refreshes imei and datetime from preferences, and the imei
                    // argument below then carries that fresh value.
                    getLocation();
                    // red is cleared at the end of onCreate and set again in onDestroy. While one
                    // instance of this screen is alive, another onCreate skips the HTTP and SMS
                    // start signals. The queued route further down does not check red.
                    if (red) {
                        signal_Send(date + time, imei, number, msg, lat, lng, date + time, postype, status, interval, speed);
                    }
                }


            } else {

                if (preferences.getString("sms", "")
                        .equalsIgnoreCase("1")) {


                    value = "redstart";
                    date = get_current_date();
                    time = get_current_time();
                    // This logs messagesend as first built, before it is rebuilt below with the
                    // chosen message type.
                    showLog(messagesend);
                    if (msgType != "") {
                        msg = msgType;

                    } else {
                        msg = "EMG";
                    }


                    if (posdatatime
                            .equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }
                    speed = "v1.2.0";
                    // This rebuild puts msg in the fifth field and fresh date+time in the first
                    // and eighth. The SMS therefore carries the type chosen above rather than the
                    // fixed EMG of the first build.
                    messagechck = prt + "," + date + time + "," + imei + "," + number + "," + msg + "," + lat + "," + lng
                            + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                    checksum = md5(messagechck);
                    messagesend = prt + "," + date + time + "," +
                            imei + "," + number + "," + msg + "," +
                            lat + "," + lng + "," + date + time + "," +
                            postype + "," + status + "," + interval + "," + speed + "," + checksum;
                    if (fcmstatus.equalsIgnoreCase(("0"))) {
                        showBuilder(RedAlertActivity.this, "Request Failed", "Your data requests are restricted. Please contact Acme Safety");

                    } else {
                        if (red) {
                            // The SMS text is passed through the static
                            // DashboardActivity.sSmsMessage, not as an argument, so it must be
                            // set before getSmsCallBack is called.
                            DashboardActivity.sSmsMessage = messagesend;

                            new Session(RedAlertActivity.this);
                            // Session.getSmsCallBack is handed "EMG" on the start path and "EMGUC"
                            // on both cancel paths.
                            Session.getSmsCallBack("EMG");

                        }
                    }


                } else {
                    value = "redstart";
                    date = get_current_date();
                    time = get_current_time();
                    if (msgType != "") {
                        msg = msgType;

                    } else {
                        msg = "EMG";
                    }
                    showLog(messagesend);
                    if (posdatatime
                            .equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }
                    speed = "v1.2.0";

                    // Offline without SMS, the start signal goes only to the local queue. That
                    // happens regardless of red and fcmstatus.
                    queueSignal();
                }
            }
        }

        red = false;
    }

    /**
     * Builds a broadcast PendingIntent for NotificationPublisher that carries the notification and
     * id 1. It then sets an alarm delay milliseconds ahead on the elapsed-realtime clock. Example:
     * delay 2000 fires 2 s after now, counting time asleep. Request code 0 with
     * FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a second call replaces the
     * pending alarm rather than adding one.
     */
    public void scheduleNotifications(Notification notification, int delay) {
        showLog("NOTIFICATION");
        Intent notificationIntent = new Intent(RedAlertActivity.this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(RedAlertActivity.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Below KitKat, set is already exact. From KitKat, setExact is needed to keep the time
        // exact. From M, setExactAndAllowWhileIdle also lets the alarm fire while the device
        // dozes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        }
    }

    private void startVibrate() {
        // The pattern alternates off and on times in ms. It waits 0, vibrates 250, pauses 350,
        // vibrates 450, pauses 550 and vibrates 650, a 2250 ms cycle that restarts from index 0.
        long[] pattern = {0, 250, 350, 450, 550, 650};

        // The '0' here means to repeat indefinitely
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        vibrator.vibrate(pattern, 0);
    }

    private void status_bar() {
        // this function is used for status bar color code

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // draw system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.color_red_alert));
        }


    }


    /**
     * Must run after setContentView, since every view is looked up by id. iv_alert1 is searched
     * inside the tabmain view. The ripple started here keeps going until a cancel path stops it.
     */
    private void intialize_ID() {
        myLayout = (View) findViewById(R.id.tabmain);
        iv_alert1 = (ImageView) myLayout.findViewById(R.id.iv_alert1);
        iv_alert1.setBackground(getResources().getDrawable(R.drawable.ic_red_off));

        rl_main = (RelativeLayout) findViewById(R.id.rl_main);
        rippleBackground = (RippleBackground) findViewById(R.id.content);
        rl_deactive_button = (RelativeLayout) findViewById(R.id.rl_deactive_button);
        rippleBackground.startRippleAnimation();
        // Both alert views share one hold-to-cancel state, so holding either one for 3 s ends the
        // alert.
        rl_deactive_button.setOnTouchListener(speakTouchListener);

        rl_main_alert = (RelativeLayout) findViewById(R.id.rl_main_alert);
        rl_main_alert.setOnTouchListener(speakTouchListener1);


        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
    }


    /**
     * A tap on iv_back does nothing. With onBackPressed empty, this screen has no back exit, and
     * leaving it normally goes through run or cancelRedAlert.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back:
                break;


            default:
                break;

        }
    }

    /**
     * The body is empty and super is not called. The back key is swallowed, and the activity
     * cannot be closed without sending the cancel signal.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Picks one of six request variants, queues the call and hands it to getSignalResponse. A
     * usable position needs the stored latitude to be non-empty and non-zero and GPS to be on;
     * then the stored coordinates are sent. Otherwise single-space coordinates and the imei
     * argument are sent. Example: a stored latitude of "0.0" takes the last branch.
     */
    private void signal_Send(String datetime, String imei, String number, String messageType, String lat, String lng,
                             String posdatatime, String postype, String status, String interval, String speed) {

        // The isEmpty test comes first, so Double.valueOf never sees "". A stored value that is
        // not a number would throw NumberFormatException here.
        if (!preferences.getString("currentLATTITUDE", "").isEmpty()
                && Double.valueOf(preferences.getString("currentLATTITUDE", "")) != 0.0 && Utility.checkGpsStatus(RedAlertActivity.this)) {
            // An empty DashboardActivity.eventStatus sends the status argument. Any other value
            // replaces it, which is the same rule queueSignal follows.
            if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {

                // gpsPosition "1" together with an EMGUC message sends empty coordinates even
                // though a usable position exists.
                if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1") && messageType.equalsIgnoreCase("EMGUC")) {
                    // This branch reads the IMEI from preferences. The fallback branch uses the
                    // imei argument, which getLocation has just read from there too.
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""),
                            number, messageType, "", "", posdatatime, postype, status, interval, speed);
                } else {
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""),
                            number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""),
                            posdatatime, postype, status, interval, speed);
                }

            } else {

                if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1") && messageType.equalsIgnoreCase("EMGUC")) {
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""),
                            number, messageType, "", "", posdatatime, postype, DashboardActivity.eventStatus, interval, speed);

                } else {
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""),
                            number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""),
                            posdatatime, postype, DashboardActivity.eventStatus, interval, speed);

                }


            }

        } else {

            if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, imei,
                        number, messageType, " ", " ", posdatatime, postype, status, interval, speed);
            } else {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, imei, number,
                        messageType, " ", " ", posdatatime, postype, DashboardActivity.eventStatus, interval, speed);

            }
        }

        // Every branch above assigns signal_ResponseCall, so the call is never null here.
        getSignalResponse(signal_ResponseCall);
    }


    /**
     * Only a successful HTTP reply whose body status is "1" changes state. Any other reply, and
     * any failure, leaves redalert as it was. A failure stores the signal in the offline queue.
     */
    private void getSignalResponse(Call<SignalBeans> signalResp) {
        signalResp.enqueue(new retrofit2.Callback<SignalBeans>() {

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
                // The queued record is built from this activity's current fields, not from the
                // arguments of the failed call. Fields changed after the send show up in the
                // queued copy.
                queueSignal();
            }

            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                if (response.isSuccessful()) {
                    signal_response = response.body();

                    // A status other than "1" changes nothing. A redcancel confirm also stops the
                    // vibration through the vibrator field.
                    if (response.body().getStatus().equalsIgnoreCase("1")) {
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
        });

    }

    /** Stores the signal, built from this screen's fields, in the offline queue. */
    private void queueSignal() {
        AllSignalModel allSignalModel = new AllSignalModel();
        allSignalModel.setSpeed(speed);
        allSignalModel.setImei(imei);
        allSignalModel.setInterval(interval);
        // Mirrors the status choice in signal_Send, so queued and sent signals carry the same
        // status.
        if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
            allSignalModel.setStatusType(status);
        } else {
            allSignalModel.setStatusType(DashboardActivity.eventStatus);
        }
        allSignalModel.setPostType(postype);
        // postDateTime uses the formatted date and time fields. setDate and setTime below take
        // separate values from getCurrentDate and getCurrentTimeDB.
        allSignalModel.setPostDateTime(date + time);
        allSignalModel.setCurrentLng(lng);
        allSignalModel.setCurrentLat(lat);
        allSignalModel.setMessageType(msg);
        allSignalModel.setNumber(number);
        allSignalModel.setDate(getCurrentDate());
        allSignalModel.setTime(getCurrentTimeDB());

        databaseHelper.createSignal(allSignalModel);
    }


    /**
     * Vibration restarts on every resume, and onPause and onStop cancel it, so the phone vibrates
     * only while this screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startVibrate();
        checkLocationEnable(RedAlertActivity.this);
        gpsCheck(RedAlertActivity.this);

        // FallDetectService is stopped while the alert is up. A failure to stop it is logged and
        // ignored.
        try {
            stopService(new Intent(getApplicationContext(), FallDetectService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting red again lets the next instance of this screen send the start signal in
        // onCreate.
        red = true;
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
        try {

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That is caught so onDestroy always finishes.
            unregisterReceiver(broadcastReceiver);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }


    /**
     * Recomputes datetime from the current date and time and reads imei from IMEI_NUMBER.
     */
    public void getLocation() {
        try {
            tManager = (TelephonyManager) this
                    .getBaseContext()
                    .getSystemService(
                            Context.TELEPHONY_SERVICE);

            datetime = date + time;
            imei = preferences.getString("IMEI_NUMBER", "");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Called through the TordaLioDeviceRedAlertCancel registration made in onCreate. Pending hold
     * callbacks are removed first so run cannot fire a second cancel afterwards. cancelRedAlert
     * then rewrites Triggerfrom to TAGUC or EMGUC before sending the trigger signal, while the
     * redalert and RedAlertSoSByTordaLio values written here stay.
     */
    @Override
    public void removeRedAlert() {
        longClickActive = false;
        handel.removeCallbacks(run);
        handel.removeCallbacksAndMessages(null);
        SharedPreferences.Editor editorr = preferences.edit();
        editorr.putString("Triggerfrom", "RedAlert");
        editorr.putString("redalert", "2");
        editorr.putString("RedAlertSoSByTordaLio", "no");
        editorr.commit();
        cancelRedAlert();
    }

    /**
     * Runs on handel after a 3 s hold. It follows the same steps as cancelRedAlert and
     * additionally resets redalertByApp.
     */
    Runnable run = new Runnable() {

        @Override
        public void run() {
            vibrator.cancel();

            // Triggerfrom is committed synchronously, so the new value is stored before
            // sendTriggerSignal is called.
            if (msgType != "") {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("Triggerfrom", "TAGUC");
                editor.commit();

            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("Triggerfrom", "EMGUC");
                editor.commit();
            }


            TriggerSignal.sendTriggerSignal(RedAlertActivity.this, "", "");
            if (isNetworkAvailable()) {
                value = "redcancel";
                date = get_current_date();
                time = get_current_time();

                // A blocked status skips the cancel signal silently. The local reset further down
                // still runs.
                if (fcmstatus.equalsIgnoreCase(("0"))) {

                } else {

                    if (msgType != "") {
                        msg = msgType;

                    } else {
                        msg = "EMGUC";
                    }
                    if (posdatatime
                            .equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }
                    speed = "v1.2.0";

                    // signal_Send reads coordinates from preferences itself. lat and lng here are
                    // the values captured in onCreate.
                    getLocation();
                    signal_Send(date + time, imei, number, msg, lat, lng, date + time, postype, status, interval, speed);

                }

            } else {

                if (preferences.getString("sms", "")
                        .equalsIgnoreCase("1")) {


                    value = "redcancel";
                    date = get_current_date();
                    time = get_current_time();
                    if (msgType != "") {
                        msg = msgType;

                    } else {
                        msg = "EMGUC";
                    }
                    showLog(messagesend);
                    if (posdatatime
                            .equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }
                    // Same twelve fields and checksum rule as in onCreate. The fifth field is msg,
                    // which is EMGUC or the stored type.
                    messagechck = prt + "," + date + time + "," + imei + "," + number + "," + msg + "," + lat + "," + lng
                            + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                    checksum = md5(messagechck);
                    messagesend = prt + "," + date + time + "," +
                            imei + "," + number + "," + msg + "," +
                            lat + "," + lng + "," + date + time + "," +
                            postype + "," + status + "," + interval + "," + speed + "," + checksum;


                    if (fcmstatus.equalsIgnoreCase("0")) {

                    } else {

                        // Set before getSmsCallBack so the SMS text it reads is the cancel message
                        // just built.
                        DashboardActivity.sSmsMessage = messagesend;
                        new Session(RedAlertActivity.this);
                        Session.getSmsCallBack("EMGUC");


                    }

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
                    if (posdatatime
                            .equalsIgnoreCase("")) {
                        posdatatime = date + time;
                    }


                    // Same record as queueSignal builds, but written inline after msg has been set
                    // for the cancel.
                    AllSignalModel allSignalModel = new AllSignalModel();
                    allSignalModel.setSpeed(speed);
                    allSignalModel.setImei(imei);
                    allSignalModel.setInterval(interval);
                    if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                        allSignalModel.setStatusType(status);
                    } else {
                        allSignalModel.setStatusType(DashboardActivity.eventStatus);
                    }
                    allSignalModel.setPostType(postype);
                    allSignalModel.setPostDateTime(date + time);
                    allSignalModel.setCurrentLng(lng);
                    allSignalModel.setCurrentLat(lat);
                    allSignalModel.setMessageType(msg);
                    allSignalModel.setNumber(number);
                    allSignalModel.setDate(getCurrentDate());
                    allSignalModel.setTime(getCurrentTimeDB());

                    databaseHelper.createSignal(allSignalModel);
                }
            }
            // The cleanup below runs on every route, right after the send attempt, without waiting
            // for the server reply.
            rippleBackground.stopRippleAnimation();
            SharedPreferences.Editor editorr = preferences.edit();

            // Only run resets redalertByApp. cancelRedAlert leaves it as stored.
            if (preferences.getString("redalertByApp", "").equalsIgnoreCase("1")) {

                editorr.putString("redalertByApp", "0");
            }
            // redalert "2" means the next onCreate of this screen sends a fresh start signal.
            editorr.putString("redalert", "2");
            editorr.putString("redalertActivated", "0");
            editorr.commit();
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.cancel();
            if (verifystatus.equalsIgnoreCase("1")) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("msgtype");
                editor.remove("statustype");
                editor.apply();
                // SOSDetect "0" keeps SOSService stopped. Any other value, "" included, starts it
                // again.
                if (SOSDetect.equalsIgnoreCase("0")) {
                    Intent intentss = new Intent(RedAlertActivity.this, SOSService.class);
                    stopService(intentss);
                } else {
                    Intent intentss = new Intent(RedAlertActivity.this, SOSService.class);
                    startService(intentss);

                }

                // On O and later the notice appears at once. Below O it is scheduled 2000 ms
                // ahead.
                if (isNetworkAvailable()) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notification("Red alert deactivated!");
                    } else {
                        scheduleNotification(getNotification(RedAlertActivity.this, "Red alert deactivated!"), 2000);
                    }
                }
                Intent intent = new Intent(RedAlertActivity.this, TabHostActivity.class);
                startActivity(intent);
                finish();
            } else {
                // With verifystatus other than "1", the user is sent to login. CLEAR_TOP clears
                // any activities above LoginActivity if it is already in the task.
                Intent intent = new Intent(RedAlertActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

        }

    };

    /**
     * The cancel flow used by removeRedAlert. It sends the cancel by HTTP, SMS or the local queue,
     * resets redalert to "2" and redalertActivated to "0", and leaves this screen. It does not
     * touch handel, so callers that need a pending hold cleared must do it first, as
     * removeRedAlert does.
     */
    void cancelRedAlert() {
        // Uses the vibrator field, so onResume must have run before this is called.
        vibrator.cancel();

        if (msgType != "") {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("Triggerfrom", "TAGUC");
            editor.commit();

        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("Triggerfrom", "EMGUC");
            editor.commit();
        }


        TriggerSignal.sendTriggerSignal(RedAlertActivity.this, "", "");
        if (isNetworkAvailable()) {
            value = "redcancel";
            date = get_current_date();
            time = get_current_time();

            // A blocked status skips the cancel signal. The local reset below still runs.
            if (fcmstatus.equalsIgnoreCase(("0"))) {
            } else {
                if (msgType != "") {
                    msg = msgType;

                } else {
                    msg = "EMGUC";
                }


                if (posdatatime
                        .equalsIgnoreCase("")) {
                    posdatatime = date + time;
                }
                speed = "v1.2.0";
                getLocation();
                // The signal goes out with a fresh imei from getLocation and the date and time
                // just refreshed.
                signal_Send(date + time, imei, number, msg, lat, lng, date + time, postype, status, interval, speed);

            }


        } else {

            if (preferences.getString("sms", "")
                    .equalsIgnoreCase("1")) {


                value = "redcancel";
                date = get_current_date();
                time = get_current_time();
                if (msgType != "") {
                    msg = msgType;

                } else {
                    msg = "EMGUC";
                }
                showLog(messagesend);
                if (posdatatime
                        .equalsIgnoreCase("")) {
                    posdatatime = date + time;
                }
                // Rebuilt with the cancel type so the SMS text matches the signal that would have
                // been sent online.
                messagechck = prt + "," + date + time + "," + imei + "," + number + "," + msg + "," + lat + "," + lng
                        + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                checksum = md5(messagechck);
                messagesend = prt + "," + date + time + "," +
                        imei + "," + number + "," + msg + "," +
                        lat + "," + lng + "," + date + time + "," +
                        postype + "," + status + "," + interval + "," + speed + "," + checksum;

                if (fcmstatus.equalsIgnoreCase(("0"))) {

                } else {

                    // The static SMS text must be set before getSmsCallBack, which takes only the
                    // message type.
                    DashboardActivity.sSmsMessage = messagesend;
                    new Session(RedAlertActivity.this);
                    Session.getSmsCallBack("EMGUC");


                }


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
                if (posdatatime
                        .equalsIgnoreCase("")) {
                    posdatatime = date + time;
                }

                // Offline without SMS, the cancel is only stored locally.
                AllSignalModel allSignalModel = new AllSignalModel();
                allSignalModel.setSpeed(speed);
                allSignalModel.setImei(imei);
                allSignalModel.setInterval(interval);
                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    allSignalModel.setStatusType(status);
                } else {
                    allSignalModel.setStatusType(DashboardActivity.eventStatus);
                }
                allSignalModel.setPostType(postype);
                allSignalModel.setPostDateTime(date + time);
                allSignalModel.setCurrentLng(lng);
                allSignalModel.setCurrentLat(lat);
                allSignalModel.setMessageType(msg);
                allSignalModel.setNumber(number);
                allSignalModel.setDate(getCurrentDate());
                allSignalModel.setTime(getCurrentTimeDB());

                databaseHelper.createSignal(allSignalModel);
            }
        }
        // Local cleanup runs whatever route was taken and whatever the server replies.
        rippleBackground.stopRippleAnimation();
        SharedPreferences.Editor editorr = preferences.edit();
        editorr.putString("redalert", "2");
        editorr.putString("redalertActivated", "0");
        editorr.commit();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
        if (verifystatus.equalsIgnoreCase("1")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("msgtype");
            editor.remove("statustype");
            editor.apply();
            // SOSDetect "0" keeps SOSService stopped. Any other value restarts it.
            if (SOSDetect.equalsIgnoreCase("0")) {
                Intent intentss = new Intent(RedAlertActivity.this, SOSService.class);
                stopService(intentss);
            } else {
                Intent intentss = new Intent(RedAlertActivity.this, SOSService.class);
                startService(intentss);

            }

            // The deactivation notice is shown only when online. On O and later it is posted at
            // once, below O it is delayed 2000 ms.
            if (isNetworkAvailable()) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification("Red alert deactivated!");
                } else {
                    scheduleNotification(getNotification(RedAlertActivity.this, "Red alert deactivated!"), 2000);
                }
            }
            Intent intent = new Intent(RedAlertActivity.this, TabHostActivity.class);
            startActivity(intent);
            finish();
        } else {
            // With verifystatus other than "1", the flow ends at login instead of the tab screen.
            Intent intent = new Intent(RedAlertActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

}
