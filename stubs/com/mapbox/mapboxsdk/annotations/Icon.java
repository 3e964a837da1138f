/*
 * Stand-in for Mapbox's marker Icon. The Mapbox SDK is a native map renderer that cannot run
 * here; an icon only keeps the drawable resource it was made from, so a run can tell the car icon
 * from the pickup pin.
 */
package com.mapbox.mapboxsdk.annotations;

public class Icon {

    private final int mResourceId;

    Icon(int resourceId) {
        mResourceId = resourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
