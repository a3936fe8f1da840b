/*
 * Looks up the one address found near a coordinate through the geoservice client. reverseGeocode
 * unpacks the LocationPoint and passes it, with the search distance, to requestReverseGeocoding,
 * which returns the response body or null. parseAddress reads the body's "address" object into one
 * HouseAddress tagged TM_GEO_SERVICE. Any failure along the way gives null, so callers must check
 * the result.
 */
package ru.zenrenix.taxophone.provider.geocoding.tmgeoservice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceClient;
import ru.zenrenix.taxophone.provider.address.SearchProvider;
import ru.zenrenix.taxophone.provider.geocoding.zenrenix.ZenreNixGeocoder;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.HouseAddress;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class TmGeoServiceReverseGeocoder {

    /**
     * Logs a tagged message and returns null when there is no response or no body.
     */
    private static JsonObject requestReverseGeocoding(double latitude, double longitude, int distance_m) {
        Response<JsonObject> response = TMGeoserviceClient.getInstance().forwardGeocode(latitude, longitude, distance_m);
        if (response != null && response.body() != null) {
            return response.body();
        } else {
            AppLogger.getInstance().logTaggedMessage(ZenreNixGeocoder.class,
                    "geocoder_api", "response или response.body = null");
            return null;
        }
    }

    /**
     * Missing fields keep their defaults: empty strings, UNKNOWN type and 0 coordinates, so an
     * empty "address" object still gives an address at 0, 0. A field that is present but
     * unreadable, such as a non-numeric lat, throws, and the whole result becomes null.
     */
    private static Address parseAddress(JsonObject result) {

        if (result == null) return null;

        try {
            JsonObject object = result.getAsJsonObject("address");
            if (object == null) return null;

            String city = "";
            String street = "";
            String house = "";
            String point = "";
            String stringType = "";
            Address.AddressType addressType = Address.AddressType.UNKNOWN;
            double latitude = 0;
            double longitude = 0;

            JsonElement el = object.get("kind");
            if (el != null) stringType = el.getAsString();
            el = object.get("city");
            if (el != null) city = el.getAsString();
            el = object.get("street");
            if (el != null) street = el.getAsString();
            el = object.get("house");
            if (el != null) house = el.getAsString();
            el = object.get("point");
            if (el != null) point = el.getAsString();
            el = object.get("lat");
            if (el != null) latitude = el.getAsDouble();
            el = object.get("lon");
            if (el != null) longitude = el.getAsDouble();

            // Only these three kinds change the type; an empty or any other kind stays UNKNOWN.
            switch (stringType) {
                case "point":
                    addressType = Address.AddressType.POINT;
                    break;
                case "street":
                    addressType = Address.AddressType.STREET;
                    break;
                case "house":
                    addressType = Address.AddressType.HOUSE;
                    break;
            }

            // The location is always built here, street results included.
            LocationPoint location = new LocationPoint(latitude, longitude);
            return new HouseAddress(street, house, city, point, location, addressType, SearchProvider.SearchSource.TM_GEO_SERVICE);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
        return null;
    }

    /**
     * location must not be null, because its coordinates are read before any request is sent.
     * distanceM goes to the client unchanged.
     */
    public static Address reverseGeocode(LocationPoint location, int distanceM) {
        JsonObject result = requestReverseGeocoding(location.getLatitude(), location.getLongitude(), distanceM);
        return parseAddress(result);
    }
}
