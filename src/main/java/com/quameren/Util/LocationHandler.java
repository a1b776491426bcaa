/*
 * Lazily creates and caches two independent android.os.Handler objects in static fields. Each
 * getter returns the same Handler on later calls until clearInstance drops both, after which the
 * next call builds a new one.
 */
package com.quameren.Util;

import android.os.Handler;

public class LocationHandler {

    public static Handler handler;
    public  static Handler handler1;

    public static Handler getMainLocationInstance(){
        if(handler != null)
            return handler;
        else{
            // The no-argument Handler constructor binds to the calling thread's Looper, so
            // whichever thread calls first decides where posted work runs.
            handler = new Handler();
            return handler;
        }
    }

    public static Handler getSubLocationInstance(){
        if (handler1 != null)
            return handler1;
        else {
            handler1 = new Handler();
            return handler1;
        }
    }

    public static void clearInstance(){
        handler = null;
        handler1 = null;
    }
}
