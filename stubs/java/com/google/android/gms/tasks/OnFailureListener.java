// Stand-in for Google Play services' com.google.android.gms.tasks.OnFailureListener
// (play-services-tasks), which comes with the Play services client libraries. Only what the
// app's code uses: onFailure.
package com.google.android.gms.tasks;

/**
 * Called on the main thread when a Task fails.
 */
public interface OnFailureListener {

    void onFailure(Exception e);
}
