package ru.zenrenix.taxophone.geo;

import ru.zenrenix.taxophone.provider.address.model.LocationPoint;

public class GeoUtils {

  public static double metersToDegrees(double distance, double latitude) {
    double radianLatitude = latitude * (Math.PI / 180);
    // length of one degree of latitude in meters at the given latitude
    double latitudeLength = 111132.92 - 559.82 * Math.cos(2 * radianLatitude) + 1.175 * Math.cos(4 * radianLatitude) - 0.0023 * Math.cos(6 * radianLatitude);
    return distance / latitudeLength;
  }

  public static Bounds createBounds(LocationPoint center, double radius) {
    return new BoundingBox2(center, radius);
  }

}
