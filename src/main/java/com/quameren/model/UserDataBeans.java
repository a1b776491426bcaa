/*
 * Holds the verifyOTP profile as a plain bean with private fields and getters only. It has no
 * setters and no constructor, so values arrive only when the JSON reply is turned into this
 * object, and they stay exactly as received. A key missing from the reply leaves its field null,
 * so callers must check for null before parsing any value. Numbers and flags all come as text, and
 * turning them into ints or booleans is left to the code that reads them.
 */
package com.quameren.model;

/**
 * The logged-in user as verifyOTP returns it: profile (name, ids, addresses), the settings
 * template (updateTemplateSettings "0" tells the app to use its own default template instead)
 * and the saved HomeSafe geofence (geofence_settings "1" when there is one). Every value is a
 * String, as received.
 */
public class UserDataBeans {

    private String fullname;
    private String ref;
    private String emailaddress;
    private String contractarea;
    private String office;
    private String lindex;
    private String updateTemplateSettings;
    private String unread_messages;
    private String settingId;
    private String settingName;
    private String triggerSos;
    private String ripAlarm;
    private String escalation_status;
    private String fallDetect;
    private String fallSenstivity;
    private String gpsposcriteria;
    /**
     * Timer limits arrive split into units: man-down limits as minutes plus seconds, and amber
     * limits as hours plus minutes. One limit therefore needs both of its fields read together.
     * updateConfiguration sends the same limits back in the same split form (min_man_down_minutes,
     * min_amber_hours and so on).
     */
    private String minmandowntimerminutes;
    private String minmandowntimerseconds;
    private String maxmandowntimerminutes;
    private String maxmandowntimerseconds;
    private String minambertimerhours;
    private String minambertimerminutes;
    private String maxambertimerhours;
    private String maxambertimerminutes;
    private String amber_timer_pre_alert_minutes;
    private String presslabel;
    private String finger_print_lock;
    private String sms;
    private String calendar;
    private String coordinateRefreshRate;
    private String gpsfrequencyupdate;
    private String settings;
    private String activity_based_locations;
    /**
     * The four geofence values below go with geofence_settings. Latitude, longitude and radius are
     * text, like the latitude, longitude and radius fields that geoFenceUpdateToBackend sends.
     */
    private String geofence_settings;
    private String geofence_latitude;
    private String geofence_longitude;
    private String geofence_name;
    private String geofence_radius;

    /**
     * Each getter returns the stored String unchanged, null included; none of them trims, parses
     * or supplies a default.
     */
    public String getFullname() {
        return fullname;
    }

    public String getRef() {
        return ref;
    }

    public String getEmailaddress() {
        return emailaddress;
    }

    public String getContractarea() {
        return contractarea;
    }

    public String getOffice() {
        return office;
    }

    public String getLindex() {
        return lindex;
    }

    public String getUpdateTemplateSettings() {
        return updateTemplateSettings;
    }

    public String getUnread_messages() {
        return unread_messages;
    }

    public String getSettingId() {
        return settingId;
    }

    public String getSettingName() {
        return settingName;
    }

    public String getTriggerSos() {
        return triggerSos;
    }

    public String getRipAlarm() {
        return ripAlarm;
    }

    public String getEscalation_status() {
        return escalation_status;
    }

    public String getFallDetect() {
        return fallDetect;
    }

    public String getFallSenstivity() {
        return fallSenstivity;
    }

    public String getGpsposcriteria() {
        return gpsposcriteria;
    }

    public String getMinmandowntimerminutes() {
        return minmandowntimerminutes;
    }

    public String getMinmandowntimerseconds() {
        return minmandowntimerseconds;
    }

    public String getMaxmandowntimerminutes() {
        return maxmandowntimerminutes;
    }

    public String getMaxmandowntimerseconds() {
        return maxmandowntimerseconds;
    }

    public String getMinambertimerhours() {
        return minambertimerhours;
    }

    public String getMinambertimerminutes() {
        return minambertimerminutes;
    }

    public String getMaxambertimerhours() {
        return maxambertimerhours;
    }

    public String getMaxambertimerminutes() {
        return maxambertimerminutes;
    }

    public String getAmber_timer_pre_alert_minutes() {
        return amber_timer_pre_alert_minutes;
    }

    public String getPresslabel() {
        return presslabel;
    }

    public String getFinger_print_lock() {
        return finger_print_lock;
    }

    public String getSms() {
        return sms;
    }

    public String getCalendar() {
        return calendar;
    }

    public String getCoordinateRefreshRate() {
        return coordinateRefreshRate;
    }

    public String getGpsfrequencyupdate() {
        return gpsfrequencyupdate;
    }

    public String getSettings() {
        return settings;
    }

    public String getActivity_based_locations() {
        return activity_based_locations;
    }

    /**
     * Check this before reading the geofence getters that follow, because their values describe a
     * saved geofence only when this flag is "1".
     */
    public String getGeofence_settings() {
        return geofence_settings;
    }

    public String getGeofence_latitude() {
        return geofence_latitude;
    }

    public String getGeofence_longitude() {
        return geofence_longitude;
    }

    public String getGeofence_name() {
        return geofence_name;
    }

    public String getGeofence_radius() {
        return geofence_radius;
    }
}
