/*
 * Tests EscalationActivity against OrbisServer with three local contacts added in setUp through
 * the app's API, plus the one global contact the server lists. The fixed 360x760 dp qualifier
 * gives the layouts a known size, so gesture distances computed from row sizes repeat from run to
 * run. Gestures are built as sequences of MotionEvents sent to the window's decor view, each
 * followed by a 16 ms clock step. Results are read both from the rows on screen and from the
 * server's state JSON.
 */
package com.quameren.activity;

import static com.quameren.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.networking.WebRequest;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The escalation list against the server replacement: it shows the user's own and the company's
 * contacts, a drag of a row's handle reorders them on the server, and a swipe asks before deleting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class EscalationActivityTest {

    private EscalationActivity screen;
    /**
     * The local-contacts list, set by open() and read by every test and gesture helper.
     */
    private RecyclerView local;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(context.getString(R.string.base_url)).getPort());
        context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("L_INDEX", "501").putString("number", OrbisServer.DEMO_NUMBER)
                .putString("escalation_status", "1").commit();
        WebRequest.getSingleton(context);
        String[] names = {"Ann", "Bob", "Cat"};
        for (int i = 0; i < names.length; i++) {
            // Numbers are built by appending the index, giving 07700900200, 07700900201 and
            // 07700900202 in the order the contacts are added.
            WebRequest.apiInterface.addEscalation("501", names[i], "", "", "0770090020" + i, "", "1").execute();
        }
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    private void open() throws InterruptedException {
        screen = Robolectric.buildActivity(EscalationActivity.class).setup().get();
        local = screen.findViewById(R.id.recyclerViewLocalContacts);
        // The server loads both lists asynchronously, so this waits for three local rows and one
        // global row.
        waitFor("both lists", () -> local.getChildCount() == 3
                && ((RecyclerView) screen.findViewById(R.id.recyclerViewGlobalContacts)).getChildCount() == 1);
    }

    @Test
    public void listsLocalAndGlobalContacts() throws Exception {
        open();
        assertEquals(Arrays.asList("Ann", "Bob", "Cat"), shown(local));
        assertEquals("07700900200", ((TextView) local.getChildAt(0).findViewById(R.id.txtNumber)).getText().toString());
        assertEquals(Arrays.asList("Alarm Receiving Centre"), shown(screen.findViewById(R.id.recyclerViewGlobalContacts)));
        // rlPreApiload is expected to be hidden once both lists have loaded.
        assertEquals(View.GONE, screen.findViewById(R.id.rlPreApiload).getVisibility());
    }

    @Test
    public void draggingAHandleReordersTheServerList() throws Exception {
        open();
        View first = local.getChildAt(0);
        // The drag starts on the row's userAvatar view, which the test uses as the drag handle.
        float[] at = centre(first.findViewById(R.id.userAvatar));
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Ten moves go down in steps to 1.3 row heights; with a 100 px row that is 13, 26 and so
        // on up to 130 px, past the second row, so the first two rows swap.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, at[0], at[1] + first.getHeight() * 1.3f * i / 10);
        }
        touch(MotionEvent.ACTION_UP, at[0], at[1] + first.getHeight() * 1.3f);
        // The server is polled for the new order, because the reorder reaches it only after the
        // drop.
        waitFor("the new order on the server", () -> serverNames().equals(Arrays.asList("Bob", "Ann", "Cat")));
        assertEquals(Arrays.asList("Bob", "Ann", "Cat"), shown(local));
    }

    @Test
    public void swipeAndYesDeletesOneContact() throws Exception {
        open();
        // Swiping the second row must bring up the confirmation dialog, and nothing is deleted
        // before an answer.
        swipe(local.getChildAt(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Yes removes only the swiped contact, first on the server and then in the redrawn list.
        dialog.findViewById(R.id.txtYes).performClick();
        waitFor("the delete on the server", () -> serverNames().equals(Arrays.asList("Ann", "Cat")));
        waitFor("the list redrawn", () -> shown(local).equals(Arrays.asList("Ann", "Cat")));
    }

    @Test
    public void swipeAndCancelKeepsTheContact() throws Exception {
        open();
        swipe(local.getChildAt(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.txtCancel).performClick();
        // Cancel must put the swiped row back: three rows again, with the second at zero
        // translation.
        waitFor("the list redrawn", () -> local.getChildCount() == 3 && local.getChildAt(1).getTranslationX() == 0);
        assertEquals(Arrays.asList("Ann", "Bob", "Cat"), shown(local));
        // The server's list is unchanged and still in its original order.
        assertEquals(Arrays.asList("Ann", "Bob", "Cat"), serverNames());
    }

    private void swipe(View row) {
        // Moves right by 80% of the row width in ten steps, so a 1000 px row gets 80 px per move
        // up to 800 px; one second of clock then lets the swipe settle and the dialog appear.
        float[] at = centre(row);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, at[0] + row.getWidth() * 0.8f * i / 10, at[1]);
        }
        touch(MotionEvent.ACTION_UP, at[0] + row.getWidth() * 0.8f, at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns window coordinates of the view's centre, the same space as events sent to the decor
     * view.
     */
    private float[] centre(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return new float[]{xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f};
    }

    /**
     * The down time shared by all events of one gesture; set on ACTION_DOWN and reused until the
     * next down.
     */
    private long downTime;

    /** One touch event on the screen's window, then a frame's time for layout and animations. */
    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // The event carries the stored down time and the current uptime; recycle() after dispatch
        // gives it back to the pool.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        ((Activity) screen).getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        // 16 ms is about one frame, letting the list lay out and animate between events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Reads the username of each child currently laid out, in screen order.
     */
    private static List<String> shown(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.username)).getText().toString());
        }
        return names;
    }

    /**
     * Names of the first user's local contacts in server order, the order that a drag changes.
     */
    private static List<String> serverNames() {
        JsonObject user = JsonParser.parseString(OrbisServer.stateJson()).getAsJsonObject()
                .getAsJsonArray("users").get(0).getAsJsonObject();
        List<String> names = new ArrayList<>();
        for (JsonElement contact : user.getAsJsonArray("local_contacts")) {
            names.add(contact.getAsJsonObject().get("Name").getAsString());
        }
        return names;
    }
}
