/*
 * Holds shared address state for the order screens and wraps the AddressStore calls for history
 * and favorites. The two chain methods take the addresses of a newly created order or route,
 * filter them, and save each one kept to history as an OrderCacheItem. They then emit the server
 * response they were given. The two load methods read history or favorites lazily and drop entries
 * that fail the label and sorter checks. The remaining fields only hold UI state that callers set
 * and later read back through the one instance returned by getInstance.
 */
package ru.zenrenix.taxophone.provider.address2;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.address.AddressSorter;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundleIdResponse;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;
import ru.zenrenix.taxophone.provider.address.store.AddressStore;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.create.OrderCreateResponse;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.cancel.AddressSelectionState;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;

public class AddressRepository {

    private static AddressRepository instance;
    /**
     * Address being edited before an order exists; setNewAddress carries its entrance over to the
     * next value stored here.
     */
    private AddressBeforeCreating currentOrder;
    private AddressSelectionState mapPanel;
    private MarkerKind addressPanel = null;
    private MainActivity.ScreenMode callback;

    /**
     * Double-checked creation: the outer check skips the lock once the instance exists. The inner
     * check stops two threads that both passed the outer check from each building an instance.
     */
    public static AddressRepository getInstance() {
        if (instance == null) {
            synchronized (AddressRepository.class) {
                if (instance == null) {
                    instance = new AddressRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Identity function, so the empty-list path still yields a deferred Single that emits the
     * given response.
     */
    private static OrderCreateResponse passThrough(OrderCreateResponse response) throws Exception {
        return response;
    }

    private static OrderBundleIdResponse passThroughRoute(OrderBundleIdResponse bundleResponse) throws Exception {
        return bundleResponse;
    }

    private CompletableSource addFromOrder(AddressBeforeCreating order) throws Exception {
        return saveAddress(new OrderCacheItem(order));
    }

    /**
     * Accepts any non-null address with a non-empty label, including ones for which hasPlace is
     * true. Route chaining therefore saves more entries than order chaining does.
     */
    private static boolean hasTitle(AddressBeforeCreating order) throws Exception {
        return order != null && !TextUtils.isEmpty(order.getLabel());
    }

    private CompletableSource replaceFromOrder(AddressBeforeCreating order) throws Exception {
        return saveAddress(new OrderCacheItem(order));
    }

    private static boolean isValidOrder(AddressBeforeCreating order) throws Exception {
        // Stricter than hasTitle: an address with hasPlace true is skipped even if it has a label.
        return order != null && !order.hasPlace() && !TextUtils.isEmpty(order.getLabel());
    }

    private static Iterable<AddressBeforeCreating> listAsIterable(List<AddressBeforeCreating> list) throws Exception {
        return list;
    }

    private static Iterable<AddressBeforeCreating> orderListAsIterable(List<AddressBeforeCreating> list) throws Exception {
        return list;
    }

    public Completable saveAddress(OrderCacheItem address) {
        return AddressStore.insertHistory(address);
    }

    public Completable updateFavorite(OrderCacheItem address, Integer oldServerId) {
        return AddressStore.updateAddress(address, oldServerId);
    }

    // Saves every valid address of the list to history, then emits the given response
    public Single<OrderCreateResponse> chainOrdersToAddress(List<AddressBeforeCreating> list, OrderCreateResponse response) {
        // An empty list skips the save pipeline and just emits the response when subscribed.
        if (list.size() == 0) {
            return Single.fromCallable(() -> passThrough(response));
        }
        // just emits the list once and flatMapIterable splits it into single addresses. Each
        // address that passes the filter becomes a save Completable, and these run merged.
        // toSingleDefault emits the response only after every save completes. If any save fails,
        // the Single fails with that error instead of emitting the response.
        return Observable.just(list)
                .flatMapIterable(AddressRepository::orderListAsIterable)
                .filter((Predicate<AddressBeforeCreating>) AddressRepository::isValidOrder)
                .flatMapCompletable(this::replaceFromOrder)
                .toSingleDefault(response);
    }

    public Single<OrderBundleIdResponse> chainOrdersToRoute(List<AddressBeforeCreating> list, OrderBundleIdResponse bundleResponse) {
        if (list.size() == 0) {
            return Single.fromCallable(() -> passThroughRoute(bundleResponse));
        }
        return Observable.just(list)
                .flatMapIterable(AddressRepository::listAsIterable)
                .filter((Predicate<AddressBeforeCreating>) AddressRepository::hasTitle)
                .flatMapCompletable(this::addFromOrder)
                .toSingleDefault(bundleResponse);
    }

    /**
     * Passing null clears the stored address. Otherwise a non-empty entrance on the previous
     * address is written onto the new one, even if the new one has its own. For example, previous
     * entrance 2 and new entrance 5 store the new address with entrance 2. The argument object is
     * changed in place.
     */
    public void setNewAddress(AddressBeforeCreating currentOrder) {
        if (currentOrder == null) {
            this.currentOrder = null;
            return;
        }

        if (this.currentOrder != null && !TextUtils.isEmpty(this.currentOrder.getEntrance())) {
            currentOrder.setEntrance(this.currentOrder.getEntrance());
        }

        this.currentOrder = currentOrder;
    }

    public void setSavedScreenMode(MainActivity.ScreenMode callback) {
        this.callback = callback;
    }

    public void setAddressPanel(MarkerKind addressPanel) {
        this.addressPanel = addressPanel;
    }

    public void setMapPanel(AddressSelectionState mapPanel) {
        this.mapPanel = mapPanel;
    }

    public Completable addFavorite(OrderCacheItem item) {
        return AddressStore.addToFavorites(item);
    }

    public Completable deleteFavorite(OrderCacheItem item) {
        return AddressStore.deleteFavorite(item);
    }

    public Completable addToHistory(OrderCacheItem item) {
        return AddressStore.saveHistoryEntry(item);
    }

    /**
     * Keeps an item only if its label is non-empty and AddressSorter.isSuitableOrder passes for
     * both flag pairs (true, false) and (false, false). Any item failing one of the three tests is
     * dropped. A null item in the list would throw on getLabel.
     */
    private ArrayList<OrderCacheItem> filterAddresses(List<OrderCacheItem> list) {
        ArrayList<OrderCacheItem> filtered = new ArrayList<>();
        for (OrderCacheItem item : list) {
            if (!TextUtils.isEmpty(item.getLabel()) && AddressSorter.isSuitableOrder(item, true, false) && AddressSorter.isSuitableOrder(item, false, false)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    public Single<List<OrderCacheItem>> getRecentAddresses() {
        // fromCallable defers loadHistory until subscription and runs it on the subscriber's
        // thread. An exception thrown there becomes the Single's error.
        return Single.fromCallable((Callable<List<OrderCacheItem>>) AddressStore::loadHistory);
    }

    public Single<List<OrderCacheItem>> loadOrderAddresses() {
        // Same history as getRecentAddresses, reduced by filterAddresses.
        return getRecentAddresses().map(this::filterAddresses);
    }

    public Single<List<OrderCacheItem>> getFavoriteAddresses() {
        return Single.fromCallable((Callable<List<OrderCacheItem>>) AddressStore::loadFavorites);
    }

    public Single<List<OrderCacheItem>> loadFavoriteAddresses() {
        return getFavoriteAddresses().map(this::filterAddresses);
    }

    public MarkerKind getSavedMarkerKind() {
        return addressPanel;
    }

    public AddressSelectionState getSavedDisplayingType() {
        return mapPanel;
    }

    public MainActivity.ScreenMode getSavedScreenMode() {
        return callback;
    }

    public AddressBeforeCreating getNewAddress() {
        return currentOrder;
    }

    public int getFavoritesLimit() {
        return AddressStore.getFavoritesLimit();
    }
}
