/*
 * Finds addresses around a coordinate through the Taxophone API client. findAddresses turns the
 * location's coordinates into strings. requestGeocoding parses them back into JSON number
 * parameters, adds the radius and two search flags, and sends them. parseAddresses maps the
 * reply's data.addresses array to HouseAddress objects tagged TAXI_MASTER. Failures give an empty
 * list, not null.
 */
package ru.zenrenix.taxophone.provider.geocoding.zenrenix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.address.SearchProvider;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.HouseAddress;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class ZenreNixGeocoder {

    /**
     * The coordinate strings are parsed with Float.valueOf and sent as float numbers, and
     * searchInZenreNix is sent under the key search_in_tm. Returns null, after a tagged log, when
     * there is no response or no body.
     */
    private static JsonObject requestGeocoding(double radius, String latitude, String longitude,
                                               boolean searchInGoogle, boolean searchInZenreNix) {
        JsonObject params = new JsonObject();
        params.addProperty("radius", radius);
        params.addProperty("lat", Float.valueOf(latitude));
        params.addProperty("lon", Float.valueOf(longitude));
        params.addProperty("search_in_google", searchInGoogle);
        params.addProperty("search_in_tm", searchInZenreNix);
        Response<JsonObject> response = TaxophoneApiClient.getInstance().forwardGeocode(params);
        if (response != null && response.body() != null) {
            return response.body();
        } else {
            AppLogger.getInstance().logTaggedMessage(ZenreNixGeocoder.class,
                    "taxi master geocoding api", "response или response.body null");
            return null;
        }
    }

    /**
     * A null result or a reply without "data" throws inside the try and is logged, which gives an
     * empty list. Every field is read without a presence check, so one entry missing any of the
     * seven keys ends the loop there and keeps only the entries before it.
     */
    private static ArrayList<Address> parseAddresses(JsonObject result) {
        ArrayList<Address> addresses = new ArrayList<>();
        try {
            JsonObject root = result.getAsJsonObject("data");
            JsonArray jsonAddresses = root.getAsJsonArray("addresses");
            if (jsonAddresses == null) return addresses;

            for (JsonElement addressElement : jsonAddresses) {
                JsonObject object = (JsonObject) addressElement;

                String city = object.get("city").getAsString();
                String street = object.get("street").getAsString();
                String house = object.get("house").getAsString();
                String point = object.get("point").getAsString();
                String stringType = object.get("kind").getAsString();
                double latitude = object.get("lat").getAsDouble();
                double longitude = object.get("lon").getAsDouble();
                Address.AddressType addressType = null;

                // A kind other than the three known ones leaves the type null, not UNKNOWN.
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

                LocationPoint location = new LocationPoint(latitude, longitude);
                HouseAddress newAddress = new HouseAddress(street, house, city, point, location, addressType, SearchProvider.SearchSource.TAXI_MASTER);
                addresses.add(newAddress);
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
        return addresses;
    }

    /**
     * location must not be null. The returned list is never null, though it may be empty.
     */
    public static ArrayList<Address> findAddresses(LocationPoint location, double radius,
                                                   boolean searchInGoogle, boolean searchInZenreNix) {
        JsonObject result = requestGeocoding(radius, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), searchInGoogle, searchInZenreNix);
        return parseAddresses(result);
    }
}
