/*
 * Stand-in for Mapbox's CameraUpdate. The Mapbox SDK is a native map renderer that cannot run
 * here; an update only carries the camera position that MapboxMap.moveCamera takes over.
 */
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdate {

    private final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }

    public CameraPosition getCameraPosition() {
        return mPosition;
    }
}
