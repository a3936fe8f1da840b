/*
 * Routes geocoding calls to two helpers: free-text queries go to a SearchSuggester, and
 * location-point searches go to a SearchStrategies. Each search method is package-private and a
 * one-line delegation. GeocodingManager chooses which method fits the configured source, and this
 * class adds no logic of its own. The nested SearchSource enum maps the integer code kept in
 * settings to a source constant. rankSource supplies the per-source value that goes into the
 * radius parameters of the location searches.
 */
package ru.zenrenix.taxophone.provider.address;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.address.model.RawAddress;

public class SearchProvider {
    /**
     * Lazily created singleton; both helper fields are built with it and live as long as it does.
     */
    private static SearchProvider _instance;
    /**
     * One instance serves every text search method for every query.
     */
    private final SearchSuggester textSearcher = new SearchSuggester();
    /**
     * One instance serves every location search method.
     */
    private final SearchStrategies strategies = new SearchStrategies();

    private SearchProvider() { }

    public static SearchProvider getInstance() {
        if (_instance == null) _instance = new SearchProvider();
        return _instance;
    }

    /**
     * Returns LocationAddressHelper.getRadiusForSource for the given source; callers pass the
     * value straight into the radius parameters below.
     */
    double rankSource(SearchSource source) {
        return LocationAddressHelper.getRadiusForSource(source);
    }

    /**
     * The helper method called, not this method's name, decides the search. GeocodingManager
     * reaches this one for DOUBLE_GIS text search, and it sends the query to searchOnline with no
     * rawAddress.
     */
    ArrayList<Address> searchDoubleGisText(String query) {
        return textSearcher.searchOnline(query);
    }

    /**
     * Reached for YANDEX text search and calls searchLocal.
     */
    ArrayList<Address> searchYandexText(String query, RawAddress rawAddress) {
        return textSearcher.searchLocal(query, rawAddress);
    }

    /**
     * onlyEnabled is forwarded unchanged; GeocodingManager passes false for TAXI_MASTER and true
     * for TAXI_MASTER_AND_GOOGLE.
     */
    ArrayList<Address> searchZenreNixText(String query, RawAddress rawAddress, boolean onlyEnabled) {
        return textSearcher.searchAddresses(query, rawAddress, onlyEnabled);
    }

    /**
     * Takes no radius, unlike every other location search here; GeocodingManager reaches it for
     * YANDEX.
     */
    ArrayList<Address> searchDoubleGisNearby(LocationPoint location) {
        return strategies.searchAuto(location);
    }

    ArrayList<Address> searchTwoGisCatalog(LocationPoint location, double radiusMeters) {
        return strategies.searchTwoGis(location, radiusMeters);
    }

    /**
     * Both values are passed through in order; GeocodingManager supplies TM_GEO_SERVICE's value
     * first and TAXI_MASTER's second.
     */
    ArrayList<Address> searchRadiusCombined(LocationPoint location, double localRadiusMeters, double geocodingRadiusMeters) {
        return strategies.searchRadiusWithOffset(location, localRadiusMeters, geocodingRadiusMeters);
    }

    /**
     * Query only, no rawAddress; reached for GOOGLE text search.
     */
    ArrayList<Address> searchGoogleText(String query) {
        return textSearcher.searchBuilding(query);
    }

    ArrayList<Address> searchTmGeoServiceText(String query, RawAddress rawAddress) {
        return textSearcher.searchGeo(query, rawAddress);
    }

    ArrayList<Address> searchZenreNixNearby(LocationPoint location, double radiusMeters) {
        return strategies.searchZenreNix(location, radiusMeters);
    }

    /**
     * Reached for TM_GEO_SERVICE_AND_GOOGLE, with TM_GEO_SERVICE's value first and GOOGLE's
     * second.
     */
    ArrayList<Address> searchZenreNixCombined(LocationPoint location, double localRadiusMeters, double geocodingRadiusMeters) {
        return strategies.searchZenreNixWithOffset(location, localRadiusMeters, geocodingRadiusMeters);
    }

    ArrayList<Address> searchTmGeoServiceThenYandexText(String query, RawAddress rawAddress) {
        return textSearcher.searchGeoFallback(query, rawAddress);
    }

    ArrayList<Address> searchZenreNixExactNearby(LocationPoint location, double radiusMeters) {
        return strategies.searchZenreNixExact(location, radiusMeters);
    }

    /**
     * Reached for TM_GEO_SERVICE_THEN_GOOGLE, with the same order: TM_GEO_SERVICE's value first,
     * GOOGLE's second.
     */
    ArrayList<Address> searchLocalThenZenreNixCombined(LocationPoint location, double localRadiusMeters, double geocodingRadiusMeters) {
        return strategies.searchLocalThenZenreNixWithOffset(location, localRadiusMeters, geocodingRadiusMeters);
    }

    ArrayList<Address> searchTmGeoServiceAndZenreNixText(String query, RawAddress rawAddress) {
        return textSearcher.searchGeoCombined(query, rawAddress);
    }

    ArrayList<Address> searchRadiusAtPoint(LocationPoint location, double radiusMeters) {
        return strategies.searchRadius(location, radiusMeters);
    }

    ArrayList<Address> searchTmGeoServiceAndYandexText(String query, RawAddress rawAddress) {
        return textSearcher.searchGeoExtended(query, rawAddress);
    }

    ArrayList<Address> searchLocalThenZenreNixAtPoint(LocationPoint location, double radiusMeters) {
        return strategies.searchLocalThenZenreNix(location, radiusMeters);
    }

    ArrayList<Address> searchTmGeoServiceAndGoogleText(String query, RawAddress rawAddress) {
        return textSearcher.searchGeoWithQuery(query, rawAddress);
    }

    ArrayList<Address> searchLocalAtPoint(LocationPoint location, double radiusMeters) {
        return strategies.searchLocalOnly(location, radiusMeters);
    }

    ArrayList<Address> searchTmGeoServiceThenGoogleText(String query, RawAddress rawAddress) {
        return textSearcher.searchGeoFallbackQuery(query, rawAddress);
    }

    ArrayList<Address> searchZenreNixThenYandexAtPoint(LocationPoint location, double radiusMeters) {
        return strategies.searchLocalThenAuto(location, radiusMeters);
    }

    ArrayList<Address> searchLocalText(String query, RawAddress rawAddress) {
        return textSearcher.searchStored(query, rawAddress);
    }

    ArrayList<Address> searchTmGeoServiceAndYandexAtPoint(LocationPoint location, double radiusMeters) {
        return strategies.searchLocalAndAuto(location, radiusMeters);
    }

    ArrayList<Address> searchLocalThenYandexText(String query, RawAddress rawAddress) {
        return textSearcher.searchStoredThenOnline(query, rawAddress);
    }

    ArrayList<Address> searchLocalAndYandexAtPoint(LocationPoint location, double radiusMeters) {
        return strategies.searchZenreNixThenAuto(location, radiusMeters);
    }

    ArrayList<Address> searchZenreNixThenYandexText(String query, RawAddress rawAddress) {
        return textSearcher.searchAddressFallback(query, rawAddress);
    }

    ArrayList<Address> searchZenreNixAndYandexAtPoint(LocationPoint location, double radiusMeters) {
        return strategies.searchRadiusAndAuto(location, radiusMeters);
    }

    ArrayList<Address> searchLocalAndYandexText(String query, RawAddress rawAddress) {
        return textSearcher.searchMerged(query, rawAddress);
    }

    ArrayList<Address> searchZenreNixAndGoogleAtPoint(LocationPoint location, double radiusMeters) {
        return strategies.searchZenreNixAndAuto(location, radiusMeters);
    }

    ArrayList<Address> searchZenreNixAndYandexText(String query, RawAddress rawAddress) {
        return textSearcher.searchCombined(query, rawAddress);
    }

    ArrayList<Address> searchZenreNixBothAtPoint(LocationPoint location, double radiusMeters) {
        return strategies.searchZenreNixBoth(location, radiusMeters);
    }

    /**
     * Codes are the integers kept under the geocoding source setting, so changing or reusing a
     * code changes which source an already stored value selects. The seventeen codes, -1 through
     * 15, are all distinct, so fromCode can match at most one constant.
     */
    public enum SearchSource {
        /**
         * Also the result for any code without a constant; no case in GeocodingManager handles it.
         */
        UNKNOWN(-1),
        YANDEX(0),
        LOCAL(1),
        TAXI_MASTER(2),
        LOCAL_THEN_YANDEX(3),
        TAXI_MASTER_THEN_YANDEX(4),
        LOCAL_AND_YANDEX(5),
        TAXI_MASTER_AND_YANDEX(6),
        DOUBLE_GIS(7),
        GOOGLE(8),
        TM_GEO_SERVICE(9),
        TM_GEO_SERVICE_AND_TAXI_MASTER(10),
        TM_GEO_SERVICE_THEN_YANDEX(11),
        TM_GEO_SERVICE_AND_YANDEX(12),
        TM_GEO_SERVICE_AND_GOOGLE(13),
        TAXI_MASTER_AND_GOOGLE(14),
        TM_GEO_SERVICE_THEN_GOOGLE(15);

        private final int code;

        SearchSource(int code) { this.code = code; }

        /**
         * Linear scan over values(). For example, code 9 gives TM_GEO_SERVICE, while 16 or -2
         * match nothing and fall through to UNKNOWN.
         */
        public static SearchSource fromCode(int code) {
            for (SearchSource s : SearchSource.values())
                if (s.getCode() == code) return s;
            return UNKNOWN;
        }

        int getCode() { return code; }
    }
}
