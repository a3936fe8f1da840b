/*
 * Reply listing orders under a data object, parsed into Order items.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrdersResponse extends BaseResponse {

    @SerializedName("data")
    private OrdersData data;

    /**
     * No data gives a new empty list; data without an orders key gives null.
     */
    public List<Order> getOrders() {
        if (data != null) {
            return data.getOrders();
        } else {
            return new ArrayList<>();
        }
    }

    private static class OrdersData {
        @SerializedName("orders")
        private List<Order> orders;

        List<Order> getOrders() {
            return orders;
        }
    }
}
