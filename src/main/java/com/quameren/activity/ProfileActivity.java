/*
 * Profile screen showing the stored name, city and picture, with entries for settings and logout.
 * Values are read from the inherited preferences once, in onCreate, so changes made elsewhere
 * appear only when the activity is recreated. Logout runs a fixed sequence: send a PWOFF trigger
 * signal, stop any running main or fall countdown, remove the per-session preference keys, send a
 * PWOFF power signal, stop SOSService, FallDetectService and NoMovementService, cancel the
 * location-update alarm, and open the login screen. Like the notification screen, it is also the
 * OnSipDialogShowService target.
 */
package com.quameren.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quameren.R;
import com.quameren.Util.CounterClass;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.interfaces.OnSipDialogShowService;
import com.quameren.networking.FallHandler;
import com.quameren.networking.MainTimerHandler;
import com.quameren.networking.PwonSignal;
import com.quameren.networking.TriggerSignal;
import com.quameren.notifications.SecondCounterClass;
import com.quameren.services.FallDetectService;
import com.quameren.services.NoMovementService;
import com.quameren.services.SOSService;
import com.quameren.services.UpdateLocationIntentService;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileActivity extends OrbisActivity implements OnSipDialogShowService, View.OnClickListener {

    private Session mSession;
    TextView tv_user_name, tv_user_desc;
    RelativeLayout rl_message, rl_setting, rl_logout;
    ImageView iv_back;
    CircleImageView iv_user_profile;
    /**
     * Snapshots of preferences taken in onCreate. In logout, timerrunning and falltimerRunning
     * decide which countdowns to tear down, so a change to those flags after this screen opened is
     * not seen.
     */
    String UserName, cityName;
    String userImage = "";
    String timerrunning = "";
    String falltimerRunning = "";

    CounterClass counterClass;

    private TextView txt_setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_screen);
        Utility.status_bar_color_change(this);
        mSession = new Session(this);
        mSession.setOnSipDialogShowService(this);
        UserName = preferences.getString("Name", "");
        userImage = preferences.getString("userImage", "");
        timerrunning = preferences.getString("timerrunning", "");
        falltimerRunning = preferences.getString("falltimerrunning", "");
        intialize_Id();
    }

    private void intialize_Id() {
        tv_user_desc = (TextView) findViewById(R.id.tv_user_desc);
        cityName = preferences.getString("City", "");
        // An empty or missing "City" shows placeholder text instead.
        if (cityName.equalsIgnoreCase("")) {
            tv_user_desc.setText("No Location Found");
        } else {
            tv_user_desc.setText(cityName);
        }
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        tv_user_name.setText(UserName);
        txt_setting = findViewById(R.id.txt_setting);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        rl_message = (RelativeLayout) findViewById(R.id.rl_message);
        rl_setting = (RelativeLayout) findViewById(R.id.rl_setting);
        rl_logout = (RelativeLayout) findViewById(R.id.rl_logout);
        rl_setting.setOnClickListener(this);
        rl_logout.setOnClickListener(this);

        iv_user_profile = (CircleImageView) findViewById(R.id.iv_user_profile);


        // One specific stored URL gets the bundled default picture instead of a network load. Any
        // other value is loaded by Glide, which falls back to the same default picture on error.
        if (userImage.equalsIgnoreCase("http://203.0.113.10:50/dev//img/dashboardImage.png")) {
            Glide.with(this).load(R.drawable.orbis_man).centerCrop().error(R.drawable.orbis_man).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_user_profile);
        } else {

            Glide.with(this).load(userImage).centerCrop().error(R.drawable.orbis_man).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_user_profile);
        }

        // A "settings" value of "0" greys out the settings label; any other value, or no value,
        // leaves its default colour. The same test blocks opening settings in onClick.
        if (!preferences.getString("settings", "").isEmpty()) {
            if (preferences.getString("settings", "").equalsIgnoreCase("0")) {
                txt_setting.setTextColor(getResources().getColor(R.color.setting_gray));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // CLEAR_TOP finishes any activities above an existing TabHostActivity in the task, and
            // this screen then finishes as well.
            case R.id.iv_back:
                DashboardActivity.onbackPressForFingerPrint = true;
                Intent intent = new Intent(this, TabHostActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                finish();
                break;
            case R.id.rl_setting:
                // Only an explicit "0" denies access; an unset value lets the user open settings.
                if (!preferences.getString("settings", "").isEmpty()
                        && preferences.getString("settings", "").equalsIgnoreCase("0")) {
                    Toast.makeText(ProfileActivity.this, "Not authorised to access settings", Toast.LENGTH_SHORT).show();
                } else {
                    Intent settingintent = new Intent(ProfileActivity.this, SettingActivity.class);
                    settingintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(settingintent);
                    finish();
                }
                break;
            case R.id.rl_logout:
                String ref = "ref";
                logout(ref);
                break;
        }
    }

    /**
     * Each guarded block catches its own exceptions. A failure in the first block skips the rest
     * of that block, but the fall-timer teardown, the preference cleanup, the service stops and
     * the move to login still run.
     */
    @SuppressWarnings("ConstantConditions")
    private void logout(String ref) {
        try {
            deleteCache(this);
            SharedPreferences.Editor editor;
            editor = preferences.edit();
            // commit() writes synchronously, so "Triggerfrom" is already stored as "PWOFF" when
            // sendTriggerSignal runs.
            editor.putString("Triggerfrom", "PWOFF");
            editor.commit();
            TriggerSignal.sendTriggerSignal(ProfileActivity.this, "", "");
            // The main countdown is torn down only if it was running when this screen opened. The
            // flag is reset to "0", the handler instance is cleared, and the CounterClass
            // singleton is reset, cleared and cancelled.
            if (timerrunning.equalsIgnoreCase("1")) {
                editor = preferences.edit();
                editor.putString("timerrunning", "0");
                editor.commit();
                MainTimerHandler.clearInstance();
                counterClass = CounterClass.getInstance();
                counterClass.setFormatedTime();
                counterClass.clear();
                counterClass.cancel();
                counterClass = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same teardown for the fall countdown. MainTimerHandler is cleared here too, outside the
        // inner try, so an exception from it is not caught here.
        if (falltimerRunning.equalsIgnoreCase("1")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("falltimerrunning", "0");
            editor.commit();
            MainTimerHandler.clearInstance();
            try {
                FallHandler.clearInstance();
                SecondCounterClass secondCounterClass = SecondCounterClass.getInstance();
                secondCounterClass.setFFormatedTime();
                secondCounterClass.clear();
                secondCounterClass.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Removes the per-session settings (status, selected times, fall and movement detection,
        // location updates) so the next login starts without them.
        SharedPreferences.Editor editor2;
        editor2 = preferences.edit();
        editor2.remove("STATUS");
        editor2.remove("selectedminute");
        editor2.remove("selectedsecond");
        editor2.remove("FallDetection");
        editor2.remove("fallDetected");
        editor2.remove("MoveDetection");
        editor2.remove("moveChecked");
        editor2.remove("selectedHours");
        editor2.remove("selectedMinutes");
        editor2.remove("locationupdate");
        editor2.apply();
        boolean dashfirstRunOn = preferences.getBoolean("dashfirstRun", false);

        editor2.commit();
        PwonSignal.sendPWONSignal(getApplicationContext(), "PWOFF");

        // stopService on a service that is not running has no effect, so all three services are
        // stopped regardless of the detection flags.
        Intent intent_service = new Intent(getApplicationContext(), SOSService.class);
        stopService(intent_service);
        Intent intentss = new Intent(getApplicationContext(), FallDetectService.class);
        stopService(intentss);
        Intent mmoveintent = new Intent(getApplicationContext(), NoMovementService.class);
        stopService(mmoveintent);

        // cancel matches the alarm by an equal PendingIntent, here request code 0 and an intent
        // for UpdateLocationIntentService. It removes only an alarm that was scheduled with such
        // an intent.
        try {
            AlarmManager aManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent myIntent = new Intent(ProfileActivity.this, UpdateLocationIntentService.class);
            PendingIntent pendingIntent = PendingIntent.getService(ProfileActivity.this, 0, myIntent, 0);
            aManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The login screen opens with CLEAR_TOP and this screen finishes, so Back does not return
        // to the profile.
        Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Same SIP dialog handling as the notification screen: relaunch the named package and store
     * "SIPDIALOG" = "1" when in the background, otherwise show the dialog here.
     */
    @Override
    public void showDialogView() {
        if (isAppIsInBackground(ProfileActivity.this)) {
            String packageName = "com.orbisalertNew";
            launchApp(packageName, ProfileActivity.this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SIPDIALOG", "1");
            editor.commit();

        } else {
            showDialogForSip(this);
        }
    }
}
