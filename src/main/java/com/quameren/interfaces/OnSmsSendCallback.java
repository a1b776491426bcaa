package com.quameren.interfaces;

/**
 * answer to sms sent
 */
public interface OnSmsSendCallback {
    /**
     * Receives the message text describing how the SMS send went.
     */
    void updateSmsCallBack(String message);
}
