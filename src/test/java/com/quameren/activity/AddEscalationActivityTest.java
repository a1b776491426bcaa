/*
 * Drives EscalationActivity and AddEscalationActivity against the server replacement started in
 * setUp, then reads what reached the server from OrbisServer.stateJson. The helpers fill,
 * latestToast, contacts and names share that state: contacts always reads the first user's
 * local_contacts. Each rejection test idles for a while before it checks that no contact arrived.
 * The server tests change L_INDEX or stop the server to force a refusal or a connection failure.
 */
package com.quameren.activity;

import static com.quameren.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adding escalation contacts from the list's "add" screen, against the server replacement, and the
 * form's checks that keep a contact from being sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AddEscalationActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Started on base_url's port, so the activities' requests go to this server.
        OrbisServer.start(Uri.parse(context.getString(R.string.base_url)).getPort());
        // L_INDEX 501 is a user the server accepts; the refusal test swaps it for 999.
        // escalation_status "1" is stored in the same commit, before any activity is built.
        context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("L_INDEX", "501").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("escalation_status", "1").commit();
    }

    @After
    public void tearDown() {
        // Stops the server. One test has stopped it already, and that test still passes through
        // here.
        OrbisServer.stop();
    }

    @Test
    public void twoContactsAddedFromTheListReachTheServer() throws Exception {
        EscalationActivity list = Robolectric.buildActivity(EscalationActivity.class).setup().get();
        // The list must first show its no-data view, so the test starts with no contacts.
        waitFor("the empty list", () -> list.findViewById(R.id.txtNodata).isShown());

        list.findViewById(R.id.txtAddNewContact).performClick();
        // The add form is built from the intent the list started, so it runs as it would when
        // opened from the list.
        AddEscalationActivity add = Robolectric.buildActivity(AddEscalationActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        fill(add, R.id.etName, "Ann Lee");
        fill(add, R.id.etMobileNumber, "07700900201");
        add.findViewById(R.id.txtAddButton).performClick();
        // Waiting on the server's state rather than the UI shows the request really arrived.
        waitFor("the first contact", () -> contacts().size() == 1);
        waitFor("the form to close", add::isFinishing);
        // Adding a contact finishes both the form and the old list, and the form starts a fresh
        // EscalationActivity, which the second round uses.
        assertTrue("the old list closes", list.isFinishing());
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(EscalationActivity.class.getName(), next.getComponent().getClassName());

        EscalationActivity newList = Robolectric.buildActivity(EscalationActivity.class, next).setup().get();
        newList.findViewById(R.id.txtAddNewContact).performClick();
        AddEscalationActivity second = Robolectric.buildActivity(AddEscalationActivity.class,
                shadowOf(newList).getNextStartedActivity()).setup().get();
        // The second contact has no mobile number, only home, office and email, so any one of
        // these contact types is enough to send it.
        fill(second, R.id.etName, "Bo Ray");
        fill(second, R.id.etHomeNumber, "01632960123");
        fill(second, R.id.etOfficeNumber, "01632960124");
        fill(second, R.id.etEmailAddress, "bo@example.com");
        second.findViewById(R.id.txtAddButton).performClick();
        waitFor("the second contact", () -> contacts().size() == 2);

        JsonObject bo = contacts().get(1);
        // The order of names shows contacts are appended on the server in the order they were
        // added.
        assertEquals(Arrays.asList("Ann Lee", "Bo Ray"), names());
        assertEquals("07700900201", contacts().get(0).get("MobileNumber").getAsString());
        // The form's home and office fields arrive under the server's PhoneNumber and WorkNumber
        // keys.
        assertEquals("01632960123", bo.get("PhoneNumber").getAsString());
        assertEquals("01632960124", bo.get("WorkNumber").getAsString());
        assertEquals("bo@example.com", bo.get("EmailAddress").getAsString());
        assertEquals("1", bo.get("GroupId").getAsString());
    }

    @Test
    public void anEmptyNameOrNoNumberKeepsItsMessage() throws Exception {
        AddEscalationActivity add = Robolectric.buildActivity(AddEscalationActivity.class).setup().get();
        TextView button = add.findViewById(R.id.txtAddButton);
        // The add button starts disabled while the name is empty.
        assertFalse(button.isEnabled());

        fill(add, R.id.etName, "Ann");
        assertTrue(button.isEnabled());
        // Clearing the name disables the button again and turns its label red. setText fires the
        // form's text listeners, which update both.
        fill(add, R.id.etName, "");
        assertFalse(button.isEnabled());
        assertEquals(Color.RED, ((TextView) add.findViewById(R.id.txtName)).getCurrentTextColor());

        fill(add, R.id.etName, "Ann");
        // A name with no number or email passes the button but fails the click check. The toast
        // names the rule, and the name label goes back to black.
        button.performClick();
        assertEquals("Atleast one contact type is mandatory", latestToast());
        assertEquals(Color.BLACK, ((TextView) add.findViewById(R.id.txtName)).getCurrentTextColor());
        idleAWhile();
        assertFalse(add.isFinishing());
        assertEquals(0, contacts().size());
    }

    @Test
    public void aShortNumberOrABadEmailIsNotSent() throws Exception {
        AddEscalationActivity add = Robolectric.buildActivity(AddEscalationActivity.class).setup().get();
        fill(add, R.id.etName, "Ann");
        // Six digits is below the minimum of 7 in the toast, so the form rejects it.
        fill(add, R.id.etMobileNumber, "077009");
        add.findViewById(R.id.txtAddButton).performClick();
        assertEquals("Mobile number length should be min 7 and max 20", latestToast());
        assertEquals(Color.RED, ((TextView) add.findViewById(R.id.txtMobileNumber)).getCurrentTextColor());

        // Ten digits passes the length check, so the next rejection comes from the email "ann@"
        // alone.
        fill(add, R.id.etMobileNumber, "0770090020");
        fill(add, R.id.etEmailAddress, "ann@");
        add.findViewById(R.id.txtAddButton).performClick();
        assertEquals("Enter valid email address", latestToast());
        assertEquals(Color.RED, ((TextView) add.findViewById(R.id.txtEmailAddress)).getCurrentTextColor());
        // The idling gives a request time to reach the server, had one been sent, before the count
        // is checked.
        idleAWhile();
        assertFalse(add.isFinishing());
        assertEquals(0, contacts().size());
    }

    @Test
    public void aRefusalFromTheServerIsShownAndTheFormStays() throws Exception {
        // The server answers L_INDEX 999 with "Unknown user", which the form shows as a toast
        // while it stays open.
        context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("L_INDEX", "999").commit();
        AddEscalationActivity add = Robolectric.buildActivity(AddEscalationActivity.class).setup().get();
        fill(add, R.id.etName, "Ann");
        fill(add, R.id.etMobileNumber, "07700900201");
        add.findViewById(R.id.txtAddButton).performClick();
        waitFor("the server's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unknown user", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(0, contacts().size());
    }

    @Test
    public void aServerOutOfReachClosesTheDialogAndKeepsTheForm() throws Exception {
        // With the server stopped, the request fails to connect rather than being refused.
        OrbisServer.stop();
        AddEscalationActivity add = Robolectric.buildActivity(AddEscalationActivity.class).setup().get();
        fill(add, R.id.etName, "Ann");
        fill(add, R.id.etMobileNumber, "07700900201");
        add.findViewById(R.id.txtAddButton).performClick();
        // The progress dialog is open right after the click and must close when the request fails.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor("the failure", () -> !progress.isShowing());
        assertEquals("Contact not added, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // The typed name survives, so the user can retry without typing it again.
        assertEquals("Ann", ((EditText) add.findViewById(R.id.etName)).getText().toString());
    }

    private static void fill(AddEscalationActivity add, int id, String text) {
        ((EditText) add.findViewById(id)).setText(text);
    }

    private static String latestToast() {
        // These checks' toasts carry their text in a TextView set as the toast's view, so the text
        // is read from that view.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static List<JsonObject> contacts() {
        // Assumes the first user in the server's state is the one with L_INDEX 501. An empty
        // local_contacts gives an empty list.
        JsonObject user = JsonParser.parseString(OrbisServer.stateJson()).getAsJsonObject()
                .getAsJsonArray("users").get(0).getAsJsonObject();
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement contact : user.getAsJsonArray("local_contacts")) {
            all.add(contact.getAsJsonObject());
        }
        return all;
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (JsonObject contact : contacts()) {
            names.add(contact.get("Name").getAsString());
        }
        return names;
    }

    private static void idleAWhile() throws InterruptedException {
        // About 10 × 20 ms of idling with no condition, used only to show that nothing happens.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
