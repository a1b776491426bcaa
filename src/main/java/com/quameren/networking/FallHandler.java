package com.quameren.networking;

import android.os.Handler;

/**
 * The shared handler that carries the fall / no-movement countdown's one-second ticks, like
 * MainTimerHandler does for the amber countdown. Created lazily and bound to the looper of the
 * thread that first requests it; clearInstance lets the next call create a new one.
 */
public class FallHandler {

    public static Handler handler1;

    public static Handler getSubFallInstance() {
        if (handler1 != null) {
            return handler1;
        } else {
            handler1 = new Handler();
            return handler1;
        }
    }

    /**
     * Callbacks already posted to the old handler are not removed here.
     */
    public static void clearInstance() {
        handler1 = null;
    }
}
