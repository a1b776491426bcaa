/*
 * Stand-in for the framework's SIP API (android.net.sip), which the Android SDK no longer ships. The
 * alarm centre's SIP server can't be had: this only lets the code that names it compile and run.
 */
package android.net.sip;

public class SipSession {
    private final String callId;
    private Listener listener;

    SipSession(String callId, Listener listener) {
        this.callId = callId;
        this.listener = listener;
    }

    public String getCallId() {
        return callId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** There is no SIP server to register with. */
    public void register(int duration) {
    }

    public static class Listener {
        public void onCalling(SipSession session) {
        }

        public void onRinging(SipSession session, SipProfile caller, String sessionDescription) {
        }

        public void onCallEstablished(SipSession session, String sessionDescription) {
        }

        public void onCallEnded(SipSession session) {
        }

        public void onCallBusy(SipSession session) {
        }
    }
}
