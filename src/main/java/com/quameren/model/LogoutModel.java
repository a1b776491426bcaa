package com.quameren.model;

/**
 * Reply to logoutUser, and to clearAllNotification and deleteNotification: status "1" when done.
 */
public class LogoutModel {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
