/*
 * Holds static string values read by other classes; every field here is final except PREF_NAME,
 * which can be reassigned at runtime.
 */
package com.quameren.Util;

public class GlobalConstants {

    public static String PREF_NAME = "com.orbisalert.response";

    public static final String AMBER_ALERT = "01632960001";
    public static final String RED_ALERT = "01632960002";
    public static final  String SMS_ALERT = "07700900001";
    public static final String MESSAGE_RECEIVED = "com.hospital.refresh.newmessage";
    public static final  String SPEED ="v1.2.0";
}
