// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient
// (play-services-base), which needs the Google Play services app, missing on these hosts. Only
// what the app's code uses: Builder(Context).addApi/addConnectionCallbacks/
// addOnConnectionFailedListener/build, connect(), disconnect(), isConnected(), and the two
// listener interfaces.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client for the stand-in APIs. There is no Play services process to bind to, so connect()
 * always succeeds; as in the library it completes later on the main thread, where isConnected()
 * turns true and each ConnectionCallbacks.onConnected runs. The location calls that take a client
 * need it connected (IllegalStateException otherwise), as in the library.
 */
public class GoogleApiClient {

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private boolean connecting;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = builder.connectionCallbacks;
    }

    /**
     * Starts connecting, unless already connected or connecting.
     */
    public void connect() {
        synchronized (this) {
            if (connected || connecting) {
                return;
            }
            connecting = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        // disconnect() came first.
                        return;
                    }
                    connecting = false;
                    connected = true;
                }
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public synchronized void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The context the client was built with; the location stand-ins take their system services
     * from it.
     */
    public Context getContext() {
        return context;
    }

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Every stand-in API is served by the same client, so the API only needs naming.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        /**
         * Connecting cannot fail here (see the class comment), so the listener is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
