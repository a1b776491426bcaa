/*
 * Shows the device's Android ID, model, OS release, carrier name and SIM serial number on one
 * screen; the IMEI view is given an empty string. onCreate looks up the views and wires their
 * listeners in initializeID, then fills them once in deviceID from Settings.Secure, Build and
 * TelephonyManager. It also registers this activity with Session as the OnSipDialogShowService, so
 * showDialogView can be invoked from outside this class. The back arrow returns to
 * TabHostActivity, and touching the root layout hides the soft keyboard.
 */
package com.quameren.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.quameren.R;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.interfaces.OnSipDialogShowService;

public class DeviceInfoActivity extends OrbisActivity implements OnSipDialogShowService, View.OnClickListener, View.OnTouchListener {

    RelativeLayout rlDeviceInfo;
    ImageView ivBack ;

    TextView tvDeviceId, tvIemi, tvCarrier, tvModel, tvVersion,tvSerial;

    private Session mSession;
    TelephonyManager tManager;


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info_screen);
        Utility.status_bar_color_change(DeviceInfoActivity.this);

        mSession = new Session(DeviceInfoActivity.this);
        // Registration goes through a static setter on Session, not through the mSession instance
        // created just above.
        Session.setOnSipDialogShowService(DeviceInfoActivity.this);

        // initializeID must run before deviceID, because deviceID writes into the views it
        // assigns; reversed, the first setText would throw inside deviceID's catch and leave the
        // screen unfilled.
        initializeID();

        deviceID();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    private void deviceID() {

        // Any exception from a lookup stops the remaining ones, so later views keep their layout
        // text; the error is only printed, never shown to the user.
        try {

            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            tvDeviceId.setText(android_id);


            // Kept in a field, but it is read only within this method.
            tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            String IMEI = "";
            tManager.getPhoneType();
            tvIemi.setText(IMEI);

            String model_n = Build.MODEL;
            tvModel.setText(model_n);

            String carrierName = tManager.getNetworkOperatorName();
            tvCarrier.setText(carrierName);

            String os_version = Build.VERSION.RELEASE;
            tvVersion.setText(os_version);

            String simSerialNo = tManager.getSimSerialNumber();
            tvSerial.setText(simSerialNo);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initializeID() {


        rlDeviceInfo = findViewById(R.id.rl_device_info);
        // Touches anywhere on the root layout go to onTouch, which hides the keyboard.
        rlDeviceInfo.setOnTouchListener(this);

        tvDeviceId = findViewById(R.id.tv_device_id);
        tvIemi = findViewById(R.id.tv_iemi);
        tvSerial = findViewById(R.id.tv_serialno);
        tvCarrier = findViewById(R.id.tv_carrier);
        tvModel = findViewById(R.id.tv_model);
        tvVersion = findViewById(R.id.tv_version);

        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() ==R.id.iv_back)
        {
            // Set to true just before leaving this screen for TabHostActivity.
            DashboardActivity.onbackPressForFingerPrint= true;

            Intent intent=new Intent(this,TabHostActivity.class);

            // With CLEAR_TOP, an existing TabHostActivity in the task is brought forward and the
            // activities above it are removed, rather than a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            // Finishing keeps this screen out of the back stack after the transition.
            finish();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // Returning true consumes every touch on the layout, so it is not passed on further.
        return true;
    }

    @Override
    public void showDialogView() {

        // When the app is in the background, the package named below is launched by name;
        // otherwise the SIP dialog is shown over this activity.
        if(isAppIsInBackground(DeviceInfoActivity.this)){
            String packName = "com.orbisalertNew";
            launchApp(packName,DeviceInfoActivity.this);
        }else{
            showDialogForSip(DeviceInfoActivity.this);
        }

    }

}
