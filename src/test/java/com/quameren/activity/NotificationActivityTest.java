/*
 * Exercises NotificationActivity with notifications created on OrbisServer by an HTTP POST to
 * admin/notify. setUp posts two notifications, opens the screen and waits until the RecyclerView
 * lays out two rows, so every test starts from that list. Tests then compare the visible row
 * titles with the server's stored notifications, read back from its state JSON, after a click, a
 * synthetic swipe or clear all.
 */
package com.quameren.activity;

import static com.quameren.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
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
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Notifications made on the server replacement (POST /admin/notify): the list, the detail, swipe
 * to delete and clear all.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    private Context context;
    private SharedPreferences prefs;
    private NotificationActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(context.getString(R.string.base_url)).getPort());
        prefs = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString("number", OrbisServer.DEMO_NUMBER).commit();
        // Posted in this order, the list is expected newest first: "Site closed" above "Fire
        // drill".
        notify("Fire drill", "The fire drill is at 10:00 on Monday.");
        notify("Site closed", "North Site is closed today; report to Head Office.");
        screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        list = screen.findViewById(R.id.rv_notification);
        // The list loads from the server asynchronously, so setUp waits for both rows before any
        // test runs.
        waitFor("the list", () -> list.getChildCount() == 2);
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    @Test
    public void notificationsMadeOnTheServerShowUnread() {
        assertEquals(Arrays.asList("Site closed", "Fire drill"), titles());
        // RedUnred is "1" while unread notifications exist and becomes "0" after clear all.
        assertEquals("1", prefs.getString("RedUnred", ""));
    }

    @Test
    public void aNotificationOpensInDetailAndIsMarkedRead() throws Exception {
        list.getChildAt(0).performClick();
        // The click is expected to start NotificationDetailActivity. That same intent builds the
        // detail screen, so it loads the clicked notification.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(NotificationDetailActivity.class.getName(), open.getComponent().getClassName());
        NotificationDetailActivity detail = Robolectric.buildActivity(NotificationDetailActivity.class, open).setup().get();
        TextView title = detail.findViewById(R.id.txt_title);
        waitFor("the detail", () -> title.getText().toString().equals("Site closed"));
        assertEquals("North Site is closed today; report to Head Office.",
                ((TextView) detail.findViewById(R.id.txt_msg_detail)).getText().toString());

        // Opening the detail is expected to leave the first server entry read ("1") and the second
        // unread ("0").
        assertEquals(Arrays.asList("1", "0"), serverField("read_status"));
    }

    @Test
    public void swipeDeletesOneAndClearAllEmptiesTheList() throws Exception {
        swipe(list.getChildAt(0));
        // The swipe deletes the top row, "Site closed", on the server. The toast and the list
        // refresh follow asynchronously and are each awaited.
        waitFor("the delete on the server", () -> serverTitles().equals(Arrays.asList("Fire drill")));
        waitFor("the toast", () -> "Notification Delete successfully.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the list", () -> titles().equals(Arrays.asList("Fire drill")));

        screen.findViewById(R.id.ivClearAll).performClick();
        waitFor("the empty list", () -> screen.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
        assertEquals(0, serverTitles().size());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ivClearAll).getVisibility());
        assertEquals("0", prefs.getString("RedUnred", ""));
    }

    private TextView row(int i) {
        return list.getChildAt(i).findViewById(R.id.txtNotificationTitle);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(row(i).getText().toString());
        }
        return titles;
    }

    private static List<String> serverTitles() {
        return serverField("message_title");
    }

    private static List<String> serverField(String name) {
        // Reads one field of every notification of the first user, as strings in the server's
        // order.
        JsonArray all = JsonParser.parseString(OrbisServer.stateJson()).getAsJsonObject().getAsJsonArray("users")
                .get(0).getAsJsonObject().getAsJsonArray("notifications");
        List<String> values = new ArrayList<>();
        all.forEach(n -> values.add(n.getAsJsonObject().get(name).getAsString()));
        return values;
    }

    /** What the alarm receiving centre does to send the user a message. */
    private void notify(String title, String message) throws Exception {
        URL url = new URL(context.getString(R.string.base_url) + "admin/notify");
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            // Title and message are URL-encoded so spaces, colons and semicolons reach the server
            // intact; any response but HTTP 200 fails setUp.
            out.write(("number=" + OrbisServer.DEMO_NUMBER + "&title=" + URLEncoder.encode(title, "UTF-8")
                    + "&message=" + URLEncoder.encode(message, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    /**
     * Down time of the gesture in progress. It is set on ACTION_DOWN so every later event of the
     * same swipe reports it.
     */
    private long downTime;

    private void swipe(View row) {
        int[] xy = new int[2];
        row.getLocationInWindow(xy);
        // The swipe starts a quarter across the row at its vertical middle and moves right by 70%
        // of the width in ten steps. For a 1000 px row it goes from x 250 to 950, 70 px per step.
        float x = xy[0] + row.getWidth() / 4f, y = xy[1] + row.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x + row.getWidth() * 0.7f * i / 10, y);
        }
        touch(MotionEvent.ACTION_UP, x + row.getWidth() * 0.7f, y);
        // One second of looper time lets the swipe animation and its callback finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        // Sent to the window's decor view so the RecyclerView receives it as a normal touch.
        screen.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        // Advancing 16 ms per event spaces the moves about one frame apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
}
