/*
 * Holds one company's settings, read by Gson from the JSON keys named in the annotations, along
 * with a local selection flag. Companies count as equal when their tm keys match. The icon URL is
 * built by appending a fixed file name to the icons path.
 */
package ru.zenrenix.taxophone.provider.account.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Company {

    @SerializedName("title")
    String title;

    @SerializedName("tm_key")
    String tmKey;

    @SerializedName("company_name")
    String companyName;

    @SerializedName("icons_path")
    String iconsPath;

    @SerializedName("options_timestamp")
    long optionsTimestamp;

    @SerializedName("crew_groups_timestamp")
    long crewGroupsTimestamp;

    @SerializedName("requirements_timestamp")
    long requirementsTimestamp;

    @SerializedName("taxi_info_timestamp")
    long taxiInfoTimestamp;

    @SerializedName("geo_objects")
    ArrayList<GeoObject> geoObjects;

    /**
     * Has no SerializedName; it is changed through setSelected and read through isSelected.
     */
    boolean selected;

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getName() {

        return companyName;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return tmKey;
    }

    public long getOptionsTimestamp() {
        return optionsTimestamp;
    }

    public long getCrewGroupsTimestamp() {
        return crewGroupsTimestamp;
    }

    public long getRequirementsTimestamp() {
        return requirementsTimestamp;
    }

    public long getTaxiInfoTimestamp() {
        return taxiInfoTimestamp;
    }

    public ArrayList<GeoObject> getGeoObjects() {
        return geoObjects;
    }

    @Override
    public boolean equals(Object o) {
        // Two companies match when their keys are equal, so getKey() must not be null on this
        // side; anything that is not a Company falls back to Object identity.
        if (o instanceof Company) {
            return getKey().equals(((Company) o).getKey());
        }

        return super.equals(o);
    }

    public String getIconUrl() {
        // No separator is added, so iconsPath should already end with one: "icons/" gives
        // "icons/192x192.png".
        return iconsPath + "192x192.png";
    }
}
