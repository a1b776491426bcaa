package com.quameren.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;

/**
 * Receives the server's pushes. The push token is kept under DEVICE_TOKEN for the login. A
 * message's "title" is kept under notificationTitle and its "body" (the settings template, as
 * JSON) under OTADATA; the dashboard then applies them through Session.getOnFcmUpdate.
 */
public class OrbisMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit().putString("DEVICE_TOKEN", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SharedPreferences.Editor editor = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("notificationTitle", remoteMessage.getData().get("title"));
        editor.putString("OTADATA", remoteMessage.getData().get("body"));
        editor.commit();
        Session.getOnFcmUpdate();
    }
}
