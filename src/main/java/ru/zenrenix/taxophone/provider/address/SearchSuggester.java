/*
 * Builds address suggestion lists for a typed search expression or an already split RawAddress by
 * querying several backends: TmGeoServiceGeocoder, DoubleGisBranchSearch, ZenreNixTextGeocoder,
 * SearchGeocoder (fed the DriverSession map coordinates) and the stored AddressSearch. Most
 * methods run the expression through AddressParser to get a HeuristicAddress, and when no house
 * was parsed they keep only POINT and STREET results. The methods after searchStored chain these
 * base searches. Some append a second source only when the first came back empty, and others
 * always concatenate both, first source first. The only shared state is the static radius;
 * settings and the session are read on each call.
 */
package ru.zenrenix.taxophone.provider.address;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address3.DriverSession;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.HeuristicAddress;
import ru.zenrenix.taxophone.provider.address.model.RawAddress;
import ru.zenrenix.taxophone.provider.address.search.doublegis.DoubleGisBranchSearch;
import ru.zenrenix.taxophone.provider.address.search.AddressSearch;
import ru.zenrenix.taxophone.provider.geocoding.zenrenix.ZenreNixTextGeocoder;
import ru.zenrenix.taxophone.provider.geocoding.tmgeoservice.TmGeoServiceGeocoder;
import ru.zenrenix.taxophone.provider.geocoder.yandex.SearchGeocoder;

/**
 * Generates address search suggestions
 */
class SearchSuggester {

    /**
     * Computed once when the class loads, so later changes to the max item setting do not change
     * it; for example, 20 max items gives "200". Passed as the radius argument by searchOnline,
     * searchAddresses and searchBuilding.
     */
    private static final String radius = String.valueOf(SearchSettings.getMaxSearchedItems() * 10);

    /**
     * Yields a comma-joined list of known city names (for example, cities A and B give "A,B") only
     * when city filtering is enabled. Otherwise it yields null, so the geocoder gets no category
     * restriction.
     */
    private String joinCategories() {
        String categories = null;
        if (SearchSettings.isFilterByCity()) {
            categories = TextUtils.join(",", LocationAddressHelper.getKnownCityNames());
        }
        return categories;
    }

    /**
     * Queries the TM geo service around the given location. The limit is 1.5 times the max item
     * setting, truncated by the int cast, so 15 gives 22. The final boolean is true when the
     * partial address has a street.
     */
    private ArrayList<Address> searchNearby(RawAddress partialAddress, Location location) {
        ArrayList<String> cities = LocationAddressHelper.getKnownCityNames();
        String searchQuery = LocationAddressHelper.formatAddressLine(partialAddress);
        String house = LocationAddressHelper.nullToEmpty(partialAddress.getHouse());
        // Without a house, every known city is sent as a category to keep results within them;
        // with a house, no category list is sent.
        String categories = TextUtils.isEmpty(partialAddress.getHouse()) ? TextUtils.join(",", cities) : null;
        return TmGeoServiceGeocoder.searchAddresses(
                searchQuery, house,
                categories, false,
                true, false, false,
                (int) (1.5 * SearchSettings.getMaxSearchedItems()),
                location.getLatitude(), location.getLongitude(),
                LocationAddressHelper.getRadiusForSource(SearchProvider.SearchSource.TM_GEO_SERVICE),
                !TextUtils.isEmpty(partialAddress.getStreet()), "wild");
    }


    /**
     * Parses the free text, resolves a search point from the parsed address, and sends the
     * formatted full address to the TM geo service with the same 1.5 times limit as searchNearby.
     */
    private ArrayList<Address> searchByQuery(String searchExpression) {
        ArrayList<Address> addresses;
        LocationAddressHelper.getKnownCityNames();
        String currentPlaceName = AddressParser.getCurrentPlaceName();
        HeuristicAddress heuristicAddress = AddressParser.parseAddress(searchExpression, AddressParser.createPatterns(), currentPlaceName);
        Location location = LocationAddressHelper.resolveLocation(heuristicAddress);
        String city = LocationAddressHelper.findCityName(searchExpression, heuristicAddress);
        String searchQuery = LocationAddressHelper.formatFullAddress(heuristicAddress);
        // At most one of city or categories is set. A city found in the text filters directly, and
        // only when none is found does joinCategories supply the known-city list, which is still
        // null if filtering is off.
        String filteredCity = !TextUtils.isEmpty(city) ? city : null;
        String categories = TextUtils.isEmpty(city) ? joinCategories() : null;
        // Exact city matching and the trailing flag are both turned on only when the parser found
        // a house number.
        boolean exactCity = !TextUtils.isEmpty(heuristicAddress.getHouse());
        addresses = TmGeoServiceGeocoder.searchAddresses(
                searchQuery,
                filteredCity,
                categories,
                true,
                exactCity,
                true, false,
                (int) (1.5 * SearchSettings.getMaxSearchedItems()),
                location.getLatitude(), location.getLongitude(),
                LocationAddressHelper.getRadiusForSource(SearchProvider.SearchSource.TM_GEO_SERVICE), !TextUtils.isEmpty(heuristicAddress.getHouse()), "wild");
        return addresses;
    }

    /**
     * Runs the DoubleGisBranchSearch with the configured region id, the static radius and the API
     * key. The expression is then parsed only to decide filtering: without a house, only POINT and
     * STREET entries are kept.
     */
    ArrayList<Address> searchOnline(String searchExpression) {
        ArrayList<Address> addresses;
        addresses = DoubleGisBranchSearch.searchAll(searchExpression, String.valueOf(SearchSettings.getTwoGisRegionId()), radius, SearchSettings.getTwoGisApiKey());
        String currentPlace = AddressParser.getCurrentPlaceName();
        HeuristicAddress heuristicAddress = AddressParser.parseAddress(searchExpression, AddressParser.createPatterns(), currentPlace);
        if (TextUtils.isEmpty(heuristicAddress.getHouse())) {
            addresses = AddressSorter.filterByType(addresses, Address.AddressType.POINT, Address.AddressType.STREET);
        }
        return addresses;
    }

    /**
     * With a RawAddress, the query is the city plus an optional space and street; for example,
     * city "X" and street "Y" give "X Y", and a null street gives "X". Otherwise the raw
     * expression is sent. Both paths use the session's map coordinates and offset.
     */
    ArrayList<Address> searchLocal(String searchExpression, RawAddress rawAddress) {
        ArrayList addresses;
        if (rawAddress != null) {
            String streetSuffix = rawAddress.getStreet() != null ? " " + rawAddress.getStreet() : "";
            String combinedQuery = rawAddress.getCity() + streetSuffix;
            addresses = SearchGeocoder.search(combinedQuery, DriverSession.getInstance().getMapCoordinates(), DriverSession.getInstance().getYandexOffset());
            // When a house is given, results are narrowed to those matching the raw city name.
            if (rawAddress.getHouse() != null) {
                String filterFragment = rawAddress.getCity();
                addresses = AddressSorter.filterByCityName(addresses, filterFragment);
            }
        } else {
            addresses = SearchGeocoder.search(searchExpression, DriverSession.getInstance().getMapCoordinates(), DriverSession.getInstance().getYandexOffset());
        }
        return addresses;
    }

    /**
     * strictMatch is forwarded unchanged to the text geocoder. searchAddressFallback,
     * searchCombined and searchGeoCombined all pass false.
     */
    ArrayList<Address> searchAddresses(String searchExpression, RawAddress rawAddress, boolean strictMatch) {
        ArrayList<Address> addresses;
        Address.AddressType[] filteredTypes;
        // For a RawAddress, null street and house become empty strings, and only HOUSE results
        // survive the filter at the end.
        if (rawAddress != null) {
            String city = rawAddress.getCity();
            String street = rawAddress.getStreet() != null ? rawAddress.getStreet() : "";
            String house = rawAddress.getHouse() != null ? rawAddress.getHouse() : "";
            addresses = ZenreNixTextGeocoder.searchAddresses(street, house, city, radius, strictMatch, true, true);
            filteredTypes = new Address.AddressType[]{Address.AddressType.HOUSE};
        } else {
            String currentPlaceName = AddressParser.getCurrentPlaceName();
            HeuristicAddress heuristicAddress = AddressParser.parseAddress(searchExpression, AddressParser.createPatterns(), currentPlaceName);
            String street = heuristicAddress.getStreet().trim();
            // House and part are trimmed and joined, then trimmed again, so house "12" with an
            // empty part gives "12". When both are empty the result is an empty string, which
            // becomes null.
            String houseWithPart = (heuristicAddress.getHouse().trim() + " " + heuristicAddress.getPart().trim()).trim();
            houseWithPart = TextUtils.isEmpty(houseWithPart) ? null : houseWithPart;
            String city = LocationAddressHelper.findCityName(searchExpression, heuristicAddress);
            addresses = ZenreNixTextGeocoder.searchAddresses(street, houseWithPart, city, radius, strictMatch, true, false);
            // A parsed house returns the results unfiltered; without one, the results are narrowed
            // to POINT and STREET.
            if (TextUtils.isEmpty(heuristicAddress.getHouse())) {
                filteredTypes = new Address.AddressType[]{Address.AddressType.POINT, Address.AddressType.STREET};
            } else {
                return addresses;
            }
        }
        addresses = AddressSorter.filterByType(addresses, filteredTypes);
        return addresses;
    }

    /**
     * A null expression returns null, which the searchGeoWithQuery and searchGeoFallbackQuery
     * callers check for. Street and house are joined into one query string, for example "Main" and
     * "5" give "Main 5". The separate house argument is null and strict matching is on.
     */
    ArrayList<Address> searchBuilding(String searchExpression) {
        if (searchExpression == null) {
            return null;
        }
        ArrayList<Address> addresses;
        String currentPlaceName = AddressParser.getCurrentPlaceName();
        HeuristicAddress parseResult = AddressParser.parseAddress(searchExpression, AddressParser.createPatterns(), currentPlaceName);
        String addressQuery = parseResult.getStreet() + (!TextUtils.isEmpty(parseResult.getHouse()) ? " " + parseResult.getHouse() : "");
        String city = LocationAddressHelper.findCityName(searchExpression, parseResult);
        addresses = ZenreNixTextGeocoder.searchAddresses(addressQuery, null, city, radius, true, false, !TextUtils.isEmpty(parseResult.getHouse()));
        return addresses;
    }

    /**
     * For a RawAddress, searchHouses receives city, street and house in that order.
     */
    ArrayList<Address> searchStored(String searchQuery, RawAddress rawAddress) {
        ArrayList<Address> addresses;
        if (rawAddress != null) {
            String addressPart = rawAddress.getHouse();
            String district = rawAddress.getCity();
            String token = rawAddress.getStreet();
            addresses = AddressSearch.searchHouses(district, token, addressPart);
        } else {
            String currentStreet = AddressParser.getCurrentPlaceName();
            HeuristicAddress csa = AddressParser.parseAddress(searchQuery, AddressParser.createPatterns(), currentStreet);
            // Removes the parsed city text from the parsed street before searching, so a city name
            // that the parser left inside the street does not become part of the street query.
            String normalizedStreet = AddressParser.removeText(csa.getStreet(), csa.getCity());
            csa.setStreet(normalizedStreet);
            addresses = AddressSearch.search(csa);
            if (TextUtils.isEmpty(csa.getHouse())) {
                addresses = AddressSorter.filterByType(addresses, Address.AddressType.POINT, Address.AddressType.STREET);
            }
        }
        return addresses;
    }

    /**
     * The local SearchGeocoder results are appended only when the stored search found nothing. The
     * result of searchStored is dereferenced here without a null check.
     */
    ArrayList<Address> searchStoredThenOnline(String searchExpression, RawAddress rawAddress) {
        ArrayList<Address> addresses = searchStored(searchExpression, rawAddress);
        if (addresses.isEmpty()) {
            addresses.addAll(searchLocal(searchExpression, rawAddress));
        }
        return addresses;
    }

    /**
     * The result of searchAddresses is null-checked before use, and local results are added only
     * when that list is empty.
     */
    ArrayList<Address> searchAddressFallback(String searchExpression, RawAddress rawAddress) {
        ArrayList<Address> addresses = searchAddresses(searchExpression, rawAddress, false);
        if (addresses != null && addresses.isEmpty()) {
            addresses.addAll(searchLocal(searchExpression, rawAddress));
        }
        return addresses;
    }

    /**
     * Always runs both searches, with stored results first and local results after them.
     */
    ArrayList<Address> searchMerged(String searchQuery, RawAddress fallbackAddress) {
        ArrayList<Address> addresses = searchStored(searchQuery, fallbackAddress);
        addresses.addAll(searchLocal(searchQuery, fallbackAddress));
        return addresses;
    }

    /**
     * The local search always runs, even when the text geocoder result is null; in that case its
     * results are dropped and null is returned.
     */
    ArrayList<Address> searchCombined(String searchExpression, RawAddress rawAddress) {
        ArrayList<Address> addresses = searchAddresses(searchExpression, rawAddress, false);
        ArrayList<Address> local = searchLocal(searchExpression, rawAddress);
        if (addresses != null) {
            addresses.addAll(local);
        }
        return addresses;
    }

    /**
     * An empty list is returned when neither input is given. The query is parsed even on the
     * RawAddress path, because the search location is resolved from that parse.
     */
    ArrayList<Address> searchGeo(String searchQuery, RawAddress rawAddress) {
        if (searchQuery == null && rawAddress == null) {
            return new ArrayList<>();
        }
        String currentPlace = AddressParser.getCurrentPlaceName();
        HeuristicAddress heuristicAddress = AddressParser.parseAddress(searchQuery,
                AddressParser.createPatterns(), currentPlace);
        Location location = LocationAddressHelper.resolveLocation(heuristicAddress);
        // RawAddress path: nearby search around the resolved location, narrowed to entries
        // matching the raw street and house, then to HOUSE type.
        if (rawAddress != null) {
            ArrayList<Address> addresses = searchNearby(rawAddress, location);
            addresses = AddressSorter.filterByStreetHouse(addresses, rawAddress);
            addresses = AddressSorter.filterByType(addresses, Address.AddressType.HOUSE);
            return addresses;
        } else {
            ArrayList<Address> addresses = searchByQuery(searchQuery);
            // City-list filtering applies when the setting is on or when the parsed address
            // matches a city in the query.
            if (SearchSettings.isFilterByCity() || LocationAddressHelper.isMatchingCity(heuristicAddress, searchQuery)) {
                addresses = AddressSorter.filterByCityList(addresses, heuristicAddress, searchQuery);
            }
            // Re-parses the query with the same arguments as the parse above, and keeps only POINT
            // and STREET results when no house was found.
            if (TextUtils.isEmpty(AddressParser.parseAddress(searchQuery,
                    AddressParser.createPatterns(), currentPlace).getHouse())) {
                addresses = AddressSorter.filterByType(addresses, Address.AddressType.POINT,
                        Address.AddressType.STREET);
            }
            return addresses;
        }
    }

    /**
     * Falls back to local results only when the geo search returned an empty list; a null local
     * list is skipped.
     */
    ArrayList<Address> searchGeoFallback(String searchQuery, RawAddress rawAddress) {
        ArrayList<Address> addresses = searchGeo(searchQuery, rawAddress);
        if (addresses != null && addresses.isEmpty()) {
            ArrayList<Address> localAddresses = searchLocal(searchQuery, rawAddress);
            if (localAddresses != null) {
                addresses.addAll(localAddresses);
            }
        }
        return addresses;
    }

    /**
     * Always runs the non-strict text geocoder search and appends its results after the geo
     * results.
     */
    ArrayList<Address> searchGeoCombined(String searchQuery, RawAddress rawAddress) {
        ArrayList<Address> addresses = searchGeo(searchQuery, rawAddress);
        ArrayList<Address> buildings = searchAddresses(searchQuery, rawAddress, false);
        if (addresses != null) {
            addresses.addAll(buildings);
        }
        return addresses;
    }

    /**
     * Local results are appended only when the list is non-null and non-empty; the geo list keeps
     * its place at the front.
     */
    ArrayList<Address> searchGeoExtended(String searchQuery, RawAddress rawAddress) {
        ArrayList<Address> addresses = searchGeo(searchQuery, rawAddress);
        ArrayList<Address> offline = searchLocal(searchQuery, rawAddress);
        if (addresses != null && offline != null && !offline.isEmpty()) {
            addresses.addAll(offline);
        }
        return addresses;
    }

    /**
     * searchBuilding returns null for a null query, so a call with only a RawAddress adds nothing
     * from it, and the null guard below covers that case.
     */
    ArrayList<Address> searchGeoWithQuery(String searchQuery, RawAddress fallbackAddress) {
        if (searchQuery == null && fallbackAddress == null) {
            return new ArrayList<>();
        }
        ArrayList<Address> addresses = searchGeo(searchQuery, fallbackAddress);
        ArrayList<Address> buildings = searchBuilding(searchQuery);
        if (addresses != null && buildings != null && !buildings.isEmpty()) {
            addresses.addAll(buildings);
        }
        return addresses;
    }

    /**
     * Building results are consulted only when the geo search yields an empty list.
     */
    ArrayList<Address> searchGeoFallbackQuery(String searchQuery, RawAddress fallbackAddress) {
        if (searchQuery == null && fallbackAddress == null) {
            return new ArrayList<>();
        }
        ArrayList<Address> addresses = searchGeo(searchQuery, fallbackAddress);
        if (addresses != null && addresses.isEmpty()) {
            ArrayList<Address> buildings = searchBuilding(searchQuery);
            if (buildings != null) {
                addresses.addAll(buildings);
            }
        }
        return addresses;
    }
}
