// Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks),
// which comes with the Play services client libraries. Only what the app's code uses:
// addOnSuccessListener and addOnFailureListener.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The outcome of an asynchronous call. As in the library, listeners run on the main thread, and
 * never inside the add call, also when the task has already completed. The stand-ins only make
 * completed tasks (Tasks.forResult).
 */
public class Task<TResult> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }
}
