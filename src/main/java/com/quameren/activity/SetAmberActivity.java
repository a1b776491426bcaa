/*
 * Runs the amber countdown screen. Two wheels pick hours and minutes. Start creates the shared
 * CounterClass countdown and starts AmberService. The Runnable r then polls that counter once a
 * second to show it, store it in preferences and, at the pre-alert time, start repeating
 * notifications through mHandlerTask. Start, Stop, Extend and expiry each report an AMST, AMSP,
 * AMEX or AMEXP signal: by Retrofit when online, otherwise as a stored database row or through an
 * SMS callback, chosen by the "sms" preference. Static fields and preference keys carry state
 * between instances of the screen.
 */
package com.quameren.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipSession;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.Util.CounterClass;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.database.DatabaseHelper;
import com.quameren.interfaces.OnAmberExtendListener;
import com.quameren.interfaces.OnAmberStopListener;
import com.quameren.interfaces.OnSipDialogShowService;
import com.quameren.model.AllSignalModel;
import com.quameren.model.SignalBeans;
import com.quameren.networking.MainTimerHandler;
import com.quameren.networking.TriggerSignal;
import com.quameren.networking.WebRequest;
import com.quameren.receivers.IncomingCallReceiver;
import com.quameren.receivers.NotificationReceiver;
import com.quameren.services.AmberIntentService;
import com.quameren.services.AmberService;
import com.quameren.services.FallDetectService;
import com.quameren.services.GPSTracker;
import com.quameren.services.UpdateWidgetService;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * onCreate registers the activity with Session as the SIP dialog, amber-stop and amber-extend
 * callback. This lets code outside the screen reach showDialogView, sotpAmberTime and
 * extendAmberTime on the instance that registered last.
 */
public class SetAmberActivity extends OrbisActivity implements OnSipDialogShowService,View.OnClickListener, OnAmberStopListener, OnAmberExtendListener {

    private static final String CALL_ACTION = "android.SIPSample.INCOMING_CALL";
    /**
     * Delay in milliseconds between repeats of mHandlerTask. Once the pre-alert point is reached,
     * a notification is posted every 10 seconds, so a 5 minute pre-alert gives about 30 of them
     * before expiry.
     */
    private static final int INTERVAL_update = 10000;
    /**
     * Status texts for txtCallState. updateStatus writes STATE_CONNECTED only when its message
     * equals "connected", ignoring case, which this value does.
     */
    public static final String STATE_CALLING = "Calling...";
    public static final String STATE_CONNECTED = "Connected";
    public static final String STATE_CONNECTING = "Connecting...";
    public static final String STATE_CONNECTED_FAILURE = "Register failed, try to refresh";
    /**
     * Log tag for the SIP session messages written in myMakeAudioCall.
     */
    private static final String TAG = "sipcall";
    TextView tv_count, tv_Title ,tv_amberTitle;
    int lastTime = 0;
    /**
     * The selected duration. These are static, so the values survive a new instance of the screen.
     * The wheel listeners and intialize_ID set them; Start, Extend and Stop read them; Stop resets
     * both to 0 after computing the interval.
     */
    public static int select_hours, select_min;
    ArrayList<String> list_min = new ArrayList<>();
    ArrayList<String> list_hour = new ArrayList<>();
    ImageView iv_back;
    private Toast toast;
    LoopView loopView_hour, loopView_mint;
    LinearLayout rl_timmer;
    Button rl_start, rl_stop, rl_extend;
    /**
     * Handler from MainTimerHandler.getMainInstance that runs mHandlerTask. It is static like r,
     * so a later instance of the screen can remove callbacks posted by an earlier one.
     */
    static Handler mHandler;
    /**
     * Handler from MainTimerHandler.getSubInstance that runs the one-second tick r.
     */
    Handler handler;
    CounterClass counterClass;
    /**
     * The per-second tick built in onCreate. Each onCreate replaces it, and removeCallbacks(r)
     * matches only the current object. This is why every tick removal also calls
     * removeCallbacksAndMessages(null).
     */
    public static Runnable r;
    static String remainingtime;
    int hour;
    int min;
    WebRequest mWebrequest;
    TelephonyManager tManager;
    GPSTracker gps;
    Intent callIntent;
    private Dialog dialog;
    /**
     * Fields of the comma-separated signal message. lat and lng start as "0.0", which onCreate
     * treats as unset and replaces with the stored current coordinates. value records the last
     * requested action; getSignalResponse checks it for "startexpire".
     */
    private String status = "", imei, number, messageType, lat = "0.0", lng = "0.0", datetime, posdatatime, postype, speed, prt = "PRT", value = "", checksum = "", messagesend = "", messagechck = "";
    /**
     * Selected duration in whole minutes, as text. For example, 1 h 30 min gives "90". It is sent
     * as the interval field of every signal and stored under the "interval" preference. Being
     * static, it keeps its last value across instances.
     */
    static String interval = "5";
    /**
     * startRepeatingTask starts the notification loop only while this is false; when it is true,
     * that method removes the loop's callbacks instead.
     */
    boolean amberstatus = false;
    boolean amberExp = true;
    private String time, date, date_time, amber_hour = "", amber_min = "";
    static String remain_time, selected_hours, selected_minute;
    Calendar calendar;
    SimpleDateFormat simpleDateFormat;
    Date date_current, date_diff;
    Call<SignalBeans> signal_ResponseCall;
    SignalBeans signal_response;
    /**
     * Picker limits derived in onCreate from "fixedambertime". A value of 0 means no limit, and
     * the wheels then fall back to 0–12 hours and 0–58 minutes.
     */
    int hourslimit, minutelimit;
    /**
     * onCreate gives the two alert numbers fallback values when they are empty. fcmstatus "0"
     * replaces the network signals of the buttons, the tick and extendAmberTime with a "Request
     * Failed" dialog. sipEnable "1" makes an online Start open the SIP dialog instead of placing a
     * phone call.
     */
    private String redalertsmsnumber = "", amberalertnumber = "", fcmstatus = "", fcmmessage = "", sipEnable = "";
    private List<AllSignalModel> allSignals;
    public DatabaseHelper databaseHelper;
    private BroadcastReceiver broadcastReceiver;
    private Session mSession;
    /**
     * Pre-alert offset as two-digit strings from checkLength. r compares it with the counter's
     * "HH:MM:SS" text to decide when the repeating notifications begin.
     */
    private String amberPreAlertMinutes;
    private String amberPreAlertSeconds;
    public SipAudioCall call;
    public IncomingCallReceiver callReceiver;
    public SipManager sipManager;
    public SipProfile sipProfile;
    private TextView txtCallState;
    private TextView txtHangUp;

    /**
     * Listener for an outgoing SIP call. onCalling mutes the call if it is not already muted, and
     * onCallEstablished toggles mute once. A call that rang muted therefore becomes audible when
     * answered, with audio on the speaker.
     */
    private SipAudioCall.Listener audioCallListener = new SipAudioCall.Listener() {
        @Override
        public void onCallEstablished(SipAudioCall call) {
            updateStatus(STATE_CONNECTED);
            call.startAudio();
            call.setSpeakerMode(true);
            call.toggleMute();
        }

        // Ending and busy both report through updateStatus, which shows a toast on the UI thread,
        // and then dismiss the call dialog held in dialog.
        @Override
        public void onCallEnded(SipAudioCall call) {
            super.onCallEnded(call);
            updateStatus("Call disconnect");
            dialog.dismiss();
        }

        @Override
        public void onCallBusy(SipAudioCall call) {
            super.onCallBusy(call);
            updateStatus("call busy");
            dialog.dismiss();
        }

        @Override
        public void onCalling(SipAudioCall call) {
            // Leaves the call muted while it rings, so the single toggleMute in onCallEstablished
            // is what unmutes it.
            if (!call.isMuted()) {
                call.toggleMute();
            }
            txtCallState.setText(STATE_CALLING);
            updateStatus("Calling... " + call.getPeerProfile().getUserName());
        }

        @Override
        public void onRinging(SipAudioCall call, SipProfile caller) {
            super.onRinging(call, caller);
        }
    };

    /**
     * The order of steps matters here. Preferences are read and the picker limits computed before
     * intialize_ID builds the wheels. r must exist before it can be posted. The tick is resumed
     * only when "timerrunning" is "1", so reopening the screen during a countdown shows the
     * running counter again.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_amber_screen);
        databaseHelper = new DatabaseHelper(this);
        mSession = new Session(this);
        DashboardActivity.messageStatus = " ";
        // Registers this instance so showDialogView can be called when a SIP dialog is requested.
        Session.setOnSipDialogShowService(this);
        // Loads every stored signal row from the database; here it is only written to the log.
        allSignals = databaseHelper.getAllSignals();
        Log.d("quee list", allSignals.toString());
        // Both handlers come from MainTimerHandler, the same source stopRepeatingTask uses.
        // Removals made there therefore reach the handlers posted to here.
        handler = MainTimerHandler.getSubInstance();
        mHandler = MainTimerHandler.getMainInstance();
        Utility.status_bar_color_change(this);
        mWebrequest = WebRequest.getSingleton(this);
        date = get_current_date();
        time = get_current_time();
        tManager = (TelephonyManager) getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Identity values for the signal message. Each is an empty string when the key has never
        // been stored.
        imei = preferences.getString("IMEI_NUMBER", "");
        number = preferences.getString("number", "");
        messageType = "EMG";
        amber_hour = preferences.getString("AMBERTIME", "");
        amber_min = preferences.getString("AMBERTIME_min", "");
        amber_min = preferences.getString("AMBERTIME_min", "");
        remain_time = preferences.getString("remainingTime", "");
        fcmstatus = preferences.getString("FCMSignalStatus", "");
        fcmmessage = preferences.getString("FCMSignalmessage", "");
        sipEnable = preferences.getString("SipCall", "");
        // Pads single-digit values, so "5" becomes "05" and can match the two-digit minute and
        // second fields of the counter text.
        amberPreAlertMinutes = checkLength(preferences.getString("AmberTimerPreAlertMinutes", ""));
        amberPreAlertSeconds = checkLength(preferences.getString("AmberTimerPreAlertSecond", ""));
        // Registering as the stop and extend listener lets sotpAmberTime and extendAmberTime run
        // on this instance from outside the screen.
        new Session(OrbisRedAlert.getAppContext());
        Session.setAmberStop(this);
        Session.setAmberExtend(this);
        try {
            // "0.0" marks an unset coordinate, so the stored current position is taken; the result
            // may be an empty string when nothing was stored.
            if (lat.equalsIgnoreCase("0.0"))
                lat = preferences.getString("currentLATTITUDE", "");
            if (lng.equalsIgnoreCase("0.0"))
                lng = preferences.getString("currentLONGITUDE", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the static strings are present, they overwrite the wheel values. A non-numeric
        // selected_hours throws before selected_minute is parsed, so select_min then keeps its
        // previous value.
        try{
            if (selected_hours != null) {
                select_hours = Integer.parseInt(selected_hours);
            }
            if (selected_minute != null) {
                select_min = Integer.parseInt(selected_minute);
            }
        }catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // "fixedambertime" is divided by 60 twice, so it is read as seconds. "7200" gives 120
        // minutes, above 59, so hourslimit is 2 and minutelimit stays 0. "1800" gives 30, so
        // minutelimit is 30. An empty or non-numeric value throws at parseInt after both numbers
        // were set, leaving both limits at 0.
        try {
            redalertsmsnumber = preferences.getString("redalertsmsnumber", "");
            if (redalertsmsnumber.equalsIgnoreCase(""))
                redalertsmsnumber = "07700900123";
            amberalertnumber = preferences.getString("amberalertnumber", "");
            if (amberalertnumber.equalsIgnoreCase(""))
                amberalertnumber = "*31#01632960123";
            String fixedhoursLimit = preferences.getString("fixedambertime", "");
            int minuteconvert = Integer.parseInt(fixedhoursLimit) / 60;
            if (minuteconvert > 59) {
                hourslimit = minuteconvert / 60;
            } else minutelimit = minuteconvert;
        }catch (Exception e){
            e.printStackTrace();
        }
        // Fixed message fields: position type "GPS" and a version string sent in the speed slot.
        posdatatime = preferences.getString("posdatatime", "");
        postype = "GPS";
        speed = "v1.2.0";
        date = get_current_date();
        time = get_current_time();
        // messagesend is messagechck with the md5 of messagechck appended as its last field. The
        // button and expiry paths later rebuild messagesend the same way, with the current date
        // and time.
        messagechck = prt + "," + datetime + "," + imei + "," + number + "," + messageType + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
        checksum = md5(messagechck);
        messagesend = prt + "," + datetime + "," + imei + "," + number + "," + messageType + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
        // intialize_ID needs hourslimit and minutelimit, which are computed above.
        intialize_ID();
        try{
            // Picks up the shared counter if one exists; a failure of getInstance is only printed.
            counterClass = CounterClass.getInstance();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Each run shows the counter, switches the buttons to the running state, stores the
        // remaining time as "millisInFuture" and "countDownInterval", logs it, and handles expiry
        // at "00:00:00". It reposts itself only while getFormatedTime returns text, so a null time
        // stops the loop.
        r = new Runnable() {
            @SuppressLint({"NewApi", "LongLogTag"})
            @Override
            public void run() {
                try {
                    Log.e("CounterClass.getFormatedTime():", ""+CounterClass.getFormatedTime());
                    // Re-read on every tick, so a pre-alert setting changed during a countdown
                    // applies to it.
                    amberPreAlertMinutes = checkLength(preferences.getString("AmberTimerPreAlertMinutes", ""));
                    amberPreAlertSeconds = checkLength(preferences.getString("AmberTimerPreAlertSecond", ""));
                    if (CounterClass.getFormatedTime() != null) {
                        // Example: a pre-alert of "5" minutes and "0" seconds becomes "05" and
                        // "00", so notifications begin when the counter shows exactly "00:05:00".
                        // Only a zero-hour text can match. If no tick sees that exact second, the
                        // loop does not start.
                        if (CounterClass.getFormatedTime().equalsIgnoreCase("00:"+ amberPreAlertMinutes + ":"+amberPreAlertSeconds)) {
                            startRepeatingTask();
                        }
                    }

                    // Setting the running state on every tick restores the buttons and counter
                    // view after the screen is recreated mid-countdown.
                    if (CounterClass.getFormatedTime() != null) {
                        tv_count.setVisibility(View.VISIBLE);
                        rl_timmer.setVisibility(View.INVISIBLE);
                        rl_start.setEnabled(false);
                        rl_start.setBackground(getResources().getDrawable(R.drawable.ic_buttonpurplebackground));
                        rl_stop.setEnabled(true);
                        rl_stop.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                        rl_extend.setEnabled(true);
                        rl_extend.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                    }
                    if ((CounterClass.getFormatedTime() != null)) {
                        tv_count.setText(CounterClass.getFormatedTime());
                        final String currentString  = CounterClass.getFormatedTime();
                        // Expects "HH:MM:SS". Fewer than three parts throws; the outer catch logs
                        // it, and the repost is skipped.
                        String[] separated = currentString.split(":");
                        String first = separated[0];
                        String second = separated[1];
                        String s2 = separated[2];
                        calendar = Calendar.getInstance();
                        simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                        date_time = simpleDateFormat.format(calendar.getTime());
                        date_current = simpleDateFormat.parse(simpleDateFormat.format(calendar.getTime()));
                        date_diff = simpleDateFormat.parse(date_time);
                        long diff = date_current.getTime() - date_diff.getTime();
                        // For "01:20:45", 3,600,000 + 1,200,000 = 4,800,000 ms is stored as
                        // millisInFuture. Seconds are dropped, so the stored value is rounded down
                        // to whole minutes.
                        int convert_hours_to_mili = Integer.valueOf(first) * 60*60*1000;
                        int convert_minutes_mili = Integer.valueOf(second) * 60*1000;
                        // diff is 0 because date_current and date_diff are parsed from the same
                        // formatted instant. countDownInterval is therefore hours plus minutes:
                        // "01:20:45" gives 21.
                        int countDownInterval = (int) (Integer.valueOf(first) + Integer.valueOf(second) - diff);
                        // commit writes synchronously, so the stored remaining time is at most one
                        // tick old for anything reading these keys.
                        SharedPreferences.Editor editorr = preferences.edit();
                        editorr.putString("millisInFuture", String.valueOf(convert_hours_to_mili + convert_minutes_mili));
                        editorr.putString("countDownInterval", String.valueOf(countDownInterval));
                        editorr.commit();
                        appendLogAmberTime("Amber timer running. Current time: " +CounterClass.getFormatedTime());
                        // Expiry stops the tick and notification loops, stops AmberService and
                        // cancels its alarm, reports AMEXP, shows the "Amber Exceed" notification
                        // and clears "millisInFuture".
                        if (CounterClass.getFormatedTime().equalsIgnoreCase("00:00:00")){
                            Log.e("time over:", ""+CounterClass.getFormatedTime());
                            handler.removeCallbacks(r);
                            handler.removeCallbacksAndMessages(null);
                            mHandler.removeCallbacksAndMessages(null);
                            mHandler.removeCallbacksAndMessages(mHandlerTask);
                            stopRepeatingTask();
                            // The expiry is handled once: with the time reset, the tick stops.
                            CounterClass.setFormatedTime();
                            try {
                                // When both static strings are null, the interval is hours times
                                // 60 plus minutes: 1 h 30 min gives "90".
                                if (selected_minute == null && selected_hours == null) {
                                    int hour = select_hours * 60;
                                    interval = String.valueOf(select_min + hour);
                                }else{
                                    int hour = Integer.parseInt(selected_hours) * 60;
                                    interval = String.valueOf(hour + selected_minute);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // Removes the saved selection keys so they are not reused after the
                            // countdown has ended.
                            SharedPreferences.Editor editor2 = preferences.edit();
                            editor2.remove("selectedHours");
                            editor2.remove("selectedMinutes");
                            editor2.apply();
                            // The PendingIntent uses request code 0 and the AmberService
                            // component, the same as in startAmberServiceByAlarm, so cancel
                            // matches the alarm that method sets.
                            final Intent intent_service = new Intent(getApplicationContext(), AmberService.class);
                            stopService(intent_service);
                            AlarmManager alarmManagers = (AlarmManager) getSystemService(ALARM_SERVICE);
                            Intent intentAlarm = new Intent(getApplicationContext(), AmberService.class);
                            final PendingIntent pendingIntents = PendingIntent.getService(getApplicationContext(), 0, intentAlarm, 0);
                            alarmManagers.cancel(pendingIntents);
                            // value "startexpire" is the condition getSignalResponse checks before
                            // it opens RedAlertActivity.
                            messageType = "AMEXP";
                            value = "startexpire";
                            date = get_current_date();
                            time = get_current_time();
                            // With data requests restricted, no signal is sent and the screen
                            // stays open. The expiry notification below still runs.
                            if (fcmstatus.equalsIgnoreCase("0")) {
                                showBuilder(SetAmberActivity.this, "Request Failed", "Your data requests are restricted. Please contact Example Ltd");
                            }else {
                                try {
                                    date = get_current_date();
                                    time = get_current_time();
                                }catch (Exception e){
                                    time = get_current_time();
                                    Toast.makeText(SetAmberActivity.this, "Time Carsh", Toast.LENGTH_LONG).show();
                                }
                                // Online, navigation waits for the server reply in
                                // getSignalResponse; if the request fails, its onFailure sends the
                                // SMS fallback.
                                if (isNetworkAvailable()) {
                                    signal_Send(date + time, imei, number, "AMEXP", lat, lng, date + time, postype, status, interval, speed);
                                }else{
                                    // Offline with "sms" not "1", the AMEXP signal is stored as a
                                    // database row, the alert preferences are committed, and
                                    // RedAlertActivity opens after one second.
                                    if (!preferences.getString("sms", "").equalsIgnoreCase("1")) {
                                        messageType = "AMEXP";
                                        AllSignalModel allSignalModel = new AllSignalModel();
                                        allSignalModel.setSpeed(speed);
                                        allSignalModel.setImei(imei);
                                        allSignalModel.setInterval(interval);
                                        // A non-empty DashboardActivity.eventStatus replaces
                                        // status as the stored status type.
                                        if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                                            allSignalModel.setStatusType(status);
                                        } else
                                            allSignalModel.setStatusType(DashboardActivity.eventStatus);
                                        allSignalModel.setPostType(postype);
                                        allSignalModel.setPostDateTime(getCurrentDate() + getCurrentTimeDB());
                                        // gpsPosition "1" stores blank coordinates instead of the
                                        // current ones.
                                        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                            allSignalModel.setCurrentLng(lng);
                                            allSignalModel.setCurrentLat(lat);
                                        }else{
                                            allSignalModel.setCurrentLng(" ");
                                            allSignalModel.setCurrentLat(" ");
                                        }
                                        allSignalModel.setMessageType("AMEXP");
                                        allSignalModel.setNumber(number);
                                        allSignalModel.setDate(getCurrentDate());
                                        allSignalModel.setTime(getCurrentTimeDB());
                                        databaseHelper.createSignal(allSignalModel);
                                        // This local Handler shadows the field. The delayed
                                        // navigation is posted to a separate Handler, so
                                        // removeCallbacksAndMessages on the tick handler does not
                                        // cancel it.
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                SharedPreferences.Editor editorr = preferences.edit();
                                                // "redalert" "2", "Triggerfrom" "Amber" and the
                                                // interval are committed synchronously before
                                                // RedAlertActivity starts.
                                                editorr.putString("redalert", "2");
                                                editorr.putString("Triggerfrom", "Amber");
                                                editorr.putString("interval", interval);
                                                editorr.commit();
                                                Intent intent = new Intent(SetAmberActivity.this, RedAlertActivity.class);
                                                // FLAG_ACTIVITY_CLEAR_TOP brings an existing
                                                // RedAlertActivity in the task forward and removes
                                                // the activities above it, and finish closes this
                                                // screen.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }, 1000);
                                    }else {
                                        // The SMS message carries: PRT, date and time, IMEI,
                                        // number, type, latitude, longitude, date and time again,
                                        // position type, status, interval and version. Coordinates
                                        // are blank when gpsPosition is "1".
                                        messageType = "AMEXP";
                                        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1"))
                                            messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMEXP" + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                                        else
                                            messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMEXP" + "," + " " + "," + " " + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                                        // The md5 of all the preceding text is appended as the
                                        // final field.
                                        messagesend = messagesend + "," + md5(messagesend);

                                        DashboardActivity.sSmsMessage = messagesend;
                                        // The SMS path sends sSmsMessage, so it is set first.
                                        Session mSession = new Session(SetAmberActivity.this);
                                        Session.getSmsCallBack("AMEXP");
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                SharedPreferences.Editor editorr = preferences.edit();
                                                editorr.putString("redalert", "2");
                                                editorr.putString("Triggerfrom", "Amber");
                                                editorr.putString("interval", interval);
                                                editorr.commit();
                                                Intent intent = new Intent(SetAmberActivity.this, RedAlertActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }, 1000);
                                    }
                                }
                            }
                            // Android O and later use notification(). Older versions build a
                            // Notification and hand it to scheduleNotification with a 2000 ms
                            // delay.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notification("Amber Exceed");
                            }else {
                                Notification notification = getNotification(SetAmberActivity.this, "Amber Exceed");
                                scheduleNotification(notification, 2000);
                            }
                            // An empty "millisInFuture" marks that no remaining time is stored.
                            SharedPreferences.Editor ed = preferences.edit();
                            ed.putString("millisInFuture", "");
                            ed.commit();
                        }
                        // The repost sits inside the non-null check, so a countdown that has been
                        // reset ends the loop.
                        handler.postDelayed(this, 1000);
                    }
                } catch (Exception e) {
                    Log.e("Exception", ""+e);
                    e.printStackTrace();
                }
            }
        };
        // Removing pending callbacks before posting keeps a single tick. Posting r on top of a
        // pending one would run two ticks each second.
        if (preferences.getString("timerrunning", "").equals("1")){
            handler.removeCallbacks(r);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(r, 0);
        }
    }

    /**
     * Appends "<date> => text" to a file under external storage. Its name is built from the
     * "number" preference and the Android release, and the directory is created when missing. An
     * IOException while appending is dropped; other failures are printed.
     */
    public void appendLogAmberTime(String text)
    {
        try {
            Date currentTime = Calendar.getInstance().getTime();
            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OrbisRedAletProLog/";
            File myDir = new File(root);
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            File f = new File(root + "amber_timer_log"+ preferences.getString("number", "") + "_Android"+ Build.VERSION.RELEASE+".txt");
            // For an existing file, FileWriter opens it in append mode, and each entry ends with
            // "\n\r".
            if (f.exists()) {
                try {
                    FileWriter fw = new FileWriter(f, true);
                    fw.write(currentTime.toString()+ " => " + text);
                    fw.append("\n\r");
                    fw.close();
                }
                catch (IOException ioe) {
                }
            } else {
                // A new file is created, opened and closed empty, then written with a FileWriter
                // that is not in append mode. Nothing is lost because the file is still empty at
                // that point.
                f.createNewFile();
                FileOutputStream out = new FileOutputStream(f);
                out.flush();
                out.close();
                FileWriter writer = new FileWriter(f);
                writer.append(currentTime.toString()+ " => " + text);
                writer.append("\n\r");
                writer.flush();
                writer.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only a single character is padded: "7" gives "07", while "12" and "" come back unchanged. An
     * unset pre-alert therefore yields "00::", which r never matches.
     */
    private String checkLength(String amberTimerPreAlertMinutes) {
        if(amberTimerPreAlertMinutes.length() == 1){
            return "0"+ amberTimerPreAlertMinutes;
        }
        return amberTimerPreAlertMinutes;
    }

    @Override
    public void updateStatus(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(SetAmberActivity.this, ""+message, Toast.LENGTH_SHORT).show();
                if (message.equalsIgnoreCase("connected")){
                    if (txtCallState != null) {
                        txtCallState.setText(STATE_CONNECTED);
                    }
                }
            }
        });
    }

    /**
     * A 30 second countdown that toasts each second and starts a new one in onFinish, so once
     * called it repeats every 30 seconds. No reference to it is kept, so nothing here can cancel
     * it.
     */
    private void countDownTimer() {
        new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                Toast.makeText(getApplicationContext(), "seconds remaining: " + millisUntilFinished / 1000, Toast.LENGTH_SHORT).show();
            }

            public void onFinish() {
                Toast.makeText(getApplicationContext(), "Done", Toast.LENGTH_SHORT).show();
                countDownTimer();
            }
        }.start();
    }

    /**
     * Shows the amber notification and reposts itself on mHandler every INTERVAL_update ms. It
     * keeps running until its callbacks are removed from mHandler.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            showNotification();
            mHandler.postDelayed(mHandlerTask, INTERVAL_update);
        }
    };

    /**
     * The first notification runs immediately on the calling thread, and the rest follow on
     * mHandler. mHandler is fetched again first, so the loop uses the current instance.
     */
    void startRepeatingTask() {
        if (!amberstatus) {
            mHandler = MainTimerHandler.getMainInstance();
            mHandlerTask.run();
        } else {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.removeCallbacks(mHandlerTask);
        }
    }

    /**
     * The current instances are fetched before the removals, so the handlers holding r and
     * mHandlerTask are the ones cleared. MainTimerHandler.clearInstance runs last, after those
     * removals.
     */
    void stopRepeatingTask() {
        mHandler = MainTimerHandler.getMainInstance();
        handler = MainTimerHandler.getSubInstance();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacks(mHandlerTask);
        handler.removeCallbacks(null);
        MainTimerHandler.clearInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(broadcastReceiver);
        }
        catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the "Amber Alert" notification with Stop and Extend actions. The notification ids are
     * fixed (1 on O and later, 101 before), so each 10 second repeat replaces the previous
     * notification instead of adding another.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showNotification() {
        // Its Stop and Extend actions reach this screen through NotificationReceiver.
        PendingIntent stop = PendingIntent.getBroadcast(this, 1, new Intent(this, NotificationReceiver.class).setAction("stop"), 0);
        PendingIntent extend = PendingIntent.getBroadcast(this, 2, new Intent(this, NotificationReceiver.class).setAction("extend"), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this,SetAmberActivity.class), 0);
            AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // The vibration pattern plays once; a repeat index of -1 means it does not loop.
            vibrator.vibrate(new long[]{1000, 1000, 1000, 1000, 1000}, -1);
            Notification.Builder notificationBuilder = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("Amber Alert")
                    .setContentText("Amber Alert")
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .addAction(R.drawable.app_icon, "Stop", stop).addAction(R.drawable.app_icon, "Extend", extend)
                    .setContentIntent(pi);

            // Creating a channel whose id already exists does not change its importance or sound.
            // The settings here therefore take effect only when the channel is first created.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_MAX);
            notificationChannel.setSound(uri, att);
            notificationChannel.setDescription("Amber Alert");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.shouldVibrate();
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(1, notificationBuilder.build());
        } else {
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Before Android O, NotificationCompat with DEFAULT_ALL supplies the default sound,
            // vibration and lights.
            NotificationCompat.Builder note = new NotificationCompat.Builder(this);
            note.setContentTitle("Amber Alert");
            note.setTicker("Amber Alert");
            note.setAutoCancel(true);
            note.setDefaults(Notification.DEFAULT_ALL);
            note.setSmallIcon(R.drawable.app_icon);
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this,
                    SetAmberActivity.class), 0);
            note.setContentIntent(pi);
            note.addAction(R.drawable.app_icon, "Stop", stop);
            note.addAction(R.drawable.app_icon, "Extend", extend);
            mgr.notify(101, note.build());
        }
    }

    /**
     * Builds both wheels and the buttons, then positions the wheels from the saved selection or
     * from the server minimums. Each item's text equals its index, so the listener indexes are the
     * hour and minute values themselves.
     */
    private void intialize_ID() {

        loopView_hour = findViewById(R.id.loopView_hour);
        loopView_mint = findViewById(R.id.loopView_mint);
        // Hours run from 0 to hourslimit inclusive, or 0 to 12 (13 items) without a limit. For
        // example, hourslimit 2 gives 0, 1 and 2.
        if(hourslimit != 0) {
            for (int i = 0; i <= hourslimit; i++) {
                list_hour.add("" + i);
            }
        }else{
            for (int i = 0; i <= 12; i++) {
                list_hour.add("" + i);
            }
        }

        loopView_hour.setCenterTextColor(getResources().getColor(R.color.white));
        loopView_mint.setCenterTextColor(getResources().getColor(R.color.white));
        loopView_hour.setDividerColor(getResources().getColor(R.color.white));
        loopView_mint.setDividerColor(getResources().getColor(R.color.white));
        loopView_hour.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index_hour) {
                // Selections are saved and read back only while toast is null. The static field
                // takes the committed int.
                if (toast == null) {
                    SharedPreferences.Editor editorr = preferences.edit();
                    editorr.putInt("select_hours_preferences", index_hour);
                    editorr.commit();
                    select_hours = preferences.getInt("select_hours_preferences", 0);
                }
            }
        });
        loopView_hour.setItems(list_hour);
        loopView_hour.setInitPosition(0);
        // Minutes stop before the limit: minutelimit 30 gives 0 to 29. Without a limit the wheel
        // offers 0 to 58 (59 items).
        if(minutelimit != 0) {
            for (int j = 0; j < minutelimit; j++) {
                list_min.add("" + j);
            }
        }else{
            for (int j = 0; j < 59; j++) {
                list_min.add("" + j);
            }
        }
        loopView_mint.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index_min) {
                if (toast == null) {
                    SharedPreferences.Editor editorr = preferences.edit();
                    editorr.putInt("select_min_preferences", index_min);
                    editorr.commit();
                    select_min = preferences.getInt("select_min_preferences", 0);
                }
            }
        });
        loopView_mint.setItems(list_min);

        tv_count = (TextView) findViewById(R.id.tv_count);
        Utility.text_font_helvetica(this, tv_count);
        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_amberTitle = (TextView) findViewById(R.id.amber_title);
        Utility.text_font_helvetica(this, tv_Title);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setPadding(10, 10, 10, 10);
        iv_back.setOnClickListener(this);
        rl_timmer = findViewById(R.id.rl_timmer);//linearLayout
        tv_count =  findViewById(R.id.tv_count);//textview
        tv_count.setOnClickListener(this);
        rl_start = findViewById(R.id.rl_start);//button
        rl_start.setOnClickListener(this);
        rl_extend = findViewById(R.id.rl_extend);
        // Extend starts disabled; r enables it once a counter is running.
        rl_extend.setEnabled(false);
        rl_extend.setOnClickListener(this);
        rl_stop = findViewById(R.id.rl_stop);
        rl_stop.setEnabled(true);
        rl_stop.setOnClickListener(this);
        // Every touch event, whether down, move or up, vibrates for 50 ms. Returning false lets
        // the click still reach onClick.
        rl_start.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibe.vibrate(50);
                return false;
            }
        });
        rl_extend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibe.vibrate(50);
                return false;
            }
        });
        rl_stop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibe.vibrate(50);
                return false;
            }
        });

        // When neither selection is saved, the wheels go to the server minimums, which are saved
        // as the selection, or to 5 minutes.
        if (preferences.getInt("select_hours_preferences", 0) == 0 && preferences.getInt("select_min_preferences", 0) == 0) {
            if (!preferences.getString("minambertimerhours","").isEmpty()) {
                // The stored minimum hour doubles as the wheel index, because the items start at
                // "0".
                loopView_hour.setInitPosition(Integer.valueOf(preferences.getString("minambertimerhours", "")));
                if (preferences.getInt("select_hours_preferences", 0) == 0) {
                    select_hours = Integer.valueOf(preferences.getString("minambertimerhours", ""));
                    SharedPreferences.Editor editorr = preferences.edit();
                    editorr.putInt("select_hours_preferences", select_hours);
                    editorr.commit();
                }else{
                    select_hours = preferences.getInt("select_hours_preferences",0);
                }
            }else {

                // Without a server minimum hour, the minutes wheel moves to 5 and select_hours
                // becomes 0.
                loopView_mint.setInitPosition(5);
                if (loopView_mint.getSelectedItem() == 5) {
                    select_hours = 0;
                }
            }
            // The server minimum minute becomes the saved selection when the wheel reports it as
            // selected.
            if (!preferences.getString("minambertimerminutes","").isEmpty()) {
                loopView_mint.setInitPosition(Integer.valueOf(preferences.getString("minambertimerminutes", "")));
                if (loopView_mint.getSelectedItem() == Integer.valueOf(preferences.getString("minambertimerminutes", ""))) {
                    select_min = Integer.valueOf(preferences.getString("minambertimerminutes", ""));
                    SharedPreferences.Editor editorr = preferences.edit();
                    editorr.putInt("select_min_preferences", select_min);
                    editorr.commit();
                }
            }else {
                // Fallback when no server minimum minute exists: 5 minutes.
                loopView_mint.setInitPosition(5);
                if (loopView_mint.getSelectedItem() == 5) {
                    select_min = 5;
                }
            }
        }
        // Any non-zero saved selection is restored into select_hours and select_min, while the
        // wheels are positioned at the server minimums or, without them, at 0 hours 5 minutes.
        if(preferences.getInt("select_hours_preferences", 0) != 0){
            select_hours = preferences.getInt("select_hours_preferences",0);
            select_min = preferences.getInt("select_min_preferences",0);
            loopView_hour.setInitPosition(Integer.valueOf(preferences.getString("minambertimerhours", "0")));
            loopView_mint.setInitPosition(Integer.valueOf(preferences.getString("minambertimerminutes", "5")));
        }
        if(preferences.getInt("select_min_preferences", 0) != 0){
            select_hours = preferences.getInt("select_hours_preferences",0);
            select_min = preferences.getInt("select_min_preferences",0);
            loopView_hour.setInitPosition(Integer.valueOf(preferences.getString("minambertimerhours", "0")));
            loopView_mint.setInitPosition(Integer.valueOf(preferences.getString("minambertimerminutes", "5")));
        }
    }

    @Override
    @SuppressLint({"LongLogTag", "NewApi"})
    public void onClick(View v) {
        switch (v.getId()) {
            // Saves the counter text under "remainingTime", which onCreate reads into remain_time,
            // then opens TabHostActivity and finishes.
            case R.id.iv_back: {
                DashboardActivity.onbackPressForFingerPrint = true;
                remainingtime = tv_count.getText().toString();
                if (CounterClass.getFormatedTime() != "00:00:00") {
                    SharedPreferences.Editor editorr = preferences.edit();
                    editorr.commit();
                }
                SharedPreferences.Editor editorr = preferences.edit();
                editorr.putString("remainingTime", remainingtime);
                editorr.commit();
                Intent intent = new Intent(this, TabHostActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                finish();
                break;
            }
            case R.id.rl_extend:
                if(Utility.checkGpsStatus(this)) {
                    if (isLocationEnable()) {
                        tv_amberTitle.setVisibility(View.INVISIBLE);
                        rl_extend.setEnabled(true);
                        // The literal "00 : 00 " counts as no time selected.
                        if (tv_count.getText().toString().equalsIgnoreCase("00 : 00 ")) {
                            showBuilder(this, "Error", "Please select time to start timer");
                        } else {
                            tv_count.setVisibility(View.VISIBLE);
                            rl_timmer.setVisibility(View.INVISIBLE);
                            // Extend restarts the countdown from the duration currently on the
                            // wheels; it does not add to the time remaining.
                            value = "extend";
                            try {
                                calendar = Calendar.getInstance();
                                simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                                date_time = simpleDateFormat.format(calendar.getTime());
                                date_current = simpleDateFormat.parse(simpleDateFormat.format(calendar.getTime()));
                                // Notifications stop before the new counter starts, so the
                                // pre-alert loop can begin again for the new duration.
                                stopRepeatingTask();
                                mHandler.removeCallbacksAndMessages(null);
                                mHandler.removeCallbacksAndMessages(mHandlerTask);
                                date_diff = simpleDateFormat.parse(date_time);
                                long diff = date_current.getTime() - date_diff.getTime();
                                // For 2 h 15 min the counter is rebuilt with 7,200,000 + 900,000 =
                                // 8,100,000 ms and countDownInterval 17. An int holds about 596
                                // hours of milliseconds, far above what the wheels can select.
                                int convert_hours_to_mili = select_hours * 60 * 60 * 1000;
                                int convert_minutes_mili = select_min * 60 * 1000;
                                int countDownInterval = (int) (select_min + select_hours - diff);
                                try {
                                    int hour = select_hours * 60;
                                    interval = String.valueOf(select_min + hour);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                // The running counter is cancelled before extendinitInstance
                                // replaces it.
                                counterClass.cancel();
                                SharedPreferences.Editor editor = preferences.edit();
                                // "timerrunning" "1" keeps onCreate resuming the tick.
                                // TriggerSignal receives the new interval.
                                editor.putString("timerrunning", "1");
                                editor.putString("Triggerfrom", "AmberExtend");
                                editor.putString("interval", interval);
                                editor.commit();
                                TriggerSignal.sendTriggerSignal(SetAmberActivity.this, "", interval);
                                mHandler = MainTimerHandler.getMainInstance();
                                counterClass = CounterClass.extendinitInstance(convert_hours_to_mili + convert_minutes_mili, countDownInterval);
                                counterClass.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Online, the notification is shown first, then AMEX is sent through
                            // signal_Send unless data requests are restricted.
                            if (isNetworkAvailable()) {
                                messageType = "AMEX";
                                value = "extend";

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    notification("Amber Timer Extended");
                                }else {
                                    Notification notification = getNotification(SetAmberActivity.this, "Amber Timer Extended");
                                    scheduleNotification(notification, 2000);
                                }
                                if (fcmstatus.equalsIgnoreCase("0")) {
                                    showBuilder(SetAmberActivity.this, "Request Failed", "Your data requests are restricted. Please contact Example Ltd");
                                } else {
                                    date = get_current_date();
                                    time = get_current_time();
                                    // Recomputes the interval from the wheels if it is still
                                    // empty.
                                    if(interval.equalsIgnoreCase("")){
                                        try {
                                            int hour = select_hours * 60;
                                            interval = String.valueOf(select_min + hour);
                                        }catch (NumberFormatException e){
                                            e.printStackTrace();
                                        }
                                    }
                                    signal_Send(date + time, imei, number, "AMEX", lat, lng, date + time, postype, status, interval, speed);
                                }
                            }else {
                                // Offline, AMEX is stored as a row, or sent through
                                // Session.getSmsCallBack after DashboardActivity.sSmsMessage holds
                                // the message. Unlike Start, Extend places no phone call.
                                if (!preferences.getString("sms", "").equalsIgnoreCase("1")) {
                                    messageType = "AMEX";
                                    AllSignalModel allSignalModel = new AllSignalModel();
                                    allSignalModel.setSpeed(speed);
                                    allSignalModel.setImei(imei);
                                    allSignalModel.setInterval(interval);
                                    if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                                        allSignalModel.setStatusType(status);
                                    } else
                                        allSignalModel.setStatusType(DashboardActivity.eventStatus);
                                    allSignalModel.setPostType(postype);
                                    allSignalModel.setPostDateTime(getCurrentDate() + getCurrentTimeDB());
                                    if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                        allSignalModel.setCurrentLng(lng);
                                        allSignalModel.setCurrentLat(lat);
                                    } else {
                                        allSignalModel.setCurrentLng(" ");
                                        allSignalModel.setCurrentLat(" ");
                                    }
                                    allSignalModel.setMessageType("AMEX");
                                    allSignalModel.setNumber(number);
                                    allSignalModel.setDate(getCurrentDate());
                                    allSignalModel.setTime(getCurrentTimeDB());
                                    databaseHelper.createSignal(allSignalModel);
                                } else {
                                    messageType = "AMEX";
                                    if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1"))
                                        messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMEX" + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                                    else
                                        messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMEX" + "," + " " + "," + " " + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                                    messagesend = messagesend + "," + md5(messagesend);

                                    DashboardActivity.sSmsMessage = messagesend;
                                    Session mSession = new Session(SetAmberActivity.this);
                                    Session.getSmsCallBack("AMEX");
                                }
                            }
                        }

                    } else {
                        checkLocationEnable(this);
                    }
                }else{
                    gpsCheck(this);
                }
                break;
            // Start proceeds only while getFormatedTime returns null, that is, when no countdown
            // text exists.
            case R.id.rl_start:
                if(Utility.checkGpsStatus(this)) {
                    if (isLocationEnable()) {
                        if (tv_count.getText().toString().equalsIgnoreCase("00 : 00 ")) {
                            showBuilder(this, "Error", "Please select time to start timer");
                        } else if(CounterClass.getFormatedTime() == null) {
                            // Aligns select_min with the wheel when the wheel still shows the
                            // server minimum or the default of 5.
                            int startloopselection = loopView_mint.getSelectedItem();
                            if (!preferences.getString("minambertimerminutes","").isEmpty()) {
                                if (startloopselection == Integer.valueOf(preferences.getString("minambertimerminutes", ""))) {
                                    select_min = Integer.valueOf(preferences.getString("minambertimerminutes", ""));
                                }
                            }else{
                                if(startloopselection == 5) {
                                    select_min = 5;
                                }
                            }
                            int getHours = select_hours;
                            int getmin = select_min;
                            // Total minutes: 1 h 30 min gives 90.
                            int totaltimemins = select_hours * 60 + select_min;
                            int minAmberTimer = 0;
                            int maxAmberTimer = 0;
                            // Limits are computed in minutes. Minimum "10" with hours "0" gives
                            // 10; maximum "0" with hours "2" gives 120.
                            if (!preferences.getString("minambertimerminutes","").isEmpty()) {
                                minAmberTimer = (Integer.valueOf(preferences.getString("minambertimerminutes", "")) + (Integer.valueOf(preferences.getString("minambertimerhours", ""))* 60));
                                maxAmberTimer = (Integer.valueOf(preferences.getString("maxambertimerminutes", "")) + (Integer.valueOf(preferences.getString("maxambertimerhours", ""))* 60));
                            }
                            int intSelectedAmberTimer = totaltimemins;
                            // The selection is accepted when limits exist and min ≤ total ≤ max,
                            // both ends inclusive. Without limits it must be at least 5. With
                            // limits of 10 to 120, 90 starts the countdown while 5 and 150 show an
                            // error.
                            if ((!preferences.getString("minambertimerminutes","").isEmpty() && minAmberTimer <= intSelectedAmberTimer && maxAmberTimer >= intSelectedAmberTimer) || (preferences.getString("minambertimerminutes","").isEmpty() && intSelectedAmberTimer >= 5)) {
                                tv_count.setVisibility(View.VISIBLE);
                                rl_timmer.setVisibility(View.INVISIBLE);
                                try {
                                    int hour = select_hours * 60;
                                    interval = String.valueOf(select_min + hour);
                                }catch (NumberFormatException e){
                                    e.printStackTrace();
                                }
                                // The selection and "timerrunning" "1" are committed before the
                                // network work, so a reopened screen resumes the tick even while
                                // the request is pending.
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("selectedstartmin", String.valueOf(select_hours));
                                editor.putString("AMBERTIME", String.valueOf(getHours));
                                editor.putString("AMBERTIME_min", String.valueOf(getmin));
                                editor.putString("timerrunning", "1");
                                editor.putString("interval", interval);
                                editor.putString("Triggerfrom", "AmberStart");
                                editor.commit();
                                TriggerSignal.sendTriggerSignal(SetAmberActivity.this, "", interval);
                                date = get_current_date();
                                time = get_current_time();

                                if (isNetworkAvailable()) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        notification("Amber timer activated!");
                                    }else{
                                        Notification notification = getNotification(SetAmberActivity.this, "Amber timer activated!");
                                        scheduleNotification(notification, 2000);
                                    }
                                    messageType = "AMST";
                                    value = "start";
                                    if (fcmstatus.equalsIgnoreCase("0")) {
                                        showBuilder(SetAmberActivity.this, "Request Failed", "Your data requests are restricted. Please contact Example Ltd");
                                    } else {
                                        if(interval.equalsIgnoreCase("")){
                                            try {
                                                int hour = select_hours * 60;
                                                interval = String.valueOf(select_min + hour);
                                            }catch (NumberFormatException e){
                                                e.printStackTrace();
                                            }
                                        }
                                        // sipEnable "1" opens the SIP dialog. Otherwise
                                        // ACTION_CALL dials the stored AmberAlertNumber, or a
                                        // fixed fallback when none is stored.
                                        if (sipEnable.equalsIgnoreCase("1")) {
                                            showDialogForSip(this);
                                        } else {
                                            String numbers;
                                            if (preferences.getString("AmberAlertNumber", "").equalsIgnoreCase("")) {
                                                numbers = "tel:" + URLEncoder.encode("01632960123");
                                            } else {
                                                // URLEncoder.encode escapes characters such as '#',
                                                // which becomes %23, so they stay part of the tel:
                                                // number.
                                                numbers = "tel:" + URLEncoder.encode(preferences.getString("AmberAlertNumber", ""));
                                            }
                                            callIntent = new Intent(Intent.ACTION_CALL);
                                            callIntent.setData(Uri.parse(numbers));
                                            startActivity(callIntent);
                                        }
                                        // The signal is sent after the call is started.
                                        // getSignalResponse handles the reply and navigates only
                                        // for "startexpire".
                                        signal_Send(date + time, imei, number, messageType, lat, lng, date + time, postype, status, interval, speed);

                                    }
                                }else {
                                    // The offline paths always place the phone call, even when
                                    // sipEnable is "1".
                                    if (!preferences.getString("sms", "").equalsIgnoreCase("1")) {
                                        messageType = "AMST";
                                        AllSignalModel allSignalModel = new AllSignalModel();
                                        allSignalModel.setSpeed(speed);
                                        allSignalModel.setImei(imei);
                                        allSignalModel.setInterval(interval);
                                        if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                                            allSignalModel.setStatusType(status);
                                        } else
                                            allSignalModel.setStatusType(DashboardActivity.eventStatus);
                                        allSignalModel.setPostType(postype);
                                        allSignalModel.setPostDateTime(getCurrentDate() + getCurrentTimeDB());
                                        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                            allSignalModel.setCurrentLng(lng);
                                            allSignalModel.setCurrentLat(lat);
                                        } else {
                                            allSignalModel.setCurrentLng(" ");
                                            allSignalModel.setCurrentLat(" ");
                                        }
                                        allSignalModel.setMessageType("AMST");
                                        allSignalModel.setNumber(number);
                                        allSignalModel.setDate(getCurrentDate());
                                        allSignalModel.setTime(getCurrentTimeDB());
                                        databaseHelper.createSignal(allSignalModel);
                                        String num;
                                        if (preferences.getString("AmberAlertNumber", "").equalsIgnoreCase("")) {
                                            num = "tel:" + URLEncoder.encode("01632960123");
                                        } else {
                                            num = "tel:" + URLEncoder.encode(preferences.getString("AmberAlertNumber", ""));
                                        }
                                        callIntent = new Intent(Intent.ACTION_CALL);
                                        callIntent.setData(Uri.parse(num));
                                        startActivity(callIntent);
                                    } else {
                                        messageType = "AMST";
                                        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                            messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMST" + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                                        }else{
                                            messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMST" + "," + " " + "," +  " " + "," +date + time + "," + postype + "," + status + "," + interval + "," + speed;
                                        }
                                        messagesend = messagesend + "," + md5(messagesend);
                                        DashboardActivity.sSmsMessage = messagesend;
                                        Session mSession = new Session(SetAmberActivity.this);
                                        Session.getSmsCallBack("AMST");

                                        String numberss;
                                        if (preferences.getString("AmberAlertNumber", "").equalsIgnoreCase("")) {
                                            numberss = "tel:" + URLEncoder.encode("01632960123");
                                        } else {
                                            numberss = "tel:" + URLEncoder.encode(preferences.getString("AmberAlertNumber", ""));
                                        }
                                        callIntent = new Intent(Intent.ACTION_CALL);
                                        callIntent.setData(Uri.parse(numberss));
                                        startActivity(callIntent);
                                    }
                                }
                                // Sets the running state directly, without waiting for the first
                                // tick.
                                tv_amberTitle.setVisibility(View.INVISIBLE);
                                rl_start.setEnabled(false);
                                rl_start.setBackground(getResources().getDrawable(R.drawable.ic_buttonpurplebackground));
                                rl_stop.setEnabled(true);
                                rl_stop.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                                rl_extend.setEnabled(true);
                                rl_extend.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                                // Pending ticks are cleared before r is posted below, so only one
                                // tick runs.
                                handler.removeCallbacks(r);
                                handler.removeCallbacksAndMessages(null);
                                try {
                                    calendar = Calendar.getInstance();
                                    simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                                    date_time = simpleDateFormat.format(calendar.getTime());
                                    date_current = simpleDateFormat.parse(simpleDateFormat.format(calendar.getTime()));
                                    date_diff = simpleDateFormat.parse(date_time);
                                    // diff is 0 for the same reason as in r, so countDownInterval
                                    // equals select_min + select_hours. For 1 h 30 min the counter
                                    // gets 5,400,000 ms and countDownInterval 31.
                                    long diff = date_current.getTime() - date_diff.getTime();
                                    int convert_hours_to_mili = select_hours * 60 * 60 * 1000;
                                    int convert_minutes_mili = select_min * 60 * 1000;
                                    int countDownInterval = (int) (select_min + select_hours - diff);
                                    // AmberService runs alongside the counter and is stopped on
                                    // Stop and at expiry.
                                    Intent intent_service = new Intent(getApplicationContext(), AmberService.class);
                                    startService(intent_service);
                                    if (handler == null) {
                                        handler = MainTimerHandler.getSubInstance();
                                        mHandler = MainTimerHandler.getMainInstance();
                                    }

                                    counterClass = CounterClass.initInstance(((convert_hours_to_mili) + (convert_minutes_mili)), countDownInterval);
                                    counterClass.start();
                                    // The first tick runs 64 ms after the counter starts; after
                                    // that, r reposts itself every 1000 ms.
                                    handler.postDelayed(r, 64);
                                } catch (Exception e) {

                                }
                            } else {
                                // Below the minimum, the message gives minutes, unless the minimum
                                // minute setting is "0", in which case it gives hours. For
                                // example, "0" minutes and "1" hour with 30 selected gives "...
                                // less than 1 hour".
                                if (!preferences.getString("minambertimerminutes","").isEmpty()) {
                                    if (minAmberTimer > intSelectedAmberTimer) {
                                        if (!preferences.getString("minambertimerminutes","").equalsIgnoreCase("0")) {
                                            showBuilder(this, "Error", "Amber timer must not be less than " + preferences.getString("minambertimerminutes", "") + " minutes");
                                        } else {
                                            showBuilder(this, "Error", "Amber timer must not be less than " + preferences.getString("minambertimerhours", "") + " hour");
                                        }
                                    } else if (maxAmberTimer < intSelectedAmberTimer) {
                                        // Above the maximum, a maximum over 60 is split: 150 gives
                                        // "2 hours 30 minutes". Exactly 60 gives "1 hour";
                                        // anything less is given in minutes, so 45 gives "45
                                        // minutes".
                                        if (maxAmberTimer > 60) {
                                            int hours = maxAmberTimer / 60; //since both are ints, you get an int
                                            int minutes = maxAmberTimer % 60;
                                            showBuilder(this, "Error", "Maximum time allowed "+String.valueOf(hours) + " hours " + String.valueOf(minutes) + " minutes");
                                        } else if (maxAmberTimer == 60) {
                                            showBuilder(this, "Error", "Maximum time allowed "+String.valueOf(1) + " hour");
                                        } else {
                                            showBuilder(this, "Error", "Maximum time allowed "+String.valueOf(maxAmberTimer) + " minutes");
                                        }
                                    }
                                } else {
                                    // Without server limits, only the 5 minute floor applies.
                                    showBuilder(this, "Error", "Amber timer must not be less than 5 minutes");
                                }
                                // A rejected selection leaves the wheels visible for another
                                // choice.
                                tv_count.setVisibility(View.INVISIBLE);
                                rl_timmer.setVisibility(View.VISIBLE);
                            }
                        } else {
                            stopCountdown();
                        }
                    }else {
                        checkLocationEnable(this);
                    }
                }else{
                    gpsCheck(this);
                }
                break;
            case R.id.rl_stop:
                if(Utility.checkGpsStatus(this)) {
                    if (isLocationEnable()) {
                        // Stop compares the text with "00 : 00" as its no-time check.
                        if (tv_count.getText().toString().equalsIgnoreCase("00 : 00")) {
                            showBuilder(this, "Error", "Please select time to start timer");
                        } else {
                            try {
                                // The counter is looked up again, its formatted time reset, then
                                // cancelled, cleared and dropped. A failure in any step is
                                // printed, and the rest of Stop still runs.
                                counterClass = CounterClass.getInstance();
                                CounterClass.setFormatedTime();
                                counterClass.cancel();
                                counterClass.clear();
                                counterClass = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Wheels go back to 0 hours and the server minimum minute, or 5.
                            loopView_hour.setCurrentPosition(0);
                            loopView_mint.setCurrentPosition(0);
                            loopView_mint.setItems(list_min);
                            if (!preferences.getString("minambertimerminutes","").isEmpty()) {
                                loopView_mint.setInitPosition(Integer.valueOf(preferences.getString("minambertimerminutes", "")));
                            } else{
                                loopView_mint.setInitPosition(5);
                            }
                            loopView_hour.setItems(list_hour);
                            loopView_hour.setInitPosition(0);
                            // Both loops are stopped, then mHandler is cleared again directly.
                            stopRepeatingTask();
                            mHandler.removeCallbacksAndMessages(null);
                            mHandler.removeCallbacksAndMessages(mHandlerTask);
                            tv_count.setVisibility(View.INVISIBLE);
                            rl_timmer.setVisibility(View.VISIBLE);
                            rl_start.setEnabled(true);
                            rl_start.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                            rl_stop.setEnabled(false);
                            rl_stop.setBackground(getResources().getDrawable(R.drawable.ic_buttonbackground));
                            rl_extend.setEnabled(false);
                            rl_extend.setBackground(getResources().getDrawable(R.drawable.ic_buttonbackground));
                            try {
                                stopRepeatingTask();
                                // The removals are applied first. "timerrunning" "0",
                                // "Triggerfrom" "AmberStop" and both saved selections at 0 are
                                // then committed, so the next intialize_ID takes its defaults
                                // path.
                                SharedPreferences.Editor editor2 = preferences.edit();
                                editor2.remove("selectedHours");
                                editor2.remove("selectedMinutes");
                                editor2.remove("timerrunning");
                                editor2.remove("millisInFuture");
                                editor2.apply();
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("timerrunning", "0");
                                editor.putString("Triggerfrom", "AmberStop");
                                editor.putInt("select_min_preferences", 0);
                                editor.putInt("select_hours_preferences", 0);
                                editor.commit();
                                final Intent intent_service = new Intent(getApplicationContext(), AmberService.class);
                                stopService(intent_service);
                                // The interval is computed before select_min and select_hours are
                                // zeroed below, so the stop signal carries the chosen duration.
                                try {
                                    int hour = select_hours * 60;
                                    interval = String.valueOf(select_min + hour);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                TriggerSignal.sendTriggerSignal(SetAmberActivity.this, "", interval);
                                // The cancelled notification appears only if the counter still has
                                // formatted time at this point.
                                if (CounterClass.getFormatedTime() != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        notification("Amber timer cancelled");
                                    } else {
                                        Notification notification = getNotification(SetAmberActivity.this, "Amber timer cancelled");
                                        scheduleNotification(notification, 2000);
                                    }
                                }
                                select_min = 0;
                                select_hours = 0;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Online, AMSP goes through signal_Send_stop, whose reply is only
                            // stored. Offline, it becomes a database row or an SMS callback, as on
                            // the other paths.
                            if (isNetworkAvailable()) {
                                value = "stop";
                                messageType = "AMSP";
                                if (fcmstatus.equalsIgnoreCase("0")) {
                                    showBuilder(SetAmberActivity.this, "Request Failed", "Your data requests are restricted. Please contact Example Ltd");

                                } else {
                                    date = get_current_date();
                                    time = get_current_time();
                                    signal_Send_stop(date + time, imei, number, "AMSP", lat, lng, date + time, postype, status, interval, speed);
                                }
                            } else {
                                if (!preferences.getString("sms", "").equalsIgnoreCase("1")) {
                                    messageType = "AMSP";
                                    AllSignalModel allSignalModel = new AllSignalModel();
                                    allSignalModel.setSpeed(speed);
                                    allSignalModel.setImei(imei);
                                    allSignalModel.setInterval(interval);
                                    if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                                        allSignalModel.setStatusType(status);
                                    } else
                                        allSignalModel.setStatusType(DashboardActivity.eventStatus);
                                    allSignalModel.setPostType(postype);
                                    allSignalModel.setPostDateTime(getCurrentDate() + getCurrentTimeDB());
                                    if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                        allSignalModel.setCurrentLng(lng);
                                        allSignalModel.setCurrentLat(lat);
                                    } else {
                                        allSignalModel.setCurrentLng(" ");
                                        allSignalModel.setCurrentLat(" ");
                                    }
                                    allSignalModel.setMessageType("AMSP");
                                    allSignalModel.setNumber(number);
                                    allSignalModel.setDate(getCurrentDate());
                                    allSignalModel.setTime(getCurrentTimeDB());
                                    databaseHelper.createSignal(allSignalModel);
                                } else {
                                    messageType = "AMSP";
                                    if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1"))
                                        messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMSP" + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                                    else
                                        messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMSP" + "," + " " + "," + " " + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                                    messagesend = messagesend + "," + md5(messagesend);

                                    DashboardActivity.sSmsMessage = messagesend;
                                    Session mSession = new Session(this);
                                    Session.getSmsCallBack("AMSP");
                                }
                            }
                        }
                    }else{
                        checkLocationEnable(this);
                    }
                }else{
                    gpsCheck(this);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds and enqueues one signal request. IMEI and coordinates are read from preferences at
     * send time: gpsPosition "1" sends empty coordinates, otherwise the stored currentLATTITUDE
     * and currentLONGITUDE are sent whether or not the fix check passes. A non-empty
     * DashboardActivity.eventStatus replaces status.
     */
    private void signal_Send(String datetime, String imei, String number, String messageType, String lat, String lng, String posdatatime, String postype, String status, String interval, String speed) {
        if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
            // An empty currentLATTITUDE counts as no fix.
            if(!preferences.getString("currentLATTITUDE", "").isEmpty() && Double.valueOf(preferences.getString("currentLATTITUDE", "")) != 0.0 && new Utility().checkGpsStatusT(this)){
                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, "", "", posdatatime, postype, status, interval, speed);
                } else {
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, "", "", posdatatime, postype, DashboardActivity.eventStatus, interval, speed);
                }
            }else{
                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, "", "", posdatatime, postype, status, interval, speed);
                } else {
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, "", "", posdatatime, postype, DashboardActivity.eventStatus, interval, speed);
                }
            }
        } else if(!preferences.getString("currentLATTITUDE", "").isEmpty() && Double.valueOf(preferences.getString("currentLATTITUDE", "")) != 0.0 && new Utility().checkGpsStatusT(this)){
            if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime, postype, status, interval, speed);
            } else {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime, postype, DashboardActivity.eventStatus, interval, speed);
            }
        }else{
            if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, preferences.getString("currentLATTITUDE",""), preferences.getString("currentLONGITUDE", ""), posdatatime, postype, status, interval, speed);
            } else {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime, postype, DashboardActivity.eventStatus, interval, speed);
            }
        }
        // The request is kept in signal_ResponseCall and enqueued; the reply arrives
        // asynchronously in getSignalResponse.
        getSignalResponse(signal_ResponseCall);
    }
    /**
     * Same choice of coordinates as signal_Send, without the fix check: gpsPosition "1" sends
     * blanks, otherwise the stored position. The reply goes to getStopSignalResponse.
     */
    private void signal_Send_stop(String datetime, String imei, String number, String messageType, String lat, String lng, String posdatatime, String postype, String status, String interval, String speed) {
        if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
            if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, "", "", posdatatime, postype, status, interval, speed);
            } else {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, "", "", posdatatime, postype, DashboardActivity.eventStatus, interval, speed);
            }
        }else{
            if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime, postype, status, interval, speed);
            } else {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime, postype, DashboardActivity.eventStatus, interval, speed);
            }
        }
        getStopSignalResponse(signal_ResponseCall);
    }


    /**
     * Handles replies to start, extend and expiry signals. Only a "startexpire" request answered
     * with status "1" moves on to RedAlertActivity; any other successful reply just lands in
     * signal_response.
     */
    private void getSignalResponse(Call<SignalBeans> signalResp) {
        signalResp.enqueue(new Callback<SignalBeans>() {
            @SuppressLint("LongLogTag")
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                if (response.isSuccessful()) {
                    signal_response = response.body();

                    if (messageType.equals("AMEXP"))
                        amberExp = true;
                    if (response.body().getStatus().equalsIgnoreCase("1") && value.equalsIgnoreCase("startexpire")) {
                        SharedPreferences.Editor editorr = preferences.edit();
                        editorr.putString("redalert", "2");
                        editorr.putString("Triggerfrom", "Amber");
                        editorr.putString("interval", interval);
                        editorr.commit();
                        appendLogAmberTime("Amber expired and trying to start activity");
                        Intent intent = new Intent(SetAmberActivity.this, RedAlertActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        appendLogAmberTime("Amber expired Started Red alert activity");
                        finish();
                    }
                }
            }
            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
                // Only a failed AMEXP request has a fallback; failed start and extend requests are
                // only printed. With data requests restricted, the dialog shows and neither the
                // SMS nor the navigation happens.
                if (messageType.equals("AMEXP")) {
                    date = get_current_date();
                    time = get_current_time();
                    if (fcmstatus.equalsIgnoreCase("0")) {
                        showBuilder(SetAmberActivity.this, "Request Failed", "Your data requests are restricted. Please contact Example Ltd");
                    } else {
                        messageType = "AMEXP";
                        date = get_current_date();
                        time = get_current_time();

                        messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMEXP" + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                        messagesend = messagesend + "," + md5(messagesend);

                        int i = Integer.parseInt(time) - lastTime;
                        if (lastTime == 0) {
                        }
                        // This fallback SMS goes to redalertsmsnumber. It also stores
                        // timerrunning "0" before RedAlertActivity opens.
                        SmsManager smsManager = SmsManager.getDefault();
                        smsManager.sendTextMessage(redalertsmsnumber, null, messagesend, null, null);
                        SharedPreferences.Editor editorr = preferences.edit();
                        editorr.putString("redalert", "2");
                        editorr.putString("Triggerfrom", "Amber");
                        editorr.putString("timerrunning", "0");
                        editorr.commit();
                        Intent intent = new Intent(SetAmberActivity.this, RedAlertActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        amberExp = true;
                    }
                    amberExp = true;
                }
            }

        });
    }

    /**
     * Schedules AmberService to start 5 seconds from now with the most exact alarm each API level
     * offers. It uses set below KitKat, setExact up to M, and from M setExactAndAllowWhileIdle,
     * which also fires during Doze. The local interval of 5000 ms shadows the field.
     */
    public void startAmberServiceByAlarm() {
        int SDK_INT = Build.VERSION.SDK_INT;
        int interval = 5000;
        AlarmManager alarmManager;
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarm = new Intent(this, AmberService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarm, 0);
        if (SDK_INT < Build.VERSION_CODES.KITKAT) // setExact is not available below api lvl 19
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) // setExactAndAllowWhileIdle is not available below api lvl 23
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        } else if (SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        }
    }

    /**
     * Stop replies are only stored in signal_response. Failures are printed, and there is no SMS
     * or navigation fallback.
     */
    private void getStopSignalResponse(Call<SignalBeans> signalResp) {
        signalResp.enqueue(new Callback<SignalBeans>() {
            @SuppressLint("LongLogTag")
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                if (response.isSuccessful()) {
                    signal_response = response.body();
                }
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Resets the picker only while no countdown text exists, and clears the saved hours and
     * minutes keys.
     */
    private void stopCountdown() {
        if (CounterClass.getFormatedTime() == null) {
            counterClass = null;
            SharedPreferences.Editor editor2 = preferences.edit();
            editor2.remove("selectedHours");
            editor2.remove("selectedMinutes");
            editor2.apply();
            tv_count.setText("00 : 00 : 00");
            rl_timmer.setVisibility(View.VISIBLE);
            tv_count.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * super.onBackPressed finishes the screen; the counter text is still saved afterwards under
     * "remainingTime".
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            remainingtime = tv_count.getText().toString();
            if (CounterClass.getFormatedTime() != "00:00:00") {
                SharedPreferences.Editor editorr = preferences.edit();
                editorr.commit();
            }
            SharedPreferences.Editor editorr = preferences.edit();
            editorr.putString("remainingTime", remainingtime);
            editorr.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every resume repeats the GPS and location prompts and stops FallDetectService.
     */
    @Override
    protected void onResume() {
        super.onResume();
        gpsCheck(this);
        checkLocationEnable(this);
        try{
            stopService(new Intent(getApplicationContext(), FallDetectService.class));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates an audio call on sipProfile with a listener that only forwards to the defaults,
     * opens a session through sipManager, registers it and dials peerProfile. sipManager must
     * already be set. The caller owns the returned call and must close it.
     */
    private SipAudioCall myMakeAudioCall(Context context, SipProfile sipProfile, SipProfile peerProfile, int timeout) throws SipException {
        SipAudioCall.Listener listener = new SipAudioCall.Listener() {
            @Override
            public void onReadyToCall(SipAudioCall call) {
                super.onReadyToCall(call);
            }

            @Override
            public void onCalling(SipAudioCall call) {
                super.onCalling(call);
            }

            @Override
            public void onRinging(SipAudioCall call, SipProfile caller) {
                super.onRinging(call, caller);
            }

            @Override
            public void onRingingBack(SipAudioCall call) {
                super.onRingingBack(call);
            }

            @Override
            public void onCallEstablished(SipAudioCall call) {
            }

            @Override
            public void onCallEnded(SipAudioCall call) {
                super.onCallEnded(call);
            }

            @Override
            public void onCallBusy(SipAudioCall call) {
                super.onCallBusy(call);
            }

            @Override
            public void onCallHeld(SipAudioCall call) {
                super.onCallHeld(call);
            }

            @Override
            public void onError(SipAudioCall call, int errorCode, String errorMessage) {
                super.onError(call, errorCode, errorMessage);
            }

            @Override
            public void onChanged(SipAudioCall call) {
                super.onChanged(call);
            }
        };
        SipAudioCall audioCall = new SipAudioCall(context, sipProfile);
        audioCall.setListener(listener);
        SipSession.Listener sessionListener = new SipSession.Listener() {
            @Override
            public void onCalling(SipSession session) {
                String callId = session.getCallId();
                Log.d(TAG, "onCalling. call ID: " + callId);
            }

            @Override
            public void onRinging(SipSession session, SipProfile caller, String sessionDescription) {
                super.onRinging(session, caller, sessionDescription);
            }

            @Override
            public void onCallEstablished(SipSession session, String sessionDescription) {
                super.onCallEstablished(session, sessionDescription);
            }

            @Override
            public void onCallEnded(SipSession session) {
                super.onCallEnded(session);
            }

            @Override
            public void onCallBusy(SipSession session) {
                super.onCallBusy(session);
            }
        };
        // A null session throws SipException, so no call starts without a session.
        SipSession ss = sipManager.createSipSession(sipProfile, sessionListener);
        if (ss == null) {
            throw new SipException("Failed to create SipSession; Network available?");
        }
        // Registers the session with a 30 second expiry before the call is made.
        ss.register(30);
        ss.setListener(sessionListener);
        // timeout is passed to makeCall in seconds.
        audioCall.makeCall(peerProfile, ss, timeout);
        Log.d(TAG, "iD: " + ss.getCallId());
        return audioCall;
    }

    @Override
    public void showDialogView() {
        if (isAppIsInBackground(this)) {
            //the app is in background
            String packagename = "com.orbisalertNew";
            launchApp(packagename, this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SIPDIALOG", "1");
            editor.commit();
        } else
            showDialogForSip(this);
    }

    @Override
    public void extendAmberTime() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification("Amber Timer Extended");
            }
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            date_time = simpleDateFormat.format(calendar.getTime());
            date_current = simpleDateFormat.parse(simpleDateFormat.format(calendar.getTime()));
            stopRepeatingTask();
            mHandler.removeCallbacksAndMessages(null);
            mHandler.removeCallbacksAndMessages(mHandlerTask);
            date_diff = simpleDateFormat.parse(date_time);
            long diff = date_current.getTime() - date_diff.getTime();
            int convert_hours_to_mili = select_hours * 60 * 60 * 1000;
            int convert_minutes_mili = select_min * 60 * 1000;
            int countDownInterval = (int) (select_min + select_hours - diff);
            try {
                int hour = select_hours * 60;
                interval = String.valueOf(select_min + hour);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The running counter is cancelled before extendinitInstance replaces it.
            counterClass.cancel();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("timerrunning", "1");
            editor.putString("Triggerfrom", "AmberExtend");
            editor.putString("interval", interval);
            editor.commit();
            TriggerSignal.sendTriggerSignal(SetAmberActivity.this, "", interval);
            mHandler = MainTimerHandler.getMainInstance();
            counterClass = CounterClass.extendinitInstance(convert_hours_to_mili + convert_minutes_mili, countDownInterval);
            counterClass.start();
            if (isNetworkAvailable()) {
                messageType = "AMEX";
                value = "extend";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification("Amber Timer Extended");
                }else {
                    Notification notification = getNotification(SetAmberActivity.this, "Amber Timer Extended");
                    scheduleNotification(notification, 2000);
                }
                if (fcmstatus.equalsIgnoreCase("0")) {
                    showBuilder(SetAmberActivity.this, "Request Failed", "Your data requests are restricted. Please contact Example Ltd");
                } else {
                    date = get_current_date();
                    time = get_current_time();
                    if(interval.equalsIgnoreCase("")){
                        try {
                            int hour = select_hours * 60;
                            interval = String.valueOf(select_min + hour);
                        }catch (NumberFormatException e){
                            e.printStackTrace();
                        }
                    }
                    signal_Send(date + time, imei, number, "AMEX", lat, lng, date + time, postype, status, interval, speed);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void sotpAmberTime() {
        try {
            preferences = OrbisRedAlert.getAppContext().getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE);
            if (preferences.getString("STATUS", "").equalsIgnoreCase("1")) {
                try {
                    counterClass = CounterClass.getInstance();
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (counterClass != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notification("Amber timer cancelled");
                    }
                    loopView_hour.setCurrentPosition(0);
                    loopView_mint.setCurrentPosition(0);
                    loopView_mint.setItems(list_min);
                    if (!preferences.getString("minambertimerminutes","").isEmpty()) {
                        loopView_mint.setInitPosition(Integer.valueOf(preferences.getString("minambertimerminutes", "")));
                    } else{
                        loopView_mint.setInitPosition(5);
                    }
                    loopView_hour.setItems(list_hour);
                    loopView_hour.setInitPosition(0);
                    stopRepeatingTask();
                    tv_count.setVisibility(View.INVISIBLE);
                    rl_timmer.setVisibility(View.VISIBLE);
                    rl_start.setEnabled(true);
                    rl_start.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                    rl_stop.setEnabled(false);
                    rl_stop.setBackground(getResources().getDrawable(R.drawable.ic_buttonbackground));
                    rl_extend.setEnabled(false);
                    rl_extend.setBackground(getResources().getDrawable(R.drawable.ic_buttonbackground));
                    SharedPreferences.Editor editorr = preferences.edit();
                    editorr.putString("amberRunning", "");
                    editorr.putString("amberTimerRunning", "0");
                    editorr.commit();
                    SetAmberActivity.this.stopRepeatingTask();
                    // Stops the widget update service, AmberIntentService and AmberService, then
                    // vibrates for one second.
                    Intent intentservices = new Intent(OrbisRedAlert.getAppContext(), UpdateWidgetService.class);
                    OrbisRedAlert.getAppContext().stopService(intentservices);
                    Intent intentservice = new Intent(OrbisRedAlert.getAppContext(), AmberIntentService.class);
                    OrbisRedAlert.getAppContext().stopService(intentservice);
                    final Intent intent_service = new Intent(OrbisRedAlert.getAppContext(), AmberService.class);
                    OrbisRedAlert.getAppContext().stopService(intent_service);
                    Vibrator vibe = (Vibrator) OrbisRedAlert.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibe.vibrate(1000);

                    try {
                        counterClass = CounterClass.getInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.removeCallbacksAndMessages(mHandlerTask);
                    handler.removeCallbacksAndMessages(null);
                    // The same editor applies the removals, then commits the stopped state and the
                    // zeroed selections.
                    SharedPreferences.Editor editor2 = preferences.edit();
                    editor2.remove("selectedHours");
                    editor2.remove("selectedMinutes");
                    editor2.remove("timerrunning");
                    editor2.remove("selectedMinutes");
                    editor2.remove("millisInFuture");
                    editor2.apply();
                    editor2.putString("timerrunning", "0");
                    editor2.putString("Triggerfrom", "AmberStop");
                    editor2.putInt("select_min_preferences", 0);
                    editor2.putInt("select_hours_preferences", 0);
                    editor2.commit();
                    // The counter is reset, cancelled, cleared and dropped only after the UI and
                    // preferences are updated.
                    CounterClass.setFormatedTime();
                    counterClass.cancel();
                    counterClass.clear();
                    counterClass = null;
                    date = get_current_date();
                    time = get_current_time();
                    // AMSP is sent with values read from preferences: an empty status, the
                    // interval taken from "minambertimerminutes", and no fcmstatus check.
                    signal_Send(date + time, preferences.getString("IMEI_NUMBER", ""), preferences.getString("number", ""), "AMSP", preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), date + time, "GPS", "", preferences.getString("minambertimerminutes", ""), "v1.2.0");
                }
            }else {
                Toast.makeText(OrbisRedAlert.getAppContext(), "Please Login First", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
