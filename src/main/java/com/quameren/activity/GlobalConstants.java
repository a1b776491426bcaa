/*
 * Holds app-wide string constants: a broadcast action name, a version label, three alert number
 * strings and the shared preferences file name.
 */
package com.quameren.activity;

public class GlobalConstants {

    public static final String MESSAGE_RECEIVED = "com.hospital.refresh.newmessage";
    public static final String SPEED = "v1.2.0";
    public static final String RED_ALERT = "01632960001";
    public static final String AMBER_ALERT = "01632960002";
    public static final String SMS_ALERT = "07700900001";
    public static String PREF_NAME = "com.orbisalert.response";

}
