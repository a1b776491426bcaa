package com.quameren.notifications;

import android.os.CountDownTimer;

import com.quameren.Util.CounterClass;

/**
 * The fall / no-movement (man down) countdown: one CountDownTimer shared by the fall screen,
 * NoMovementService and the "nomovement" receiver, which restart it on movement. The screen
 * polls getFFormatedTime() once a second and acts when it reads "00:00:00".
 * <p>
 * getFFormatedTime() is "HH:MM:SS" while the countdown runs, "00:00:00" once it has run out (until
 * setFFormatedTime() resets it), and null when no countdown is running.
 */
public class SecondCounterClass extends CountDownTimer {

    private static SecondCounterClass instance;
    private static String fFormatedTime;

    /**
     * @param millisInFuture    length of the countdown in ms
     * @param countDownInterval ms between two updates of the formatted time
     */
    public SecondCounterClass(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    /**
     * The current countdown, or null when none has been made (or it was cleared).
     */
    public static SecondCounterClass getInstance() {
        return instance;
    }

    /**
     * Makes the countdown when no-movement detection is switched on (or restarted after it ran
     * out); the caller starts it. A countdown still held from before is cancelled.
     */
    public static SecondCounterClass iinitInstance(int millisInFuture, int countDownInterval) {
        if (instance != null) {
            instance.cancel();
        }
        instance = new SecondCounterClass(millisInFuture, countDownInterval);
        return instance;
    }

    /**
     * Makes a fresh countdown of the full length after movement was detected; the caller starts
     * it.
     */
    public static SecondCounterClass eextendinitInstance(int millisInFuture, int countDownInterval) {
        return iinitInstance(millisInFuture, countDownInterval);
    }

    public static String getFFormatedTime() {
        return fFormatedTime;
    }

    /**
     * Resets the formatted time to null: no countdown is running.
     */
    public static void setFFormatedTime() {
        fFormatedTime = null;
    }

    /**
     * Drops the shared instance; getInstance() returns null until the next countdown is made.
     */
    public void clear() {
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        fFormatedTime = CounterClass.format(millisUntilFinished);
    }

    @Override
    public void onFinish() {
        fFormatedTime = "00:00:00";
    }
}
