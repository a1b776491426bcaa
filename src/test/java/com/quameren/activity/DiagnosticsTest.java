/*
 * Checks that tapping the dashboard's avatar four times within a 3-second window sends one
 * diagnostics report to OrbisServer, and that slower taps send none. setUp starts the server on
 * the base_url port and writes preferences whose values the first test expects to find in the
 * report. Taps move Robolectric's main looper clock forward by a fixed step between clicks. The
 * report is read back from the server's state JSON and polled for, because it may arrive after the
 * clicks return.
 */
package com.quameren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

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

import java.time.Duration;

/**
 * Four taps on the dashboard's avatar within 3 s send the app's diagnostics to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(context.getString(R.string.base_url)).getPort());
        // L_INDEX is expected back as the report's l_index, and the other values as key:value
        // pairs inside its payload.
        context.getSharedPreferences(GlobalConstants.PREF_NAME, 0).edit()
                .putString("STATUS", "1").putString("Name", "Sam Taylor")
                .putString("number", OrbisServer.DEMO_NUMBER).putString("L_INDEX", "501").putString("REF_ID", "1001")
                .putString("updateTemplateSettings", "1").putString("gpsposcriteria", "4").commit();
    }

    @After
    public void tearDown() {
        OrbisServer.stop();
    }

    @Test
    public void fourTapsWithinThreeSecondsSendTheReport() throws Exception {
        View avatar = dashboard().findViewById(R.id.iv_user);
        // Four clicks 500 ms apart put 1.5 s between the first and the last, inside the 3 s
        // window.
        for (int i = 0; i < 4; i++) {
            avatar.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        JsonArray reports = waitForDiagnostics(1);
        String payload = reports.get(0).getAsJsonObject().get("payload").getAsString();
        assertEquals("501", reports.get(0).getAsJsonObject().get("l_index").getAsString());
        // Each pair is matched with a comma on both sides, so a longer value such as
        // gpsposcriteria:45 would not pass for 4.
        assertTrue(payload, payload.contains(",updateTemplateSettings:1,"));
        assertTrue(payload, payload.contains(",gpsposcriteria:4,"));
        assertTrue(payload, payload.contains(",fullname:Sam Taylor,"));
    }

    @Test
    public void tapsSpreadOverMoreThanThreeSecondsSendNothing() throws Exception {
        View avatar = dashboard().findViewById(R.id.iv_user);
        // At 1.1 s apart the four clicks span 3.3 s, more than the 3 s window, so no report may be
        // sent.
        for (int i = 0; i < 4; i++) {
            avatar.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        // The sleep and the final drain give any upload that had started time to reach the server
        // before the count.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, diagnostics().size());
    }

    private DashboardActivity dashboard() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Draining after setup lets the work the screen posted while opening finish before the
        // taps begin.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static JsonArray diagnostics() {
        return JsonParser.parseString(OrbisServer.stateJson()).getAsJsonObject().getAsJsonArray("diagnostics");
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, and returns whatever is there, so a short
     * array fails at the caller's index rather than here.
     */
    private static JsonArray waitForDiagnostics(int count) throws InterruptedException {
        for (int i = 0; i < 100 && diagnostics().size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return diagnostics();
    }
}
