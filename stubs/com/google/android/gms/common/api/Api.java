/*
 * Stand-in for Google Play services' Api (the type of LocationServices.API handed to
 * GoogleApiClient.Builder.addApi). The real client library only talks to the Google Play services
 * app, which no machine here has. Here an Api is only a token that addApi accepts.
 */
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
