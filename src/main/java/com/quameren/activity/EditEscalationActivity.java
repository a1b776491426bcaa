/*
 * Shows one escalation contact (a name plus mobile, home and office numbers and an email)
 * prefilled from the launching Intent's extras, and lets the user edit and resend it. A
 * TextWatcher on each input copies the typed text into the user* string fields and recolours the
 * field labels. validationCheck reads both the inputs and those copies to decide whether
 * apiUpdateEscalationCall may send the edit. A reply with error "0" sets isDataUpdate and
 * refreshes the summary header, and onBackPressed reads that flag to decide whether to open
 * EscalationActivity again. The watchers are attached before the prefill setText calls in
 * onCreate, so the copies and the Update button state start out matching the fields.
 */
package com.quameren.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.database.DatabaseHelper;
import com.quameren.model.escalation.AddUserEscalationResponse;
import com.quameren.networking.WebRequest;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uses preferences, databaseHelper, animateView, showBlackBackgroundToast, the progress dialog
 * helpers and hideKeyboard without declaring them, so they come from its superclass chain.
 */
public class EditEscalationActivity extends OrbisActivity {
    /**
     * The five inputs are the values sent to the server; txtName, txtMobileNumber, txtHomeNumber,
     * txtOfficeNumber and txtEmailAddress below are their labels, turned red by a failed check and
     * back to black once the field has text.
     */
    private EditText etName, etMobileNumber, etHomeNumber, etOfficeNumber, etEmailAddress;
    private TextView txtUpdate, txtUserName, txtContactNumber, txtName, txtEmailAddress, txtOfficeNumber, txtHomeNumber, txtMobileNumber;
    private ImageView ivBack;
    /**
     * Starts false and becomes true only after a reply whose error is "0"; onBackPressed is its
     * only reader.
     */
    private boolean isDataUpdate = false;
    /**
     * Recomputed only while the email field is non-empty, so after the field is cleared it keeps
     * its last value; validationCheck reads it only when userEmail is non-empty, so that leftover
     * value is never used.
     */
    private boolean isValidEmail;
    /**
     * Reassigned on every update attempt; only the latest call is referenced.
     */
    private Call<AddUserEscalationResponse> updateUserEscalation;
    private AddUserEscalationResponse updateUserEscalationResponse;
    /**
     * Each user* string holds the untrimmed text of the matching input as of its last edit, and
     * validationCheck uses them to decide which of the other numbers also need a length check.
     */
    private String userOfficeNumber = "";
    private String userHomeNumber = "";
    private String userEmail = "";
    private String userMobileNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_escalation);
        databaseHelper = new DatabaseHelper(this);
        // This preferences file supplies escalation_status here and L_INDEX when the update is
        // sent.
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        etName = findViewById(R.id.etName);
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etHomeNumber = findViewById(R.id.etHomeNumber);
        etOfficeNumber = findViewById(R.id.etOfficeNumber);
        etEmailAddress = findViewById(R.id.etEmailAddress);
        txtUpdate = findViewById(R.id.txtUpdate);

        txtUserName = findViewById(R.id.txtUsertName);
        txtContactNumber = findViewById(R.id.txtContactNumber);
        ivBack = findViewById(R.id.ivBack);
        txtName = findViewById(R.id.txtName);
        txtEmailAddress = findViewById(R.id.txtEmailAddress);
        txtOfficeNumber = findViewById(R.id.txtOfficeNumber);
        txtHomeNumber = findViewById(R.id.txtHomeNumber);
        txtMobileNumber=findViewById(R.id.txtMobileNumber);
        // When escalation_status equals "0" (case-insensitively), the screen is read-only: the
        // Update button is gone, so validationCheck cannot be reached, and the inputs stop taking
        // focus on touch. A missing key reads as "" and leaves the screen editable.
        if(preferences.getString("escalation_status","").equalsIgnoreCase("0")){
            txtUpdate.setVisibility(View.GONE);
            etName.setFocusableInTouchMode(false);
            etMobileNumber.setFocusableInTouchMode(false);
            etOfficeNumber.setFocusableInTouchMode(false);
            etEmailAddress.setFocusableInTouchMode(false);
            etHomeNumber.setFocusableInTouchMode(false);
            etOfficeNumber.setClickable(false);
        }
        // Validation is the only route to the network call; the button is enabled or disabled by
        // the watcher according to the name field.
        txtUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validationCheck();
            }
        });
        // The back icon goes through the overridden onBackPressed, so it follows the same
        // isDataUpdate rule as the system back button.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        txtUserName.setText(getIntent().getStringExtra("Name"));
        // The header shows the first non-empty of mobile, home and office, the same order used
        // again after a successful update; for example "number" empty and "homeNumber" "5551234"
        // shows 5551234, and with both empty it shows officeNo even if that is empty or absent.
        if(getIntent().getStringExtra("number")!=null && !getIntent().getStringExtra("number").isEmpty()){
            txtContactNumber.setText(getIntent().getStringExtra("number"));
        }else if(getIntent().getStringExtra("homeNumber")!=null && !getIntent().getStringExtra("homeNumber").isEmpty()){
            txtContactNumber.setText(getIntent().getStringExtra("homeNumber"));
        }else{
            txtContactNumber.setText(getIntent().getStringExtra("officeNo"));
        }
        // These are provisional values, because the setText calls below fire GenericTextWatcher
        // and replace them with the field contents.
        // Home and office are only filled below when present, so an absent one starts as "".
        userOfficeNumber=getIntent().getStringExtra("officeNo")!=null ? getIntent().getStringExtra("officeNo") : "";
        userMobileNumber=getIntent().getStringExtra("number");
        userHomeNumber=getIntent().getStringExtra("homeNumber")!=null ? getIntent().getStringExtra("homeNumber") : "";
        userEmail=getIntent().getStringExtra("email");
        // Attaching the watchers first matters: the setText calls below then run afterTextChanged
        // for each field, which fills the copies and sets the Update button state before the user
        // types.
        etName.addTextChangedListener(new GenericTextWatcher(etName));
        etMobileNumber.addTextChangedListener(new GenericTextWatcher(etMobileNumber));
        etHomeNumber.addTextChangedListener(new GenericTextWatcher(etHomeNumber));
        etOfficeNumber.addTextChangedListener(new GenericTextWatcher(etOfficeNumber));
        etEmailAddress.addTextChangedListener(new GenericTextWatcher(etEmailAddress));
        // With an empty Name extra the watcher turns the name label red, animates it and disables
        // Update at once.
        etName.setText(getIntent().getStringExtra("Name"));
        etMobileNumber.setText(getIntent().getStringExtra("number"));
        etEmailAddress.setText(getIntent().getStringExtra("email"));

        if(getIntent().getStringExtra("homeNumber")!=null && !getIntent().getStringExtra("homeNumber").isEmpty()){
            etHomeNumber.setText(getIntent().getStringExtra("homeNumber"));
        }
        if(getIntent().getStringExtra("officeNo")!=null && !getIntent().getStringExtra("officeNo").isEmpty()){
            etOfficeNumber.setText(getIntent().getStringExtra("officeNo"));
        }
    }

    /**
     * Picks one primary number in the order mobile, office, home (the first non-empty input),
     * checks that its length is between 7 and 20 inclusive, then checks the other numbers that the
     * copies show as filled, then the email if one is entered. The first failed check shows a
     * toast, turns that field's label red and animates it, and stops. Only a path that passes
     * every check it reaches calls apiUpdateEscalationCall. Lengths are raw String lengths, so
     * spaces count.
     */
    private void validationCheck(){
        // All three number inputs empty blocks the update; an empty name is not checked here
        // because the watcher already disables the Update button for it.
        if(etMobileNumber.getText().toString().isEmpty() && etOfficeNumber.getText().toString().isEmpty()&&etHomeNumber.getText().toString().isEmpty()){
            showBlackBackgroundToast("Atleast one contact type is mandatory");
        }else{
            if(!etMobileNumber.getText().toString().isEmpty()) {
                // Bounds are inclusive: 7 and 20 characters pass, 6 and 21 fail; "12345" (5) gives
                // the mobile toast.
                if (etMobileNumber.getText().toString().length() >= 7 && etMobileNumber.getText().toString().length() <= 20) {
                    // Mobile is the only number, so only the email remains to check.
                    if (userHomeNumber.isEmpty() && userOfficeNumber.isEmpty()) {
                        // An empty email is allowed and skips the format check entirely.
                        if (userEmail.isEmpty()) {
                            apiUpdateEscalationCall();
                        } else {
                            if (isValidEmail) {
                                apiUpdateEscalationCall();
                            } else {
                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                animateView(txtEmailAddress, this);
                                showBlackBackgroundToast("Enter valid email address");
                            }
                        }
                    } else if (!userHomeNumber.isEmpty()) {
                        if (etHomeNumber.getText().toString().length() >= 7 && etHomeNumber.getText().toString().length() <= 20) {
                            if (userOfficeNumber.isEmpty()) {
                                if (userEmail.isEmpty()) {
                                    apiUpdateEscalationCall();
                                } else {
                                    if (isValidEmail) {
                                        if (userEmail.isEmpty()) {
                                            apiUpdateEscalationCall();
                                        } else {
                                            if (isValidEmail) {
                                                apiUpdateEscalationCall();
                                            } else {
                                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtEmailAddress, this);
                                                showBlackBackgroundToast("Enter valid email address");
                                            }
                                        }
                                    } else {
                                        txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtEmailAddress, this);
                                        showBlackBackgroundToast("Enter valid email address");
                                    }
                                }
                            } else {
                                // Home passed and office also has text, so office must pass the
                                // same range too.
                                if (etOfficeNumber.getText().toString().length() >= 7 && etOfficeNumber.getText().toString().length() <= 20) {
                                    if (userEmail.isEmpty()) {
                                        apiUpdateEscalationCall();
                                    } else {
                                        if (isValidEmail) {
                                            apiUpdateEscalationCall();
                                        } else {
                                            txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                            animateView(txtEmailAddress, this);
                                            showBlackBackgroundToast("Enter valid email address");
                                        }
                                    }
                                } else {
                                    showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                    txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                    animateView(txtOfficeNumber, this);
                                }
                            }
                        } else {
                            showBlackBackgroundToast("Home number length should be min 7 and max 20");
                            txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                            animateView(txtHomeNumber, this);
                        }
                    } else {
                        if (etOfficeNumber.getText().toString().length() >= 7 && etOfficeNumber.getText().toString().length() <= 20) {
                            if (userHomeNumber.isEmpty()) {
                                if (userEmail.isEmpty()) {
                                    apiUpdateEscalationCall();
                                } else {
                                    if (isValidEmail) {
                                        apiUpdateEscalationCall();
                                    } else {
                                        txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtEmailAddress, this);
                                        showBlackBackgroundToast("Enter valid email address");
                                    }
                                }
                            } else {
                                if (etHomeNumber.getText().toString().length() >= 7 && etHomeNumber.getText().toString().length() <= 20) {
                                    if (userEmail.isEmpty()) {
                                        apiUpdateEscalationCall();
                                    } else {
                                        if (isValidEmail) {
                                            apiUpdateEscalationCall();
                                        } else {
                                            txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                            animateView(txtEmailAddress, this);
                                            showBlackBackgroundToast("Enter valid email address");
                                        }
                                    }
                                } else {
                                    showBlackBackgroundToast("Home number length should be min 7 and max 20");
                                    txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                    animateView(txtHomeNumber, this);
                                }
                            }
                        } else {
                            showBlackBackgroundToast("Office number length should be min 7 and max 20");
                            txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                            animateView(txtOfficeNumber, this);
                        }
                    }
                } else {
                    showBlackBackgroundToast("Mobile number length should be min 7 and max 20");
                    txtMobileNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                    animateView(txtMobileNumber, this);
                }
            }else if(!etOfficeNumber.getText().toString().isEmpty()){
                if (etOfficeNumber.getText().toString().length() >= 7 && etOfficeNumber.getText().toString().length() <= 20) {
                    // With mobile empty on this path, this holds when home is also empty, leaving
                    // only the email check.
                    if (userHomeNumber.isEmpty()&&userMobileNumber.isEmpty()) {
                        if (userEmail.isEmpty()) {
                            apiUpdateEscalationCall();
                        } else {
                            if (isValidEmail) {
                                apiUpdateEscalationCall();
                            } else {
                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                animateView(txtEmailAddress, this);
                                showBlackBackgroundToast("Enter valid email address");
                            }
                        }
                    }else{
                        // The home number is length-checked before anything else is considered.
                        if (!userHomeNumber.isEmpty()) {
                            if (etHomeNumber.getText().toString().length() >= 7 && etHomeNumber.getText().toString().length() <= 20) {
                                if (userMobileNumber.isEmpty()) {
                                    if (userEmail.isEmpty()) {
                                        apiUpdateEscalationCall();
                                    } else {
                                        if (isValidEmail) {
                                            apiUpdateEscalationCall();
                                        } else {
                                            txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                            animateView(txtEmailAddress, this);
                                            showBlackBackgroundToast("Enter valid email address");
                                        }
                                    }
                                } else {
                                    if (etMobileNumber.getText().toString().length() >= 7 && etMobileNumber.getText().toString().length() <= 20) {
                                        if (userEmail.isEmpty()) {
                                            apiUpdateEscalationCall();
                                        } else {
                                            if (isValidEmail) {
                                                apiUpdateEscalationCall();
                                            } else {
                                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtEmailAddress, this);
                                                showBlackBackgroundToast("Enter valid email address");
                                            }
                                        }
                                    } else {
                                        showBlackBackgroundToast("Mobile number length should be min 7 and max 20");
                                        txtMobileNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtMobileNumber, this);
                                    }
                                }
                            } else {
                                showBlackBackgroundToast("Home number length should be min 7 and max 20");
                                txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                animateView(txtHomeNumber, this);
                            }
                        }
                    }
                }else{
                    showBlackBackgroundToast("Office number length should be min 7 and max 20");
                    txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                    animateView(txtOfficeNumber, this);
                }

            }else if(!etHomeNumber.getText().toString().isEmpty()){
                if (etHomeNumber.getText().toString().length() >= 7 && etHomeNumber.getText().toString().length() <= 20) {

                    // No other number is present, so only the email is left to check.
                    if(userMobileNumber.isEmpty()&&userOfficeNumber.isEmpty()){
                        if (userEmail.isEmpty()) {
                            apiUpdateEscalationCall();
                        } else {
                            if (isValidEmail) {
                                apiUpdateEscalationCall();
                            } else {
                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                animateView(txtEmailAddress, this);
                                showBlackBackgroundToast("Enter valid email address");
                            }
                        }
                    }else{
                        if (!userMobileNumber.isEmpty()) {
                            if (etMobileNumber.getText().toString().length() >= 7 && etMobileNumber.getText().toString().length() <= 20) {
                                if (userOfficeNumber.isEmpty()) {
                                    if (userEmail.isEmpty()) {
                                        apiUpdateEscalationCall();
                                    } else {
                                        if (isValidEmail) {
                                            apiUpdateEscalationCall();
                                        } else {
                                            txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                            animateView(txtEmailAddress, this);
                                            showBlackBackgroundToast("Enter valid email address");
                                        }
                                    }
                                } else {
                                    if (etOfficeNumber.getText().toString().length() >= 7 && etOfficeNumber.getText().toString().length() <= 20) {
                                        if (userEmail.isEmpty()) {
                                            apiUpdateEscalationCall();
                                        } else {
                                            if (isValidEmail) {
                                                apiUpdateEscalationCall();
                                            } else {
                                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtEmailAddress, this);
                                                showBlackBackgroundToast("Enter valid email address");
                                            }
                                        }
                                    } else {
                                        showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                        txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtOfficeNumber, this);
                                    }
                                }
                            } else {
                                showBlackBackgroundToast("Mobile number length should be min 7 and max 20");
                                txtMobileNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                animateView(txtMobileNumber, this);
                            }
                        } else {
                            if (etOfficeNumber.getText().toString().length() >= 7 && etOfficeNumber.getText().toString().length() <= 20) {
                                if (userHomeNumber.isEmpty()) {
                                    if (userEmail.isEmpty()) {
                                        apiUpdateEscalationCall();
                                    } else {
                                        if (isValidEmail) {
                                            apiUpdateEscalationCall();
                                        } else {
                                            txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                            animateView(txtEmailAddress, this);
                                            showBlackBackgroundToast("Enter valid email address");
                                        }
                                    }
                                } else {
                                    if (etHomeNumber.getText().toString().length() >= 7 && etHomeNumber.getText().toString().length() <= 20) {
                                        if (userEmail.isEmpty()) {
                                            apiUpdateEscalationCall();
                                        } else {
                                            if (isValidEmail) {
                                                apiUpdateEscalationCall();
                                            } else {
                                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtEmailAddress, this);
                                                showBlackBackgroundToast("Enter valid email address");
                                            }
                                        }
                                    } else {
                                        showBlackBackgroundToast("Home number length should be min 7 and max 20");
                                        txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtHomeNumber, this);
                                    }
                                }
                            } else {
                                showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                animateView(txtOfficeNumber, this);
                            }
                        }
                    }
                }else {
                    showBlackBackgroundToast("HomeNumber number length should be min 7 and max 20");
                    txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                    animateView(txtHomeNumber, this);
                }
            }
        }

    }

    /**
     * One instance is made per input and keeps that input's view; afterTextChanged switches on the
     * view id to know which field changed, and the other two callbacks are left empty.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            // Colour decisions use the trimmed text while the copies keep the raw text, so a field
            // of only spaces leaves its label colour unchanged yet still counts as a filled number
            // of that length in validationCheck.
            String text=editable.toString().trim();
            switch (view.getId()) {


                // The name is the only field whose label turns red while typing; the number and
                // email labels turn red only from validationCheck and are reset here once they
                // have text.
                case R.id.etName:
                    if(!text.isEmpty()){
                        txtName.setTextColor(getResources().getColor(R.color.black));
                    }else{
                        txtName.setTextColor(getResources().getColor(R.color.color_red_alert));
                        animateView(txtName,EditEscalationActivity.this);
                    }
                    break;
                case R.id.etMobileNumber:
                    // The copy is updated on every edit, including clearing the field, which sets
                    // it back to "".
                    userMobileNumber=etMobileNumber.getText().toString();
                    if(!text.isEmpty()){
                        txtMobileNumber.setTextColor(getResources().getColor(R.color.black));
                    }
                    break;
                case R.id.etOfficeNumber:
                    userOfficeNumber=etOfficeNumber.getText().toString();
                    if(!text.isEmpty()){
                        txtOfficeNumber.setTextColor(getResources().getColor(R.color.black));
                    }
                    break;
                case R.id.etHomeNumber:
                    userHomeNumber=etHomeNumber.getText().toString();
                    if(!text.isEmpty()){
                        txtHomeNumber.setTextColor(getResources().getColor(R.color.black));
                    }
                    break;
                case R.id.etEmailAddress:
                    userEmail=etEmailAddress.getText().toString();
                    if(!text.isEmpty()){
                        txtEmailAddress.setTextColor(getResources().getColor(R.color.black));
                    }
                    if(!userEmail.isEmpty()){
                        isValidEmail=validEmail(userEmail);
                    }
                    break;
                default:
                    break;
            }
            // Runs after every field's change, so the button always follows the current name
            // input. It uses the untrimmed name, so a name of a single space enables Update while
            // the name label shows red.
            if(!etName.getText().toString().isEmpty()) {
                txtUpdate.setEnabled(true);
                txtUpdate.setTextColor(getResources().getColor(R.color.black));
                txtUpdate.setBackground(getResources().getDrawable(R.drawable.add_btton_escaltion_white));
            }else{
                txtUpdate.setEnabled(false);
                txtUpdate.setTextColor(getResources().getColor(R.color.textgraybutton));
                txtUpdate.setBackground(getResources().getDrawable(R.drawable.add_btton_escaltion));
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isDataUpdate) {
            finish();
            // A Session is built with this context just before the static getBackPressClick call,
            // keeping that order.
            new Session(this);
            Session.getBackPressClick();
            startActivity(new Intent(this, EscalationActivity.class));
        } else {
            finish();
        }
    }
    /**
     * Needs a full match of Android's Patterns.EMAIL_ADDRESS, not just a match somewhere in the
     * text, so leading or trailing junk fails.
     */
    private boolean validEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    /**
     * Shows a progress dialog, then enqueues the request asynchronously; Retrofit on Android
     * delivers the callbacks on the main thread, so they may touch the views directly. Every
     * callback path dismisses the dialog.
     */
    private void apiUpdateEscalationCall() {
        showProgressDialog(this, "Updating...");
        // Sends the current input text, not the user* copies, together with the L_INDEX preference
        // (defaulting to "") and the Intent's Identifier extra. Arguments are positional, so their
        // order must match the updateEscalation declaration.
        updateUserEscalation = WebRequest.apiInterface.updateEscalation(preferences.getString("L_INDEX", ""), etName.getText().toString(), etHomeNumber.getText().toString(), etOfficeNumber.getText().toString(), etMobileNumber.getText().toString(), etEmailAddress.getText().toString(), getIntent().getStringExtra("Identifier"));
        updateUserEscalation.enqueue(new Callback<AddUserEscalationResponse>() {
            @Override
            public void onResponse(Call<AddUserEscalationResponse> call, Response<AddUserEscalationResponse> response) {
                // True for an HTTP 2xx status; the body's error field then carries the server's
                // own outcome.
                if (response.isSuccessful()) {
                    hideKeyboard(EditEscalationActivity.this);
                    dismissProgressDialog();
                    updateUserEscalationResponse = response.body();

                    // Error "0" means the update was accepted: the user stays on this screen,
                    // isDataUpdate is set for onBackPressed, and the header is refreshed using the
                    // same mobile, home, office order as onCreate.
                    if (updateUserEscalationResponse.getError().equalsIgnoreCase("0")) {
                        isDataUpdate = true;
                        txtUserName.setText(etName.getText().toString());
                        if (!etMobileNumber.getText().toString().isEmpty()) {
                            txtContactNumber.setText(etMobileNumber.getText().toString());
                        } else if (!etHomeNumber.getText().toString().isEmpty()) {
                            txtContactNumber.setText(etHomeNumber.getText().toString());
                        } else {
                            txtContactNumber.setText(etOfficeNumber.getText().toString());
                        }
                    } else if (updateUserEscalationResponse.getError().equalsIgnoreCase("1")) {
                        Toast.makeText(EditEscalationActivity.this, updateUserEscalationResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A non-2xx status shows the same generic message as a transport failure.
                    dismissProgressDialog();
                    Toast.makeText(EditEscalationActivity.this, "Contact not updated, please try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AddUserEscalationResponse> call, Throwable t) {
                dismissProgressDialog();
                Toast.makeText(EditEscalationActivity.this, "Contact not updated, please try again", Toast.LENGTH_SHORT).show();
                t.printStackTrace();
            }
        });
    }


}
