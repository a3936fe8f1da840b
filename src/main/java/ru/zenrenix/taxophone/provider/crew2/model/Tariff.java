/*
 * Gson maps this tariff from JSON using the SerializedName keys, and the getters expose the mapped
 * values. Equality looks only at id and name. A missing "can_use_in_orders" key is read as
 * permission to use the tariff in orders.
 */
package ru.zenrenix.taxophone.provider.crew2.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Tariff {

    @SuppressWarnings("WeakerAccess")
    @SerializedName("id")
    private long id;

    /**
     * Starts as an empty string, so equals does not meet a null name when the JSON leaves this key
     * out.
     */
    @SuppressWarnings("WeakerAccess")
    @SerializedName("name")
    private String name = "";

    @SuppressWarnings("WeakerAccess")
    @SerializedName("index")
    private int index;

    @SuppressWarnings({"CanBeFinal", "WeakerAccess"})
    @SerializedName("crew_groups")
    private List<Integer> crewGroups;

    @SuppressWarnings("WeakerAccess")
    @SerializedName("car_search_acceleration")
    private boolean carSearchAcceleration;

    /**
     * Boxed so that an absent key stays null, which isCanUseInOrders can tell apart from an
     * explicit false.
     */
    @SerializedName("can_use_in_orders")
    private Boolean canUseInOrders;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public List<Integer> getCrewGroups() {
        return crewGroups;
    }

    public boolean isCarSearchAcceleration() {
        return carSearchAcceleration;
    }

    @Override
    public boolean equals(Object obj) {
        // Only id and name take part, so two tariffs can be equal while their index, crew groups
        // or flags differ.
        if (obj instanceof Tariff) {
            final Tariff otherTariff = (Tariff) obj;
            return otherTariff.getId() == id && otherTariff.getName().equals(name);
        }
        return false;
    }

    // A missing flag means the tariff may be used in orders
    public boolean isCanUseInOrders() {
        return canUseInOrders == null || canUseInOrders;
    }
}
