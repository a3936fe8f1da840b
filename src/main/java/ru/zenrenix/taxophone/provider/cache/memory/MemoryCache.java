/*
 * Keeps order and crew data in memory in two stores. A list buffer holds the order list and the
 * crew list. A keyed store holds objects under string keys built from their class name and ids. A
 * crew added through addItem goes into both stores, while orders are stored as a list and read
 * back one at a time by key. The list getters return a new empty list when the buffer has none, so
 * callers never get null from them.
 */
package ru.zenrenix.taxophone.provider.cache.memory;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.cache2.HistoryBuffer;
import ru.zenrenix.taxophone.provider.cache2.OrderHistoryStore;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.Order;

/**
 * Хранилище данных заказов в памяти устройства.
 * Хранение данных происходит в двух контейнерах:
 * <ul>
 *  <li>списках заказов и экипажей</li>
 *  <li>объектах, сохранённых по ключу</li>
 * </ul>
 */
public class MemoryCache {
    private HistoryBuffer listStore = new HistoryBuffer();
    private OrderHistoryStore itemMap = new OrderHistoryStore();

    public void clearLists() {
        listStore.clear();
    }

    /**
     * Each key joins the runtime simple class name with ids. An OrderInfo with id 42 gives
     * OrderInfo_42, and a Crew with item id 3 and driver id 7 gives Crew_3_7. Any other type is
     * keyed by its class name alone, so all its instances share one key. A null item throws
     * NullPointerException.
     */
    private String buildKey(Object item) {
        if (item instanceof OrderInfo) {
            OrderInfo orderInfo = (OrderInfo) item;

            return orderInfo.getClass().getSimpleName() + "_" + orderInfo.getOrderId();
        } else if (item instanceof Crew) {
            Crew crew = (Crew) item;

            return crew.getClass().getSimpleName() + "_" + crew.getItemId() + "_" + crew.getDriverId();
        }

        return item.getClass().getSimpleName();
    }

    public Single<Order> getOrder(OrderInfo orderInfo) {
        Order order = itemMap.load(buildKey(orderInfo));

        return Single.just(order);
    }

    /**
     * The new empty list is not put into the buffer, so anything added to it is not kept.
     */
    public List<OrderInfo> getOrders() {
        List<OrderInfo> orders = listStore.getOrders();
        if (orders == null || orders.isEmpty()) {
            orders = new ArrayList<>();
        }

        return orders;
    }

    public void storeOrders(List<OrderInfo> list) {
        listStore.setOrders(list);
    }

    public void storeObject(Object item) {
        listStore.removeItem(item);
    }

    public List<Crew> getItems() {
        List<Crew> items = listStore.getSummaries();

        if (items == null || items.isEmpty()) {
            items = new ArrayList<>();
        }

        return items;
    }

    /**
     * Drops only the keyed store's expired entries; the list buffer is untouched.
     */
    public void clearMap() {
        itemMap.clearExpired();
    }

    public Crew getItem(Crew crew) {
        return itemMap.loadSummary(buildKey(crew));
    }

    public void putValue(Object item) {
        itemMap.save(item, buildKey(item));
    }

    /**
     * A null crew is ignored. The crew is appended to the buffer's list only when that list exists
     * and holds no entry with the same item id and driver id. It is saved in the keyed store on
     * every call, replacing any earlier entry under the same key.
     */
    public void addItem(Crew crew) {
        if (crew == null) {
            return;
        }

        List<Crew> items = listStore.getSummaries();

        if (items != null && !containsItem(crew, items)) {
            items.add(crew);
        }

        itemMap.save(crew, buildKey(crew));
    }

    public Single<Boolean> removeKey(Object item) {
        boolean result = itemMap.remove(buildKey(item));

        return Single.just(result);
    }

    /**
     * Two crews match when both their item id and driver id are equal, and null entries are
     * skipped. The crew argument must be non-null once a non-null entry is compared.
     */
    public boolean containsItem(Crew crew, List<Crew> summaries) {
        if (summaries == null || summaries.isEmpty()) {
            return false;
        }

        for (Crew crew1 : summaries) {
            if (crew1 == null) {
                continue;
            }

            if (crew1.getItemId() == crew.getItemId() &&
                    crew1.getDriverId() == crew.getDriverId()) {
                return true;
            }
        }

        return false;
    }
}
