/*
 * Stand-in for the framework's SIP API (android.net.sip), which the Android SDK no longer ships. The
 * alarm centre's SIP server can't be had: this only lets the code that names it compile and run.
 */
package android.net.sip;

import android.content.Context;

/**
 * A call that never connects: with no SIP server, makeCall reports an error to the listener.
 */
public class SipAudioCall {
    private SipProfile peerProfile;
    private Listener listener;
    private boolean muted;

    public SipAudioCall(Context context, SipProfile localProfile) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void makeCall(SipProfile peerProfile, SipSession session, int timeout) throws SipException {
        this.peerProfile = peerProfile;
        if (listener != null) {
            listener.onError(this, -1, "No SIP server");
        }
    }

    public void answerCall(int timeout) throws SipException {
        throw new SipException("No SIP server");
    }

    public void close() {
    }

    public SipProfile getPeerProfile() {
        return peerProfile;
    }

    public void startAudio() {
    }

    public void setSpeakerMode(boolean speakerMode) {
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }

    public static class Listener {
        public void onReadyToCall(SipAudioCall call) {
        }

        public void onCalling(SipAudioCall call) {
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onCallHeld(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }

        public void onChanged(SipAudioCall call) {
        }
    }
}
