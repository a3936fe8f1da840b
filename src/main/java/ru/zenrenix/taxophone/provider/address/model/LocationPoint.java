/*
 * Latitude/longitude pair with a capture time in milliseconds, convertible to an osmdroid
 * GeoPoint.
 */
package ru.zenrenix.taxophone.provider.address.model;

import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

public class LocationPoint {
    private double latitude;
    private double longitude;
    private long time;

    /**
     * Only this constructor and the GeoPoint one set time; the coordinate-only constructor leaves
     * it at 0.
     */
    public LocationPoint() {
        this.time = System.currentTimeMillis();
    }

    public LocationPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LocationPoint(GeoPoint point) {
        this.latitude = point.getLatitude();
        this.longitude = point.getLongitude();
        this.time = point.getTimestamp();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public org.osmdroid.util.GeoPoint toGeoPoint() {
        return new org.osmdroid.util.GeoPoint(getLatitude(), getLongitude());
    }

    /**
     * Requires both values to be non-zero, so a point on the equator or the prime meridian reports
     * no coordinates.
     */
    public boolean hasCoordinates() {
        return latitude != 0 && longitude != 0;
    }

    public long getTime() {
        return time;
    }
}
