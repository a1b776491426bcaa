// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest
// (play-services-location), which needs the Google Play services app. Only what the app's code
// uses: create(), setInterval, setFastestInterval, setPriority, PRIORITY_HIGH_ACCURACY.
package com.google.android.gms.location;

/**
 * How often and how precisely FusedLocationProviderApi should deliver locations. The defaults
 * are the library's: one hour, a sixth of that at the fastest, balanced power.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 60 * 60 * 1000;
    private long fastestInterval = interval / 6;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getInterval() {
        return interval;
    }

    long getFastestInterval() {
        return fastestInterval;
    }

    int getPriority() {
        return priority;
    }
}
