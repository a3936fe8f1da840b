/*
 * Gson-mapped reply to an availability query: a success flag, the nearest available time as ISO
 * 8601 text and per-crew-group entries, read by NearestAvailability through its package-private
 * getters.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityResponse {

    @SerializedName("success")
    private boolean success;
    @SerializedName("nearest_available_time_iso8601")
    private String nearestAvailableTime;
    @SerializedName("vehicles")
    private List<CrewGroupAvailability> vehicles;

    /**
     * Starts with an empty list so a reply without a vehicles key still yields a non-null list.
     */
    public AvailabilityResponse() {
        vehicles = new ArrayList<>();
    }

    public boolean isSuccess() {
        return success;
    }

    List<CrewGroupAvailability> getVehicles() {
        return vehicles;
    }

    String getNearestAvailableTime() {
        return nearestAvailableTime;
    }
}
