/*
 * Drives AppPermissionActivity under Robolectric by touching its switches, then checks what it
 * asks Android for and what it shows afterwards. Each test opens a fresh screen with open(), which
 * stores the controller and the activity in fields that answer() and the assertions share, so
 * open() must come first. touch() sends a down and an up event and then drains the main looper, so
 * the click's effects land before any assertion. answer() plays the system permission dialog: it
 * pauses the screen, grants at application level on a grant, delivers the result and resumes.
 * Grants made before open() set the switches' starting state.
 */
package com.quameren.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.quameren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app permissions screen: a switch turned on asks Android for its permission, and the answer
 * shows on the switch when the screen comes back; a mandatory permission can't be switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPermissionActivityTest {

    /**
     * The Robolectric application; permissions granted on its shadow are what the screen sees as
     * held.
     */
    private Application app;
    /**
     * Set by open() and used by answer() to pause and resume the same screen; calling answer()
     * before open() would hit a null field.
     */
    private ActivityController<AppPermissionActivity> controller;
    private AppPermissionActivity screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void switchOnRequestsThePermissionAndAGrantShowsOn() {
        open();
        SwitchCompat sms = screen.findViewById(R.id.btnSMS);
        assertFalse(sms.isChecked());
        // A full touch instead of performClick, because the screen reacts to the touch as well as
        // to the click that follows it.
        touch(sms);
        // Only the most recent request is compared, so the array must hold exactly the permissions
        // this one touch asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, request.requestedPermissions);

        // The grant is applied at application level before resume, which is what should turn the
        // switch on and change the separate txtSms label.
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertTrue(sms.isChecked());
        assertEquals("ON", ((TextView) screen.findViewById(R.id.txtSms)).getText().toString());
    }

    @Test
    public void phoneSwitchAlsoAsksForThePhoneStateThatTheMessageTabNeeds() {
        open();
        touch(screen.findViewById(R.id.btnTelephone));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Both permissions travel in one request and in this order; assertArrayEquals checks the
        // order as well as the contents.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE},
                request.requestedPermissions);

        answer(request, PackageManager.PERMISSION_GRANTED);
        // A second activity built after the grant shows whether the phone-state permission reached
        // the application: the send button having a click listener is the sign that the message
        // tab works.
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertTrue(message.findViewById(R.id.iv_send_message).hasOnClickListeners());
    }

    @Test
    public void aDenialPutsTheSwitchBackOff() {
        open();
        SwitchCompat phone = screen.findViewById(R.id.btnTelephone);
        touch(phone);
        // A denial grants nothing, so after resume the application still lacks the permission and
        // the switch must fall back to off.
        answer(shadowOf(screen).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertFalse(phone.isChecked());
        assertEquals("OFF", ((TextView) screen.findViewById(R.id.txtTelephone)).getText().toString());
    }

    @Test
    public void aMandatoryPermissionCannotBeSwitchedOff() {
        // Granted before the screen opens so that the calendar switch starts on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        open();
        SwitchCompat calendar = screen.findViewById(R.id.btnCalender);
        assertTrue(calendar.isChecked());
        // Touching a switch that is on and mandatory must leave it on, show the toast and make no
        // permission request, so the last request stays null.
        touch(calendar);
        assertTrue(calendar.isChecked());
        assertEquals("Calander permission is mandatory and cannot be turned off from the app",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void contactsSwitchShowsTheGrantAndCancelInItsDialogKeepsItOn() {
        // The contacts grant makes this switch start on; the touch then opens an AlertDialog
        // instead of a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        open();
        SwitchCompat contacts = screen.findViewById(R.id.btnContacts);
        assertTrue(contacts.isChecked());
        touch(contacts);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the cancel; the looper is drained so the dialog's click callback
        // has run before the checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(contacts.isChecked());
        // Calendar was never granted in this test, so its switch is expected to stay off beside
        // the contacts switch.
        assertFalse(((SwitchCompat) screen.findViewById(R.id.btnCalender)).isChecked());
    }

    private void open() {
        // setup() runs create, start and resume, so the switches reflect the grants held at this
        // moment.
        controller = Robolectric.buildActivity(AppPermissionActivity.class).setup();
        screen = controller.get();
    }

    /** Android's permission dialog: it pauses the screen, answers, and the screen resumes. */
    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // Pausing first mirrors the system dialog covering the screen, so the later resume runs
        // the screen's resume path with the new grants in place.
        controller.pause();
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // Every requested permission gets the same result, so this helper can't express a mixed
        // answer such as one granted and one denied.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
    }

    /** A finger's tap: the touch the screen listens for, then the click it makes. */
    private static void touch(View view) {
        // Both events share one down time and the up comes 50 ms later at point (1,1) inside the
        // view, well under the long-press timeout, so it counts as a tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // A view posts its click on ACTION_UP rather than running it at once, so the looper is
        // drained to run it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
