/*
 * Single-method callback interface; implementers supply backPressClick, taking no arguments,
 * returning nothing.
 */
package com.quameren.interfaces;

public interface OnBackPressDataChange {
    void backPressClick();
}
