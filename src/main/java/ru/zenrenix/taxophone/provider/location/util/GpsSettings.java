/*
 * Reads two location settings from the shared config: whether GPS-based location is enabled, and
 * the numeric location API mode that LocationProvider compares against.
 */
package ru.zenrenix.taxophone.provider.location.util;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class GpsSettings {

    public static boolean isGpsLocationEnabled() {
        return ConfigManager.getInstance().getBoolean("get_location_by_gps");
    }

    public static int getLocationApiMode() {
        return ConfigManager.getInstance().getInt("android_location_api");
    }
}
