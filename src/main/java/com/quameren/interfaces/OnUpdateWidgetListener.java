package com.quameren.interfaces;

/**
 * Interface to start amber timer
 */
public interface OnUpdateWidgetListener {
    /**
     * Called when the amber timer should start.
     */
    void startAmberTimer();
}
