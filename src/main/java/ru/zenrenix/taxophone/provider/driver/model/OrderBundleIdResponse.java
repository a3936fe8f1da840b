/*
 * Reply to a bundle creation carrying the new bundle id inside a data object.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import com.google.gson.annotations.SerializedName;

public class OrderBundleIdResponse extends BaseResponse {

    @SerializedName("data")
    private OrderBundleIdData data;

    /**
     * Reads the id straight from data, so call it only when data is present.
     */
    public int getOrderBundleId() {
        return data.orderBundleId;
    }


    private static class OrderBundleIdData {
        @SerializedName("order_bundle_id")
        private int orderBundleId;
    }
}
