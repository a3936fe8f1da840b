/*
 * Sends a rating with a comment for the current order. buildRatingPayload reads the order and its
 * crew from OrderManager, and rateOrder posts the payload with the auth token. rateOrder throws
 * IOException unless the reply is HTTP-successful and has a body whose code is 0.
 */
package ru.zenrenix.taxophone.provider.order_provider.remote;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;

public class OrderRater {

    public static void rateOrder(int value, String comment) throws IOException {
        String label = AuthManager.getInstance().getAuthToken();

        JsonObject ratingRequestJson = buildRatingPayload(value, comment);

        Response<JsonObject> response = TaxophoneApiClient.getInstance()
                .sendFeedback(label, ratingRequestJson);

        // IOExceptions thrown inside this block escape directly, because the catch handles only
        // JSON errors. Those JSON errors are logged and then end in the IOException below.
        if (response != null && response.isSuccessful()) {
            try {
                final JsonObject parsedResponse = response.body();
                if (parsedResponse == null) {
                    throw new IOException();
                }

                int code = parsedResponse.get("code").getAsInt();

                if (code != 0) {
                    throw new IOException();
                }
                return;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    private static JsonObject buildRatingPayload(int value, String comment) {
        final JsonObject ratingRequestJson = new JsonObject();

        ratingRequestJson.addProperty("rating", value);

        final Order order = OrderManager.getInstance().getOrder();

        // Without a current order, order id 0 is sent.
        long orderId = order != null ? order.getId() : 0L;
        ratingRequestJson.addProperty("order_id", orderId);

        ratingRequestJson.addProperty("text", comment);

        // With no current order a fresh Crew is used. An order whose crew info is null sends
        // favourite kind "usual".
        Crew crewInfo = order != null ? order.getCrewInfo() : new Crew();

        ratingRequestJson.addProperty("favourite_kind", crewInfo != null ? crewInfo.getFavouriteKind() : "usual");

        return ratingRequestJson;
    }
}
