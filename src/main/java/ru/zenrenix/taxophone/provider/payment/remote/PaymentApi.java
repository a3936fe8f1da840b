/*
 * Talks to the payment backend through PaymentClient to create card and Google Pay payments for
 * the current order, confirm one with a code, fetch one by order, and poll until it leaves the
 * pending state. Each call sends the build flavor and converts a successful JSON body into a
 * CardPayment through PaymentResponseDeserializer. An unsuccessful or null response, or a logged
 * parse error, ends in an IOException. processPayment chains these steps: it records or drops the
 * payment id in PaymentSelection, waits three seconds, then polls. The calls block on the network
 * and, while polling, on Thread.sleep.
 */
package ru.zenrenix.taxophone.provider.payment.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentClient;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.payment.flow.balance.PaymentSelection;
import ru.zenrenix.taxophone.provider.payment.flow.balance.PaymentSettings;
import ru.zenrenix.taxophone.provider.payment.model.CardPayment;

public class PaymentApi {

    /**
     * Returns 0 when no order is current, so cached ids are then stored and removed under order 0.
     */
    private static long getCurrentOrderId() {
        Order order = OrderManager.getInstance().getOrder();
        return order != null ? order.getId() : 0L;
    }

    /**
     * Produces {"data":{"type":"order_payments","attributes":{...}}}. amount is the double as text
     * (350.0 gives "350.0"), description is always empty, and account_id is the order manager's
     * crew name. With no current order, Gson stores order_id as JSON null.
     */
    private static JsonObject buildPaymentRequest(double orderPrice) {
        Order order = OrderManager.getInstance().getOrder();
        String accountId;
        JsonObject jsonBody = new JsonObject();
        JsonObject jsonDataNode = new JsonObject();
        JsonObject jsonAttributesNode = new JsonObject();

        String orderId = order != null ? String.valueOf(order.getId()) : null;
        accountId = OrderManager.getInstance().getCrewName();

        jsonAttributesNode.addProperty("amount", Double.toString(orderPrice));
        jsonAttributesNode.addProperty("currency", PaymentSettings.getPaymentCurrency());
        jsonAttributesNode.addProperty("description", "");
        jsonAttributesNode.addProperty("order_id", orderId);
        jsonAttributesNode.addProperty("account_id", accountId);

        jsonDataNode.addProperty("type", "order_payments");
        jsonDataNode.add("attributes", jsonAttributesNode);

        jsonBody.add("data", jsonDataNode);
        return jsonBody;
    }

    /**
     * The first map stores or removes the cached id. delay then waits 3000 ms on RxJava's
     * computation scheduler by default, so the polling map, which sleeps between requests, runs on
     * that scheduler's thread.
     */
    public static Single<CardPayment> processPayment(CardPayment transaction) {
        return Single.just(transaction).map(PaymentApi::handlePaymentResult).delay(3000L, TimeUnit.MILLISECONDS)
                .map(PaymentApi::refetchTransaction);
    }

    /**
     * Builds a new Gson on each call, with the registered adapter reading CardPayment from the
     * response layout; parse failures surface as the declared exceptions.
     */
    private static CardPayment toTransaction(JsonObject jsonObject) throws JsonParseException, IllegalStateException {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CardPayment.class, new PaymentResponseDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
        return gson.fromJson(jsonObject, CardPayment.class);
    }

    // Re-requests the payment every 10 seconds while it is pending
    public static CardPayment pollTransaction(String paymentId) throws IOException {
        // The first request uses the argument; later rounds use the payment id taken from the
        // parsed response.
        String flavor = AppDataProvider.getInstance().getBuildFlavor();
        Response<JsonObject> response = PaymentClient.getInstance().getPayment(flavor, paymentId);

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();

            try {
                CardPayment transaction = toTransaction(jsonObject);

                // Each pending response sleeps and then recurses once more, and the rounds
                // continue for as long as the status stays pending.
                if (transaction.isPending()) {
                    Thread.sleep(10000);
                    return pollTransaction(transaction.getPaymentId());
                }

                else if (transaction.isFailed()) {
                    // This IOException is not among the caught types, so it leaves the method
                    // directly without logging.
                    throw new IOException();
                }

                return transaction;
            } catch (JsonParseException | IllegalStateException | InterruptedException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Sends the same body as createGooglePayment, but through payForOrder with the given token.
     */
    public static CardPayment createPayment(String token, double orderPrice) throws IOException {
        String flavor = AppDataProvider.getInstance().getBuildFlavor();
        JsonObject paymentRequest = buildPaymentRequest(orderPrice);
        Response<JsonObject> response = PaymentClient.getInstance().payForOrder(token, flavor, paymentRequest);

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();

            try {
                CardPayment transaction = toTransaction(jsonObject);
                return transaction;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Sends {"meta":{"confirm_code":...}} for the given transaction id.
     */
    public static CardPayment confirmPayment(String transactionId, String confirmCode) throws IOException {
        String flavor = AppDataProvider.getInstance().getBuildFlavor();
        JsonObject confirmationRequest = buildConfirmBody(confirmCode);
        Response<JsonObject> response = PaymentClient.getInstance().confirmPayment(flavor, transactionId, confirmationRequest);

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();

            try {
                CardPayment transaction = toTransaction(jsonObject);

                return transaction;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * order must be non-null; its id is sent as text.
     */
    public static CardPayment fetchTransactionByOrder(Order order) throws IOException {
        String flavor = AppDataProvider.getInstance().getBuildFlavor();
        String orderId = String.valueOf(order.getId());
        Response<JsonObject> response = PaymentClient.getInstance().getPaymentByOrder(flavor, orderId);

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();

            try {
                CardPayment transaction = toTransaction(jsonObject);

                return transaction;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    private static JsonObject buildConfirmBody(String confirmCode) {
        JsonObject confirmationRequest = new JsonObject();
        JsonObject metaNode = new JsonObject();
        metaNode.addProperty("confirm_code", confirmCode);
        confirmationRequest.add("meta", metaNode);
        return confirmationRequest;
    }

    /**
     * Sends the buildPaymentRequest body through orderCreationVerification instead of payForOrder.
     */
    public static CardPayment createGooglePayment(String token, double amount) throws IOException {
        String flavor = AppDataProvider.getInstance().getBuildFlavor();
        JsonObject googlePaymentRequest = buildPaymentRequest(amount);
        Response<JsonObject> response = PaymentClient.getInstance().orderCreationVerification(token, flavor, googlePaymentRequest);

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();

            try {
                CardPayment transaction = toTransaction(jsonObject);
                return transaction;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Polls with the id of the transaction that entered the Rx chain.
     */
    private static CardPayment refetchTransaction(CardPayment transaction) throws Exception {
        return pollTransaction(transaction.getPaymentId());
    }

    /**
     * A non-failed result stores its payment id under the current order in PaymentSelection, and a
     * failed one removes any stored id. The transaction itself passes through unchanged.
     */
    private static CardPayment handlePaymentResult(CardPayment transaction) throws Exception {
        if (!transaction.isFailed()) {
            PaymentSelection.setCachedPaymentId(getCurrentOrderId(), transaction.getPaymentId());
        } else {
            PaymentSelection.removeCachedPaymentId(getCurrentOrderId());
        }
        return transaction;
    }
}
