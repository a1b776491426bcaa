package com.quameren.interfaces;

public interface TordaLioDeviceClickListener {
    /**
     * Called once the TordaLio button is connected, so that its clicks are listened for.
     */
    void isDeviceClick();
}
