package com.quameren.interfaces;

/**
 * OnGeoFenceFromFCM interface for update geofence from fcm
 */
public interface OnGeoFenceFromFCM {
    /**
     * Called so the implementer reloads its geofence after an FCM message.
     */
    void updateGeofence();
}
