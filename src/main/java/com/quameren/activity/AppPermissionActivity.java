/*
 * Shows one switch per permission or system setting the app relies on, and keeps each switch and
 * its ON/OFF label in step with the real grant state. onCreate reads the current states. It then
 * gives each switch a touch listener that raises a flag, and a checked-change listener that acts
 * only when that flag is set, so setChecked calls made in code start no requests. Turning a switch
 * on starts a runtime request through EasyPermissions or opens a system settings screen; turning
 * one off flips it back on with a toast, except contacts, which offers the app settings page.
 * onResume and onActivityResult read the real state again when the user comes back from those
 * screens.
 */
package com.quameren.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.quameren.R;
import com.quameren.Util.EasyPermissions;
import com.quameren.interfaces.OnPermissionListener;

import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.SEND_SMS;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

public class AppPermissionActivity extends OrbisActivity {

    /**
     * Request codes for the overlay and battery settings screens; onActivityResult matches on them
     * to know which switch to refresh.
     */
    private final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5;
    private final int ACTION_MANAGE_BATTERY_PERMISSION_REQUEST_CODE = 6;
    /**
     * onActivityResult handles this code exactly like the battery code above.
     */
    private final int ACTION_MANAGE_BATTERY_PERMISSION_REQUEST_CODE_SAMSUNG = 7;
    /**
     * Built in onCreate; checks and requests runtime permissions and receives grant results
     * through onRequestPermissionsResult.
     */
    private EasyPermissions permissions;
    /**
     * A touch on the calendar switch sets this flag, and the start of that switch's change handler
     * clears it, so only a change that follows a touch is handled; setChecked calls made in code
     * leave it false and are ignored.
     */
    private boolean isSwitchCalender;

    /**
     * Same touch-flag pattern as isSwitchCalender, one flag per remaining switch.
     */
    private boolean isContacts;
    private boolean isBattery;
    private boolean isLocation;
    private boolean isDisplayApp;
    private boolean isSMS;
    private boolean isTelephone;
    private boolean isActivityRecog;


    /**
     * Power service, used in onCreate and onActivityResult to ask whether this package is exempt
     * from battery optimizations.
     */
    private PowerManager pm;
    private LinearLayout llActivityRecog;

    public ImageView ivBack;
    public SwitchCompat switchCalender,btnActivityRecog,btnLocation,btnBatteryOpt,btnDisplayApp,btnSMS,btnTelephone,btnContacts;
    private TextView mTxtCal,mTxtSms,mTxtTelephone,mTxtBattery,mTxtDisplayApp,mTxtLocation,mTxtActivityRecog;

    /**
     * Settings.canDrawOverlays is called below without a version guard and exists only from API
     * 23, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_permissions);
        pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        ivBack = findViewById(R.id.iv_back_permission);
        switchCalender = findViewById(R.id.btnCalender);
        btnContacts = findViewById(R.id.btnContacts);
        btnSMS = findViewById(R.id.btnSMS);
        llActivityRecog = findViewById(R.id.llActivityRecog);

        btnLocation = findViewById(R.id.btnLocation);
        btnBatteryOpt = findViewById(R.id.btnBatteryOpt);
        btnDisplayApp = findViewById(R.id.btnDisplayOtherApp);

        btnActivityRecog = findViewById(R.id.btnActivityRecog);
        btnTelephone = findViewById(R.id.btnTelephone);
        mTxtCal = findViewById(R.id.txtCal);
        mTxtLocation = findViewById(R.id.txtlocation);
        mTxtSms = findViewById(R.id.txtSms);
        mTxtTelephone = findViewById(R.id.txtTelephone);
        mTxtBattery = findViewById(R.id.txtBattery);
        mTxtDisplayApp = findViewById(R.id.txtDisplay);
        mTxtActivityRecog = findViewById(R.id.txtActivityRecog);

        // SDK_INT > LOLLIPOP_MR1 means API 23 and up. The current battery-optimization exemption is copied
        // into preferences as "1" or "0" before the switch is drawn from it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            String packageName = getPackageName();
            boolean isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
            if(isIgnoringOptimizations){
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("BATTERY_OPTIMIZATIONS", "1");
                editor.commit();
            }else{
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("BATTERY_OPTIMIZATIONS", "0");
                edit.commit();
            }
        }
        // The overlay grant is copied into preferences as "1" or "0", the same way as the battery
        // state above, and the switch is drawn from the stored value.
        if(!Settings.canDrawOverlays(this)){
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("DISPLAY_APP", "0");
            edit.commit();
        }else{
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("DISPLAY_APP", "1");
            edit.commit();
        }

        // Read back with a default of "": if no battery value was ever stored, as can happen below
        // API 23, the empty string compares unequal to "1" and the switch starts OFF.
        if(preferences.getString("BATTERY_OPTIMIZATIONS", "").equalsIgnoreCase("1")){
            btnBatteryOpt.setChecked(true);
            mTxtBattery.setText("ON");
        }else{
            btnBatteryOpt.setChecked(false);
            mTxtBattery.setText("OFF");
        }
        if(preferences.getString("DISPLAY_APP", "").equalsIgnoreCase("1")){
            btnDisplayApp.setChecked(true);
            mTxtDisplayApp.setText("ON");
        }else{
            btnDisplayApp.setChecked(false);
            mTxtDisplayApp.setText("OFF");
        }
        // The location switch follows isLocationEnable, a check this class inherits rather than
        // declares; onResume repeats the same update.
        if (isLocationEnable()){
            btnLocation.setChecked(true);
            mTxtLocation.setText("ON");
        }else{
            btnLocation.setChecked(false);
            mTxtLocation.setText("OFF");
        }
        // The listener callbacks do nothing, so the switches pick up the outcome of a request when
        // onResume re-reads the grants, not from these callbacks.
        permissions = new EasyPermissions.Builder().with(this)
                .listener(new OnPermissionListener() {
                    @Override
                    public void onPermissionsGranted(@NonNull List<String> permissions) {
                    }

                    @Override
                    public void onPermissionsDenied(@NonNull List<String> permissions) {
                    }

                    @Override
                    public void onAllPermissionsGranted(@NonNull List<String> permissions) {
                    }
                }).build();

        // Initial calendar, SMS and telephone states come from the EasyPermissions check; the
        // contacts switch is set only in onResume.
        if (permissions.hasPermission(READ_CALENDAR)){
            switchCalender.setChecked(true);
            mTxtCal.setText("ON");
        }else{
            switchCalender.setChecked(false);
            mTxtCal.setText("OFF");
        }
        if (permissions.hasPermission(SEND_SMS)){
            btnSMS.setChecked(true);
            mTxtSms.setText("ON");
        }else{
            btnSMS.setChecked(false);
            mTxtSms.setText("OFF");
        }

        if (permissions.hasPermission(CALL_PHONE)){
            btnTelephone.setChecked(true);
            mTxtTelephone.setText("ON");
        }else{
            btnTelephone.setChecked(false);
            mTxtTelephone.setText("OFF");
        }

         // The back arrow goes through onBackPressed, so the flag set there is raised for both the
         // arrow and the system back key.
         ivBack.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 onBackPressed();
             }
         });

        // ACTIVITY_RECOGNITION is a runtime permission from API 29 (Q); below that its row is
        // hidden, so the user cannot reach that switch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            llActivityRecog.setVisibility(View.VISIBLE);
        }else{
            llActivityRecog.setVisibility(View.GONE);
        }
        // Touch flags tell user toggles apart from programmatic setChecked calls
        switchCalender.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // onTouch runs for each motion event of the gesture, and returning false leaves
                // the event to the switch so it still toggles; the flag is already true when the
                // change arrives.
                isSwitchCalender = true;
                return false;
            }
        });

        switchCalender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is cleared first so that the setChecked(true) below, which fires this
                // listener again, passes through without a second toast. Example: the user slides
                // the switch off, the handler runs with isChecked false and clears the flag,
                // setChecked(true) re-enters with the flag false and does nothing.
                if(isSwitchCalender) {
                    isSwitchCalender = false;
                    if (isChecked) {
                        if (!isSwitchCalender) {
                            // The touch has already moved the switch to ON; if the user denies,
                            // onResume sets it back from the real grant.
                            permissions.request(READ_CALENDAR);
                        } else {
                            switchCalender.setChecked(true);
                            Toast.makeText(AppPermissionActivity.this, "Calander permission is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // An app cannot revoke its own runtime permission, so switching off is
                        // undone and explained with a toast.
                        switchCalender.setChecked(true);
                        Toast.makeText(AppPermissionActivity.this, "Calander permission is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        btnContacts.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isContacts = true;
                return false;
            }
        });

        // Turning contacts on requests READ_CONTACTS, and turning it off leads to the app settings
        // page, since only the system can take a grant back.
        btnContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isContacts) {
                    isContacts = false;
                    if (isChecked) {

                        // When READ_CONTACTS is already granted, only a toast naming the
                        // permission string is shown and no request is made.
                        if (permissions.hasPermission(READ_CONTACTS)) {
                            Toast.makeText(AppPermissionActivity.this, READ_CONTACTS + " already granted", Toast.LENGTH_SHORT).show();
                        } else {
                            permissions.request(READ_CONTACTS);
                        }
                    } else {
                        openSettingsDialog();
                    }
                }
            }
        });



        btnLocation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isLocation = true;
                return false;
            }
        });
        btnLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isLocation) {
                    isLocation = false;
                    if (isChecked) {
                        if (!isLocation) {
                            // Requests fine location only, while the switch itself is drawn from
                            // isLocationEnable rather than from this grant.
                            permissions.request(ACCESS_FINE_LOCATION);
                        } else {
                            btnLocation.setChecked(true);
                            Toast.makeText(AppPermissionActivity.this, "Location permission is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        btnLocation.setChecked(true);
                        Toast.makeText(AppPermissionActivity.this, "Location permission is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        btnLocation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isLocation = true;
                return false;
            }
        });
        btnLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isLocation) {
                    isLocation = false;
                    if (isChecked) {
                        if (!isLocation) {
                            permissions.request(ACCESS_FINE_LOCATION);
                        } else {
                            btnLocation.setChecked(true);
                            Toast.makeText(AppPermissionActivity.this, "Location permission is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        btnLocation.setChecked(true);
                        Toast.makeText(AppPermissionActivity.this, "Location permission is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        btnBatteryOpt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isBattery = true;
                return false;
            }
        });
        btnBatteryOpt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isBattery) {
                    isBattery = false;
                    if (isChecked) {
                        if (!isBattery) {
                            // Opens the system prompt to exempt this package, addressed by a
                            // package: URI; the result returns to onActivityResult under code 6,
                            // where the switch is set from the real exemption state.
                            Intent intent = new Intent();
                            String packageName = getPackageName();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivityForResult(intent, ACTION_MANAGE_BATTERY_PERMISSION_REQUEST_CODE);
                        } else {
                            btnBatteryOpt.setChecked(true);
                            Toast.makeText(AppPermissionActivity.this, "Battery optimization is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The exemption can only be removed in system settings, so switching off
                        // is undone here.
                        btnBatteryOpt.setChecked(true);
                        Toast.makeText(AppPermissionActivity.this, "Battery optimization is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        btnDisplayApp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isDisplayApp = true;
                return false;
            }
        });
        btnActivityRecog.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isActivityRecog = true;
                return false;
            }
        });

        btnActivityRecog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isActivityRecog) {
                    isActivityRecog = false;
                    if (isChecked) {
                        if (!isActivityRecog) {
                            // Because the row is hidden below API 29, a touch, and so this
                            // request, only happens where the permission is a runtime one.
                            permissions.request(ACTIVITY_RECOGNITION);
                        } else {
                            btnActivityRecog.setChecked(true);
                            Toast.makeText(AppPermissionActivity.this, "Activity Recognition permission is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        btnActivityRecog.setChecked(true);
                        Toast.makeText(AppPermissionActivity.this, "Activity Recognition permission is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        btnDisplayApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isDisplayApp) {
                    isDisplayApp = false;
                    if (isChecked) {
                        if (!isDisplayApp) {
                             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                 // Opens the overlay permission screen for this package;
                                 // onActivityResult under code 5 then sets the switch from
                                 // canDrawOverlays.
                                 Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                 startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                            } else {
                                Toast.makeText(AppPermissionActivity.this, "Not Support", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            btnDisplayApp.setChecked(true);
                            Toast.makeText(AppPermissionActivity.this, "Display over other apps is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        btnDisplayApp.setChecked(true);
                        Toast.makeText(AppPermissionActivity.this, "Display over other apps is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        btnSMS.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSMS = true;
                return false;
            }
        });
        btnSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isSMS) {
                    isSMS =false;
                    if (isChecked) {
                        if (!isSMS) {
                            permissions.request(SEND_SMS);
                        } else {
                            btnSMS.setChecked(true);
                            Toast.makeText(AppPermissionActivity.this, "SMS permission is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        btnSMS.setChecked(true);
                        Toast.makeText(AppPermissionActivity.this, "SMS permission is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        btnTelephone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTelephone = true;
                return false;
            }
        });
        btnTelephone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isTelephone) {
                    isTelephone = false;
                    if (isChecked) {
                        if (!isTelephone) {
                            // Both telephone permissions are asked for in one request, although
                            // the switch later reflects CALL_PHONE alone.
                            permissions.request(CALL_PHONE, READ_PHONE_STATE);
                        } else {
                            btnTelephone.setChecked(true);
                            Toast.makeText(AppPermissionActivity.this, "Telephone permission is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        btnTelephone.setChecked(true);
                        Toast.makeText(AppPermissionActivity.this, "Telephone permission is mandatory and cannot be turned off from the app", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The parameter named permissions hides the field, hence this.permissions below;
        // forwarding hands EasyPermissions the grant results of its own requests.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.permissions.onRequestPermissionsResult(permissions,grantResults);
    }
    @Override
    public void onBackPressed() {
        // Raises a static flag on DashboardActivity before this screen closes.
        DashboardActivity.onbackPressForFingerPrint = true;
        super.onBackPressed();
        finish();
    }

    /**
     * Non-cancelable dialog, so the user must choose one of the two buttons. Cancel re-checks the
     * contacts switch.
     */
    private void openSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Required Permissions");
        builder.setCancelable(false);
        builder.setMessage("This permission is required by the Orbis Red Alert Application to function normally. Please note that not giving permissions will affect the application functionality.");
        builder.setPositiveButton("Take Me To SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed before leaving for the app details page.
                dialog.cancel();
                Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",getPackageName(),null);
                intent.setData(uri);
                // Code 101 matches no branch in onActivityResult; the contacts switch is brought
                // up to date by onResume when the user returns.
                startActivityForResult(intent,101);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The contacts touch flag was cleared before the dialog opened, so this re-check
                // does not open the dialog again.
                btnContacts.setChecked(true);
            }
        });
        builder.show();
    }
    @Override
    protected void onResume() {

        // Runs after onCreate and again after the user returns from permission dialogs and
        // settings screens, so the switches follow grants changed outside this screen. Touch flags
        // are false here, so these setChecked calls start no requests. Battery and overlay are not
        // refreshed here; onActivityResult handles them.
        super.onResume();

        if (isLocationEnable()){
            btnLocation.setChecked(true);
            mTxtLocation.setText("ON");
        }else{
            btnLocation.setChecked(false);
            mTxtLocation.setText("OFF");
        }
        if (isCalenderEnable()){
            switchCalender.setChecked(true);
            mTxtCal.setText("ON");
        }else{
            switchCalender.setChecked(false);
            mTxtCal.setText("OFF");
        }
        if (isSmsEnable()){
            btnSMS.setChecked(true);
            mTxtSms.setText("ON");
        }else{
            btnSMS.setChecked(false);
            mTxtSms.setText("OFF");
        }
        if (isTelephoneEnable()){
            btnTelephone.setChecked(true);
            mTxtTelephone.setText("ON");
        }else{
            btnTelephone.setChecked(false);
            mTxtTelephone.setText("OFF");
        }
        if (isActivityRecog()){
            btnActivityRecog.setChecked(true);
            mTxtActivityRecog.setText("ON");
        }else{
            btnActivityRecog.setChecked(false);
            mTxtActivityRecog.setText("OFF");
        }
        // Contacts takes its state from the EasyPermissions check and has no ON/OFF label.
        btnContacts.setChecked(permissions.hasPermission(READ_CONTACTS));
    }
    /**
     * This method and the three below each compare checkSelfPermission for one permission with
     * PERMISSION_GRANTED, and onResume draws the matching switch from the result.
     */
    public boolean isCalenderEnable(){
	    return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }
    public boolean isSmsEnable(){
	    return ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }
    public boolean isActivityRecog(){
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Telephone state follows CALL_PHONE only, even though its switch also requests
     * READ_PHONE_STATE.
     */
    public boolean isTelephoneEnable(){
	    return ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Called when a settings screen opened with startActivityForResult returns; each branch reads
     * the live state again instead of looking at resultCode, and unmatched codes such as 101 fall
     * through unchanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Settings.canDrawOverlays(AppPermissionActivity.this)) {
                btnDisplayApp.setChecked(true);
                mTxtDisplayApp.setText("ON");
            }else {
                btnDisplayApp.setChecked(false);
                mTxtDisplayApp.setText("OFF");
            }
        }else if(requestCode == ACTION_MANAGE_BATTERY_PERMISSION_REQUEST_CODE) {
            // isIgnoringBatteryOptimizations exists only from API 23, hence the same guard as in
            // onCreate; the preferences copy of the value is not touched here.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                String packageName = getPackageName();
                boolean isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
                if(isIgnoringOptimizations){
                    btnBatteryOpt.setChecked(true);
                    mTxtBattery.setText("ON");
                }else{
                    btnBatteryOpt.setChecked(false);
                    mTxtBattery.setText("OFF");
                }
            }

        }else if(requestCode == ACTION_MANAGE_BATTERY_PERMISSION_REQUEST_CODE_SAMSUNG) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                String packageName = getPackageName();
                boolean isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
                if(isIgnoringOptimizations){
                    btnBatteryOpt.setChecked(true);
                    mTxtBattery.setText("ON");
                }else{
                    btnBatteryOpt.setChecked(false);
                    mTxtBattery.setText("OFF");
                }
            }

        }

    }
}
