// Stand-in for Google Play services' com.google.android.gms.common.api.Result (play-services-base),
// which needs the Google Play services app. Only what the app's code uses: getStatus().
package com.google.android.gms.common.api;

/**
 * The result of a call that a PendingResult delivers.
 */
public interface Result {

    Status getStatus();
}
