package com.google.android.gms.location;

/** Stand-in for Google Play services' location request (not available here). */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private long interval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Every priority is served by the GPS provider here. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
