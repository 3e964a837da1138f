/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps draws through the Google Play
 * services app, which no machine here has). MainActivity only declares a field of this type and
 * never sets it; the map shown is the Mapbox stand-in.
 */
package com.google.android.gms.maps;

public class SupportMapFragment {
}
