/*
 * Runs a text address search through the geoservice client and turns its JSON reply into a list of
 * addresses. searchAddresses passes every argument unchanged to requestSearch. requestSearch calls
 * the client's reverseGeocode and returns the response body, or null. parseAddresses then maps
 * each entry of the body's "addresses" array to a HouseAddress tagged with the TAXI_MASTER source.
 * A failed request or a reply without that array gives an empty list, not null.
 */
package ru.zenrenix.taxophone.provider.geocoding.tmgeoservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceClient;
import ru.zenrenix.taxophone.provider.address.SearchProvider;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.HouseAddress;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class TmGeoServiceGeocoder {
    /**
     * Always returns a list and never null. The search arguments are not checked here; how they
     * are used is up to the client.
     */
    public static ArrayList<Address> searchAddresses(String address, String city,
                                                     String street,
                                                     boolean searchYandex,
                                                     boolean searchGoogle,
                                                     boolean needExtra,
                                                     boolean craftFakeHouse,
                                                     int craftFakeHouseMax,
                                                     double lat,
                                                     double lng,
                                                     double radius,
                                                     boolean parseOnlyPoints,
                                                     String language) {

        JsonObject result = requestSearch(address, city, street, searchYandex, searchGoogle, needExtra, craftFakeHouse, craftFakeHouseMax, lat, lng, radius, parseOnlyPoints, language);
        return parseAddresses(result);
    }

    /**
     * Returns null after logging a tagged message when the call gives no response or an empty
     * body, so parseAddresses must accept null.
     */
    private static JsonObject requestSearch(String address, String city, String street,
                                            boolean searchYandex, boolean searchGoogle,
                                            boolean needExtra, boolean craftFakeHouse,
                                            int craftFakeHouseMax, double lat, double lng,
                                            double radius, boolean parseOnlyPoints, String language) {
        Response<JsonObject> response = TMGeoserviceClient.getInstance().reverseGeocode(address, city, street, searchYandex, searchGoogle, needExtra, craftFakeHouse, craftFakeHouseMax, lat, lng, radius, parseOnlyPoints, language);
        if (response != null && response.body() != null) {
            return response.body();
        } else {
            AppLogger.getInstance().logTaggedMessage(TmGeoServiceGeocoder.class,
                    "geocoder_api", "response или response.body = null");
            return null;
        }
    }

    /**
     * A null input or a missing "addresses" key returns the empty list. Any exception in the loop
     * is caught once, outside the loop, for example an element that is not an object or an entry
     * without "kind". The list then keeps the entries parsed before the failing one and drops the
     * rest.
     */
    private static ArrayList<Address> parseAddresses(JsonObject jsonObject) {
        ArrayList<Address> addresses = new ArrayList<>();
        if (jsonObject != null) {
            try {
                JsonArray jsonAddresses = jsonObject.getAsJsonArray("addresses");
                if (jsonAddresses == null) return addresses;

                for (JsonElement addressElement : jsonAddresses) {
                    JsonObject object = (JsonObject) addressElement;
                    String city = "";
                    String street = "";
                    String house = "";
                    String point = "";
                    Address.AddressType addressType;
                    LocationPoint location = null;

                    // Any kind other than the three known strings becomes UNKNOWN. Such entries
                    // skip the field reads below and are added with empty strings and a null
                    // location.
                    String stringType = object.get("kind").getAsString();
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
                        default:
                            addressType = Address.AddressType.UNKNOWN;
                            break;
                    }

                    JsonElement cityElement = object.get("city");
                    JsonElement streetElement = object.get("street");
                    JsonElement houseElement = object.get("house");
                    JsonElement pointElement = object.get("point");
                    JsonElement latElement = object.get("lat");
                    JsonElement lonElement = object.get("lon");

                    // Only the three known kinds copy their text fields and build a location. Each
                    // absent key leaves its field as an empty string.
                    if (stringType.equals("point") || stringType.equals("street") || stringType.equals("house")) {
                        if (cityElement != null) city = cityElement.getAsString();
                        if (streetElement != null) street = streetElement.getAsString();
                        if (houseElement != null) house = houseElement.getAsString();
                        if (pointElement != null) point = pointElement.getAsString();

                        // An unreadable coordinate falls back to 0
                        double latitude = 0;
                        // Each coordinate is parsed in its own try. A bad lat, for example the
                        // string "abc", is logged and left at 0, while lon and the rest of the
                        // entry still load.
                        if (latElement != null) {
                            try {
                                latitude = latElement.getAsDouble();
                            } catch (Exception e) {
                                AppLogger.getInstance().logException(e);
                            }
                        }
                        double longitude = 0;
                        if (lonElement != null) {
                            try {
                                longitude = lonElement.getAsDouble();
                            } catch (Exception e) {
                                AppLogger.getInstance().logException(e);
                            }
                        }
                        // A missing or unreadable pair gives a point at 0, 0 rather than no
                        // location.
                        location = new LocationPoint(latitude, longitude);
                    }

                    if (stringType.equals("point")) {
                        if (pointElement != null) point = pointElement.getAsString();
                    }

                    // Street results carry no coordinates
                    if (addressType == Address.AddressType.STREET) location = null;

                    // Every entry is added, UNKNOWN ones included, so the result has one address
                    // per array element up to any failure.
                    HouseAddress newAddress = new HouseAddress(street, house, city, point, location, addressType, SearchProvider.SearchSource.TAXI_MASTER);
                    addresses.add(newAddress);
                }
            } catch (Exception e) {
                AppLogger.getInstance().logException(e);
            }
        }
        return addresses;
    }
}
