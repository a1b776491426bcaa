/*
 * Holds one queued signal as plain strings. Each field has a matching getter and setter that store
 * and return the value with no check or conversion. Coordinates, speed and interval therefore stay
 * text, and any field never set reads back as null.
 */
package com.quameren.model;

/**
 * A signal kept in the offline queue (table "tags" of DatabaseHelper) until it can be sent.
 * Date and time come from ServiceCall.getCurrentDate() and getCurrentTimeDB(); the time is the
 * row's key.
 */
public class AllSignalModel {

    /**
     * The date and time are kept as separate strings. postDateTime is a third, independent field,
     * and nothing here keeps the three in step.
     */
    private String date;
    private String time;
    private String imei;
    private String number;
    private String messageType;
    /**
     * Latitude and longitude are kept as text, so nothing is parsed or rounded here. A caller that
     * needs numbers has to parse them and handle null or malformed values itself.
     */
    private String currentLat;
    private String currentLng;
    private String postDateTime;
    /**
     * postType and statusType are free strings, and nothing here limits them to a set of values.
     */
    private String postType;
    private String statusType;
    /**
     * interval and speed are likewise text, with no unit or range check.
     */
    private String interval;
    private String speed;

    public String getDate() {
        return date;
    }

    /**
     * Each setter takes null and overwrites the old value without checking it.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getCurrentLat() {
        return currentLat;
    }

    public void setCurrentLat(String currentLat) {
        this.currentLat = currentLat;
    }

    public String getCurrentLng() {
        return currentLng;
    }

    public void setCurrentLng(String currentLng) {
        this.currentLng = currentLng;
    }

    public String getPostDateTime() {
        return postDateTime;
    }

    public void setPostDateTime(String postDateTime) {
        this.postDateTime = postDateTime;
    }

    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }
}
