/*
 * Stand-in for Google Play services' LocationRequest. The real fused location provider lives in
 * the Google Play services app, which no machine here has; the stand-in FusedLocationApi hands the
 * request on to Android's LocationManager, which reads the interval kept here.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return mInterval;
    }
}
