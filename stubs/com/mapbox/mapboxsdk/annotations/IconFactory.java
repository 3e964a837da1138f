/*
 * Stand-in for Mapbox's IconFactory. The Mapbox SDK is a native map renderer that cannot run
 * here; an icon keeps the id of the drawable it is made from.
 */
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;

public final class IconFactory {

    public static IconFactory getInstance(Context context) {
        return new IconFactory();
    }

    public Icon fromResource(int resourceId) {
        return new Icon(resourceId);
    }
}
