/*
 * Gson model of one order bundle, whose @SerializedName annotations map each field to its
 * snake_case JSON key. OrderBundle reads it only through the getters. Keys missing from the JSON
 * leave the primitives at 0 and the strings and list null, and the OrderBundle constructor has to
 * cope with that.
 */
package ru.zenrenix.taxophone.provider.orderbundle;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;

public class OrderBundleDto {

    @SerializedName("id")
    private long id;

    @SerializedName("order_bundle_type_id")
    private int orderBundleTypeId;

    /**
     * Both times stay as raw ISO-8601 strings here; OrderBundle does the parsing.
     */
    @SerializedName("start_time_iso8601")
    private String startTimeIso8601;

    @SerializedName("finish_time_iso8601")
    private String finishTimeIso8601;

    @SerializedName("duration")
    private int duration;

    @SerializedName("addresses")
    private List<OrderAddress> addresses;

    public long getId() {
        return id;
    }

    public int getOrderBundleTypeId() {
        return orderBundleTypeId;
    }

    public String getStartTimeIso8601() {
        return startTimeIso8601;
    }

    public String getFinishTimeIso8601() {
        return finishTimeIso8601;
    }

    public int getDuration() {
        return duration;
    }

    public List<OrderAddress> getAddresses() {
        return addresses;
    }
}
