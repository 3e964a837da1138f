/*
 * Stand-in for Mapbox's MarkerViewOptions. The Mapbox SDK is a native map renderer that cannot
 * run here; the options carry the position of a marker that MapboxMap.addMarker keeps (the
 * stand-in map draws every marker as a dot, so the icon is not kept).
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerViewOptions {

    private LatLng mPosition;

    public MarkerViewOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerViewOptions icon(Icon icon) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
