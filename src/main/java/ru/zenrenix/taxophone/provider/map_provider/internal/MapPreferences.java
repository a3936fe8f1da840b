/*
 * Static accessors that map each map setting to its ConfigManager key and read it on every call,
 * with nothing cached. Coordinates come back as raw strings, and MapProvider parses them and
 * applies the defaults.
 */
package ru.zenrenix.taxophone.provider.map_provider.internal;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class MapPreferences {

    public static String getMapLongitude() {
        return ConfigManager.getInstance().getString("map_longitude");
    }

    public static String getMapLatitude() {
        return ConfigManager.getInstance().getString("map_latitude");
    }

    public static String getCustomMapSource() {
        return ConfigManager.getInstance().getString("custom_map_source");
    }

    public static int getMapType() {
        return ConfigManager.getInstance().getInt("map_type");
    }

    public static int getMapZoom() {
        return ConfigManager.getInstance().getInt("map_zoom");
    }

    public static int getMinZoom() {
        return ConfigManager.getInstance().getInt("map_min_zoom");
    }

    public static int getMaxZoom() {
        return ConfigManager.getInstance().getInt("map_max_zoom");
    }

    public static boolean isZoomLimitsUsed() {
        return ConfigManager.getInstance().getBoolean("use_map_zoom_limits");
    }

    /**
     * Read from the radius_of_taxi_service key as a plain int, with no default applied here.
     */
    public static int getTaxiServiceRadius() {
        return ConfigManager.getInstance().getInt("radius_of_taxi_service");
    }

}
