/*
 * Stand-in for Google Maps' LatLng (play-services-maps draws through the Google Play services app,
 * which no machine here has). IncomingJobActivity builds one from each location fix.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public LatLng(double latitude, double longitude) {
    }
}
