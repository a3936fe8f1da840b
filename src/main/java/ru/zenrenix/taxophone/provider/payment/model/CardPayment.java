/*
 * Holds the client-side view of one card payment. Its fields are filled one by one through setters
 * and read back through getters, four status predicates and toString. The status string is the
 * only state the predicates share: each compares it with one fixed value, so at most one of them
 * is true, and an unknown or null status makes all four false. Two getters expose fields under
 * other names: the auth data is the confirmation URL and the auth type is the confirmation value.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import android.text.TextUtils;

public class CardPayment {

    private String paymentId;

    private String cardId;

    private String orderId;

    private String status;

    private String createdAt;

    private String finishedAt;

    private String amount;

    private String commission;

    private String currency;

    private String description;

    private String paymentSystem;

    private String confirmation;

    private String confirmationUrl;

    private String errorMessage;

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getCommission() {
        return commission;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Returns the URL stored by setConfirmationUrl; there is no separate auth data field.
     */
    public String getAuthData() {
        return confirmationUrl;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    /**
     * Returns the value stored by setConfirmation.
     */
    public String getAuthType() {
        return confirmation;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * True only for the exact, case-sensitive status "waiting_confirm". The null check runs first,
     * so an unset status gives false instead of throwing.
     */
    public boolean isAuthRequired() {
        return this.status != null && this.status.equals("waiting_confirm");
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSuccessful() {
        return this.status != null && this.status.equals("success");
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public boolean isPending() {
        return this.status != null && this.status.equals("pending");
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isFailed() {
        return this.status != null && this.status.equals("failed");
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setFinishedAt(String finishedAt) {
        this.finishedAt = finishedAt;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public void setConfirmationUrl(String url) {
        confirmationUrl = url;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Prints five fields and writes the text null for any that is null or empty. For example,
     * status "success" with nothing else set gives "CardPayment: orderId = null, status = success,
     * amount = null, commission = null, currency = null".
     */
    @Override
    public String toString() {
        return "CardPayment: "
                + "orderId = " + (!TextUtils.isEmpty(orderId) ? orderId : "null") + ","
                + " status = " + (!TextUtils.isEmpty(status) ? status : "null") + ","
                + " amount = " + (!TextUtils.isEmpty(amount) ? amount : "null") + ","
                + " commission = " + (!TextUtils.isEmpty(commission) ? commission : "null") + ","
                + " currency = " + (!TextUtils.isEmpty(currency) ? currency : "null");
    }
}
