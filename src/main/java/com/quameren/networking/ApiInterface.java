/*
 * Declares the server calls as Retrofit methods. Each returns an unstarted Call that the caller
 * enqueues, as EscalationApiCall and GeoFenceSignals do through WebRequest.apiInterface after
 * calling WebRequest.getSingleton. The JSON reply is turned into the model class named in the Call
 * type, except for diagnostics, whose reply stays a raw JsonObject. Replies report their outcome
 * in two ways: most carry a String status where "1" means done, while geofence and escalation
 * changes carry an error field, an int 0 in GeoFenceResponse but the String "0" in
 * AddUserEscalationResponse. A List argument, as in the escalation order call, is sent as one
 * repeated position[] pair per element, in list order.
 */
package com.quameren.networking;

import com.google.gson.JsonObject;
import com.quameren.model.ConfigurationModel;
import com.quameren.model.GeoFenceResponse;
import com.quameren.model.GetAllNotificationFinalResponse;
import com.quameren.model.KillSignalBeans;
import com.quameren.model.LocationUpdateBeans;
import com.quameren.model.LoginBeans;
import com.quameren.model.LogoutModel;
import com.quameren.model.NotificationDetailFinalResponse;
import com.quameren.model.SettingsBeans;
import com.quameren.model.SignalBeans;
import com.quameren.model.UserEscalationModel.UserEscalationFinalResponse;
import com.quameren.model.VerifyBeans;
import com.quameren.model.escalation.AddUserEscalationResponse;
import com.quameren.model.escalation.UserEscalation;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The server's web API, as the app calls it through WebRequest.apiInterface. Every call is a
 * form-encoded POST relative to the base URL (R.string.base_url); each reply is JSON.
 */
public interface ApiInterface {

    // Login: the server sends a one-time code by SMS to a known number.
    @FormUrlEncoded
    @POST("api/login")
    Call<LoginBeans> userLogin(@Field("number") String number, @Field("app_hash") String appHash,
                               @Field("app_name") String appName);

    /**
     * Second login step. Send it with the same number as userLogin and the code from the SMS,
     * since LoginBeans.otp stays null. The device and app fields go with it. Retrofit leaves a
     * null argument out of the form instead of sending it empty, so pass "" wherever the server
     * needs the key present.
     */
    @FormUrlEncoded
    @POST("api/verify-otp")
    Call<VerifyBeans> verifyOTP(@Field("app_name") String appName, @Field("app_version") String appVersion,
                                @Field("imei") String imei, @Field("number") String number,
                                @Field("app_type") String appType, @Field("device_type") String deviceType,
                                @Field("device_id") String deviceId, @Field("device_token") String deviceToken,
                                @Field("otp") String otp, @Field("carrier") String carrier,
                                @Field("model") String model, @Field("os_version") String osVersion);

    // The user's settings kept apart from the template (alert numbers, fall detection).
    @FormUrlEncoded
    @POST("api/settings")
    Call<SettingsBeans> getSettings(@Field("ref_id") String refId);

    /**
     * Logs out by phone number alone. The reply shares LogoutModel with the notification clear and
     * delete calls, so one status check for "1" serves all three.
     */
    @FormUrlEncoded
    @POST("api/logout")
    Call<LogoutModel> logoutUser(@Field("number") String number);

    // Signals: alerts, amber, fall, status, geofence, power on/off (message_type says which).
    @FormUrlEncoded
    @POST("api/signal")
    Call<SignalBeans> signal(@Field("datetime") String datetime, @Field("imei") String imei,
                             @Field("number") String number, @Field("message_type") String messageType,
                             @Field("lat") String lat, @Field("lng") String lng,
                             @Field("pos_datetime") String posDateTime, @Field("post_type") String postType,
                             @Field("status") String status, @Field("interval") String interval,
                             @Field("speed") String speed);

    /**
     * Takes the signal fields plus ref_id and l_index. GeoFenceSignals shows how those shared
     * fields are filled for signal: datetime and pos_datetime both get the current date followed
     * directly by the time, and post_type is "GPS". When DashboardActivity.gpsPosition is "1", lat
     * and lng are sent as empty strings rather than null, so the keys still go in the form.
     */
    @FormUrlEncoded
    @POST("api/location")
    Call<LocationUpdateBeans> userLocationUpdate(@Field("ref_id") String refId, @Field("lat") String lat,
                                                 @Field("lng") String lng, @Field("datetime") String datetime,
                                                 @Field("imei") String imei, @Field("number") String number,
                                                 @Field("message_type") String messageType,
                                                 @Field("pos_datetime") String posDateTime,
                                                 @Field("post_type") String postType, @Field("status") String status,
                                                 @Field("interval") String interval, @Field("speed") String speed,
                                                 @Field("l_index") String lIndex);

    /**
     * Asks the server whether this user may send signals. The app stores
     * KillSignalDataBeans.signal_status as FCMSignalStatus, and while that is "0",
     * GeoFenceSignals.send returns before posting, queueing or texting anything.
     */
    @FormUrlEncoded
    @POST("api/kill-signal")
    Call<KillSignalBeans> killSignal(@Field("ref_id") String refId);

    // HomeSafe geofence.
    @FormUrlEncoded
    @POST("api/geofence")
    Call<GeoFenceResponse> geoFenceUpdateToBackend(@Field("name") String name, @Field("number") String number,
                                                   @Field("l_index") String lIndex, @Field("latitude") String latitude,
                                                   @Field("longitude") String longitude, @Field("radius") String radius,
                                                   @Field("location_name") String locationName,
                                                   @Field("platform") String platform);

    /**
     * Deletes the geofence by l_index alone, with no name or coordinates. It answers with
     * GeoFenceResponse like geoFenceUpdateToBackend, so success is the int error 0.
     */
    @FormUrlEncoded
    @POST("api/geofence/delete")
    Call<GeoFenceResponse> deleteUserGeofence(@Field("l_index") String lIndex);

    // Escalation contacts: the user's own (local) list and the organisation's (global) one.
    @FormUrlEncoded
    @POST("api/escalation/add")
    Call<AddUserEscalationResponse> addEscalation(@Field("l_index") String lIndex, @Field("name") String name,
                                                  @Field("work_number") String officeNumber,
                                                  @Field("phone_number") String homeNumber,
                                                  @Field("mobile_number") String mobileNumber,
                                                  @Field("email") String email, @Field("group_id") String groupId);

    @FormUrlEncoded
    @POST("api/escalation/update")
    Call<AddUserEscalationResponse> updateEscalation(@Field("l_index") String lIndex, @Field("name") String name,
                                                     @Field("phone_number") String homeNumber,
                                                     @Field("work_number") String officeNumber,
                                                     @Field("mobile_number") String mobileNumber,
                                                     @Field("email") String email,
                                                     @Field("identifier") String identifier);

    /**
     * Returns the user's own contacts for an l_index. EscalationApiCall passes the stored L_INDEX
     * preference and caches the list as JSON under MyObject only when it is not empty.
     */
    @FormUrlEncoded
    @POST("api/escalation/local")
    Call<UserEscalationFinalResponse> getUserEscaltion(@Field("l_index") String lIndex);

    /**
     * Returns the organisation's list as Datum entries. This is a different reply type from
     * getUserEscaltion even though the contact keys match, so callers handle the two lists
     * separately.
     */
    @FormUrlEncoded
    @POST("api/escalation/global")
    Call<UserEscalation> getGlobalEscalationEscalation(@Field("l_index") String lIndex);

    /**
     * Removes one contact by the same identifier that updateEscalation takes, scoped by l_index.
     * Success is error "0", compared as a String.
     */
    @FormUrlEncoded
    @POST("api/escalation/delete")
    Call<AddUserEscalationResponse> deleteEscalationContact(@Field("l_index") String lIndex,
                                                            @Field("identifier") String identifier);

    // Each entry is "name,L_INDEX,identifier", in the new order.
    @FormUrlEncoded
    @POST("api/escalation/order")
    Call<AddUserEscalationResponse> updateEscalationPositionDetail(@Field("position[]") List<String> positions,
                                                                   @Field("group_id") String groupId);

    // Notifications.
    @FormUrlEncoded
    @POST("api/notifications")
    Call<GetAllNotificationFinalResponse> getAllNotification(@Field("number") String number);

    /**
     * Clears every notification for a phone number; deleteNotification below removes just one, by
     * its broadcast id.
     */
    @FormUrlEncoded
    @POST("api/notifications/clear")
    Call<LogoutModel> clearAllNotification(@Field("number") String number);

    /**
     * Needs only the broadcast id, whereas getMessageBody also needs the compose id, so keep both
     * ids from each notification entry.
     */
    @FormUrlEncoded
    @POST("api/notifications/delete")
    Call<LogoutModel> deleteNotification(@Field("message_broadcast_id") String messageBroadcastId);

    /**
     * Needs both the compose id and the broadcast id, and the reply wraps the single notification
     * in data.
     */
    @FormUrlEncoded
    @POST("api/notifications/body")
    Call<NotificationDetailFinalResponse> getMessageBody(@Field("message_compose_id") String messageComposeId,
                                                         @Field("message_broadcast_id") String messageBroadcastId);

    // Diagnostics: payload is one "key:value,..." string.
    @FormUrlEncoded
    @POST("api/diagnostics")
    Call<JsonObject> diagnosticApiForApps(@Field("l_index") String lIndex, @Field("payload") String payload,
                                          @Field("user_name") String userName, @Field("number") String number,
                                          @Field("platform") String platform);

    // The app's configuration, as its settings hold it.
    @FormUrlEncoded
    @POST("api/configuration")
    Call<ConfigurationModel> updateConfiguration(@Field("activity_based_locations") String activityBasedLocations,
                                                 @Field("imei") String imei, @Field("app_name") String appName,
                                                 @Field("app_version") String appVersion,
                                                 @Field("setting_name") String settingName,
                                                 @Field("trigger_sos") String triggerSos,
                                                 @Field("press_level") String pressLevel,
                                                 @Field("rip_alarm") String ripAlarm, @Field("sms") String sms,
                                                 @Field("gpsposcriteria") String gpsPosCriteria,
                                                 @Field("pud_timer") String pudTimer,
                                                 @Field("settings") String settings,
                                                 @Field("calendar") String calendar,
                                                 @Field("finger_print") String fingerPrint,
                                                 @Field("unique_id") String uniqueId,
                                                 @Field("setting_id") String settingId,
                                                 @Field("min_amber_hours") String minAmberHours,
                                                 @Field("min_amber_minutes") String minAmberMinutes,
                                                 @Field("max_amber_hours") String maxAmberHours,
                                                 @Field("max_amber_minutes") String maxAmberMinutes,
                                                 @Field("min_man_down_minutes") String minManDownMinutes,
                                                 @Field("min_man_down_seconds") String minManDownSeconds,
                                                 @Field("max_man_down_minutes") String maxManDownMinutes,
                                                 @Field("max_man_down_seconds") String maxManDownSeconds,
                                                 @Field("lat") String lat, @Field("lng") String lng,
                                                 @Field("number") String number, @Field("carrier") String carrier,
                                                 @Field("model") String model, @Field("os_version") String osVersion,
                                                 @Field("device_id") String deviceId,
                                                 @Field("is_owner") String isOwner,
                                                 @Field("coordinates_refresh_time") String coordinatesRefreshTime,
                                                 @Field("amber_pre_alert_minutes") String amberPreAlertMinutes,
                                                 @Field("amber_pre_alert_seconds") String amberPreAlertSeconds,
                                                 @Field("escalation_status") String escalationStatus);
}
