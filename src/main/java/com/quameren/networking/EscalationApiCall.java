package com.quameren.networking;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.quameren.Util.GlobalConstants;
import com.quameren.model.UserEscalationModel.UserEscalationFinalResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the user's own escalation contacts when the dashboard opens and keeps them, as the
 * escalation screen does, as JSON under "MyObject". An empty list leaves the stored copy as it
 * was.
 */
public class EscalationApiCall {

    public static void getEscalation(Context context) {
        WebRequest.getSingleton(context);
        final SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        Call<UserEscalationFinalResponse> escalationCall = WebRequest.apiInterface.getUserEscaltion(preferences.getString("L_INDEX", ""));
        escalationCall.enqueue(new Callback<UserEscalationFinalResponse>() {
            @Override
            public void onResponse(Call<UserEscalationFinalResponse> call, Response<UserEscalationFinalResponse> response) {
                if (response.isSuccessful() && response.body().getData().size() > 0) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("MyObject", new Gson().toJson(response.body().getData()));
                    editor.commit();
                }
            }

            @Override
            public void onFailure(Call<UserEscalationFinalResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
