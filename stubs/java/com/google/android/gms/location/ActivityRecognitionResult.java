// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionResult
// (play-services-location), which needs the Google Play services app. Only what the app's code
// uses: extractResult(Intent) and getProbableActivities().
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities detected at one time, most probable first. Android has no activity detector of
 * its own, so a result reaches the app the way Play services delivers it: put into an Intent as
 * the Parcelable extra "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT" (the library's
 * name), which extractResult reads back.
 */
public class ActivityRecognitionResult implements Parcelable {

    static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        this.probableActivities = new ArrayList<>(probableActivities);
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    /**
     * The result the Intent carries, or null when it carries none.
     */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_ACTIVITY_RESULT)) {
            return null;
        }
        return intent.getParcelableExtra(EXTRA_ACTIVITY_RESULT);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(probableActivities);
        dest.writeLong(time);
        dest.writeLong(elapsedRealtimeMillis);
    }

    public static final Creator<ActivityRecognitionResult> CREATOR = new Creator<ActivityRecognitionResult>() {
        @Override
        public ActivityRecognitionResult createFromParcel(Parcel source) {
            ArrayList<DetectedActivity> activities = source.createTypedArrayList(DetectedActivity.CREATOR);
            return new ActivityRecognitionResult(activities, source.readLong(), source.readLong());
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };
}
