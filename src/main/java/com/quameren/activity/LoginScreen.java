/*
 * Drives phone-number sign-in with a one-time code, then sets up the signed-in device. onCreate
 * registers an SMS Retriever receiver, cancels location alarms left from a previous session and
 * may ask for SMS and call permissions. Tapping the login button checks network, GPS and location,
 * saves the number and posts it; a status "1" reply opens the OTP dialog with a 30-second resend
 * countdown. The code is typed into that dialog or arrives through onOtpReceived, and verify_OTP
 * posts it with device details. A verified reply is copied into SharedPreferences, location alarms
 * and signals are started, and after five seconds the screen closes and TabHostActivity opens;
 * fields such as number, dialog1, et_otp and fcmstatus carry state between these callbacks.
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
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import com.quameren.interfaces.OnPermissionListener;
import com.quameren.services.SOSService;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.interfaces.OtpReceivedInterface;
import com.quameren.model.LoginBeans;
import com.quameren.model.UserDataBeans;
import com.quameren.model.VerifyBeans;
import com.quameren.services.FusedLocation;
import com.quameren.services.GPSTracker;
import com.quameren.networking.GeoFenceSignals;
import com.quameren.networking.KillSignalAPICall;
import com.quameren.networking.PwonSignal;
import com.quameren.networking.SettingsAPICall;
import com.quameren.services.UpdateCoordinatesFusedApiService;
import com.quameren.services.UpdateLocationIntentService;
import com.quameren.networking.UpdateLocationSignal;
import com.quameren.networking.WebRequest;
import com.quameren.receivers.SmsBroadcastReceiver;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginScreen extends OrbisActivity implements OtpReceivedInterface, View.OnClickListener, View.OnTouchListener {
    /**
     * Captured once when the activity object is built; the alarm branches in getVerifyOtpResponse
     * and startCoordinateFromFusedLocation compare it against KITKAT and M.
     */
    final int SDK_INT = Build.VERSION.SDK_INT;
    double latt;
    double lngg;
    ImageView btn_login;
    PendingIntent pendingIntent;
    AlarmManager alarmManager;
    Intent alarm;
    Calendar calendar;
    Call<VerifyBeans> otpverify_ResponseCall;
    /**
     * lat and lng start as "0.0" so intialize_ID swaps in the last saved coordinates; number holds
     * the phone number sent by login and reused by verify_OTP; lindex is filled from the verify
     * reply.
     */
    String lat = "0.0", lng = "0.0", number, lindex = "";
    String ref_id = "";
    FirebaseJobDispatcher firebaseJobDispatcher;
    /**
     * Read once in onCreate from preferences; a status of "0" makes the login and OTP buttons do
     * nothing, and a later change to the stored value is not seen until the activity is created
     * again.
     */
    String fcmstatus = "", fcmmessage = "";
    private Dialog dialog;
    VerifyBeans verify_otpresponse;
    String device_type = "android";
    /**
     * first_time is set to "First_time" before verifying and to "RESEND" before a resend;
     * device_token is reread from preferences on each verify.
     */
    String device_id, device_token, first_time = "";
    TextView tv_login, resend_otp;
    WebRequest mWebrequest;
    RelativeLayout rl_login1;
    RelativeLayout rl_phone;
    /**
     * Holds the OTP dialog; otp_Dialog replaces it, the cancel button sets it to null, and
     * onOtpReceived treats null as no dialog being open.
     */
    Dialog dialog1;
    /**
     * get_otp keeps the code returned by the login reply; app_type is sent unchanged with each
     * verify request.
     */
    String get_otp, app_type = "OrbisRedAlert";
    EditText et_phone, et_otp;
    Button btn_login_otp, btn_cancel_otp;
    LoginBeans loginResponse;
    GPSTracker gpsTracker;
    Call<LoginBeans> loginResponseCall;
    private SmsBroadcastReceiver mSmsBroadcastReceiver;
    private TextView countDownTimerOtp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);
        // The receiver reports codes back through this activity's onOtpReceived and onOtpTimeout.
        mSmsBroadcastReceiver = new SmsBroadcastReceiver();
        mSmsBroadcastReceiver.setOnOtpListeners(this);
        //register intent filters for incoming SMS from Google and the Network
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Registered on the application context rather than the activity, so it stays registered
        // past this screen until getVerifyOtpResponse unregisters it after a successful HTTP
        // reply.
        getApplicationContext().registerReceiver(mSmsBroadcastReceiver, intentFilter);
        // Starting the retriever only after registration means a matching SMS that arrives at once
        // still finds a receiver.
        startSMSListener();
        firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(LoginScreen.this));
        mWebrequest = WebRequest.getSingleton(LoginScreen.this);
        dialog1 = new Dialog(LoginScreen.this);
        fcmstatus = preferences.getString("FCMSignalStatusHS2", "");
        fcmmessage = preferences.getString("FCMSignalmessageHS2", "");
        Utility.status_bar_color_change(LoginScreen.this);
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            boolean enabled = manager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        // intialize_ID binds the views and reads saved coordinates, so it has to run before any
        // click can reach onClick.
        intialize_ID();

        // The permission result is handed to these three callbacks, none of which changes anything
        // on this screen.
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
        // The explanation dialog appears only when neither SEND_SMS nor CALL_PHONE is held; if
        // either one is granted, no request is made here.
        if (!permissions.hasPermission(Manifest.permission.SEND_SMS)
                && !permissions.hasPermission(Manifest.permission.CALL_PHONE)) {
            acceptPermissions();
        }
        // Cancels location alarms a previous session may have left. PendingIntent matching
        // compares the target component and request code, so these intents match the ones built
        // with request code 0 in startCoordinateFromFusedLocation and in the gpsposcriteria "3"
        // branch of getVerifyOtpResponse.
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent alarm = new Intent(LoginScreen.this, UpdateLocationIntentService.class);
            PendingIntent pendingIntent = PendingIntent.getService(
                    LoginScreen.this, 0,
                    alarm, 0);
            alarmManager.cancel(pendingIntent);
            AlarmManager alarmManagers = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intentAlarm = new Intent(LoginScreen.this, UpdateCoordinatesFusedApiService.class);
            PendingIntent pendingIntents = PendingIntent.getService(
                    LoginScreen.this, 0,
                    intentAlarm, 0);
            alarmManagers.cancel(pendingIntents);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops both location services in case they are still running, so nothing posts
        // coordinates until a new sign-in restarts them.
        stopService(new Intent(getApplicationContext(), UpdateLocationIntentService.class));
        stopService(new Intent(getApplicationContext(), UpdateCoordinatesFusedApiService.class));

    }

    private EasyPermissions permissions;

    /**
     * Shows an explanatory dialog first; the system permission prompt is requested only when its
     * button is pressed, and tapping outside does not close it.
     */
    private void acceptPermissions() {
        dialog = new Dialog(LoginScreen.this);
        if (dialog != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_accept_permissions);
            dialog.setCanceledOnTouchOutside(false);
            TextView btnAllowAutoStart = (TextView) dialog.findViewById(R.id.btn_allow_autostart);
            btnAllowAutoStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Both permissions are asked in one request after the dialog is dismissed; the
                    // outcome goes to the listener built in onCreate.
                    permissions.request(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
                }
            });
            dialog.show();
        }
    }

    /**
     * The retriever listens for one matching SMS for up to five minutes and delivers it as an
     * SMS_RETRIEVED_ACTION broadcast to the receiver registered in onCreate; neither task listener
     * reacts, so if starting fails the code can still be typed by hand.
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

    private void intialize_ID() {
        // The ANDROID_ID setting becomes device_id, sent as a field separate from the identifier
        // getDeviceIMEI returns.
        device_id = Settings.Secure.getString(LoginScreen.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        rl_login1 = (RelativeLayout) findViewById(R.id.rl_login);
        // Touches on the outer layout go to onTouch below, which consumes them.
        rl_login1.setOnTouchListener(this);
        btn_login = (ImageView) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
        // Alpha runs 0 to 255, so 45 leaves the phone field background about 18 percent opaque.
        rl_phone.getBackground().setAlpha(45);
        et_phone = (EditText) findViewById(R.id.et_phone);
        tv_login = (TextView) findViewById(R.id.tv_login);
        Utility.text_font_helvetica(LoginScreen.this, tv_login);
        try {
            gpsTracker = new GPSTracker(LoginScreen.this);
            // Both values still hold their "0.0" defaults here, so each is replaced by the
            // coordinate saved under currentLATTITUDE or currentLONGITUDE, or by "" when none has
            // been saved.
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
        // the event unconsumed so the click listener still fires.
        btn_login.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Vibrator vibratorManager = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibratorManager.vibrate(50);
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Constructed on every click, whatever view was pressed; the instance is not kept.
        new FusedLocation(LoginScreen.this);
        switch (v.getId()) {
            case R.id.btn_login:
                // A fresh tracker is asked for a location before the checks, so a reading is
                // requested even when a check below fails.
                gpsTracker = new GPSTracker(LoginScreen.this);
                gpsTracker.getLocation();
                // Checks run in order: network, GPS status, location setting, then empty number;
                // the first failure shows its own prompt and stops there.
                if (isNetworkAvailable()) {
                    if (Utility.checkGpsStatus(LoginScreen.this)) {
                        if (isLocationEnable()) {
                            try {
                                if (et_phone.getText().toString().equalsIgnoreCase("")) {
                                    showToast("Please enter phone number");
                                    et_phone.requestFocus();
                                } else {
                                    if (fcmstatus.equalsIgnoreCase("0")) {
                                        // login is blocked while the FCM signal status is "0"
                                    } else {
                                        // The trimmed number is kept in the field for verify_OTP
                                        // and saved under NUMBER, which the resend case reads
                                        // back.
                                        number = et_phone.getText().toString().trim();
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("NUMBER", number);
                                        editor.commit();
                                        login(number);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                appendLog(getLocalClassName() + "  " + e.toString());
                            }
                        } else {
                            checkLocationEnable(LoginScreen.this);
                        }
                    } else {
                        gpsCheck(LoginScreen.this);
                    }
                } else {
                    showBuilder(LoginScreen.this, "Network Error", "Please Connect to the Internet");
                }
                break;
            // Same checks and request as loginWithOTP, except that an exception here is also
            // written with appendLog.
            case R.id.btn_login_otp:
                try {
                    if (Utility.checkGpsStatus(LoginScreen.this)) {
                        if (isLocationEnable()) {
                            if (et_otp.getText().toString().equalsIgnoreCase("")) {
                                showToast("Please Enter OTP");
                            } else {
                                if (fcmstatus.equalsIgnoreCase("0")) {
                                    // verification is blocked while the FCM signal status is "0"
                                } else {
                                    first_time = "First_time";
                                    String otp_final = et_otp.getText().toString();
                                    device_token = preferences.getString("DEVICE_TOKEN", "");
                                    // Uses the number field set by the latest login click; a
                                    // resend does not change it.
                                    verify_OTP(number, app_type, device_type, device_id, device_token, otp_final);
                                }
                            }
                        } else {
                            checkLocationEnable(LoginScreen.this);
                        }
                    } else {
                        gpsCheck(LoginScreen.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    appendLog(e.toString());
                }
                break;
            case R.id.btn_cancel_otp:
                // Setting the field to null makes onOtpReceived ignore a code that arrives after
                // cancelling.
                dialog1.dismiss();
                dialog1 = null;
                break;
            case R.id.resend_otp:
                // Resends to the number saved under NUMBER; login then builds a fresh OTP dialog
                // and starts another countdown.
                first_time = "RESEND";
                String resend_number = preferences.getString("NUMBER", "");
                login(resend_number);
                break;
        }
    }

    /**
     * Called by onOtpReceived once the retrieved code is in et_otp; it repeats the GPS, location,
     * empty-code and fcmstatus checks of the OTP button before verifying.
     */
    public void loginWithOTP() {
        try {
            if (Utility.checkGpsStatus(LoginScreen.this)) {
                if (isLocationEnable()) {
                    if (et_otp.getText().toString().equalsIgnoreCase("")) {
                        showToast("Please Enter OTP");
                    } else {
                        if (fcmstatus.equalsIgnoreCase("0")) {
                            // verification is blocked while the FCM signal status is "0"
                        } else {
                            first_time = "First_time";
                            String otp_final = et_otp.getText().toString();
                            device_token = preferences.getString("DEVICE_TOKEN", "");
                            verify_OTP(number, app_type, device_type, device_id, device_token, otp_final);
                        }
                    }
                } else {
                    checkLocationEnable(LoginScreen.this);
                }
            } else {
                gpsCheck(LoginScreen.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the verify request from the phone number, app and device fields, carrier name, model
     * and OS release, saves the number under the lowercase key "number" (separate from "NUMBER"),
     * and hands the call to getVerifyOtpResponse to run.
     */
    private void verify_OTP(String number, String app_type, String device_type, String device_id, String device_token, String verifyotp) {
        TelephonyManager tManager = (TelephonyManager) LoginScreen.this.getBaseContext().getSystemService(LoginScreen.this.TELEPHONY_SERVICE);
        otpverify_ResponseCall = WebRequest.apiInterface.verifyOTP("Orbis Red Alert Professional",
                "1.2.0", getDeviceIMEI(), number, app_type, device_type,
                device_id, device_token, verifyotp, tManager.getNetworkOperatorName(), android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("number", number);
        editor.commit();
        showLog(number);
        getVerifyOtpResponse(otpverify_ResponseCall);
    }

    @Override
    public String getDeviceIMEI() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("IMEI_NUMBER", " ");
            editor.commit();
            return "";
        } else {
            String deviceUniqueIdentifier = null;
            TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            if (null != tm) {
                deviceUniqueIdentifier = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            }
            if (null == deviceUniqueIdentifier || 0 == deviceUniqueIdentifier.length()) {
                deviceUniqueIdentifier = Settings.Secure.getString(LoginScreen.this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("IMEI_NUMBER", deviceUniqueIdentifier);
            editor.commit();
            return deviceUniqueIdentifier;
        }
    }

    /**
     * The progress dialog opened here stays up on the success path until move_withDelay closes it
     * five seconds later; a non-"1" status or an unsuccessful HTTP reply just dismisses it with no
     * message, while a network failure shows the wrong-OTP alert.
     */
    private void getVerifyOtpResponse(Call<VerifyBeans> otpverifyResp) {
        showProgressDialog(LoginScreen.this, "Verifying OTP...");
        otpverifyResp.enqueue(new Callback<VerifyBeans>() {
            @Override
            public void onResponse(Call<VerifyBeans> call, Response<VerifyBeans> response) {
                if (response.isSuccessful()) {
                    try {
                        // Done on any successful HTTP reply, even one with a failing status;
                        // unregistering a receiver that is not registered throws, which the catch
                        // absorbs.
                        getApplicationContext().unregisterReceiver(mSmsBroadcastReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    verify_otpresponse = response.body();
                    String status = response.body().getStatus();
                    String message = response.body().getMessage();
                    if (status.equalsIgnoreCase("1")) {
                        UserDataBeans userdata = verify_otpresponse.getData();
                        String name = userdata.getFullname();
                        ref_id = userdata.getRef();
                        String email = userdata.getEmailaddress();
                        String address = userdata.getContractarea();
                        String officeAdd = userdata.getOffice();
                        lindex = userdata.getLindex();
                        // An updateTemplateSettings of "0" stores the built-in defaults instead of
                        // the server's values; a null value falls to the else branch.
                        if (userdata.getUpdateTemplateSettings() != null && (userdata.getUpdateTemplateSettings().equalsIgnoreCase("0"))) {
                            // The defaults are kept both as one JSON string under OTADATA and, for
                            // some keys, as separate preferences; e.g. coordinatesRefreshTime "45"
                            // later gives a 45000 ms alarm in startCoordinateFromFusedLocation.
                            JSONObject ota = new JSONObject();
                            try {
                                ota.put("sms", "1");
                                ota.put("FingerPrint", "0");
                                ota.put("gpsFrequencyUpdateTime", "15");
                                ota.put("CalDetected", "0");
                                ota.put("coordinatesRefreshTime", "45");
                                ota.put("triggerSos", "1");
                                ota.put("ripAlarm", "0");
                                ota.put("fallDetect", "0");
                                ota.put("gpsposcriteria", "4");
                                ota.put("settingName", "Default");
                                ota.put("fallSenstivity", "3");
                                ota.put("minmandowntimerminutes", "5");
                                ota.put("minmandowntimerseconds", "0");
                                ota.put("maxmandowntimerminutes", "60");
                                ota.put("minambertimerhours", "0");
                                ota.put("minambertimerminutes", "5");
                                ota.put("maxambertimerhours", "12");
                                ota.put("maxambertimerminutes", "0");
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("OTADATA", ota.toString());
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
                                // With defaults, gpsposcriteria is "4", so the PUD geofence signal
                                // and activity-based update start directly, as in the "4" branch
                                // of the else block.
                                GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "PUD");
                                // oldPudTime is stored in whole seconds: milliseconds divided by
                                // 1000 with the remainder dropped, e.g. 12345678 ms becomes
                                // "12345".
                                new Session(LoginScreen.this).setPrefrences("oldPudTime", String.valueOf(System.currentTimeMillis() / 1000));
                                updatePUDByActivity();
                            } catch (
                                    JSONException e) {
                                e.printStackTrace();
                                appendLog(getLocalClassName() + "  " + e.toString());
                            }
                        } else {
                            // Server values are copied into OTADATA and into individual preference
                            // keys read elsewhere in the app.
                            JSONObject ota = new JSONObject();
                            try {
                                ota.put("triggerSos", userdata.getTriggerSos());
                                ota.put("ripAlarm", userdata.getRipAlarm());
                                ota.put("escalation_status", userdata.getEscalation_status());
                                ota.put("fallDetect", userdata.getFallDetect());
                                ota.put("gpsposcriteria", userdata.getGpsposcriteria());
                                ota.put("settingName", userdata.getSettingName());
                                ota.put("fallSenstivity", userdata.getFallSenstivity());
                                ota.put("minmandowntimerminutes", userdata.getMinmandowntimerminutes());
                                ota.put("minmandowntimerseconds", userdata.getMinmandowntimerseconds());
                                ota.put("maxmandowntimerminutes", userdata.getMaxmandowntimerminutes());
                                ota.put("maxmandowntimerseconds", userdata.getMaxmandowntimerseconds());
                                ota.put("minambertimerhours", userdata.getMinambertimerhours());
                                ota.put("minambertimerminutes", userdata.getMinambertimerminutes());
                                ota.put("maxambertimerhours", userdata.getMaxambertimerhours());
                                ota.put("maxambertimerminutes", userdata.getMaxambertimerminutes());
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("OTADATA", ota.toString());
                                editor.putString("settingId", userdata.getSettingId());
                                editor.putString("updateTemplateSettings", userdata.getUpdateTemplateSettings());
                                editor.putString("SOSDetected", userdata.getTriggerSos());
                                editor.putString("AmberTimerPreAlertMinutes", userdata.getAmber_timer_pre_alert_minutes());
                                editor.putString("AmberTimerPreAlertSecond", "0");
                                editor.putString("escalation_status", userdata.getEscalation_status());
                                editor.putString("settingName", userdata.getSettingName());
                                // presslabel "1" maps to level "0" and "2" to "1"; any other value
                                // leaves the stored pressdetectedlevel unchanged.
                                if (userdata.getPresslabel().equalsIgnoreCase("1")) {
                                    editor.putString("pressdetectedlevel", "0");
                                } else if (userdata.getPresslabel().equalsIgnoreCase("2")) {
                                    editor.putString("pressdetectedlevel", "1");
                                }
                                editor.putString("FingerPrint", userdata.getFinger_print_lock());
                                // The raw flag is kept under FingerPrint and a readable form under
                                // FINGERPRINT: "1" gives "Activated", anything else "Deactivated".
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
                                editor.putString("PUD_TIMER", userdata.getGpsfrequencyupdate());
                                editor.putString("settings", userdata.getSettings());
                                editor.putString("gpsposcriteria", userdata.getGpsposcriteria());
                                editor.putString("ripalarm", userdata.getRipAlarm());
                                editor.putString("fallDetected", userdata.getFallDetect());
                                editor.putString("FallDetectSenstivityApi", userdata.getFallSenstivity());
                                editor.putString("PressLevelApi", userdata.getPresslabel());
                                editor.putString("activity_based_locations", userdata.getActivity_based_locations());
                                editor.putString("gpsFrequencyUpdateTime", userdata.getGpsfrequencyupdate());
                                editor.commit();
                                gpsTracker = new GPSTracker(LoginScreen.this);
                                // The second pair of assignments replaces the first, so the
                                // coordinates used come from the GPSTracker.
                                latt = FusedLocationManager.getInstance(LoginScreen.this).getLatitude();
                                lngg = FusedLocationManager.getInstance(LoginScreen.this).getLongitude();
                                latt = gpsTracker.getLatitude();
                                lngg = gpsTracker.getLongitude();
                                // Location scheduling here happens only when activity-based
                                // locations is "0"; a null or other value skips both branches.
                                if (userdata.getActivity_based_locations() != null && (userdata.getActivity_based_locations().equalsIgnoreCase("0"))) {
                                    if (userdata.getGpsposcriteria().equalsIgnoreCase("3")) {
                                        UpdateLocationSignal.sendUpdateSignal(LoginScreen.this, latt, lngg);
                                        // The frequency string is parsed with no scale factor and
                                        // added straight to the current time in milliseconds, e.g.
                                        // "15" makes the alarm due 15 ms from now. A non-numeric
                                        // value throws NumberFormatException, which this catch for
                                        // JSONException does not handle.
                                        int interval = Integer.valueOf(userdata.getGpsfrequencyupdate());
                                        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                        alarm = new Intent(LoginScreen.this, UpdateLocationIntentService.class);
                                        pendingIntent = PendingIntent.getService(LoginScreen.this, 0, alarm, 0);
                                        // Below KitKat set is already exact; from KitKat setExact
                                        // is needed for exact timing, and from Marshmallow
                                        // setExactAndAllowWhileIdle also lets the one-shot alarm
                                        // fire in Doze.
                                        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
                                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
                                        } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
                                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
                                        } else if (SDK_INT >= Build.VERSION_CODES.M) {
                                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
                                        }
                                    } else if (userdata.getGpsposcriteria().equalsIgnoreCase("4")) {
                                        GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "PUD");
                                        new Session(LoginScreen.this).setPrefrences("oldPudTime", String.valueOf(System.currentTimeMillis() / 1000));
                                        updatePUDByActivity();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                appendLog(getLocalClassName() + "  " + e.toString());
                            }
                        }
                        // Written on both branches; Triggerfrom is "PUD" here and is changed to
                        // "PWON" further down, after the PWON signal has been sent.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("Name", name);
                        editor.putString("useremail", email);
                        editor.putString("address_one", address);
                        editor.putString("address_two", officeAdd);
                        editor.putString("STATUS", status);
                        editor.putString("L_INDEX", lindex);
                        editor.putString("REF_ID", ref_id);
                        editor.putString("Triggerfrom", "PUD");
                        editor.commit();
                        gpsTracker = new GPSTracker(LoginScreen.this);
                        // Same replacement as above: the GPSTracker reading is saved as the
                        // current position, which intialize_ID reads on the next launch.
                        latt = FusedLocationManager.getInstance(LoginScreen.this).getLatitude();
                        lngg = FusedLocationManager.getInstance(LoginScreen.this).getLongitude();
                        latt = gpsTracker.getLatitude();
                        lngg = gpsTracker.getLongitude();
                        SharedPreferences.Editor editoree = preferences.edit();
                        editoree.putString("currentLONGITUDE", String.valueOf(lngg));
                        editoree.putString("currentLATTITUDE", String.valueOf(latt));
                        editoree.commit();
                        calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        // The settings and kill-signal requests, the SOS service and the PWON
                        // signal are started in this order before the screen change is scheduled.
                        SettingsAPICall.getSettings(LoginScreen.this);
                        KillSignalAPICall.getKillSignal(LoginScreen.this);
                        Intent intent_service = new Intent(getApplicationContext(), SOSService.class);
                        startService(intent_service);
                        PwonSignal.sendPWONSignal(LoginScreen.this, "PWON");
                        SharedPreferences.Editor editx = preferences.edit();
                        editx.putString("Triggerfrom", "PWON");
                        editx.putString("geofence_settings", userdata.getGeofence_settings());
                        editx.commit();
                        // Only schedules the move; the fused coordinate alarm and geofence
                        // preferences below still run at once on this thread, well before the
                        // five-second task fires.
                        move_withDelay();
                        startCoordinateFromFusedLocation();
                        // A geofence_settings of "1" stores the fence centre, name and radius
                        // through Session; other values leave earlier fence values in place.
                        if (userdata.getGeofence_settings().equalsIgnoreCase("1")) {
                            new Session(LoginScreen.this).setPrefrences("GeolatSaved", userdata.getGeofence_latitude());
                            new Session(LoginScreen.this).setPrefrences("GeolngSaved", userdata.getGeofence_longitude());
                            new Session(LoginScreen.this).setPrefrences("title", userdata.getGeofence_name());
                            new Session(LoginScreen.this).setPrefrences("radius", userdata.getGeofence_radius());
                        }
                    } else {
                        dismissProgressDialog();
                    }
                } else {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<VerifyBeans> call, Throwable t) {
                dismissProgressDialog();
                showBuilder(LoginScreen.this, "Alert", "Please enter correct OTP");
                t.printStackTrace();
            }
        });
    }

    @Override
    public float distance(double lat_a, double lng_a, double lat_b, double lng_b) {
        Location loc1 = new Location("");
        loc1.setLatitude(lat_a);
        loc1.setLongitude(lng_a);

        Location loc2 = new Location("");
        loc2.setLatitude(lat_b);
        loc2.setLongitude(lng_b);

        float distanceInMeters = loc1.distanceTo(loc2);
        return (distanceInMeters);

    }

    /**
     * Schedules one UpdateCoordinatesFusedApiService start coordinatesRefreshTime seconds from
     * now, e.g. "45" gives 45 × 1000 = 45000 ms. It relies on getVerifyOtpResponse having stored
     * that key, since the "" default makes Integer.valueOf throw NumberFormatException.
     */
    public void startCoordinateFromFusedLocation() {
        int interval = (Integer.valueOf(preferences.getString("coordinatesRefreshTime", ""))) * 1000;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarm = new Intent(LoginScreen.this, UpdateCoordinatesFusedApiService.class);
        // Request code 0 and the same target service as in onCreate, so the cancel there matches
        // this alarm.
        PendingIntent pendingIntent = PendingIntent.getService(LoginScreen.this, 0, alarm, 0);
        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        } else if (SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        }
    }

    Timer timer = new Timer();

    /**
     * Waits 5000 ms on the Timer's own background thread, then closes the OTP and progress
     * dialogs, finishes this screen and opens TabHostActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void move_withDelay() {
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                    dialog1.dismiss();
                    dismissProgressDialog();
                    LoginScreen.this.finish();
                    Intent intent = new Intent(LoginScreen.this, TabHostActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }, 5000L);
        } catch (Exception e) {
            e.printStackTrace();
            appendLog(getLocalClassName() + "  " + e.toString());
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
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.rl_login1) {
            try {
                dialog1.setCancelable(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from a settings screen opened by one of the
        // prompts.
        gpsCheck(LoginScreen.this);

    }

    private NfcAdapter mNfcAdapter;

    /**
     * On a device without NFC getDefaultAdapter returns null and the resulting exception is
     * caught, so no dialog is shown; when NFC is present but off, the dialog offers the NFC
     * settings screen.
     */
    private void showNFCAlert() {
        try {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (!mNfcAdapter.isEnabled()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(LoginScreen.this);
                dialog.setMessage(getResources().getString(R.string.nfc_not_enabled));
                dialog.setPositiveButton(getResources().getString(R.string.open_Nfc_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent myIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        startActivity(myIntent);
                    }
                });
                dialog.setNegativeButton(getString(R.string.cccancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // back to the app
                    }
                });
                dialog.show();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void login(String number) {
        new FusedLocation(LoginScreen.this);
        // The number is sent with AppSignatureHelper.KeyHash; the SMS Retriever passes on only
        // messages that contain the app's hash string.
        loginResponseCall = WebRequest.apiInterface.userLogin(number, AppSignatureHelper.KeyHash, "Orbis Red Alert");
        getLoginResponse(loginResponseCall);
    }

    /**
     * A status of "1" keeps the code in get_otp, opens the OTP dialog and starts the resend
     * countdown; any other status shows an error alert; an unsuccessful HTTP reply or a network
     * failure only closes the progress dialog.
     */
    private void getLoginResponse(Call<LoginBeans> loginResp) {
        showProgressDialog(LoginScreen.this, "Login...");
        loginResp.enqueue(new Callback<LoginBeans>() {
            @Override
            public void onResponse(Call<LoginBeans> call, Response<LoginBeans> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    loginResponse = response.body();
                    if (response.body().getStatus().equalsIgnoreCase("1")) {
                        get_otp = response.body().getOtp();
                        try {
                            otp_Dialog();
                            startResendOtpCountDown();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginScreen.this);
                        builder.setTitle("Error");
                        builder.setMessage("You have entered an unrecognised number, please check and try again. If you are still having problems then please contact Example Support on 0000 000 0000 or email support@support.example");
                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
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

    /**
     * Counts down 30 seconds, showing "00:" plus whole seconds left on each tick, e.g. 29500 ms
     * left shows "00:29" and 5000 ms shows "00:5" with no padding; at the end the countdown row
     * hides and the resend link shows. Each resend starts another timer, and all of them write to
     * the views of the newest dialog.
     */
    private void startResendOtpCountDown() {
        new CountDownTimer(30000L, 1000) {
            public void onTick(long millisUntilFinished) {
                countDownTimerOtp.setText("00:" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                llCountDown.setVisibility(View.GONE);
                resend_otp.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    private LinearLayout llCountDown, llResend;

    /**
     * Dismisses any earlier dialog and rebinds et_otp, the buttons and the countdown views to the
     * new one, so onClick and onOtpReceived always read the latest dialog; back presses cannot
     * dismiss it.
     */
    private void otp_Dialog() {
        if (dialog1 != null) {
            dialog1.dismiss();
        }
        dialog1 = new Dialog(LoginScreen.this);
        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog1.setContentView(R.layout.otp_layout);
        dialog1.setCancelable(false);
        et_otp = (EditText) dialog1.findViewById(R.id.et_otp);
        llCountDown = (LinearLayout) dialog1.findViewById(R.id.llCounter);
        btn_login_otp = (Button) dialog1.findViewById(R.id.btn_login_otp);
        btn_cancel_otp = (Button) dialog1.findViewById(R.id.btn_cancel_otp);
        resend_otp = (TextView) dialog1.findViewById(R.id.resend_otp);
        countDownTimerOtp = (TextView) dialog1.findViewById(R.id.txtCountDownTimer);
        llResend = (LinearLayout) dialog1.findViewById(R.id.llResend);
        resend_otp.setOnClickListener(this);
        btn_cancel_otp.setOnClickListener(this);
        btn_login_otp.setOnClickListener(this);
        dialog1.show();
    }

    @Override
    public void onOtpReceived(String otp) {
        if (dialog1 == null) {
            return;
        }
        this.et_otp = (EditText) dialog1.findViewById(R.id.et_otp);
        et_otp.setText(otp);
        loginWithOTP();
        llResend.setVisibility(View.GONE);
    }

    @Override
    public void onOtpTimeout() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean canRun = Settings.canDrawOverlays(this);
            }
        }
    }

}
