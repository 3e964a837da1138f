/*
 * Stand-in for Mapbox's Marker. The Mapbox SDK is a native map renderer that cannot run here;
 * a marker is the position that MapboxMap.addMarker was given, readable by a run.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {

    private final LatLng mPosition;

    public Marker(MarkerViewOptions options) {
        mPosition = options.getPosition();
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
