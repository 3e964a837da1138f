/*
 * Stand-in for Google Play services' LocationResult. The fused provider lives in the Google Play
 * services app, which no machine here has; the stand-in FusedLocationApi lets Android's
 * LocationManager deliver fixes to a PendingIntent, and this reads them back from the intent:
 * LocationManager.KEY_LOCATIONS (a batch, newer Android) or KEY_LOCATION_CHANGED (one fix).
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {

    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)
                || intent.hasExtra(LocationManager.KEY_LOCATIONS));
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        List<Location> locations = new ArrayList<>();
        Parcelable[] batch = intent.getParcelableArrayExtra(LocationManager.KEY_LOCATIONS);
        if (batch != null) {
            for (Parcelable p : batch) {
                locations.add((Location) p);
            }
        } else {
            Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            if (location != null) {
                locations.add(location);
            }
        }
        return new LocationResult(locations);
    }

    /** The newest location of the result, or null. */
    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
