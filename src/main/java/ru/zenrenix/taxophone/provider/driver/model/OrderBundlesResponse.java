/*
 * Reply listing order bundles under a data object; the list holds OrderBundle items as parsed by
 * Gson.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrderBundlesResponse extends BaseResponse {

    @SerializedName("data")
    private OrderBundlesData data;

    /**
     * An absent data object gives a new empty list, but data without an order_bundles key returns
     * null.
     */
    public List<OrderBundle> getOrderBundles() {
        if (data != null) {
            return data.getOrderBundles();
        } else {
            return new ArrayList<>();
        }
    }

    private static class OrderBundlesData {
        @SerializedName("order_bundles")
        private List<OrderBundle> orderBundles;

        List<OrderBundle> getOrderBundles() {
            return orderBundles;
        }
    }
}
