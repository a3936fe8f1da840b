/*
 * Acts as a process-wide facade over order data: an in-memory cache, an order sync helper, a
 * history formatter, an order count provider, and a single current-order slot. Order lists are
 * read from memory first. When memory holds none, loadOrders fetches them remotely using the auth
 * token, selected program key, order count and crew mode, then sorts them with the formatter's
 * date comparator and stores them back. updateOrder copies a fetched Order onto an OrderInfo, and
 * most other public methods forward to one helper. All state lives in the instance returned by
 * getInstance, so every caller shares it.
 */
package ru.zenrenix.taxophone.provider.cache;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.cache.memory.MemoryCache;
import ru.zenrenix.taxophone.provider.order.Fare;
import ru.zenrenix.taxophone.provider.order.OrderDetails;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.provider.orders.sync.OrderHistoryFormatter;
import ru.zenrenix.taxophone.provider.orders.sync.OrderRemoteApi;
import ru.zenrenix.taxophone.provider.orders.sync.OrderSyncHelper;
import ru.zenrenix.taxophone.provider.orders.sync.OrdersCountProvider;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.OrderOptions;
import ru.zenrenix.taxophone.util.DateUtils;

public class OrderCacheManager {
    /**
     * Created lazily by getInstance. clearInstance resets it, so the next getInstance builds new
     * helpers with empty caches.
     */
    private static OrderCacheManager instance;

    private MemoryCache memoryCache;
    private OrdersCountProvider ordersCache;
    private OrderHistoryFormatter stringCache;
    private OrderSyncHelper historyCache;
    /**
     * Set only through setCurrentOrder and reset to null by clearOrders.
     */
    private OrderInfo currentOrder;

    private OrderCacheManager() {
        ordersCache = new OrdersCountProvider();
        stringCache = new OrderHistoryFormatter();
        memoryCache = new MemoryCache();
        historyCache = new OrderSyncHelper();
    }

    public boolean isUnrecognizedArrivalAllowed() {
        return historyCache.isCashlessAvailable();
    }

    public void clearInstance() {
        instance = null;
    }

    /**
     * Runs the remote history deletion synchronously and may throw. deleteOrder wraps it in a
     * Completable, so it runs only when that Completable is subscribed.
     */
    private static void saveOrder(String token, OrderInfo orderInfo) throws Exception {
        OrderRemoteApi.deleteOrderFromHistory(token, orderInfo);
    }

    /**
     * Blocking remote fetch. loadOrders calls it inside Single.fromCallable, so any exception it
     * throws becomes the Single's error.
     */
    private static List<OrderInfo> loadOrders(String token, boolean defaultMode, String section, int count) throws Exception {
        return OrderRemoteApi.fetchOrders(token, defaultMode, section, count);
    }

    public void updateHistoryEntry(OrderInfo orderInfo) {
        historyCache.markServicesSelected(orderInfo);
    }

    /**
     * Sorts in place before storing, so the list kept in memory and the list emitted downstream
     * are the same sorted instance.
     */
    private List<OrderInfo> prepareOrders(List<OrderInfo> orders) throws Exception {
        sortOrders(orders);
        memoryCache.storeOrders(orders);

        return orders;
    }

    public void setOrders(List<OrderInfo> orders) {
        memoryCache.storeOrders(orders);
    }

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both saw null from each building an instance.
     */
    public static OrderCacheManager getInstance() {
        if (instance == null) {
            synchronized (OrderCacheManager.class) {
                if (instance == null) {
                    instance = new OrderCacheManager();
                }
            }
        }
        return instance;
    }

    public void archiveOrder(OrderInfo orderInfo) {
        historyCache.applyPaymentType(orderInfo);
    }

    public void addToHistory(OrderInfo orderInfo) {
        historyCache.applyTariffFromOrder(orderInfo);
    }

    private int getOrdersCount() {
        return ordersCache.getOrdersCount();
    }

    private void clearMemory() throws Exception {
        memoryCache.clearMap();
    }

    public void storeHistory(OrderInfo orderInfo, boolean isPreliminary) {
        historyCache.updatePreliminaryRoute(orderInfo, isPreliminary);
    }

    public Single<Boolean> removeOrder(Object item) {
        return memoryCache.removeKey(item);
    }

    /**
     * Fills orderInfo from a fetched order and emits the order unchanged. A null order skips every
     * update and emits a new empty Order instead. Addresses, option ids, tariff name and comment
     * are copied only when non-empty, so an empty value never overwrites what orderInfo or the
     * details already hold.
     */
    public Single<Order> updateOrder(Order order, OrderInfo orderInfo) {
        if (order == null) {
            return Single.just(new Order());
        }

        orderInfo.setDetailed(true);
        OrderDetails details = new OrderDetails();
        List<OrderAddress> addresses = order.getAddresses();

        if (addresses != null && !addresses.isEmpty()) {
            orderInfo.setAddresses(addresses);
        }

        // The zone ids in the details come from a crew built from the order's crew data: zone-from
        // takes its item id and zone-to takes its driver id.
        Crew crew = new Crew(order.getCrew());

        details.setZoneFromId(crew.getItemId());
        details.setZoneToId(crew.getDriverId());

        if (order.getFare() != null) {
            details.setFare(order.getFare());
        }

        if (order.getOptionIds() != null && !order.getOptionIds().isEmpty()) {
            details.setOptionIds(order.getOptionIds());
        }

        details.setTariffId(order.getTariffId());
        details.setDiscountPercent(order.getDiscountPercent());
        OrderOptions orderOptions = order.getOptions();
        // The options must be non-null here. The fare built from them replaces any fare set above,
        // so the stored fare always reflects the options.
        Fare fare = new Fare(
                orderOptions.getTotal(),
                orderOptions.getNote(),
                orderOptions.getPaymentType(),
                orderOptions.getCashSum(),
                orderOptions.getCashlessSum(),
                orderOptions.getDiscount(),
                orderOptions.getCardSum()
        );

        details.setFare(fare);

        if (!TextUtils.isEmpty(order.getTariffName())) {
            details.setTariffName(order.getTariffName());
        }

        if (!TextUtils.isEmpty(order.getComment())) {
            details.setComment(order.getComment());
        }

        orderInfo.setDetails(details);

        // The options total wins over the stored sum: a stored sum of 300 with a total of 350
        // leaves the sum at 350.
        if (orderInfo.getSum() != orderOptions.getTotal()) {
            orderInfo.setSum(orderOptions.getTotal());
        }

        // The finish time is stored in the compact form returned by formatTimestamp, not as the
        // raw ISO text.
        if (!TextUtils.isEmpty(order.getFinishTime())) {
            String finishTime = formatTimestamp(order.getFinishTime());
            orderInfo.setFinishTime(finishTime);
        }

        return Single.just(order);
    }

    /**
     * Returns a 14-digit yyyyMMddHHmmss string formatted in the US locale. An empty input, or a
     * parsed date that is null, yields the current time instead. Building a formatter on each call
     * avoids sharing one SimpleDateFormat, which is not thread-safe.
     */
    private String formatTimestamp(String isoString) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        if (!TextUtils.isEmpty(isoString)) {
            Calendar calendar = DateUtils.parseIsoCalendar(isoString);
            Date date = calendar.getTime();

            if (date != null) {
                return formatter.format(date);
            }
        }

        return formatter.format(new Date());
    }

    public void storeItem(Crew crew) {
        memoryCache.addItem(crew);
    }

    public String getHistoryString(int value) {
        return historyCache.getPaymentNameByIndex(value);
    }

    /**
     * Clears the list store and the current order but leaves the keyed entries in place;
     * clearOldOrders handles those.
     */
    public void clearOrders() {
        memoryCache.clearLists();
        currentOrder = null;
    }

    public Single<Order> loadOrder(OrderInfo orderInfo) {
        return memoryCache.getOrder(orderInfo);
    }

    /**
     * Memory is checked first. memoryCache returns an empty list rather than null, and an empty
     * list triggers a remote fetch. The token, program key, count and crew mode are read when this
     * method is called, while the fetch itself waits until subscription. A fetch that returns an
     * empty list is stored, but the next call fetches again.
     */
    public Single<List<OrderInfo>> loadOrders() {
        List<OrderInfo> orders = memoryCache.getOrders();

        if (orders == null || orders.isEmpty()) {
            String token = AuthManager.getInstance().getAuthToken();
            String section = VirtualServicesManager.getInstance().getSelectedProgramKey();

            int count = getOrdersCount();
            // When crew order mode is on, non-default fetching is used, so the flag passed is the
            // negation of that mode.
            boolean defaultMode = !OrderManager.getInstance().isCrewOrderMode();

            return Single.fromCallable(() -> loadOrders(token, defaultMode, section, count))
                    .map(this::prepareOrders);
        }

        return Single.just(orders);
    }

    /**
     * Scans the cached crews linearly for the first entry whose item id and driver id both match,
     * skipping null entries. A non-positive id returns null without scanning; for example, itemId
     * 5 with driverId 0 returns null.
     */
    public Crew findCachedOrderItem(int itemId, int driverId) {
        List<Crew> crewList = memoryCache.getItems();

        if (crewList == null || crewList.isEmpty() ||
                itemId <= 0 || driverId <= 0) {
            return null;
        }

        for (Crew crew : crewList) {
            if (crew == null) {
                continue;
            }

            if (crew.getItemId() == itemId &&
                    crew.getDriverId() == driverId) {
                return crew;
            }
        }

        return null;
    }

    public Crew findItem(Crew crew) {
        return memoryCache.getItem(crew);
    }

    public void removeItem(Object item) {
        memoryCache.putValue(item);
    }

    /**
     * Sorts in place with the formatter's date comparator; a null or empty list is left as it is.
     */
    public void sortOrders(List<OrderInfo> orders) {
        if (orders != null && !orders.isEmpty()) {
            Collections.sort(orders, stringCache.dateComparator());
        }
    }

    public List<OrderInfo> getOrders() {
        return memoryCache.getOrders();
    }

    public String getStringValue(String value) {
        return stringCache.formatHistoryTitle(value);
    }

    public void storeObject(Object item) {
        memoryCache.storeObject(item);
    }

    public void removeFromHistory(OrderInfo orderInfo) {
        historyCache.removePaymentInfo(orderInfo);
    }

    /**
     * Only an order with a positive id reaches the remote call, using the token captured when this
     * method runs. Otherwise a message is logged and an already-completed Completable is returned,
     * so subscribers see completion rather than an error.
     */
    public Completable deleteOrder(OrderInfo orderInfo) {
        if (orderInfo != null && orderInfo.getOrderId() > 0) {
            String token = AuthManager.getInstance().getAuthToken();

            return Completable.fromAction(() -> saveOrder(token, orderInfo));
        } else {
            AppLogger.getInstance().logMessage(OrderCacheManager.class, "Не удалось удалить заказ из истории, так как его нет");
        }

        return Observable.empty().ignoreElements();
    }

    public void setCurrentOrder(OrderInfo currentOrder) {
        this.currentOrder = currentOrder;
    }

    public OrderInfo getCurrentOrder() {
        return currentOrder;
    }

    /**
     * Matches on item id and driver id against the cached crew list, not on object identity.
     */
    public boolean hasCrew(Crew crew) {
        return memoryCache.containsItem(crew, memoryCache.getItems());
    }

    /**
     * Deferred: the cleanup of expired keyed entries runs only when the Completable is subscribed.
     */
    public Completable clearOldOrders() {
        return Completable.fromAction(this::clearMemory);
    }

    public void restoreOrder(OrderInfo orderInfo) {
        historyCache.refreshMeterState(orderInfo);
    }

    public boolean isUnrecognizedDepartureAllowed() {
        return historyCache.isCashAllowed();
    }
}
