package com.quameren.interfaces;

public interface TordaLioDisConnectedListener {
    /**
     * Called when the TordaLio device disconnects.
     */
    void disconnectedTordaLio();

}
