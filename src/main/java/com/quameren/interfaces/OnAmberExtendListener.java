/*
 * Single-method callback interface; implementers supply extendAmberTime with no arguments.
 */
package com.quameren.interfaces;

public interface OnAmberExtendListener {
    void extendAmberTime();
}
