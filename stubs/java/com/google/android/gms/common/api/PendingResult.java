// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult
// (play-services-base), which needs the Google Play services app. Only what the app's code uses:
// setResultCallback.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of a call that the stand-in APIs have already worked out. As in the library, the
 * callback runs later on the main thread, never inside setResultCallback.
 */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
