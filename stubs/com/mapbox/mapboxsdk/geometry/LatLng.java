/*
 * Stand-in for Mapbox's LatLng. The Mapbox SDK is a native map renderer that cannot run here
 * (no GPU, no tiles); the stand-in map only keeps what the app gives it, so it can be read.
 */
package com.mapbox.mapboxsdk.geometry;

public class LatLng {

    private final double mLatitude;
    private final double mLongitude;

    public LatLng(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
