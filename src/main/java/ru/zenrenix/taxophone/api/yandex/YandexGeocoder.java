/*
 * Runs blocking forward and reverse geocoding requests through one lazily built Retrofit service
 * held in a singleton. The endpoint URL is read once from a string resource when the class loads,
 * and it serves as both the Retrofit base URL and the per-call URL. Each request takes its
 * language from the system locale and its key from the driver session. Each one logs the request
 * and response, and returns null rather than throwing.
 */
package ru.zenrenix.taxophone.api.yandex;

import okhttp3.OkHttpClient;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.address3.DriverSession;
import ru.zenrenix.taxophone.provider.geocoder.yandex.YandexLocale;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class YandexGeocoder {
    private static YandexGeocoder instance;
    private YandexApiService apiService;
    /**
     * This is set in the static block, so the application instance must already exist the first
     * time this class is touched.
     */
    private final static String geocodeUrl;

    static {
        geocodeUrl = TaxophoneApplication.getInstance().getString(R.string.geocode_maps_yandex_url);
    }

    public static YandexGeocoder getInstance() {
        if (instance == null) {
            instance = new YandexGeocoder();
            // initRetrofit runs before the instance is returned, so apiService is normally set;
            // the null checks in the geocode methods cover the case where it is not.
            instance.initRetrofit();
        }
        return instance;
    }

    private void initRetrofit() {
        // Connection attempts time out after 5000 ms, and OkHttp may retry after a connection
        // failure.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
        apiService = new Retrofit.Builder()
                .baseUrl(geocodeUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(YandexApiService.class);
    }

    public Response<JsonObject> forwardGeocode(String address) {
        if (apiService == null) {
            return null;
        }

        Call<JsonObject> call = apiService.forwardGeocodeWithYandex(
                geocodeUrl,
                address,
                "json",
                YandexLocale.toYandexLocale(LocaleManager.getInstance().getSystemLocale()),
                DriverSession.getInstance().getGeocoderApiKey()
        );

        AppLogger.getInstance().logRequest(call.request(), "yandex api");

        try {
            // execute is synchronous and blocks the calling thread until a response or an error
            // arrives.
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "yandex api");
            return response;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> reverseGeocode(String latLng, String ll, String bySpnThisDelta) {
        if (apiService == null) {
            return null;
        }

        // bySpnThisDelta is sent as spn, and rspn is fixed to "1".
        Call<JsonObject> call = apiService.reverseGeocodeWithYandex(
                geocodeUrl,
                latLng,
                ll,
                bySpnThisDelta,
                "1",
                "json",
                YandexLocale.toYandexLocale(LocaleManager.getInstance().getSystemLocale()),
                DriverSession.getInstance().getGeocoderApiKey()
        );

        AppLogger.getInstance().logRequest(call.request(), "yandex api");

        try {
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "yandex api");
            return response;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }
}
