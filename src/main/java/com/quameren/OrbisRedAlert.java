package com.quameren;

import android.app.Application;
import android.content.Context;

import com.tordalio.spotypalconnect.service.BleInterface;

import java.util.HashSet;
import java.util.Set;

/**
 * The Application: the app context for code that has none, and the SOS button's connection,
 * shared by the screens and services that scan, connect and ring it.
 */
public class OrbisRedAlert extends Application {

    private static Context appContext;

    public static BleInterface bleDeviceConnection;
    public static Set<String> tordaLioNearbyList = new HashSet<>();
    public static boolean isDeviceRinging = false;
    /**
     * true when the next scan should connect anew.
     */
    public static boolean firstTime = true;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void ringDevice() {
        if (bleDeviceConnection != null && bleDeviceConnection.isDeviceConnected()) {
            bleDeviceConnection.toggleDeviceRing(isDeviceRinging);
        }
    }

    /**
     * Drops the button's connection after a disconnect, so that the next scan builds a new one.
     */
    public static void bluetoothInstance() {
        bleDeviceConnection = null;
    }
}
