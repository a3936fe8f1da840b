/*
 * Fetches the user's order list from the server and filters it for display. fetchOrders calls the
 * API, parses the orders array and runs the result through four in-place filters: driver match,
 * ignored and stale ids, availability, then age. observeOrders repeats this every ten seconds as a
 * Flowable. Each fetch also updates the connectivity state and prunes untracked order ids in
 * OrderIdStorage as a side effect.
 */
package ru.zenrenix.taxophone.provider.order_provider.remote;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.connectivity_provider.ConnectivityProvider;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.list.OrderListItem;
import ru.zenrenix.taxophone.provider.order_provider.helpers.settings.OrderIdStorage;
import ru.zenrenix.taxophone.provider.order_provider.helpers.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.util.DateUtils;

public class OrderLoader {

    /**
     * The interval tick value is ignored, and each tick performs one full fetch.
     */
    private List loadOrders(String route, Long aLong) throws Exception {
        return fetchOrders(route);
    }

    private List<OrderListItem> filterByDriver(List<OrderListItem> orders) {
        String selectedDriver = VirtualServicesManager.getInstance().getSelectedProgramKey();
        // With no selected program key, no driver filtering is done.
        if (TextUtils.isEmpty(selectedDriver)) {
            return orders;
        }

        for (ListIterator<OrderListItem> iterator = orders.listIterator(); iterator.hasNext(); ) {
            final OrderListItem order = iterator.next();
            // Orders without a key are stamped with the selected key, so they always pass the
            // check below.
            if (TextUtils.isEmpty(order.getProgramKey())) {
                order.setProgramKey(selectedDriver);
            }

            if (!selectedDriver.equals(order.getProgramKey())) {
                iterator.remove();
            }
        }

        return orders;
    }

    /**
     * Prunes stored untracked ids that no longer need tracking: ids whose order is finished, and
     * ids absent from the fetched list. Each pruned id is removed from storage and passed to
     * SessionManager.storePhone.
     */
    private void removeStaleOrders(List<OrderListItem> orders, Set<String> untrackedIds) {
        for (OrderListItem order : orders) {
            String id = String.valueOf(order.getId());
            if (untrackedIds.contains(id) && "finished".equals(order.getState())) {
                OrderIdStorage.removeUntrackedOrderId(Long.valueOf(id));
                SessionManager.getInstance().storePhone(id);
            }
        }

        List<String> orderIds = new ArrayList<>();
        for (OrderListItem order : orders) {
            orderIds.add(String.valueOf(order.getId()));
        }

        // An untracked id whose order no longer appears in the response is pruned too. For
        // example, stored ids {5, 9} with only order 5 returned prunes 9.
        for (String untrackedId : untrackedIds) {
            if (!orderIds.contains(untrackedId)) {
                OrderIdStorage.removeUntrackedOrderId(Long.valueOf(untrackedId));
                SessionManager.getInstance().storePhone(untrackedId);
            }
        }
    }

    private List<OrderListItem> removeIgnoredOrders(List<OrderListItem> orders) throws IndexOutOfBoundsException {
        // The ids are copied into a set first, so pruning storage in removeStaleOrders does not
        // change which orders are hidden here. A finished untracked order is still dropped from
        // this list.
        Set<String> untrackedIds = new HashSet<>(OrderIdStorage.getUntrackedOrderIds());

        removeStaleOrders(orders, untrackedIds);

        for (ListIterator<OrderListItem> iterator = orders.listIterator(); iterator.hasNext(); ) {
            if (untrackedIds.contains(String.valueOf(iterator.next().getId()))) {
                iterator.remove();
            }
        }

        return orders;
    }

    private List<OrderListItem> filterAvailable(List<OrderListItem> orders) {
        for (ListIterator<OrderListItem> iterator = orders.listIterator(); iterator.hasNext(); ) {
            final OrderListItem order = iterator.next();

            // When simultaneous orders are disabled, unavailable orders are dropped. When they are
            // enabled, every order passes.
            if (!OrderSettings.useSimultaneousOrders() && !order.isAvailable()) {
                iterator.remove();
            }
        }

        return orders;
    }

    private List<OrderListItem> removeExpired(List<OrderListItem> orders) {
        Calendar cal = Calendar.getInstance();
        // The current time is converted through TimeZoneManager before it is compared with each
        // order's creation time.
        cal.setTime(TimeZoneManager.getInstance().toLocalTime(new Date()));
        long now = cal.getTimeInMillis();

        for (ListIterator<OrderListItem> iterator = orders.listIterator(); iterator.hasNext(); ) {
            final OrderListItem order = iterator.next();

            if (!TextUtils.isEmpty(order.getCreatedTime())) {
                final long creationTimeMillis = DateUtils.parseTimestamp(order.getCreatedTime()).getTime();
                // Orders created more than 30 minutes (1,800,000 ms) ago are removed, and their id
                // is handed to OrderManager.setOrderId. An order 31 minutes old goes and one 29
                // minutes old stays; orders with no creation time are kept.
                if (now - creationTimeMillis > 30 * 60 * 1000) {
                    OrderManager.getInstance().setOrderId(order.getId());
                    iterator.remove();
                }
            }
        }

        return orders;
    }

    /**
     * Запрашивает список заказов каждые 10 секунд
     */
    public Flowable<List<OrderListItem>> observeOrders(String route) {
        // Emits immediately, then every 10,000 ms. An exception from a fetch terminates the stream
        // with an error, so polling stops unless the subscriber subscribes again.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(interval -> loadOrders(route, interval));
    }

    /**
     * Загружает и фильтрует список заказов
     */
    public List<OrderListItem> fetchOrders(String route) throws IOException {
        String label = AuthManager.getInstance().getAuthToken();
        String driverId = VirtualServicesManager.getInstance().getSelectedProgramKey();
        // The server is asked to filter by availability only when simultaneous orders are
        // disabled, mirroring filterAvailable.
        Response<JsonObject> fetchResponse = TaxophoneApiClient.getInstance().fetchExistingOrders(label, !OrderSettings.useSimultaneousOrders(), route, driverId);

        if (fetchResponse != null && fetchResponse.isSuccessful() && fetchResponse.body() != null) {
            // Any successful HTTP response with a body counts as connected, even if its code later
            // turns out to be non-zero.
            ConnectivityProvider.getInstance().onConnected();

            JsonObject ordersPack = fetchResponse.body();

            try {
                // Only code 0 yields a list. Any other code, like a caught parse failure, falls
                // through to the disconnected path and the IOException.
                if (ordersPack.get("code").getAsInt() == 0) {
                    JsonObject data = ordersPack.get("data").getAsJsonObject();
                    JsonArray ordersJson = data.get("orders").getAsJsonArray();
                    Type listType = new TypeToken<ArrayList<OrderListItem>>() {
                    }.getType();

                    // Final, transient and static fields of OrderListItem are skipped during
                    // deserialisation.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                            .create();

                    List<OrderListItem> orders = gson.fromJson(ordersJson, listType);
                    // The filters run innermost first, and each one mutates and returns the same
                    // list. The parsed list must therefore be modifiable, which the ArrayList type
                    // token provides.
                    return removeExpired(filterAvailable(removeIgnoredOrders(filterByDriver(orders))));
                }
            } catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        // Reached on a network failure, an unsuccessful or empty response, a non-zero code or a
        // caught parse error.
        ConnectivityProvider.getInstance().onDisconnected();

        throw new IOException();
    }
}
