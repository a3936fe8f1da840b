/*
 * Request body for ordering a crew, written by Gson under the snake_case names given on each
 * field: addresses, comment, crew group, client id, requirement ids, and the pickup time or a flag
 * for now.
 */
package ru.zenrenix.taxophone.provider.crewinfo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;

public class CrewOrderRequest {

    @SerializedName("comment")
    public String comment;
    @SerializedName("addresses")
    public List<OrderAddress> addresses;
    @SerializedName("source_time")
    public String sourceTime;
    @SerializedName("source_time_is_now")
    public boolean sourceTimeIsNow;
    @SerializedName("crew_group")
    public int crewGroup;
    @SerializedName("client_id")
    public int clientId;
    @SerializedName("requirements")
    public List<Long> requirements;

}
