package ru.zenrenix.taxophone.provider.payment.model;

public class PaymentToken {

    private final long orderId;
    private final String paymentId;
    private final String ownerId;

    public PaymentToken(long orderId, String paymentId, String ownerId) {
        this.orderId = orderId;
        this.paymentId = paymentId;
        this.ownerId = ownerId;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getOwnerId() {
        return ownerId;
    }
}
