/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base). The real client
 * library only talks to the Google Play services app, which no machine here has, so the app's
 * code is compiled and run against this small replacement. Only the members the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private int mErrorCode;

    public int getErrorCode() {
        return mErrorCode;
    }
}
