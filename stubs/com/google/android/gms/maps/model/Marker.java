/*
 * Stand-in for Google Maps' Marker (play-services-maps draws through the Google Play services app,
 * which no machine here has). IncomingJobActivity only declares fields of this type and never
 * sets them; its markers are the Mapbox stand-in's.
 */
package com.google.android.gms.maps.model;

public class Marker {
}
