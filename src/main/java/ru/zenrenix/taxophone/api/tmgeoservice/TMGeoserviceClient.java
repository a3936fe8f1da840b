/*
 * A lazily created singleton wraps the Retrofit service. Its OkHttp client stamps every request
 * with the selected program key and fixed client headers, and Retrofit is pointed at a base URL
 * taken from string resources. Each public method runs one call synchronously, logs the response
 * or exception through AppLogger, and returns null when an I/O or runtime error stops the call.
 * Callers must null-check the result and should expect the calling thread to block.
 */
package ru.zenrenix.taxophone.api.tmgeoservice;

import android.content.res.Resources;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.LoggingInterceptor;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;

/**
 * Клиент Geocoder API TMGeoservice
 */
public class TMGeoserviceClient {

    private static TMGeoserviceClient instance;

    /**
     * Double-checked creation: the outer test skips the lock once the client exists, and the inner
     * test under the class lock stops two threads that both saw null from each building one.
     */
    public static TMGeoserviceClient getInstance() {
        if (instance == null) {
            synchronized (TMGeoserviceClient.class) {
                if (instance == null) {
                    instance = new TMGeoserviceClient();
                }
            }
        }

        return instance;
    }

    /**
     * Retrofit-generated implementation, set once in the constructor and used by every request
     * method.
     */
    private TMGeoserviceApiService apiService;

    private TMGeoserviceClient() {
        OkHttpClient httpClient = createHttpClient();

        // Retrofit's base URL must end in "/" or build() throws, so the resource value needs a
        // trailing slash for relative paths such as timezone_by_coord to resolve.
        String tmGeoserviceUrl = TaxophoneApplication.getContext().getResources().getString(R.string.tm_geoservice_url);

        // The Gson converter turns each response body into the JsonObject return type declared by
        // the service.
        Retrofit retrofitClient = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(tmGeoserviceUrl)
                .build();

        apiService = retrofitClient.create(TMGeoserviceApiService.class);
    }

    /**
     * The key is read when each request is sent, not when the client is built, so a change of
     * selected program applies to the next request. null becomes an empty string because header()
     * rejects a null value.
     */
    private static okhttp3.Response addTmHeaders(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        String programKey = VirtualServicesManager.getInstance().getSelectedProgramKey();
        if (programKey == null) {
            programKey = "";
        }

        // header() replaces any value already present under the same name rather than adding a
        // second one.
        Request requestWithEndpoint = originalRequest.newBuilder()
                .header("X-TM-Key", programKey)
                .header("X-Client-Type", "txp")
                .header("Content-Type", "application/json")
                .build();

        return chain.proceed(requestWithEndpoint);
    }

    private OkHttpClient createHttpClient() {
        Resources res = TaxophoneApplication.getContext().getResources();
        final OkHttpClient client;

        // One millisecond value from integer resources limits the connect, read and write phases
        // separately. For example, 10000 allows up to 10 s for each phase.
        long timeout = res.getInteger(R.integer.check_connection_timeout);
        LoggingInterceptor loggingInterceptor = new LoggingInterceptor("geocoder_api");
        // The header interceptor is the only one added. retryOnConnectionFailure lets OkHttp retry
        // some failed connections on its own before an IOException reaches the catch below.
        client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(TMGeoserviceClient::addTmHeaders)
                .build();
        return client;
    }

    /**
     * execute() blocks until the call ends. A non-2xx reply still comes back as a Response, so
     * callers must check isSuccessful(); null only means no response was obtained.
     */
    public Response<JsonObject> fetchTimezoneByCoords(double latitude, double longitude) {
        // A fresh Call is made on each invocation because a Retrofit Call can be executed only
        // once.
        Call<JsonObject> call = apiService.getTimezoneByCoords(latitude, longitude);

        try {
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "geocoder_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Same pattern as the timezone lookup; the radius is passed to the server unchanged.
     */
    public Response<JsonObject> forwardGeocode(double latitude, double longitude, int searchRadiusInMeters) {
        Call<JsonObject> call = apiService.forwardGeocodeWithTMGeoservice(latitude, longitude, searchRadiusInMeters);

        try {
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "geocoder_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Passes every argument straight through, in the same order, to the text-search endpoint.
     */
    public Response<JsonObject> reverseGeocode(String query, String baseCity, String priorityCities, boolean searchInStreets, boolean searchInHouses, boolean searchInPoints, boolean searchInCities, int foundItemsLimit, double autoDetectedLatitude, double autoDetectedLongitude, double autoDetectedRadiusInMeters, boolean expertMode, String searchMethod) {
        Call<JsonObject> call = apiService.reverseGeocodeWithTMGeoservice(query, baseCity, priorityCities, searchInStreets, searchInHouses, searchInPoints, searchInCities, foundItemsLimit, autoDetectedLatitude, autoDetectedLongitude, autoDetectedRadiusInMeters, expertMode, searchMethod);

        try {
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "geocoder_api");
            return response;
        } catch (IOException | RuntimeException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }
}
