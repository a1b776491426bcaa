package com.quameren.receivers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.quameren.Util.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The amber notification's actions: "stop" (any case) stops the amber timer, any other action
 * extends it, through the listeners the amber screen registers with Session.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @After
    public void tearDown() {
        Session.setAmberStop(null);
        Session.setAmberExtend(null);
    }

    @Test
    public void stopStopsAndOtherActionsExtend() {
        List<String> calls = new ArrayList<>();
        Session.setAmberStop(() -> calls.add("stop"));
        Session.setAmberExtend(() -> calls.add("extend"));
        Context context = RuntimeEnvironment.getApplication();

        new NotificationReceiver().onReceive(context, new Intent(context, NotificationReceiver.class).setAction("STOP"));
        new NotificationReceiver().onReceive(context, new Intent(context, NotificationReceiver.class).setAction("extend"));

        assertEquals("[stop, extend]", calls.toString());
    }
}
