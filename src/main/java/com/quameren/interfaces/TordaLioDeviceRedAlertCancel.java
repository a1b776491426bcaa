package com.quameren.interfaces;

public interface TordaLioDeviceRedAlertCancel {
    /**
     * Called to remove the red alert raised by the TordaLio device.
     */
    void removeRedAlert();
}
