/*
 * Gives address search its supporting values: a search radius for each source, the city or cities
 * to limit a query to, query strings rebuilt from parsed addresses, and a reference location.
 * findCityName and isMatchingCity both read getKnownCityNames. That method puts the selected city
 * at the front of the SearchSettings priority list, or falls back to the available cities when
 * that list is empty.
 */
package ru.zenrenix.taxophone.provider.address;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.address.model.HeuristicAddress;
import ru.zenrenix.taxophone.provider.address.model.RawAddress;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.location.LocationProvider;

class LocationAddressHelper {

    /**
     * Only TM_GEO_SERVICE uses the geocoding radius setting multiplied by 1000, so 2 becomes 2000.
     * Every other source gets the minimum searching meters.
     */
    static double getRadiusForSource(SearchProvider.SearchSource searchSource) {
        double minRadius = SearchSettings.getMinSearchingMeters();
        double geoserviceRadius = SearchSettings.getGeoserviceGeocodingRadius() * 1000.0;

        switch (searchSource) {
            case TM_GEO_SERVICE:
                return geoserviceRadius;
            default:
                return minRadius;
        }
    }

    private static Location createLocation(double latitude, double longitude) {
        Location fakeLocation = new Location("");
        fakeLocation.setLatitude(latitude);
        fakeLocation.setLongitude(longitude);
        return fakeLocation;
    }

    /**
     * Maps both null and "" to "".
     */
    static String nullToEmpty(String s) {
        return TextUtils.isEmpty(s) ? "" : s;

    }

    /**
     * Returns the parsed city when the query contains it. Otherwise, with city filtering on, it
     * returns all known names joined by commas, such as "Москва,Тверь", and with filtering off it
     * returns null.
     */
    static String findCityName(String query, HeuristicAddress heuristicAddress) {
        ArrayList<String> priorityCityList = getKnownCityNames();

        String foundCity = getCityIfMatching(heuristicAddress, query);
        if (!TextUtils.isEmpty(foundCity)) {
            return foundCity;
        }

        if (SearchSettings.isFilterByCity()) {
            return TextUtils.join(",", priorityCityList);
        } else {
            return null;
        }
    }

    /**
     * The city is returned unchanged when there is no street. When there is one, ignored words are
     * removed from the city before "city street" is built.
     */
    static String formatAddressLine(RawAddress rawAddress) {
        if (rawAddress == null) {
            return "";
        }
        String city = rawAddress.getCity();
        String address = rawAddress.getStreet();

        if (!TextUtils.isEmpty(address)) {
            city = AddressParser.removeIgnoredWords(city);
            return city + " " + address;
        }
        return city;
    }

    /**
     * The house is left out when empty. Street Тверская, house 7, part б gives "Тверская 7 б", and
     * an empty part leaves a trailing space.
     */
    static String formatFullAddress(HeuristicAddress heuristicAddress) {
        if (heuristicAddress == null) {
            return "";
        }
        String addressToReturn;
        if (!TextUtils.isEmpty(heuristicAddress.getHouse())) {
            addressToReturn = heuristicAddress.getStreet() + " " + heuristicAddress.getHouse() + " " + heuristicAddress.getPart();
        } else {
            addressToReturn = heuristicAddress.getStreet() + " " + heuristicAddress.getPart();
        }
        return addressToReturn;
    }

    /**
     * Returns "" rather than null when there is no match.
     */
    static String getCityIfMatching(HeuristicAddress heuristicAddress, String query) {
        if (isMatchingCity(heuristicAddress, query)) {
            return heuristicAddress.getCity();
        } else {
            return "";
        }
    }

    static ArrayList<String> getKnownCityNames() {
        ArrayList<String> priorityCityList = new ArrayList<String>();
        ArrayList<String> addressPatterns = SearchSettings.getPriorityCityList();
        if (addressPatterns != null && !addressPatterns.isEmpty()) {
            priorityCityList = addressPatterns;
            GeoObject selectedCity = VirtualServicesManager.getInstance().getSelectedCity();
            String selectedCityName = selectedCity != null ? selectedCity.getName() : null;
            // The selected city goes to the front of the list
            if (!AddressSorter.containsIgnoreCase(priorityCityList, selectedCityName)) {
                // Reverse, append, reverse puts the selected city first: [A, B] becomes [B, A],
                // then [B, A, S], then [S, A, B].
                Collections.reverse(priorityCityList);
                priorityCityList.add(selectedCityName);
                Collections.reverse(priorityCityList);
            }
        } else {
            List<GeoObject> availableCities = VirtualServicesManager.getInstance().getAvailableCities(true);
            if (availableCities != null && !availableCities.isEmpty()) {
                for (GeoObject geoObject : availableCities) {
                    priorityCityList.add(geoObject.getName());
                }
            }
        }
        return priorityCityList;
    }

    /**
     * A coordinate of 0.0 counts as unknown. The device fix is used first, then the centre of the
     * available city whose name equals the parsed city ignoring case, then the map centre.
     */
    static Location resolveLocation(HeuristicAddress heuristicAddress) {
        LocationProvider locationProvider = LocationProvider.getInstance();
        Location deviceLocation = locationProvider.getLocation();
        if (deviceLocation != null && deviceLocation.getLongitude() != 0.0 && deviceLocation.getLatitude() != 0.0) {
            return deviceLocation;
        }

        if (heuristicAddress != null && !TextUtils.isEmpty(heuristicAddress.getCity())) {
            List<GeoObject> availableCities = VirtualServicesManager.getInstance().getAvailableCities(true);
            String city = heuristicAddress.getCity();
            for (int i = 0; i < availableCities.size(); i++) {
                GeoObject currentCity = availableCities.get(i);
                if (currentCity != null && currentCity.getName().equalsIgnoreCase(city)) {
                    GeoObject.GeoPoint geoPoint = currentCity.getLocation();
                    if (geoPoint != null && geoPoint.getLatitude() != 0.0 && geoPoint.getLongitude() != 0.0) {
                        return createLocation(geoPoint.getLatitude(), geoPoint.getLongitude());
                    }
                }
            }
        }

        MapProvider mapProvider = MapProvider.getInstance();
        return createLocation(mapProvider.getMapLatitude(), mapProvider.getMapLongitude());
    }

    /**
     * Query "Москва Тверская 7" with parsed city "Москва" matches, since the check is a
     * case-insensitive substring test. It also requires a non-empty list of known cities.
     */
    static boolean isMatchingCity(HeuristicAddress heuristicAddress, String query) {
        ArrayList<String> addressPatterns = getKnownCityNames();
        return !TextUtils.isEmpty(query) &&
                heuristicAddress != null &&
                !TextUtils.isEmpty(heuristicAddress.getCity()) &&
                addressPatterns != null &&
                query.toUpperCase().contains(heuristicAddress.getCity().toUpperCase()) &&
                !addressPatterns.isEmpty();
    }

}
