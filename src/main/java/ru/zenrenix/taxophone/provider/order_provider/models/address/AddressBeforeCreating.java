/*
 * Holds a trip address before an order is created, filled from one of several source models and
 * serialized by Gson under the address, lat and lon keys. Each constructor copies the label, the
 * coordinates and some display parts from its source, and setters let callers adjust fields
 * afterwards. The accessors build display text and sort the address into empty, coordinate-only or
 * valid states, where valid means at least one coordinate is non-zero.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.address;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;

public class AddressBeforeCreating extends AddressBase {

    @SerializedName("address") private String address;
    @SerializedName("lat") private double latitude;
    @SerializedName("lon") private double longitude;
    /**
     * Transient, so Gson skips building, source and entrance and they live only in memory, while
     * rank, placeFlag, comment and sequence are serialized under their field names.
     */
    private transient String building;
    private transient String source;
    private transient String entrance;
    private Integer rank;
    private boolean placeFlag;
    private String comment;
    private long sequence;

    public AddressBeforeCreating() {
    }

    /**
     * Keeps the full address as building, the region id as rank and the note as comment, with
     * placeFlag telling whether a note exists.
     */
    public AddressBeforeCreating(Address address, String source) {
        this.address = address.getLabel();
        this.building = address.getFullAddress();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        this.source = source;
        rank = address.getRegionId();
        placeFlag = address.hasNote();
        comment = address.getNote();
    }

    /**
     * Copies only the label, coordinates and building; source stays null, so getSource reports
     * search.
     */
    public AddressBeforeCreating(AddressBase address) {
        this.address = address.getLabel();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        building = address.getBuilding();
    }

    public AddressBeforeCreating(OrderAddress address) {
        // An empty text gives an empty label rather than the formatted arrival text.
        this.address = !TextUtils.isEmpty(address.getText()) ? address.getDisplayText(OrderAddress.Direction.ARRIVAL, " ") : "";

        building = address.findKnownPlace();
        entrance = stripEntranceAbbreviation(address.getEntranceText());

        latitude = address.getLatitude();
        longitude = address.getLongitude();

        source = "search";
    }

    public AddressBeforeCreating(OrderCacheItem address) {
        this.address = address.getLabel();
        building = address.getToAddress();
        entrance = address.getDetails();

        latitude = address.getLatitude();
        longitude = address.getLongitude();

        source = address.getTariffName();

        rank = address.getServerId();
        // placeFlag records whether a sort key is present, and the key itself becomes the comment.
        placeFlag = !TextUtils.isEmpty(address.getSortKey());
        comment = address.getSortKey();
    }

    /**
     * Reduces the entrance format resource to its bare abbreviation by deleting every ", " and
     * "%s", then removes matches of it, used as a regular expression, from the text; a format such
     * as ", p. %s" becomes "p. ", turning "p. 3" into "3". Null or empty input gives an empty
     * string.
     */
    private String stripEntranceAbbreviation(String entrance) {
        if (TextUtils.isEmpty(entrance))
            return "";

        return entrance.replaceAll(TaxophoneApplication
                .getInstance()
                .getString(R.string.entrance_abbreviation)
                .replaceAll(", ", "")
                .replaceAll("%s", ""), "");
    }

    @Override
    public void setLatitude(double lat) {
        latitude = lat;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    @Override
    public boolean isValid() {
        // Both coordinates being zero marks an unset position, so (0, 37.6) is valid but (0, 0) is
        // not.
        return latitude != 0 || longitude != 0;
    }

    @Override
    public String getBuilding() {
        return building;
    }

    @Override
    public void setLongitude(double lon) {
        longitude = lon;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    /**
     * Appends the entrance, formatted through the same abbreviation resource, only when one is
     * set.
     */
    public String getFullAddress() {
        String fullAddress = address;

        if (!TextUtils.isEmpty(entrance)) {
            fullAddress += TaxophoneApplication
                    .getInstance()
                    .getString(R.string.entrance_abbreviation, entrance);
        }

        return fullAddress;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source != null ? source : "search";
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;

        if (object instanceof AddressBeforeCreating) {
            AddressBeforeCreating address = (AddressBeforeCreating) object;

            // Equality covers only the label, the building and exact coordinate values; entrance,
            // source, rank, comment and sequence are ignored.
            boolean eqAddress = (address.getLabel() == null && this.address == null)
                    || (address.getLabel() != null && address.getLabel().equals(this.address));
            boolean eqBuilding = (address.getBuilding() == null && building == null)
                    || (address.getBuilding() != null && address.getBuilding().equals(building));
            boolean eqLat = address.getLatitude() == latitude;
            boolean eqLon = address.getLongitude() == longitude;

            if (eqAddress && eqBuilding && eqLat && eqLon)
                return true;
        }

        return false;
    }

    public boolean isAddressEmpty() {
        return TextUtils.isEmpty(address);
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    /**
     * True only when label, building and entrance are all empty and both coordinates are zero.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(address)
               && TextUtils.isEmpty(building)
               && TextUtils.isEmpty(entrance)
               && !isValid();
    }

    @Override
    public String getLabel() {
        return address;
    }

    public Integer getRank() {
        return rank;
    }

    public boolean hasPlace() {
        return placeFlag;
    }

    public String getComment() {
        return comment;
    }

    public boolean isOnlyCoordinates() {
        String only_coordinates = TaxophoneApplication.getInstance().getResources().getString(R.string.address_view_only_coordinates);
        // Matches the label against a fixed literal case-sensitively or against the localized
        // resource ignoring case, and also requires no building and a non-zero coordinate, which
        // is the state MapAddress produces.
        return ( address != null && (address.equals("По координатам")||address.equalsIgnoreCase(only_coordinates)) ) && TextUtils.isEmpty(building) && isValid();
    }

    public long getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return "AddressBeforeCreating = " + building + ", " + address + ", " + entrance;
    }
}
