/*
 * Stand-in for Google Play services' FusedLocationProviderApi. The fused provider lives in the
 * Google Play services app, which no machine here has; this one hands every request on to
 * Android's LocationManager with the GPS provider and the request's interval (Robolectric serves
 * LocationManager, so a test can simulate a fix). Listener updates arrive on the main looper;
 * PendingIntent updates carry the fix under LocationManager.KEY_LOCATION_CHANGED, which
 * LocationResult reads. Requests of a client are dropped when it disconnects.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    /** One registration with LocationManager for each listener of the app. */
    private static final class Registration implements android.location.LocationListener, Runnable {
        final LocationListener listener;
        final LocationManager manager;
        final GoogleApiClient client;

        Registration(LocationListener listener, LocationManager manager, GoogleApiClient client) {
            this.listener = listener;
            this.manager = manager;
            this.client = client;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }

        /** Runs when the client disconnects. */
        @Override
        public void run() {
            manager.removeUpdates(this);
        }
    }

    private final Map<LocationListener, Registration> mRegistrations = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    LocationListener listener) {
        removeLocationUpdates(client, listener);
        Registration registration = new Registration(listener, manager(client), client);
        registration.manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getInterval(), 0f, registration, Looper.getMainLooper());
        mRegistrations.put(listener, registration);
        client.addOnDisconnect(registration);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final PendingIntent callbackIntent) {
        final LocationManager manager = manager(client);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                callbackIntent);
        client.addOnDisconnect(new Runnable() {
            @Override
            public void run() {
                manager.removeUpdates(callbackIntent);
            }
        });
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = mRegistrations.remove(listener);
        if (registration != null) {
            registration.manager.removeUpdates(registration);
            registration.client.removeOnDisconnect(registration);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        manager(client).removeUpdates(callbackIntent);
    }

    /** The GPS provider's last known fix, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
}
