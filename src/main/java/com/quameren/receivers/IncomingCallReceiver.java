package com.quameren.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipProfile;
import android.util.Log;

import com.quameren.activity.SetAmberActivity;

/**
 * Answers an incoming SIP call. It is meant to be registered by SetAmberActivity (its callReceiver
 * field, for its CALL_ACTION): the call is taken on that screen's sipManager, answered with the
 * speaker on, and kept in the screen's call field.
 */
public class IncomingCallReceiver extends BroadcastReceiver {
    private static final String TAG = "IncomingCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!(context instanceof SetAmberActivity)) {
            return;
        }
        SetAmberActivity amberActivity = (SetAmberActivity) context;
        // Without a SIP manager there is no SIP account to take the call on.
        if (amberActivity.sipManager == null) {
            return;
        }
        SipAudioCall incomingCall = null;
        try {
            SipAudioCall.Listener listener = new SipAudioCall.Listener() {
                @Override
                public void onRinging(SipAudioCall call, SipProfile caller) {
                    try {
                        call.answerCall(30);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            };
            incomingCall = amberActivity.sipManager.takeAudioCall(intent, listener);
            incomingCall.answerCall(30);
            incomingCall.startAudio();
            incomingCall.setSpeakerMode(true);
            if (incomingCall.isMuted()) {
                incomingCall.toggleMute();
            }
            amberActivity.call = incomingCall;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (incomingCall != null) {
                incomingCall.close();
            }
        }
    }
}
