/*
 * Tests EditEscalationActivity opened the way a user reaches it. setUp starts OrbisServer, adds
 * one escalation contact through the app's own API, opens EscalationActivity, waits for its one
 * row and clicks it, then builds the edit screen from the intent that click started. Both screens
 * are kept in fields because back from the edit screen is expected to close the list too after a
 * successful save. Tests type into the edit fields, press update and then wait on the server's
 * state JSON or on toasts, since the request completes asynchronously. One test replaces the
 * server with an HttpServer that answers 500, which tearDown stops when it exists.
 */
package com.quameren.activity;

import static com.quameren.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.networking.WebRequest;
import com.quameren.server.OrbisServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Editing an escalation contact opened from the list, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class EditEscalationActivityTest {

    private EscalationActivity list;
    private EditEscalationActivity edit;
    /**
     * Created only by the server-error test and null otherwise, hence the null check in tearDown.
     */
    private HttpServer failing;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(context.getString(R.string.base_url)).getPort());
        context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("L_INDEX", "501").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("escalation_status", "1").commit();
        WebRequest.getSingleton(context);
        // execute() runs the call synchronously, so the contact already exists on the server
        // before the list screen loads.
        WebRequest.apiInterface.addEscalation("501", "Ann", "", "", "07700900201", "", "1").execute();

        list = Robolectric.buildActivity(EscalationActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerViewLocalContacts);
        // The list loads from the server asynchronously, so a click before its one row appears
        // would find no child.
        waitFor("the list", () -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        // The intent started by the row click carries the contact's details into the edit screen.
        edit = Robolectric.buildActivity(EditEscalationActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    @Test
    public void anEditReachesTheServerAndBackShowsAFreshList() throws Exception {
        assertEquals("Ann", text(R.id.etName));
        assertEquals("07700900201", text(R.id.txtContactNumber));

        fill(R.id.etName, "Ann Smith");
        // An empty mobile number is sent as it is, and the server is expected to store an empty
        // string.
        fill(R.id.etMobileNumber, "");
        fill(R.id.etHomeNumber, "01632960123");
        fill(R.id.etOfficeNumber, "01632960124");
        fill(R.id.etEmailAddress, "ann@example.com");
        edit.findViewById(R.id.txtUpdate).performClick();
        // The name changing on the server signals that the update has landed; the other fields are
        // then read from a fresh copy of the same contact.
        waitFor("the update on the server", () -> "Ann Smith".equals(contact().get("Name").getAsString()));
        JsonObject ann = contact();
        assertEquals("", ann.get("MobileNumber").getAsString());
        assertEquals("01632960123", ann.get("PhoneNumber").getAsString());
        assertEquals("01632960124", ann.get("WorkNumber").getAsString());
        assertEquals("ann@example.com", ann.get("EmailAddress").getAsString());
        // With the mobile number now empty, the contact number line is expected to show the home
        // number, 01632960123.
        waitFor("the header", () -> text(R.id.txtUsertName).equals("Ann Smith"));
        assertEquals("01632960123", text(R.id.txtContactNumber));

        edit.findViewById(R.id.ivBack).performClick();
        assertTrue(edit.isFinishing());
        // After a successful save, back closes the list that still shows the old data and starts a
        // fresh EscalationActivity.
        assertTrue("the stale list closes", list.isFinishing());
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(EscalationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aContactGoneFromTheServerShowsItsMessageAndNothingChanges() throws Exception {
        // Deleting the contact on the server first makes the later update aim at an identifier the
        // server no longer has.
        WebRequest.apiInterface.deleteEscalationContact("501", "C1").execute();
        fill(R.id.etName, "Ann Smith");
        edit.findViewById(R.id.txtUpdate).performClick();
        waitFor("the server's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No such contact", ShadowToast.getTextOfLatestToast());
        // The header keeps the old name because the rejected update is not applied on the screen.
        assertEquals("Ann", text(R.id.txtUsertName));

        edit.findViewById(R.id.ivBack).performClick();
        // Without a successful save, back leaves the list open and starts nothing.
        assertFalse(list.isFinishing());
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void aContactWithoutHomeOrOfficeNumberOpensAndSaves() throws Exception {
        // An intent carrying only a name and an identifier, with no home or office number, must
        // still open the screen and save.
        Intent intent = new Intent(list, EditEscalationActivity.class).putExtra("Name", "Ann").putExtra("Identifier", "C1");
        edit = Robolectric.buildActivity(EditEscalationActivity.class, intent).setup().get();
        fill(R.id.etMobileNumber, "07700900209");
        edit.findViewById(R.id.txtUpdate).performClick();
        waitFor("the update on the server", () -> "07700900209".equals(contact().get("MobileNumber").getAsString()));
    }

    @Test
    public void aServerErrorOrNoServerIsToldAndTheDialogCloses() throws Exception {
        // The normal server is stopped so that a bare HttpServer can bind the same port on the
        // loopback address.
        OrbisServer.stop();
        failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(edit.getString(R.string.base_url)).getPort()), 0);
        failing.createContext("/", exchange -> {
            // Each request gets status 500 with no body, as a length of -1 means.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        edit.findViewById(R.id.txtUpdate).performClick();
        // The progress dialog shown by the click is captured so that its closing marks the end of
        // the request.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the server error", () -> !progress.isShowing());
        assertEquals("Contact not updated, please try again", ShadowToast.getTextOfLatestToast());

        // With the failing server stopped as well, nothing listens on the port, so the request
        // fails to connect and must show the same toast.
        failing.stop(0);
        // Reset so that the second check can't pass on the toast left from the first attempt.
        ShadowToast.reset();
        edit.findViewById(R.id.txtUpdate).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor("the failure", () -> !again.isShowing());
        assertEquals("Contact not updated, please try again", ShadowToast.getTextOfLatestToast());
    }

    private String text(int id) {
        return ((TextView) edit.findViewById(id)).getText().toString();
    }

    private void fill(int id, String value) {
        ((EditText) edit.findViewById(id)).setText(value);
    }

    private static JsonObject contact() {
        // The first local contact of the first user in the server's state, which is the one setUp
        // added.
        return JsonParser.parseString(OrbisServer.stateJson()).getAsJsonObject().getAsJsonArray("users").get(0)
                .getAsJsonObject().getAsJsonArray("local_contacts").get(0).getAsJsonObject();
    }
}
