package ru.zenrenix.taxophone.provider.address2;

import android.text.TextUtils;

import io.reactivex.b_2;
import io.reactivex.c.h;
import io.reactivex.d_2;
import io.reactivex.l;
import io.reactivex.q;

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
    private AddressBeforeCreating currentOrder;
    private AddressSelectionState mapPanel;
    private MarkerKind addressPanel = null;
    private MainActivity.ScreenMode callback;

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

    private static OrderCreateResponse passThrough(OrderCreateResponse response) throws Exception {
        return response;
    }

    private static OrderBundleIdResponse passThroughRoute(OrderBundleIdResponse bundleResponse) throws Exception {
        return bundleResponse;
    }

    private d_2 addFromOrder(AddressBeforeCreating order) throws Exception {
        return saveAddress(new OrderCacheItem(order));
    }

    private static boolean hasTitle(AddressBeforeCreating order) throws Exception {
        return order != null && !TextUtils.isEmpty(order.getLabel());
    }

    private d_2 replaceFromOrder(AddressBeforeCreating order) throws Exception {
        return saveAddress(new OrderCacheItem(order));
    }

    private static boolean isValidOrder(AddressBeforeCreating order) throws Exception {
        return order != null && !order.hasPlace() && !TextUtils.isEmpty(order.getLabel());
    }

    private static Iterable<AddressBeforeCreating> listAsIterable(List<AddressBeforeCreating> list) throws Exception {
        return list;
    }

    private static Iterable<AddressBeforeCreating> orderListAsIterable(List<AddressBeforeCreating> list) throws Exception {
        return list;
    }

    public b_2 saveAddress(OrderCacheItem address) {
        return AddressStore.insertHistory(address);
    }

    public b_2 saveAddressWithId(OrderCacheItem address, Integer oldServerId) {
        return AddressStore.updateAddress(address, oldServerId);
    }

    // Saves every valid address of the list to history, then emits the given response
    public q<OrderCreateResponse> chainOrdersToAddress(List<AddressBeforeCreating> list, OrderCreateResponse response) {
        if (list.size() == 0) {
            return q.b(() -> passThrough(response));
        }
        return l.a(list)
                .d(AddressRepository::orderListAsIterable)
                .a((h<AddressBeforeCreating>) AddressRepository::isValidOrder)
                .c(this::replaceFromOrder)
                .a(response);
    }

    public q<OrderBundleIdResponse> chainOrdersToRoute(List<AddressBeforeCreating> list, OrderBundleIdResponse bundleResponse) {
        if (list.size() == 0) {
            return q.b(() -> passThroughRoute(bundleResponse));
        }
        return l.a(list)
                .d(AddressRepository::listAsIterable)
                .a((h<AddressBeforeCreating>) AddressRepository::hasTitle)
                .c(this::addFromOrder)
                .a(bundleResponse);
    }

    public void setCurrentOrder(AddressBeforeCreating currentOrder) {
        if (currentOrder == null) {
            this.currentOrder = null;
            return;
        }

        if (this.currentOrder != null && !TextUtils.isEmpty(this.currentOrder.getEntrance())) {
            currentOrder.setEntrance(this.currentOrder.getEntrance());
        }

        this.currentOrder = currentOrder;
    }

    public void setCallback(MainActivity.ScreenMode callback) {
        this.callback = callback;
    }

    public void setAddressPanel(MarkerKind addressPanel) {
        this.addressPanel = addressPanel;
    }

    public void setMapPanel(AddressSelectionState mapPanel) {
        this.mapPanel = mapPanel;
    }

    public b_2 addToFavorites(OrderCacheItem item) {
        return AddressStore.addToFavorites(item);
    }

    public b_2 addToHistory(OrderCacheItem item) {
        return AddressStore.saveHistoryEntry(item);
    }

    private ArrayList<OrderCacheItem> filterAddresses(List<OrderCacheItem> list) {
        ArrayList<OrderCacheItem> filtered = new ArrayList<>();
        for (OrderCacheItem item : list) {
            if (!TextUtils.isEmpty(item.getLabel()) && AddressSorter.isSuitableOrder(item, true, false) && AddressSorter.isSuitableOrder(item, false, false)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    public q<List<OrderCacheItem>> queryHistory() {
        return q.b((Callable<List<OrderCacheItem>>) AddressStore::loadHistory);
    }

    public q<List<OrderCacheItem>> loadHistory() {
        return queryHistory().b(this::filterAddresses);
    }

    public q<List<OrderCacheItem>> queryFavorites() {
        return q.b((Callable<List<OrderCacheItem>>) AddressStore::loadFavorites);
    }

    public q<List<OrderCacheItem>> loadFavorites() {
        return queryFavorites().b(this::filterAddresses);
    }

    public MarkerKind getAddressPanel() {
        return addressPanel;
    }

    public AddressSelectionState getMapPanel() {
        return mapPanel;
    }

    public MainActivity.ScreenMode getCallback() {
        return callback;
    }

    public AddressBeforeCreating getCurrentOrder() {
        return currentOrder;
    }

    public int getFavoritesLimit() {
        return AddressStore.getFavoritesLimit();
    }
}
