// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.FirebaseJobDispatcher
// (com.firebase:firebase-jobdispatcher, not served here). Only what the app's code uses: the
// constructor.
package com.firebase.jobdispatcher;

/**
 * Schedules jobs through its Driver. The app's code only constructs it.
 */
public final class FirebaseJobDispatcher {

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }
}
