package ru.zenrenix.taxophone.provider.order_provider.models.order;

import com.google.gson.annotations.SerializedName;

/**
 * Изменение состояния заказа, пришедшее в push-уведомлении
 */
public class OrderUpdate {

    @SerializedName("order_id")
    private long orderId;
    @SerializedName("state")
    private String state;

    public long getOrderId() {
        return orderId;
    }

    public String getState() {
        return state;
    }
}
