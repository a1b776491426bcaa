/*
 * Lets the user pick a status from a spinner, type a free-text message and send the pair as an
 * "STA" signal. onCreate loads the device identity, FCM flags and last stored coordinates from
 * preferences, and intialize_ID wires the views. onClick checks GPS, location and non-empty text,
 * then picks a delivery path. With network, signal_Send builds a Retrofit call that
 * getSignalResponse enqueues. Offline, the message goes out by SMS when the "sms" preference is
 * "1", and otherwise into the local database through queueSignal. Those paths share instance
 * fields such as date, time, status and speed, so each branch sets them before queueSignal reads
 * them.
 */
package com.quameren.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.database.DatabaseHelper;
import com.quameren.interfaces.OnSipDialogShowService;
import com.quameren.model.AllSignalModel;
import com.quameren.model.SignalBeans;
import com.quameren.networking.TriggerSignal;
import com.quameren.networking.WebRequest;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the click and touch listeners itself. It also implements OnSipDialogShowService so
 * Session can call showDialogView, after onCreate registers it through
 * Session.setOnSipDialogShowService.
 */
public class MessageActivity extends OrbisActivity implements OnSipDialogShowService,View.OnClickListener, View.OnTouchListener {
    WebRequest mWebrequest;
    /**
     * Refreshed from get_current_date and get_current_time before each send. Their concatenation
     * fills both timestamp fields of a signal.
     */
    String date, time;
    TextView tv_message, tv_Title, txtCurrentStatus;
    ImageView iv_back;

    EditText et_message;
    String phoneNumber = "07700900001";

    RelativeLayout rl;
    SignalBeans signal_response;
    Call<SignalBeans> signal_ResponseCall;
    /**
     * Shared between onClick, signal_Send and queueSignal. currentLat and currentLong start as
     * "0.0", which makes onCreate replace them with the stored coordinates. speed holds a version
     * string, not a measured speed.
     */
    String datetime, imei, number, messageType, currentLat = "0.0", currentLong = "0.0", posdatatime, postype, status, interval, speed;
    Spinner sp_status;
    private Session mSession;
    Button iv_send_message;
    /**
     * MD5 of the comma-joined SMS payload without the checksum. It is appended as the last field
     * of the SMS.
     */
    String checksum = "";
    TelephonyManager tManager;
    private DatabaseHelper databaseHelper;
    /**
     * When fcmstatus is "0", the network send and the SMS are both skipped, but the inputs are
     * still cleared.
     */
    String fcmstatus = "", fcmmessage = "";

    @Override
    protected void onPause() {
        super.onPause();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message__screen);
        mWebrequest = WebRequest.getSingleton(this);
        Utility.status_bar_color_change(this);
        mSession = new Session(this);
        Session.setOnSipDialogShowService(this);



        // Captured once at creation, so posdatatime and datetime keep the time the screen opened.
        date = get_current_date();
        time = get_current_time();
        tManager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        datetime = date + time;

        // preferences is not declared in this class, so it is inherited from OrbisActivity.
        // Missing keys fall back to empty strings.
        imei = preferences.getString("IMEI_NUMBER", "");
        number = preferences.getString("number", "");
        posdatatime = date + time;
        fcmstatus = preferences.getString("FCMSignalStatus", "");
        fcmmessage = preferences.getString("FCMSignalmessage", "");
        speed = "v1.2.0";

        databaseHelper = new DatabaseHelper(this);

        // Both fields are still "0.0" here, so stored coordinates always replace them. An absent
        // key leaves "". A stored value of another type would throw, which is caught and logged,
        // leaving "0.0".
        try {
            if (currentLat.equalsIgnoreCase("0.0")){
                currentLat = preferences.getString("currentLATTITUDE", "");
            }
            if (currentLong.equalsIgnoreCase("0.0")){
                currentLong = preferences.getString("currentLONGITUDE", "");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        intialize_ID();
    }
    @SuppressLint("ClickableViewAccessibility")
    private void intialize_ID() {
        rl = (RelativeLayout) findViewById(R.id.rl);
        tv_Title = (TextView) findViewById(R.id.tv_Title);
        Utility.text_font_helvetica(this, tv_Title);
        tv_message = (TextView) findViewById(R.id.tv_message);
        txtCurrentStatus = (TextView) findViewById(R.id.txtCurrentStatus);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        sp_status = findViewById(R.id.sp_status);
        iv_send_message = (Button) findViewById(R.id.iv_send_message);
        iv_send_message.setOnClickListener(this);
        et_message = (EditText) findViewById(R.id.et_message);
        // Touching anywhere on the root layout hides the soft keyboard through onTouch below.
        rl.setOnTouchListener(this);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.array_current_status, R.layout.spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        sp_status.setAdapter(adapter);
        // Looks up the index of "Arrived" in the resource array so the spinner starts on that
        // entry instead of the first.
        int spinnerPosition = adapter.getPosition("Arrived");

        sp_status.setSelection(spinnerPosition);

        showLog(String.valueOf(sp_status.getSelectedItem()));

        // Vibrates for 50 ms on each touch event delivered to the send button. It returns false so
        // the event is not consumed and the click still reaches onClick.
        iv_send_message.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v1.vibrate(50);
                return false;
            }

        });
    }

    @Override
    public void onClick(View v) {
        // For the send button the checks run in order: GPS status, then location enabled, then
        // non-empty text. The first failure shows its own prompt.
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_send_message:
                if (Utility.checkGpsStatus(this)) {
                    if (isLocationEnable()) {
                        // Only an exactly empty field is rejected. Text made only of spaces
                        // passes.
                        if (et_message.getText().toString().equalsIgnoreCase("")) {
                            showToast("Please enter message");
                            et_message.requestFocus();
                            showLog(et_message.getText().toString());
                        }else {
                            // Commas are stripped because the signal is comma-delimited. For
                            // example "late, sorry" with "Arrived" selected becomes status
                            // "Arrived:late sorry".
                            String msg = et_message.getText().toString().replace(",", "");


                            status = sp_status.getSelectedItem() + ":" + msg;
                            // Saved with a synchronous commit before TriggerSignal runs. This
                            // happens for every valid submission, whichever delivery path follows.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("messageStatus", String.valueOf(sp_status.getSelectedItem()));
                            editor.putString("Triggerfrom", "Message");
                            editor.commit();
                            // The trigger signal goes out on every valid submission, independent
                            // of the network check below.
                            TriggerSignal.sendTriggerSignal(this,status,"");
                            date=get_current_date();
                            time=get_current_time();
                            if (isNetworkAvailable()) {
                                // interval and speed are cleared here. speed is set back to the
                                // version string just before signal_Send.
                                interval = "";
                                speed = "";
                                messageType = "STA";
                                postype = "GPS";
                                // On Android O and above the notification is shown directly. Older
                                // versions schedule it with a 500 delay.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    notification("Status & message sent to ARC");
                                }else{
                                    scheduleNotification(getNotification(MessageActivity.this,"Status & message sent to ARC"), 500 );
                                }
                                String msg1 = et_message.getText().toString().replace(",", "");
                                status = sp_status.getSelectedItem() + ":" + msg1;

                                if (posdatatime == "") {
                                    posdatatime = date + time;
                                }

                                // An FCM status of "0" suppresses the network send, but the
                                // spinner and text are still reset below.
                                if (fcmstatus.equalsIgnoreCase("0")){
                                }else {

                                    speed = "v1.2.0";
                                    // date + time is passed both as the signal time and as the
                                    // position time.
                                    signal_Send(date + time, imei,
                                            number, messageType, currentLat,
                                            currentLong, date + time, postype,
                                            status, interval, speed);
                                }

                                // Resets the spinner to its first entry and clears the text once
                                // the send has been started. The result arrives later in
                                // getSignalResponse.
                                sp_status.setSelection(0);

                                et_message.setText("");
                            }else{
                                // Offline, an "sms" preference of "1" selects the SMS path. Any
                                // other value stores the signal locally.
                                if (preferences.getString("sms","").equalsIgnoreCase("1")){
                                    messageType = "STA";
                                    date = get_current_date();
                                    time = get_current_time();
                                    messageType = "STA";
                                    postype = "GPS";
                                    interval = "";
                                    msg = et_message.getText().toString().replace(",", "");
                                    status = sp_status.getSelectedItem() + ":" + msg;
                                    // Checksum input is "PRT" followed by eleven comma-separated
                                    // fields and no checksum. speed here is whatever the field
                                    // holds from earlier sends or from onCreate.
                                    String messagechck = "PRT," + date + time + "," + imei + "," + number + "," + messageType +
                                            "," + currentLat + "," + currentLong + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;

                                    checksum = md5(messagechck);
                                    date = get_current_date();
                                    time = get_current_time();
                                    if (posdatatime == "") {
                                        posdatatime = date + time;
                                    }

                                    speed = "v1.2.0";

                                    sp_status.setSelection(0);
                                    et_message.setText("");
                                    // The SMS repeats those fields with a literal "STA" and
                                    // appends the checksum, giving "PRT" plus twelve
                                    // comma-separated fields.
                                    String messagesend = "PRT," + date + time + "," + imei + "," + number + "," + "STA" + "," + currentLat + "," + currentLong + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;

                                    if (fcmstatus.equalsIgnoreCase("0")){
                                    }else {
                                        phoneNumber = "07700900002";
                                        // The payload and status reach the SMS sender only through
                                        // these static DashboardActivity fields. sendSMS itself
                                        // just triggers Session's SMS callback.
                                        DashboardActivity.sSmsMessage=messagesend;
                                        DashboardActivity.messageStatus = status;
                                       sendSMS("07700900001", messagesend);
                                    }


                                }else{
                                    // No network and SMS disabled: the fields are prepared the
                                    // same way, then persisted by queueSignal for later delivery.
                                    date = get_current_date();
                                    time = get_current_time();
                                    messageType = "STA";
                                    postype = "GPS";
                                    interval = "";
                                    msg = et_message.getText().toString().replace(",", "");
                                    status = sp_status.getSelectedItem() + ":" + msg;
                                    String messagechck = "PRT," + date + time + "," + imei + "," + number + "," + messageType +
                                            "," + currentLat + "," + currentLong + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
                                    checksum = md5(messagechck);
                                    date = get_current_date();
                                    time = get_current_time();

                                    if (posdatatime == "") {
                                        posdatatime = date + time;
                                    }
                                    speed = "v1.2.0";
                                    sp_status.setSelection(0);
                                    et_message.setText("");
                                    // queueSignal reads status, date, time and the other fields
                                    // set just above, so they must be assigned before this call.
                                    queueSignal();

                                }

                            }







                        }

                    } else {
                        // Location services are off: prompts the user to enable them, and nothing
                        // is sent.
                        checkLocationEnable(this);
                    }
                } else {
                    // GPS is off: prompts the user, and nothing is sent.
                    gpsCheck(this);
                }
                break;
        }

    }

    /**
     * Does not send text itself. It creates a Session and calls Session.getSmsCallBack with "STA",
     * which works from the static DashboardActivity fields set before the call.
     */
    private void sendSMS(String phoneNumber, String message)
    {
        new Session(this);
        Session.getSmsCallBack("STA");
    }

    /**
     * Chooses which status and coordinates go into the Retrofit signal call, then hands the call
     * to getSignalResponse. The IMEI and coordinates are read from preferences at call time rather
     * than taken from the arguments.
     */
    private void signal_Send(String datetime, String imei, String number,
                             String messageType, String currentLat,
                             String currentLong, String posdatatime,
                             String postype, String status, String interval, String speed) {

        // Reloads preferences from the named private store before reading the IMEI and
        // coordinates.
        preferences=getSharedPreferences(GlobalConstants.PREF_NAME,MODE_PRIVATE);

        // A gpsPosition of "1" sends the stored coordinates with the user's status text.
        if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
            signal_ResponseCall = WebRequest.apiInterface.signal(datetime,  preferences.getString("IMEI_NUMBER", ""), number,
                    messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime,
                    postype,  status, interval, speed);
        }else {
            // Otherwise this branch needs a non-empty, non-zero stored latitude and GPS switched
            // on.
            if (!preferences.getString("currentLATTITUDE", "").isEmpty() && Double.valueOf(preferences.getString("currentLATTITUDE", "")) != 0.0 && Utility.checkGpsStatus(this)) {
                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                        signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number,
                                messageType, "","", posdatatime,
                                postype,  status, interval, speed);
                    }else{
                        signal_ResponseCall = WebRequest.apiInterface.signal(datetime,  preferences.getString("IMEI_NUMBER", ""), number,
                                messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime,
                                postype,  status, interval, speed);
                    }
                } else {
                    // A non-empty DashboardActivity.eventStatus replaces the user's status text in
                    // the request.
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number,
                            messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime,
                            postype, DashboardActivity.eventStatus, interval, speed);
                }
            } else {
                // No usable latitude or GPS off: the stored coordinates are sent as they are,
                // possibly empty, with the same eventStatus override.
                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime,
                            postype, status, interval, speed);
                } else {
                    signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime,
                            postype, DashboardActivity.eventStatus, interval, speed);
                }
            }
        }

        // Every branch above assigns signal_ResponseCall, so a call always exists when it is
        // enqueued here.
        getSignalResponse(signal_ResponseCall);

    }

    /**
     * Repeats the GPS and location checks each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        gpsCheck(this);
        checkLocationEnable(this);
    }

    /**
     * Runs the request asynchronously. Retrofit on Android delivers these callbacks on the main
     * thread, which lets them show toasts directly.
     */
    private void getSignalResponse(Call<SignalBeans> signalResp) {

        signalResp.enqueue(new retrofit2.Callback<SignalBeans>() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                // Non-2xx responses and onFailure show the failure toast.
                if (response.isSuccessful()) {
                    signal_response = response.body();
                    // Only a body status of "1" counts as delivered. Any other value just shows a
                    // failure toast and is not queued.
                    if (response.body().getStatus().equalsIgnoreCase("1")) {
                        showToast("message sent");
                          } else {
                            showToast("Message Sending Failed");
                    }
                } else {
                    showToast("Message Sending Failed");
                }

            }

            // Transport failures are the only case that stores the signal for retry. queueSignal
            // uses the field values left by the last send.
            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
                showToast("Message Sending Failed");
                queueSignal();
            }
        });
    }

    /** Stores the status, built from this screen's fields, in the offline queue. */
    private void queueSignal() {
        // Copies the shared fields into an AllSignalModel. postDateTime is date + time from the
        // send, while the separate date and time come from the database-format helpers at queueing
        // time.
        AllSignalModel allSignalModel = new AllSignalModel();
        allSignalModel.setSpeed(speed);
        allSignalModel.setImei(imei);
        allSignalModel.setInterval(interval);
        allSignalModel.setStatusType(status);
        allSignalModel.setPostType(postype);
        allSignalModel.setPostDateTime(date + time);
        allSignalModel.setCurrentLng(currentLong);
        allSignalModel.setCurrentLat(currentLat);
        allSignalModel.setMessageType(messageType);
        allSignalModel.setNumber(number);
        allSignalModel.setDate(getCurrentDate());
        allSignalModel.setTime(getCurrentTimeDB());

        databaseHelper.createSignal(allSignalModel);
    }


    /*hide keyboard*/
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hides the keyboard for whichever view has focus. It returns true, consuming the touch on
        // the root layout.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        return true;
    }

    /**
     * Called by Session when a SIP dialog is needed. In the background it launches the named
     * package and records SIPDIALOG as "1" for later handling; in the foreground it shows the
     * dialog at once.
     */
    @Override
    public void showDialogView(){
        if (isAppIsInBackground(this)) {
            String packageName = "com.orbisalertNew";
            launchApp(packageName,MessageActivity.this);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SIPDIALOG", "1");
            editor.commit();
        }else {
            /*Method of OrbisActivity*/
            showDialogForSip(this);
        }

    }



}
