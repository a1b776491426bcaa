/*
 * Stand-in for the framework's SIP API (android.net.sip), which the Android SDK no longer ships. The
 * alarm centre's SIP server can't be had: this only lets the code that names it compile and run.
 */
package android.net.sip;

public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
