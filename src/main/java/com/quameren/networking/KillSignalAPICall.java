/*
 * Asks the backend, through the shared WebRequest Retrofit interface, for the kill-signal status
 * of the reference id stored as REF_ID. When the response is successful and reports status "1", it
 * saves the returned signal_status under FCMSignalStatus. The state is kept in static fields, so
 * preferences must be assigned by getKillSignal before the asynchronous callback reads it.
 */
package com.quameren.networking;

import android.content.Context;
import android.content.SharedPreferences;

import com.quameren.Util.GlobalConstants;
import com.quameren.model.KillSignalBeans;
import com.quameren.model.KillSignalDataBeans;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KillSignalAPICall{
    private static WebRequest mWebrequest;
    private static SharedPreferences preferences;
    private static String refId;
    static KillSignalBeans killResponse;
    static Call<KillSignalBeans> killResponseCall;

    public static void getKillSignal(Context context) {
        mWebrequest = WebRequest.getSingleton(context);
        preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // A missing REF_ID is sent as an empty string instead of skipping the call.
        refId = preferences.getString("REF_ID", "");
        killResponseCall = WebRequest.apiInterface.killSignal(refId);

        getkillSignalResponse(killResponseCall);
    }

    private static void getkillSignalResponse(Call<KillSignalBeans> killResp) {

        // enqueue runs the request off the calling thread, so getKillSignal returns before any
        // value is stored.
        killResp.enqueue(new Callback<KillSignalBeans>() {
            @Override
            public void onResponse(Call<KillSignalBeans> call, Response<KillSignalBeans> response) {
                // Non-2xx responses, and bodies whose status is not "1", leave FCMSignalStatus
                // unchanged.
                if (response.isSuccessful()) {

                    killResponse = response.body();

                    if (response.body().getStatus().equalsIgnoreCase("1") ) {
                        KillSignalDataBeans userdata= killResponse.getData();
                        String signalstatus= userdata.getSignal_status();

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("FCMSignalStatus", signalstatus);
                        // commit writes synchronously, so the value is on disk before onResponse
                        // returns.
                        editor.commit();

                    }
                }
            }

            // A network or parsing failure is only printed; the stored status stays as it was.
            @Override
            public void onFailure(Call<KillSignalBeans> call, Throwable t) {
                t.printStackTrace();
            }
        });

    }



}
