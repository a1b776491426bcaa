/*
 * Holds one notification's details as read from JSON by Gson, with a getter and setter for each
 * field. Each field carries @SerializedName, so its snake_case JSON key fills the camelCase field.
 * It also carries @Expose, so it is kept even by a Gson set to skip fields without that
 * annotation.
 */
package com.quameren.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationDetailModel {

    /**
     * Every field is a String, so ids arrive as text. A key missing from the JSON leaves its field
     * null, and the implicit no-argument constructor sets nothing.
     */
    @SerializedName("message_compose_id")
    @Expose
    private String messageComposeId;
    @SerializedName("message_broadcast_id")
    @Expose
    private String messageBroadcastId;
    @SerializedName("message_title")
    @Expose
    private String messageTitle;
    @SerializedName("message_mainmessage")
    @Expose
    private String messageMainmessage;
    @SerializedName("message_from")
    @Expose
    private String messageFrom;

    public String getMessageComposeId() {
        return messageComposeId;
    }

    public void setMessageComposeId(String messageComposeId) {
        this.messageComposeId = messageComposeId;
    }

    public String getMessageBroadcastId() {
        return messageBroadcastId;
    }

    public void setMessageBroadcastId(String messageBroadcastId) {
        this.messageBroadcastId = messageBroadcastId;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public String getMessageMainmessage() {
        return messageMainmessage;
    }

    public void setMessageMainmessage(String messageMainmessage) {
        this.messageMainmessage = messageMainmessage;
    }

    public String getMessageFrom() {
        return messageFrom;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

}
