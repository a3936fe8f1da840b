/*
 * Turns three address sources into one labeled item: a saved Address, an AddressBeforeCreating and
 * an OrderCacheItem. The item carries address text, optional details, a type, a map flag and a
 * note. Each constructor returns at once on null and leaves every field at its default. Fields
 * that a source does not supply stay null or false.
 */
package ru.zenrenix.taxophone.view.view.cancel;

import android.text.TextUtils;

import ru.zenrenix.taxophone.util.Labeled;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.MapAddress;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;

public class AddressItem implements Labeled {
    public enum AddressType {
        UNKNOWN,
        HOUSE,
        STREET,
        POINT
    }

    private String label;

    public AddressItem() { }

    public AddressItem(Address address) {
        if (address == null) return;
        label = address.getLabel();
        this.address = address.getFullAddress();
        this.details = null;
        if (address.getType() != null) {
            // The type is copied by ordinal. This works only while AddressType declares at least
            // as many constants as the source enum, in the same order. A source constant whose
            // ordinal is past UNKNOWN..POINT would throw ArrayIndexOutOfBoundsException.
            type = AddressType.values()[address.getType().ordinal()];
        }
        faHasNote = address.hasNote();
        note = address.getNote();
    }

    public AddressItem(AddressBeforeCreating address) {
        if (address == null) return;
        label = address.getLabel();
        this.address = address.getBuilding();
        this.details = address.getEntrance();
        // Only this constructor can set mapAddress. It is true only for MapAddress instances, and
        // the other constructors leave it false.
        mapAddress = (address instanceof MapAddress);
        faHasNote = address.hasPlace();
        note = address.getComment();
    }

    public AddressItem(OrderCacheItem orderCache) {
        if (orderCache == null) return;
        label = orderCache.getLabel();
        address = orderCache.getToAddress();
        details = orderCache.getDetails();
        // An empty or null sort key leaves the note null and hasPlace false. A key such as "A1"
        // sets the flag and also becomes the note.
        faHasNote = !TextUtils.isEmpty(orderCache.getSortKey());
        if (!TextUtils.isEmpty(orderCache.getSortKey()))
            note = orderCache.getSortKey();
    }

    // data members
    private String address;
    private String details;
    private boolean mapAddress;

    public String getDetails() {
        return details;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    private AddressType type;

    public String getAddress() {
        return address;
    }

    public boolean isMapAddress() {
        return mapAddress;
    }

    public AddressType getType() {
        return type;
    }

    /**
     * Each constructor fills the returned flag from a different source: Address.hasNote,
     * AddressBeforeCreating.hasPlace, or a non-empty sort key.
     */
    public boolean hasPlace() {
        return faHasNote;
    }

    private boolean faHasNote;
    private String note;

    public String getNote() {
        return note;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
