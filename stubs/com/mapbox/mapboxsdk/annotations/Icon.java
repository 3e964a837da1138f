/*
 * Stand-in for Mapbox's marker Icon. The Mapbox SDK is a native map renderer that cannot run
 * here; the stand-in map draws every marker as a dot, so an icon holds nothing.
 */
package com.mapbox.mapboxsdk.annotations;

public class Icon {

    Icon() {
    }
}
