// Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener
// (play-services-tasks), which comes with the Play services client libraries. Only what the
// app's code uses: onSuccess.
package com.google.android.gms.tasks;

/**
 * Called on the main thread when a Task succeeds.
 */
public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
