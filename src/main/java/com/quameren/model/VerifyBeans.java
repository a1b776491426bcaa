package com.quameren.model;

/**
 * Reply to verifyOTP. Status "1" means the code was right, and data holds the user's profile and
 * settings template; any other status leaves data null and says why in message.
 */
public class VerifyBeans {

    private String status;
    private String message;
    private UserDataBeans data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public UserDataBeans getData() {
        return data;
    }
}
