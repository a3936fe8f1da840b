/*
 * Searches addresses by city, street, house and building text through the Taxophone API client.
 * searchAddresses forwards to requestTextGeocoding, which shapes the city and street arguments,
 * calls the client's reverseGeocode and returns the body or null. parseAddresses then maps
 * data.addresses to HouseAddress objects tagged TAXI_MASTER. Only point results keep their point
 * name, and a failure gives an empty list.
 */
package ru.zenrenix.taxophone.provider.geocoding.zenrenix;

import android.text.TextUtils;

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

public class ZenreNixTextGeocoder {
    /**
     * building is sent as the point argument of the request. The returned list is never null.
     */
    public static ArrayList<Address> searchAddresses(String city,
                                                     String street,
                                                     String house,
                                                     String building,
                                                     boolean searchWithSuggest,
                                                     boolean searchGoogleWhenNoTmResult,
                                                     boolean searchWithoutCity) {

        JsonObject result = requestTextGeocoding(city, street, house, building, searchWithSuggest, searchGoogleWhenNoTmResult, searchWithoutCity);
        return parseAddresses(result);
    }

    /**
     * Example: with searchWithoutCity false, city "Kazan" and street "Baumana" are sent as the
     * city text "Kazan Baumana" with a null street. An empty or null street sends just "Kazan".
     * With searchWithoutCity true, both values go unchanged. The first two client arguments are
     * fixed at true, and a missing response or body is logged and returns null.
     */
    private static JsonObject requestTextGeocoding(String city, String street, String house, String point, boolean searchWithSuggest, boolean searchGoogleWhenNoTmResult, boolean searchWithoutCity) {
        // Unless searching without city, the street is appended to the city text and not sent separately
        Response<JsonObject> response = TaxophoneApiClient.getInstance().reverseGeocode(true, true, searchWithoutCity, searchWithoutCity ? city : city + (TextUtils.isEmpty(street) ? "" : " " + street), searchWithoutCity ? street : null, house, point, searchWithSuggest, searchGoogleWhenNoTmResult);
        if (response != null && response.body() != null) {
            return response.body();
        } else {
            AppLogger.getInstance().logTaggedMessage(ZenreNixTextGeocoder.class,
                    "taxi master geocoding api", "response или response.body null");
            return null;
        }
    }

    /**
     * A null result or a missing "data" object gives an empty list through the caught exception.
     * kind, city, street and house are read without checks, so a missing key ends the loop and
     * keeps the earlier entries. Only the lat and lon reads are guarded per entry.
     */
    private static ArrayList<Address> parseAddresses(JsonObject result) {
        ArrayList<Address> addresses = new ArrayList<>();
        try {
            JsonObject root = result.getAsJsonObject("data");
            JsonArray jsonAddresses = root.getAsJsonArray("addresses");
            if (jsonAddresses == null) return addresses;

            for (JsonElement addressElement : jsonAddresses) {
                JsonObject object = (JsonObject) addressElement;

                String city = "";
                String street = "";
                String house = "";
                String point = "";
                String stringType = object.get("kind").getAsString();
                // Unknown kinds leave the type null. Such entries match neither branch below and
                // are added with empty text and no location.
                Address.AddressType addressType = null;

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

                LocationPoint location = null;
                // Point results are the only ones that read the point field.
                if (stringType.equals("point")) {
                    city = object.get("city").getAsString();
                    street = object.get("street").getAsString();
                    house = object.get("house").getAsString();
                    point = object.get("point").getAsString();

                    // A missing or non-numeric coordinate is logged and leaves location null. The
                    // entry is still added with its text fields.
                    try {
                        double latitude = object.get("lat").getAsDouble();
                        double longitude = object.get("lon").getAsDouble();
                        location = new LocationPoint(latitude, longitude);
                    } catch (Exception e) {
                        AppLogger.getInstance().logException(e);
                    }
                } else if (stringType.equals("street") || stringType.equals("house")) {
                    city = object.get("city").getAsString();
                    street = object.get("street").getAsString();
                    house = object.get("house").getAsString();

                    try {
                        double latitude = object.get("lat").getAsDouble();
                        double longitude = object.get("lon").getAsDouble();
                        location = new LocationPoint(latitude, longitude);
                    } catch (Exception e) {
                        AppLogger.getInstance().logException(e);
                    }
                }

                // Each entry reaching here is added, whatever its kind, in the order of the
                // reply's array.
                HouseAddress newAddress = new HouseAddress(street, house, city, point, location, addressType, SearchProvider.SearchSource.TAXI_MASTER);
                addresses.add(newAddress);
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
        return addresses;
    }
}
