/*
 * Shows the user's stored profile and device configuration as mostly read-only labels and
 * switches, and handles logout. onCreate reads values from the shared preferences into fields,
 * calls intialize_ID to bind views and fill labels, and only then sets switch states, because the
 * switches are null until they are bound. The SOS value also decides whether SOSService is started
 * or stopped. Logout runs logout, then getSignOutResponse: on a success status it stops timers,
 * signals, services and alarms, clears settings keys and opens LoginActivity. Session calls back
 * into logOutListener and showDialogView.
 */
package com.quameren.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.quameren.R;
import com.quameren.Util.CounterClass;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.interfaces.OnLogOutListener;
import com.quameren.interfaces.OnSipDialogShowService;
import com.quameren.model.LogoutModel;
import com.quameren.networking.FallHandler;
import com.quameren.networking.MainTimerHandler;
import com.quameren.networking.PwonSignal;
import com.quameren.networking.TriggerSignal;
import com.quameren.networking.WebRequest;
import com.quameren.notifications.FallDetectCounter;
import com.quameren.notifications.SecondCounterClass;
import com.quameren.services.FallDetectService;
import com.quameren.services.NoMovementService;
import com.quameren.services.SOSService;
import com.quameren.services.UpdateCoordinatesFusedApiService;
import com.quameren.services.UpdateLocationIntentService;

import java.lang.reflect.Method;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Registers with Session for both SIP dialog and logout callbacks, and is its own click listener
 * for the footer links, the logout text and the back icon.
 */
public class SettingActivity extends OrbisActivity implements View.OnClickListener, OnSipDialogShowService, OnLogOutListener {

    /**
     * These fields are static, so their values outlive this activity instance and any class in the
     * package can read them. SOSDetected and sipCall are set here to "Activated" or "Deactivated".
     */
    public static String SOSDetected = "";
    public static String calDetected = "";
    public static String ripAlarm = "";
    public static String fingerPrint = "";
    public static String sipCall = "";
    /**
     * The isTouched flags are set by touch listeners so a checked-change listener can tell a
     * finger toggle from a programmatic setChecked call. Only isTouchedSip is read in this class.
     */
    public static boolean isTouchedPairAlarm = false;
    public static boolean isTouchedCalendar = false;
    public static boolean isTouchedFingerPrint = false;
    public static boolean isTouchedSip = false;
    public static boolean isTouchedTriggerSos = false;
    public static int flagCal = 0;
    public static int flagAlarm = 0;
    public static int flagFinger = 0;
    public static int flagSip = 0;

    ImageView iv_back_setting;
    private EditText etTimer;
    TextView tv_logout;
    private TextView tv_detail;
    private SwitchCompat btnRipAlarm;
    private SwitchCompat btnSip;
    private SwitchCompat btnCal;
    private SwitchCompat btnFinger;
    private SwitchCompat btn_SOS;
    TextView tv_terms;
    TextView tv_privacy;
    private TextView tv_contact_detail;
    TextView tv_esclation, tv_device_pair;
    TextView et_name;
    TextView et_address;
    TextView et_email;
    TextView et_contactno;
    TextView tv_version;
    private TextView txtCoordinateRefreshRate, txtGpsPosition, txtEscalation;
    TextView tv_sentivitytext;
    TextView txtTriggerSos;
    TextView txtOfflineLog, txtCal, txtRipAlarm, txtFingerPrint, txtSIP;
    private TextView txtGpsPositioningCriteria;
    private TextView txtMinManDownTimer, txtMaxManDownTimer, txtAmberTimerPreAlert, txtMinAmberTimer, txtMaxAmberTimer;

    String SOSDetect = "";
    String cityName = "";
    String UserName = "";
    String useremail;
    String email = "";
    /**
     * Each holds either "Activated" or "Deactivated" after onCreate, except isSipCall, which is
     * the raw stored SIPCALL string and may be empty.
     */
    private String isCalActivate, isRipAlarm, isFingerPrint, isSipCall;

    Spinner sp_press_status, spinnerGps;
    private RelativeLayout rlButtonPressLevel;
    private Session mSession;

    private Call<LogoutModel> signOutResponse;

    /**
     * Mirrors the SOS switch state chosen in onCreate: 1 when on, 0 when off.
     */
    private int flag = 0;

    /**
     * timerrunning and falltimerRunning are read once in onCreate. Logout decides which timers to
     * stop from these snapshots rather than re-reading preferences.
     */
    private String fullname = "", emailadd = "", pronumber = "", address = "", timerrunning = "", falltimerRunning = "";
    CounterClass counterClass;
    FallDetectCounter fallCounter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_screen);
        // Keeps the soft keyboard closed on entry, even though the layout contains the etTimer
        // EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Utility.status_bar_color_change(this);
        // This Session instance receives the SIP dialog callback. A second instance created below
        // is registered for logout.
        this.mSession = new Session(this);
        mSession.setOnSipDialogShowService(this);

        address = preferences.getString("address_one", "");
        email = preferences.getString("email", "");
        useremail = preferences.getString("useremail", "");
        emailadd = preferences.getString("emailaddress", "");
        pronumber = preferences.getString("number", "");
        cityName = preferences.getString("City", "");
        UserName = preferences.getString("Name", "");
        SOSDetect = preferences.getString("SOSDetected", "");
        timerrunning = preferences.getString("timerrunning", "");
        falltimerRunning = preferences.getString("falltimerrunning", "");

        // Only a stored "0" (any case) means deactivated. A missing key returns "", which counts
        // as "Activated", so the calendar switch starts checked on a fresh install.
        if (preferences.getString("CalDetected", "").equalsIgnoreCase("0")) {
            isCalActivate = "Deactivated";

        } else {
            isCalActivate = "Activated";
        }

        if (preferences.getString("ripalarm", "").equalsIgnoreCase("0")) {
            isRipAlarm = "Deactivated";
        } else {
            isRipAlarm = "Activated";

        }
        if (preferences.getString("FingerPrint", "").equalsIgnoreCase("0")) {
            isFingerPrint = "Deactivated";

        } else {
            isFingerPrint = "Activated";

        }
        // Used as stored. A missing key gives "", which falls to the OFF branch further down.
        isSipCall = preferences.getString("SIPCALL", "");

        this.mSession = new Session(this);
        mSession.setOnLogOutListener(this);
        // Must run before the switch code below, which dereferences btn_SOS, btnCal, txtTriggerSos
        // and the other views this call assigns.
        intialize_ID();
        // SOS has three cases. "1" shows ON and starts SOSService. "0" shows OFF, disables the
        // level spinner and stops the service. Any other value, including a missing key, is
        // treated as ON and written back as "1", so the next launch takes the first branch.
        if (SOSDetect.equalsIgnoreCase("1")) {
            flag = 1;
            btn_SOS.setChecked(true);
            tv_sentivitytext.setTextColor(getResources().getColor(R.color.white));
            sp_press_status.setEnabled(true);
            sp_press_status.setAlpha(.5f);
            txtTriggerSos.setText("ON");
            txtTriggerSos.setTextColor(getResources().getColor(R.color.white));
            sp_press_status.setAlpha(.5f);

            // startService is called on every entry with SOS on, not just on the first.
            Intent intentss = new Intent(SettingActivity.this, SOSService.class);
            startService(intentss);
        } else if (SOSDetect.equalsIgnoreCase("0")) {
            flag = 0;
            btn_SOS.setChecked(false);
            sp_press_status.setEnabled(false);
            sp_press_status.setAlpha(.5f);
            txtTriggerSos.setText("OFF");
            txtTriggerSos.setTextColor(getResources().getColor(R.color.disabless));
            tv_sentivitytext.setTextColor(getResources().getColor(R.color.rectangle_color));


            Intent intent = new Intent(SettingActivity.this, SOSService.class);
            stopService(intent);
        } else {
            flag = 1;
            btn_SOS.setChecked(true);
            txtTriggerSos.setText("ON");
            txtTriggerSos.setTextColor(getResources().getColor(R.color.white));

            Intent intentss = new Intent(SettingActivity.this, SOSService.class);
            startService(intentss);

            SOSDetected = "Activated";

            // commit writes synchronously, so the corrected value is on disk before the rest of
            // onCreate runs.
            SharedPreferences.Editor editorr = preferences.edit();
            editorr.putString("SOSDetection", "Activated");
            editorr.putString("SOSDetected", "1");
            editorr.commit();

        }

        // The calendar, pairing alarm and fingerprint labels keep the disabless colour in every
        // branch. Only the SOS and SIP labels switch to white when on.
        if (isCalActivate.equalsIgnoreCase("Activated")) {
            btnCal.setChecked(true);
            txtCal.setText("ON");
            txtCal.setTextColor(getResources().getColor(R.color.disabless));

        } else if (isCalActivate.equalsIgnoreCase("Deactivated")) {
            btnCal.setChecked(false);
            txtCal.setText("OFF");

            txtCal.setTextColor(getResources().getColor(R.color.disabless));


        } else {
            btnCal.setChecked(true);
            txtCal.setText("ON");
            txtCal.setTextColor(getResources().getColor(R.color.disabless));

        }

        // The stored "ripalarm" value was already reduced to Activated or Deactivated above. The
        // switch reflects that value; this screen never writes it.
        if (isRipAlarm.equalsIgnoreCase("Activated")) {
            btnRipAlarm.setChecked(true);
            txtRipAlarm.setText("ON");
            txtRipAlarm.setTextColor(getResources().getColor(R.color.disabless));

        } else if (isRipAlarm.equalsIgnoreCase("Deactivated")) {
            btnRipAlarm.setChecked(false);
            txtRipAlarm.setText("OFF");
            txtRipAlarm.setTextColor(getResources().getColor(R.color.disabless));

        } else {
            btnRipAlarm.setChecked(false);
            txtRipAlarm.setText("OFF");
            txtRipAlarm.setTextColor(getResources().getColor(R.color.disabless));

        }
        // The SIP switch is set programmatically here. Because intialize_ID has just reset
        // isTouchedSip to false, the checked-change listener ignores these calls and nothing is
        // written back.
        if (isSipCall.equalsIgnoreCase("Activated")) {
            btnSip.setChecked(true);
            txtSIP.setText("ON");
            txtSIP.setTextColor(getResources().getColor(R.color.disabless));

        } else if (isSipCall.equalsIgnoreCase("Deactivated")) {
            btnSip.setChecked(false);
            txtSIP.setText("OFF");
            txtSIP.setTextColor(getResources().getColor(R.color.disabless));

        } else {
            btnSip.setChecked(false);
            txtSIP.setText("OFF");
            txtSIP.setTextColor(getResources().getColor(R.color.disabless));

        }
        // Same display rule as the pairing alarm: anything other than "Activated" leaves the
        // fingerprint switch unchecked and labelled OFF.
        if (isFingerPrint.equalsIgnoreCase("Activated")) {
            btnFinger.setChecked(true);
            txtFingerPrint.setText("ON");
            txtFingerPrint.setTextColor(getResources().getColor(R.color.disabless));

        } else if (isFingerPrint.equalsIgnoreCase("Deactivated")) {
            btnFinger.setChecked(false);
            txtFingerPrint.setText("OFF");
            txtFingerPrint.setTextColor(getResources().getColor(R.color.disabless));

        } else {
            btnFinger.setChecked(false);
            txtFingerPrint.setText("OFF");
            txtFingerPrint.setTextColor(getResources().getColor(R.color.disabless));

        }


    }

    /**
     * Calls UserManager's getUserHandle by reflection on the system user service. Any exception,
     * such as a missing method or a failed cast, makes the method return false instead of
     * throwing.
     */
    public boolean isCurrentUserOwner(Context context) {
        try {
            Method getUserHandle = UserManager.class.getMethod("getUserHandle");
            int userHandle = (Integer) getUserHandle.invoke(context.getSystemService(USER_SERVICE));
            return userHandle == 0; // the owner is user handle 0
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Binds every view, sets up the press-level spinner and the switch listeners, and fills the
     * labels from preferences. It also resets isTouchedSip, which onCreate depends on.
     */
    private void intialize_ID() {
        txtEscalation = (TextView) findViewById(R.id.txtEscalation);
        txtMinManDownTimer = (TextView) findViewById(R.id.txtMinManDownTimer);
        txtMaxManDownTimer = (TextView) findViewById(R.id.txtMaxManDownTimer);
        txtAmberTimerPreAlert = (TextView) findViewById(R.id.txtAmberTimerPreAlert);
        txtMinAmberTimer = (TextView) findViewById(R.id.txtMinAmberTimer);
        txtMaxAmberTimer = (TextView) findViewById(R.id.txtMaxAmberTimer);
        txtGpsPositioningCriteria = (TextView) findViewById(R.id.txtGpsPositioningCriteria);
        txtGpsPosition = (TextView) findViewById(R.id.txtGpsPosition);
        txtCoordinateRefreshRate = (TextView) findViewById(R.id.txtCoordinateRefreshRate);
        tv_contact_detail = (TextView) findViewById(R.id.tv_contact_detail);
        tv_detail = (TextView) findViewById(R.id.tv_detail);
        etTimer = (EditText) findViewById(R.id.etTimer);
        txtRipAlarm = (TextView) findViewById(R.id.txtRipAlarm);
        txtTriggerSos = (TextView) findViewById(R.id.txtTriggerSos);
        txtCal = (TextView) findViewById(R.id.txtCal);
        txtSIP = (TextView) findViewById(R.id.txtSIP);
        txtFingerPrint = (TextView) findViewById(R.id.txtFingerPrint);
        rlButtonPressLevel = (RelativeLayout) findViewById(R.id.rl_press);
        tv_sentivitytext = (TextView) findViewById(R.id.tv_sentivitytext);
        sp_press_status = (Spinner) findViewById(R.id.sp_press_status);
        btnSip = (SwitchCompat) findViewById(R.id.btn_sip);
        spinnerGps = (Spinner) findViewById(R.id.sp_gps);
        // The spinner entries come from array_press_status. The stored press level is used as a
        // position in this array.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.array_press_status, R.layout.spinner_item_fall);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_press_status.setAdapter(adapter);
        tv_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        tv_contact_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Any selection disables the spinner again, so the press level stays display-only on this
        // screen.
        sp_press_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                sp_press_status.setEnabled(false);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The key holds an index into array_press_status; logout removes it, and a missing key
        // selects the first entry.
        sp_press_status.setSelection(Integer.parseInt(preferences.getString("pressdetectedlevel", "0")));
        // The spinner is always drawn half transparent here, whatever SOS state onCreate applies
        // afterwards.
        sp_press_status.setAlpha(.5f);
        btnRipAlarm = (SwitchCompat) findViewById(R.id.btn_rip_alarm);
        et_name = (TextView) findViewById(R.id.et_name);

        txtOfflineLog = (TextView) findViewById(R.id.tv_offline_log);
        et_address = (TextView) findViewById(R.id.et_address);
        et_email = (TextView) findViewById(R.id.et_email);
        et_contactno = (TextView) findViewById(R.id.et_contactno);
        btn_SOS = (SwitchCompat) findViewById(R.id.btn_SOS);
        // Opens the offline log screen on top of this one without finishing it, so Back returns
        // here.
        txtOfflineLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingActivity.this, LogDetailActivity.class);
                startActivity(i);
            }
        });
        btnCal = (SwitchCompat) findViewById(R.id.btn_cal);
        btnFinger = (SwitchCompat) findViewById(R.id.btn_finger);
        // Cleared before onCreate calls btnSip.setChecked, so that programmatic change is not
        // taken as a user toggle.
        isTouchedSip = false;

        // Each label joins two stored strings with fixed units. For example, "2" and "30" give "2
        // Minutes 30 Seconds"; missing keys give " Minutes  Seconds".
        txtMinManDownTimer.setText(preferences.getString("minmandowntimerminutes", "") + " Minutes " + preferences.getString("minmandowntimerseconds", "") + " Seconds");
        txtMaxManDownTimer.setText(preferences.getString("maxmandowntimerminutes", "") + " Minutes " + preferences.getString("maxmandowntimerseconds", "") + " Seconds");
        txtAmberTimerPreAlert.setText(preferences.getString("AmberTimerPreAlertMinutes", "") + " Minutes " + preferences.getString("AmberTimerPreAlertSecond", "") + " Seconds");
        txtMinAmberTimer.setText(preferences.getString("minambertimerhours", "") + " Hours " + preferences.getString("minambertimerminutes", "") + " Minute");
        txtMaxAmberTimer.setText(preferences.getString("maxambertimerhours", "") + " Hours " + preferences.getString("maxambertimerminutes", "") + " Minute");

        // Maps the stored code: "1" is Alarm Activation Only, "2" is All Signals But No Timer, "3"
        // is All Signals And Timer. Anything else, including a missing key, shows Activity Based
        // Locations.
        if (preferences.getString("gpsposcriteria", "").equalsIgnoreCase("1")) {
            txtGpsPositioningCriteria.setText("Alarm Activation Only");
        } else if (preferences.getString("gpsposcriteria", "").equalsIgnoreCase("2")) {
            txtGpsPositioningCriteria.setText("All Signals But No Timer");
        } else if (preferences.getString("gpsposcriteria", "").equalsIgnoreCase("3")) {
            txtGpsPositioningCriteria.setText("All Signals And Timer");
        } else {
            txtGpsPositioningCriteria.setText("Activity Based Locations");
        }


        // Only "0" shows Restricted. Every other value, including a missing key, shows Allowed.
        if (preferences.getString("escalation_status", "").equalsIgnoreCase("0")) {
            txtEscalation.setText("Restricted");
        } else {
            txtEscalation.setText("Allowed");
        }

        // Stored numbers are shown with fixed units: "5" and "30" give "5 Minutes" and "30 Sec".
        txtGpsPosition.setText(preferences.getString("gpsFrequencyUpdateTime", "") + " Minutes");
        txtCoordinateRefreshRate.setText(preferences.getString("coordinatesRefreshTime", "") + " Sec");

        // Returning false lets the switch still handle the touch and toggle. The flag only marks
        // the next checked change as user-driven.
        btnSip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouchedSip = true;

                return false;
            }
        });

        // Reacts only after a touch and clears the flag first, so one touch persists one change.
        // The state is written twice: "SIPCALL" as Activated/Deactivated, which onCreate reads
        // back, and "SipCall" as "1"/"0".
        btnSip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isTouchedSip) {

                    isTouchedSip = false;
                    if (b) {
                        btnSip.setChecked(true);
                        flagSip = 1;
                        sipCall = "Activated";
                        txtSIP.setText("ON");
                        txtSIP.setTextColor(getResources().getColor(R.color.white));

                        // commit is synchronous, so the new SIP state is on disk before the
                        // listener returns.
                        SharedPreferences.Editor editorr = preferences.edit();
                        editorr.putString("SIPCALL", "Activated");
                        editorr.putString("SipCall", "1");
                        editorr.commit();

                    } else {
                        btnSip.setChecked(false);
                        sipCall = "Deactivated";
                        txtSIP.setText("OFF");

                        txtSIP.setTextColor(getResources().getColor(R.color.disabless));

                        SharedPreferences.Editor editorr = preferences.edit();
                        editorr.putString("SIPCALL", "Deactivated");
                        editorr.putString("SipCall", "0");
                        editorr.commit();
                    }
                }
            }
        });

        // Each of these touch listeners sets its static touched flag, makes the switch
        // non-clickable and shows a toast that the setting is fixed. Each returns false, so the
        // touch is not consumed here.
        btnFinger.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouchedFingerPrint = true;
                btnFinger.setClickable(false);
                Toast.makeText(SettingActivity.this, "This setting cannot be changed.", Toast.LENGTH_SHORT).show();
                return false;

            }
        });

        btnCal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouchedCalendar = true;
                btnCal.setClickable(false);
                Toast.makeText(SettingActivity.this, "This setting cannot be changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        btnRipAlarm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouchedPairAlarm = true;
                btnRipAlarm.setClickable(false);
                Toast.makeText(SettingActivity.this, "This setting cannot be changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        btn_SOS.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouchedTriggerSos = true;
                btn_SOS.setClickable(false);
                Toast.makeText(SettingActivity.this, "This setting cannot be changed.", Toast.LENGTH_SHORT).show();
                return false;

            }
        });

        // Shows the profile fields read in onCreate. The name, address, email and number keys are
        // not among those logout removes.
        try {
            et_name.setText(UserName);
            et_address.setText(address);
            et_email.setText(useremail);
            et_contactno.setText(pronumber);
        } catch (Exception e) {
            e.printStackTrace();
        }


        tv_terms = (TextView) findViewById(R.id.tv_terms);
        tv_privacy = (TextView) findViewById(R.id.tv_privacy);
        tv_logout = (TextView) findViewById(R.id.tv_logout);
        tv_esclation = (TextView) findViewById(R.id.tv_esclation);
        tv_device_pair = (TextView) findViewById(R.id.tv_device_pair);

        tv_esclation.setOnClickListener(this);
        tv_logout.setOnClickListener(this);
        tv_device_pair.setOnClickListener(this);
        tv_version = (TextView) findViewById(R.id.tv_version);
        try {
            // The version text is a fixed string; it is not read from the installed package.
            tv_version.setText("Version: v" + "1.2.0");
        } catch (Exception e) {
            e.printStackTrace();
        }


        tv_terms.setOnClickListener(this);
        tv_privacy.setOnClickListener(this);


        iv_back_setting = (ImageView) findViewById(R.id.iv_back_setting);
        iv_back_setting.setOnClickListener(this);


        // Listeners and profile text are assigned a second time. Setting the same listener or text
        // again leaves the screen unchanged.
        tv_terms.setOnClickListener(this);
        tv_privacy.setOnClickListener(this);
        if (UserName != null) {
            et_name.setText(UserName);
        }
        if (address != null) {
            et_address.setText(address);
        }
        if (useremail != null) {
            et_email.setText(useremail);
        }
        if (pronumber != null) {
            et_contactno.setText(pronumber);
        }
    }


    //method to call alarm to run the service after every defined time interval
    private void resetAlarm() {
        // The interval is PUD_TIMER minutes times 60000 ms. For example, "10" gives 600000 ms; an
        // empty, missing or "0" value gives 15 minutes, or 900000 ms. A non-numeric value would
        // throw NumberFormatException from Integer.valueOf.
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent1 = new Intent(this, UpdateLocationIntentService.class);
        // Request code 0 with no flags matches the PendingIntent that logout builds for
        // UpdateLocationIntentService, so logout can cancel this alarm.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent1, 0);
        int interval;
        if (preferences.getString("PUD_TIMER", "") != null && !preferences.getString("PUD_TIMER", "").isEmpty() && !preferences.getString("PUD_TIMER", "").equalsIgnoreCase("0")) {
            interval = Integer.valueOf(preferences.getString("PUD_TIMER", "")) * 60000;

        } else {
            interval = 15 * 60000;
        }

        // The alarm fires once. Below KitKat set is already exact. From KitKat up to Marshmallow
        // setExact is needed for exact timing, and from Marshmallow setExactAndAllowWhileIdle also
        // lets it fire while the device is idle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + interval, alarmIntent);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + interval, alarmIntent);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + interval, alarmIntent);

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        DashboardActivity.onbackPressForFingerPrint = true;
        Intent intent = new Intent(this, TabHostActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

        finish();
    }

    @Override
    public void onClick(View view) {


        // Dispatches on the clicked view's id. Terms and privacy open the URL in an external
        // viewer, and device pairing replaces this screen with the pairing activity.
        switch (view.getId()) {

            case R.id.tv_logout:
                // The argument is passed through to logout, which builds its request from the
                // stored number alone.
                String ref = "ref";

                logout(ref);

                break;
            case R.id.iv_back_setting:

                // Sets the static dashboard flag before TabHostActivity is brought forward, so the
                // flag is already set when it resumes.
                DashboardActivity.onbackPressForFingerPrint = true;
                Intent intent = new Intent(this, TabHostActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

                finish();
                break;
            case R.id.tv_terms:

                String url = "http://portal.example/android/hs2/terms/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            case R.id.tv_privacy:

                String privacyurl = "http://portal.example/android/hs2/privacy/";
                Intent ii = new Intent(Intent.ACTION_VIEW);
                ii.setData(Uri.parse(privacyurl));
                startActivity(ii);
                break;
            case R.id.tv_device_pair:
                // CLEAR_TOP plus finish() means Back from pairing does not return to this settings
                // screen.
                Intent intentd = new Intent(this, TordaLioPaireBluetoothActivity.class);
                intentd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentd);
                finish();


                break;
        }
    }

    @Override
    protected void onResume() {
        // Location checks from the base activity run on every resume, not only on first creation,
        // so a change made in system settings is picked up on return.
        super.onResume();
        gpsCheck(this);
        checkLocationEnable(this);
    }

    //Process signout from the portal and going to redirected on the login screen
    private void logout(String ref) {
        // The request carries the stored phone number, the same value shown in the contact field.
        signOutResponse = WebRequest.apiInterface.logoutUser(preferences.getString("number", ""));
        getSignOutResponse(signOutResponse);
    }

    /**
     * Shows a progress dialog, then sends the call asynchronously. Retrofit on Android delivers
     * onResponse and onFailure on the main thread, so the UI and service calls inside are made
     * there.
     */
    private void getSignOutResponse(Call<LogoutModel> logoutCall) {
        showProgressDialog(this, "Please wait...");
        logoutCall.enqueue(new retrofit2.Callback<LogoutModel>() {

            @Override
            public void onResponse(Call<LogoutModel> call, Response<LogoutModel> response) {
                if (response.isSuccessful()) {
                    LogoutModel model = response.body();
                    String status = response.body().getStatus();
                    String msg = response.body().getMessage();
                    // A status of "1" in the body means the server accepted the logout. Any other
                    // status, or an unsuccessful HTTP response, only dismisses the dialog and
                    // leaves the user on this screen.
                    if (status.equalsIgnoreCase("1")) {

                        try {
                            SharedPreferences.Editor editor3 = preferences.edit();
                            // Triggerfrom is committed as PWOFF before the trigger signal is sent,
                            // so the stored reason is already in place when the signal is built.
                            editor3.putString("Triggerfrom", "PWOFF");
                            editor3.commit();
                            TriggerSignal.sendTriggerSignal(SettingActivity.this, "", "");
                            // if the escalation timer is running, clear it
                            if (timerrunning.equalsIgnoreCase("1")) {
                                SharedPreferences.Editor editor1 = preferences.edit();
                                editor1.putString("timerrunning", "0");
                                editor1.commit();
                                MainTimerHandler.clearInstance();
                                counterClass = CounterClass.getInstance();
                                CounterClass.setFormatedTime();
                                counterClass.clear();
                                counterClass.cancel();
                                counterClass = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Has its own try block, so a failure while stopping the fall counter
                        // cannot skip the preference cleanup and service shutdown that follow.
                        if (falltimerRunning.equalsIgnoreCase("1")) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("falltimerrunning", "0");
                            editor.commit();
                            MainTimerHandler.clearInstance();
                            try {
                                FallHandler.clearInstance();
                                SecondCounterClass fallCounter = SecondCounterClass.getInstance();
                                SecondCounterClass.setFFormatedTime();
                                fallCounter.clear();
                                fallCounter.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Removes configuration and timer keys. A few keys appear twice, which is
                        // harmless. Profile keys such as "Name" and "number" are kept, so they
                        // survive logout.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove("STATUS");
                        editor.remove("selectedminute");
                        editor.remove("selectedsecond");
                        editor.remove("FallDetection");
                        editor.remove("fallDetected");

                        editor.remove("MoveDetection");
                        editor.remove("moveChecked");
                        editor.remove("selectedHours");
                        editor.remove("selectedMinutes");
                        editor.remove("locationupdate");
                        editor.remove("CALDETECTION");
                        editor.remove("gpsposcriteria");
                        editor.remove("CalDetected");
                        editor.remove("minambertimerhours");
                        editor.remove("minambertimerminutes");
                        editor.remove("maxambertimerhours");
                        editor.remove("maxambertimerminutes");
                        editor.remove("settings");
                        editor.remove("minmandowntimerminutes");
                        editor.remove("maxmandowntimerminutes");
                        editor.remove("minmandowntimerseconds");
                        editor.remove("maxmandowntimerseconds");
                        editor.remove("RIPALARM");
                        editor.remove("OTADATA");
                        editor.remove("settingName");
                        editor.remove("PUD_TIMER");
                        editor.remove("SIPCALL");
                        editor.remove("SipCall");
                        editor.remove("SOSDetection");
                        editor.remove("pressdetectedlevel");
                        editor.remove("fallDetected");
                        editor.remove("FallDetection");
                        editor.remove("spinnerSelection");
                        editor.remove("falldetectedsensitivity");
                        editor.remove("spinnerSelection1");
                        editor.apply();
                        final boolean isEmpty = preferences.getBoolean("dashfirstRun", false);
                        editor.commit();


                        // Sends PWOFF and stops the SOS, fall and no-movement services before
                        // leaving, so none keeps running after logout.
                        PwonSignal.sendPWONSignal(getApplicationContext(), "PWOFF");
                        Intent mservice = new Intent(getApplicationContext(), SOSService.class);
                        stopService(mservice);
                        Intent mmservice = new Intent(getApplicationContext(), FallDetectService.class);
                        stopService(mmservice);
                        Intent mmmovice = new Intent(getApplicationContext(), NoMovementService.class);
                        stopService(mmmovice);
                        deleteCache(SettingActivity.this);
                        try {
                            // These PendingIntents are built with the same component, request code
                            // 0 and no flags as when the alarms were scheduled, so they match and
                            // cancel them. Both cancels share one try, so if the first throws the
                            // second is skipped.
                            AlarmManager mgr1 = (AlarmManager) getSystemService(ALARM_SERVICE);
                            Intent i1 = new Intent(SettingActivity.this, UpdateLocationIntentService.class);
                            PendingIntent pi1 = PendingIntent.getService(SettingActivity.this, 0, i1, 0);
                            mgr1.cancel(pi1);

                            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                            Intent intent = new Intent(SettingActivity.this, UpdateCoordinatesFusedApiService.class);
                            PendingIntent pintent = PendingIntent.getService(SettingActivity.this, 0, intent, 0);
                            alarmManager.cancel(pintent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Stops any location service already running, in addition to cancelling
                        // its future alarm triggers.
                        stopService(new Intent(getApplicationContext(), UpdateLocationIntentService.class));
                        stopService(new Intent(getApplicationContext(), UpdateCoordinatesFusedApiService.class));
                        // CLEAR_TOP plus finish() keeps Back from returning to settings once login
                        // is shown.
                        Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        finish();
                    } else {

                        dismissProgressDialog();
                    }


                } else {
                    dismissProgressDialog();
                }


            }


            @Override
            public void onFailure(Call<LogoutModel> call, Throwable t) {
                // Network or parsing failures dismiss the progress dialog and show an alert. Local
                // state is left unchanged.
                dismissProgressDialog();
                showBuilder(SettingActivity.this, "Alert", "Please enter correct OTP");

                t.printStackTrace();
            }
        });

    }

    @Override
    public void logOutListener() {

        logout("test");
    }


    @Override
    public void showDialogView() {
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
