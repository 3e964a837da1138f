/*
 * Stand-in for Mapbox's OnMapReadyCallback. The Mapbox SDK is a native map renderer that cannot
 * run here; the stand-in MapView hands its MapboxMap to this callback.
 */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
