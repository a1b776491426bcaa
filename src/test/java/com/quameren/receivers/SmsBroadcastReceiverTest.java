/*
 * Feeds SmsBroadcastReceiver three SMS_RETRIEVED intents directly and records what reaches its
 * listener. The intents are a success whose message holds a code, a success with no code, and a
 * timeout. The expected list shows that the message without a code is dropped rather than
 * reported.
 */
package com.quameren.receivers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.quameren.interfaces.OtpReceivedInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The SMS retriever's broadcast: the code in the retrieved message goes to the login screen's
 * OtpReceivedInterface, a timeout to onOtpTimeout.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsBroadcastReceiverTest {

    @Test
    public void retrievedCodeAndTimeoutReachTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        SmsBroadcastReceiver receiver = new SmsBroadcastReceiver();
        // The listener only appends to calls, so the order of the entries is the order of the
        // callbacks.
        receiver.setOnOtpListeners(new OtpReceivedInterface() {
            @Override
            public void onOtpReceived(String otp) {
                calls.add(otp);
            }

            @Override
            public void onOtpTimeout() {
                calls.add("timeout");
            }
        });

        // Only the six digits are passed on, not the rest of the message.
        receiver.onReceive(context, retrieved(CommonStatusCodes.SUCCESS, "<#> Your Orbis code is 482913\nFA+9qCX9VSu"));
        receiver.onReceive(context, retrieved(CommonStatusCodes.SUCCESS, "<#> No code here\nFA+9qCX9VSu"));
        // The message extra is null here, so the timeout branch must not need any text.
        receiver.onReceive(context, retrieved(CommonStatusCodes.TIMEOUT, null));

        assertEquals("[482913, timeout]", calls.toString());
    }

    /**
     * Builds the broadcast the Play services SMS retriever sends: a Status under EXTRA_STATUS and
     * the message text under EXTRA_SMS_MESSAGE.
     */
    private static Intent retrieved(int statusCode, String message) {
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
    }
}
