/*
 * Checks under Robolectric that scheduling the restart job and running OrbisJobService arms a
 * repeating alarm aimed at UpdateLocationIntentService, and that nothing is armed for a logged-out
 * user. Both tests share the application's preferences, JobScheduler and AlarmManager. The second
 * test writes no preferences, so it relies on each test starting from a fresh application state.
 */
package com.quameren.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.SystemClock;

import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The job scheduled after a restart (Utility.scheduleJob) runs OrbisJobService, which arms the
 * periodic location update alarm every PUD_TIMER minutes while the user is logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class OrbisJobServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scheduledJobArmsTheLocationUpdateAlarm() {
        // "STATUS" "1" marks the user as logged in, and "PUD_TIMER" holds minutes as a string;
        // commit writes them synchronously, so they are in place before the job reads them.
        app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("STATUS", "1").putString("PUD_TIMER", "5").commit();

        Utility.scheduleJob(app);
        // Takes the first pending job, which the test expects scheduleJob to have queued for
        // OrbisJobService.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(OrbisJobService.class.getName(), job.getService().getClassName());
        assertFalse("the job's work is done when onStartJob returns", runJob());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(UpdateLocationIntentService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The interval is PUD_TIMER in milliseconds: 5 minutes × 60,000 ms = 300,000 ms.
        assertEquals(5 * 60_000L, alarm.interval);
        // The first trigger is one interval after the elapsed-realtime clock, which does not move
        // during the test, so the sum matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60_000L, alarm.triggerAtTime);
    }

    @Test
    public void loggedOutJobArmsNothing() {
        // No STATUS was written, so the job sees a logged-out user.
        runJob();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    private boolean runJob() {
        // Runs onCreate and then calls onStartJob directly with null parameters rather than going
        // through the scheduler.
        return Robolectric.buildService(OrbisJobService.class).create().get().onStartJob(null);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}
