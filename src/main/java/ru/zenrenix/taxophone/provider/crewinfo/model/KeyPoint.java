/*
 * One timestamped crew position read from JSON (direction, time text, latitude, longitude), plus
 * durations that callers set later. Coordinates of exactly 0,0 count as no location. The time text
 * is parsed from the yyyyMMddHHmmss pattern on every getTime call, falling back to the current
 * time. calculateDirectionTo derives the heading toward the next point and ignores small turns, so
 * map markers keep their old heading.
 */
package ru.zenrenix.taxophone.provider.crewinfo.model;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.util.GeoUtils;

public class KeyPoint {

    @SerializedName("direction")
    private float direction = 0;
    @SerializedName("time")
    private String timeText;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    private long duration;
    private long actualDuration;
    private long idleDuration;

    public double getLatitude() {
        return latitude;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public void setDuration(long duration) {
        // Capped at 10000. Negative values pass through unchanged, since Math.min(-5, 10000) is
        // -5.
        this.duration = Math.min(duration, 10000L);
    }

    public void setLocation(LatLng location) {
        this.longitude = location.longitude;
        this.latitude = location.latitude;
    }

    public boolean isSamePoint(KeyPoint keyPoint) {
        return keyPoint != null && keyPoint.hasLocation() && hasLocation() &&
                this.latitude == keyPoint.latitude && this.longitude == keyPoint.longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float calculateDirectionTo(KeyPoint next) {
        if (next == null || isSamePoint(next)) {
            return getDirection();
        }

        float newDirection = new GeoUtils().bearing(this.toLatLng(), next.toLatLng());

        // Turns under 10 degrees keep the old heading. From 90, a bearing of 95 stays 90 and 105
        // becomes 105. There is no wrap-around, so from 355 a bearing of 5 differs by 350 and is
        // taken.
        if (Math.abs(getDirection() - newDirection) < 10) {
            newDirection = getDirection();
        }

        return newDirection;
    }

    public void setActualDuration(long actualDuration) {
        // Capped at 10000 in the same way as setDuration.
        this.actualDuration = Math.min(actualDuration, 10000L);
    }

    public boolean hasLocation() {
        return latitude != 0.0 || longitude != 0.0;
    }

    public void setIdleDuration(long idleDuration) {
        this.idleDuration = idleDuration;
    }

    /**
     * A negative stored direction is reported as 0.
     */
    public float getDirection() {
        return Math.max(direction, 0);
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof KeyPoint)) {
            return false;
        }

        KeyPoint other = (KeyPoint) obj;

        // A point with no location can only match by time; otherwise a matching time or exactly
        // matching coordinates is enough.
        if (other.latitude == 0.0 && other.longitude == 0.0) {
            return this.getTime().equals(other.getTime());
        }

        return this.getTime().equals(other.getTime()) ||
                (Double.compare(other.latitude, this.latitude) == 0 && Double.compare(other.longitude, this.longitude) == 0);
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    public long getActualDuration() {
        return actualDuration;
    }

    public Date getTime() {
        if (!TextUtils.isEmpty(timeText)) {
            // The pattern has no zone, so the text is read in the device's default time zone. A
            // fresh formatter is built on each call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            try {
                return sdf.parse(timeText);
            } catch (ParseException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        // Empty or unparseable time text yields the current moment, so repeated calls on such a
        // point return different times.
        return new Date();
    }

    public Calendar getCalendar() {
        Calendar keyCalendar = Calendar.getInstance();
        keyCalendar.setTime(this.getTime());
        return keyCalendar;
    }

    public long getIdleDuration() {
        return idleDuration;
    }

    @Override
    public String toString() {
        return "KeyPoint{" +
                "time='" + timeText + '\'' +
                ", rotation=" + direction +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", duration=" + duration +
                ", actualDuration=" + actualDuration +
                '}';
    }
}
