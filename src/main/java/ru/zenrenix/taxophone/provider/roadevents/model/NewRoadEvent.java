/*
 * Request body for creating a road event, which Gson serializes under the SerializedName keys. The
 * setters fill it, and isValid and hasType report whether coordinates and a type have been set.
 */
package ru.zenrenix.taxophone.provider.roadevents.model;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.util.Coordinates;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

@SuppressWarnings("unused")
public class NewRoadEvent implements Coordinates {

    /**
     * -1 means no type has been chosen; hasType checks for it.
     */
    @SerializedName("road_event_type_id")
    private long typeId = -1;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("comment")
    private String comment;

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * A null location stores 0 for both coordinates, which isValid then rejects.
     */
    public void setLocation(GeoPoint location) {
        this.latitude = location != null ? location.getLatitude() : 0d;
        this.longitude = location != null ? location.getLongitude() : 0d;
    }

    /**
     * Exactly zero in either coordinate counts as unset, including a real point at latitude 0 or
     * longitude 0.
     */
    @Override
    public boolean isValid() {
        return latitude != 0d && longitude != 0d;
    }

    public long getTypeId() {
        return typeId;
    }

    public boolean hasType() {
        return typeId != -1;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }
}
