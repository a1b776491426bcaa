package com.quameren.model;

/**
 * signal_status "0" stops the app sending signals (stored as FCMSignalStatus); "1" lets it.
 */
public class KillSignalDataBeans {

    private String signal_status;

    public String getSignal_status() {
        return signal_status;
    }
}
