/*
 * Shows device details: the ANDROID_ID, model, network operator name, OS release and SIM serial,
 * plus an IMEI field that is given an empty string. onCreate has to find the views in intialize_ID
 * before device_ID writes into them. The back icon returns to TabHostActivity, a touch on the root
 * layout hides the keyboard, and the activity registers itself with Session so it receives
 * showDialogView calls.
 */
package com.quameren.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameren.R;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.interfaces.OnSipDialogShowService;

public class DeviceInfoScreen extends OrbisActivity implements OnSipDialogShowService, View.OnClickListener, View.OnTouchListener {
    TelephonyManager tManager;
    TextView tv_device_id, tv_iemi, tv_serialno, tv_carrier, tv_model, tv_version;
    RelativeLayout rl_device_info;
    ImageView iv_back;
    private Session mSession;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info_screen);
        Utility.status_bar_color_change(DeviceInfoScreen.this);
        mSession = new Session(DeviceInfoScreen.this);
        // Registers this activity through a static setter on Session as the OnSipDialogShowService
        // to call.
        Session.setOnSipDialogShowService(DeviceInfoScreen.this);
        intialize_ID();
        device_ID();

    }

    //getting of device information
    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    private void device_ID() {
        // A single try covers every read, so if any call throws, for instance a SecurityException
        // from a telephony read, each view after it keeps its layout text.
        try {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            tv_device_id.setText(deviceId);
            tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            String deviceIMEI = "";
            tManager.getPhoneType();
            tv_iemi.setText(deviceIMEI);
            tv_model.setText(Build.MODEL);

            // The operator name can be an empty string when the device is not registered on a
            // network.
            String carrierName = tManager.getNetworkOperatorName();
            tv_carrier.setText(carrierName);

            String versionRelease = Build.VERSION.RELEASE;
            tv_version.setText(versionRelease);

            String simSerialNo = tManager.getSimSerialNumber();
            tv_serialno.setText(simSerialNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //intialize the views
    private void intialize_ID() {
        rl_device_info = (RelativeLayout) findViewById(R.id.rl_device_info);
        rl_device_info.setOnTouchListener(DeviceInfoScreen.this);
        tv_device_id = (TextView) findViewById(R.id.tv_device_id);
        tv_iemi = (TextView) findViewById(R.id.tv_iemi);
        tv_serialno = (TextView) findViewById(R.id.tv_serialno);
        tv_carrier = (TextView) findViewById(R.id.tv_carrier);
        tv_model = (TextView) findViewById(R.id.tv_model);
        tv_version = (TextView) findViewById(R.id.tv_version);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(DeviceInfoScreen.this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back:
                // Sets the static DashboardActivity.onbackPressForFingerPrint flag before
                // navigating away.
                DashboardActivity.onbackPressForFingerPrint = true;
                Intent intent = new Intent(DeviceInfoScreen.this, TabHostActivity.class);
                // CLEAR_TOP reuses a TabHostActivity already in the task and removes the
                // activities above it; finish() closes this screen in any case.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                finish();
                break;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // Returning true consumes the touch, so the root layout reacts to nothing else.
        return true;
    }

    //Call Dialog for sip call show
    @Override
    public void showDialogView() {
        // When the app is in the background the fixed package below is launched; only in the
        // foreground is the SIP dialog shown over this screen.
        if (isAppIsInBackground(DeviceInfoScreen.this)) {
            String packageName = "com.orbisalertNew";
            launchApp(packageName, DeviceInfoScreen.this);
        } else {
            showDialogForSip(DeviceInfoScreen.this);
        }
    }


}
