package ru.zenrenix.taxophone.provider.order_provider.models.order.list;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.order_provider.models.order.api.OrderEntity;

/**
 * Заказ из списка get_my_orders
 */
public class OrderListItem extends OrderEntity {

    @SerializedName("vtm_key")
    private String programKey;
    @SerializedName("is_taxophone_order")
    private boolean isAvailable;

    public long getId() {
        return getOrderId();
    }

    public String getProgramKey() {
        return programKey;
    }

    public void setProgramKey(String programKey) {
        this.programKey = programKey;
    }

    public boolean isAvailable() {
        return isAvailable;
    }
}
