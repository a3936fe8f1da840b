// Stand-in for com.yandex.mapkit.geometry.Point of the Yandex MapKit SDK (not served by Maven Central):
// a geographic point, latitude and longitude in degrees.
package com.yandex.mapkit.geometry;

public class Point {

    private double latitude;
    private double longitude;

    public Point() {
    }

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
