package com.quameren.model;

/**
 * The user's settings from getSettings: the numbers called or texted on a red alert and called
 * when an amber timer runs out, the longest amber time (seconds), and fall detection as the
 * server sets it (enabled, sensitivity, whether the user may change it). A value the server
 * leaves out is null.
 */
public class SettingsDataBeans {

    private String redalertnumber;
    private String redalertsmsnumber;
    private String amberalertnumber;
    private String fixedambertime;
    private String falldetectenabled;
    private String falldetectedsensitivity;
    private String allow_user;

    public String getRedalertnumber() {
        return redalertnumber;
    }

    public String getRedalertsmsnumber() {
        return redalertsmsnumber;
    }

    public String getAmberalertnumber() {
        return amberalertnumber;
    }

    public String getFixedambertime() {
        return fixedambertime;
    }

    public String getFalldetectenabled() {
        return falldetectenabled;
    }

    public String getFalldetectedsensitivity() {
        return falldetectedsensitivity;
    }

    public String getAllow_user() {
        return allow_user;
    }
}
