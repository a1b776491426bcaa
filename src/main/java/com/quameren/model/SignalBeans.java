package com.quameren.model;

/**
 * Reply to signal. Status "1" means the server accepted the signal.
 */
public class SignalBeans {

    private String status;

    public String getStatus() {
        return status;
    }
}
