/*
 * Retrofit declarations for four GET searches on the catalog API, each returning the raw JSON
 * reply as a Gson JsonObject and each carrying the API key as the key query parameter. Three send
 * search text as q within a region, while the last searches around a point instead.
 */
package ru.zenrenix.taxophone.api.double_gis;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DoubleGisApiService {
    /**
     * Unlike the other searches, this one sends no fields or format parameter.
     */
    @GET("transport/station/search")
    Call<JsonObject> reverseGeocodeWithDoubleGisStationsSearch(
            @Query("q") String point,
            @Query("region_id") String regionId,
            @Query("page") String page,
            @Query("page_size") String pageSize,
            @Query("key") String key);

    @GET("geo/search")
    Call<JsonObject> reverseGeocodeWithDoubleGisGeoSearch(
            @Query("q") String point,
            @Query("region_id") String regionId,
            @Query("fields") String fields,
            @Query("page") String page,
            @Query("page_size") String pageSize,
            @Query("format") String format,
            @Query("key") String key);

    @GET("catalog/branch/search")
    Call<JsonObject> reverseGeocodeWithDoubleGisCompanySearch(
            @Query("q") String point,
            @Query("region_id") String regionId,
            @Query("fields") String fields,
            @Query("page") String page,
            @Query("page_size") String pageSize,
            @Query("key") String key);

    /**
     * Shares the geo/search path with the method above but sends point, radius and type in place
     * of q and region_id; radius is a primitive double, so it is always sent.
     */
    @GET("geo/search")
    Call<JsonObject> forwardGeocodeWithDoubleGisGeoSearch(
            @Query("point") String point,
            @Query("radius") double radius,
            @Query("fields") String fields,
            @Query("type") String type,
            @Query("page") String page,
            @Query("page_size") String pageSize,
            @Query("format") String format,
            @Query("key") String key);
}
