package ru.zenrenix.taxophone.provider.order_provider.models.order.state;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.order_provider.models.order.api.OrderEntity;

/**
 * Состояние заказа из get_order_state
 */
public class OrderState extends OrderEntity {

    @SerializedName("crew_lat")
    private double latitude;
    @SerializedName("crew_lon")
    private double longitude;
    @SerializedName("crew_accuracy")
    private float accuracy;
    @SerializedName("eta_text")
    private String etaText;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getEtaText() {
        return etaText;
    }
}
