/*
 * Stand-in for Google Play services' LocationServices. The fused location provider lives in the
 * Google Play services app, which no machine here has; FusedLocationApi hands requests on to
 * Android's own LocationManager (GPS provider), which Robolectric serves.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
