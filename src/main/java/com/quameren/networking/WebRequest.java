package com.quameren.networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quameren.OrbisRedAlert;
import com.quameren.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit client of the app. Screens call the server through the static
 * apiInterface; several use it without calling getSingleton first, so it is built with the class,
 * from the application context. The server's address is the string resource base_url.
 */
public class WebRequest {

    private static WebRequest singleton;
    public static ApiInterface apiInterface = create(OrbisRedAlert.getAppContext());

    private WebRequest() {
    }

    /**
     * Every caller shares one instance. apiInterface is already built from the application
     * context, so the caller's context adds nothing.
     */
    public static synchronized WebRequest getSingleton(Context context) {
        if (singleton == null) {
            singleton = new WebRequest();
        }
        return singleton;
    }

    private static ApiInterface create(Context context) {
        // enqueue callbacks touch views, so they are delivered on the main thread, as Retrofit
        // does on a device (off a device it would call them on its own threads).
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(runnable -> new Handler(Looper.getMainLooper()).post(runnable))
                .build();
        return retrofit.create(ApiInterface.class);
    }
}
