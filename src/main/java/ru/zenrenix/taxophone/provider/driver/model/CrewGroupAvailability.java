/*
 * One crew group entry of an availability reply, giving its id and availability flag;
 * NearestAvailability turns each entry into a VehicleAvailability.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import com.google.gson.annotations.SerializedName;

class CrewGroupAvailability {

    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("available")
    private boolean available;

    public int getCrewGroupId() {
        return crewGroupId;
    }

    boolean isAvailable() {
        return available;
    }
}
