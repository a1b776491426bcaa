package com.quameren.interfaces;

public interface TordaLioDeviceClickListener {
    /**
     * Called when the TordaLio device entry is clicked.
     */
    void isDeviceClick();
}
