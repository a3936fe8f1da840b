/*
 * Synchronous client for the catalog search endpoints declared in DoubleGisApiService. getInstance
 * creates the single instance and builds its Retrofit service on first use. Each search method
 * then fills in the fixed query parameters, logs the request, runs it on the calling thread, logs
 * the response and returns it. If any exception is thrown, it logs the exception and returns null.
 */
package ru.zenrenix.taxophone.api.double_gis;

import okhttp3.OkHttpClient;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.provider.log.AppLogger;

public class DoubleGisClient {

    private DoubleGisApiService service;
    private static DoubleGisClient instance;

    public static DoubleGisClient getInstance() {
        if (instance == null) {
            instance = new DoubleGisClient();
            // initRetrofit must run before any search method, because service stays null until it
            // does.
            instance.initRetrofit();
        }
        return instance;
    }

    private void initRetrofit() {
        // Only the connect timeout is set, to 5 seconds; read and write timeouts keep OkHttp's
        // defaults.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // The base URL ends with a slash, so relative paths such as geo/search resolve under
        // /2.0/.
        service = new Retrofit.Builder()
                .baseUrl("https://catalog.api.2gis.ru/2.0/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(DoubleGisApiService.class);
    }

    public Response<JsonObject> reverseGeocodeGeoSearch(String point, String regionId, String pageSize, String key) {
        String fields = "items.address,items.adm_div,items.geometry.selection";
        // The page is fixed at "1", so at most pageSize results from the first page are ever
        // fetched.
        Call<JsonObject> call = service.reverseGeocodeWithDoubleGisGeoSearch(point, regionId, fields, "1", pageSize, "json", key);
        AppLogger.getInstance().logRequest(call.request(), "double gis api");

        try {
            // execute blocks until the reply arrives, so callers must stay off the Android main
            // thread. A non-2xx reply is still returned here with a null body, so callers check
            // isSuccessful as well.
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "double gis api");

            return response;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);

            // Any failure, including a network error, yields null, so every caller must null-check
            // before reading the body.
            return null;
        }
    }

    public Response<JsonObject> reverseGeocodeCompanySearch(String point, String regionId, String pageSize, String key) {
        // Same flow as the geo search, but it requests item points instead of geometry selections.
        String fields = "items.address,items.adm_div,items.point";
        Call<JsonObject> call = service.reverseGeocodeWithDoubleGisCompanySearch(point, regionId, fields, "1", pageSize, key);
        AppLogger.getInstance().logRequest(call.request(), "double gis api");

        try {
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "double gis api");

            return response;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

    public Response<JsonObject> reverseGeocodeStationsSearch(String point, String regionId,
                                                             String pageSize, String key) {
        Call<JsonObject> call = service.reverseGeocodeWithDoubleGisStationsSearch(point, regionId,
                "1", pageSize, key);
        AppLogger.getInstance().logRequest(call.request(), "double gis api");

        try {
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "double gis api");

            return response;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);

            return null;
        }

    }

    /**
     * Here the caller supplies fields and type, unlike the searches above, which fix or omit them.
     */
    public Response<JsonObject> forwardGeocode(String point, double radius, String fields, String type, String pageSize, String key) {
        Call<JsonObject> call = service.forwardGeocodeWithDoubleGisGeoSearch(point, radius, fields, type, "1", pageSize, "json", key);
        AppLogger.getInstance().logRequest(call.request(), "double gis api");

        try {
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "double gis api");

            return response;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);

            return null;
        }
    }

}
