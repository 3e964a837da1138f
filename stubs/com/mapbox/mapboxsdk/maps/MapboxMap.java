/*
 * Stand-in for Mapbox's MapboxMap. The Mapbox SDK is a native map renderer that cannot run here
 * (no GPU, no tiles). This map draws nothing; it keeps the camera and the markers the app gives
 * it, readable through getCameraPosition() and getMarkers() (e.g. where the car or the pickup pin
 * is), and asks its MapView to redraw when they change.
 */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapboxMap {

    private final MapView mMapView;
    private CameraPosition mCameraPosition = new CameraPosition(null, 0);
    private final List<Marker> mMarkers = new ArrayList<>();

    MapboxMap(MapView mapView) {
        mMapView = mapView;
    }

    /** A target or zoom left unset in the update keeps the current one. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition();
        mCameraPosition = new CameraPosition(
                position.target != null ? position.target : mCameraPosition.target,
                position.zoom >= 0 ? position.zoom : mCameraPosition.zoom);
        mMapView.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void clear() {
        mMarkers.clear();
        mMapView.invalidate();
    }

    public Marker addMarker(MarkerViewOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        mMapView.invalidate();
        return marker;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }
}
