/*
 * Stand-in for the framework's SIP API (android.net.sip), which the Android SDK no longer ships. The
 * alarm centre's SIP server can't be had: this only lets the code that names it compile and run.
 */
package android.net.sip;

import android.content.Intent;

import java.util.UUID;

public class SipManager {
    public SipSession createSipSession(SipProfile localProfile, SipSession.Listener listener) {
        return new SipSession(UUID.randomUUID().toString(), listener);
    }

    /** No SIP server, so no incoming call ever reaches this. */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        throw new SipException("No incoming SIP call");
    }
}
