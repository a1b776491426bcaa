/*
 * Phone-number sign-in screen: it asks the server for a one-time code, takes the code either typed
 * in or read from SMS, and on success stores the returned profile and settings, starts location
 * and SOS work, and opens the tab screen. Control runs from the login tap through login,
 * getLoginResponse and otp_Dialog (with a 30-second resend countdown), then from the OTP button or
 * onOtpReceived through verify_OTP and getVerifyOtpResponse to move_withDelay. State is shared
 * mostly through the preferences from OrbisActivity: the number, device token, settings template
 * and coordinates written here are read back by later calls. onCreate registers the SMS receiver
 * and starts the retriever before any code can be filled in automatically, and it cancels alarms
 * and services left from an earlier session.
 */
package com.quameren.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.Util.AppSignatureHelper;
import com.quameren.Util.EasyPermissions;
import com.quameren.Util.FusedLocationManager;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.interfaces.OnPermissionListener;
import com.quameren.interfaces.OtpReceivedInterface;
import com.quameren.model.LoginBeans;
import com.quameren.model.UserDataBeans;
import com.quameren.model.VerifyBeans;
import com.quameren.networking.GeoFenceSignals;
import com.quameren.networking.KillSignalAPICall;
import com.quameren.networking.PwonSignal;
import com.quameren.networking.SettingsAPICall;
import com.quameren.networking.UpdateLocationSignal;
import com.quameren.networking.WebRequest;
import com.quameren.receivers.SmsBroadcastReceiver;
import com.quameren.services.FusedLocation;
import com.quameren.services.GPSTracker;
import com.quameren.services.SOSService;
import com.quameren.services.UpdateCoordinatesFusedApiService;
import com.quameren.services.UpdateLocationIntentService;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the SMS code listener, the click handler for the login, OTP, resend and cancel buttons,
 * and the touch handler for the root layout, so every one of these callbacks lands on this one
 * instance.
 */
public class LoginActivity extends OrbisActivity implements OtpReceivedInterface, View.OnClickListener, View.OnTouchListener {
    /**
     * Built in onCreate with listener callbacks that do nothing, so permission results never
     * change the login flow.
     */
    private EasyPermissions permissions;
    /**
     * Permission notice dialog shown by acceptPermissions; its only button dismisses it.
     */
    private Dialog dialog;
    //defined constants
    final int SDK_INT = Build.VERSION.SDK_INT;
    /**
     * Sent as the device type to the verify call.
     */
    String deviceType = "android";
    /**
     * deviceId is filled from ANDROID_ID in initialiseID; deviceToken is reread from the
     * "DEVICE_TOKEN" preference each time a code is submitted, so a token saved after this screen
     * opened is still used.
     */
    String deviceId, deviceToken;
    LoginBeans loginResponse;
    Call<LoginBeans> loginResponseCall;
    /**
     * Overwritten twice in getVerifyOtpResponse; the GPSTracker readings come last, so they are
     * the values kept and saved.
     */
    double currentLat, currentLng;

    Calendar calendar;
    /**
     * These alarm fields are set only on the server-template path with position criterion "3"; the
     * request code 0 and the same service Intent make them match the PendingIntent that onCreate
     * cancels.
     */
    PendingIntent pendingIntent;
    AlarmManager alarmManager;
    Intent alarm;
    Call<VerifyBeans> otpVerifyResponseCall;
    WebRequest mWebRequest;
    /**
     * firstTime becomes "First_time" when a code is submitted and "RESEND" when a new code is
     * requested; ref_id holds the reference from a successful verify.
     */
    String firstTime = "", ref_id = "";
    String app_type = "OrbisRedAlert";
    String lindex = "";
    /**
     * Read once in onCreate; when fcmstatus equals "0", both the login tap and OTP submission end
     * without doing anything.
     */
    String fcmstatus = "", fcmmessage = "";

    //find ids
    ImageView btnLogin;
    EditText etPhoneNumber, etOtp;
    TextView resendOtp;
    GPSTracker gpsTracker;
    /**
     * number is set on the login tap and passed to verify_OTP; lat and lng start as "0.0" and are
     * replaced in initialiseID by the last saved coordinates, or by "" if none were saved; getOtp
     * keeps the code returned by the login call, while verification uses the entered code.
     */
    String number, lat = "0.0", lng = "0.0", getOtp;
    /**
     * Single Timer used by move_withDelay; its task runs on the timer's own thread.
     */
    Timer timer = new Timer();
    /**
     * Starts as an empty placeholder in onCreate, is replaced by otp_Dialog, and is set to null by
     * the cancel button; onOtpReceived stops early while it is null.
     */
    Dialog dialogOtp;
    RelativeLayout rl_phone;
    VerifyBeans verifyOtpResponse;
    Button btnLoginOtp, btnCancelOtp;
    RelativeLayout rl_login1;
    TextView tvLogin;
    FirebaseJobDispatcher firebaseJobDispatcher;
    /**
     * These OTP dialog views stay null until otp_Dialog runs, and they are rebound each time a new
     * dialog is built.
     */
    private TextView countDownTimerOtp;
    private SmsBroadcastReceiver mSmsBroadcastReceiver;
    private LinearLayout llCountDown;
    private LinearLayout llResend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered on the application context, and getVerifyOtpResponse
        // unregisters it with that same context. The registration happens before startSMSListener
        // so the retrieved-SMS broadcast has a listener when it arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);
        mSmsBroadcastReceiver = new SmsBroadcastReceiver();

        //set OTP listener on the SMS receiver
        mSmsBroadcastReceiver.setOnOtpListeners(this);

        // Register receiver for retrieved SMS
        IntentFilter intentFilter = new IntentFilter();
        // SMS_RETRIEVED_ACTION is the broadcast the SMS Retriever API sends when a matching
        // message arrives or the wait times out.
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        getApplicationContext().registerReceiver(mSmsBroadcastReceiver, intentFilter);

        //call otp listener method
        startSMSListener();

        firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        // One shared WebRequest instance; the API calls below go through its static apiInterface.
        mWebRequest = WebRequest.getSingleton(this);
        // Placeholder so the root touch handler and the dismiss in move_withDelay have a dialog to
        // act on before any code is requested.
        dialogOtp = new Dialog(this);
        // Both values are read from preferences once here; later changes to them are not seen
        // until the activity is created again.
        fcmstatus = preferences.getString("FCMSignalStatusHS2", "");
        fcmmessage = preferences.getString("FCMSignalmessageHS2", "");

        Utility.status_bar_color_change(LoginActivity.this);
        // Must run after setContentView, because it looks up views in the layout and reads saved
        // coordinates from preferences.
        initialiseID();

        // All three callbacks are empty, so whatever permissions are granted or denied, nothing on
        // this screen reacts.
        permissions = new EasyPermissions.Builder().with(this).listener(new OnPermissionListener() {
            @Override
            public void onAllPermissionsGranted(@NonNull List<String> permissions) {
            }

            @Override
            public void onPermissionsGranted(@NonNull List<String> permissions) {

            }

            @Override
            public void onPermissionsDenied(@NonNull List<String> permissions) {

            }
        }).build();

        //request for permissions
        if (!permissions.hasPermission(Manifest.permission.SEND_SMS) && !permissions.hasPermission(Manifest.permission.CALL_PHONE)) {
            acceptPermissions();
        }

        //clear All Previous
        try {
            // A PendingIntent matches an existing one by its Intent and request code, so this one
            // (same service, request code 0) is the one scheduled by getVerifyOtpResponse and
            // startCoordinateFromFusedLocation, and cancel clears alarms left from a previous
            // login.
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent alarm = new Intent(this, UpdateLocationIntentService.class);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarm, 0);
            alarmManager.cancel(pendingIntent);

            AlarmManager alarmManagers = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intentAlarm = new Intent(this, UpdateCoordinatesFusedApiService.class);
            PendingIntent pendingIntents = PendingIntent.getService(this, 0, intentAlarm, 0);
            alarmManagers.cancel(pendingIntents);

        } catch (Exception e) {
            // A failure here is only printed, so the service stops below still run.
            e.printStackTrace();
        }

        //Clear Previous Services
        stopService(new Intent(getApplicationContext(), UpdateLocationIntentService.class));
        stopService(new Intent(getApplicationContext(), UpdateCoordinatesFusedApiService.class));

    }

    /**
     * Builds a dialog with a transparent window so only the layout's own background shows, and
     * turns off dismissal by an outside touch, so the user must press its button.
     */
    private void acceptPermissions() {
        dialog = new Dialog(this);
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_accept_permissions);
            dialog.setCanceledOnTouchOutside(false);

            TextView btnAllowAutoStart = dialog.findViewById(R.id.btn_allow_autostart);
            btnAllowAutoStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }


    /**
     * Starts a one-shot wait through the SMS Retriever API; a matching message comes back as the
     * broadcast caught by the receiver registered in onCreate. Both the success and failure
     * listeners are empty, so a failure to start leaves only manual entry.
     */
    public void startSMSListener() {
        SmsRetrieverClient mClient = SmsRetriever.getClient(this);
        Task<Void> mTask = mClient.startSmsRetriever();
        mTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });
        mTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    //method for finding id and implement listeners
    private void initialiseID() {
        // ANDROID_ID is read here for the verify call; getDeviceIMEI also falls back to it when no
        // IMEI is available.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        rl_login1 = findViewById(R.id.rl_login);
        // The root layout's touch handler always returns true, so it takes every touch that
        // reaches the root layout.
        rl_login1.setOnTouchListener(this);
        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        rl_phone = findViewById(R.id.rl_phone);
        // Alpha ranges from 0 to 255, so 45 leaves the phone box background about 18% opaque (45 /
        // 255 ≈ 0.18).
        rl_phone.getBackground().setAlpha(45);
        etPhoneNumber = findViewById(R.id.et_phone);
        tvLogin = findViewById(R.id.tv_login);
        Utility.text_font_helvetica(this, tvLogin);

        try {
            gpsTracker = new GPSTracker(this);
            // The fields start as "0.0", so these checks pass on first run and take the saved
            // coordinates; a missing preference leaves "".
            if (lat.equalsIgnoreCase("0.0")) {
                lat = preferences.getString("currentLATTITUDE", "");
            }
            if (lng.equalsIgnoreCase("0.0")) {
                lng = preferences.getString("currentLONGITUDE", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Gives a 50 ms vibration on every touch event of the login button; returning false leaves
        // the event unconsumed, so the click listener still fires.
        btnLogin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                return false;
            }
        });

    }


    /**
     * Marked for API 26 because the OTP path reaches getDeviceIMEI, which calls
     * TelephonyManager.getImei.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onClick(View view) {
        // A new FusedLocation is created on every click, whichever button was pressed.
        new FusedLocation(this);
        switch (view.getId()) {

            case R.id.btn_login:

                gpsTracker = new GPSTracker(this);
                // A fresh tracker requests a location before the checks below.
                gpsTracker.getLocation();

                // Checks run in order: network, then GPS status, then location enabled. The first
                // that fails shows its own prompt, and the login call is not made.
                if (isNetworkAvailable()) {
                    if (Utility.checkGpsStatus(this)) {
                        if (isLocationEnable()) {
                            try {
                                // Only an exactly empty field is rejected; a field of spaces
                                // passes and is trimmed to "" before saving. When fcmstatus equals
                                // "0", the tap ends with no message.
                                if (etPhoneNumber.getText().toString().equalsIgnoreCase("")) {
                                    showToast("Please enter phone number");
                                    etPhoneNumber.requestFocus();
                                } else if (fcmstatus.equalsIgnoreCase("0")) {
                                } else {

                                    number = etPhoneNumber.getText().toString().trim();
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // Saved under "NUMBER" so the resend button can reread it from
                                    // preferences.
                                    editor.putString("NUMBER", number);
                                    editor.commit();
                                    login(number);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Errors are logged with the class name so they can be traced to
                                // this screen.
                                appendLog(getLocalClassName()+"  "+e.toString());
                            }
                        } else {
                            checkLocationEnable(this);
                        }
                    } else {
                        gpsCheck(this);
                    }

                } else {
                    showBuilder(this, "Network Error", "Please Connect to the Internet");
                }
                break;
            // Applies the same checks as loginWithOTP, but also passes exceptions to appendLog.
            case R.id.btn_login_otp:
                try {
                    if (Utility.checkGpsStatus(this)) {
                        if (isLocationEnable()) {
                            if (etOtp.getText().toString().equalsIgnoreCase("")) {
                                showToast("Please Enter OTP");
                            } else if (fcmstatus.equalsIgnoreCase("0")) {
                            } else {

                                // Marks this as a first-time submission before the verify call
                                // goes out.
                                firstTime = "First_time";
                                String otp_final = etOtp.getText().toString();
                                deviceToken = preferences.getString("DEVICE_TOKEN", "");
                                // number is the value saved on the login tap, not the one reread
                                // from preferences.
                                verify_OTP(number, app_type, deviceType, deviceId, deviceToken, otp_final);

                            }
                        } else {
                            checkLocationEnable(this);
                        }
                    } else {
                        gpsCheck(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    appendLog(e.toString());
                }
                break;

            case R.id.resend_otp:
                // Resend reads the number back from "NUMBER", then runs login again; login builds
                // a fresh OTP dialog and restarts the countdown.
                firstTime = "RESEND";
                String resend_number = preferences.getString("NUMBER", "");
                login(resend_number);
                break;
            case R.id.btn_cancel_otp:
                // After this, dialogOtp is null, so onOtpReceived ignores any code that arrives
                // until a new login builds another dialog.
                dialogOtp.dismiss();
                dialogOtp = null;
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void loginWithOTP() {

        try {

            if (Utility.checkGpsStatus(this)) {
                if (isLocationEnable()) {
                    if (etOtp.getText().toString().equalsIgnoreCase("")) {
                        showToast("Please Enter OTP");
                    } else if (fcmstatus.equalsIgnoreCase("0")) {
                    } else {

                        firstTime = "First_time";
                        String otp_final = etOtp.getText().toString();
                        deviceToken = preferences.getString("DEVICE_TOKEN", "");
                        verify_OTP(number, app_type, deviceType, deviceId, deviceToken, otp_final);

                    }
                } else {
                    checkLocationEnable(this);
                }
            } else {
                gpsCheck(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void verify_OTP(String number, String app_type, String device_type, String device_id, String device_token, String verifyotp) {

        TelephonyManager tManager = (TelephonyManager) getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // getDeviceIMEI is called here, so the "IMEI_NUMBER" preference is rewritten on every
        // submission.
        otpVerifyResponseCall = WebRequest.apiInterface.verifyOTP("Orbis Red Alert Professional", "1.2.0", getDeviceIMEI(), number, app_type, device_type, device_id, device_token, verifyotp, tManager.getNetworkOperatorName(), Build.MODEL, Build.VERSION.RELEASE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("number", number);
        editor.commit();
        showLog(number);
        // The response is handled asynchronously; this method returns before the server answers.
        getVerifyOtpResponse(otpVerifyResponseCall);

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public String getDeviceIMEI() {
        String deviceUniqueIdentifier = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("IMEI_NUMBER", " ");
            editor.commit();
            return "";
        } else {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                deviceUniqueIdentifier = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            }
            // Covers both a null result and an empty string before falling back.
            if (null == deviceUniqueIdentifier || 0 == deviceUniqueIdentifier.length()) {
                deviceUniqueIdentifier = Settings.Secure.getString(this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("IMEI_NUMBER", deviceUniqueIdentifier);
            editor.commit();

            return deviceUniqueIdentifier;
        }
    }

    /**
     * Shows a progress dialog and leaves it up on success; move_withDelay dismisses it five
     * seconds later together with the OTP dialog. On a wrong code, a non-2xx response or a network
     * failure, it is dismissed right away.
     */
    private void getVerifyOtpResponse(Call<VerifyBeans> otpverifyResp) {

        //proggress Dialog Creation
        showProgressDialog(this, "Verifying OTP...");

        //response Result / Fetching
        otpverifyResp.enqueue(new retrofit2.Callback<VerifyBeans>() {
            @Override
            public void onResponse(Call<VerifyBeans> call, Response<VerifyBeans> response) {
                if (response.isSuccessful()) {
                    try {
                        // Unregisters on any 2xx response, even when the code is wrong, so no
                        // further codes are filled in automatically. Unregistering a receiver that
                        // is no longer registered throws IllegalArgumentException, which is caught
                        // here.
                        getApplicationContext().unregisterReceiver(mSmsBroadcastReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    verifyOtpResponse = response.body();
                    String status = response.body().getStatus();
                    // Only status "1" counts as verified; any other status shows the wrong-code
                    // alert.
                    if (status.equalsIgnoreCase("1")) {

                        UserDataBeans userdata = verifyOtpResponse.getData();
                        String name = userdata.getFullname();
                        ref_id = userdata.getRef();
                        String email = userdata.getEmailaddress();
                        String address = userdata.getContractarea();
                        String officeAdd = userdata.getOffice();
                        lindex = userdata.getLindex();


                        // Only the value "0" takes the fixed defaults; null or any other value
                        // takes the settings sent by the server.
                        if (userdata.getUpdateTemplateSettings() != null && userdata.getUpdateTemplateSettings().equalsIgnoreCase("0")) {

                            //create  default template
                            JSONObject defaultTemplate = new JSONObject();
                            try {
                                defaultTemplate.put("sms", "1");
                                defaultTemplate.put("FingerPrint", "0");
                                defaultTemplate.put("gpsFrequencyUpdateTime", "15");
                                defaultTemplate.put("CalDetected", "0");
                                defaultTemplate.put("coordinatesRefreshTime", "45");
                                defaultTemplate.put("triggerSos", "1");
                                defaultTemplate.put("ripAlarm", "0");
                                defaultTemplate.put("fallDetect", "0");
                                defaultTemplate.put("gpsposcriteria", "4");
                                defaultTemplate.put("settingName", "Default");
                                defaultTemplate.put("fallSenstivity", "3");
                                defaultTemplate.put("minmandowntimerminutes", "5");
                                defaultTemplate.put("minmandowntimerseconds", "0");
                                defaultTemplate.put("maxmandowntimerminutes", "60");
                                defaultTemplate.put("minambertimerhours", "0");
                                defaultTemplate.put("minambertimerminutes", "5");
                                defaultTemplate.put("maxambertimerhours", "12");
                                defaultTemplate.put("maxambertimerminutes", "0");


                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("OTADATA", defaultTemplate.toString());
                                editor.putString("sms", "1");
                                editor.putString("coordinatesRefreshTime", "45");
                                editor.putString("escalation_status", "0");
                                editor.putString("updateTemplateSettings", userdata.getUpdateTemplateSettings());
                                editor.putString("RedUnred", userdata.getUnread_messages());
                                editor.putString("pressdetectedlevel", "0");
                                editor.putString("PUD_TIMER", "15");
                                editor.putString("gpsposcriteria", "4");
                                editor.putString("AmberTimerPreAlertMinutes", "2");
                                editor.putString("AmberTimerPreAlertSecond", "0");
                                editor.putString("activity_based_locations", "0");
                                editor.putString("gpsFrequencyUpdateTime", "15");

                                editor.commit();


                                // Sends a "PUD" geofence signal, then stores the time in whole
                                // seconds; for example, 12345678 ms becomes "12345".
                                GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "PUD");

                                //set old PUD time to the current time in seconds
                                Session session = new Session(LoginActivity.this);
                                session.setPrefrences("oldPudTime", String.valueOf(System.currentTimeMillis() / 1000));


                                //fetch Location By activity
                                updatePUDByActivity();


                            } catch (JSONException e) {
                                e.printStackTrace();
                                appendLog(getLocalClassName()+"  "+e.toString());

                            }
                        } else {
                            //create template from the server settings
                            JSONObject defaultTemplate = new JSONObject();
                            try {
                                defaultTemplate.put("triggerSos", userdata.getTriggerSos());
                                defaultTemplate.put("ripAlarm", userdata.getRipAlarm());
                                defaultTemplate.put("escalation_status", userdata.getEscalation_status());
                                defaultTemplate.put("fallDetect", userdata.getFallDetect());
                                defaultTemplate.put("gpsposcriteria", userdata.getGpsposcriteria());
                                defaultTemplate.put("settingName", userdata.getSettingName());
                                defaultTemplate.put("fallSenstivity", userdata.getFallSenstivity());
                                defaultTemplate.put("minmandowntimerminutes", userdata.getMinmandowntimerminutes());
                                defaultTemplate.put("minmandowntimerseconds", userdata.getMinmandowntimerseconds());
                                defaultTemplate.put("maxmandowntimerminutes", userdata.getMaxmandowntimerminutes());
                                defaultTemplate.put("maxmandowntimerseconds", userdata.getMaxmandowntimerseconds());
                                defaultTemplate.put("minambertimerhours", userdata.getMinambertimerhours());
                                defaultTemplate.put("minambertimerminutes", userdata.getMinambertimerminutes());
                                defaultTemplate.put("maxambertimerhours", userdata.getMaxambertimerhours());
                                defaultTemplate.put("maxambertimerminutes", userdata.getMaxambertimerminutes());

                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("OTADATA", defaultTemplate.toString());
                                editor.putString("settingId", userdata.getSettingId());
                                editor.putString("updateTemplateSettings", userdata.getUpdateTemplateSettings());
                                editor.putString("SOSDetected", userdata.getTriggerSos());
                                editor.putString("AmberTimerPreAlertMinutes", userdata.getAmber_timer_pre_alert_minutes());
                                editor.putString("AmberTimerPreAlertSecond", "0");
                                editor.putString("escalation_status", userdata.getEscalation_status());
                                editor.putString("settingName", userdata.getSettingName());

                                // Press level "1" maps to "0" and "2" maps to "1"; any other value
                                // leaves "pressdetectedlevel" as it was.
                                if (userdata.getPresslabel().equalsIgnoreCase("1")) {
                                    editor.putString("pressdetectedlevel", "0");
                                } else if (userdata.getPresslabel().equalsIgnoreCase("2")) {
                                    editor.putString("pressdetectedlevel", "1");
                                }
                                editor.putString("FingerPrint", userdata.getFinger_print_lock());
                                // Also stores a readable Activated or Deactivated label that
                                // matches the "1" flag.
                                if (userdata.getFinger_print_lock().equalsIgnoreCase("1")) {
                                    editor.putString("FINGERPRINT", "Activated");
                                } else {
                                    editor.putString("FINGERPRINT", "Deactivated");
                                }
                                editor.putString("sms", userdata.getSms());
                                editor.putString("RedUnred", userdata.getUnread_messages());
                                editor.putString("CalDetected", userdata.getCalendar());
                                editor.putString("minambertimerhours", userdata.getMinambertimerhours());
                                editor.putString("minambertimerminutes", userdata.getMinambertimerminutes());
                                editor.putString("maxambertimerhours", userdata.getMaxambertimerhours());
                                editor.putString("maxambertimerminutes", userdata.getMaxambertimerminutes());
                                editor.putString("minmandowntimerminutes", userdata.getMinmandowntimerminutes());
                                editor.putString("minmandowntimerseconds", userdata.getMinmandowntimerseconds());
                                editor.putString("maxmandowntimerminutes", userdata.getMaxmandowntimerminutes());
                                editor.putString("maxmandowntimerseconds", userdata.getMaxmandowntimerseconds());
                                editor.putString("coordinatesRefreshTime", userdata.getCoordinateRefreshRate());
                                // "PUD_TIMER" and "gpsFrequencyUpdateTime" both take the server's
                                // gpsfrequencyupdate value.
                                editor.putString("PUD_TIMER", userdata.getGpsfrequencyupdate());
                                editor.putString("settings", userdata.getSettings());
                                editor.putString("gpsposcriteria", userdata.getGpsposcriteria());
                                editor.putString("ripalarm", userdata.getRipAlarm());
                                editor.putString("fallDetected", userdata.getFallDetect());
                                editor.putString("FallDetectSenstivityApi", userdata.getFallSenstivity());
                                editor.putString("PressLevelApi", userdata.getPresslabel());
                                editor.putString("activity_based_locations", userdata.getActivity_based_locations());
                                editor.putString("gpsFrequencyUpdateTime",userdata.getGpsfrequencyupdate());
                                editor.commit();

                                //get current lat long
                                gpsTracker = new GPSTracker(LoginActivity.this);

                                // The fused readings are replaced by the GPSTracker readings two
                                // lines below, so only the GPSTracker values reach the signal.
                                currentLat = FusedLocationManager.getInstance(LoginActivity.this).getLatitude();
                                currentLng = FusedLocationManager.getInstance(LoginActivity.this).getLongitude();

                                currentLat = gpsTracker.getLatitude();
                                currentLng = gpsTracker.getLongitude();
                                // Only when activity-based locations are "0": criterion "3" sends
                                // an immediate update and sets an alarm, and criterion "4" takes
                                // the geofence path. With any other value, neither runs.
                                if (userdata.getActivity_based_locations() != null && userdata.getActivity_based_locations().equalsIgnoreCase("0")) {

                                    if (userdata.getGpsposcriteria().equalsIgnoreCase("3")) {

                                        UpdateLocationSignal.sendUpdateSignal(LoginActivity.this, currentLat, currentLng);
                                        // The parsed frequency is added as it stands to the
                                        // current time in milliseconds to give the alarm time.
                                        int interval = Integer.valueOf(userdata.getGpsfrequencyupdate());

                                        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                        alarm = new Intent(LoginActivity.this, UpdateLocationIntentService.class);
                                        pendingIntent = PendingIntent.getService(LoginActivity.this, 0, alarm, 0);

                                        // The alarm call depends on the platform level: plain set
                                        // before KitKat, setExact from KitKat to Lollipop, and
                                        // setExactAndAllowWhileIdle from Marshmallow on, which can
                                        // also fire in Doze.
                                        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
                                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
                                        } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
                                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
                                        } else if (SDK_INT >= Build.VERSION_CODES.M) {
                                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);

                                        }

                                    } else if (userdata.getGpsposcriteria().equalsIgnoreCase("4")) {
                                        GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "PUD");

                                        //set old PUD time to the current time in seconds
                                        Session session = new Session(LoginActivity.this);
                                        session.setPrefrences("oldPudTime", String.valueOf(System.currentTimeMillis() / 1000));

                                        //fetch Location By activity
                                        updatePUDByActivity();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                appendLog(getLocalClassName()+"  "+e.toString());
                            }

                        }

                        // Profile fields and the status are saved on every verified login,
                        // whichever template path ran.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("Name", name);
                        editor.putString("useremail", email);
                        editor.putString("address_one", address);
                        editor.putString("address_two", officeAdd);
                        editor.putString("STATUS", status);
                        editor.putString("L_INDEX", lindex);
                        editor.putString("REF_ID", ref_id);
                        // "Triggerfrom" is set to "PUD" here, then overwritten with "PWON" after
                        // the PWON signal is sent.
                        editor.putString("Triggerfrom", "PUD");
                        editor.commit();

                        //get current lat long
                        gpsTracker = new GPSTracker(LoginActivity.this);

                        currentLat = FusedLocationManager.getInstance(LoginActivity.this).getLatitude();
                        currentLng = FusedLocationManager.getInstance(LoginActivity.this).getLongitude();

                        currentLat = gpsTracker.getLatitude();
                        currentLng = gpsTracker.getLongitude();

                        // initialiseID reads these keys on the next launch to seed lat and lng.
                        SharedPreferences.Editor editoree = preferences.edit();
                        editoree.putString("currentLONGITUDE", String.valueOf(currentLng));
                        editoree.putString("currentLATTITUDE", String.valueOf(currentLat));
                        editoree.commit();

                        calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());

                        // After the coordinates are saved, this requests settings and the kill
                        // signal, starts SOSService, and sends the PWON signal.
                        SettingsAPICall.getSettings(LoginActivity.this);

                        KillSignalAPICall.getKillSignal(LoginActivity.this);

                        Intent intent_service = new Intent(getApplicationContext(), SOSService.class);
                        startService(intent_service);

                        PwonSignal.sendPWONSignal(LoginActivity.this, "PWON");

                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putString("Triggerfrom", "PWON");
                        edit.putString("geofence_settings", userdata.getGeofence_settings());
                        edit.commit();

                        // Navigation is only scheduled here, so the coordinate alarm below is
                        // still set before the screen closes.
                        move_withDelay();
                        startCoordinateFromFusedLocation();

                        // Geofence coordinates, name and radius are stored only when the server
                        // flag equals "1".
                        if (userdata.getGeofence_settings().equalsIgnoreCase("1")) {
                            new Session(LoginActivity.this).setPrefrences("GeolatSaved", userdata.getGeofence_latitude());
                            new Session(LoginActivity.this).setPrefrences("GeolngSaved", userdata.getGeofence_longitude());
                            new Session(LoginActivity.this).setPrefrences("title", userdata.getGeofence_name());
                            new Session(LoginActivity.this).setPrefrences("radius", userdata.getGeofence_radius());

                        }


                    } else {
                        // The OTP dialog stays open, so the user can correct the code and submit
                        // again.
                        dismissProgressDialog();
                        showBuilder(LoginActivity.this, "Alert", "Please enter correct OTP");
                    }
                } else {
                    // For a non-2xx response, only the progress dialog is dismissed, and no
                    // message is shown.
                    dismissProgressDialog();
                }



            }
            @Override
            public void onFailure(Call<VerifyBeans> call, Throwable t) {
                // A network failure shows the same wrong-code message as a rejected code.
                dismissProgressDialog();
                showBuilder(LoginActivity.this, "Alert", "Please enter correct OTP");
                t.printStackTrace();
            }
        });

    }

    @Override
    public float distance(double lat1, double lon1, double lat2, double lon2) {

        Location loc1 = new Location("");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lon1);

        Location loc2 = new Location("");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lon2);

        float distanceInMeters = loc1.distanceTo(loc2);

        return distanceInMeters;
    }

    /**
     * Reads "coordinatesRefreshTime" in seconds and schedules one alarm for the fused coordinate
     * service; "45" becomes 45 × 1000 = 45000 ms from now. An empty or non-numeric value throws
     * NumberFormatException from Integer.valueOf.
     */
    public void startCoordinateFromFusedLocation() {

        String refresh = preferences.getString("coordinatesRefreshTime", "");
        int interval = Integer.valueOf(refresh) * 1000;


        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarm = new Intent(this, UpdateCoordinatesFusedApiService.class);
        // Request code 0 with the same service Intent matches the PendingIntent that onCreate
        // cancels.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarm, 0);

        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        } else if (SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        }
    }

    /**
     * Waits 5000 ms on the Timer thread, then dismisses both dialogs, finishes this activity and
     * opens TabHostActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void move_withDelay() {
        try {

            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    dialogOtp.dismiss();
                    dismissProgressDialog();
                    finish();
                    Intent intent = new Intent(LoginActivity.this, TabHostActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }
            }, 5000);

        } catch (Exception e) {
            e.printStackTrace();
            appendLog(getLocalClassName()+"  "+e.toString());
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.rl_login1) {
            try {
                dialogOtp.setCancelable(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Runs the GPS check every time the screen returns, for example after the user comes back
        // from location settings.
        super.onResume();
        gpsCheck(this);

    }

    /**
     * Creates a FusedLocation, then requests a code for the number, sending
     * AppSignatureHelper.KeyHash and the app name with it.
     */
    private void login(String number) {
        new FusedLocation(this);
        loginResponseCall = WebRequest.apiInterface.userLogin(number, AppSignatureHelper.KeyHash, "Orbis Red Alert");
        getLoginResponse(loginResponseCall);

    }
    /**
     * On status "1", opens the OTP dialog and starts the resend countdown. Any other status shows
     * the unrecognised-number alert. A non-2xx response or network failure only closes the
     * progress dialog.
     */
    private void getLoginResponse(Call<LoginBeans> loginResp) {
        //proggress Dialog Creation
        showProgressDialog(this, "Login...");

        //response Result / Fetching
        loginResp.enqueue(new retrofit2.Callback<LoginBeans>() {
            @Override
            public void onResponse(Call<LoginBeans> call, Response<LoginBeans> response) {

                //dismiss
                dismissProgressDialog();

                if (response.isSuccessful()) {
                    loginResponse = response.body();
                    // The progress dialog is already dismissed by now, so the OTP dialog or the
                    // error alert is the only one on screen.
                    if (response.body().getStatus().equalsIgnoreCase("1")) {
                        getOtp = response.body().getOtp();
                        try {
                            otp_Dialog();
                            startResendOtpCountDown();
                        } catch (Exception w) {
                            w.printStackTrace();
                        }
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle("Error");
                        builder.setMessage("You have entered an unrecognised number, please check and try again. If you are still having problems then please contact Example Support on 0800 000 0000 or email support@helpdesk.example");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.show();
                    }
                }

            }

            @Override
            public void onFailure(Call<LoginBeans> call, Throwable t) {

                dismissProgressDialog();
                t.printStackTrace();

            }
        });

    }
    private void startResendOtpCountDown() {
        // Counts down 30 s in 1 s ticks and shows "00:" plus the whole seconds left, so 29500 ms
        // shows "00:29" and 9000 ms shows "00:9". When it ends, it hides the countdown row and
        // shows the resend link.
        new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownTimerOtp.setText("00:" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {

                llCountDown.setVisibility(View.GONE);
                resendOtp.setVisibility(View.VISIBLE);

            }
        }.start();
    }

    /**
     * Dismisses any earlier dialog, builds a non-cancelable one from otp_layout, rebinds the OTP
     * view fields to its views, and routes its three buttons to onClick. It must run before the
     * countdown starts or a code is received, because both use these fields.
     */
    private void otp_Dialog() {
        //Showing OTP enter Popup after login button
        if (dialogOtp != null) {
            dialogOtp.dismiss();
        }
        dialogOtp = new Dialog(LoginActivity.this);
        dialogOtp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogOtp.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogOtp.setContentView(R.layout.otp_layout);
        dialogOtp.setCancelable(false);
        etOtp = dialogOtp.findViewById(R.id.et_otp);
        llCountDown = dialogOtp.findViewById(R.id.llCounter);
        btnLoginOtp = dialogOtp.findViewById(R.id.btn_login_otp);
        btnCancelOtp = dialogOtp.findViewById(R.id.btn_cancel_otp);
        resendOtp = dialogOtp.findViewById(R.id.resend_otp);
        countDownTimerOtp = dialogOtp.findViewById(R.id.txtCountDownTimer);
        llResend = dialogOtp.findViewById(R.id.llResend);
        resendOtp.setOnClickListener(this);
        btnCancelOtp.setOnClickListener(this);
        btnLoginOtp.setOnClickListener(this);
        dialogOtp.show();

    }

    /**
     * Nothing happens on timeout; the user can still type the code.
     */
    @Override
    public void onOtpTimeout() {

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onOtpReceived(String otp) {
        if (dialogOtp == null) {
            return;
        }
        etOtp = dialogOtp.findViewById(R.id.et_otp);
        etOtp.setText(otp);
        //call verify api
        loginWithOTP();
        //hide resend fields
        llResend.setVisibility(View.GONE);

    }


}
