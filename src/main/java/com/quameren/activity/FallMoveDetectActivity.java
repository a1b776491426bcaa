/*
 * Lets the user switch fall detection on or off, pick its sensitivity, and arm a no-movement
 * countdown chosen on minute and second wheels. Arming in startTimer writes the choice to
 * preferences, starts AmberService and NoMovementService, and starts a SecondCounterClass
 * countdown. It also posts tickRunnable on the static fallHandler, which copies the formatted
 * remaining time into tvCount once a second. When that text reads 00:00:00, timeReset calls
 * showNotification, which sends a signal through sendMoveSignal (online, by SMS or into the local
 * database queue), then restarts the countdown and may place a phone call; stopCounter undoes the
 * arming. The public static fields outlive any one instance, so a recreated screen resumes the
 * countdown display from them and from preferences.
 */
package com.quameren.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationCompat;

import com.quameren.R;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.database.DatabaseHelper;
import com.quameren.interfaces.OnSipDialogShowService;
import com.quameren.model.AllSignalModel;
import com.quameren.model.SignalBeans;
import com.quameren.networking.FallHandler;
import com.quameren.networking.ServiceCall;
import com.quameren.networking.TriggerSignal;
import com.quameren.networking.WebRequest;
import com.quameren.notifications.SecondCounterClass;
import com.quameren.services.AmberService;
import com.quameren.services.FallDetectService;
import com.quameren.services.NoMovementService;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself with Session in onCreate as the OnSipDialogShowService, so showDialogView below
 * is the callback Session holds. Preferences, context and helpers such as md5, gpsCheck,
 * showBuilder and showToast come from the OrbisActivity superclass chain.
 */
public class FallMoveDetectActivity extends OrbisActivity implements OnSipDialogShowService {

    //WebRequest class
    WebRequest webRequest;
    /**
     * Receives, through createSignal, the AllSignalModel rows stored when a signal can't go out at
     * once.
     */
    private DatabaseHelper databaseHelper;
    /**
     * sFallMove arms and disarms the no-movement countdown; sFallDetect starts and stops
     * FallDetectService. Their checked-change listeners act only behind the isFallMovement and
     * isFallDetect gates.
     */
    SwitchCompat sFallMove, sFallDetect;

    /**
     * Filled from the stored position in sendMoveSignal and used in its offline messages.
     */
    String currentLat, currentLong;
    TextView tvFall, tvTime, tvMove, txtNoMove, tvCount;
    /**
     * Set true only by the switches' touch listeners and cleared by the matching checked-change
     * listener as it acts. A setChecked call made from code therefore fires the listener with the
     * gate false and changes nothing, which keeps the listeners from re-entering themselves.
     */
    public static boolean isFallDetect, isFallMovement;
    /**
     * Holds "Activated" or "Deactivated" after each user toggle of fall detection.
     */
    public static String fallDetected = "";
    /**
     * flag is 1 while fall detection is on and 0 while off; the fall-detect listener decides on
     * flag rather than on isChecked. lastTime holds the numeric time of the last MAND sent or
     * stored by sendMoveSignal, with 0 meaning none yet.
     */
    public static int flag = 0, lastTime = 0;
    /**
     * Both are set only in startTimer, to the same parsed HH:mm:ss instant; timeReset reads them
     * again to rebuild the countdown interval.
     */
    public static Date dateCurrent, dateDifference;
    /**
     * Static, so every instance of the screen shares it; tickRunnable is posted only on it.
     * Clearing all its callbacks also drops anything else queued there.
     */
    public static Handler fallHandler;
    /**
     * Once-a-second loop that mirrors the counter text into tvCount and fires timeReset on expiry.
     */
    Runnable tickRunnable;
    LoopView fallLoopViewMin, fallLoopViewSec;
    /**
     * Minutes and seconds of the countdown: set by the wheels, restored from "selectedminute" and
     * "selectedsecond", and zeroed whenever the countdown is disarmed. startTimer range-checks
     * only selectMin.
     */
    public static int selectMin, selectSec;
    /**
     * Holds the two wheels; visible while disarmed, hidden while tvCount shows the running
     * countdown.
     */
    LinearLayout rlTimer;
    /**
     * Latest signal request built by signal_Send; signalResponse keeps the body of its last
     * successful response.
     */
    Call<SignalBeans> signalResponseCall;
    SignalBeans signalResponse;
    /**
     * Read once in onCreate from "MoveDetection"; onResume stops the movement and amber services
     * only when it equals "1".
     */
    String moveDetectStatus;
    /**
     * Countdown started by startTimer and timeReset; stopCounter and timeReset cancel and null it
     * before any new one is built.
     */
    public static SecondCounterClass fallCounterClass;
    /**
     * Sensitivity choice; its position is stored, and position plus one is stored as the API
     * value.
     */
    Spinner sp_fall_status;
    Boolean isSelected_detect, isSelected_move;
    String date_time;
    SimpleDateFormat simpleDateFormat;
    Calendar calendar;
    String datetime;

    /**
     * Read once in onCreate. fcmStatus "0" suppresses the MAND in every path of sendMoveSignal and
     * the phone call in timeReset; TriggerSignal is still sent.
     */
    String fcmStatus = "";
    String fcmMessage = "";
    /**
     * The wheels take a new selection only while this is null.
     */
    Toast toast;
    Intent callIntent;
    /**
     * The SMS-sent receiver registered by sendSMS; onDestroy unregisters the one held here.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * SMS destination for offline signals, from "redalertsmsnumber", with a fixed fallback when
     * that is empty.
     */
    String phoneNumber = "";
    /**
     * Read from "falldetectenabled". When non-empty it must parse as an int, because onCreate
     * parses it without a guard. It also decides how initializeID sets up the spinner and whether
     * the stored choice restarts FallDetectService.
     */
    String settingFallDetectEnable = "";
    /**
     * Stored sensitivity as text; initializeID reads it as an int minus one for a spinner
     * position, so it must parse whenever settingFallDetectEnable is set.
     */
    String fallDetectSensitivity = "";

    String date;
    String msgSend = "";
    String msgCheck = "";
    /**
     * First field of every message string built here. msgCheck is the text passed to md5, and
     * msgSend is msgCheck with that digest appended as a final field.
     */
    String prt = "PRT";
    String checksum = "";
    String status = "";
    /**
     * Raw preference values read once in onCreate; moveDetect "0" means the countdown was left
     * armed.
     */
    String minuteMove = "";
    String secondMove = "";
    String moveDetect = "";
    String allowUser = "";
    String fallDetect = "";

    TelephonyManager tManager;
    private Session mSession;
    String time;

    /**
     * Fields of the signal message. lat and lng are assigned only in sendMoveSignal, from the
     * stored position.
     */
    String messageType;
    String imei;
    String postDateTime;
    String postType;
    String number;
    String speed;
    String lat, lng;
    String interval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fall_detect_screen);

        // Takes the FallHandler instance when the static handler is empty; a second check below
        // creates a plain Handler if it is still null.
        if(fallHandler==null){
            fallHandler = FallHandler.getSubFallInstance();
        }
        // A single space is what queueMandSignal and the SMS failure path compare against for "no
        // message status".
        DashboardActivity.messageStatus = " ";
        Utility.status_bar_color_change(this);

        webRequest = WebRequest.getSingleton(this);

        date = get_current_date();
        time = get_current_time();

        tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        datetime = date + time;

        imei = preferences.getString("IMEI_NUMBER", "");
        mSession = new Session(this);
        // Makes this screen the OnSipDialogShowService that Session calls back through
        // showDialogView.
        Session.setOnSipDialogShowService(this);

        number = preferences.getString("number", "");
        messageType = "FDA";

        databaseHelper = new DatabaseHelper(this);

        fcmStatus = preferences.getString("FCMSignalStatus", "");
        fcmMessage = preferences.getString("FCMSignalmessage", "");
        phoneNumber = preferences.getString("redalertsmsnumber", "");
        // An empty stored number falls back to a fixed one, so sendSMS always has a destination.
        if (phoneNumber.equalsIgnoreCase("")) {
            phoneNumber = "07700900123";
        }
        minuteMove = preferences.getString("selectedminute", "");
        secondMove = preferences.getString("selectedsecond", "");
        moveDetect = preferences.getString("moveChecked", "");
        allowUser = preferences.getString("allow_user", "");
        fallDetect = preferences.getString("fallDetected", "");
        settingFallDetectEnable = preferences.getString("falldetectenabled", "");
        fallDetectSensitivity = preferences.getString("falldetectedsensitivity", "");
        // This parse is not guarded. initializeID then sets flag from fallDetect on every path, so
        // this value lasts only until then.
        if (!settingFallDetectEnable.isEmpty()) {
            flag = Integer.parseInt(settingFallDetectEnable);
        }

        // A removed key reads as empty, so parseInt throws and the catch leaves selectMin and
        // selectSec at their previous static values. A failing minute parse also skips the seconds
        // parse.
        try {
            if (minuteMove != null) {
                selectMin = Integer.parseInt(minuteMove);
            }
            if (secondMove != null) {
                selectSec = Integer.parseInt(secondMove);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // interval starts empty and becomes the minute count when a MAND is built. speed holds the
        // same fixed text the MAND builders append literally, and postType is "GPS".
        interval = "";
        speed = "v1.2.0";
        postDateTime = date + time;
        if (postDateTime == null)
            postDateTime = date + time;
        postType = "GPS";

        // Builds the initial message from the fields as they stand here, joining them with commas:
        // twelve fields, then the digest as a thirteenth in msgSend. sendMoveSignal rebuilds
        // msgCheck and msgSend before any SMS uses them.
        msgCheck = prt + ',' + datetime + ',' + imei + ',' + number + ',' + messageType + ',' + lat
                + ',' + lng + ',' + postDateTime + ',' + postType + ',' + status + ',' + interval +
                ',' + speed;
        checksum = md5(msgCheck);
        msgSend = prt + ',' + datetime + ',' + imei + ',' + number + ',' + messageType + ',' + lat
                + ',' + lng + ',' + postDateTime + ',' + postType + ',' + status + ',' + interval +
                ',' + speed + ',' + checksum;

        moveDetectStatus = preferences.getString("MoveDetection", "");

        // Must run after the preference reads above, which it uses, and before the branch below,
        // which touches the views it binds.
        initializeID();

        // A throw leaves fallCounterClass as it was; the tick loop checks it for null.
        try {
            fallCounterClass = SecondCounterClass.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // new Handler() binds to the main looper here, since onCreate runs on the main thread.
        if(fallHandler==null){
            fallHandler = new Handler();
        }

        // Refreshes the countdown text every second and resets the timer when it reaches zero
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing is shown until the counter exists and has formatted text.
                    if (fallCounterClass != null && SecondCounterClass.getFFormatedTime() != null) {
                        tvCount.setText(SecondCounterClass.getFFormatedTime());
                        if (SecondCounterClass.getFFormatedTime().equalsIgnoreCase("00:00:00")) {
                            fallHandler.removeCallbacks(tickRunnable);
                            // The expiry is handled once: the next ticks wait for the restart.
                            SecondCounterClass.setFFormatedTime();
                            // Sends the signal at once and restarts the countdown two seconds
                            // later.
                            timeReset();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the expiry branch too, so the loop does not end by itself; the
                // removeCallbacks above drops only a tick that was already queued. Clearing the
                // handler in stopRepeatingTask and stopCounter is what ends it.
                fallHandler.postDelayed(this, 1000);
            }
        };

        // "0" is what startTimer stores when arming, so the countdown is still running. All queued
        // work is removed first and one loop is posted at once, so a single tickRunnable drives
        // tvCount.
        if (moveDetect.equalsIgnoreCase("0")) {
            tvMove.setText("ON");
            sFallMove.setChecked(true);
            txtNoMove.setTextColor(getResources().getColor(R.color.white));
            fallHandler.removeCallbacks(tickRunnable);
            fallHandler.removeCallbacksAndMessages(null);
            fallHandler.postDelayed(tickRunnable, 0);
            tvCount.setVisibility(View.VISIBLE);
            rlTimer.setVisibility(View.INVISIBLE);
        } else {
            tvMove.setText("OFF");
            sFallMove.setChecked(false);
            txtNoMove.setTextColor(getResources().getColor(R.color.light_grey_fall));
            tvCount.setVisibility(View.INVISIBLE);
            rlTimer.setVisibility(View.VISIBLE);
            selectMin = 0;
            selectSec = 0;

            SharedPreferences.Editor edit = preferences.edit();
            edit.remove("selectedminute");
            edit.remove("selectedsecond");
            edit.apply();

            SharedPreferences.Editor editor3 = preferences.edit();
            editor3.putString("MoveDetection", "Deactivated");
            editor3.putString("moveChecked", "1");
            // Putting null removes the key in SharedPreferences.
            editor3.putString("moveminutes", null);
            editor3.commit();
        }
    }

    /**
     * Called from tickRunnable when the countdown reaches zero. The signal and notification go out
     * at once; two seconds later the counter is rebuilt with the same length and started again,
     * then a call is placed unless fcmStatus is "0".
     */
    public void timeReset() {
        showNotification();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    fallCounterClass.cancel();
                    // Same arithmetic as startTimer, with the dates it stored, so the restarted
                    // countdown has the same length and interval as the first.
                    int convert_minutes_mili = selectMin * 60 * 1000;
                    int getSeconds = selectSec * 1000;
                    long diff = dateCurrent.getTime() - dateDifference.getTime();
                    int countDownInterval = (int) (selectMin + selectSec - diff);

                    // The old counter is cancelled and dropped before iinitInstance builds the
                    // next one.
                    if (fallCounterClass != null) {
                        fallCounterClass.cancel();
                        fallCounterClass = null;
                    }
                    fallHandler = FallHandler.getSubFallInstance();
                    fallCounterClass = SecondCounterClass.iinitInstance(convert_minutes_mili + getSeconds, countDownInterval);
                    fallCounterClass.start();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sits outside the try, so the call is placed even when the restart threw.
                if (!fcmStatus.equalsIgnoreCase("0")) {
                    callIntent = new Intent(Intent.ACTION_CALL);

                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.setData(Uri.parse("tel:" + URLEncoder.encode("01632960123")));
                    startActivity(callIntent);
                }
            }
        }, 2000);

    }

    /**
     * Binds views and wheels, sets both switches and the spinner from the preference fields read
     * in onCreate, and attaches all listeners. The fall-detect switch is set before its
     * checked-change listener is attached, so those initial setChecked calls trigger nothing.
     */
    private void initializeID() {
        txtNoMove = (TextView) findViewById(R.id.tv_no_move);
        rlTimer = (LinearLayout) findViewById(R.id.rl_timmer);
        tvCount = (TextView) findViewById(R.id.tv_count);

        sp_fall_status = (Spinner) findViewById(R.id.sp_fall_status);

        fallLoopViewMin = (LoopView) findViewById(R.id.fall_minloopView);
        fallLoopViewSec = (LoopView) findViewById(R.id.fall_loopViewsec);

        // The minute wheel holds 0 to 58 and the seconds wheel 0 to 59. An item's index equals its
        // value, so the listeners store the index directly.
        ArrayList<String> list_min = new ArrayList<String>();
        for (int j = 0; j < 59; j++) {
            list_min.add("" + j);
        }

        fallLoopViewMin.setCenterTextColor(getResources().getColor(R.color.white));
        fallLoopViewSec.setCenterTextColor(getResources().getColor(R.color.white));

        fallLoopViewMin.setDividerColor(getResources().getColor(R.color.white));
        fallLoopViewSec.setDividerColor(getResources().getColor(R.color.white));

        fallLoopViewMin.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index_min) {

                if (toast == null)
                    selectMin = index_min;
            }
        });
        fallLoopViewMin.setItems(list_min);
        // Both wheels start at 0, whatever selectMin and selectSec were restored to in onCreate.
        fallLoopViewMin.setInitPosition(0);

        ArrayList<String> list_sec = new ArrayList<String>();
        for (int j = 0; j < 60; j++) {
            list_sec.add("" + j);
        }

        fallLoopViewSec.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index_sec) {
                if (toast == null)
                    selectSec = index_sec;
            }
        });
        fallLoopViewSec.setItems(list_sec);
        fallLoopViewSec.setInitPosition(0);

        tvFall = (TextView) findViewById(R.id.tv_fall1);
        tvFall.setVisibility(View.VISIBLE);
        tvTime = (TextView) findViewById(R.id.tv_time);

        tvMove = (TextView) findViewById(R.id.tv_mov1);
        tvMove.setVisibility(View.VISIBLE);

        sFallMove = (SwitchCompat) findViewById(R.id.btn_fall_move);
        sFallDetect = (SwitchCompat) findViewById(R.id.btn_fallDetect);
        isSelected_detect = true;
        isSelected_move = true;

        // With a server setting present, the stored sensitivity picks the position: "3" selects
        // index 2. allowUser "1" lets the user change it; any other value locks it.
        if (!settingFallDetectEnable.isEmpty()) {
            final ArrayAdapter<CharSequence> simpleArrayAdapter1 = ArrayAdapter.createFromResource(this, R.array.array_fall_status, R.layout.spinner_item_fall);
            simpleArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            sp_fall_status.setAdapter(simpleArrayAdapter1);
            if (allowUser.equalsIgnoreCase("1")) {
                sp_fall_status.setSelection(Integer.parseInt(fallDetectSensitivity) - 1);
                sp_fall_status.setEnabled(true);
            } else {
                sp_fall_status.setSelection(Integer.parseInt(fallDetectSensitivity) - 1);
                sp_fall_status.setEnabled(false);
            }
        } else {
            final ArrayAdapter<CharSequence> simpleArrayAdapter = ArrayAdapter.createFromResource(this, R.array.array_fall_status, R.layout.spinner_item_fall);
            simpleArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            sp_fall_status.setAdapter(simpleArrayAdapter);
            sp_fall_status.setEnabled(true);
        }

        // Without a server setting, the stored choice decides, and FallDetectService is restarted
        // or stopped to match it.
        if (settingFallDetectEnable.equalsIgnoreCase("")) {
            if (fallDetect.equalsIgnoreCase("1")) {
                flag = 1;
                tvFall.setText("ON");
                sFallDetect.setChecked(true);
                sp_fall_status.setEnabled(true);
                sp_fall_status.setAlpha(1f);
                // Stopping before starting makes a running service start over instead of just
                // receiving another start.
                Intent intent = new Intent(FallMoveDetectActivity.this, FallDetectService.class);
                stopService(intent);
                startService(intent);
            } else {
                flag = 0;
                tvFall.setText("OFF");
                sFallDetect.setChecked(false);
                sp_fall_status.setEnabled(false);
                sp_fall_status.setAlpha(0.5f);
                Intent intent = new Intent(FallMoveDetectActivity.this, FallDetectService.class);
                stopService(intent);
            }

        } else {
            // With a server setting, only the switch, its text and the dimming follow the stored
            // choice; the service and the spinner's enabled state are left as they are.
            if (fallDetect.equalsIgnoreCase("1")) {
                flag = 1;
                tvFall.setText("ON");
                sFallDetect.setChecked(true);
                sp_fall_status.setAlpha(1f);
            } else {
                flag = 0;
                tvFall.setText("OFF");
                sFallDetect.setChecked(false);
                sp_fall_status.setAlpha(0.5f);

            }
        }

        // Runs before the checked change on each touch. It opens the gate only when GPS and
        // location are both on; otherwise it shows the matching prompt and clears clickable.
        // Returning false leaves the touch to the switch's own handling.
        sFallDetect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (Utility.checkGpsStatus(FallMoveDetectActivity.this)) {
                    if (!isLocationEnable()) {
                        checkLocationEnable(FallMoveDetectActivity.this);
                        sFallDetect.setClickable(false);
                    } else {
                        isFallDetect = true;
                        sFallDetect.setClickable(true);
                    }
                } else {
                    gpsCheck(FallMoveDetectActivity.this);
                    sFallDetect.setClickable(false);
                }
                return false;
            }
        });

        // With allowUser "0" no checked-change listener is attached here, so nothing reacts to the
        // fall-detect switch changing.
        if (!allowUser.equalsIgnoreCase("0")) {
            sFallDetect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (Utility.checkGpsStatus(FallMoveDetectActivity.this)) {
                        if (!isLocationEnable()) {
                            checkLocationEnable(FallMoveDetectActivity.this);
                        } else {
                            // The gate is consumed once, and the setChecked calls below re-enter
                            // this listener with it false. The new state follows flag, not
                            // isChecked: flag 1 turns detection off, anything else turns it on.
                            // Each side saves "FallDetection" and "fallDetected" with commit.
                            if (isFallDetect) {
                                isFallDetect = false;
                                if (flag == 1) {
                                    flag = 0;
                                    sFallDetect.setChecked(false);
                                    fallDetected = "Deactivated";
                                    sp_fall_status.setAlpha(0.5f);
                                    SharedPreferences.Editor editorr = preferences.edit();
                                    editorr.putString("FallDetection", "Deactivated");
                                    editorr.putString("fallDetected", "0");
                                    editorr.commit();
                                    Intent intentss = new Intent(FallMoveDetectActivity.this, FallDetectService.class);
                                    stopService(intentss);

                                    tvFall.setText("OFF");
                                    sp_fall_status.getSelectedView().setEnabled(false);
                                    sp_fall_status.setEnabled(false);

                                } else {
                                    flag = 1;
                                    sp_fall_status.setAlpha(1f);
                                    sFallDetect.setChecked(true);
                                    fallDetected = "Activated";
                                    SharedPreferences.Editor editorr = preferences.edit();
                                    editorr.putString("FallDetection", "Activated");
                                    editorr.putString("fallDetected", "1");
                                    editorr.commit();
                                    tvFall.setText("ON");
                                    Intent intent = new Intent(FallMoveDetectActivity.this, FallDetectService.class);
                                    stopService(intent);
                                    startService(intent);

                                    sp_fall_status.getSelectedView().setEnabled(true);
                                    sp_fall_status.setEnabled(true);
                                }
                            }
                        }
                    } else {
                        gpsCheck(FallMoveDetectActivity.this);
                    }
                }
            });
        }

        // Any touch opens the gate; GPS and location are checked later, in the checked-change
        // listener.
        sFallMove.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isFallMovement = true;
                return false;
            }
        });
        // With GPS or location off, the switch is forced back off. Otherwise, on a user touch,
        // non-null counter text counts as running and calls stopCounter, while null starts the
        // battery-exemption path that leads to startTimer.
        sFallMove.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (Utility.checkGpsStatus(FallMoveDetectActivity.this)) {
                    if (!isLocationEnable()) {
                        checkLocationEnable(FallMoveDetectActivity.this);
                        sFallMove.setChecked(false);
                        tvMove.setText("OFF");
                    } else {
                        if (isFallMovement) {
                            isFallMovement = false;
                            if (SecondCounterClass.getFFormatedTime() != null) {
                                stopCounter();
                            } else if (SecondCounterClass.getFFormatedTime() == null) {
                                disablePowerSaver();
                            }
                        }
                    }
                } else {
                    gpsCheck(FallMoveDetectActivity.this);
                    sFallMove.setChecked(false);
                    tvMove.setText("OFF");
                }
            }
        });

        // Attached only when allowUser is not "0"; the setSelection after it restores the last
        // stored position, default 2.
        if (!allowUser.equalsIgnoreCase("0")) {
            sp_fall_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the position three ways: position 2 writes spinnerSelection 2,
                    // falldetectedsensitivity "2" and FallDetectSenstivityApi "3".
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("spinnerSelection", position);
                    editor.putString("falldetectedsensitivity", String.valueOf(position));
                    editor.putString("FallDetectSenstivityApi", String.valueOf(position + 1));
                    editor.commit();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            sp_fall_status.setSelection(preferences.getInt("spinnerSelection", 2));
        }

    }

    /**
     * Clears every callback and message on the handler FallHandler returns, then clears that
     * instance and blanks the countdown text.
     */
    void stopRepeatingTask() {
        fallHandler = FallHandler.getSubFallInstance();
        fallHandler.removeCallbacksAndMessages(null);
        fallHandler.removeCallbacks(null);
        FallHandler.clearInstance();
        tvCount.setText(" ");

    }

    /**
     * Coordinates come from preferences, not from the lat and lng parameters. An empty
     * "currentLATTITUDE" counts as no fix. A non-empty eventStatus replaces status.
     */
    private void signal_Send(String datetime, String imei, String number, String msgtype,
                             String lat, String lng, String posdatatime, String postype,
                             String status, String interval, String speed) {
        // Double.valueOf throws NumberFormatException on non-numeric text; an empty value becomes
        // 0.0 and counts as no fix.
        double dailyLat;
        String latPos = preferences.getString("currentLATTITUDE", "");

        dailyLat = latPos.isEmpty() ? 0.0 : Double.valueOf(latPos);
        // gpsPosition "1" sends empty coordinates when there is a fix and GPS is on, and single
        // spaces otherwise. Any other gpsPosition sends the stored coordinates when there is a fix
        // and GPS is on, and single spaces otherwise. For example, gpsPosition "0", a stored
        // latitude of "51.5" and GPS on send the stored pair.
        if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
            if (dailyLat != 0.0 && Utility.checkGpsStatus(FallMoveDetectActivity.this)) {

                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    signalResponseCall = WebRequest.apiInterface.signal(datetime,
                            preferences.getString("IMEI_NUMBER", ""), number,
                            msgtype, "", "", posdatatime, postype,
                            status, interval, speed);
                } else {
                    signalResponseCall = WebRequest.apiInterface.signal(datetime,
                            preferences.getString("IMEI_NUMBER", ""), number,
                            msgtype, "", "", posdatatime, postype,
                            DashboardActivity.eventStatus, interval, speed);
                }
            } else {
                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    signalResponseCall = WebRequest.apiInterface.signal(datetime,
                            preferences.getString("IMEI_NUMBER", ""), number,
                            msgtype, " ", " ", posdatatime, postype,
                            status, interval, speed);
                } else {
                    signalResponseCall = WebRequest.apiInterface.signal(datetime,
                            preferences.getString("IMEI_NUMBER", ""), number,
                            msgtype, " ", " ", posdatatime, postype,
                            DashboardActivity.eventStatus, interval, speed);
                }
            }
        } else {
            if (dailyLat != 0.0 && Utility.checkGpsStatus(FallMoveDetectActivity.this)) {

                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    signalResponseCall = WebRequest.apiInterface.signal(datetime,
                            preferences.getString("IMEI_NUMBER", ""), number,
                            msgtype, preferences.getString("currentLATTITUDE", ""),
                            preferences.getString("currentLONGITUDE", ""), posdatatime, postype,
                            status, interval, speed);
                } else {
                    signalResponseCall = WebRequest.apiInterface.signal(datetime,
                            preferences.getString("IMEI_NUMBER", ""), number,
                            msgtype, preferences.getString("currentLATTITUDE", ""),
                            preferences.getString("currentLONGITUDE", ""), posdatatime, postype,
                            DashboardActivity.eventStatus, interval, speed);
                }
            } else {
                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    signalResponseCall = WebRequest.apiInterface.signal(datetime,
                            preferences.getString("IMEI_NUMBER", ""), number,
                            msgtype, " ", " ", posdatatime, postype,
                            status, interval, speed);
                } else {
                    signalResponseCall = WebRequest.apiInterface.signal(datetime,
                            preferences.getString("IMEI_NUMBER", ""), number,
                            msgtype, " ", " ", posdatatime, postype,
                            DashboardActivity.eventStatus, interval, speed);
                }
            }
        }
        // Enqueues the call asynchronously; this method returns before any response arrives.
        getSignalResponse(signalResponseCall);
    }

    /**
     * A successful body is kept in signalResponse. A failure stores the MAND in the offline
     * queue, like the SMS failures below.
     */
    private void getSignalResponse(Call<SignalBeans> signalResp) {
        signalResp.enqueue(new Callback<SignalBeans>() {
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                // A non-success HTTP response is neither kept nor queued; only onFailure queues.
                if (response.isSuccessful()) {
                    signalResponse = response.body();
                }
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
                queueMandSignal();
            }
        });
    }

    /** Stores a MAND, built from this screen's fields, in the offline queue. */
    private void queueMandSignal() {
        AllSignalModel allSignalModel = new AllSignalModel();
        allSignalModel.setSpeed(speed);
        allSignalModel.setImei(imei);
        allSignalModel.setInterval(interval);
        if (DashboardActivity.messageStatus.equalsIgnoreCase(" ")) {
            allSignalModel.setStatusType(" ");
        } else {
            allSignalModel.setStatusType(DashboardActivity.messageStatus);
        }

        allSignalModel.setPostType(postType);
        allSignalModel.setPostDateTime(date + time);
        // gpsPosition "1" blanks the coordinates with single spaces, matching what signal_Send
        // sends in that mode.
        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
            allSignalModel.setCurrentLng(lng);
            allSignalModel.setCurrentLat(lat);
        } else {
            allSignalModel.setCurrentLng(" ");
            allSignalModel.setCurrentLat(" ");
        }

        allSignalModel.setMessageType("MAND");

        allSignalModel.setNumber(number);
        // Date and time come from the inherited formatters, separately from the date and time
        // fields used for postDateTime.
        allSignalModel.setDate(getCurrentDate());
        allSignalModel.setTime(getCurrentTimeDB());
        databaseHelper.createSignal(allSignalModel);
    }

    /**
     * Sends one MAND for an expired countdown. TriggerSignal goes out first every time. Then,
     * unless fcmStatus is "0", the MAND goes online through signal_Send, by SMS when offline and
     * "sms" is "1", or into the database queue when offline otherwise. Both offline paths are
     * throttled by lastTime.
     */
    public void sendMoveSignal() {

        // commit stores "Triggerfrom" synchronously, before TriggerSignal is called.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Triggerfrom", "NoMovement");
        editor.commit();
        TriggerSignal.sendTriggerSignal(FallMoveDetectActivity.this, "", "");
        // The offline message and rows carry the stored position, as signal_Send does online.
        currentLat = lat = preferences.getString("currentLATTITUDE", "");
        currentLong = lng = preferences.getString("currentLONGITUDE", "");

        if (!isNetworkAvailable()) {
            if (!preferences.getString("sms", "").equalsIgnoreCase("1")) {

                datetime = date + time;
                date = get_current_date();
                time = get_current_time();
                // interval carries the chosen minutes: selectMin 10 sends "10".
                interval = String.valueOf(selectMin);
                // gpsPosition "1" replaces the coordinates with single spaces. With a stored
                // position of "51.5" and "-0.1", the sixth and seventh fields read 51.5 and -0.1.
                if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                    msgCheck = prt + ',' + date + time + ',' + imei + ',' + number + ',' + "MAND" + ',' + currentLat
                            + ',' + currentLong + ',' + date + time + ',' + postType + ',' + status + ',' + interval +
                            ',' + "v1.2.0";
                } else {
                    msgCheck = prt + ',' + date + time + ',' + imei + ',' + number + ',' + "MAND" + ',' + " "
                            + ',' + " " + ',' + date + time + ',' + postType + ',' + status + ',' + interval +
                            ',' + "v1.2.0";
                }
                // The checksum covers this message's own fields.
                msgSend = msgCheck + ',' + md5(msgCheck);

                if (!fcmStatus.equalsIgnoreCase("0")) {
                    // Skip if a signal was stored too recently
                    int diffrent = lastTime != 0 ? 450 : 1000;
                    // Throttles stored signals by the numeric value of time, which must parse as
                    // an int or this throws NumberFormatException. Before any signal, lastTime is
                    // 0 and the gap must exceed 1000. After that it must exceed 450. For example,
                    // once lastTime is 120000, the next store needs time above 120450. A time below
                    // lastTime is on a later day and passes.
                    if (Integer.parseInt(time) - lastTime > diffrent || Integer.parseInt(time) < lastTime) {
                        lastTime = Integer.parseInt(time);

                        queueMandSignal();
                    }
                }

            } else {

                datetime = date + time;
                date = get_current_date();
                time = get_current_time();
                interval = String.valueOf(selectMin);
                if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                    msgCheck = prt + ',' + date + time + ',' + imei + ',' + number + ',' + "MAND" + ',' + currentLat
                            + ',' + currentLong + ',' + date + time + ',' + postType + ',' + status + ',' + interval +
                            ',' + "v1.2.0";
                } else {
                    msgCheck = prt + ',' + date + time + ',' + imei + ',' + number + ',' + "MAND" + ',' + " "
                            + ',' + " " + ',' + date + time + ',' + postType + ',' + status + ',' + interval +
                            ',' + "v1.2.0";
                }
                // The checksum covers this message's own fields.
                msgSend = msgCheck + ',' + md5(msgCheck);

                if (!fcmStatus.equalsIgnoreCase("0")) {
                    // Same throttle as the queued path and the same lastTime, so an SMS and a
                    // queued row count against each other.
                    int diffrent = lastTime != 0 ? 450 : 1000;
                    if (Integer.parseInt(time) - lastTime > diffrent || Integer.parseInt(time) < lastTime) {
                        lastTime = Integer.parseInt(time);

                        sendSMS(phoneNumber, msgSend);
                    }
                }
            }
        } else {
            date = get_current_date();
            time = get_current_time();
            datetime = date + time;
            interval = String.valueOf(selectMin);

            if (!fcmStatus.equalsIgnoreCase("0")) {
                // Online sends are not throttled but still move lastTime, so a later offline
                // signal is measured from this one.
                lastTime = Integer.parseInt(time);

                signal_Send(date + time, imei, number, "MAND", currentLat, currentLong, date + time,
                        postType, status, interval, "v1.2.0");
                showToast("Signal Sent");
            }
        }

    }

    /**
     * Sends the message as one text SMS and registers receivers for the delivery and sent results.
     * Delivery only shows a toast; a sent result of generic failure, no service or radio off also
     * stores a MAND row, while null PDU only shows a toast.
     */
    private void sendSMS(String phoneNumber, String message) {
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // Both PendingIntents use request code 0 and no flags, so each action maps to the same
        // PendingIntent on every call.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), 0);

        //---when the SMS has been delivered---
        registerReceiver(new BroadcastReceiver() {
                             @Override
                             public void onReceive(Context arg0, Intent arg1) {
                                 switch (getResultCode()) {
                                     case Activity.RESULT_OK:
                                         Toast.makeText(getBaseContext(), "SMS delivered",
                                                 Toast.LENGTH_SHORT).show();
                                         break;
                                     case Activity.RESULT_CANCELED:
                                         Toast.makeText(getBaseContext(), "SMS not delivered",
                                                 Toast.LENGTH_SHORT).show();
                                         break;
                                 }
                             }
                         }, new IntentFilter(DELIVERED)
        );
        //---when the SMS has been sent---
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(getBaseContext(), "SMS sent",
                                Toast.LENGTH_SHORT).show();
                        break;
                    // Stores the row with messageStatus as its status and blanks the coordinates
                    // when gpsPosition is "1", as queueMandSignal does.
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(getBaseContext(), "Generic failure",
                                Toast.LENGTH_SHORT).show();
                        AllSignalModel allSignalModel = new AllSignalModel();
                        allSignalModel.setSpeed(speed);
                        allSignalModel.setImei(imei);
                        allSignalModel.setInterval(interval);
                        if (DashboardActivity.messageStatus.equalsIgnoreCase(" ")) {
                            allSignalModel.setStatusType(" ");
                        } else {
                            allSignalModel.setStatusType(DashboardActivity.messageStatus);
                        }

                        allSignalModel.setPostType(postType);
                        allSignalModel.setPostDateTime(date + time);
                        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                            allSignalModel.setCurrentLng(lng);
                            allSignalModel.setCurrentLat(lat);
                        } else {
                            allSignalModel.setCurrentLng(" ");
                            allSignalModel.setCurrentLat(" ");
                        }

                        allSignalModel.setMessageType("MAND");

                        allSignalModel.setNumber(number);
                        allSignalModel.setDate(getCurrentDate());
                        allSignalModel.setTime(getCurrentTimeDB());
                        databaseHelper.createSignal(allSignalModel);
                        break;
                    // Stores status rather than messageStatus; the coordinates follow gpsPosition
                    // as above.
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(getBaseContext(), "No service",
                                Toast.LENGTH_SHORT).show();
                        AllSignalModel allSignalModel1 = new AllSignalModel();
                        allSignalModel1.setSpeed(speed);
                        allSignalModel1.setImei(imei);
                        allSignalModel1.setInterval(interval);
                        allSignalModel1.setStatusType(status);

                        allSignalModel1.setPostType(postType);
                        allSignalModel1.setPostDateTime(date + time);
                        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                            allSignalModel1.setCurrentLng(lng);
                            allSignalModel1.setCurrentLat(lat);
                        } else {
                            allSignalModel1.setCurrentLng(" ");
                            allSignalModel1.setCurrentLat(" ");
                        }

                        allSignalModel1.setMessageType("MAND");

                        allSignalModel1.setNumber(number);
                        allSignalModel1.setDate(getCurrentDate());
                        allSignalModel1.setTime(getCurrentTimeDB());
                        databaseHelper.createSignal(allSignalModel1);
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(getBaseContext(), "Null PDU",
                                Toast.LENGTH_SHORT).show();
                        break;
                    // Stores status and the lat and lng fields whatever gpsPosition is.
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(getBaseContext(), "Radio off",
                                Toast.LENGTH_SHORT).show();

                        AllSignalModel allSignalModel2 = new AllSignalModel();
                        allSignalModel2.setSpeed(speed);
                        allSignalModel2.setImei(imei);
                        allSignalModel2.setInterval(interval);
                        allSignalModel2.setStatusType(status);

                        allSignalModel2.setPostType(postType);
                        allSignalModel2.setPostDateTime(date + time);
                        allSignalModel2.setCurrentLng(lng);
                        allSignalModel2.setCurrentLat(lat);

                        allSignalModel2.setMessageType("MAND");

                        allSignalModel2.setNumber(number);
                        allSignalModel2.setDate(getCurrentDate());
                        allSignalModel2.setTime(getCurrentTimeDB());
                        databaseHelper.createSignal(allSignalModel2);
                        break;
                }
            }
        };
        // The field is replaced on every call, so onDestroy unregisters the latest sent receiver.
        registerReceiver(broadcastReceiver, new IntentFilter(SENT));

        SmsManager sms = SmsManager.getDefault();
        // The results arrive as broadcasts through the two PendingIntents above.
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }

    /**
     * Each time the screen comes to the front, it stops the movement and amber services when
     * moveDetectStatus is "1", prompts for GPS and location if needed, and unregisters
     * ServiceCall's receiver from this context.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (moveDetectStatus.equalsIgnoreCase("1")) {
            Intent moveintent = new Intent(this, NoMovementService.class);
            stopService(moveintent);
            Intent intent_service = new Intent(getApplicationContext(), AmberService.class);
            stopService(intent_service);
        }
        gpsCheck(this);
        checkLocationEnable(this);
        try {
            // Throws when that receiver isn't registered with this context; the catch absorbs it.
            unregisterReceiver(ServiceCall.broadcastReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered, which is caught here.
            unregisterReceiver(broadcastReceiver);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the MAND first, so the signal goes out even if building the notification fails. From
     * Android O a channel is needed. It is created on every call with the same ID, and recreating
     * an existing channel doesn't change its sound, vibration or importance.
     */
    private void showNotification() {
        sendMoveSignal();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Tapping opens SetAmberActivity here and TabHostActivity on older versions.
            Intent intent1 = new Intent(this, SetAmberActivity.class);
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent1, 0);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Starts at once, then gives five 100 ms pulses, each followed by 500 ms off, 3000 ms
            // in all; -1 plays the pattern once.
            long[] pattern = {0, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500};
            vibrator.vibrate(pattern, -1);
            Notification.Builder notificationBuilder = new Notification.Builder(FallMoveDetectActivity.this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("Man down activated!")
                    .setContentText("Signal sent")
                    .setAutoCancel(true)
                    .setSound(alarmSound)
                    .setContentIntent(pi);

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "My Notifications",
                    NotificationManager.IMPORTANCE_MAX);

            // Configure the notification channel.
            notificationChannel.setSound(alarmSound, att);
            notificationChannel.setDescription("Signal sent");
            notificationChannel.enableLights(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.shouldShowLights();
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            // ID 1 here and 101 below, so each version replaces only its own earlier notification.
            notificationManager.notify(1/* notification id*/, notificationBuilder.build());
        } else {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mgr = (NotificationManager) getSystemService(ns);
            NotificationCompat.Builder note = new NotificationCompat.Builder(this);
            note.setContentTitle("No Move Detected");
            note.setContentText("Signal sent");
            note.setTicker("New Message Alert!");
            note.setAutoCancel(true);
            note.setDefaults(Notification.DEFAULT_ALL);
            note.setSmallIcon(R.drawable.app_icon);

            // create pending intent
            Intent i = new Intent(this, TabHostActivity.class);
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
            note.setContentIntent(pi);
            // display the notification
            mgr.notify(101, note.build());
        }
    }


    /**
     * Disarms the countdown. It stops NoMovementService, finishes and clears the counter, resets
     * the views, ends the tick loop, wipes the stored minute and second, writes the disarmed state
     * and stops AmberService.
     */
    public void stopCounter() {
        txtNoMove.setTextColor(getResources().getColor(R.color.rectangle_color));
        selectMin = 0;
        Intent moveintent = new Intent(this, NoMovementService.class);
        stopService(moveintent);

        try {
            fallCounterClass = SecondCounterClass.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onFinish runs before cancel, so whatever SecondCounterClass does on finish happens here
        // as well.
        fallCounterClass.onFinish();

        fallCounterClass.clear();
        // Resets the formatted text that sFallMove's listener tests for null when choosing between
        // stopping and starting.
        SecondCounterClass.setFFormatedTime();
        fallCounterClass.cancel();
        fallCounterClass = null;
        tvCount.setVisibility(View.INVISIBLE);
        rlTimer.setVisibility(View.VISIBLE);
        // Re-enters sFallMove's listener, which does nothing because that listener cleared
        // isFallMovement before calling stopCounter.
        sFallMove.setChecked(false);
        tvMove.setText("OFF");
        stopRepeatingTask();
        fallHandler.removeCallbacksAndMessages(null);
        fallHandler.removeCallbacks(null);
        fallLoopViewMin.setCurrentPosition(0);
        fallLoopViewSec.setCurrentPosition(0);

        // "falltimerrunning" is removed and then put again, so its final value is "0"; the null
        // put removes "moveminutes".
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("selectedminute");
        editor.remove("selectedsecond");
        editor.remove("falltimerrunning");
        editor.apply();

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("falltimerrunning", "0");
        edit.putString("MoveDetection", "Deactivated");
        edit.putString("moveChecked", "1");
        edit.putString("moveminutes", null);
        edit.commit();

        selectMin = 0;
        selectSec = 0;

        Intent intent_service = new Intent(getApplicationContext(), AmberService.class);
        stopService(intent_service);
    }

    /**
     * Arms the countdown only when selectMin lies between the stored minimum and maximum, 5 and 59
     * by default; seconds are not range-checked. Both bounds must parse as int. For example,
     * selectMin 3 with the defaults shows the "at least 5 minutes" error and unchecks the switch.
     */
    public void startTimer() {
        int convert_minutes_mili = selectMin * 60 * 1000;
        int minimumManDownTimer, maximumManDownTimer;

        if (preferences.getString("minmandowntimerminutes", "").isEmpty()) {
            minimumManDownTimer = 5;
        } else {
            minimumManDownTimer = Integer.parseInt(preferences.getString("minmandowntimerminutes", ""));
        }

        if (!preferences.getString("maxmandowntimerminutes", "").isEmpty()) {

            maximumManDownTimer = Integer.parseInt(preferences.getString("maxmandowntimerminutes", ""));
        } else {

            maximumManDownTimer = 59;
        }

        if (selectMin >= minimumManDownTimer && selectMin <= maximumManDownTimer) {
            sFallMove.setChecked(true);
            tvCount.setVisibility(View.VISIBLE);
            rlTimer.setVisibility(View.INVISIBLE);
            txtNoMove.setTextColor(getResources().getColor(R.color.white));

            // commit stores the armed state synchronously. onCreate reads moveChecked "0" as armed
            // and restores selectedminute and selectedsecond.
            SharedPreferences.Editor editorr = preferences.edit();
            editorr.putString("MoveDetection", "Activated");
            editorr.putString("moveChecked", "0");

            editorr.putString("selectedminute", String.valueOf(selectMin));
            editorr.putString("selectedsecond", String.valueOf(selectSec));
            editorr.putString("falltimerrunning", "1");
            editorr.putString("timerstatus", "active");
            editorr.commit();
            tvMove.setText("ON");
            // Counter length in ms: 10 min 15 s gives 600000 + 15000 = 615000.
            int getSeconds = selectSec * 1000;
            try {
                calendar = Calendar.getInstance();
                simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

                date_time = simpleDateFormat.format(calendar.getTime());
                dateCurrent = simpleDateFormat.parse(simpleDateFormat.format(calendar.getTime()));
                dateDifference = simpleDateFormat.parse(date_time);

                long diff = dateCurrent.getTime() - dateDifference.getTime();
                // date_time and the second format call come from the same calendar instant, so
                // diff is 0 and countDownInterval equals selectMin + selectSec. For example, 10
                // and 15 give 25.
                int countDownInterval = (int) (selectMin + selectSec - diff);

                Intent intent_service = new Intent(getApplicationContext(), AmberService.class);
                startService(intent_service);
                if(fallHandler==null){
                    fallHandler = FallHandler.getSubFallInstance();
                }
                fallCounterClass = SecondCounterClass.iinitInstance(convert_minutes_mili + getSeconds, countDownInterval);
                fallCounterClass.start();
                // The first tick comes after 64 ms, then one each second.
                fallHandler.postDelayed(tickRunnable, 64);
            } catch (Exception e) {
                e.printStackTrace();

            }
            // Sits outside the try, so NoMovementService starts even when the counter setup threw.
            Intent moveintent = new Intent(this, NoMovementService.class);
            startService(moveintent);
        } else {
            sFallMove.setChecked(false);
            txtNoMove.setTextColor(getResources().getColor(R.color.light_grey_fall));

            // A selectMin at or above the minimum can only have failed the maximum, so that
            // message is shown; otherwise the minimum one is.
            if (selectMin >= minimumManDownTimer) {
                showBuilder(this, "Error", "Please select maximum time " + String.valueOf(maximumManDownTimer) + " minutes");
            } else {
                showBuilder(this, "Error", "Please select at least " + String.valueOf(minimumManDownTimer) + " minutes");
            }

        }
    }

    // Asks to exempt the app from battery optimizations before starting the timer (not on Samsung devices)
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void disablePowerSaver() {
        // Asks for the exemption only when getDeviceName lacks the tested maker name and the app
        // isn't exempt yet; otherwise the timer starts at once. Request code 1 is what
        // onActivityResult checks. Exceptions are swallowed, so a throw here arms nothing.
        try {
            if (!getDeviceName().contains("Samsung")) {
                PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
                boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());

                if (!isIgnoringBatteryOptimizations) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1);
                } else {
                    startTimer();
                }
            } else {
                startTimer();
            }

        } catch (Exception e) {

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Starts the timer only if the exemption was granted; declining leaves the countdown
        // unarmed.
        if (requestCode == 1) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());
            if (isIgnoringBatteryOptimizations) {
                startTimer();

            }
        }
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Returns the model alone when it already starts with the manufacturer, ignoring case:
        // "acme" with "Acme X1" gives "Acme X1", and "acme" with "X1" also gives "Acme X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        // Null or empty gives an empty result, and only the first character changes: "acme"
        // becomes "Acme", while "ACME" stays as it is.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @Override
    public void showDialogView() {
        // In the background, it brings up the named package and stores "SIPDIALOG" as "1"; in the
        // front, it shows the dialog at once.
        if (isAppIsInBackground(this)) {
            String packageName = "com.orbisalertNew";

            launchApp(packageName, this);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SIPDIALOG", "1");
            editor.commit();
        } else {
            showDialogForSip(this);
        }

    }

}
