package com.quameren.interfaces;

/**
 * Exactly one of these fires, either an OTP or a timeout.
 */
public interface OtpReceivedInterface {
    /**
     * @param otp the received otp
     */
    void onOtpReceived(String otp);

    /**
     * called when no otp is received within the time limit
     */
    void onOtpTimeout();
}
