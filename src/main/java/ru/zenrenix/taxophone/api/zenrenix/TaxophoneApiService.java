/*
 * Declares, for Retrofit, the calls the app makes to its taxi backend: phone authorization, server
 * time, crew positions and tracks, address lookup, orders and their history, order bundles, road
 * events, photos and options. Every method returns an unexecuted Call<JsonObject>, so the caller
 * decides whether to run it synchronously or enqueue it, and reads the raw JSON itself. Per-call
 * credentials travel in headers: X-Auth, X-Application-Id, X-TM-Key or X-Group-Key.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths carry no leading slash, so Retrofit resolves them relative to the base URL, which must end
 * in '/'; a leading slash would drop any path segment of the base URL.
 */
public interface TaxophoneApiService {

    /**
     * Retrofit omits a header or query parameter whose argument is null, so passing a null auth
     * sends the request without X-Auth rather than with an empty header.
     */
    @GET("check_auth")
    Call<JsonObject> checkAuth(
            @Header("X-Auth") String auth,
            @Header("X-Application-Id") String applicationId,
            @Query("phone") String phone
    );

    @GET("start_auth")
    Call<JsonObject> startAuth(
            @Query("name") String name,
            @Query("phone") String phone
    );

    /**
     * The boolean query parameter is a primitive and is therefore always sent, as "true" or
     * "false"; verify_disabled is a String instead, so it is left out when null.
     */
    @GET("fast_auth")
    Call<JsonObject> fastAuth(
            @Header("X-Application-Id") String applicationId,
            @Query("name") String name,
            @Query("phone") String phone,
            @Query("verify_disabled") String verifyDisabled,
            @Query("email") String email,
            @Query("use_email_informing") boolean useEmailInforming
    );

    /**
     * The code travels as a plain query parameter, so it appears in the request URL.
     */
    @GET("finish_auth")
    Call<JsonObject> finishAuth(
            @Header("X-Application-Id") String applicationId,
            @Query("phone") String phone,
            @Query("code") String code,
            @Query("email") String email,
            @Query("use_email_informing") boolean useEmailInforming
    );

    @GET("get_server_time")
    Call<JsonObject> getServerTime();

    @GET("get_taxi_info")
    Call<JsonObject> getTaxiInfo(
            @Header("X-TM-Key") String selectedProgramKey
    );

    @GET("get_crew_groups")
    Call<JsonObject> getCrewGroups();

    /**
     * This lookup is keyed by X-Group-Key rather than X-TM-Key.
     */
    @GET("get_group")
    Call<JsonObject> getVtmGroup(
            @Header("X-Group-Key") String currentGroupId
    );

    @GET("get_crews_coords")
    Call<JsonObject> getCrewsCoords(
            @Header("X-Auth") String auth
    );

    /**
     * The Double parameters are boxed, so passing null removes radius, lon or lat from the query;
     * refugee_R maps to radius, refugee_X_lon_metr to lon and refugee_Y_lat_metr to lat. time is
     * passed through as an already formatted String.
     */
    @GET("get_crews_tracks")
    Call<JsonObject> getCrewsTracks(
            @Header("X-TM-Key") String selectedProgramKey,
            @Header("X-Auth") String auth,
            @Query("time") String time,
            @Query("radius") Double refugee_R,
            @Query("lon") Double refugee_X_lon_metr,
            @Query("lat") Double refugee_Y_lat_metr
    );

    @GET("get_news_version")
    Call<JsonObject> getNewsVersion();

    @GET("get_news")
    Call<JsonObject> getNews();

    @GET("get_requirements")
    Call<JsonObject> getRequirements();

    /**
     * All nine values go into the query string of a GET. A null street, house, city or
     * max_addresses_count drops out, while the four booleans are always present.
     * max_addresses_count is a String, so a limit such as 10 must be passed as "10".
     */
    @GET("get_addresses_like")
    Call<JsonObject> reverseGeocodeWithTM(
            @Query("get_streets") boolean getStreets,
            @Query("get_points") boolean getPoints,
            @Query("get_houses") boolean getHouses,
            @Query("street") String street,
            @Query("house") String house,
            @Query("city") String cityName,
            @Query("max_addresses_count") String maxResultsCount,
            @Query("search_in_google") boolean searchInGoogle,
            @Query("search_in_tm") boolean searchInTM);

    /**
     * Takes its parameters as a JSON body instead of a query string, so the caller builds the
     * JsonObject with the fields the server expects.
     */
    @POST("get_addresses_in_radius")
    Call<JsonObject> forwardGeocodeWithTM(
            @Body JsonObject requestData
    );

    @GET("get_client_info")
    Call<JsonObject> getClientInfo(
            @Header("X-Auth") String auth
    );

    @GET("get_order_cancel_reasons")
    Call<JsonObject> getOrderCancelReasons(
            @Header("X-Auth") String auth
    );

    /**
     * client_id is a primitive int and is always sent, as 0 if the caller passes 0.
     */
    @GET("check_code")
    Call<JsonObject> checkPromotionCode(
            @Header("X-Auth") String auth,
            @Header("X-Application-Id") String applicationId,
            @Query("code") String code,
            @Query("client_id") int clientId
    );

    @GET("get_road_event_types")
    Call<JsonObject> getRoadEventTypes(
            @Header("X-Auth") String auth,
            @Header("X-TM-Key") String selectedProgramKey
    );

    @GET("get_road_events")
    Call<JsonObject> getRoadEvents(
            @Header("X-Auth") String auth,
            @Header("X-TM-Key") String selectedProgramKey
    );

    @POST("calc_order_cost")
    Call<JsonObject> calculateOrderCost(
            @Header("X-Auth") String auth,
            @Body JsonObject jsonObject
    );

    @POST("create_order")
    Call<JsonObject> createOrder(
            @Header("X-Auth") String auth,
            @Body JsonObject jsonObject
    );

    @POST("update_order")
    Call<JsonObject> updateOrder(
            @Header("X-Auth") String auth,
            @Body JsonObject jsonObject
    );

    /**
     * order_ids is a single String, so several ids must be joined into one value by the caller;
     * null leaves it out of the query.
     */
    @GET("get_my_orders")
    Call<JsonObject> getExistingOrders(
            @Header("X-Auth") String auth,
            @Query("only_taxophone_orders") boolean onlyTaxophoneOrders,
            @Query("order_ids") String orderIds,
            @Query("vtm_key") String vtmKey
    );

    @POST("set_order_payment_details")
    Call<JsonObject> setOrderPaymentDetails(
            @Header("X-Auth") String auth,
            @Body JsonObject requestData
    );

    @POST("get_optimal_crews")
    Call<JsonObject> getOptimalCrews(
            @Header("X-Auth") String auth,
            @Body JsonObject requestData
    );

    @POST("feed_back")
    Call<JsonObject> sendFeedback(
            @Header("X-Auth") String auth,
            @Body JsonObject jsonObject
    );

    @POST("client_is_coming")
    Call<JsonObject> setClientIsComing(
            @Header("X-Auth") String auth,
            @Body JsonObject jsonObject
    );

    @POST("connect_client_and_driver")
    Call<JsonObject> connectClientAndDriver(
            @Header("X-Auth") String auth,
            @Body JsonObject jsonObject
    );

    /**
     * getCarPhoto and getCrewPhoto share the get_car_photo path and differ only in sending car_id
     * or crew_id. width and height are always sent, so a view measured as 0 yields width=0.
     */
    @GET("get_car_photo")
    Call<JsonObject> getCarPhoto(
            @Header("X-Auth") String auth,
            @Query("car_id") String carId,
            @Query("width") int viewWidth,
            @Query("height") int viewHeight
    );

    @GET("get_car_photo")
    Call<JsonObject> getCrewPhoto(
            @Header("X-Auth") String auth,
            @Query("crew_id") String crewId,
            @Query("width") int viewWidth,
            @Query("height") int viewHeight
    );

    @GET("get_driver_photo")
    Call<JsonObject> getDriverPhoto(
            @Header("X-Auth") String auth,
            @Query("driver_id") String driverId,
            @Query("width") int viewWidth,
            @Query("height") int viewHeight
    );

    /**
     * Parameter order does not matter: Retrofit places each argument by its annotation, so
     * declaring the query id before the headers changes nothing on the wire.
     */
    @GET("get_fact_order_route")
    Call<JsonObject> getFactOrderRoute(
            @Query("order_id") long orderId,
            @Header("X-Auth") String auth,
            @Header("X-TM-Key") String selectedProgramKey
    );

    /**
     * order_id is a String here but a long in getFactOrderRoute; a null crew_track_time leaves
     * that parameter out.
     */
    @GET("get_order_state")
    Call<JsonObject> getOrderState(
            @Header("X-Auth") String auth,
            @Query("order_id") String orderId,
            @Query("need_feed_back") boolean needFeedBack,
            @Query("crew_track_time") String crewTrackTime
    );

    @POST("cancel_order")
    Call<JsonObject> cancelOrder(
            @Header("X-Auth") String auth,
            @Body JsonObject jsonObject
    );

    @POST("delete_order_from_history")
    Call<JsonObject> deleteOrderFromHistory(
            @Header("X-Auth") String auth,
            @Body JsonObject jsonObject
    );

    @GET("get_orders_history")
    Call<JsonObject> getOrdersHistory(
            @Header("X-Auth") String auth,
            @Query("only_taxophone_orders") boolean onlyTaxophoneOrders,
            @Query("vtm_key") String vtmKey,
            @Query("orders_count") int ordersCount
    );

    /**
     * Reading uses get_options while writing posts to options; the two paths differ, so renaming
     * one does not rename the other.
     */
    @GET("get_options")
    Call<JsonObject> getCustomization();

    @POST("options")
    Call<JsonObject> setOptions(
            @Header("X-Application-Id") String applicationId,
            @Body JsonObject requestData
    );

    @GET("get_order_bundle_types")
    Call<JsonObject> getOrderBundleTypes(
            @Header("X-Auth") String auth,
            @Header("X-TM-Key") String selectedProgramKey
    );

    @POST("find_vehicles_for_order_bundle")
    Call<JsonObject> getCarsForOrderBundle(
            @Header("X-Auth") String auth,
            @Header("X-TM-Key") String selectedProgramKey,
            @Body JsonObject requestData
    );

    @GET("get_order_bundles")
    Call<JsonObject> getOrderBundles(
            @Header("X-Auth") String auth,
            @Header("X-TM-Key") String selectedProgramKey
    );

    /**
     * As in getFactOrderRoute, the count is declared ahead of the headers with no effect on the
     * request.
     */
    @GET("get_order_bundles_history")
    Call<JsonObject> getOrderBundlesHistory(
            @Query("order_bundles_count") int bundlesCount,
            @Header("X-Auth") String auth,
            @Header("X-TM-Key") String selectedProgramKey
    );

    @GET("get_orders_by_bundle")
    Call<JsonObject> getOrdersByBundle(
            @Query("order_bundle_id") long orderBundleId,
            @Header("X-Auth") String auth,
            @Header("X-TM-Key") String selectedProgramKey
    );

    /**
     * Only X-Auth is sent here, whereas cancelOrderBundle also sends X-TM-Key.
     */
    @POST("create_order_bundle")
    Call<JsonObject> createOrderBundle(
            @Header("X-Auth") String auth,
            @Body JsonObject requestData
    );

    @POST("cancel_order_bundle")
    Call<JsonObject> cancelOrderBundle(
            @Header("X-Auth") String auth,
            @Header("X-TM-Key") String selectedProgramKey,
            @Body JsonObject requestData
    );

    @POST("create_road_event")
    Call<JsonObject> createRoadEvent(
            @Header("X-Auth") String auth,
            @Header("X-TM-Key") String selectedProgramKey,
            @Body JsonObject requestData
    );

    /**
     * Posts the caller's JsonObject unchanged with only X-Auth; what the body holds is left to the
     * caller.
     */
    @POST("set_crew")
    Call<JsonObject> setCrew(
            @Header("X-Auth") String auth,
            @Body JsonObject requestData
    );
}
