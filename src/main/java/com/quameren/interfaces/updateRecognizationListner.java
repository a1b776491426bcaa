/*
 * Callback that passes a timer string to updateTime, returning nothing to the caller.
 */
package com.quameren.interfaces;

public interface updateRecognizationListner {
    void updateTime(String timer);
}
