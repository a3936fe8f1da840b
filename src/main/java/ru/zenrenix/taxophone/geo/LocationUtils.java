/*
 * Geographic helpers over Android Location and account GeoObjects: a spherical midpoint, picking
 * the nearer of two objects, and inside tests. An inside test accepts a position if it lies in a
 * polygon according to GeoContains or passes GeoDistance's zone check.
 */
package ru.zenrenix.taxophone.geo;

import android.location.Location;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.geo.geometry.GeoContains;
import ru.zenrenix.taxophone.geo.geometry.GeoPoint;
import ru.zenrenix.taxophone.geo.geometry.PointList;
import ru.zenrenix.taxophone.geo2.GeoDistance;

public class LocationUtils {

  // great-circle midpoint between two coordinates
  public static Location midpoint(double lat1, double lng1, double lat2, double lng2) {
    Location midpoint = new Location("");

    double dLng = Math.toRadians(lng2 - lng1);
    double alat1 = Math.toRadians(lat1);
    double alat2 = Math.toRadians(lat2);
    double alng1 = Math.toRadians(lng1);

    // bx and by place the second point in the frame of the first point's meridian; sin and cos
    // absorb wrap-around, e.g. longitudes 170 and -170 give dLng -340°, treated as +20°, and on
    // the equator the result is 170 + 10 = 180.
    double bx = Math.cos(alat2) * Math.cos(dLng);
    double by = Math.cos(alat2) * Math.sin(dLng);

    double mlat = Math.atan2(Math.sin(alat1) + Math.sin(alat2), Math.sqrt((Math.cos(alat1) + bx) * (Math.cos(alat1) + bx) + by * by));
    double mlng = alng1 + Math.atan2(by, Math.cos(alat1) + bx);

    midpoint.setLatitude(Math.toDegrees(mlat));
    midpoint.setLongitude(Math.toDegrees(mlng));

    return midpoint;
  }

  public static GeoObject nearerOf(Location currentLocation, GeoObject object1, GeoObject object2) {
    // Missing objects, or objects without a location, lose. Both null gives null, and an unusable
    // object1 returns object2 even if object2 has no location either.
    if (object1 == null && object2 == null) {
      return null;
    } else if (object1 == null || object1.getLocation() == null) {
      return object2;
    } else if (object2 == null || object2.getLocation() == null) {
      return object1;
    }

    double distance1 = currentLocation.distanceTo(object1.getLocation().toAndroidLocation());
    float distance2 = currentLocation.distanceTo(object2.getLocation().toAndroidLocation());
    // Distances are metres from Location.distanceTo; on a tie object2 wins.
    return distance1 < distance2 ? object1 : object2;
  }

  public static boolean isInsideArea(double currentLatitude, double currentLongitude, PointList area, GeoObject.GeoPoint polygonZone) {
    return GeoContains.contains(new GeoPoint(currentLatitude, currentLongitude), area)
        || GeoDistance.isWithinZone(currentLatitude, currentLongitude, polygonZone);
  }

  public static boolean isInsideTarget(Location currentLocation, GeoObject geoObject) {
    double currentLatitude = currentLocation.getLatitude();
    double currentLongitude = currentLocation.getLongitude();

    // Unlike isInsideArea, both checks run here before being combined.
    boolean insidePolygon = GeoContains.contains(new GeoPoint(currentLatitude, currentLongitude), geoObject.getType());
    boolean insidePolygonZone = GeoDistance.isWithinZone(currentLatitude, currentLongitude, geoObject.getLocation());

    return insidePolygon || insidePolygonZone;
  }
}
