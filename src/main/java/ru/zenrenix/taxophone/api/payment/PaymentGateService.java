/*
 * Package-private Retrofit declarations of the payment gateway endpoints that PaymentClient calls;
 * every method returns the raw JSON reply as a Gson JsonObject. Paths are relative and resolve
 * against the base URL set by the client. All but the two authorization calls send X-Access-Token,
 * and eight of the thirteen also send X-App-Type.
 */
package ru.zenrenix.taxophone.api.payment;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface PaymentGateService {

    /**
     * The two authorization calls declare no headers; only the body and, for the finish step, the
     * path identify the request.
     */
    @POST("authorization")
    Call<JsonObject> startAuthorizeCard(
            @Body JsonObject body);

    @POST("authorization/{authorization_id}/finish/code")
    Call<JsonObject> finishAuthorizeCard(
            @Path("authorization_id") String authorizationId,
            @Body JsonObject body);

    @DELETE("cards/{card_id}")
    Call<JsonObject> deleteCard(
            @Header("X-Access-Token") String accessToken,
            @Path("card_id") String cardId);

    /**
     * The card id in the path selects the card; the check variant below posts to the same path
     * with /check appended and takes the same headers.
     */
    @POST("cards/{card_id}/payments/order")
    Call<JsonObject>  payForOrder(
            @Path("card_id") String cardId,
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String app,
            @Body JsonObject body);

    @POST("cards/{card_id}/payments/order/check")
    Call<JsonObject> orderCreationVerification(
        @Path("card_id") String cardId,
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String app,
            @Body JsonObject body);


    /**
     * Here the query parameter order_id, not a path segment, identifies the payment.
     */
    @GET("payments/order")
    Call<JsonObject> getPaymentByOrder(
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String app,
            @Query("order_id") String orderId);

    @GET("cards")
    Call<JsonObject> getCards(
            @Header("X-Access-Token") String accessToken,
            @Query("taxi_id") String taxiId,
            @Query("phone") String phone);

    /**
     * Same payments/order prefix as the lookup above, but the id is a path segment.
     */
    @GET("payments/order/{payment_id}")
    Call<JsonObject> getPayment(
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String app,
            @Path("payment_id") String paymentId);

    @POST("payments/order/{payment_id}/confirm")
    Call<JsonObject> confirmPayment(
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String app,
            @Path("payment_id") String paymentId,
            @Body JsonObject body);

    /**
     * Sends no app type header; type and taxi_id travel as query parameters.
     */
    @GET("settings/agreement")
    Call<JsonObject> getAgreement(
            @Header("X-Access-Token") String accessToken,
            @Query("type") String type,
            @Query("taxi_id") String taxiId);

    @POST("payment_aggregator")
    Call<JsonObject> createGpayTransaction(
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String app,
            @Body JsonObject body);

    /**
     * PATCH updates the payment_aggregator resource, while the delete below targets
     * payments/{payment_id}.
     */
    @PATCH("payment_aggregator/{payment_id}")
    Call<JsonObject> updateGpayTransaction(
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String app,
            @Path("payment_id") String paymentId,
            @Body JsonObject body);

    @DELETE("payments/{payment_id}")
    Call<JsonObject> deleteGpayTransaction(
            @Header("X-Access-Token") String accessToken,
            @Header("X-App-Type") String app,
            @Path("payment_id") String paymentId);
}
