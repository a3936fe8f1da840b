/*
 * Address variant whose full text is the bare house field and whose label is chosen by
 * AddressType.
 */
package ru.zenrenix.taxophone.provider.address.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.address.SearchProvider;

public class PlainAddress extends Address {
    public PlainAddress(String city, String street, String house, String pointLabel, LocationPoint location, AddressType type, SearchProvider.SearchSource providerType) {
        super(city, street, house, pointLabel, location, type, providerType);
    }

    @Override
    public String getFullAddress() {
        return house;
    }

    /**
     * type must be non-null, because a switch on a null enum throws NullPointerException. UNKNOWN,
     * and HOUSE without a city, produce "". HOUSE gives "city, street" or the city alone, STREET
     * gives the city and POINT gives the point label.
     */
    @Override
    public String getLabel() {
        String label = "";
        switch (type) {
            case HOUSE:
                if(!TextUtils.isEmpty(city) && !TextUtils.isEmpty(street)) {
                    label = city + ", " + street;
                } else if(!TextUtils.isEmpty(city) && TextUtils.isEmpty(street)) {
                    label = city;
                }
                break;
            case STREET:
                label = city;
                break;
            case POINT:
                label = pointLabel;
                break;
        }
        return label;
    }
}
