/*
 * Finds addresses near a location by combining geocoding sources: a reverse geocoder limited to a
 * region (searchAuto), a nearby lookup, a TmGeoService reverse geocoder that yields at most one
 * address (searchLocalOnly), ZenreNixGeocoder called with three flag pairs, and a 2GIS search.
 * Composite strategies either merge two sources or query a second source only when the first
 * returns an empty list. Most strategies finish by passing their list through
 * AddressSorter.filterByLocation with the same location. The class holds no state, and every call
 * runs synchronously on the calling thread.
 */
package ru.zenrenix.taxophone.provider.address;

import android.os.SystemClock;

import java.util.ArrayList;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.address.search.AddressLookup;
import ru.zenrenix.taxophone.provider.geocoding.zenrenix.ZenreNixGeocoder;
import ru.zenrenix.taxophone.provider.geocoding.tmgeoservice.TmGeoServiceReverseGeocoder;
import ru.zenrenix.taxophone.provider.address.search.doublegis.DoubleGisSearch;
import ru.zenrenix.taxophone.provider.geocoder.yandex.ReverseGeocoder;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;

/** Address search strategies for a location — each method combines one or more
 *  geocoding sources. Used by {@link SearchProvider}. */
class SearchStrategies {

    /**
     * Queries ReverseGeocoder only when isWithinRegion accepts the point. Otherwise it waits one
     * second and returns an empty, mutable list, which the fallback strategies below test with
     * isEmpty or extend with addAll.
     */
    ArrayList<Address> searchAuto(LocationPoint location) {
        if (ReverseGeocoder.isWithinRegion(location)) {
            return AddressSorter.filterByLocation(location, ReverseGeocoder.geocode(location));
        }

        // SystemClock.sleep blocks the current thread for 1000 ms and ignores interrupts, so a
        // call made on the main thread stalls it for that second.
        SystemClock.sleep(1000);
        return new ArrayList<>();
    }

    ArrayList<Address> searchRadius(LocationPoint location, double radiusMeters) {
        // The application singleton supplies the context for AddressLookup.findNearby.
        ArrayList<Address> results = AddressLookup.findNearby(location, radiusMeters, TaxophoneApplication.getInstance());
        return AddressSorter.filterByLocation(location, results);
    }

    /**
     * Merges the single TmGeoService result found within radiusMeters with ZenreNix results found
     * within offsetMeters. The ZenreNix part is already filtered once inside searchZenreNix, and
     * it is filtered again here together with the local result.
     */
    ArrayList<Address> searchRadiusWithOffset(LocationPoint location, double radiusMeters, double offsetMeters) {
        ArrayList<Address> results = searchLocalOnly(location, radiusMeters);
        ArrayList<Address> zenreNixResults = searchZenreNix(location, offsetMeters);
        if (zenreNixResults != null && !zenreNixResults.isEmpty()) results.addAll(zenreNixResults);
        return AddressSorter.filterByLocation(location, results);
    }

    ArrayList<Address> searchZenreNix(LocationPoint location, double radiusMeters) {
        // Uses ZenreNix flags false, true. Compare searchZenreNixExact, which passes true, false,
        // and searchZenreNixBoth, which passes true, true.
        return AddressSorter.filterByLocation(location, ZenreNixGeocoder.findAddresses(location, radiusMeters, false, true));
    }

    /**
     * Has the same shape as searchRadiusWithOffset, but it calls ZenreNixGeocoder directly with
     * flags true, false, so its results pass through the filter only once.
     */
    ArrayList<Address> searchZenreNixWithOffset(LocationPoint location, double radiusMeters, double offsetMeters) {
        ArrayList<Address> results = searchLocalOnly(location, radiusMeters);
        ArrayList<Address> zenreNixResults = ZenreNixGeocoder.findAddresses(location, offsetMeters, true, false);
        if (zenreNixResults != null && !zenreNixResults.isEmpty()) results.addAll(zenreNixResults);
        return AddressSorter.filterByLocation(location, results);
    }

    /**
     * When the nearby lookup returns nothing, the fallback is searchAuto. An empty first pass
     * outside the region therefore also incurs the one-second wait.
     */
    ArrayList<Address> searchLocalThenZenreNix(LocationPoint location, double radiusMeters) {
        ArrayList<Address> results = searchRadius(location, radiusMeters);
        if (results.isEmpty()) results.addAll(searchAuto(location));
        return AddressSorter.filterByLocation(location, results);
    }

    /**
     * Queries ZenreNix (flags true, false, within offsetMeters) only when TmGeoService returned no
     * address.
     */
    ArrayList<Address> searchLocalThenZenreNixWithOffset(LocationPoint location, double radiusMeters, double offsetMeters) {
        ArrayList<Address> results = searchLocalOnly(location, radiusMeters);
        if (results.isEmpty()) results.addAll(ZenreNixGeocoder.findAddresses(location, offsetMeters, true, false));
        return AddressSorter.filterByLocation(location, results);
    }

    ArrayList<Address> searchZenreNixThenAuto(LocationPoint location, double radiusMeters) {
        ArrayList<Address> results = searchZenreNix(location, radiusMeters);
        if (results.isEmpty()) results.addAll(searchAuto(location));
        return AddressSorter.filterByLocation(location, results);
    }

    /**
     * Always queries both sources and appends the searchAuto results after the nearby ones before
     * the combined filtering.
     */
    ArrayList<Address> searchRadiusAndAuto(LocationPoint location, double radiusMeters) {
        ArrayList<Address> results = searchRadius(location, radiusMeters);
        results.addAll(searchAuto(location));
        return AddressSorter.filterByLocation(location, results);
    }

    ArrayList<Address> searchZenreNixAndAuto(LocationPoint location, double radiusMeters) {
        ArrayList<Address> results = searchZenreNix(location, radiusMeters);
        results.addAll(searchAuto(location));
        return AddressSorter.filterByLocation(location, results);
    }

    ArrayList<Address> searchTwoGis(LocationPoint location, double radiusMeters) {
        // 2GIS takes the point as "longitude,latitude", so longitude comes first; lat 55.75 and
        // lon 37.62 give "37.62,55.75". The field list, type list, "1" argument and the API key
        // from SearchSettings are passed as they are.
        ArrayList<Address> results = DoubleGisSearch.searchDoubleGis(location.getLongitude() + "," + location.getLatitude(), radiusMeters, "items.address,items.adm_div,items.geometry.selection", "attraction,building,poi,street,gate,parking", "1", SearchSettings.getTwoGisApiKey());
        return AddressSorter.filterByLocation(location, results);
    }

    ArrayList<Address> searchZenreNixExact(LocationPoint location, double radiusMeters) {
        return AddressSorter.filterByLocation(location, ZenreNixGeocoder.findAddresses(location, radiusMeters, true, false));
    }

    ArrayList<Address> searchLocalOnly(LocationPoint location, double radiusMeters) {
        // The radius is truncated to an int, so 150.9 becomes 150.
        final Address address = TmGeoServiceReverseGeocoder.reverseGeocode(location, (int) radiusMeters);
        // The instance initializer adds the address only when it is non-null, so a miss yields an
        // empty, mutable list of size zero or one that callers can test and extend.
        return new ArrayList<Address>() {{ if (address != null) add(address); }};
    }

    ArrayList<Address> searchLocalThenAuto(LocationPoint location, double radiusMeters) {
        ArrayList<Address> results = searchLocalOnly(location, radiusMeters);
        if (results.isEmpty()) results.addAll(searchAuto(location));
        return AddressSorter.filterByLocation(location, results);
    }

    ArrayList<Address> searchLocalAndAuto(LocationPoint location, double radiusMeters) {
        // Unlike searchLocalThenAuto, this always calls searchAuto and appends its results after
        // the local address.
        ArrayList<Address> results = searchLocalOnly(location, radiusMeters);
        ArrayList<Address> autoResults = searchAuto(location);
        if (autoResults != null && !autoResults.isEmpty()) results.addAll(autoResults);
        return AddressSorter.filterByLocation(location, results);
    }

    ArrayList<Address> searchZenreNixBoth(LocationPoint location, double radiusMeters) {
        return AddressSorter.filterByLocation(location, ZenreNixGeocoder.findAddresses(location, radiusMeters, true, true));
    }
}
