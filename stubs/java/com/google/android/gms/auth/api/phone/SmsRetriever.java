// Stand-in for Google Play services' com.google.android.gms.auth.api.phone.SmsRetriever
// (play-services-auth-api-phone), which needs the Google Play services app, missing on these
// hosts. Only what the app's code uses: getClient(Context) and SMS_RETRIEVED_ACTION, plus the
// extras of that broadcast (EXTRA_SMS_MESSAGE, EXTRA_STATUS) for its receiver.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

/**
 * The SMS retriever: after SmsRetrieverClient.startSmsRetriever it waits up to five minutes for
 * one incoming SMS and broadcasts SMS_RETRIEVED_ACTION to the app, with the message text in
 * EXTRA_SMS_MESSAGE and a com.google.android.gms.common.api.Status in EXTRA_STATUS
 * (CommonStatusCodes.SUCCESS, or TIMEOUT with no message). The names are the library's.
 */
public final class SmsRetriever {

    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context);
    }
}
