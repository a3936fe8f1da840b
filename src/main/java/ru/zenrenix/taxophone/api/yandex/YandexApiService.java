/*
 * Declares two Retrofit GET calls whose full URL is passed with each call. Every other argument is
 * sent as a named query parameter, and the reply body is parsed into a Gson JsonObject.
 */
package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface YandexApiService {
    @GET
    Call<JsonObject> forwardGeocodeWithYandex(
            @Url String url,
            @Query("geocode") String address,
            @Query("format") String format,
            @Query("lang") String lang,
            @Query("apikey") String apiKey
    );

    /**
     * The reverse lookup sends the coordinate string as geocode and adds the ll, spn and rspn
     * parameters.
     */
    @GET
    Call<JsonObject> reverseGeocodeWithYandex(
            @Url String url,
            @Query("geocode") String latLng,
            @Query("ll") String ll,
            @Query("spn") String spn,
            @Query("rspn") String rspn,
            @Query("format") String format,
            @Query("lang") String lang,
            @Query("apikey") String apiKey
    );
}
