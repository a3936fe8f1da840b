/*
 * Holds the order state that Gson reads from get_order_state. It adds bill, auto payment, payment
 * info and ETA text to the fields inherited from OrderEntity. Gson fills the private fields by
 * their serialized names, and callers read them only through the getters.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order.state;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.order_provider.models.order.api.OrderEntity;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.OrderOptions;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.OrderStatus;

/**
 * Состояние заказа из get_order_state
 */
public class OrderState extends OrderEntity {

    @SerializedName("bill")
    private OrderOptions bill;
    @SerializedName("auto_payment")
    private OrderStatus autoPayment;
    /**
     * Gson leaves a field null when its key is missing from the JSON, so any of these getters can
     * return null.
     */
    @SerializedName("payment_info")
    private String paymentInfo;
    @SerializedName("eta_text")
    private String etaText;

    public OrderOptions getBill() {
        return bill;
    }

    public OrderStatus getAutoPayment() {
        return autoPayment;
    }

    public String getPaymentInfo() {
        return paymentInfo;
    }

    public String getEtaText() {
        return etaText;
    }
}
