/*
 * Wraps a LocationCallback and forwards each location result to it after the base handler runs.
 * Only results are forwarded; other callback events keep the base class behaviour.
 */
package ru.zenrenix.taxophone.provider.location.util;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class LocationCallbackWrapper extends LocationCallback {

    /**
     * Every result is passed straight to this callback, so it has to be non-null.
     */
    private final LocationCallback locationCallback;

    public LocationCallbackWrapper(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);

        locationCallback.onLocationResult(locationResult);
    }
}
