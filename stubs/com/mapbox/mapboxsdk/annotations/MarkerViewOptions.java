/*
 * Stand-in for Mapbox's MarkerViewOptions. The Mapbox SDK is a native map renderer that cannot
 * run here; the options carry the position and icon of a marker that MapboxMap.addMarker keeps.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerViewOptions {

    private LatLng mPosition;
    private Icon mIcon;

    public MarkerViewOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerViewOptions icon(Icon icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public Icon getIcon() {
        return mIcon;
    }
}
