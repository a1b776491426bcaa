/*
 * Single-method callback interface; implementers supply updateAdapter, taking no arguments,
 * returning nothing.
 */
package com.quameren.interfaces;

public interface OnLogUpdateListener {
    void updateAdapter();
}
