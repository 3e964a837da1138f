/*
 * Stand-in for Google Play services' GooglePlayServicesUtil. The real one asks whether the Google
 * Play services app is installed; here its work (location, push) is done by the other stand-ins
 * in com.google.android.gms, so the services always count as present.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(android.content.Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the error code (only shown when the services are missing). */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
