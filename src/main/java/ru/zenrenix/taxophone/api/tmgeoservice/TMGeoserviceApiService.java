/*
 * Declares the geoservice's HTTP calls for Retrofit. Each method maps to a GET path relative to
 * the client's base URL, and each parameter becomes a query value under the name given in @Query.
 * The JSON body comes back as a raw JsonObject for the caller to parse.
 */
package ru.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TMGeoserviceApiService {
    /**
     * Timezone lookup for one point; latitude and longitude are sent as decimal values of lat and
     * lon.
     */
    @GET("timezone_by_coord")
    Call<JsonObject> getTimezoneByCoords(@Query("lat") double latitude,
                                         @Query("lon") double longitude);

    /**
     * Takes coordinates and asks for the nearest address within radius meters of that point, the
     * opposite direction to the text search below.
     */
    @GET("search_nearest_address")
    Call<JsonObject> forwardGeocodeWithTMGeoservice(@Query("lat") double latitude,
                                                    @Query("lon") double longitude,
                                                    @Query("radius") int searchRadiusInMeters);

    /**
     * Text search for addresses. The four booleans choose which kinds of object are searched,
     * max_addresses_count caps the result list, and the hint_* values give a point and radius to
     * bias the search. Retrofit leaves a null String parameter out of the URL.
     */
    @GET("search_addresses_by_text")
    Call<JsonObject> reverseGeocodeWithTMGeoservice(@Query("text") String query,
                                                    @Query("city") String baseCity,
                                                    @Query("priority_cities") String priorityCities,
                                                    @Query("search_streets") boolean searchInStreets,
                                                    @Query("search_houses") boolean searchInHouses,
                                                    @Query("search_points") boolean searchInPoints,
                                                    @Query("search_cities") boolean searchInCities,
                                                    @Query("max_addresses_count") int foundItemsLimit,
                                                    @Query("hint_lat") double autoDetectedLatitude,
                                                    @Query("hint_lon") double autoDetectedLongitude,
                                                    @Query("hint_radius") double autoDetectedRadiusInMeters,
                                                    @Query("exact_house") boolean expertMode,
                                                    @Query("search_method") String searchMethod);
}
