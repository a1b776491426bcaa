// Stand-in for Google Play services' com.google.android.gms.location.Geofence
// (play-services-location), which needs the Google Play services app. Only what the app's code
// uses: Builder (setRequestId, setExpirationDuration, setCircularRegion,
// setNotificationResponsiveness, setTransitionTypes, build), getRequestId(), NEVER_EXPIRE and the
// ENTER/EXIT transitions. (In the library Geofence is an interface; here one class does.)
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A circular region watched by GeofencingApi. Parcelable, because GeofencingEvent carries the
 * triggering ones in the fired Intent.
 */
public final class Geofence implements Parcelable {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;
    private final int transitionTypes;
    private final int notificationResponsiveness;

    private Geofence(String requestId, double latitude, double longitude, float radius,
                     long expirationDuration, int transitionTypes, int notificationResponsiveness) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionTypes = transitionTypes;
        this.notificationResponsiveness = notificationResponsiveness;
    }

    public String getRequestId() {
        return requestId;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    /** Metres. */
    float getRadius() {
        return radius;
    }

    /** Milliseconds from registration, or NEVER_EXPIRE. */
    long getExpirationDuration() {
        return expirationDuration;
    }

    int getTransitionTypes() {
        return transitionTypes;
    }

    /** Milliseconds. */
    int getNotificationResponsiveness() {
        return notificationResponsiveness;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(radius);
        dest.writeLong(expirationDuration);
        dest.writeInt(transitionTypes);
        dest.writeInt(notificationResponsiveness);
    }

    public static final Creator<Geofence> CREATOR = new Creator<Geofence>() {
        @Override
        public Geofence createFromParcel(Parcel source) {
            return new Geofence(source.readString(), source.readDouble(), source.readDouble(),
                    source.readFloat(), source.readLong(), source.readInt(), source.readInt());
        }

        @Override
        public Geofence[] newArray(int size) {
            return new Geofence[size];
        }
    };

    public static final class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;
        private int transitionTypes;
        private int notificationResponsiveness;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
            this.notificationResponsiveness = notificationResponsivenessMs;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * build makes a fence from whatever was set, with no checks, unlike the library, whose
         * build throws IllegalArgumentException when the request id, the circular region or the
         * transition types were not set.
         */
        public Geofence build() {
            return new Geofence(requestId, latitude, longitude, radius, expirationDuration,
                    transitionTypes, notificationResponsiveness);
        }
    }
}
