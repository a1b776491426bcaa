package com.quameren.Util;

import android.os.CountDownTimer;

import java.util.Locale;

/**
 * The amber countdown: one CountDownTimer shared by the amber screen, the dashboard, the widget,
 * the services and the receivers. The screens never read the timer itself; they poll
 * getFormatedTime() once a second.
 * <p>
 * getFormatedTime() is "HH:MM:SS" (two digits each) while the countdown runs, "00:00:00" once it
 * has run out, and null when no countdown is running. It stays at "00:00:00" after the end until
 * a caller resets it with setFormatedTime(), so that a poller sees the expiry.
 */
public class CounterClass extends CountDownTimer {

    private static CounterClass instance;
    private static String formatedTime;

    /**
     * @param millisInFuture    length of the countdown in ms
     * @param countDownInterval ms between two updates of the formatted time
     */
    public CounterClass(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    /**
     * The running countdown, or null when none has been made (or it was cleared).
     */
    public static CounterClass getInstance() {
        return instance;
    }

    /**
     * Makes the countdown for a newly started amber timer; the caller starts it. A countdown still
     * held from before is cancelled, so only one ever updates the time.
     */
    public static CounterClass initInstance(int millisInFuture, int countDownInterval) {
        if (instance != null) {
            instance.cancel();
        }
        instance = new CounterClass(millisInFuture, countDownInterval);
        return instance;
    }

    /**
     * Makes the countdown for an extended amber timer: the new length replaces what was left.
     */
    public static CounterClass extendinitInstance(int millisInFuture, int countDownInterval) {
        return initInstance(millisInFuture, countDownInterval);
    }

    public static String getFormatedTime() {
        return formatedTime;
    }

    /**
     * Resets the formatted time to null: no amber countdown is running.
     */
    public static void setFormatedTime() {
        formatedTime = null;
    }

    /**
     * Drops the shared instance; getInstance() returns null until the next timer is made.
     */
    public void clear() {
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        formatedTime = format(millisUntilFinished);
    }

    /**
     * "HH:MM:SS" with whole seconds rounded up, so a 5 minute timer shows "00:05:00" first and
     * "00:00:01" last; "00:00:00" comes with onFinish.
     */
    public static String format(long millisUntilFinished) {
        long seconds = (millisUntilFinished + 999) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    @Override
    public void onFinish() {
        formatedTime = "00:00:00";
    }
}
