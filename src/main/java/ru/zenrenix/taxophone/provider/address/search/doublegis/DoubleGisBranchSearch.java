/*
 * Runs three 2GIS requests through DoubleGisClient with the same search expression, region,
 * project and radius: geo objects, company branches and transport stations. It merges what the
 * shared parser makes of each reply into one list, always in that fixed order. fetchByType maps a
 * type string to the matching client call and returns null on any missing or failed response. The
 * parser turns a null reply into an empty list, so one failed request drops only its own results
 * and the other two still come through.
 */
package ru.zenrenix.taxophone.provider.address.search.doublegis;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.double_gis.DoubleGisClient;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class DoubleGisBranchSearch {
    /**
     * DoubleGisParser has no fields, so one instance built once in the static block serves every
     * call.
     */
    private static DoubleGisParser parser = null;
    static {
        parser = new DoubleGisParser();
    }

    /**
     * Only the three type strings below select a request; any other string leaves the response
     * null, which is logged and returned as null.
     */
    private static JsonObject fetchByType(String type, String searchExpression, String regionId, String projectId, String radius) {
        Response<JsonObject> response = null;
        DoubleGisClient client = DoubleGisClient.getInstance();
        switch (type) {
            case "geo/search":
                response = client.reverseGeocodeGeoSearch(searchExpression, regionId, projectId, radius);
                break;
            case "catalog/branch/search":
                response = client.reverseGeocodeCompanySearch(searchExpression, regionId, projectId, radius);
                break;
            case "transport/station/search":
                response = client.reverseGeocodeStationsSearch(searchExpression, regionId, projectId, radius);
                break;
        }
        // An unsuccessful status is logged with the same message as a missing body, and both yield
        // null.
        if (response == null || response.body() == null || !response.isSuccessful()) {
            AppLogger.getInstance().logTaggedMessage(DoubleGisBranchSearch.class, "double gis api", "response или response.body null");
            return null;
        }
        JsonObject responseBody = response.body();
        return responseBody;
    }

    /**
     * Each type string is also passed to the parser as the query, so every returned address
     * carries the endpoint it came from; the result is never null, only possibly empty.
     */
    public static ArrayList<Address> searchAll(String searchExpression, String regionId, String projectId, String radius) {
        ArrayList<Address> addresses = new ArrayList<>();
        JsonObject geoResponse = fetchByType("geo/search", searchExpression, regionId, projectId, radius);
        addresses.addAll(parser.parseResults(geoResponse, "geo/search"));
        JsonObject companyResponse = fetchByType("catalog/branch/search", searchExpression, regionId, projectId, radius);
        addresses.addAll(parser.parseResults(companyResponse, "catalog/branch/search"));
        JsonObject stationsResponse = fetchByType("transport/station/search", searchExpression, regionId, projectId, radius);
        addresses.addAll(parser.parseResults(stationsResponse, "transport/station/search"));
        return addresses;
    }

}
