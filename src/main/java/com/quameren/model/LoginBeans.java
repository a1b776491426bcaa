package com.quameren.model;

/**
 * Reply to userLogin. Status "1" means the number is known and a one-time code was sent to it
 * by SMS; any other status means an unrecognised number. The server sends the code by SMS only,
 * so otp is null.
 */
public class LoginBeans {

    private String status;
    private String otp;

    public String getStatus() {
        return status;
    }

    public String getOtp() {
        return otp;
    }
}
