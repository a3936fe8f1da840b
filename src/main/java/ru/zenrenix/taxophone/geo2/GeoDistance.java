/*
 * Decides whether a coordinate lies inside a circle: either the service radius around the map
 * position or a given zone. The two checks differ on edge cases, because a non-positive service
 * radius allows every point while a missing or non-positive zone allows none.
 */
package ru.zenrenix.taxophone.geo2;

import android.location.Location;

import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.map_provider.internal.MapPreferences;

public class GeoDistance {

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        Location locationPoint1 = new Location("");
        locationPoint1.setLatitude(lat1);
        locationPoint1.setLongitude(lng1);
        Location locationPoint2 = new Location("");
        locationPoint2.setLatitude(lat2);
        locationPoint2.setLongitude(lng2);
        // distanceTo returns metres as a float, so 2500 m becomes 2.5 km.
        return (double) locationPoint1.distanceTo(locationPoint2) / 1000;
    }

    public static boolean isWithinCurrentRadius(double lat, double lng) {
        // The stored radius is in kilometres; for example, 15 becomes 15000 metres.
        final double radiusMeters = MapPreferences.getTaxiServiceRadius() * 1000d;
        // a non-positive radius means there is no restriction
        if (radiusMeters <= 0) {
            return true;
        }

        MapProvider mapProvider = MapProvider.getInstance();
        try {
            double cLat = mapProvider.getMapLatitude();
            double cLng = mapProvider.getMapLongitude();

            float[] distance = new float[1];
            Location.distanceBetween(cLat, cLng, lat, lng, distance);

            return distance[0] <= radiusMeters;
        } catch (Exception ignored) {
        }

        // Reached only when reading the map position or measuring the distance throws, so such a
        // failure rejects the point.
        return false;
    }

    public static boolean isWithinZone(double lat, double lng, GeoObject.GeoPoint zone) {
        if (zone == null || zone.getRadius() <= 0) {
            return false;
        }
        double distance = distanceKm(lat, lng, zone.getLatitude(), zone.getLongitude());
        // The zone radius is in metres: a radius of 500 gives 0.5 km, so a point 0.4 km away is
        // inside. Unlike the service check, a point exactly on the edge is outside.
        return distance < ((double) zone.getRadius() / 1000);
    }

}
