package ru.zenrenix.taxophone.provider.order_provider.models.order.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderOptions implements Serializable {

    @SerializedName("total_sum")
    private double total;
    @SerializedName("cash_sum")
    private double cashSum;
    @SerializedName("cashless_sum")
    private double cashlessSum;
    @SerializedName("bank_card_sum")
    private double cardSum;
    @SerializedName("discount_sum")
    private double discount;
    @SerializedName("paid_sum")
    private double paidSum;
    @SerializedName("bonus_sum")
    private double bonus;
    @SerializedName("payment_type")
    private String paymentType;
    @SerializedName("note")
    private String note;
    @SerializedName("tariff_name")
    private String tariffName;
    @SerializedName("car_class")
    private String carClass;
    @SerializedName("currency")
    private String currency;
    @SerializedName("is_active")
    private boolean isActive;
    @SerializedName("cashless_enabled")
    private boolean isCashlessEnabled;
    @SerializedName("paid_enabled")
    private boolean isPaidEnabled;

    public double getTotal() {
        return total;
    }

    public double getTotalSum() {
        return total;
    }

    public String getNote() {
        return note;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getDiscount() {
        return discount;
    }

    public double getCardSum() {
        return cardSum;
    }

    public double getPaidSum() {
        return paidSum;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isCashlessEnabled() {
        return isCashlessEnabled;
    }

    public boolean isPaidEnabled() {
        return isPaidEnabled;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public void setCarClass(String carClass) {
        this.carClass = carClass;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setTotalCost(double totalCost) {
        this.total = totalCost;
    }

    public void setBonus(double bonus) {
        this.bonus = bonus;
    }
}
