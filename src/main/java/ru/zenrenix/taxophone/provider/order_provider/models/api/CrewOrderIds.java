package ru.zenrenix.taxophone.provider.order_provider.models.api;

import com.google.gson.annotations.SerializedName;

/**
 * Id экипажа и заказа
 */
public class CrewOrderIds {

    /**
     * Id экипажа
     */
    @SerializedName("crew_id")
    public int crewId;

    /**
     * Ид заказа
     */
    @SerializedName("order_id")
    public int orderId;

    /**
     * Дополнительная подпись (не сериализуется)
     */
    public transient String label;

}
