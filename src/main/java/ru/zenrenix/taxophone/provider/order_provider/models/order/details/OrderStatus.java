/*
 * Holds a status string and a hold status string, both read-only. Order parses its auto_payment
 * block into this class.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order.details;

import com.google.gson.annotations.SerializedName;

public class OrderStatus {

    @SerializedName("status")
    private String status;

    @SerializedName("hold_status")
    private String holdStatus;

    public String getStatus() {
        return status;
    }

    public String getHoldStatus() {
        return holdStatus;
    }

}
