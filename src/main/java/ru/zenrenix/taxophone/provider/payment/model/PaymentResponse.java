/*
 * Gson target for the "data" object of a payment reply. The id sits at the top level and the
 * remaining fields sit in a nested attributes object. Package-private getters flatten those
 * attributes so that PaymentResult, in the same package, can copy them.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.annotations.SerializedName;

public class PaymentResponse {

    @SerializedName("id")
    private String id;

    @SerializedName("attributes")
    private PaymentAttributes attributes;

    String getId() {
        return id;
    }

    /**
     * This getter and every one below it reads through attributes without a check, so the reply
     * must contain an "attributes" object.
     */
    String getCardId() {
        return attributes.cardId;
    }

    String getAmount() {
        return attributes.amount;
    }

    String getCommission() {
        return attributes.commission;
    }

    String getCurrency() {
        return attributes.currency;
    }

    String getDescription() {
        return attributes.description;
    }

    String getStatus() {
        return attributes.status;
    }

    String getCreatedAt() {
        return attributes.createdAt;
    }

    String getFinishedAt() {
        return attributes.finishedAt;
    }

    String getPaymentSystems() {
        return attributes.paymentSystems;
    }

    private class PaymentAttributes {

        @SerializedName("card_id")
        private String cardId;

        @SerializedName("status")
        private String status;

        @SerializedName("created")
        private String createdAt;

        @SerializedName("finished")
        private String finishedAt;

        @SerializedName("amount")
        private String amount;

        /**
         * The wire key is spelled "comission"; it must match the server's JSON exactly for this
         * field to be filled.
         */
        @SerializedName("comission")
        private String commission;

        @SerializedName("currency")
        private String currency;

        @SerializedName("description")
        private String description;

        @SerializedName("payment_systems")
        private String paymentSystems;
    }
}
