/*
 * Single-method callback interface; implementers supply showDialogView with no arguments and no
 * result.
 */
package com.quameren.interfaces;

public interface OnSipDialogShowService {
    void showDialogView();
}
