/*
 * Stand-in for Mapbox's CameraPosition. The Mapbox SDK is a native map renderer that cannot run
 * here; the stand-in map keeps the camera the app moves to, so it can be read. A zoom left unset
 * (-1) keeps the map's current zoom when the camera moves.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {

    public final LatLng target;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng mTarget;
        private double mZoom = -1;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(double zoom) {
            mZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
