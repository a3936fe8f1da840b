/*
 * Builds the body of a request for preliminary cost calculation. The caller creates an empty
 * request, fills it through setters and calls addAddresses to append stops. addAddresses converts
 * each stop into an inner Address that copies the label and coordinates. crewGroupsIds lists the
 * crew groups the request asks about, and needRoute is sent as the need_route flag. clientId is a
 * boxed Integer, so leaving it unset keeps it null, which differs from 0.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.util.Coordinates;
import ru.zenrenix.taxophone.util.Labeled;

public class PreliminaryOrderRequest {

    /**
     * An inner class that copies a stop's label, latitude and longitude at construction. Later
     * changes to the source stop do not affect it.
     */
    public class Address implements Coordinates, Labeled {

        @SerializedName("address")
        private String address;

        @SerializedName("lon")
        private double longitude;

        @SerializedName("lat")
        private double latitude;

        /**
         * Creates the placeholder added for an empty stop list, with an empty label and
         * coordinates of 0, 0. isValid reports it as invalid.
         */
        private Address() {
            address = "";
        }

        Address(AddressBeforeCreating addressBeforeCreating) {
            this.address = addressBeforeCreating.getLabel();
            this.latitude = addressBeforeCreating.getLatitude();
            this.longitude = addressBeforeCreating.getLongitude();
        }

        /**
         * Is false only when both coordinates are exactly 0. For example, latitude 0 with
         * longitude 37.6 still counts as valid.
         */
        @Override
        public boolean isValid() {
            return latitude != 0 || longitude != 0;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public String getLabel() {
            return address;
        }

    }

    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;

    @SerializedName("addresses")
    private List<Address> addresses = new ArrayList<>();

    @SerializedName("requirements")
    private List<Long> requirements;

    @SerializedName("comment")
    private String comment;

    @SerializedName("cashless")
    private boolean cashless;

    @SerializedName("crew_group")
    private int crewGroup;

    @SerializedName("promo_code")
    private String promoCode;

    /**
     * Lists the crew group ids sent with the request. Its exact use is not shown here.
     */
    @SerializedName("crew_groups_ids")
    private List<Integer> crewGroupsIds;

    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;

    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;

    @SerializedName("need_route")
    private boolean needRoute;

    /**
     * Kept boxed so that a request without a client can leave the value null instead of sending 0.
     */
    @SerializedName("client_id")
    private Integer clientId;

    public PreliminaryOrderRequest() { }

    public void setCrewGroup(int crewGroup) { this.crewGroup = crewGroup; }
    public void setClientId(Integer clientId) { this.clientId = clientId; }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    /**
     * The list must not be null. An empty list adds one placeholder Address. Otherwise stops are
     * appended in order, but the first null ends the loop. For example, [A, null, B] adds only A,
     * while CreateOrderRequest would keep both A and B. Repeated calls append to what is already
     * there.
     */
    public void addAddresses(List<AddressBeforeCreating> addresses) {
        if (addresses.isEmpty()) {
            this.addresses.add(new Address());
        } else {
            for (AddressBeforeCreating address: addresses) {
                if (address == null) {
                    return;
                }

                Address addressItem = new Address(address);
                this.addresses.add(addressItem);
            }
        }
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setRequirements(List<Long> requirements) {
        this.requirements = requirements;
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public void setPromoCode(String promoCode) { this.promoCode = promoCode; }

    public void setCrewGroupsIds(List<Integer> crewGroupsIds) { this.crewGroupsIds = crewGroupsIds; }

    public void setClientUseBonus(boolean clientUseBonus) { this.clientUseBonus = clientUseBonus; }

    public void setClientUseBankCard(boolean clientUseBankCard) { this.clientUseBankCard = clientUseBankCard; }

    public void setNeedRoute(boolean needRoute) { this.needRoute = needRoute; }
}
