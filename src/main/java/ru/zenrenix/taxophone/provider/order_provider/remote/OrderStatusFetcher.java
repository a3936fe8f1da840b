/*
 * Fetches the current order's state and details from the server through TaxophoneApiClient,
 * wrapping the blocking calls in RxJava. pollOrderStatus repeats the state request every ten
 * seconds. Each successful poll records the time of the newest crew coordinate in OrderManager and
 * sends it back with the next poll. Every state request also stores its round-trip time there,
 * which OrderRouteTracker later uses to expand the route. Connectivity is reported to
 * ConnectivityProvider after each state request, and failures surface as IOException.
 */
package ru.zenrenix.taxophone.provider.order_provider.remote;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.connectivity_provider.ConnectivityProvider;
import ru.zenrenix.taxophone.provider.crewinfo.model.CrewUpdate;
import ru.zenrenix.taxophone.provider.crewinfo.model.KeyPoint;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order.state.OrderState;
import ru.zenrenix.taxophone.util.DateUtils;

public class OrderStatusFetcher {

    /**
     * The order id is read once, when this method is called, not on every tick; with no current
     * order it polls "0". The first request fires immediately and then every 10 s, and an
     * exception thrown inside map ends the Flowable with onError, so the caller must resubscribe
     * to keep polling.
     */
    public static Flowable<OrderState> pollOrderStatus() {
        Order order = OrderManager.getInstance().getOrder();
        final long orderId = order != null ? order.getId() : 0;
        final String orderIdText = String.valueOf(orderId);

        return Flowable.interval(0, 10 * 1000, TimeUnit.MILLISECONDS)
                .map(interval -> requestOrderStatusPoll(orderIdText, interval));
    }

    /**
     * Asks for the cached order and sends no time text, though a successful answer still updates
     * the stored coordinate time.
     */
    public static Single<OrderState> fetchOrderStatus(String orderIdText) {
        return Single.fromCallable(() -> requestCachedOrderStatus(orderIdText));
    }

    public static Single<ru.zenrenix.taxophone.provider.order_provider.models.order.details.Order> fetchOrderDetails(String orderIdText) {
        return Single.fromCallable(() -> requestOrderDetails(orderIdText));
    }

    /**
     * Uses a plain Gson instance, unlike requestOrderStatus, and throws IOException without
     * logging for a failed HTTP call, an empty body or a non-zero code.
     */
    private static ru.zenrenix.taxophone.provider.order_provider.models.order.details.Order requestOrderDetails(String orderId) throws IOException {
        String token = AuthManager.getInstance().getAuthToken();
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchOrderState(token, orderId, true, null);
        if (response == null || !response.isSuccessful() || response.body() == null
                || response.body().get("code").getAsInt() != 0) {
            throw new IOException();
        }

        return new Gson().fromJson(response.body().get("data"),
                ru.zenrenix.taxophone.provider.order_provider.models.order.details.Order.class);
    }

    private static OrderState requestOrderStatusPoll(String orderId, Long interval) throws Exception {
        return requestOrderStatus(orderId, false, true);
    }

    private static OrderState requestOrderStatus(String orderId, boolean needCachedOrder, boolean changeServerOrderTimeText) throws IOException {
        // Fails early only when an id is present but no auth token exists; an empty id goes on to
        // the request.
        if (!TextUtils.isEmpty(orderId) && AuthManager.getInstance().getAuthToken() == null) {
            String message = "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры";
            AppLogger.getInstance().logMessage(OrderStatusFetcher.class, message);

            throw new IOException();
        }

        String serverOrderTime = null;
        if (changeServerOrderTimeText) {
            serverOrderTime = OrderManager.getInstance().getPreOrderTimeText();
        }

        String token = AuthManager.getInstance().getAuthToken();

        // Получение времени в UTC
        long timeTypeUTC0_1 = System.currentTimeMillis();
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchOrderState(token, orderId, needCachedOrder, serverOrderTime);

        long timeTypeUTC0_2 = System.currentTimeMillis();
        long timeUTCDurations = timeTypeUTC0_2 - timeTypeUTC0_1;
        OrderManager.getInstance().setTimestamp(timeUTCDurations);

        if (response == null || !response.isSuccessful() || response.body() == null) {
            // An HTTP failure or an empty body marks the connection as lost, while any body, even
            // one with a non-zero code, marks it as restored.
            ConnectivityProvider.getInstance().onDisconnected();

            String message = "Не удается выполнить удаление заказа из истории, response или response.body = null";
            AppLogger.getInstance().logMessage(OrderStatusFetcher.class, message);

            throw new IOException();
        }

        ConnectivityProvider.getInstance().onConnected();

        // Преобразование
        JsonObject jsonObject = response.body();
        int code = jsonObject.get("code").getAsInt();
        if (code == 0) {
            JsonObject data = jsonObject.get("data").getAsJsonObject();
            // Excludes final fields in addition to the static and transient fields that Gson skips
            // by default.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();
            OrderState order = gson.fromJson(data, OrderState.class);

            order = updateRouteTrack(order);

            return order;
        } else {
            String message = String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", code);
            AppLogger.getInstance().logMessage(OrderStatusFetcher.class, message);

            throw new IOException();
        }
    }

    /**
     * Returns the same object unchanged; its only effect is storing the last coordinate's time in
     * compact format for the next poll's request.
     */
    private static OrderState updateRouteTrack(OrderState order) {
        CrewUpdate crewRecord = order.getCrewRecord();
        if (crewRecord == null) {
            return order;
        }

        List<KeyPoint> coords = crewRecord.getCoords();
        if (coords == null || coords.isEmpty()) {
            return order;
        }

        KeyPoint pointLast = coords.get(coords.size() - 1);
        if (pointLast == null) {
            return order;
        }

        Date versionDate = pointLast.getTime();
        String dateString = DateUtils.formatCompact(versionDate);
        OrderManager.getInstance().setPreOrderTimeText(dateString);

        return order;
    }

    private static OrderState requestCachedOrderStatus(String orderId) throws Exception {
        return requestOrderStatus(orderId, true, false);
    }
}
