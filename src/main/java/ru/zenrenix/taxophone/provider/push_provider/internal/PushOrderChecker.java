/*
 * Checks whether a push message's bundle id and order id, given as strings, point to a
 * non-terminal order currently held by OrderDataManager. It parses both ids, finds the bundle key
 * in the manager's map by id, then scans that bundle's order list; empty, unparseable or unmatched
 * input gives false.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal;

import android.text.TextUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.Order;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundle;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class PushOrderChecker {

    public static boolean matchesOrder(String orderBundleIdStr, String orderIdStr) {

        // Either id being empty returns false before any parsing is tried.
        if (TextUtils.isEmpty(orderBundleIdStr) || TextUtils.isEmpty(orderIdStr)) {
            return false;
        }

        long orderBundleId, orderId;

        try {
            orderBundleId = Long.parseLong(orderBundleIdStr);
            orderId = Long.parseLong(orderIdStr);
        } catch (NumberFormatException e) {
            // A non-numeric id such as "12a" is logged and treated as no match.
            AppLogger.getInstance().logException(e);
            return false;
        }

        ConcurrentHashMap<OrderBundle, List<Order>> itemsByListener = OrderDataManager.getInstance().getItemsByListener();
        if (itemsByListener == null) {
            return false;
        }

        //--------------------------------------
        //--------------- BUNDLE ---------------
        OrderBundle foundBundle = null;
        Set<OrderBundle> bundleKeys = itemsByListener.keySet();
        // Keys are compared by getId rather than looked up directly, so a bundle matches on its id
        // alone and the first match wins.
        for (OrderBundle orderBundle : bundleKeys) {
            if (orderBundle != null && orderBundle.getId() == orderBundleId) {
                foundBundle = orderBundle;
                break;
            }
        }
        if (foundBundle == null) {
            return false;
        }

        //---------------------------------------
        //--------------- ORDERS ---------------
        List<Order> orders = itemsByListener.get(foundBundle);
        if (orders == null) {
            return false;
        }

        for (Order order : orders) {
            // An order whose id matches but which is terminal does not count, so the scan goes on.
            if (order != null && order.getId() == orderId && !order.isTerminal()) {
                return true;
            }
        }

        return false;
    }
}
