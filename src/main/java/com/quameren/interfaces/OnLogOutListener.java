/*
 * Single-method callback interface; implementers supply logOutListener with no arguments and no
 * result.
 */
package com.quameren.interfaces;

public interface OnLogOutListener {
    void logOutListener();
}
