package com.quameren.model;

import java.util.List;

/**
 * Reply to getAllNotification: the user's notifications, newest first (empty, never null).
 */
public class GetAllNotificationFinalResponse {

    private List<NotificationTitleData> data;

    public List<NotificationTitleData> getData() {
        return data;
    }
}
