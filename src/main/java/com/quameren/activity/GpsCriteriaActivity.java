/*
 * Lets the user pick one of three GPS options from a radio group and save it. onCreate restores
 * the saved "RadioBoxIndex" from the inherited preferences into index and the checked button,
 * showing the timer row only for the third option. Apply stores the choice under "RadioBoxIndex"
 * and "gpsposcriteria", plus the timer text under "PUD_TIMER" for the third option, then sets
 * DashboardActivity.gpsPosition back to "1". Back returns to TabHostActivity, and onResume runs
 * the inherited location checks.
 */
package com.quameren.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.quameren.R;

public class GpsCriteriaActivity extends OrbisActivity {
    Button btnApply;
    private RadioGroup radioGroup;
    private RadioButton btn1, btn2, btn3;
    private ImageView ivBack;
    /**
     * 5 means "no choice made" and blocks Apply. At startup it is set to the restored option.
     */
    private int index = 5;
    private LinearLayout llGps;
    private EditText etTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_criteria);

        radioGroup = findViewById(R.id.radioGroup);
        btn1 = findViewById(R.id.radioButton1);
        btn2 = findViewById(R.id.radioButton2);
        btn3 = findViewById(R.id.radioButton3);
        llGps = findViewById(R.id.llTimer);
        etTimer = findViewById(R.id.etTimer);
        ivBack = findViewById(R.id.ivBackGps);
        btnApply = findViewById(R.id.btnApply);

        /**
         * GPS TYPE SELECT
         */
        if (preferences.getString("RadioBoxIndex", "").equalsIgnoreCase("0")) {
            // The checked listener is added later, so index is set here for the restored option.
            index = 0;
            btn1.setChecked(true);
        } else if (preferences.getString("RadioBoxIndex", "").equalsIgnoreCase("1")) {
            index = 1;
            btn2.setChecked(true);
        } else {
            index = 2;
            btn3.setChecked(true);
            llGps.setVisibility(View.VISIBLE);

            // With no saved timer the field starts at "15".
            if (preferences.getString("PUD_TIMER", "").isEmpty()) {
                etTimer.setText("15");
            } else {
                etTimer.setText(preferences.getString("PUD_TIMER", ""));
            }
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(GpsCriteriaActivity.this, TabHostActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                finish();
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                // index is the checked button's position among all the group's children: with the
                // three buttons as its first three children, the third gives 2, and any other
                // child placed before them would shift these values.
                index = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));

                // Only the third option (index 2) shows the timer row; the first two hide it.
                if (index == 0) {
                    llGps.setVisibility(View.GONE);
                } else if (index == 1) {
                    llGps.setVisibility(View.GONE);
                } else {
                    llGps.setVisibility(View.VISIBLE);
                }
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // DashboardActivity.gpsPosition is index + 1: 0 gives "1", 1 gives "2", 2 gives "3".
                if (index != 5) {
                    if (index == 0) {

                        DashboardActivity.gpsPosition = "1";
                        SharedPreferences.Editor editorr = preferences.edit();
                        editorr.putString("RadioBoxIndex", String.valueOf(index));
                        editorr.commit();

                    } else if (index == 1) {

                        SharedPreferences.Editor editorr = preferences.edit();
                        editorr.putString("RadioBoxIndex", String.valueOf(index));
                        editorr.commit();

                        DashboardActivity.gpsPosition = "2";
                    } else {

                        // For the third option the choice is committed here, before the timer is
                        // checked, so an empty or "0" timer still saves RadioBoxIndex "2" while
                        // PUD_TIMER and gpsposcriteria keep their old values.
                        SharedPreferences.Editor editorr = preferences.edit();
                        editorr.putString("RadioBoxIndex", String.valueOf(index));

                        DashboardActivity.gpsPosition = "3";
                        editorr.commit();
                    }

                    if (index == 2) {

                        // Only an empty field or the exact text "0" is rejected; anything else is
                        // stored as typed.
                        if (!etTimer.getText().toString().isEmpty() && !etTimer.getText().toString().equalsIgnoreCase("0")) {

                            DashboardActivity.gpsPosition = "3";

                            SharedPreferences.Editor editorr = preferences.edit();
                            editorr.putString("PUD_TIMER", etTimer.getText().toString());
                            // gpsposcriteria is stored as "3", then gpsPosition is set back to
                            // "1", so after Apply the preference holds the choice, not the static
                            // field.
                            editorr.putString("gpsposcriteria", DashboardActivity.gpsPosition);
                            editorr.commit();

                            DashboardActivity.gpsPosition = "1";

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etTimer.getWindowToken(), 0);

                            Toast.makeText(GpsCriteriaActivity.this, "Settings applied successfully.", Toast.LENGTH_SHORT).show();

                            // Hides the timer cursor after a successful apply; nothing in this
                            // class turns it back on.
                            etTimer.setCursorVisible(false);
                        } else {
                            Toast.makeText(GpsCriteriaActivity.this, "Please select time.", Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        SharedPreferences.Editor editorr = preferences.edit();
                        // For the first two options gpsPosition still holds the "1" or "2" set
                        // above, and that is what gets stored.
                        editorr.putString("gpsposcriteria", DashboardActivity.gpsPosition);
                        editorr.commit();

                        DashboardActivity.gpsPosition = "1";

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etTimer.getWindowToken(), 0);

                        Toast.makeText(GpsCriteriaActivity.this, "Settings applied successfully.", Toast.LENGTH_SHORT).show();

                        etTimer.setCursorVisible(false);
                    }

                } else {
                    Toast.makeText(GpsCriteriaActivity.this, "Please select at least one option", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs the inherited gpsCheck and checkLocationEnable each time the screen returns to the
        // foreground, not only when it is first created.
        super.onResume();
        gpsCheck(GpsCriteriaActivity.this);
        checkLocationEnable(GpsCriteriaActivity.this);
    }
}
