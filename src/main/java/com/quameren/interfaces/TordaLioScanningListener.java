package com.quameren.interfaces;

public interface TordaLioScanningListener {
    /**
     * drivingTime is the string passed on when the TordaLio scan completes.
     */
    void scanCompleted(String drivingTime);
}
