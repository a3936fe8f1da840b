/*
 * Represents one order as read from JSON (id, finish time, sum, addresses), with an optional
 * details object attached later through setDetails and setDetailed. Most accessors pass through to
 * the details and return null while they are absent. getOptionsText and getTariffClass resolve ids
 * against the current state of CrewRepository and SelectionManager, so their result depends on
 * what those hold at call time. Equality is based only on the order id.
 */
package ru.zenrenix.taxophone.provider.order;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.cache.OrderCacheManager;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.DefaultCrewType;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.Feedback;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

public class OrderInfo implements Serializable {
    @SerializedName("order_id")
    private long orderId;

    @SerializedName("finish_time")
    private String finishTime;

    @SerializedName("sum")
    private double sum;

    @SerializedName("addresses")
    private List<OrderAddress> addresses;

    /**
     * Has no SerializedName, so Gson maps it by its field name. getOptionsText and getTariffClass
     * check this flag rather than null details, so it should be set together with setDetails.
     */
    private boolean detailed;

    private OrderDetails details;
    /**
     * Transient, so Java serialization and Gson's default settings both leave it out, and it comes
     * back null after deserialization.
     */
    private transient List<GeoPoint> optionViews;

    public long getOrderId() {
        return orderId;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public void setAddresses(List<OrderAddress> addresses) {
        this.addresses = addresses;
    }

    public void setDetails(OrderDetails details) {
        this.details = details;
    }

    public void setDetailed(boolean detailed) {this.detailed = detailed;}

    public List<OrderAddress> getAddresses() {
        return addresses;
    }

    public void setOptionViews(List<GeoPoint> optionViews) {
        this.optionViews = optionViews;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public double getSum() {
        return sum;
    }

    public boolean getDetailed() {
        return detailed;
    }

    /**
     * Two instances with the same order id are equal even if their sums, addresses or details
     * differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderInfo orderInfo = (OrderInfo) o;
        return orderId == orderInfo.orderId;
    }

    public OrderDetails getDetails() {
        return details;
    }

    /**
     * Looks the zone pair up in the order cache. It returns null without details, and may also
     * return null when the cache has no entry.
     */
    public Crew getZone() {
        if (details == null) {
            return null;
        }

        return OrderCacheManager.getInstance().findCachedOrderItem(details.getZoneFromId(), details.getZoneToId());
    }

    public List<Integer> getOptionIds() {
        return details == null ? null : details.getOptionIds();
    }

    public Feedback getPaymentMethod() {
        return details == null ? null : details.getPayment();
    }

    public Fare getFare() {
        return details == null ? null : details.getFare();
    }

    public String getTariffName() {
        return details == null ? null : details.getTariffName();
    }

    public OrderAddress getFirstAddress() {
        return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
    }

    public OrderAddress getLastAddress() {
        return addresses == null || addresses.isEmpty() ? null : addresses.get(addresses.size() - 1);
    }

    /**
     * Always returns a new list that callers may change. Example: with 4 addresses, indexes 1 and
     * 2 are returned, and with 2 or fewer the list is empty.
     */
    public List<OrderAddress> getIntermediateAddresses() {
        List<OrderAddress> intermediateAddresses = new ArrayList<>();

        if (addresses == null || addresses.size() <= 2) {
            return intermediateAddresses;
        }

        // У нас больше двух адресов. Оставим только промежуточные.

        for (int i = 1, n = addresses.size() - 1; i < n; i++) {
            intermediateAddresses.add(addresses.get(i));
        }

        return intermediateAddresses;
    }

    /**
     * Returns null when details are not loaded, no options are chosen or no tariffs are available.
     * Otherwise it returns the names joined by "; ", which is an empty string when none match.
     */
    public String getOptionsText() {
        if (!detailed){
            return null;
        }
        if (details.getOptionIds() == null || details.getOptionIds().isEmpty()){
            return null;
        }
        TariffGroup tariffGroup = CrewRepository.getInstance().getCurrentState();
        if (tariffGroup == null)
            return null;

        List<Tariff> tariffs = tariffGroup.getTariffs();
        if (tariffs == null || tariffs.isEmpty()) {
            return null;
        }

        StringBuilder optionsString = new StringBuilder();
        String separator = "";
        for (Tariff tariff: tariffs) {
            // Acceleration tariffs are never listed. The cast to int makes contains compare
            // against the Integer ids in the list. Example: ids [3, 7] with matching names A and B
            // give "A; B", in repository order.
            if (tariff == null || tariff.isCarSearchAcceleration() || !details.getOptionIds().contains((int)tariff.getId())) {
                continue;
            }

            optionsString.append(separator);
            optionsString.append(tariff.getName());
            // The separator is empty for the first name and "; " after it, so the text never
            // starts with a separator.
            separator = "; ";
        }
        return optionsString.toString();
    }

    /**
     * Each miss (no tariff id, no current group, an empty type list, or no matching id) yields a
     * fresh DefaultCrewType. Only a request without details returns null.
     */
    public CrewType getTariffClass(){
        if (!detailed){
            return null;
        }
        if (details.getTariffId() == 0){
            return new DefaultCrewType();

        }
        CrewTypeGroup crewTypeGroup = SelectionManager.getInstance().getCurrent();
        if (crewTypeGroup == null){
            return new DefaultCrewType();

        }
        List<CrewType> crewTypes = crewTypeGroup.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return new DefaultCrewType();
        }

        // The first crew type whose id equals the tariff id wins.
        for (CrewType curCrewType : crewTypes){
            if (curCrewType.getCrewTypeId() == details.getTariffId()){
                return curCrewType;
            }
        }
        return new DefaultCrewType();
    }

    public List<GeoPoint> getOptionViews() {
        return optionViews;
    }
}
