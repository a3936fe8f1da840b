/*
 * Exposes the address-search configuration as static getters, each reading one key from the
 * ConfigManager singleton with the matching typed getter on every call. Nothing is stored here, so
 * a value is only as current as ConfigManager's at the moment of the call. GeocodingManager,
 * though, reads the geocoding source once and keeps it. Getters without public are visible only
 * inside this package.
 */
package ru.zenrenix.taxophone.provider.address;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class SearchSettings {

    /**
     * Coordinates come back as strings, while the offsets below come back as doubles; any parsing
     * falls to the caller.
     */
    public static String getMapLatitude() {
        return ConfigManager.getInstance().getString("map_latitude");
    }

    public static String getMapLongitude() {
        return ConfigManager.getInstance().getString("map_longitude");
    }

    public static double getYandexLatOffset() {
        return ConfigManager.getInstance().getDouble("yandex_search_lat_offset");
    }

    public static double getYandexLonOffset() {
        return ConfigManager.getInstance().getDouble("yandex_search_lon_offset");
    }

    public static String getYandexApiKey() {
        return ConfigManager.getInstance().getString("yandex_search_api_key");
    }

    static String getTwoGisApiKey() {
        return ConfigManager.getInstance().getString("twogis_search_api_key");
    }

    public static boolean isTwoGisShowRegion() {
        return ConfigManager.getInstance().getBoolean("twogis_show_region");
    }

    static int getTwoGisRegionId() {
        return ConfigManager.getInstance().getInt("twogis_region_id");
    }

    public static String getTwoGisRegionName() {
        return ConfigManager.getInstance().getString("twogis_region_name");
    }

    /**
     * Returns the integer code that SearchSource.fromCode maps to a source; a code with no
     * constant ends as UNKNOWN and empty search results.
     */
    static int getGeocodingSource() {
        return ConfigManager.getInstance().getInt("geocoding_source");
    }

    /**
     * Read on each searchText call that has results, so a change applies from the next text
     * search.
     */
    public static boolean isFilterByCity() {
        return ConfigManager.getInstance().getBoolean("filter_addresses_by_selected_city");
    }

    static ArrayList<String> getPriorityCityList() {
        return ConfigManager.getInstance().getStringList("priority_city_list");
    }

    static int getMaxSearchedItems() {
        // Read on every call as well, so any change in ConfigManager is returned by the next call.
        return ConfigManager.getInstance().getInt("max_searched_items_count");
    }

    public static int getMinQueryLength() {
        return ConfigManager.getInstance().getInt("min_chars_for_search");
    }

    public static boolean isGeocodingDirectToTm() {
        return ConfigManager.getInstance().getBoolean("geocoding_direct_to_tm");
    }

    public static String getTmAddress() {
        return ConfigManager.getInstance().getString("tm_address");
    }

    public static double getMinSearchingMeters() {
        return ConfigManager.getInstance().getDouble("min_searching_meters");
    }

    static double getGeoserviceGeocodingRadius() {
        return ConfigManager.getInstance().getDouble("geoservice_geocoding_radius");
    }

    public static boolean isSendPreferredLanguage() {
        return ConfigManager.getInstance().getBoolean("send_geocoding_preferred_language");
    }
}
