/*
 * Stand-in for Google Play services' location LocationListener (the fused provider lives in the
 * Google Play services app, which no machine here has). The stand-in FusedLocationApi calls it
 * with each fix that Android's LocationManager reports.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
