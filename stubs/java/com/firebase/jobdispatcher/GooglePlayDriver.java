// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.GooglePlayDriver
// (com.firebase:firebase-jobdispatcher, not served here; the real one needs the Google Play
// services app). Only what the app's code uses: the constructor.
package com.firebase.jobdispatcher;

import android.app.job.JobScheduler;
import android.content.Context;

/**
 * The driver that hands jobs on to Android's JobScheduler (in place of Play services' scheduler).
 * The app's code only constructs it, so no job ever reaches it.
 */
public final class GooglePlayDriver implements Driver {

    private final JobScheduler jobScheduler;

    public GooglePlayDriver(Context context) {
        this.jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
