/*
 * Describes the crew assigned to an order as Gson reads it from crew_info: the car, the driver,
 * the current coordinates, the rating and two ids. The object is read almost entirely through
 * getters. Setters exist only for the crew id, driver id and driver name, so those three can be
 * filled in outside parsing. Numeric fields are 0 when the JSON leaves them out, and only the
 * platform crew id shields callers from null.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order.details;

import com.google.gson.annotations.SerializedName;

public class CrewInfo {

    /**
     * Declared as long, while driverId is an int, so the two ids need separate handling.
     */
    @SerializedName("crew_id")
    private long crewId;

    @SerializedName("car_mark")
    private String carMark;

    @SerializedName("car_model")
    private String carModel;

    @SerializedName("car_color")
    private String carColor;

    @SerializedName("car_number")
    private String carNumber;

    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("driver_phone")
    private String driverPhone;

    /**
     * lat and lon both stay 0.0 when the JSON carries no position.
     */
    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;

    @SerializedName("favourite_kind")
    private String favouriteKind;

    /**
     * Read as a float and 0 when absent, so an unrated crew cannot be told apart from a rating of
     * 0.
     */
    @SerializedName("rating")
    private float rating;

    @SerializedName("platform_crew_id")
    private String platformCrewId;

    @SerializedName("driver_id")
    private int driverId;

    public String getFavouriteKind() {
        return favouriteKind;
    }
    public void setDriverId(int driverId) { this.driverId = driverId; }

    public void setCrewId(long crewId) { this.crewId = crewId; }

    public void setDriverName(String driverName) { this.driverName = driverName; }
    public float getRating() {
        return rating;
    }

    public long getCrewId() {
        return crewId;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * Returns an empty string instead of null, so callers can compare or concatenate the value
     * without a null check.
     */
    public String getPlatformCrewId() {
        if (platformCrewId == null) return "";

        return platformCrewId;
    }

    public int getDriverId() {
        return driverId;
    }

}
