// Stand-in for Google Play services' com.google.android.gms.auth.api.phone.SmsRetrieverClient
// (play-services-auth-api-phone), which needs the Google Play services app, missing on these
// hosts. Only what the app's code uses: startSmsRetriever(). Messages come from Android's
// SMS_RECEIVED broadcast.
package com.google.android.gms.auth.api.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Starts the retriever (see SmsRetriever). Each start listens to Android's SMS_RECEIVED broadcast
 * (delivered only with RECEIVE_SMS), takes the first message that arrives, joins its parts and
 * hands the text on. The library passes on only a message that ends with the app's hash; that
 * hash comes from the signing certificate as Play services sees it, so here any message is
 * passed on.
 */
public class SmsRetrieverClient {

    private static final long TIMEOUT_MILLIS = 5 * 60 * 1000;

    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Void> startSmsRetriever() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Runnable[] timeout = new Runnable[1];
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            private boolean done;

            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (done) {
                    return;
                }
                done = true;
                context.unregisterReceiver(this);
                mainHandler.removeCallbacks(timeout[0]);
                StringBuilder text = new StringBuilder();
                for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    if (message != null && message.getMessageBody() != null) {
                        text.append(message.getMessageBody());
                    }
                }
                broadcast(CommonStatusCodes.SUCCESS, text.toString());
            }
        };
        timeout[0] = new Runnable() {
            @Override
            public void run() {
                context.unregisterReceiver(receiver);
                broadcast(CommonStatusCodes.TIMEOUT, null);
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        mainHandler.postDelayed(timeout[0], TIMEOUT_MILLIS);
        return Tasks.forResult(null);
    }

    /**
     * Sends the outcome to the app only, as Play services does.
     */
    private void broadcast(int statusCode, String message) {
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        retrieved.setPackage(context.getPackageName());
        retrieved.putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode));
        if (message != null) {
            retrieved.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        }
        context.sendBroadcast(retrieved);
    }
}
