/*
 * Single-method callback interface; implementers supply updateText, taking no arguments, returning
 * nothing.
 */
package com.quameren.interfaces;

public interface OnUpdateOnlineText {
    void updateText();
}
