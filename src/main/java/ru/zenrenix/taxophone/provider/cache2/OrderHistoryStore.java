/*
 * Public entry to the order history cache that forwards every call to a single OrderHistoryCache
 * instance.
 */
package ru.zenrenix.taxophone.provider.cache2;

import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.Order;

public class OrderHistoryStore {
    private OrderHistoryCache cache;

    public OrderHistoryStore() {
        cache = new OrderHistoryCache();
    }

    public Crew loadSummary(String key) {
        return cache.loadSummary(key);
    }

    public void clearExpired() {
        cache.clearExpired();
    }

    /**
     * Objects other than OrderInfo or Crew, including null, are dropped silently and nothing is
     * written.
     */
    public void save(Object item, String key) {
        if (item instanceof OrderInfo || item instanceof Crew) {
            cache.save(item, key);
        }
    }

    /**
     * A valid key yields an Order, which is blank when nothing was stored.
     */
    public Order load(String key) {
        return cache.load(key);
    }

    public boolean remove(String key) {
        return cache.remove(key);
    }
}
