/*
 * Request body for an order bundle with type id, start time, duration, addresses and crew group
 * references, using the same JSON keys as OrderBundleDraft but with no comment.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;

public class OrderBundleRequest {
    @SerializedName("order_bundle_type_id")
    private int orderBundleTypeId;
    @SerializedName("start_time_iso8601")
    private String startTime;
    @SerializedName("duration")
    private int duration;
    @SerializedName("addresses")
    private List<OrderAddress> addresses;
    @SerializedName("vehicles")
    private List<CrewGroupRef> vehicles;

    /**
     * Stores the given lists by reference, so later changes to them show up when the request is
     * serialized.
     */
    public OrderBundleRequest(int orderBundleTypeId, String startTime, int duration, List<OrderAddress> addresses, List<CrewGroupRef> vehicles) {
        this.orderBundleTypeId = orderBundleTypeId;
        this.startTime = startTime;
        this.duration = duration;
        this.addresses = addresses;
        this.vehicles = vehicles;
    }
}
