/*
 * Gson target for one entry of the "road_events" array. Gson fills the fields by their
 * SerializedName keys, and only getters are exposed.
 */
package ru.zenrenix.taxophone.provider.roadevents.model;

import com.google.gson.annotations.SerializedName;

public class RoadEventDto {

    @SerializedName("id")
    private long id;

    @SerializedName("road_event_type_id")
    private long typeId;

    /**
     * Start and finish stay raw strings here. RoadEvent parses them and skips either one when it
     * is null or empty.
     */
    @SerializedName("start_time")
    private String startTime;

    @SerializedName("finish_time")
    private String finishTime;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    @SerializedName("comment")
    private String comment;

    public long getId() {
        return id;
    }

    public long getTypeId() {
        return typeId;
    }

    public String getComment() {
        return comment;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
