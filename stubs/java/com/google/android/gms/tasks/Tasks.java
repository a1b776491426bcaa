// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks (play-services-tasks),
// which comes with the Play services client libraries. Only what the stand-ins use: forResult.
package com.google.android.gms.tasks;

/**
 * Makes Tasks.
 */
public final class Tasks {

    private Tasks() {
    }

    /**
     * A task that has already succeeded with this result.
     */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }
}
