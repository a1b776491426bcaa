/*
 * Single-method callback interface; implementers supply sotpAmberTime with no arguments and no
 * result.
 */
package com.quameren.interfaces;

public interface OnAmberStopListener {
    void sotpAmberTime();
}
