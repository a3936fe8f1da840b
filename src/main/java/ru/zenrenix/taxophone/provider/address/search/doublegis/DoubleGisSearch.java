/*
 * Sends one forward-geocoding request through DoubleGisClient with the caller's expression, r,
 * region, API key, project and radius, then hands the JSON body to a DoubleGisParser with a null
 * query. A missing body or failed status is logged and becomes null, which the parser turns into
 * an empty list.
 */
package ru.zenrenix.taxophone.provider.address.search.doublegis;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.double_gis.DoubleGisClient;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class DoubleGisSearch {
    private static DoubleGisParser parser = new DoubleGisParser();

    public static ArrayList<Address> searchDoubleGis(String searchExpression, double r, String regionId, String apiKey, String projectId, String radius) {
        JsonObject response = fetchDoubleGis(searchExpression, r, regionId, apiKey, projectId, radius);
        // The null query means these addresses carry no endpoint tag, unlike the ones from
        // DoubleGisBranchSearch.
        ArrayList<Address> addresses = parser.parseResults(response, null);
        return addresses;
    }

    private static JsonObject fetchDoubleGis(String searchExpression, double r, String regionId, String apiKey, String projectId, String radius) {
        Response<JsonObject> response = DoubleGisClient.getInstance().forwardGeocode(searchExpression, r, regionId, apiKey, projectId, radius);
        // An unsuccessful status is logged with the same message as a missing body.
        if (response == null || response.body() == null || !response.isSuccessful()) {
            AppLogger.getInstance().logTaggedMessage(DoubleGisSearch.class, "double gis api", "response или response.body null");
            return null;
        }
        JsonObject responseBody = response.body();
        return responseBody;
    }

}
