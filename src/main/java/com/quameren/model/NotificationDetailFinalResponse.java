package com.quameren.model;

/**
 * Reply to getMessageBody: the notification asked for.
 */
public class NotificationDetailFinalResponse {

    private NotificationDetailModel data;

    public NotificationDetailModel getData() {
        return data;
    }
}
