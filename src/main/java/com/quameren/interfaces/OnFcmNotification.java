package com.quameren.interfaces;

/**
 * OnFcmNotification interface to update data from fcm
 */
public interface OnFcmNotification {
    /**
     * Called so the implementer refreshes local data after an FCM message.
     */
    void updateLocalData();
}
