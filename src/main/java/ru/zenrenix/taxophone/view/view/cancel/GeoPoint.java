/*
 * A latitude and longitude pair that Gson reads and writes as lat and lon. It is built from a
 * platform Location, a crew or an order address, and converts to a Google LatLng, a Yandex Point
 * or a new copy of itself. The point (0, 0) counts as invalid. Two points match exactly through
 * equals, or loosely through isSameLocation, which compares coordinates rounded to six decimal
 * places. The timestamp is changed only through its setter and takes no part in either comparison.
 */
package ru.zenrenix.taxophone.view.view.cancel;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.yandex.mapkit.geometry.Point;

import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.crewinfo.model.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;

public class GeoPoint {

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    /**
     * This field has no SerializedName, so Gson uses the field name timestamp.
     */
    private long timestamp;

    public GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Only the coordinates are copied; the Location's time is not written into timestamp.
     */
    public GeoPoint(Location loc) {
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();
    }

    /**
     * Uses the head of the crew's coordinate history when that entry has a location. Otherwise it
     * falls back to the crew's own coordinates, but only if the crew is valid. If neither applies,
     * the point stays at (0, 0) and isValid returns false. A null crew throws NullPointerException
     * at the history lookup.
     */
    public GeoPoint(Crew crew) {
        if (!crew.getCoordinateHistory().isEmpty()) {
            KeyPoint keyPoint = crew.getCoordinateHistory().peek();
            if (keyPoint != null && keyPoint.hasLocation()) {
                latitude = keyPoint.getLatitude();
                longitude = keyPoint.getLongitude();
            } else {
                applyCrewLocation(crew);
            }
        } else {
            applyCrewLocation(crew);
        }
    }

    public GeoPoint(OrderAddress address) {
        latitude = address.getLatitude();
        longitude = address.getLongitude();
    }

    public GeoPoint(AddressBeforeCreating address) {
        latitude = address.getLatitude();
        longitude = address.getLongitude();
    }

    private void applyCrewLocation(Crew crew) {
        if (crew != null && crew.isValid()) {
            latitude = crew.getLatitude();
            longitude = crew.getLongitude();
        }
    }

    /**
     * Scales by 10^6, rounds and scales back. For example, 55.7558264 becomes 55755826.4, which
     * rounds to 55755826 and returns 55.755826.
     */
    private double roundTo6Places(double value) {
        int decimalPlaces = 6;
        int k = (int) Math.pow(10, decimalPlaces);
        return (double) Math.round(value * k) / (double) k;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    // compares both coordinates rounded to six decimal places
    public boolean isSameLocation(GeoPoint other) {
        // The exact-equality check comes first, so two identical points at (0, 0) still match even
        // though the rounded branch rejects invalid points.
        if (equals(other)) return true;

        return other != null &&
                other.isValid() &&
                isValid() &&
                ((roundTo6Places(latitude) == roundTo6Places(other.latitude)) &&
                        (roundTo6Places(longitude) == roundTo6Places(other.longitude)));
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Returns a new point with the same coordinates; the timestamp is not copied.
     */
    public ru.zenrenix.taxophone.view.view.cancel.GeoPoint toGeoPoint() {
        return new ru.zenrenix.taxophone.view.view.cancel.GeoPoint(latitude, longitude);
    }

    public Point toYandexPoint() {
        return new Point(latitude, longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GeoPoint that = (GeoPoint) o;
        // Unlike ==, Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0.
        return (Double.compare(that.latitude, latitude) == 0 && Double.compare(that.longitude, longitude) == 0);
    }

    public boolean isValid() {
        // A point is invalid only when both coordinates are exactly zero; (0, 10) still counts as
        // valid.
        return (latitude != 0d || longitude != 0d);
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "MapGeoPosition{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
