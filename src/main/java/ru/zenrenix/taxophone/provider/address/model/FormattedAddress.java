/*
 * Address variant whose full text and label are assembled on every call from the stored parts, a
 * region suffix, a short name and optional alternate names. getFullAddress feeds formatFull with
 * includeSuffix from the constructor, while getLabel feeds formatShort with includeSuffix forced
 * to false. formatFull also reads the global SearchSettings.isTwoGisShowRegion flag, so the same
 * object can format differently after that setting changes.
 */
package ru.zenrenix.taxophone.provider.address.model;

import android.text.TextUtils;

import java.util.List;

import ru.zenrenix.taxophone.provider.address.SearchProvider;
import ru.zenrenix.taxophone.provider.address.SearchSettings;

public class FormattedAddress extends Address{
    /**
     * Used only by formatFull, when house and point differ, includeSuffix is false and the city is
     * empty.
     */
    private List<String> alternameNames;
    private String suffix;
    private String shortName;
    private String extraInfo;
    private boolean includeSuffix;
    public FormattedAddress(String city, String street, String house,
                            String pointLabel, String suffix, String shortName, boolean includeSuffix, LocationPoint point, AddressType type,
                            SearchProvider.SearchSource providerType, String extraInfo) {
        super(city, street, house, pointLabel, point, type, providerType);

        this.suffix = suffix;
        this.shortName = shortName;
        this.includeSuffix = includeSuffix;
        this.extraInfo = extraInfo;
    }

    /**
     * Starts from house. When house and point are both set, differ ignoring case and includeSuffix
     * is false, it prefixes the city: house "Lenina 5", city "Moscow", street "Arbat" gives
     * "Lenina 5, Moscow, Arbat". With no city it returns the joined alternate names at once,
     * skipping the suffix steps. A null house falls back to the suffix, and the region flag then
     * appends ", suffix".
     */
    private String formatFull(String city, String street, String point,
                              String house, String suffix, boolean includeSuffix) {
        String full = house;

        if (house != null && point != null && !house.equalsIgnoreCase(point) && !includeSuffix) {
            if (!TextUtils.isEmpty(city)) {
                full = !TextUtils.isEmpty(street) ? String.format("%1$s, %2$s, %3$s", house, city, street) :
                        String.format("%1$s, %2$s", house, city);
            } else if (this.alternameNames != null && !this.alternameNames.isEmpty()) {
                return TextUtils.join(", ", this.alternameNames);
            }
        }

        if (suffix != null && house == null) {
            full = suffix;
        }

        if (SearchSettings.isTwoGisShowRegion() && !TextUtils.isEmpty(suffix)) {
            full = String.format("%1$s, %2$s", full, suffix);
        }

        return full;
    }

    /**
     * Prefers the point label: point "Mall", city "Moscow", street "Arbat" and a non-empty
     * shortName give "Mall, Moscow Arbat" (no comma before the street), otherwise just "Mall".
     * Without a point it yields the city, or "city, street" when street is non-null. The "city
     * (shortName)" forms are reached only when includeSuffix is true.
     */
    private String formatShort(String city, String street, String point, String shortName, boolean includeSuffix) {
        String result;
        if (!TextUtils.isEmpty(point)) {
            if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(street) && !TextUtils.isEmpty(shortName)) {
                result = String.format("%1$s, %2$s %3$s", point, city, street);
            } else if (!TextUtils.isEmpty(shortName)) {
                result = point;
            } else if (includeSuffix && !TextUtils.isEmpty(shortName)) {
                result = String.format("%1$s, %2$s %3$s", point, city, street);
            } else {
                result = point;
            }
        } else {
            if (TextUtils.isEmpty(shortName)) {
                if (street == null) {
                    result = city;
                } else {
                    result = String.format("%1$s, %2$s", city, street);
                }
            } else {
                if (TextUtils.isEmpty(street)) {
                    result = includeSuffix && !TextUtils.isEmpty(shortName) ? String.format("%1$s (%2$s)", city, shortName) : city;
                } else {
                    result = includeSuffix && !TextUtils.isEmpty(shortName) ? String.format("%1$s (%2$s), %3$s", city, shortName, street) :
                            String.format("%1$s, %2$s", city, street);
                }

            }
        }
        return result;
    }

    public void setAlternateNames(List<String> alternameNames) {
        this.alternameNames = alternameNames;
    }

    @Override
    public String getFullAddress() {
        return formatFull(this.city, this.street, this.pointLabel, this.house,
                this.suffix, this.includeSuffix);
    }

    @Override
    public String getLabel() {
        return formatShort(this.city, this.street, this.pointLabel, this.shortName, false);
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
