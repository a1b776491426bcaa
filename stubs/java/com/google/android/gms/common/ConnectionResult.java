// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (play-services-base),
// which needs the Google Play services app. Only what the app's code uses: the type handed to
// GoogleApiClient.OnConnectionFailedListener.onConnectionFailed.
package com.google.android.gms.common;

/**
 * The outcome of a failed GoogleApiClient connection. The stand-in client never fails to connect
 * (locations come from Android's LocationManager), so nothing hands one out yet.
 */
public final class ConnectionResult {

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
