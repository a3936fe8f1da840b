/*
 * Holds one crew update as Gson deserializes it from JSON, each field bound to its snake_case key
 * by @SerializedName. No setters exist, so the values arrive only through deserialization and the
 * getters just read them.
 */
package ru.zenrenix.taxophone.provider.crewinfo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CrewUpdate {

    @SerializedName("crew_id")
    private int crewId;

    @SerializedName("crew_group_id")
    private int crewGroupId;

    @SerializedName("state")
    private String state;

    @SerializedName("driver_id")
    private int driverId;

    /**
     * A key missing from the JSON leaves this list null and the int fields 0.
     */
    @SerializedName("coords")
    private List<KeyPoint> coords;

    public int getCrewId() {
        return crewId;
    }

    public String getState() {
        return state;
    }

    public int getDriverId() {
        return driverId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public List<KeyPoint> getCoords() {
        return coords;
    }
}
