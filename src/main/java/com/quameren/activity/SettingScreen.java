/*
 * Shows the account's stored profile and safety settings, and handles logout. onCreate first
 * copies values from the inherited preferences into fields. intialize_ID then binds the views and
 * builds every read-only label and listener from those values, after which onCreate sets each
 * switch to match the stored state, starting or stopping SOSService as it goes. Only the SIP
 * switch writes preferences; the SOS, calendar, pairing-alarm and fingerprint switches just answer
 * a touch with a toast. Logging out sends the stored phone number to the server and, only when it
 * answers status "1", stops the timers, services and location alarms, clears the setting keys and
 * returns to LoginScreen.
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
import androidx.appcompat.widget.SwitchCompat;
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

import com.quameren.R;
import com.quameren.Util.CounterClass;
import com.quameren.services.FallDetectService;
import com.quameren.services.NoMovementService;
import com.quameren.services.SOSService;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.interfaces.OnLogOutListener;
import com.quameren.interfaces.OnSipDialogShowService;
import com.quameren.model.LogoutModel;
import com.quameren.networking.FallHandler;
import com.quameren.networking.PwonSignal;
import com.quameren.networking.MainTimerHandler;
import com.quameren.networking.TriggerSignal;
import com.quameren.services.UpdateCoordinatesFusedApiService;
import com.quameren.services.UpdateLocationIntentService;
import com.quameren.networking.WebRequest;
import com.quameren.notifications.FallDetectCounter;
import com.quameren.notifications.SecondCounterClass;

import java.lang.reflect.Method;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for the terms, privacy, back, logout, escalation and pairing rows. It
 * also receives two callbacks from Session: showDialogView for the SIP dialog and logOutListener
 * for a logout requested through Session.
 */
public class SettingScreen extends OrbisActivity implements View.OnClickListener, OnSipDialogShowService, OnLogOutListener {

    TextView et_name;
    TextView et_address;
    TextView et_email;
    TextView et_contactno,txtSIP;
    ImageView iv_back_setting;
    private TextView tv_contact_detail, tv_detail;
    private EditText etTimer;
    private TextView txtEscalation, txtMinManDownTimer, txtMaxManDownTimer, txtAmberTimerPreAlert, txtMinAmberTimer, txtMaxAmberTimer, txtGpsPositioningCriteria, txtGpsPosition, txtCoordinateRefreshRate;
    TextView txtCal, txtRipAlarm, txtTriggerSos, txtFingerPrint;
    private Session mSession;
    private SwitchCompat btnCal, btnRipAlarm, btnFinger, btnSip, btn_SOS;
    TextView tv_logout, tv_esclation, tv_device_pair;
    /**
     * Static, so other classes can read them through the class name. In the shown code only
     * SOSDetected is assigned, when a missing SOS state is defaulted to on, and sipCall, when the
     * SIP switch changes.
     */
    public static String SOSDetected = "", calDetected = "", ripAlarm = "", fingerPrint = "", sipCall = "";
    TextView txtOfflineLog;
    private Call<LogoutModel> signOutResponse;
    String SOSDetect = "";
    String cityName = "";
    String UserName = "";
    TextView tv_version, tv_sentivitytext;
    /**
     * The first three hold "Activated" or "Deactivated" and are decided once in onCreate;
     * isSipCall instead keeps the raw SIPCALL value, which may be empty.
     */
    private String isCalActivate, isRipAlarm, isFingerPrint, isSipCall;
    /**
     * Static flags readable from other classes; in the shown code only flagSip is set, to 1, when
     * the user switches SIP on.
     */
    public static int flagCal = 0, flagAlarm = 0, flagFinger = 0, flagSip = 0;
    CounterClass counterClass;
    FallDetectCounter fallCounter;
    String useremail;
    String email = "";
    TextView tv_terms, tv_privacy;
    private String fullname = "", emailadd = "", pronumber = "", address = "";
    /**
     * Copies of "timerrunning" and "falltimerrunning" taken in onCreate. Logout decides from these
     * copies, not from a fresh read, whether the main and fall counters must be stopped.
     */
    private String timerrunning = "";
    private String falltimerRunning = "";
    /**
     * Each is set by its switch's touch listener before the touch is handled, so a check change
     * that follows a touch can be told apart from one made by setChecked in code. Only
     * isTouchedSip is read and reset in this class.
     */
    public static boolean isTouchedSip, isTouchedCalendar, isTouchedPairAlarm, isTouchedTriggerSos, isTouchedFingerPrint;
    Spinner sp_press_status,spinnerGps;
    private RelativeLayout rlButtonPressLevel;
    /**
     * Mirrors the SOS switch as decided in onCreate: 1 when the stored value is "1" or
     * unrecognised, 0 when it is "0".
     */
    private int flag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_screen);
        // Keeps the soft keyboard closed when the screen opens, even though the layout holds an
        // EditText (etTimer).
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Utility.status_bar_color_change(this);
        mSession = new Session(SettingScreen.this);
        // Session calls showDialogView on this activity when a SIP dialog is to be shown.
        mSession.setOnSipDialogShowService(this);
        // The preferences field comes from OrbisActivity; every getString here defaults to "", so
        // a missing key gives an empty string.
        address = preferences.getString("address", "");
        email = preferences.getString("email", "");
        useremail = preferences.getString("email", "");
        emailadd = preferences.getString("emailaddress", "");
        pronumber = preferences.getString("number", "");
        cityName = preferences.getString("City", "");
        UserName = preferences.getString("Name", "");
        SOSDetect = preferences.getString("SOSDetected", "");
        timerrunning = preferences.getString("timerrunning", "");
        falltimerRunning = preferences.getString("falltimerrunning", "");
        // Any stored value other than "0", including a missing key, counts as Activated; the same
        // rule applies to the pairing-alarm and fingerprint flags below. For example, if
        // CalDetected is absent, getString gives "", which is not "0", so the calendar switch
        // shows ON.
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
        // Unlike the three flags above, SIPCALL is kept as text. Only "Activated" turns the switch
        // on below; an empty or any other value shows OFF.
        isSipCall = preferences.getString("SIPCALL", "");
        mSession = new Session(SettingScreen.this);
        // Lets Session trigger logOutListener, which runs the same logout as the logout row.
        mSession.setOnLogOutListener(this);
        // Views must be bound here, before the code below touches btn_SOS, sp_press_status and the
        // other switches. intialize_ID also resets isTouchedSip, so the setChecked calls below do
        // not save SIP preferences.
        intialize_ID();
        // A stored "1" turns SOS on, enables the press-level spinner and starts SOSService; "0"
        // turns it off, disables the spinner and stops the service.
        if (SOSDetect.equalsIgnoreCase("1")) {
            flag = 1;
            btn_SOS.setChecked(true);
            tv_sentivitytext.setTextColor(getResources().getColor(R.color.white));
            sp_press_status.setEnabled(true);
            sp_press_status.setAlpha(0.5f);
            txtTriggerSos.setText("ON");
            txtTriggerSos.setTextColor(getResources().getColor(R.color.white));
            sp_press_status.setAlpha(0.5f);
            Intent intentss = new Intent(SettingScreen.this, SOSService.class);
            startService(intentss);

        } else if (SOSDetect.equalsIgnoreCase("0")) {
            flag = 0;
            btn_SOS.setChecked(false);
            sp_press_status.setEnabled(false);
            sp_press_status.setAlpha(0.5f);
            txtTriggerSos.setText("OFF");
            txtTriggerSos.setTextColor(getResources().getColor(R.color.disabless));
            tv_sentivitytext.setTextColor(getResources().getColor(R.color.rectangle_color));
            Intent intent2 = new Intent(SettingScreen.this, SOSService.class);
            stopService(intent2);

        }else{
            // Any other value, such as a missing key, is treated as on. The service is started and
            // SOSDetected "1" is committed back, so the next onCreate takes the "1" branch.
            flag = 1;
            btn_SOS.setChecked(true);
            txtTriggerSos.setText("ON");
            txtTriggerSos.setTextColor(getResources().getColor(R.color.white));
            Intent intentss = new Intent(SettingScreen.this, SOSService.class);
            startService(intentss);
            SOSDetected = "Activated";
            SharedPreferences.Editor editorr = preferences.edit();
            editorr.putString("SOSDetection", "Activated");
            editorr.putString("SOSDetected", "1");
            editorr.commit();
        }


        // The switches are set in code after intialize_ID has attached their listeners. For SIP a
        // change here may reach the change listener, but isTouchedSip is false, so nothing is
        // saved.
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
     * Looks up UserManager's getUserHandle by reflection, invokes it on the user service and
     * reports whether the handle is 0. Any failure in lookup or invocation returns false instead
     * of throwing.
     */
    public boolean isCurrentUserOwner(Context context) {
        try {
            Method getUserHandle = UserManager.class.getMethod("getUserHandle");
            // The (int) cast unboxes the Integer returned by invoke; a null or non-Integer result
            // throws, and the catch turns that into false.
            int userHandle = (int) getUserHandle.invoke(context.getSystemService(Context.USER_SERVICE));
            return userHandle == 0;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Binds every view, fills the read-only labels from preferences and the fields set in
     * onCreate, and attaches all listeners, so it must run after those fields are read.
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
        // The spinner lists the entries of array_press_status, and the stored pressdetectedlevel
        // is used as an index into that list.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_press_status, R.layout.spinner_item_fall);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_press_status.setAdapter(adapter);

        // Both detail rows accept clicks but their handlers do nothing.
        tv_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        tv_contact_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        sp_press_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any reported selection disables the spinner, including the one made from
                // preferences below, so the press level cannot be changed from this screen.
                sp_press_status.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The key must hold an integer index into array_press_status. A missing value (removed
        // at logout) selects index 0, the level SOSBroadcastReceiver assumes for it too.
        sp_press_status.setSelection(Integer.parseInt(preferences.getString("pressdetectedlevel", "0")));
        // Drawn at half opacity whether or not it is enabled.
        sp_press_status.setAlpha((float) 0.5);

        btnRipAlarm = (SwitchCompat) findViewById(R.id.btn_rip_alarm);
        et_name = (TextView) findViewById(R.id.et_name);
        txtOfflineLog = (TextView) findViewById(R.id.tv_offline_log);
        et_address = (TextView) findViewById(R.id.et_address);
        et_email = (TextView) findViewById(R.id.et_email);
        et_contactno = (TextView) findViewById(R.id.et_contactno);
        btn_SOS = (SwitchCompat) findViewById(R.id.btn_SOS);


        txtOfflineLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens LogDetailActivity without finishing this screen, so back returns here.
                startActivity(new Intent(SettingScreen.this, LogDetailActivity.class));
            }
        });


        btnCal = (SwitchCompat) findViewById(R.id.btn_cal);
        btnFinger = (SwitchCompat) findViewById(R.id.btn_finger);
        // Cleared before the SIP listeners are attached, so the setChecked calls in onCreate are
        // not taken for a user change.
        isTouchedSip = false;
        // Each label joins two stored parts with units. For example, minutes "2" and seconds "30"
        // show "2 Minutes 30 Seconds", while missing keys leave only the unit words.
        txtMinManDownTimer.setText(preferences.getString("minmandowntimerminutes", "") + " Minutes " + preferences.getString("minmandowntimerseconds", "") + " Seconds");
        txtMaxManDownTimer.setText(preferences.getString("maxmandowntimerminutes", "") + " Minutes " + preferences.getString("maxmandowntimerseconds", "") + " Seconds");
        txtAmberTimerPreAlert.setText(preferences.getString("AmberTimerPreAlertMinutes", "") + " Minutes " + preferences.getString("AmberTimerPreAlertSecond", "") + " Seconds");
        // The amber timers use hours and minutes instead; for example "1" and "15" give "1 Hours
        // 15 Minute".
        txtMinAmberTimer.setText(preferences.getString("minambertimerhours", "") + " Hours " + preferences.getString("minambertimerminutes", "") + " Minute");
        txtMaxAmberTimer.setText(preferences.getString("maxambertimerhours", "") + " Hours " + preferences.getString("maxambertimerminutes", "") + " Minute");

        // gpsposcriteria "1", "2" and "3" pick the named modes. Any other value, including a
        // missing key (logout removes it), shows Activity Based Locations.
        if (preferences.getString("gpsposcriteria", "").equalsIgnoreCase("1")) {
            txtGpsPositioningCriteria.setText("Alarm Activation Only");
        } else if (preferences.getString("gpsposcriteria", "").equalsIgnoreCase("2")) {
            txtGpsPositioningCriteria.setText("All Signals But No Timer");
        } else if (preferences.getString("gpsposcriteria", "").equalsIgnoreCase("3")) {
            txtGpsPositioningCriteria.setText("All Signals And Timer");
        } else {
            txtGpsPositioningCriteria.setText("Activity Based Locations");
        }
        // Only "0" shows Restricted; an empty or any other value shows Allowed.
        if (preferences.getString("escalation_status", "").equalsIgnoreCase("0")) {
            txtEscalation.setText("Restricted");
        } else {
            txtEscalation.setText("Allowed");
        }
        // Both values are shown as stored with a unit appended; nothing is parsed.
        txtGpsPosition.setText(preferences.getString("gpsFrequencyUpdateTime", "") + " Minutes");
        txtCoordinateRefreshRate.setText(preferences.getString("coordinatesRefreshTime", "") + " Sec");
        // Marks that the next check change comes from the user's touch
        btnSip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouchedSip = true;
                return false;
            }
        });
        btnSip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only a change that follows a touch is saved. The flag is cleared first, so later
                // changes made in code are ignored until the next touch.
                if (isTouchedSip) {
                    isTouchedSip = false;
                    if (b == true) {
                        btnSip.setChecked(true);
                        flagSip = 1;
                        sipCall = "Activated";
                        txtSIP.setText("ON");
                        txtSIP.setTextColor(getResources().getColor(R.color.white));
                        // Two keys are written: SIPCALL holds the word that onCreate reads back,
                        // and SipCall holds "1" or "0". commit writes synchronously, so both are
                        // stored before the listener returns.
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

        // The fingerprint, calendar, pairing-alarm and SOS switches have no change listener. A
        // touch only sets the flag, makes the switch not clickable and shows a toast, and
        // returning false leaves the touch to the switch's own handling.
        btnFinger.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouchedFingerPrint = true;
                btnFinger.setClickable(false);
                Toast.makeText(SettingScreen.this, "This setting cannot be changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        btnCal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouchedCalendar = true;
                btnCal.setClickable(false);
                Toast.makeText(SettingScreen.this, "This setting cannot be changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        btnRipAlarm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouchedPairAlarm = true;
                btnRipAlarm.setClickable(false);
                Toast.makeText(SettingScreen.this, "This setting cannot be changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        btn_SOS.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouchedTriggerSos = true;
                btn_SOS.setClickable(false);
                Toast.makeText(SettingScreen.this, "This setting cannot be changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        // Copies the profile values read in onCreate into the four detail views.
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
            // The version label is literal text set here, not read from the package information.
            tv_version.setText("Version: v1.2.0");
        } catch (Exception e) {
            e.printStackTrace();
        }

        tv_terms.setOnClickListener(this);
        tv_privacy.setOnClickListener(this);

        iv_back_setting = (ImageView) findViewById(R.id.iv_back_setting);
        iv_back_setting.setOnClickListener(this);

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

    /**
     * Schedules one UpdateLocationIntentService run after PUD_TIMER minutes, or after 15 minutes
     * (900000 ms) when the key is empty or "0". For example, "5" gives 5 × 60000 = 300000 ms. A
     * non-numeric value throws NumberFormatException.
     */
    private void resetAlarm() {
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;

        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, UpdateLocationIntentService.class);
        // Request code 0 with the same service intent gives the PendingIntent that logout cancels,
        // so scheduling again replaces the earlier alarm rather than adding a second one.
        alarmIntent = PendingIntent.getService(this, 0, intent, 0);

        int timerDelay = 1000 * 60 * 15;
        if (preferences.getString("PUD_TIMER", "") != null && !preferences.getString("PUD_TIMER", "").isEmpty() && !preferences.getString("PUD_TIMER", "").equalsIgnoreCase("0")) {
            timerDelay = Integer.valueOf(preferences.getString("PUD_TIMER", "")) * 60000;
        }
        // Chooses the alarm call for the running API level: set before KitKat, setExact from
        // KitKat, and setExactAndAllowWhileIdle from Marshmallow, which can also fire while the
        // device is idle in Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timerDelay, alarmIntent);
        } else if (Build.VERSION_CODES.KITKAT <= android.os.Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timerDelay, alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timerDelay, alarmIntent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set before TabHostActivity is started, in the same way as the back arrow in onClick.
        DashboardActivity.onbackPressForFingerPrint = true;
        Intent i = new Intent(SettingScreen.this, TabHostActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses a TabHostActivity already in the task and closes the
        // activities above it, rather than stacking another copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        finish();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; only the rows given this listener in intialize_ID
        // reach it.
        switch (view.getId()) {
            case R.id.tv_terms:
                // Terms and privacy open in whichever app handles ACTION_VIEW for the address, and
                // this screen stays on the stack.
                String url = "http://app.vendor.example/android/hs2/terms/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            case R.id.tv_privacy:
                String privacyurl = "http://app.vendor.example/android/hs2/privacy/";
                Intent ii = new Intent(Intent.ACTION_VIEW);
                ii.setData(Uri.parse(privacyurl));
                startActivity(ii);
                break;
            case R.id.iv_back_setting:
                DashboardActivity.onbackPressForFingerPrint = true;
                Intent i1 = new Intent(SettingScreen.this, TabHostActivity.class);
                i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i1);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                finish();
                break;
            case R.id.tv_logout:
                // logout does not read the ref text passed to it; the request is keyed by the
                // stored phone number.
                String ref = "ref";
                logout(ref);
                break;
            case R.id.tv_esclation:
                Intent in = new Intent(SettingScreen.this, EscalationScreen.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Passes dashescalation "0" to EscalationScreen, and this screen finishes, as it
                // does for device pairing.
                in.putExtra("dashescalation", "0");
                startActivity(in);
                finish();
                break;
            case R.id.tv_device_pair:
                Intent intent = new Intent(SettingScreen.this, TordaLioPaireBluetoothActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the inherited GPS and location checks every time the screen resumes, not only when
        // it is first created.
        gpsCheck(this);
        checkLocationEnable(this);

    }

    private void logout(String ref) {
        // The Call is built from the stored "number"; an absent key sends an empty string.
        signOutResponse = WebRequest.apiInterface.logoutUser(preferences.getString("number", ""));
        getSignOutResponse(signOutResponse);
    }

    /**
     * Shows a progress dialog, then sends the request on Retrofit's background thread. Retrofit
     * delivers the callbacks on the main thread on Android, so they can touch views and start
     * activities.
     */
    private void getSignOutResponse(Call<LogoutModel> logoutCall) {
        showProgressDialog(SettingScreen.this, "Please wait...");
        logoutCall.enqueue(new Callback<LogoutModel>() {
            @Override
            public void onResponse(Call<LogoutModel> call, Response<LogoutModel> response) {
                if (response.isSuccessful()) {
                    LogoutModel model = response.body();
                    String status = response.body().getStatus();
                    response.body().getMessage();
                    // Only status "1" counts as a completed logout. Any other status, or a non-2xx
                    // reply, just closes the dialog and leaves the user signed in on this screen.
                    if (status.equalsIgnoreCase("1")) {
                        try {
                            SharedPreferences.Editor editor3 = preferences.edit();
                            // Triggerfrom is committed as "PWOFF" before sendTriggerSignal runs,
                            // so the value is already stored when the signal is sent.
                            editor3.putString("Triggerfrom", "PWOFF");
                            editor3.commit();
                            TriggerSignal.sendTriggerSignal(SettingScreen.this, "", "");
                            // Stops the main timer if it was running: the stored flag is reset to
                            // "0", the handler instance is cleared, and the shared CounterClass is
                            // reset and cancelled.
                            if (timerrunning.equalsIgnoreCase("1")) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("timerrunning", "0");
                                editor.commit();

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
                        // Stops the fall counter the same way when it was running at onCreate. Its
                        // own try keeps a failure there from skipping the cleanup that follows.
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
                        // Removes the setting keys so the next login starts from defaults. Profile
                        // keys read by onCreate, such as Name, email and number, are not in this
                        // list.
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
                        editor.remove("minmandowntimerminutes");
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
                        // apply queues the removals, and the commit that follows writes the same
                        // editor again synchronously.
                        editor.apply();
                        preferences.getBoolean("dashfirstRun", false);
                        editor.commit();
                        // The PWOFF signal is sent after the keys are cleared; the SOS, fall and
                        // no-movement services are then stopped.
                        PwonSignal.sendPWONSignal(getApplicationContext(), "PWOFF");
                        Intent intent_service = new Intent(getApplicationContext(), SOSService.class);
                        stopService(intent_service);
                        Intent intentss = new Intent(getApplicationContext(), FallDetectService.class);
                        stopService(intentss);
                        Intent mmoveintent = new Intent(getApplicationContext(), NoMovementService.class);
                        stopService(mmoveintent);
                        deleteCache(SettingScreen.this);
                        try{
                            // getService with the same component, request code 0 and flags 0
                            // yields a PendingIntent that matches the one used when scheduling, so
                            // cancel removes the pending location and coordinate alarms.
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            Intent alarm = new Intent(SettingScreen.this, UpdateLocationIntentService.class);
                            PendingIntent pendingIntent = PendingIntent.getService(SettingScreen.this, 0, alarm, 0);
                            alarmManager.cancel(pendingIntent);

                            AlarmManager alarmManagers = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            Intent intentAlarm = new Intent(SettingScreen.this, UpdateCoordinatesFusedApiService.class);
                            PendingIntent pendingIntents = PendingIntent.getService(SettingScreen.this, 0, intentAlarm, 0);
                            alarmManagers.cancel(pendingIntents);

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Stops any instance of the two location services that is already running,
                        // since cancelling the alarms only prevents future starts.
                        stopService(new Intent(getApplicationContext(), UpdateLocationIntentService.class));
                        stopService(new Intent(getApplicationContext(), UpdateCoordinatesFusedApiService.class));
                        // Opens LoginScreen with CLEAR_TOP and finishes this screen, so the logout
                        // ends on the login screen.
                        Intent intent = new Intent(SettingScreen.this, LoginScreen.class);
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
                dismissProgressDialog();
                showBuilder(SettingScreen.this,"Alert","Please enter correct OTP");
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
        // When the app is in the background, it is brought forward by package name and SIPDIALOG
        // "1" is committed. In the foreground, the SIP dialog is shown directly.
        if (isAppIsInBackground(SettingScreen.this)) {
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
