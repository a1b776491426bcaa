/*
 * Holds a partial wake lock while one queued intent is handled, if any of three field checks
 * passes, and lets the stop that follows release it. onHandleIntent builds a fresh lock each time
 * and drops any earlier held one first. onDestroy releases the lock and removes the self-reposting
 * runnable from the shared static handler.
 */
package com.quameren.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import com.quameren.Util.LocationHandler;

public class AmberIntentService extends IntentService {
    private Boolean isScreenOff = false;
    public static final int INTERVAL = 10000; //10secs
    static Handler mHandler;
    PowerManager.WakeLock wl;
    boolean isInForeGround = false;
    private int lastInteractionTime;

    public AmberIntentService() {
        super("");
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onHandleIntent(Intent intent) {
        mHandler = LocationHandler.getMainLocationInstance();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The old lock must be released before wl is reassigned, or it would stay held with no
        // reference left to release it.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Screen OFF");
        try {
            if ((isScreenOff) || (getLastInteractionTime() > 10000) || (!isInForeGround)) {
                wl.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Runnable mHandlerTask = new Runnable() {

        @Override
        public void run() {
            try {
                if ((isScreenOff) || (getLastInteractionTime() > 10000) || (!isInForeGround)) {
                    wl.acquire();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reposts itself, so once posted it re-checks every INTERVAL ms (10 s) until its
            // callbacks are removed.
            mHandler.postDelayed(mHandlerTask, INTERVAL); //10secs
        }
    };



    public long getLastInteractionTime() {
        return lastInteractionTime;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // IntentService stops itself once onHandleIntent returns, so the lock taken there is let
        // go here; any exception is swallowed so teardown goes on.
        try {
            if (wl.isHeld()) {
                wl.release();
            }
            wl = null;
            mHandler.removeCallbacksAndMessages(mHandlerTask);
            mHandler.removeCallbacks(mHandlerTask);
        } catch (Exception e) {
        }
    }






}
