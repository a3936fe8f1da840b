/*
 * Holds one address: city, street, house and point-label parts, point coordinates, an AddressType
 * and the search source it came from, plus order-cache extras (region id, note and description).
 * It can be built from those parts, from an AddressBeforeCreating or from an OrderCacheItem, and
 * each constructor fills a different subset and leaves the rest at their defaults. Subclasses
 * override getFullAddress and getLabel to format the parts, while here those two simply return
 * fullAddress and displayName. Coordinates of exactly 0 mean unset, and isValid and
 * isCoordinatesOnly rely on that.
 */
package ru.zenrenix.taxophone.provider.address.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.address.SearchProvider;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;

public class Address implements
        ru.zenrenix.taxophone.util.Coordinates, ru.zenrenix.taxophone.util.Labeled {
    public enum AddressType {
        UNKNOWN,
        HOUSE,
        STREET,
        POINT
    }

    /**
     * True when at least one coordinate is non-zero, so only the default pair (0, 0) counts as
     * missing; latitude 0 with longitude 37.6 is still valid. This is looser than
     * LocationPoint.hasCoordinates, which needs both to be non-zero.
     */
    @Override
    public boolean isValid() {
        return latitude != 0 || longitude != 0;
    }


    /**
     * The null check is needed because the parts constructor copies type as given, so type can be
     * null.
     */
    public boolean isStreetType() {
        return getType() != null && getType().equals(AddressType.STREET);
    }

    /**
     * Starts empty rather than null, so getLabel and isCoordinatesOnly get a string even from the
     * parts constructor, which never sets it.
     */
    private String displayName = "";
    private String fullAddress;
    protected String city = null;
    protected String street = null;
    protected String house = null;
    protected String pointLabel = null;
    // точечные координаты
    private double longitude = 0;
    private double latitude = 0;

    private boolean selected;

    // тип адреса
    protected AddressType type = AddressType.UNKNOWN;
    private SearchProvider.SearchSource providerType = SearchProvider.SearchSource.UNKNOWN;
    /**
     * regionId, note, hasNote and description are filled only by the OrderCacheItem constructor
     * and stay null or false otherwise.
     */
    private Integer regionId;
    private String note;
    private boolean hasNote;
    private String description;

    /**
     * A separate public holder whose city, street, house and label are not kept in step with this
     * object's own fields.
     */
    public AddressData location = new AddressData();

    public Address(String displayName) {
        this.displayName = displayName;
        this.type = AddressType.UNKNOWN;
        this.providerType = SearchProvider.SearchSource.UNKNOWN;
    }

    /**
     * A null location leaves both coordinates at 0, so the resulting address reports isValid() ==
     * false.
     */
    public Address(String city, String street, String house,
                   String pointLabel, LocationPoint location,
                   AddressType type,
                   SearchProvider.SearchSource providerType) {
        this.city = city;
        this.street = street;
        this.house = house;
        this.pointLabel = pointLabel;

        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }

        this.type = type;
        this.providerType = providerType;
    }

    /**
     * A null argument yields an empty address with a "" label and 0 coordinates; a null label is
     * replaced by "".
     */
    public Address(AddressBeforeCreating address) {
        if (address == null) return;
        displayName = address.getLabel() != null ? address.getLabel() : "";
        fullAddress = address.getBuilding();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
    }

    /**
     * Unlike the AddressBeforeCreating constructor, the label is copied as is and may be null. The
     * item's sort key serves as the note, and hasNote is true only when that key is non-empty.
     */
    public Address(OrderCacheItem item) {
        if (item == null) return;
        displayName = item.getLabel();
        fullAddress = item.getToAddress();

        longitude = item.getLongitude();
        latitude = item.getLatitude();

        regionId = item.getServerId();
        hasNote = !TextUtils.isEmpty(item.getSortKey());
        note = item.getSortKey();
        description = item.getDetails();
    }

    public void setCity(String city) {
        this.city = city;
    }

    //region Getters
    public String getFullAddress() {
        return fullAddress;
    }

    public AddressType getType() {
        return type;
    }

    public String getHouse() {
        return house;
    }

    public SearchProvider.SearchSource getProviderType() {
        return providerType;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public String getStreet() {
        return street;
    }

    @Override
    public String getLabel() {
        return displayName;
    }

    public String getCity() {
        return city;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Integer getRegionId() {
        return regionId;
    }

    public boolean hasNote() {
        return hasNote;
    }

    public String getNote() {
        return note;
    }

    public String getDescription() {
        return description;
    }

    /**
     * True only when the label is either the fixed literal or, ignoring case, the app's
     * address_view_only_coordinates string, no full address is set, and the coordinates pass
     * isValid.
     */
    public boolean isCoordinatesOnly() {
        String coordinatesAddress = TaxophoneApplication.getInstance().getResources().getString(R.string.address_view_only_coordinates);
        return (displayName.equals("По координатам") || displayName.equalsIgnoreCase(coordinatesAddress))
                && TextUtils.isEmpty(fullAddress) && isValid();
    }
    //endregion

    public static class AddressData {
        public String[] aliases;
        public String[] tags;
        public String city;
        public String street;
        public String house;
        public String label;
    }
}
