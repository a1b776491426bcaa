package com.quameren.interfaces;

/**
 * Update Text  Connected or Disconnected
 */
public interface onTextChangeNetwork {
    /**
     * Called when the connected or disconnected text needs updating.
     */
    void updateNetworkChange();
}
