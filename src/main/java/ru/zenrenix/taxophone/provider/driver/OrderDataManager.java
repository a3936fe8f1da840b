/*
 * Keeps one shared store of special-transport bundles and their orders, and wraps the OrderApi and
 * OrderBundleClient calls in RxJava Singles and Flowables that write their results back into that
 * store. Callers reach it through getInstance. Most public loaders first require an auth token and
 * a selected client allowed special transport, then capture the token and program key and run the
 * blocking call inside fromCallable or an interval. Private helpers store the results: the
 * bundle-to-orders map, the selected bundle key, the current order, bundleId and several cached
 * lists. Polls read bundleId and currentListener on each tick, so they follow whatever a setter or
 * earlier load stored last.
 */
package ru.zenrenix.taxophone.provider.driver;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.orderbundle.api.OrderApi;
import ru.zenrenix.taxophone.provider.orderbundle.api.OrderBundleClient;
import ru.zenrenix.taxophone.provider.driver.model.Order;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundle;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundleIdResponse;
import ru.zenrenix.taxophone.provider.driver.model.VehicleAvailability;
import ru.zenrenix.taxophone.provider.driver.model.WorkType;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;

public class OrderDataManager {
    /**
     * Lazily created by getInstance; every caller shares this one object and its mutable fields.
     */
    private static OrderDataManager instance;
    /**
     * Orders grouped under their bundle. Whole-map reassignments in the sync and update helpers
     * replace this reference, so a map obtained earlier from getItemsByListener may no longer be
     * the live one. ConcurrentHashMap rejects null keys, which is why lookups below check
     * currentListener first.
     */
    private ConcurrentHashMap<OrderBundle, List<Order>> itemsByListener = new ConcurrentHashMap<>();
    private boolean isCancelled;
    private boolean active;
    /**
     * Id of the bundle being followed. A value of 0 or less means none: reset sets it to 0, and
     * applyBundleIdResponse only stores positive ids.
     */
    private long bundleId;
    private WorkType selectedOrder;
    /**
     * Key into itemsByListener for the selected bundle, recomputed from bundleId each time the
     * groups are synced.
     */
    private OrderBundle currentListener;
    private Order currentRoute;
    private Order pendingRoute;
    private ru.zenrenix.taxophone.provider.orderbundle.OrderBundle pendingBundle;
    private List<WorkType> cachedOrders;
    private ru.zenrenix.taxophone.provider.driver.model.NearestAvailability currentBundle;
    /**
     * Becomes true when the vehicle list in currentBundle is empty after an add or remove, and the
     * next setNearestAvailability then empties the vehicles of the newly loaded availability.
     */
    private boolean hasPendingItems;
    /**
     * Read back through isCrewGroupFilterEnabled; reset sets it to true and setCleared sets it
     * directly.
     */
    private boolean cleared = false;
    private List<Order> routeList;
    private List<ru.zenrenix.taxophone.provider.orderbundle.OrderBundle> bundleOrders;

    private OrderDataManager() {

    }

    /**
     * The count from OrdersCountProvider is passed as the first argument of fetchOrderBundles in
     * fetchBundles.
     */
    private int getHttpStatus() {
        return httpClient.getOrdersCount();
    }

    /**
     * Clears the work type, the loaded availability, its pending flag and the cancelled flag
     * together, after a new bundle id is accepted.
     */
    private void resetPending() {
        this.selectedOrder = null;
        this.hasPendingItems = false;
        this.currentBundle = null;
        this.isCancelled = false;
    }

    private void clearCache() throws Exception {
        cache.sendOrderItemStatus(currentRoute);
    }

    private static SingleSource<OrderBundleIdResponse> buildRouteChain(DraftOrder draft, OrderBundleIdResponse response) throws Exception {
        // Hands the draft's stops and the creation response to AddressRepository, whose
        // SingleSource becomes the next step of the loadRoute chain.
        return ru.zenrenix.taxophone.provider.address2.AddressRepository.getInstance().chainOrdersToRoute(draft.getStops(), response);
    }

    private List fetchItems(long bundleId, String token, String program) throws Exception {
        return cache.fetchOrderItems(bundleId, token, program);
    }

    private List applyUpdates(long bundleId, List updated) throws Exception {
        // Both the map and currentRoute are replaced with RequestUtils results, so currentRoute is
        // re-resolved against the new map under currentListener; the list passed in is returned
        // unchanged to the subscriber.
        this.itemsByListener = ru.zenrenix.taxophone.provider.orderbundle.api.RequestUtils.applyItemUpdates(updated, itemsByListener, bundleId);
        this.currentRoute = ru.zenrenix.taxophone.provider.orderbundle.api.RequestUtils.findMatchingItem(itemsByListener, currentListener, currentRoute);
        return updated;
    }

    private List fetchBundles(String token, String program) throws Exception {
        return cache.fetchOrderBundles(getHttpStatus(), token, program);
    }

    private List fetchCurrentItems(String token, String program, Long __) throws Exception {
        // Reads the bundleId field at call time rather than a captured value, so each poll tick
        // follows the latest setBundleId or accepted route; the tick number is not used.
        return cache.fetchOrderItems(bundleId, token, program);
    }

    private OrderBundleIdResponse createOrder(String token, DraftOrder draft) throws Exception {
        return cache.createOrder(token, draft);
    }

    private OrderBundleIdResponse applyBundleIdResponse(OrderBundleIdResponse response) throws Exception {
        // Only a successful response with a positive id replaces bundleId and clears the
        // selection; for example a success with id 0 or a failure with id 42 leaves bundleId and
        // pending state unchanged, though the response is still emitted.
        if (response.isSuccess() && response.getOrderBundleId() > 0) {
            bundleId = response.getOrderBundleId();
            selectedOrder = null;
            resetPending();
        }
        return response;
    }

    private void setNearestAvailability(ru.zenrenix.taxophone.provider.driver.model.NearestAvailability nearestAvailability) throws Exception {
        this.currentBundle = nearestAvailability;
        // When the previous vehicle list was left empty, the freshly loaded availability also
        // starts with no vehicles.
        if (hasPendingItems) currentBundle.getVehicles().clear();
    }

    private List fetchBundleItems(long bundleId, String token, String program) throws Exception {
        return cache.fetchOrderItems(bundleId, token, program);
    }

    private List fetchGroups(String token, String program) throws Exception {
        return cache.fetchOrderGroups(token, program);
    }

    private List fetchGroupsWithId(String token, String program, Long __) throws Exception {
        return cache.fetchOrderGroups(token, program);
    }

    /**
     * Does the same work as applyUpdates but keys the update by the bundleId field, as needed by
     * the polling stream, which has no id argument.
     */
    private List applyStoredUpdates(List updated) throws Exception {
        this.itemsByListener = ru.zenrenix.taxophone.provider.orderbundle.api.RequestUtils.applyItemUpdates(updated, itemsByListener, bundleId);
        this.currentRoute = ru.zenrenix.taxophone.provider.orderbundle.api.RequestUtils.findMatchingItem(itemsByListener, currentListener, currentRoute);
        return updated;
    }

    private Boolean checkActive(String token, String program) throws Exception {
        return cache.checkBundleActive(token, program);
    }

    private List storeRouteList(List items) throws Exception {
        this.routeList = items;
        return items;
    }

    private ru.zenrenix.taxophone.provider.crew.model.CrewType findCrewType(int id) {
        return ru.zenrenix.taxophone.provider.orderbundle.api.RequestUtils.findHistoryById(id);
    }

    /**
     * After syncing keys from the fetched groups, currentListener is looked up again by bundleId,
     * so a bundle missing from the new groups can leave it unset. A new list of the map's keys is
     * returned, so later changes to the map do not alter what was emitted.
     */
    private List syncKeysToList(List groups) throws Exception {
        this.itemsByListener = ru.zenrenix.taxophone.provider.orderbundle.api.RequestUtils.syncKeys(groups, itemsByListener);
        this.currentListener = ru.zenrenix.taxophone.provider.orderbundle.api.RequestUtils.findKeyById(bundleId, itemsByListener);
        return new ArrayList<>(itemsByListener.keySet());
    }

    private static ru.zenrenix.taxophone.provider.driver.model.NearestAvailability fetchAvailability(String token, String program) throws Exception {
        return OrderBundleClient.fetchOrderBundleInfo(token, program);
    }

    private static List fetchBundleTypes(String token, String program) throws Exception {
        return OrderBundleClient.fetchBundleTypes(token, program);
    }

    private Map syncKeysMap(List groups) throws Exception {
        this.itemsByListener = ru.zenrenix.taxophone.provider.orderbundle.api.RequestUtils.syncKeys(groups, itemsByListener);
        this.currentListener = ru.zenrenix.taxophone.provider.orderbundle.api.RequestUtils.findKeyById(bundleId, itemsByListener);
        return itemsByListener;
    }

    private List storeTypes(List orders) throws Exception {
        cachedOrders = orders;
        return orders;
    }
    /**
     * Field initializers run when the instance is constructed, so both clients exist before any
     * loader lambda uses them.
     */
    private final OrderApi cache = new OrderApi();
    private final ru.zenrenix.taxophone.provider.orders.sync.OrdersCountProvider httpClient = new ru.zenrenix.taxophone.provider.orders.sync.OrdersCountProvider();

    public ru.zenrenix.taxophone.provider.orderbundle.OrderBundle getPendingBundle() {

        return pendingBundle;
    }

    public List<ru.zenrenix.taxophone.provider.orderbundle.OrderBundle> getBundleOrders() {
        return bundleOrders;
    }

    /**
     * Drops the followed bundle, its current order and the work type, and sets the cleared flag;
     * the cached lists and itemsByListener itself are kept.
     */
    public void reset() {
        bundleId = 0L;
        currentRoute = null;
        currentListener = null;
        selectedOrder = null;
        cleared = true;
    }

    public void removeCurrentItem() {
        // Both checks are needed: ConcurrentHashMap.remove throws on a null key, and nothing is
        // removed while there is no current order.
        if (currentRoute != null && currentListener != null) itemsByListener.remove(currentListener);
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public Completable clearAsync() {
        // Deferred: the status send for currentRoute runs on subscription and uses the value
        // currentRoute holds then.
        return Completable.fromAction(this::clearCache);
    }

    public Single<List<Order>> getBundleOrders(long bundleId) {
        // Ids of 0 or less fail at once with no network call; the auth and client checks used
        // elsewhere are not made here.
        if (bundleId <= 0) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        } else {
            final String token = AuthManager.getInstance().getAuthToken();
            final String program = VirtualServicesManager.getInstance().getSelectedProgramKey();
            // Token and program are read when this method is called, so a later login change is
            // not seen by this Single even if it is subscribed later.
            return Single.fromCallable(() -> fetchBundleItems(bundleId, token, program))
                .map(items -> applyUpdates(bundleId, items));
        }
    }

    public void selectCrewType(int id) {
        if (currentBundle != null) {
            List<VehicleAvailability> groups = currentBundle.getVehicles();
            ru.zenrenix.taxophone.provider.crew.model.CrewType type = findCrewType(id);
            // If the crew type is not found nothing is added; with an empty list that leaves
            // hasPendingItems true, for example groups empty and findCrewType returning null gives
            // true.
            if (type != null) groups.add(new VehicleAvailability(type));
            hasPendingItems = groups.isEmpty();
        }
    }

    public void setTimeZone(ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo info) {
        // Ignored while no bundle is selected.
        if (currentListener != null) currentListener.setTimeZone(info);
    }

    public void setCurrentBundle(ru.zenrenix.taxophone.provider.orderbundle.OrderBundle bundle) {
        pendingBundle = bundle;
    }

    public void setCurrentBundle(OrderBundle bundle) {
        currentListener = bundle;
    }

    public void setCurrentRouteItem(Order item) {
        currentRoute = item;
    }

    public void setSelectedWorkType(WorkType order) {
        selectedOrder = order;
    }

    public void setActive(boolean flag) {
        // Turning off clears the chosen work type; turning on resets the stops of the current
        // draft selection instead.
        active = flag;
        if (!flag) {
            selectedOrder = null;
        } else {
            OrderManager.getInstance().getSelection().resetStops();
        }
    }

    public Single<List<WorkType>> loadOrders() {
        if (!AuthManager.getInstance().hasAuthToken()) return Single.error(new java.io.IOException("authorized users only"));
        ru.zenrenix.taxophone.provider.order.model.ClientInfo client = ru.zenrenix.taxophone.provider.clients.ClientRepository.getInstance().getSelectedClient();
        if (client == null) return Single.error(new java.io.IOException("access restricted"));
        if (!client.isCanUseSpecialTransport()) return Single.error(new java.io.IOException("access restricted"));
        // The cache counts as missing when null or empty, so an empty result is fetched again on
        // the next call while a non-empty one is reused until replaced.
        if (cachedOrders == null || cachedOrders.isEmpty()) {
            final String token = AuthManager.getInstance().getAuthToken();
            final String program = VirtualServicesManager.getInstance().getSelectedProgramKey();
            return Single.fromCallable(() -> fetchBundleTypes(token, program))
                .map(orders -> storeTypes(orders));
        }
        // Wraps the list held at call time.
        return Single.just(cachedOrders);
    }

    public Single<List<Order>> loadBundleOrders(long bundleId) {
        if (bundleId <= 0) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        } else {
            final String token = AuthManager.getInstance().getAuthToken();
            final String program = VirtualServicesManager.getInstance().getSelectedProgramKey();
            // Unlike getBundleOrders, the result only replaces routeList and leaves
            // itemsByListener and currentRoute untouched.
            return Single.fromCallable(() -> fetchItems(bundleId, token, program))
                .map(items -> storeRouteList(items));
        }
    }

    public void setCrewTypeId(int id) {
        if (currentBundle != null) {
            List<VehicleAvailability> groups = currentBundle.getVehicles();
            VehicleAvailability match = null;
            // The loop does not stop at the first hit, so with two entries of crew type 3 only the
            // later one is removed and one stays in the list.
            for (VehicleAvailability g : groups) {
                if (g != null && g.crewGroup.getCrewTypeId() == id) {
                    match = g;
                }
            }
            if (match != null) groups.remove(match);
            // Removing the last vehicle sets the flag, so the next loadBundles result starts with
            // its vehicles cleared.
            hasPendingItems = groups.isEmpty();
        }
    }

    public void setCurrentOrder(Order order) {
        pendingRoute = order;
    }

    public void setCleared(boolean flag) {
        cleared = flag;
    }

    public Single<ru.zenrenix.taxophone.provider.driver.model.NearestAvailability> loadBundles() {
        // Every guarded loader fails early with an IOException, without a network call, when no
        // token is present, no client is selected, or the client may not use special transport.
        if (!AuthManager.getInstance().hasAuthToken()) return Single.error(new java.io.IOException("authorized users only"));
        ru.zenrenix.taxophone.provider.order.model.ClientInfo client = ru.zenrenix.taxophone.provider.clients.ClientRepository.getInstance().getSelectedClient();
        if (client == null) return Single.error(new java.io.IOException("access restricted"));
        if (!client.isCanUseSpecialTransport()) return Single.error(new java.io.IOException("access restricted"));
        final String token = AuthManager.getInstance().getAuthToken();
        final String program = VirtualServicesManager.getInstance().getSelectedProgramKey();
        return Single.fromCallable(() -> fetchAvailability(token, program))
            .doOnSuccess(result -> setNearestAvailability(result));
    }

    public void setBundleId(long id) {
        bundleId = id;
    }

    public void setCancelled(boolean flag) {
        this.isCancelled = flag;
    }

    public Single<OrderBundleIdResponse> loadRoute() {
        if (!AuthManager.getInstance().hasAuthToken()) return Single.error(new IOException("authorized users only"));
        ru.zenrenix.taxophone.provider.order.model.ClientInfo client = ru.zenrenix.taxophone.provider.clients.ClientRepository.getInstance().getSelectedClient();
        if (client == null) return Single.error(new IOException("access restricted"));
        if (!client.isCanUseSpecialTransport()) return Single.error(new IOException("access restricted"));
        final String token = AuthManager.getInstance().getAuthToken();
        // The draft is taken at call time; the program key is not used for order creation.
        DraftOrder draft = OrderManager.getInstance().getSelection();
        // Three steps in order: create the order, chain its stops through AddressRepository, then
        // accept the returned bundle id. A failure at any step ends the Single before bundleId
        // changes.
        return Single.fromCallable(() -> createOrder(token, draft))
            .flatMap(response -> buildRouteChain(draft, response))
            .map(response -> applyBundleIdResponse(response));
    }

    public Single<Boolean> cancelBundle() {
        if (!AuthManager.getInstance().hasAuthToken()) return Single.error(new IOException("authorized users only"));
        ru.zenrenix.taxophone.provider.order.model.ClientInfo client = ru.zenrenix.taxophone.provider.clients.ClientRepository.getInstance().getSelectedClient();
        if (client == null) return Single.error(new IOException("access restricted"));
        if (!client.isCanUseSpecialTransport()) return Single.error(new IOException("access restricted"));
        final String token = AuthManager.getInstance().getAuthToken();
        final String program = VirtualServicesManager.getInstance().getSelectedProgramKey();
        // Emits the Boolean reported by checkBundleActive without changing any state.
        return Single.fromCallable(() -> checkActive(token, program));
    }

    public Single<Map<OrderBundle, List<Order>>> loadListeners() {
        if (!AuthManager.getInstance().hasAuthToken()) return Single.error(new IOException("authorized users only"));
        ru.zenrenix.taxophone.provider.order.model.ClientInfo client = ru.zenrenix.taxophone.provider.clients.ClientRepository.getInstance().getSelectedClient();
        if (client == null) return Single.error(new IOException("access restricted"));
        if (!client.isCanUseSpecialTransport()) return Single.error(new IOException("access restricted"));
        final String token = AuthManager.getInstance().getAuthToken();
        final String program = VirtualServicesManager.getInstance().getSelectedProgramKey();
        return Single.fromCallable(() -> fetchGroups(token, program))
            .map(groups -> syncKeysMap(groups));
    }

    // Polls the order groups every 10 seconds
    public Flowable<List<OrderBundle>> loadOrdersSingle() {
        // Token and program are captured once here; a long-running subscription keeps polling with
        // them until it is disposed.
        if (!AuthManager.getInstance().hasAuthToken()) return Flowable.error(new IOException("authorized users only"));
        ru.zenrenix.taxophone.provider.order.model.ClientInfo client = ru.zenrenix.taxophone.provider.clients.ClientRepository.getInstance().getSelectedClient();
        if (client == null) return Flowable.error(new IOException("access restricted"));
        if (!client.isCanUseSpecialTransport()) return Flowable.error(new IOException("access restricted"));
        final String token = AuthManager.getInstance().getAuthToken();
        final String program = VirtualServicesManager.getInstance().getSelectedProgramKey();
        // interval emits its first tick at once and then every 10 000 ms on RxJava's computation
        // scheduler, so the fetch runs there. Any exception thrown in map ends the stream, and the
        // caller has to subscribe again to resume polling.
        return Flowable.interval(0L, 10_000L, TimeUnit.MILLISECONDS)
            .map(__ -> fetchGroupsWithId(token, program, __))
            .map(groups -> syncKeysToList(groups));
    }

    // Polls the items of the current bundle every 10 seconds
    public Flowable<List<Order>> getOrdersUpdates() {
        // No auth or client check here, and the token is read even when none is present.
        final String token = AuthManager.getInstance().getAuthToken();
        final String program = VirtualServicesManager.getInstance().getSelectedProgramKey();
        return Flowable.interval(0L, 10_000L, TimeUnit.MILLISECONDS)
            .map(__ -> fetchCurrentItems(token, program, __))
            .map(items -> applyStoredUpdates(items));
    }

    public Single<List<ru.zenrenix.taxophone.provider.orderbundle.OrderBundle>> refreshCrews() {
        if (!AuthManager.getInstance().hasAuthToken()) return Single.error(new java.io.IOException("authorized users only"));
        ru.zenrenix.taxophone.provider.order.model.ClientInfo client = ru.zenrenix.taxophone.provider.clients.ClientRepository.getInstance().getSelectedClient();
        if (client == null) return Single.error(new java.io.IOException("access restricted"));
        if (!client.isCanUseSpecialTransport()) return Single.error(new java.io.IOException("access restricted"));
        final String token = AuthManager.getInstance().getAuthToken();
        final String program = VirtualServicesManager.getInstance().getSelectedProgramKey();
        // Bundles are fetched only while the cache is null or empty; clearData empties it so the
        // next call fetches again.
        if (bundleOrders == null || bundleOrders.isEmpty()) {
            return Single.fromCallable(() -> fetchBundles(token, program))
                .map(bundles -> storeBundleOrders(bundles));
        }
        return Single.just(bundleOrders);
    }

    private List storeBundleOrders(List bundles) throws Exception {
        bundleOrders = bundles;
        return bundleOrders;
    }

    /**
     * Leaves bundleId and the selected work type as they are.
     */
    public void clearSelection() {
        currentBundle = null;
        hasPendingItems = false;
    }

    public ru.zenrenix.taxophone.provider.driver.model.NearestAvailability getCurrentBundle() {
        return currentBundle;
    }

    public WorkType getSelectedOrder() {
        return selectedOrder;
    }

    public boolean isActive() {
        return active;
    }

    public boolean hasBundleOrders() {
        // False without a special-transport client; otherwise the answer comes from
        // SelectionManager, not from bundleOrders.
        ru.zenrenix.taxophone.provider.order.model.ClientInfo client = ru.zenrenix.taxophone.provider.clients.ClientRepository.getInstance().getSelectedClient();

        if (client == null || !client.isCanUseSpecialTransport()) {
            return false;
        }

        return ru.zenrenix.taxophone.provider.crew.SelectionManager.getInstance().hasItems();
    }

    public ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo getCurrentListener() {
        // Returns the time zone of the selected bundle key, or null when none is selected.
        if (currentListener != null) return currentListener.getTimeZone();
        return null;
    }

    /**
     * Returns the selected bundle key (currentListener), not currentRoute.
     */
    public OrderBundle getCurrentRoute() {
        return currentListener;
    }

    public ConcurrentHashMap<OrderBundle, List<Order>> getItemsByListener() {
        return itemsByListener;
    }

    public int countItems() {
        int count = 0;

        // The map field is never set to null within the code shown, but callers still get 0 rather
        // than an exception if it is.
        if (itemsByListener != null) {
            count = itemsByListener.size();
        }

        return count;
    }

    public long getBundleId() {
        return bundleId;
    }

    public Order getCurrentRouteItem() {
        return currentRoute;
    }

    public List<Order> getListenerRoutes() {
        // Both guards return a fresh empty list; the currentListener check also avoids
        // ConcurrentHashMap.get throwing on a null key.
        if (itemsByListener.isEmpty()) return new ArrayList<>();
        if (currentListener == null) return new ArrayList<>();
        List<Order> items = itemsByListener.get(currentListener);
        // A found list is the map's own instance, so changes made by the caller show up in
        // itemsByListener.
        return items == null ? new ArrayList<>() : items;
    }

    public List<WorkType> getOrders() {
        return cachedOrders;
    }

    public boolean isCrewGroupFilterEnabled() {
        return cleared;
    }

    /**
     * Clears the bundle-order cache, the pending order and bundle and the route list, but not
     * bundleId, the selection or itemsByListener.
     */
    public void clearData() {
        bundleOrders = null;
        pendingRoute = null;
        pendingBundle = null;
        routeList = null;
    }

    public Order getCurrentOrder() {
        return pendingRoute;
    }

    public List<Order> getAvailableCrews() {
        return routeList;
    }

    public static OrderDataManager getInstance() {
        // The unsynchronized first check skips the lock once the instance exists; the second check
        // inside the lock keeps two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (OrderDataManager.class) {
                if (instance == null) {
                    instance = new OrderDataManager();
                }
            }
        }

        return instance;
    }
}
