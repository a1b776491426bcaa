/*
 * Collects a contact's name, up to three phone numbers and an optional email, checks them when Add
 * is tapped, and sends them to a remote service with a Retrofit call. One shared text watcher
 * copies each field's raw text into the userMobileNumber, userHomeNumber, userOfficeNumber and
 * userEmail fields, recolours the labels, recomputes isValidEmail and enables Add only while the
 * name is non-empty. The Add listener reads those cached values to decide which other numbers must
 * also pass the 7 to 20 character length check before addContactApiCall runs. A response whose
 * error code is "0" closes this screen and opens EscalationActivity.
 */
package com.quameren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AnimationUtils;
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
 * Form screen for adding one escalation contact; the databaseHelper, preferences and dialog,
 * toast, keyboard and animation helpers it uses are not declared here, so they come from
 * OrbisActivity.
 */
public class AddEscalationActivity extends OrbisActivity {
    private EditText etName, etMobileNumber, etHomeNumber, etOfficeNumber, etEmailAddress;
    private TextView txtAddButton;
    private ImageView ivBack;
    private TextView txtName, txtAddContact, txtEmailAddress, txtOfficeNumber, txtHomeNumber, txtMobileNumber;
    /**
     * Holds the last parsed body so the callback can read its error code and message; the Call is
     * kept in a field but is only enqueued, never read again here.
     */
    private AddUserEscalationResponse addUserEscalationResponse;
    private Call<AddUserEscalationResponse> addUserEscalationResponseCall;
    /**
     * Only updated while the email text is non-empty, so after the email is cleared it keeps its
     * old value; every check reads userEmail.isEmpty() first, so that stale value is never used
     * for an empty email.
     */
    private boolean isValidEmail;
    /**
     * Start as empty strings and change only when the watcher sees an edit, so a field the user
     * never touched counts as empty in the Add checks.
     */
    private String userOfficeNumber = "", userHomeNumber = "", userEmail = "", userMobileNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_escalation);
        // The helper and the private preferences file are set up before any listener can run,
        // because addContactApiCall later reads "L_INDEX" from these preferences.
        databaseHelper = new DatabaseHelper(AddEscalationActivity.this);
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE);
        etName = findViewById(R.id.etName);
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etHomeNumber = findViewById(R.id.etHomeNumber);
        etOfficeNumber = findViewById(R.id.etOfficeNumber);
        etEmailAddress = findViewById(R.id.etEmailAddress);
        txtAddButton = findViewById(R.id.txtAddButton);
        ivBack = findViewById(R.id.ivBack);
        txtName = findViewById(R.id.txtName);
        txtAddContact = findViewById(R.id.txtAddContact);
        txtEmailAddress = findViewById(R.id.txtEmailAddress);
        txtOfficeNumber = findViewById(R.id.txtOfficeNumber);
        txtHomeNumber = findViewById(R.id.txtHomeNumber);
        txtMobileNumber = findViewById(R.id.txtMobileNumber);

        // Tapping this label marks the name label red and shakes it; the tap does not check the
        // fields or send anything.
        txtAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtName.setTextColor(getResources().getColor(R.color.color_red_alert));
                txtName.startAnimation(AnimationUtils.loadAnimation(
                        AddEscalationActivity.this, R.anim.shake));
            }
        });

        // Validation runs in a fixed priority: the mobile number decides the path if filled, else
        // the office number, else the home number. The chosen number must be 7 to 20 characters,
        // and then any other number the watcher saw as typed must pass the same range. The email
        // is checked last, and only if it is non-empty. Every passing path ends in
        // addContactApiCall, and every failing path shows a toast and turns one label red.
        txtAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emptiness test reads the live field text and does not trim it, so a field
                // holding only spaces counts as filled here and is then held to the length range.
                if ((etMobileNumber.getText().toString().isEmpty())
                        && etOfficeNumber.getText().toString().isEmpty()
                        && etHomeNumber.getText().toString().isEmpty()) {
                    showBlackBackgroundToast("Atleast one contact type is mandatory");
                } else {
                    if (!etMobileNumber.getText().toString().isEmpty()) {
                        // Length counts raw characters, so "12345" (5) fails and "1234567" (7)
                        // passes; 21 or more characters also fail.
                        if (etMobileNumber.getText().toString().length() >= 7
                                && etMobileNumber.getText().toString().length() <= 20) {
                            // The cached userHomeNumber and userOfficeNumber decide whether the
                            // other two numbers need checking; when both are empty only the email
                            // can still block the call.
                            if (userHomeNumber.isEmpty() && userOfficeNumber.isEmpty()) {
                                if (userEmail.isEmpty()) {
                                    addContactApiCall();
                                } else if (isValidEmail) {
                                    addContactApiCall();
                                } else {
                                    txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                    animateView(txtEmailAddress, AddEscalationActivity.this);
                                    showBlackBackgroundToast("Enter valid email address");
                                }
                            } else {
                                // The home number is checked first; only after it passes is the
                                // office number looked at.
                                if (!userHomeNumber.isEmpty()) {
                                    if (etHomeNumber.getText().toString().length() >= 7
                                            && etHomeNumber.getText().toString().length() <= 20) {
                                        // With a valid home number and no office number only the
                                        // email remains; the inner test repeats the outer email
                                        // test with the same result.
                                        if (userOfficeNumber.isEmpty()) {
                                            if (userEmail.isEmpty()) {
                                                addContactApiCall();
                                            } else if (isValidEmail) {
                                                if (userEmail.isEmpty()) {
                                                    addContactApiCall();
                                                } else if (isValidEmail) {
                                                    addContactApiCall();
                                                } else {
                                                    txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                    animateView(txtEmailAddress, AddEscalationActivity.this);
                                                    showBlackBackgroundToast("Enter valid email address");
                                                }
                                            } else {
                                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtEmailAddress, AddEscalationActivity.this);
                                                showBlackBackgroundToast("Enter valid email address");
                                            }
                                        } else {

                                            // The home number and the mobile number have both
                                            // passed, so the office number is the last length gate
                                            // before the email test.
                                            if (etOfficeNumber.getText().toString().length() >= 7
                                                    && etOfficeNumber.getText().toString().length() <= 20) {
                                                if (userEmail.isEmpty()) {
                                                    addContactApiCall();
                                                } else if (isValidEmail) {
                                                    addContactApiCall();
                                                } else {
                                                    txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                    animateView(txtEmailAddress, AddEscalationActivity.this);
                                                    showBlackBackgroundToast("Enter valid email address");
                                                }
                                            } else {
                                                showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                                txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtOfficeNumber, AddEscalationActivity.this);
                                            }

                                        }
                                    } else {
                                        showBlackBackgroundToast("Home number length should be min 7 and max 20");
                                        txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtHomeNumber, AddEscalationActivity.this);
                                    }
                                } else {
                                    // This branch runs when only the office number was typed
                                    // besides the mobile number, so the office length is the gate
                                    // here.
                                    if (etOfficeNumber.getText().toString().length() >= 7
                                            && etOfficeNumber.getText().toString().length() <= 20) {
                                        // userHomeNumber is empty on this path, so this test
                                        // always takes its first branch and the later home-length
                                        // check is never reached from here.
                                        if (userHomeNumber.isEmpty()) {
                                            if (userEmail.isEmpty()) {
                                                addContactApiCall();
                                            } else if (isValidEmail) {
                                                addContactApiCall();
                                            } else {
                                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtEmailAddress, AddEscalationActivity.this);
                                                showBlackBackgroundToast("Enter valid email address");
                                            }
                                        } else {
                                            if (etHomeNumber.getText().toString().length() >= 7
                                                    && etHomeNumber.getText().toString().length() <= 20) {
                                                if (userEmail.isEmpty()) {
                                                    addContactApiCall();
                                                } else if (isValidEmail) {
                                                    addContactApiCall();
                                                } else {
                                                    txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                    animateView(txtEmailAddress, AddEscalationActivity.this);
                                                    showBlackBackgroundToast("Enter valid email address");
                                                }
                                            } else {
                                                showBlackBackgroundToast("Home number length should be min 7 and max 20");
                                                txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtOfficeNumber, AddEscalationActivity.this);
                                            }
                                        }
                                    } else {
                                        showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                        txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtOfficeNumber, AddEscalationActivity.this);
                                    }

                                }
                            }
                        } else {
                            showBlackBackgroundToast("Mobile number length should be min 7 and max 20");
                            txtMobileNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                            animateView(txtMobileNumber, AddEscalationActivity.this);
                        }
                    } else if (!etOfficeNumber.getText().toString().isEmpty()) {

                        // Reached only when the mobile field is empty, so the office number takes
                        // the leading role and the mobile and home numbers are the ones checked as
                        // extras.
                        if (etOfficeNumber.getText().toString().length() >= 7
                                && etOfficeNumber.getText().toString().length() <= 20) {
                            // With neither home nor mobile cached, an office number of 7 to 20
                            // characters plus an empty or valid email is enough to send.
                            if (userHomeNumber.isEmpty() && userMobileNumber.isEmpty()) {
                                if (userEmail.isEmpty()) {
                                    addContactApiCall();
                                } else if (isValidEmail) {
                                    addContactApiCall();
                                } else {
                                    txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                    animateView(txtEmailAddress, AddEscalationActivity.this);
                                    showBlackBackgroundToast("Enter valid email address");
                                }
                            } else {
                                // The home number is checked before the mobile number on this
                                // path.
                                if (!userHomeNumber.isEmpty()) {
                                    if (etHomeNumber.getText().toString().length() >= 7
                                            && etHomeNumber.getText().toString().length() <= 20) {
                                        if (userMobileNumber.isEmpty()) {
                                            if (userEmail.isEmpty()) {
                                                addContactApiCall();
                                            } else if (isValidEmail) {
                                                addContactApiCall();
                                            } else {
                                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtEmailAddress, AddEscalationActivity.this);
                                                showBlackBackgroundToast("Enter valid email address");
                                            }
                                        } else {

                                            // Mobile is the last number gate on this path; failing
                                            // it turns the mobile label red and shakes it.
                                            if (etMobileNumber.getText().toString().length() >= 7
                                                    && etMobileNumber.getText().toString().length() <= 20) {
                                                if (userEmail.isEmpty()) {
                                                    addContactApiCall();
                                                } else if (isValidEmail) {
                                                    addContactApiCall();
                                                } else {
                                                    txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                    animateView(txtEmailAddress, AddEscalationActivity.this);
                                                    showBlackBackgroundToast("Enter valid email address");
                                                }
                                            } else {
                                                showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                                txtMobileNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtMobileNumber, AddEscalationActivity.this);
                                            }

                                        }
                                    } else {
                                        showBlackBackgroundToast("Home number length should be min 7 and max 20");
                                        txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtHomeNumber, AddEscalationActivity.this);
                                    }
                                }
                            }

                        } else {
                            showBlackBackgroundToast("Office number length should be min 7 and max 20");
                            txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                            animateView(txtOfficeNumber, AddEscalationActivity.this);
                        }
                    } else if (!etHomeNumber.getText().toString().isEmpty()) {
                        // Reached only when both the mobile and office fields are empty, so the
                        // home number is the only one in use.
                        if (etHomeNumber.getText().toString().length() >= 7
                                && etHomeNumber.getText().toString().length() <= 20) {
                            // Mobile and office were already found empty at the else-if
                            // conditions, but these cached values come from the watcher and are
                            // tested again here.
                            if (userMobileNumber.isEmpty() && userOfficeNumber.isEmpty()) {
                                if (userEmail.isEmpty()) {
                                    addContactApiCall();
                                } else if (isValidEmail) {
                                    addContactApiCall();
                                } else {
                                    txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                    animateView(txtEmailAddress, AddEscalationActivity.this);
                                    showBlackBackgroundToast("Enter valid email address");
                                }
                            } else {
                                // The mobile number is checked before the office number on this
                                // path.
                                if (!userMobileNumber.isEmpty()) {
                                    if (etMobileNumber.getText().toString().length() >= 7
                                            && etMobileNumber.getText().toString().length() <= 20) {
                                        if (userOfficeNumber.isEmpty()) {
                                            if (userEmail.isEmpty()) {
                                                addContactApiCall();
                                            } else if (isValidEmail) {
                                                addContactApiCall();
                                            } else {
                                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtEmailAddress, AddEscalationActivity.this);
                                                showBlackBackgroundToast("Enter valid email address");
                                            }
                                        } else {

                                            if (etOfficeNumber.getText().toString().length() >= 7
                                                    && etOfficeNumber.getText().toString().length() <= 20) {
                                                if (userEmail.isEmpty()) {
                                                    addContactApiCall();
                                                } else if (isValidEmail) {
                                                    addContactApiCall();
                                                } else {
                                                    txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                    animateView(txtEmailAddress, AddEscalationActivity.this);
                                                    showBlackBackgroundToast("Enter valid email address");
                                                }
                                            } else {
                                                showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                                txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtOfficeNumber, AddEscalationActivity.this);
                                            }

                                        }
                                    } else {
                                        showBlackBackgroundToast("Mobile number length should be min 7 and max 20");
                                        txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtHomeNumber, AddEscalationActivity.this);
                                    }
                                } else {
                                    // Reached when the cached mobile value is empty but the cached
                                    // office value is not; the office length is then the gate.
                                    if (etOfficeNumber.getText().toString().length() >= 7
                                            && etOfficeNumber.getText().toString().length() <= 20) {
                                        if (userHomeNumber.isEmpty()) {
                                            if (userEmail.isEmpty()) {
                                                addContactApiCall();
                                            } else if (isValidEmail) {
                                                addContactApiCall();
                                            } else {
                                                txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtEmailAddress, AddEscalationActivity.this);
                                                showBlackBackgroundToast("Enter valid email address");
                                            }
                                        } else {
                                            if (etHomeNumber.getText().toString().length() >= 7
                                                    && etHomeNumber.getText().toString().length() <= 20) {
                                                if (userEmail.isEmpty()) {
                                                    addContactApiCall();
                                                } else if (isValidEmail) {
                                                    addContactApiCall();
                                                } else {
                                                    txtEmailAddress.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                    animateView(txtEmailAddress, AddEscalationActivity.this);
                                                    showBlackBackgroundToast("Enter valid email address");
                                                }
                                            } else {
                                                showBlackBackgroundToast("Home number length should be min 7 and max 20");
                                                txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                                animateView(txtOfficeNumber, AddEscalationActivity.this);
                                            }
                                        }
                                    } else {
                                        showBlackBackgroundToast("Office number length should be min 7 and max 20");
                                        txtOfficeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                                        animateView(txtOfficeNumber, AddEscalationActivity.this);
                                    }

                                }
                            }
                        } else {
                            showBlackBackgroundToast("HomeNumber number length should be min 7 and max 20");
                            txtHomeNumber.setTextColor(getResources().getColor(R.color.color_red_alert));
                            animateView(txtHomeNumber, AddEscalationActivity.this);
                        }
                    }
                }
            }
        });

        // Back only finishes this screen; any unsent input is discarded.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddEscalationActivity.this.finish();
            }
        });

        // Each field gets its own watcher instance holding that field's view, so the one class can
        // tell in afterTextChanged which field changed.
        etName.addTextChangedListener(new GenericTextWatcher(etName));

        etMobileNumber.addTextChangedListener(new GenericTextWatcher(etMobileNumber));

        etHomeNumber.addTextChangedListener(new GenericTextWatcher(etHomeNumber));

        etOfficeNumber.addTextChangedListener(new GenericTextWatcher(etOfficeNumber));

        etEmailAddress.addTextChangedListener(new GenericTextWatcher(etEmailAddress));

    }

    /**
     * Shared watcher for all five inputs; only afterTextChanged does work, and the other two
     * callbacks are empty.
     */
    private class GenericTextWatcher implements TextWatcher {
        /**
         * The field this instance watches; its id picks the switch case.
         */
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void
        beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text;
            // The trimmed copy is used only to choose label colours, while the cached user* fields
            // keep the untrimmed text, so a value of "   " turns no label black yet counts as
            // non-empty in the Add checks.
            text = editable.toString().trim();
            // Each field id has its own case; the name is the only field that turns its label red
            // and shakes it when emptied, while the other labels go black once their field has
            // text.
            switch (view.getId()) {
                case R.id.etName:
                    if (!text.isEmpty()) {
                        txtName.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        txtName.setTextColor(getResources().getColor(R.color.color_red_alert));
                        animateView(txtName, AddEscalationActivity.this);
                    }
                    break;
                case R.id.etMobileNumber:
                    // Caches the raw mobile text that the Add listener reads to decide whether the
                    // mobile number must pass the length check.
                    userMobileNumber = etMobileNumber.getText().toString();
                    if (!text.isEmpty()) {
                        txtMobileNumber.setTextColor(getResources().getColor(R.color.black));
                    }
                    break;
                case R.id.etHomeNumber:
                    userHomeNumber = etHomeNumber.getText().toString();
                    if (!text.isEmpty()) {
                        txtHomeNumber.setTextColor(getResources().getColor(R.color.black));
                    }
                    break;
                case R.id.etOfficeNumber:
                    userOfficeNumber = etOfficeNumber.getText().toString();
                    if (!text.isEmpty()) {
                        txtOfficeNumber.setTextColor(getResources().getColor(R.color.black));
                    }
                    break;
                case R.id.etEmailAddress:
                    userEmail = etEmailAddress.getText().toString();
                    if (!text.isEmpty()) {
                        txtEmailAddress.setTextColor(getResources().getColor(R.color.black));
                    }
                    // Email validity is recomputed on every non-empty edit, so isValidEmail always
                    // matches the latest non-empty email text.
                    if (!userEmail.isEmpty()) {
                        isValidEmail = validEmail(userEmail);
                    }
                    break;
            }
            // Runs after any of the five fields changes, so the Add button state follows the name:
            // enabled with black text and the white background while the name has any character,
            // otherwise disabled and grey.
            if (!etName.getText().toString().isEmpty()) {
                txtAddButton.setEnabled(true);
                txtAddButton.setTextColor(getResources().getColor(R.color.black));
                txtAddButton.setBackground(getResources().getDrawable(R.drawable.add_btton_escaltion_white));
            } else {
                txtAddButton.setEnabled(false);
                txtAddButton.setTextColor(getResources().getColor(R.color.textgraybutton));
                txtAddButton.setBackground(getResources().getDrawable(R.drawable.add_btton_escaltion));
            }
        }
    }

    private boolean validEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    /**
     * Sends one add request with the current field texts; every path in the Add listener that
     * passes its checks ends here.
     */
    private void addContactApiCall() {
        // The keyboard is hidden and a progress dialog is shown before the request starts; both
        // response callbacks close the dialog.
        hideKeyboard(AddEscalationActivity.this);
        showProgressDialog(AddEscalationActivity.this, "Adding Contacts...");
        // All four contact values go out as the raw field text, empty ones included, together with
        // "L_INDEX" from the preferences (empty string if absent) and the "GroupId" session value
        // turned into a string.
        addUserEscalationResponseCall = WebRequest.apiInterface.addEscalation(
                preferences.getString("L_INDEX", ""),
                etName.getText().toString(),
                etOfficeNumber.getText().toString(),
                etHomeNumber.getText().toString(),
                etMobileNumber.getText().toString(),
                etEmailAddress.getText().toString(),
                new Session(AddEscalationActivity.this).getPrefrences("GroupId", "").toString()

        );
        // enqueue runs the request off the main thread and delivers onResponse or onFailure back
        // to the activity.
        addUserEscalationResponseCall.enqueue(new Callback<AddUserEscalationResponse>() {
            @Override
            public void onResponse(Call<AddUserEscalationResponse> call, Response<AddUserEscalationResponse> response) {
                // The dialog is closed before the result is examined, so it goes away whatever the
                // outcome.
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    addUserEscalationResponse = response.body();
                    // An error code of "0" means the contact was added; "1" shows the server's
                    // message; any other code only closes the dialog.
                    if (addUserEscalationResponse.getError().equalsIgnoreCase("0")) {
                        // The screen is finished before EscalationActivity is started, so Back
                        // from the new screen does not return to this form.
                        AddEscalationActivity.this.finish();
                        new Session(AddEscalationActivity.this);
                        Session.getBackPressClick();
                        startActivity(new Intent(AddEscalationActivity.this, EscalationActivity.class));
                    } else if (addUserEscalationResponse.getError().equalsIgnoreCase("1")) {
                        Toast.makeText(AddEscalationActivity.this, addUserEscalationResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A non-2xx HTTP status gets the same generic toast as a network failure.
                    Toast.makeText(AddEscalationActivity.this, "Contact not added, please try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AddUserEscalationResponse> call, Throwable t) {
                // On a network or parsing failure the dialog closes, the user is told and the
                // stack trace is printed.
                dismissProgressDialog();
                Toast.makeText(AddEscalationActivity.this, "Contact not added, please try again", Toast.LENGTH_SHORT).show();
                t.printStackTrace();
            }
        });

    }

}
