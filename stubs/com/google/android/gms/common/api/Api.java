/*
 * Stand-in for Google Play services' Api (the type of LocationServices.API handed to
 * GoogleApiClient.Builder.addApi). The real client library only talks to the Google Play services
 * app, which no machine here has. Here an Api is only a name.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
