package com.quameren.networking;

import android.content.Context;
import android.content.SharedPreferences;

import com.quameren.Util.GlobalConstants;
import com.quameren.model.SettingsBeans;
import com.quameren.model.SettingsDataBeans;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches, after login, the user's settings that the server keeps apart from the settings
 * template, and stores them under the preference keys the screens read:
 * redalertnumber (called on a red alert), redalertsmsnumber (texted when offline),
 * AmberAlertNumber (called when an amber timer runs out), fixedambertime (seconds),
 * falldetectenabled, falldetectedsensitivity and allow_user (fall detection set by the server,
 * and whether the user may change it). A value the server leaves out keeps what is stored; until
 * one is stored the screens use their own defaults.
 */
public class SettingsAPICall {

    public static void getSettings(Context context) {
        WebRequest.getSingleton(context);
        final SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        Call<SettingsBeans> settingsCall = WebRequest.apiInterface.getSettings(preferences.getString("REF_ID", ""));
        settingsCall.enqueue(new Callback<SettingsBeans>() {
            @Override
            public void onResponse(Call<SettingsBeans> call, Response<SettingsBeans> response) {
                if (response.isSuccessful() && response.body().getStatus().equalsIgnoreCase("1")) {
                    SettingsDataBeans data = response.body().getData();
                    SharedPreferences.Editor editor = preferences.edit();
                    putIfGiven(editor, "redalertnumber", data.getRedalertnumber());
                    putIfGiven(editor, "redalertsmsnumber", data.getRedalertsmsnumber());
                    putIfGiven(editor, "AmberAlertNumber", data.getAmberalertnumber());
                    putIfGiven(editor, "fixedambertime", data.getFixedambertime());
                    putIfGiven(editor, "falldetectenabled", data.getFalldetectenabled());
                    putIfGiven(editor, "falldetectedsensitivity", data.getFalldetectedsensitivity());
                    putIfGiven(editor, "allow_user", data.getAllow_user());
                    editor.commit();
                }
            }

            @Override
            public void onFailure(Call<SettingsBeans> call, Throwable t) {
                // The stored settings stay as they were.
                t.printStackTrace();
            }
        });
    }

    private static void putIfGiven(SharedPreferences.Editor editor, String key, String value) {
        if (value != null) {
            editor.putString(key, value);
        }
    }
}
