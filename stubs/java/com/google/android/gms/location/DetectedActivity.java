// Stand-in for Google Play services' com.google.android.gms.location.DetectedActivity
// (play-services-location), which needs the Google Play services app. Only what the app's code
// uses: getType(), getConfidence() and the type constants it names (the library's values).
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One activity the user may be doing, with a confidence of 0 to 100.
 */
public class DetectedActivity implements Parcelable {

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int type;
    private final int confidence;

    public DetectedActivity(int activityType, int confidence) {
        this.type = activityType;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(confidence);
    }

    public static final Creator<DetectedActivity> CREATOR = new Creator<DetectedActivity>() {
        @Override
        public DetectedActivity createFromParcel(Parcel source) {
            return new DetectedActivity(source.readInt(), source.readInt());
        }

        @Override
        public DetectedActivity[] newArray(int size) {
            return new DetectedActivity[size];
        }
    };
}
