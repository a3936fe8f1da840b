/*
 * Address variant with its own label and an alternate address line. The choice between house and
 * alternate text depends on the address type.
 */
package ru.zenrenix.taxophone.provider.address.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.address.SearchProvider;

public class NamedAddress extends Address {
    /**
     * Separate from Address's private displayName, which stays "" here; getLabel returns this
     * field.
     */
    private String displayName;
    private String alternateAddress;
    public NamedAddress(String city, String street, String house, String pointLabel, String displayName, String alternateAddress, LocationPoint point, AddressType type, SearchProvider.SearchSource providerType) {
        super(city, street, house, pointLabel, point, type, providerType);
        this.displayName = displayName;
        this.alternateAddress = alternateAddress;
    }

    /**
     * For HOUSE or STREET types, or when no alternate is set, the house wins, then the alternate,
     * else "". Other types use the alternate: a POINT with house "5" and alternate "Airport" gives
     * "Airport".
     */
    @Override
    public String getFullAddress() {
        String fullAddress = "";
        if(type ==  AddressType.HOUSE || type == AddressType.STREET || TextUtils.isEmpty(alternateAddress)) {
            if(!TextUtils.isEmpty(house)) {
                fullAddress = house;
            } else if(!TextUtils.isEmpty(alternateAddress)) {
                fullAddress = alternateAddress;
            }
        }
        else {
            fullAddress = alternateAddress;
        }
        return fullAddress;
    }

    @Override
    public String getLabel() {
        return displayName;
    }
}
