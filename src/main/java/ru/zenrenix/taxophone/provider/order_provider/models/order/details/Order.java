/*
 * Holds an existing order as Gson parses it: times, addresses, requirements, tariff, state,
 * assigned crew, bill, payment status, feedback, client details, crew track and fare. Several
 * accessors use names that differ from their fields: getOptionIds returns requirements,
 * getTariffId returns crewGroup, getCrew returns crewInfo, getOptions returns bill, and
 * getFinishTime and setFinishTime use finishTimeIso8601. The setters let code assemble an Order by
 * hand. Fields without setters, such as state, abortReason, crewTrack, tariffName and
 * discountPercent, can only be filled by parsing.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order.details;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.crewinfo.model.CrewUpdate;
import ru.zenrenix.taxophone.provider.order.Fare;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;

public class Order {

    /**
     * A long that is 0 when the JSON has no order_id.
     */
    @SerializedName("order_id")
    private long orderId;
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("create_time")
    private String createTime;
    /**
     * Parsed from is_prior and read through isPrior().
     */
    @SerializedName("is_prior")
    private boolean isPrior;
    @SerializedName("is_taxophone_order")
    private boolean isTaxophoneOrder;
    @SerializedName("vtm_key")
    private String vtmKey;
    @SerializedName("addresses")
    private List<OrderAddress> addresses;
    /**
     * A list of Integer, while CreateOrderRequest sends requirements as a list of Long, so
     * converting between them needs an explicit step.
     */
    @SerializedName("requirements")
    private List<Integer> requirements;
    @SerializedName("crew_group")
    private int crewGroup;
    @SerializedName("comment")
    private String comment;
    @SerializedName("state")
    private String state;
    @SerializedName("abort_reason")
    private String abortReason;
    @SerializedName("crew_info")
    private CrewInfo crewInfo;
    /**
     * The bill object, typed OrderOptions, is reached through getOptions and setOrderOptions.
     */
    @SerializedName("bill")
    private OrderOptions bill;
    /**
     * The auto_payment block is parsed into OrderStatus, so it exposes only a status string and a
     * hold status string.
     */
    @SerializedName("auto_payment")
    private OrderStatus autoPayment;
    /**
     * Stays 0 when the key is absent.
     */
    @SerializedName("prior_to_current_before_minutes")
    private int priorToCurrentBeforeMinutes;

    @SerializedName("flight_number")
    private String flightNumber;

    @SerializedName("feedback")
    private Feedback feedback;

    @SerializedName("client_id")
    private int clientId;

    @SerializedName("client_name")
    private String clientName;

    @SerializedName("client_type")
    private String clientType;

    @SerializedName("crew_track")
    private CrewUpdate crewTrack;

    @SerializedName("tariff_name")
    private String tariffName;

    @SerializedName("discount_percent")
    private int discountPercent;

    @SerializedName("fare")
    private Fare fare;

    /**
     * Stores the string exactly as received or as passed to setFinishTime. Nothing here parses or
     * checks its format.
     */
    @SerializedName("finish_time_iso8601")
    private String finishTimeIso8601;

    public long getOrderId() { return this.orderId; }

    public  void setCrewGroup(int crewGroup) { this.crewGroup = crewGroup; };

    public void setOrderId(long orderId) { this.orderId = orderId; };

    public void setFinishTime(String finishTime) { this.finishTimeIso8601 = finishTime; }

    public void setFare(Fare fare) { this.fare = fare; }

    public void setVtmKey(String vtmKey) { this.vtmKey = vtmKey; }

    /**
     * Stores the reference, so later changes to the caller's list show through getAddresses.
     */
    public void setAddresses(List<OrderAddress> addresses) { this.addresses = addresses; }

    public void setOrderOptions(OrderOptions bill) { this.bill = bill; }

    public void setCrewInfo(CrewInfo crewInfo) { this.crewInfo = crewInfo; }

    public void setFeedback(Feedback feedback) { this.feedback = feedback; }

    public String getSourceTime() {
        return sourceTime;
    }

    public void setClientId(int clientId) { this.clientId = clientId; }

    public void setClientType(String clientType) { this.clientType = clientType; }

    public void setRequirements(List<Integer> requirements) { this.requirements = requirements; }

    public String getCreateTime() {
        return createTime;
    }

    public void setClientName(String clientName) { this.clientName = clientName; }

    public boolean isPrior() {
        return isPrior;
    }

    public boolean isTaxophoneOrder() { return isTaxophoneOrder; }

    public String getVtmKey() {
        return vtmKey;
    }

    /**
     * Returns null when the JSON had no addresses and setAddresses was never called.
     */
    public List<OrderAddress> getAddresses() {
        return addresses;
    }

    /**
     * Returns the same list held as requirements.
     */
    public List<Integer> getOptionIds() {
        return requirements;
    }

    /**
     * Returns crewGroup, the value parsed from crew_group.
     */
    public int getTariffId() {
        return crewGroup;
    }

    public void setComment(String comment) { this.comment = comment; }

    public String getComment() {
        return comment;
    }

    public String getState() {
        return state;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public CrewInfo getCrew() {
        return crewInfo;
    }

    public OrderOptions getOptions() {
        return bill;
    }

    public OrderStatus getAutoPayment() {
        return autoPayment;
    }

    public int getPriorToCurrentBeforeMinutes() {
        return priorToCurrentBeforeMinutes;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public String getClientType() {
        return clientType;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    /**
     * Has no setter, so it is filled only by parsing crew_track.
     */
    public CrewUpdate getCrewTrack () {
        return this.crewTrack;
    };

    public String getTariffName() {
        return tariffName;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public Fare getFare() {
        return fare;
    }

    public String getFinishTime() {
        return finishTimeIso8601;
    }

}
