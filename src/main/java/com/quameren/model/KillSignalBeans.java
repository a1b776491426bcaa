package com.quameren.model;

/**
 * Reply to killSignal. With status "1", data holds the signal status the server sets for the user.
 */
public class KillSignalBeans {

    private String status;
    private KillSignalDataBeans data;

    public String getStatus() {
        return status;
    }

    public KillSignalDataBeans getData() {
        return data;
    }
}
