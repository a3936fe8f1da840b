/*
 * Address variant for house results that rebuilds its full text and label from the parts on each
 * call.
 */
package ru.zenrenix.taxophone.provider.address.model;

import ru.zenrenix.taxophone.provider.address.SearchProvider;

public class HouseAddress extends Address {
    public HouseAddress(String city, String street, String house, String pointLabel, LocationPoint point, AddressType type, SearchProvider.SearchSource providerType) {
        super(city, street, house, pointLabel, point, type, providerType);
    }

    /**
     * Calls isEmpty directly, so pointLabel and city must be non-null, and street too when both
     * are non-empty. With both set it gives "Moscow, Arbat, 5", otherwise just the house.
     */
    @Override
    public String getFullAddress() {
        String address;
        if(!pointLabel.isEmpty() && !city.isEmpty()) {
            address = !street.isEmpty()
                    ? city + ", " + street + ", " + house
                    : city + ", " + house;
        } else {
            address = house;
        }
        return address;
    }

    /**
     * Falls back from the point label to "city, street" and then to the city alone.
     */
    @Override
    public String getLabel() {
        String label;
        if(!pointLabel.isEmpty()) {
            label = pointLabel;
        } else if(!street.isEmpty()) {
            label = city + ", " + street;
        } else {
            label = city;
        }
        return label;
    }
}
