/*
 * Mutable bean with the detailed part of an order: tariff, chosen option ids, start and end zone
 * ids, comment, payment feedback, fare, discount and client id. OrderInfo holds one of these and
 * reads it for zone lookup, option text and tariff class. Every field is set through a plain
 * setter with no checks. Unset ints stay 0 and unset references stay null.
 */
package ru.zenrenix.taxophone.provider.order;

import java.io.Serializable;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.order.details.Feedback;

public class OrderDetails implements Serializable {
    /**
     * OrderInfo treats 0 as having no tariff and falls back to a default crew type.
     */
    private int tariffId;

    private String tariffName;

    /**
     * Matched by OrderInfo against tariff ids to build the options text. The setter keeps the
     * caller's list reference.
     */
    private List<Integer> optionIds;

    /**
     * This and zoneToId together form the key OrderInfo uses to find a cached Crew.
     */
    private int zoneFromId;

    private int zoneToId;

    private String comment;

    private Feedback payment;

    /**
     * Fare is Serializable, so it travels with this object when it is serialized.
     */
    private Fare fare;

    private int discountPercent;

    private int clientId;

    public int getTariffId() {
        return tariffId;
    }

    public void setTariffId(int tariffId) {
        this.tariffId = tariffId;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public void setOptionIds(List<Integer> optionIds) {
        this.optionIds = optionIds;
    }

    public void setPayment(Feedback payment) {
        this.payment = payment;
    }

    public void setFare(Fare fare) {
        this.fare = fare;
    }

    public int getZoneFromId() {
        return zoneFromId;
    }

    public void setZoneFromId(int zoneFromId) {
        this.zoneFromId = zoneFromId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getZoneToId() {
        return zoneToId;
    }

    public void setZoneToId(int zoneToId) {
        this.zoneToId = zoneToId;
    }

    public Feedback getPayment() {
        return payment;
    }

    public void setDiscountPercent(int discountPercent) {
        this.discountPercent = discountPercent;
    }

    public List<Integer> getOptionIds() {
        return optionIds;
    }

    public Fare getFare() {
        return fare;
    }

    public String getTariffName() {
        return tariffName;
    }

    public String getComment() {
        return comment;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }
}
