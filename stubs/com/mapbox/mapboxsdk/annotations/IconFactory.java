/*
 * Stand-in for Mapbox's IconFactory. The Mapbox SDK is a native map renderer that cannot run
 * here; the stand-in map draws markers as dots, so the icon keeps nothing of the drawable.
 */
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;

public final class IconFactory {

    public static IconFactory getInstance(Context context) {
        return new IconFactory();
    }

    public Icon fromResource(int resourceId) {
        return new Icon();
    }
}
