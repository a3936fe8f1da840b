/*
 * Creates, links and deletes a gpay transaction through PaymentClient, using only static methods.
 * createGpayRequest gathers cost, program key, login, client name, session description, zone,
 * build flavor and order id into a PaymentMethod. requestPayment sends that request and turns the
 * reply into a PaymentResult. The two PaymentToken factories read the transaction held in session
 * state; updateOrderPayment uses the token to attach the payment to an order, and
 * deleteOrderPayment uses it to remove the payment. Bad input raises IllegalArgumentException
 * before any call, and a failed or unreadable reply raises IOException.
 */
package ru.zenrenix.taxophone.provider.payment.remote;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentClient;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.payment.model.PaymentMethod;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResponse;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResult;
import ru.zenrenix.taxophone.provider.payment.model.PaymentToken;

public class OrderPaymentService {

    /**
     * For order 42 this builds {"data":{"type":"order_payments","attributes":{"order_id":"42"}}},
     * with the id sent as a string. Zero or negative ids, such as the -1 from
     * createDefaultPaymentInfo, are rejected before any JSON is built.
     */
    private static JsonObject buildOrderPaymentsJson(long orderId) throws IllegalArgumentException {

        if (orderId <= 0)
            throw new IllegalArgumentException("order id incorrect");

        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("order_id", Long.toString(orderId));
        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);
        body.add("data", data);

        return body;
    }

    /**
     * A null request, or a missing field caught by buildPaymentRequestBody, raises
     * IllegalArgumentException before the network call. A PaymentResult is returned only when the
     * reply is successful, has a body and its "data" object parses.
     */
    public static PaymentResult requestPayment(PaymentMethod request) throws IOException, IllegalArgumentException {

        if (request == null) {
            throw new IllegalArgumentException("request params error");
        }

        final Response<JsonObject> response = PaymentClient.getInstance().createGpayTransaction(
                request.getOwnerId(),
                buildPaymentRequestBody(request)
        );

        if (response != null && response.isSuccessful()) {

            final JsonObject body = response.body();
            if (body != null) {

                try {

                    // Besides the transient and static fields that Gson skips by default, final
                    // fields are excluded too.
                    final Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL)
                            .create();
                    // A missing "data" key gives null and then a NullPointerException; a
                    // non-object value gives IllegalStateException. Both are logged and end in the
                    // IOException below.
                    final JsonObject data = body.get("data").getAsJsonObject();
                    final PaymentResponse paymentResponse = gson.fromJson(data, new TypeToken<PaymentResponse>(){}.getType());
                    return new PaymentResult(paymentResponse);

                } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException("payment_aggregator response error");
    }

    /**
     * Attaches the payment to the order named in the token. Any reply other than a successful 204
     * raises IOException. The token's order id must be positive, or buildOrderPaymentsJson throws
     * before the call is made.
     */
    public static boolean updateOrderPayment(PaymentToken request) throws IOException, IllegalArgumentException {

        if (request == null) {
            throw new IllegalArgumentException("request params error");
        }

        final Response<JsonObject> response = PaymentClient.getInstance().updateGpayTransaction(
                request.getOwnerId(),
                request.getPaymentId(),
                buildOrderPaymentsJson(request.getOrderId())
        );

        // NO CONTENT - Successful
        if (response == null
                || !response.isSuccessful()
                || response.raw().code() != 204) {
            throw new IOException("payment_aggregator response error");
        }

        // Retrofit gives a null body for a 204 reply, so this returns true whenever the check
        // above passes.
        return response.body() == null;
    }

    /**
     * Removes the payment using only the owner and payment id. The token's order id is not sent,
     * so the -1 from createDefaultPaymentInfo is accepted here.
     */
    public static boolean deleteOrderPayment(PaymentToken request) throws IOException, IllegalArgumentException {

        if (request == null) {
            throw new IllegalArgumentException("request params error");
        }

        final Response<JsonObject> response = PaymentClient.getInstance().deleteGpayTransaction(
                request.getOwnerId(),
                request.getPaymentId()
        );

        // NO CONTENT - Successful
        if (response == null
                || !response.isSuccessful()
                || response.raw().code() != 204) {
            throw new IOException("payment_aggregator response error");
        }

        return response.body() == null;
    }

    /**
     * Requires a non-empty taxi id, pay token and payment system, checked in that order, so the
     * first empty one names the error. Phone, email and currency are copied as given.
     */
    private static JsonObject buildPaymentRequestBody(PaymentMethod request) throws IllegalArgumentException {

        if (TextUtils.isEmpty(request.getTaxiId()))
            throw new IllegalArgumentException("empty vtm key");

        if (TextUtils.isEmpty(request.getPayToken()))
            throw new IllegalArgumentException("empty pay token");

        if (TextUtils.isEmpty(request.getPaymentSystem()))
            throw new IllegalArgumentException("empty payment system");

        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("owner_type", "client");
        attributes.addProperty("taxi_id", request.getTaxiId());
        attributes.addProperty("phone", request.getPhone());
        attributes.addProperty("email", request.getEmail());
        attributes.addProperty("payment_systems", request.getPaymentSystem());
        attributes.addProperty("pay_token", request.getPayToken());
        attributes.addProperty("amount", String.valueOf(request.getAmount()));
        attributes.addProperty("currency", request.getCurrency());

        // When there is no order id, order_id is left out of the body entirely.
        if (request.getOrderId() != null) {
            attributes.addProperty("order_id", String.valueOf(request.getOrderId()));
        }

        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);
        body.add("data", data);

        return body;
    }

    /**
     * The argument order must match the PaymentMethod constructor. The zone is upper-cased before
     * it is passed, and the order id is 0 when no order exists.
     */
    public static PaymentMethod createGpayRequest() {

        return new PaymentMethod(
                getPreliminaryCost(),
                VirtualServicesManager.getInstance().getSelectedProgramKey(),
                AuthManager.getInstance().getLogin(),
                ClientRepository.getInstance().getSelectedClientName(),
                SessionManager.getInstance().getState().getDescription(),
                "gpay",
                SessionManager.getInstance().getZone().toUpperCase(),
                AppDataProvider.getInstance().getBuildFlavor(),
                getCurrentOrderId()
        );
    }

    /**
     * Needs both a current order and a stored transaction and returns null if either is missing,
     * so callers must check the result before calling updateOrderPayment.
     */
    public static PaymentToken createOrderPaymentInfo() {

        Order order = OrderManager.getInstance().getOrder();
        if (order == null)
            return null;

        PaymentResult paymentResult = SessionManager.getInstance().getState().getTransaction();
        if (paymentResult == null)
            return null;

        return new PaymentToken(
                order.getId(),
                paymentResult.getPaymentId(),
                AppDataProvider.getInstance().getBuildFlavor()
        );
    }

    /**
     * Like createOrderPaymentInfo but without an order, so the order id is -1.
     */
    public static PaymentToken createDefaultPaymentInfo() {

        PaymentResult paymentResult = SessionManager.getInstance().getState().getTransaction();
        if (paymentResult == null)
            return null;

        return new PaymentToken(
                -1,
                paymentResult.getPaymentId(),
                AppDataProvider.getInstance().getBuildFlavor()
        );
    }

    private static long getCurrentOrderId() {

        Order order = OrderManager.getInstance().getOrder();
        if (order == null)
            return 0;

        return order.getId();
    }

    /**
     * Returns 0 when no crew type is selected. Otherwise it returns the preliminary cost for that
     * crew type, falling back to the crew's minimum cost when that cost is 0; for example, cost 0
     * with minimum 150 gives 150.
     */
    private static double getPreliminaryCost() {

        CrewType crewType = SelectionManager.getInstance().getSelected();
        if (crewType == null)
        {
            return 0;
        }

        OrderPreliminaryInfo.Cost preCost = OrderManager.getInstance().getPreliminaryInfo().getCostForCrewType(crewType);
        if (preCost.getCost() != 0)
        {
            return preCost.getCost();
        }

        return crewType.getMinCost();
    }
}
