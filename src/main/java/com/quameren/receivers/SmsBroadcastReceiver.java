package com.quameren.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.quameren.interfaces.OtpReceivedInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever's result, which LoginActivity registers for at run time. The one-time
 * code found in the retrieved message goes to onOtpReceived; the retriever's timeout goes to
 * onOtpTimeout.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsBroadcastReceiver";
    /**
     * The code is the first group of 4 to 8 digits standing on its own in the message, which also
     * carries the app hash at its end.
     */
    private static final Pattern OTP_PATTERN = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

    private OtpReceivedInterface otpReceiveInterface = null;

    public void setOnOtpListeners(OtpReceivedInterface otpReceiveInterface) {
        this.otpReceiveInterface = otpReceiveInterface;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null || otpReceiveInterface == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null) {
            return;
        }
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
                Log.d(TAG, "Retrieved message: " + message);
                if (message != null) {
                    Matcher matcher = OTP_PATTERN.matcher(message);
                    // A message without a code is ignored; the user can still type it.
                    if (matcher.find()) {
                        otpReceiveInterface.onOtpReceived(matcher.group());
                    }
                }
                break;
            case CommonStatusCodes.TIMEOUT:
                otpReceiveInterface.onOtpTimeout();
                break;
        }
    }
}
