// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Driver
// (com.firebase:firebase-jobdispatcher, not served here). Only the type FirebaseJobDispatcher's
// constructor takes; the app's code schedules no job through it.
package com.firebase.jobdispatcher;

/**
 * The scheduler a FirebaseJobDispatcher hands its jobs to.
 */
public interface Driver {
}
