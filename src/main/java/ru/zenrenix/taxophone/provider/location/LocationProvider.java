/*
 * Process-wide holder of location state: the last location set by callers, an active flag and a
 * time mark. It also reads config-driven location modes and the settings-dialog timestamp from
 * preferences. getCurrentPoint picks a fallback point from the current city or the map centre.
 */
package ru.zenrenix.taxophone.provider.location;

import android.location.Location;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.location.util.GpsSettings;
import ru.zenrenix.taxophone.provider.location.util.SettingsTimeout;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

public class LocationProvider {

    /**
     * Created lazily on the first getInstance call and shared after that.
     */
    private static LocationProvider sInstance;
    private Location location;
    /**
     * Starts true, and isLocationChanged reports this flag unchanged.
     */
    private boolean active = true;
    /**
     * Milliseconds since the epoch from markTime. It is 0 before any mark and after resetTime.
     */
    private long time;

    public static LocationProvider getInstance() {
        if (sInstance == null) {
            sInstance = new LocationProvider();
        }

        return sInstance;
    }

    public void setSettingsTimeout(long timestamp) {
        SettingsTimeout.setSettingsTimeout(timestamp);
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isGpsEnabled() {
        return GpsSettings.isGpsLocationEnabled();
    }

    public boolean isSettingsTimeoutExpired() {
        // Expires once more than one hour has passed since the stored timestamp. With a timestamp
        // T, a call at T + 3,600,001 ms returns true and a call at T + 3,600,000 returns false.
        return System.currentTimeMillis() > SettingsTimeout.getSettingsTimeout() + 60 * 60 * 1000;
    }

    public void resetTime() {
        time = 0;
    }

    public void markTime() {
        time = System.currentTimeMillis();
    }

    public long getTime() {
        return time;
    }

    /**
     * All three mode checks compare the same config value to a fixed code. A value other than 0, 1
     * or 2 makes all three false.
     */
    public boolean isLocationModeSystem() {
        return GpsSettings.getLocationApiMode() == 1;
    }

    public boolean isLocationModeOff() {
        return GpsSettings.getLocationApiMode() == 0;
    }

    public boolean isLocationModeOther() {
        return GpsSettings.getLocationApiMode() == 2;
    }

    public GeoPoint getCurrentPoint() {
        final GeoObject city = VirtualServicesManager.getInstance().getCurrentCity();
        // The city location is used only if it exists, converts to an Android location and reports
        // itself valid. Otherwise the map centre is returned.
        if (city != null && city.getLocation() != null && city.getLocation().toAndroidLocation() != null &&
                city.getLocation().isValid()) {
            return new GeoPoint(city.getLocation().toAndroidLocation());
        }

        return MapProvider.getInstance().getMapCenter();
    }

    public boolean isLocationChanged() {
        return active;
    }

    /**
     * After this call, getLocation returns null until setLocation is called again.
     */
    public void clearCachedAddress() {
        location = null;
    }
}
