/*
 * Serves two roles: an instance wrapper over the app's default SharedPreferences that stores and
 * reads values according to their runtime type, and a static registry of listener slots. Each
 * listener interface has one slot, filled by a set method and fired by a matching get method.
 * Registering again replaces the previous listener, and firing an empty slot does nothing. Because
 * the slots are static, any code can trigger a callback that another component registered without
 * holding a reference to it.
 */
package com.quameren.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.quameren.OrbisRedAlert;
import com.quameren.interfaces.OnAmberExtendListener;
import com.quameren.interfaces.OnAmberStopListener;
import com.quameren.interfaces.OnBackPressDataChange;
import com.quameren.interfaces.OnFcmNotification;
import com.quameren.interfaces.OnGeoFenceFromFCM;
import com.quameren.interfaces.OnLogOutListener;
import com.quameren.interfaces.OnLogUpdateListener;
import com.quameren.interfaces.OnSipDialogShowService;
import com.quameren.interfaces.OnSmsSendCallback;
import com.quameren.interfaces.OnStopQueueListener;
import com.quameren.interfaces.OnUpdateOnlineText;
import com.quameren.interfaces.OnUpdateWidgetListener;
import com.quameren.interfaces.TordaLioDeviceClickListener;
import com.quameren.interfaces.TordaLioDeviceRedAlertCancel;
import com.quameren.interfaces.TordaLioDisConnectedListener;
import com.quameren.interfaces.TordaLioScanningListener;
import com.quameren.interfaces.onTextChangeNetwork;
import com.quameren.interfaces.updateRecognizationListner;

public class Session {

    /**
     * Each static slot holds at most one listener; registering again overwrites the previous one,
     * and a registered object stays reachable from here until it is replaced or set to null.
     */
    private static OnStopQueueListener onStopQueueListener;
    private static  OnLogUpdateListener onLogUpdateListener;
    /**
     * This slot and the four after it are public, so other code can read, assign or clear them
     * directly as well as through their setters.
     */
    public static OnBackPressDataChange onBackPressDataChange;
    public static OnGeoFenceFromFCM onGeoFenceFromFCM;
    public static TordaLioDeviceClickListener tordaLioDeviceClickListener;
    public static OnFcmNotification onFcmNotification;
    public static updateRecognizationListner updateRecognizationListner;
    private static  OnUpdateWidgetListener onUpdateWidgetListener;
    private static  OnAmberExtendListener onAmberExtendListener;
    private static OnAmberStopListener onAmberStopListener;
    private static TordaLioScanningListener tordaLioScanningListener;
    private static TordaLioDeviceRedAlertCancel tordaLioDeviceRedAlertCancel;
    private static TordaLioDisConnectedListener tordaLioDisConnectedListener;
    private static OnSipDialogShowService onSipDialogShowService;
    private static OnUpdateOnlineText onUpdateOnlineText;
    private SharedPreferences mPreferences;
    private static OnLogOutListener onLogOutListener;
    private static  onTextChangeNetwork onChangeOfflineText;
    private static OnSmsSendCallback onSmsSendCallback;
    private SharedPreferences mRefreshToken;
    private Context mContext;


    public Session(Context context) {
        this.mContext = context;
        // The preferences come from the application context, not the passed context, so all
        // Session instances read and write the same default preferences file.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(OrbisRedAlert.getAppContext());

    }

    // Stores a value by its type; other objects are stored as JSON
    public void setPrefrences(String key, Object value) {
        // The value's runtime type picks the typed put for String, Boolean, Long or Integer; any
        // other type falls through to the JSON branch. Every branch uses commit, which writes
        // synchronously and blocks the caller.
        if (value instanceof String)
            mPreferences.edit().putString(key, (String) value).commit();

        else if (value instanceof Boolean)
            mPreferences.edit().putBoolean(key, (boolean) value).commit();

        else if (value instanceof Long)
            mPreferences.edit().putLong(key, (long) value).commit();
        else if (value instanceof Integer)
            mPreferences.edit().putInt(key, (int) value).commit();
        else {
            // Gson serializes every other type, so a Float 2.5f is saved as the string "2.5" and a
            // null value as the string "null"; reading such a key back needs a non-typed default
            // and a manual parse.
            Gson gsonobj = new Gson();
            String json = gsonobj.toJson(value);
            mPreferences.edit().putString(key, json).commit();
        }

    }

    /**
     * Reads a stored preference, typed by the given default value.
     */
    public Object getPrefrences(String key, Object _default) {

        // The default's runtime type chooses the getter, so callers must pass a default of the
        // type the key was saved with. For example, a key saved with 5L and read with default 0
        // calls getInt on a long, which SharedPreferences rejects with a ClassCastException. Any
        // other default, including null, returns the stored string, or an empty string when the
        // key is absent.
        if (_default instanceof String)
            return mPreferences.getString(key, (String) _default);

        else if (_default instanceof Boolean)
            return mPreferences.getBoolean(key, (boolean) _default);

        else if (_default instanceof Long)
            return mPreferences.getLong(key, (long) _default);

        else if (_default instanceof Integer)
            return mPreferences.getInt(key, (int) _default);
        else

            return mPreferences.getString(key, "");
    }
    /**
     * Every listener below follows this pattern: the set method fills its slot, and the matching
     * get method fires the callback on the caller's thread only if the slot is non-null, otherwise
     * doing nothing.
     */
    public static void setOnBackPressDataChange(OnBackPressDataChange pressDataChange){
        onBackPressDataChange = pressDataChange;
    }
    public static void getBackPressClick(){
        if(onBackPressDataChange !=null){
            onBackPressDataChange.backPressClick();
        }
    }
    public static void setUpdateRecognizationListner(updateRecognizationListner recog){
        updateRecognizationListner = recog;
    }
    /**
     * The time string is forwarded unchanged to the registered listener.
     */
    public static void getUpdateTime(String time){
        if(updateRecognizationListner !=null){
            updateRecognizationListner.updateTime(time);
        }
    }
    public static void setOnSipDialogShowService(OnSipDialogShowService onSipShowService){
        onSipDialogShowService = onSipShowService;
    }
    public static void getOnSipDialogListener() {
        if (onSipDialogShowService != null) {
                onSipDialogShowService.showDialogView();
        }
    }
    public static void setAmberExtend(OnAmberExtendListener amberExtend){
        onAmberExtendListener = amberExtend;
    }
    public static void getAmberExtend(){
        if(onAmberExtendListener !=null){
            onAmberExtendListener.extendAmberTime();
        }
    }

    public static void setAmberStartWidget(OnUpdateWidgetListener startWidget){
        onUpdateWidgetListener = startWidget;
    }
    public static void getAmberStartWidget(){
        if(onUpdateWidgetListener !=null){
            onUpdateWidgetListener.startAmberTimer();
        }
    }
    /**
     * The firing method for this slot is getOnUpdateOnlineText further down, not next to this
     * setter.
     */
    public static void setOnUpdateOnlineText(OnUpdateOnlineText onUpdateOnlineTxt){
        onUpdateOnlineText = onUpdateOnlineTxt;
    }

    public static void setOnLogOutListener(OnLogOutListener onLogOutListeners){
        onLogOutListener = onLogOutListeners;
    }
    public static void getLogoutListener() {
        if (onLogOutListener != null) {
            onLogOutListener.logOutListener();
        }
    }
    public static void setAmberStop(OnAmberStopListener amberStop){
        onAmberStopListener = amberStop;
    }
    public static void getAmberStop(){
        if(onAmberStopListener !=null){
            onAmberStopListener.sotpAmberTime();
        }
    }
    public static void setTordaLioDeviceClickListener(TordaLioDeviceClickListener tordalio){
        tordaLioDeviceClickListener = tordalio;
    }
    public static void getTordaLioListener(){
        if(tordaLioDeviceClickListener !=null){
            tordaLioDeviceClickListener.isDeviceClick();
        }
    }
    public static void setTordaLioScanningListener(TordaLioScanningListener tordalioScanning){
        tordaLioScanningListener = tordalioScanning;
    }
    /**
     * The connection status string is handed to scanCompleted as given; nothing here checks its
     * value.
     */
    public static void getTordaLioScanning(String connectionStatus){
        if(tordaLioScanningListener !=null){
            tordaLioScanningListener.scanCompleted(connectionStatus);
        }
    }

    public static void setTordaLioDeviceRedAlertCancel(TordaLioDeviceRedAlertCancel tordaLioDeviceRedAlertCancels){
        tordaLioDeviceRedAlertCancel = tordaLioDeviceRedAlertCancels;
    }
    public static void getTordaLioRedAlertCancel(){
        if(tordaLioDeviceRedAlertCancel !=null){
            tordaLioDeviceRedAlertCancel.removeRedAlert();
        }
    }
    public static void setTordaLioDisConnectedListener(TordaLioDisConnectedListener tordalioDisconnected){
        tordaLioDisConnectedListener = tordalioDisconnected;
    }
    public static void getTordalioDisconnected(){
        if(tordaLioDisConnectedListener !=null){
            tordaLioDisConnectedListener.disconnectedTordaLio();
        }
    }
    /**
     * The public onFcmNotification slot can be set here or assigned directly; getOnFcmUpdate fires
     * whichever object was stored last.
     */
    public static void setFcmNotificationListener(OnFcmNotification fcmNotificationListener){
        onFcmNotification = fcmNotificationListener;
    }
    public static void getOnFcmUpdate(){
        if(onFcmNotification !=null){
            onFcmNotification.updateLocalData();
        }
    }
    public static void setGeoFenceFcm(OnGeoFenceFromFCM geoFenceFcm){
        onGeoFenceFromFCM = geoFenceFcm;
    }
    public static void getGeoFenceFcm(){
        if(onGeoFenceFromFCM !=null){
            onGeoFenceFromFCM.updateGeofence();
        }
    }
    public static void setChangeOfflineText(onTextChangeNetwork changeOfflineText){
        onChangeOfflineText = changeOfflineText;
    }
    public static void getOfflineText(){
        if(onChangeOfflineText !=null){
            onChangeOfflineText.updateNetworkChange();
        }
    }

    /**
     * Fires the listener registered through setOnUpdateOnlineText.
     */
    public static void getOnUpdateOnlineText(){
        if(onUpdateOnlineText !=null){
            onUpdateOnlineText.updateText();
        }
    }
    public static void setSMSCallBack(OnSmsSendCallback smsCallBack){
        onSmsSendCallback = smsCallBack;
    }
    /**
     * The log line is written only after the listener has run, so if it is missing, either no
     * callback was registered or updateSmsCallBack threw.
     */
    public static void getSmsCallBack(String message){
        if(onSmsSendCallback !=null){
            onSmsSendCallback.updateSmsCallBack(message);
            Log.e("onSmsSendCallback","onSmsSendCallback");
        }
    }
    /**
     * Unlike the other setters, this one is named onStopQueueListener; its firing method is
     * getStopQueueListener.
     */
    public static void onStopQueueListener(OnStopQueueListener onStopQueueListeners){
        onStopQueueListener = onStopQueueListeners;
    }
    /**
     * The isProcessing flag is forwarded unchanged to stopQueue.
     */
    public static void getStopQueueListener(boolean isProcessing){
        if(onStopQueueListener !=null){
            onStopQueueListener.stopQueue(isProcessing);
        }
    }
    /**
     * Registers the listener that getLogAdapter fires; as with the other slots, a later call
     * replaces it.
     */
    public static void onLogUpdate(OnLogUpdateListener onLogUpdateListeners){
        onLogUpdateListener = onLogUpdateListeners;
    }
    public static void getLogAdapter(){
        if(onLogUpdateListener !=null){
            onLogUpdateListener.updateAdapter();
        }
    }
}
