/*
 * Calls the order-history endpoints of TaxophoneApiClient: fetchOrders loads one page of history
 * and turns it into OrderInfo objects, and deleteOrderFromHistory sends a body built by
 * toJsonWithId to remove one order. Both read a numeric "code" field from the JSON reply and treat
 * only 0 as success. Other outcomes end in an IOException, not a null or empty result. Only
 * fetchOrders checks AuthManager for a token before calling the server.
 */
package ru.zenrenix.taxophone.provider.orders.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderStatusFetcher;
import ru.zenrenix.taxophone.provider.order.OrderInfo;

public class OrderRemoteApi {

    /**
     * A null order yields an empty object, and order_id is added only when positive, so an id of 0
     * or below also sends {}.
     */
    private static JsonObject toJsonWithId(OrderInfo orderInfo) {
        try {
            final JsonObject object = new JsonObject();
            if (orderInfo == null) {
                return object;
            }

            if (orderInfo.getOrderId() > 0) {
                object.addProperty("order_id", orderInfo.getOrderId());
            }
            return object;
        } catch (JsonSyntaxException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Returns data.orders only when the response is non-null, HTTP-successful and its code is 0. A
     * null response, a failed call, a null body or a nonzero code all reach the final IOException.
     * A missing field makes Gson's accessors throw NullPointerException, and a wrong JSON type
     * throws IllegalStateException.
     */
    public static List<OrderInfo> fetchOrders(String lastHistoryItemRegistrationTime, boolean isLoadAllions,
                                              String filterDate, int page)
            throws JsonParseException, IllegalStateException, IOException {

        if (!AuthManager.getInstance().hasAuthToken()) {
            throw new IOException("Для выполнения запроса необходима авторизация");
        }

        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchOrdersHistory(lastHistoryItemRegistrationTime, isLoadAllions, filterDate, page);

        if (null != response && response.isSuccessful()) {
            JsonObject jsonObject = response.body();

            if (jsonObject == null) {
                throw new IOException();
            }

            int code = jsonObject.get("code").getAsInt();
            if (code == 0) {
                JsonArray ordersJson = jsonObject.get("data")
                        .getAsJsonObject().get("orders")
                        .getAsJsonArray();

                // Fields declared final, transient or static in OrderInfo are skipped, so only the
                // other instance fields are filled from JSON.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC
                        ).create();

                // The anonymous TypeToken keeps the generic element type, so Gson builds OrderInfo
                // items instead of maps.
                Type type = new TypeToken<ArrayList<OrderInfo>>() {
                }.getType();
                return gson.fromJson(ordersJson, type);
            }
        }

        throw new IOException();
    }

    /**
     * Returns normally only when the reply body has code 0. An empty or null hashName, a null
     * response or body, a nonzero code, or a JsonParseException or IllegalStateException while
     * reading code is logged and then ends in the closing IOException.
     */
    public static void deleteOrderFromHistory(String hashName, OrderInfo orderInfo) throws IOException {
        JsonObject jsonObject = toJsonWithId(orderInfo);

        if (null != hashName &&
                !hashName.isEmpty()) {
            Response<JsonObject> response = TaxophoneApiClient.getInstance().deleteOrderFromHistory(hashName, jsonObject);

            if (null != response && response.body() != null) {
                JsonObject json = response.body();
                try {
                    int code = json.get("code").getAsInt();
                    if (code == 0) {
                        return;
                    }
                } catch (JsonParseException | IllegalStateException e) {
                    AppLogger.getInstance().logException(e);
                }
            } else {
                AppLogger.getInstance().logMessage(OrderStatusFetcher.class,
                        "Не удается выполнить удаление заказа из истории, response или response.body = null"
                );
            }
        } else {
            AppLogger.getInstance().logMessage(OrderStatusFetcher.class,
                    "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры"
            );
        }

        throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
    }
}
