/*
 * Plain mutable holder for city, street, house and title strings with no formatting or validation;
 * every field starts as null.
 */
package ru.zenrenix.taxophone.provider.address.model;

public class RawAddress {
    private String city;
    private String street;
    private String house;
    private String title;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
