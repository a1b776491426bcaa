package com.quameren.interfaces;

public interface TordaLioScanningListener {
    /**
     * connectionStatus is the string passed on when the TordaLio scan completes.
     */
    void scanCompleted(String connectionStatus);
}
