/*
 * Checks the power-button SOS path. Starting SOSService registers a screen on/off receiver, and
 * alternating SCREEN_OFF and SCREEN_ON broadcasts stand in for presses. The sixth event starts
 * RedAlertActivity. The test then checks that a stored receivedstate of "1" blocks further alerts
 * and that destroying the service removes the receiver.
 */
package com.quameren.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.quameren.Util.GlobalConstants;
import com.quameren.activity.RedAlertActivity;
import com.quameren.services.SOSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Power-button SOS: while SOSService runs, its SOSBroadcastReceiver counts screen on/off events;
 * six within three seconds (press level "0": the first opens the window, five more are counted)
 * raise a red alert.
 */
@RunWith(RobolectricTestRunner.class)
public class SOSBroadcastReceiverTest {

    @Test
    public void powerButtonPressesRaiseARedAlert() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // The controller is kept so the service can be destroyed at the end of the test.
        ServiceController<SOSService> service = Robolectric.buildService(SOSService.class).create().startCommand(0, 1);

        // Exactly one receiver for SCREEN_OFF, so each event sent below is handled once.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());

        // Five events: the first opens the window and four more are counted, one short of the five
        // needed.
        press(app, 5);
        assertNull("five events are not enough", shadowOf(app).getNextStartedActivity());
        press(app, 1);
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertNotNull(alert);
        assertEquals(RedAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("2", preferences.getString("redalert", ""));
        assertEquals("SOS", preferences.getString("Triggerfrom", ""));

        // Blocked while receivedstate is "1".
        preferences.edit().putString("receivedstate", "1").commit();
        // Twelve events, enough for two full windows, still start nothing.
        press(app, 12);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Stopping the service unregisters the receiver.
        service.destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
    }

    /**
     * Alternates from OFF at i = 0, so press(app, 5) sends OFF, ON, OFF, ON, OFF, and the next
     * call starts again with OFF. Idling after each send runs the receiver before the next event.
     * The loop never waits between sends, so all events fall well within three seconds.
     */
    private static void press(Application app, int times) {
        for (int i = 0; i < times; i++) {
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
