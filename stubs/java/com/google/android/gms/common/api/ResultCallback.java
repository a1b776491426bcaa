// Stand-in for Google Play services' com.google.android.gms.common.api.ResultCallback
// (play-services-base), which needs the Google Play services app. Only what the app's code uses:
// onResult.
package com.google.android.gms.common.api;

/**
 * Receives the result of a PendingResult on the main thread.
 */
public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
