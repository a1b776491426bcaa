/*
 * Keeps two shared Handlers, each created on first request and tied to the looper of the thread
 * that asked; clearInstance drops both, so the next request creates new ones.
 */
package com.quameren.networking;

import android.os.Handler;

public class MainTimerHandler
{
    public static Handler handler;
    public static Handler handler1;

    public static Handler getMainInstance()
    {
        if (handler != null) {
            return handler;
        } else {
            handler = new Handler();
            return handler;
        }
    }

    public static Handler getSubInstance()
    {
        if (handler1 != null) {
            return handler1;
        } else {
            handler1 = new Handler();
            return handler1;
        }
    }

    public static void clearInstance()
    {
        // Callbacks already posted to the old handlers are not removed here.
        handler = null;
        handler1=null;
    }

}
