/*
 * Stand-in for Mapbox's CameraUpdateFactory. The Mapbox SDK is a native map renderer that cannot
 * run here; the stand-in map keeps the camera the app moves to.
 */
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
