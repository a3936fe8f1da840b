/*
 * Flattened payment outcome built from a PaymentResponse. Its payment id is what
 * OrderPaymentService puts into a PaymentToken. Only id, card_id, amount, comission and currency
 * carry Gson names, and Gson skips the transient fields.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.annotations.SerializedName;

public class PaymentResult {

    /**
     * Shared instance made by the private constructor, with every string null and amount 0.
     */
    public final static PaymentResult EMPTY = new PaymentResult();

    @SerializedName("id")
    private String paymentId;

    @SerializedName("card_id")
    private String cardId;

    private transient String status;

    private transient String createdAt;

    private transient String finishedAt;

    @SerializedName("amount")
    private double amount;

    @SerializedName("comission")
    private String commission;

    @SerializedName("currency")
    private String currency;

    private transient String description;

    private transient String paymentSystems;

    private PaymentResult() {

    }

    public PaymentResult(PaymentResponse response) {

        // A null response leaves the same defaults that EMPTY has.
        if (response != null) {

            paymentId = response.getId();
            cardId = response.getCardId();
            try {
                // The amount arrives as text, so "250.50" becomes 250.5. A missing or non-numeric
                // value leaves amount at 0.
                amount = Double.parseDouble(response.getAmount());
            } catch (NumberFormatException | NullPointerException ignored) {

            }
            commission = response.getCommission();
            currency = response.getCurrency();
            description = response.getDescription();
            status = response.getStatus();
            createdAt = response.getCreatedAt();
            finishedAt = response.getFinishedAt();
            paymentSystems = response.getPaymentSystems();
        }
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getCardId() {
        return cardId;
    }
}
