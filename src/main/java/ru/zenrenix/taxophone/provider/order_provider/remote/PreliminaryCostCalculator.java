/*
 * Requests a preliminary trip cost. The request model is serialized to a JsonObject and sent with
 * the auth token via TaxophoneApiClient.calculateOrderCost. A zero-code answer is parsed into
 * OrderPreliminaryInfo, stored in OrderManager and returned. A missing request body, an empty
 * response, a non-zero code or a malformed answer ends in an IOException instead.
 */
package ru.zenrenix.taxophone.provider.order_provider.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Modifier;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.PreliminaryOrderRequest;

public class PreliminaryCostCalculator {

    public static OrderPreliminaryInfo calculatePreliminaryCost(PreliminaryOrderRequest request) throws IOException {
        // Получаем токен авторизации
        String token = AuthManager.getInstance().getAuthToken();

        JsonObject bodyJsonObject = null;
        try {
            // Serializes to a string and parses it back because the API call takes a JsonObject; a
            // parse failure is logged and leaves the body null.
            String string = new Gson().toJson(request);
            JsonElement jsonElement = new JsonParser().parse(string);
            bodyJsonObject = (JsonObject) jsonElement;
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }

        if (bodyJsonObject == null) {
            String message = "невозможно произвести расчет стоимости, нет необходимых параметров";
            String tag = "расчет предварительной стоимости";
            AppLogger.getInstance().logTaggedMessage(PreliminaryCostCalculator.class, tag, message);

            throw new IOException();
        }

        // Получаем ответ от сервера
        Response<JsonObject> response = TaxophoneApiClient.getInstance().calculateOrderCost(token, bodyJsonObject);

        OrderPreliminaryInfo orderPreliminaryInfo = null;
        try {
            JsonObject jsonObject = response.body();
            // Retrofit returns a null body for non-2xx responses, so HTTP errors land here; this
            // IOException carries a message and is not caught by the catch below.
            if (jsonObject == null) {
                throw new IOException("response body == null");
            }

            int code = jsonObject.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = jsonObject.get("data").getAsJsonObject();
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                orderPreliminaryInfo = gson.fromJson(data, OrderPreliminaryInfo.class);

                // Stored before returning, so OrderManager holds the latest estimate.
                OrderManager.getInstance().setPreliminaryInfo(orderPreliminaryInfo);

                return orderPreliminaryInfo;
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException | ClassCastException e) {
            AppLogger.getInstance().logException(e);
        }

        throw new IOException();
    }
}
