/*
 * Mutable four-part address (city, street, house, part) whose fields start as empty strings.
 * equals compares all four parts ignoring case, and toString prints them for inspection.
 */
package ru.zenrenix.taxophone.provider.address.model;

public class HeuristicAddress {
    private String city = "";
    private String street = "";
    private String house = "";
    private String part = "";

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    /**
     * Parts are checked in the order city, street, house, part, and the first mismatch decides;
     * "Moscow" and "MOSCOW" compare equal. The empty-string defaults keep equalsIgnoreCase from
     * receiving a null receiver until a setter stores null.
     */
    @Override
    public boolean equals(Object obj) {
        boolean eq = true;
        if (this == obj) return true;
        if (obj == null) {
            return false;
        }
        if (obj instanceof HeuristicAddress) {
            HeuristicAddress address = (HeuristicAddress) obj;
            if (!city.equalsIgnoreCase(address.city)) {
                eq = false;
            } else if (!street.equalsIgnoreCase(address.street)) {
                eq = false;
            } else if (!house.equalsIgnoreCase(address.house)) {
                eq = false;
            } else if (!part.equalsIgnoreCase(address.part)) {
                eq = false;
            }
            return eq;
        }
        return false;
    }

    @Override
    public String toString() {
        return "HeuristicAddress{" +
                "city='" + city + '\'' +
                ", street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", part='" + part + '\'' +
                '}';
    }
}
