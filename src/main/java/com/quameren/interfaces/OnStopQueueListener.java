package com.quameren.interfaces;

/**
 * close processing from queue
 */
public interface OnStopQueueListener {
    /**
     * isProcessing tells the implementer whether queue processing is still running.
     */
    void stopQueue(boolean isProcessing);
}
