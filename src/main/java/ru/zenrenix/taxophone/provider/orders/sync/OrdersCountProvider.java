/*
 * Reads the integer "orders_count" setting from ConfigManager.
 */
package ru.zenrenix.taxophone.provider.orders.sync;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class OrdersCountProvider {

    public int getOrdersCount() {
        return ConfigManager.getInstance().getInt("orders_count");
    }
}
