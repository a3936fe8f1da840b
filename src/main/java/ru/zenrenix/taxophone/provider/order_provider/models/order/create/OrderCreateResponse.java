/*
 * Holds the reply to an order-creation call as Gson parses it: a numeric result code and an
 * optional data block carrying the new order id. Each predicate compares the code against one
 * fixed value and returns false when the code is missing. getOrderId returns null when the data
 * block is missing.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order.create;

import com.google.gson.annotations.SerializedName;

public class OrderCreateResponse {

    /**
     * Wraps the id of the created order, which arrives nested under the data key.
     */
    public class OrderData {

        @SerializedName("order_id")
        public Long orderId;

    }

    @SerializedName("code")
    public Integer code;

    @SerializedName("data")
    public OrderData data;

    public void setCode(Integer code) {
        this.code = code;
    }

    /**
     * A missing code counts as failure. equals compares Integer values, not identities, so any
     * boxed 0 matches.
     */
    public boolean isSuccess() {
        return (this.code != null) && (this.code.equals(0));
    }

    /**
     * Like the other isCodeN methods, this one is true only for the exact code in its name and
     * false for a null code.
     */
    public boolean isCode8() {
        return (this.code != null) && (this.code.equals(8));
    }

    public boolean isCode112() {
        return (this.code != null) && (this.code.equals(112));
    }

    public boolean isCode122() {
        return (this.code != null) && (this.code.equals(122));
    }

    public boolean isCode106() {
        return (this.code != null) && (this.code.equals(106));
    }

    /**
     * Returns null when the data block is absent, and also when it is present without order_id.
     */
    public Long getOrderId() {
        return (this.data != null) ? this.data.orderId : null;
    }

}
