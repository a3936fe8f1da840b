package ru.zenrenix.taxophone.provider.payment.model;

public class PaymentMethod {

    private final double amount;
    private final String taxiId;
    private final String phone;
    private final String email;
    private final String payToken;
    private final String paymentSystem;
    private final String currency;
    private final String ownerId;
    private final long orderId;

    public PaymentMethod(double amount, String taxiId, String phone, String email, String payToken,
                         String paymentSystem, String currency, String ownerId, long orderId) {
        this.amount = amount;
        this.taxiId = taxiId;
        this.phone = phone;
        this.email = email;
        this.payToken = payToken;
        this.paymentSystem = paymentSystem;
        this.currency = currency;
        this.ownerId = ownerId;
        this.orderId = orderId;
    }

    public double getAmount() {
        return amount;
    }

    public String getTaxiId() {
        return taxiId;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPayToken() {
        return payToken;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOwnerId() {
        return ownerId;
    }

    // No order yet (payment before the order is created)
    public Long getOrderId() {
        return orderId > 0 ? orderId : null;
    }
}
