/*
 * Geographic helpers for the map screens: find where an order starts, centre on or pick an extreme
 * point from a set of GeoPoints, animate between LatLngs and compute compass bearings.
 * getOrderLocation reads the current draft order's first stop from OrderManager and can fall back
 * to the map position from MapProvider. updateDistances relies on it to write each crew's distance
 * in metres. The point and bearing helpers depend only on their arguments.
 */
package ru.zenrenix.taxophone.util;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

public class GeoUtils {

    /**
     * Picks the axis and comparison that extremePoint uses: latitude for NORTH and SOUTH,
     * longitude for EAST and WEST.
     */
    public enum Direction {
        SOUTH, NORTH, WEST, EAST
    }

    /**
     * Вспомогательная функция. Возвращает текущую локацию клиента
     */
    private static Location getCurrentLocation() {
        MapProvider map = MapProvider.getInstance();
        // The provider name is empty; only the coordinates are filled, and they come from
        // MapProvider's map latitude and longitude.
        Location location = new Location("");
        location.setLatitude(map.getMapLatitude());
        location.setLongitude(map.getMapLongitude());
        return location;
    }

    /**
     * Пытается определить позицию для заказа
     *
     * @param nullIfNotValid если true, то не использует локацию клиента
     * @return локация заказа, или null, если заказ не введен и nullIfNotValid = true
     */
    public static Location getOrderLocation(boolean nullIfNotValid) {
        DraftOrder selection = OrderManager.getInstance().getSelection();
        // The map position is read up front so that both fallback branches below can return it.
        Location pos = getCurrentLocation();
        if (selection == null) {
            return nullIfNotValid ? null : pos;
        }
        AddressBeforeCreating firstStop = selection.getFirstStop();
        // A first stop that fails isValid is treated the same as having no draft order at all.
        if (firstStop == null || !firstStop.isValid()) {
            return nullIfNotValid ? null : pos;
        }
        Location location = new Location("");
        location.setLatitude(firstStop.getLatitude());
        location.setLongitude(firstStop.getLongitude());
        return location;
    }

    public static LatLng boundsCenter(GeoPoint[] points) {
        // With two or more points the result is the centre of the box around the non-null ones:
        // (0,0) and (10,20) give (5,10).
        if (points != null && points.length > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (GeoPoint point : points) {
                if (point != null) {
                    builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
                }
            }
            return builder.build().getCenter();
        } else if (points != null && points.length == 1) {
            return new LatLng(points[0].getLatitude(), points[0].getLongitude());
        }
        return null;
    }

    /**
     * Returns null for a null or empty array.
     */
    public static LatLng extremePoint(GeoPoint[] points, Direction direction) {
        LatLng result = null;

        if (points == null || points.length <= 0) {
            return result;
        }

        for (GeoPoint point : points) {
            switch (direction) {
                case NORTH:
                    // The first point seeds the result, and the strict comparison keeps the
                    // earliest of tied points: for latitudes 55.7, 55.9, 55.9 and NORTH the first
                    // 55.9 point wins.
                    if (result == null || point.getLatitude() > result.latitude) {
                        result = new LatLng(point.getLatitude(), point.getLongitude());
                    }
                    break;
                case SOUTH:
                    if (result == null || point.getLatitude() < result.latitude) {
                        result = new LatLng(point.getLatitude(), point.getLongitude());
                    }
                    break;
                case EAST:
                    if (result == null || point.getLongitude() > result.longitude) {
                        result = new LatLng(point.getLatitude(), point.getLongitude());
                    }
                    break;
                case WEST:
                    if (result == null || point.getLongitude() < result.longitude) {
                        result = new LatLng(point.getLatitude(), point.getLongitude());
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Animator evaluator that moves a LatLng in a straight line in degree space; with fraction
     * 0.25 from (0,0) to (4,8) it yields (1,2).
     */
    public static class LatLngEvaluator implements TypeEvaluator {
        public LatLng interpolate(float fraction, LatLng startValue, LatLng endValue) {
            double lat = startValue.latitude + (endValue.latitude - startValue.latitude) * fraction;
            double lng = startValue.longitude + (endValue.longitude - startValue.longitude) * fraction;
            return new LatLng(lat, lng);
        }

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            // The animator passes plain Objects, so both values must be LatLng or the cast fails.
            return interpolate(fraction, (LatLng) startValue, (LatLng) endValue);
        }
    }

    public static void updateDistances(List<Crew> crews, boolean nullIfNotValid) {
        if (crews == null) {
            return;
        }

        // Whether a missing or invalid order falls back to the map position is decided by
        // nullIfNotValid; when it yields null the crews keep their old distances.
        Location orderLocation = getOrderLocation(nullIfNotValid);
        if (orderLocation == null) {
            return;
        }

        for (Crew crew : crews) {
            Location location = new Location("");
            location.setLatitude(crew.getLatitude());
            location.setLongitude(crew.getLongitude());

            // distanceTo gives metres, so each crew's distance is in metres from the order
            // location.
            float distance = location.distanceTo(orderLocation);
            crew.setDistance(distance);
        }
    }

    public static boolean sameLocation(LatLng pos1, LatLng pos2) {
        // Exact double equality is used, and a null on either side always gives false.
        return pos1 != null && pos2 != null && (pos1.latitude == pos2.latitude && pos1.longitude == pos2.longitude);
    }

    /**
     * Азимут от pos1 к pos2 в градусах, в диапазоне [0, 360)
     */
    public float bearing(LatLng pos1, LatLng pos2) {
        // Unlike the other helpers this is an instance method. Missing or identical points give a
        // bearing of 0.
        if (pos1 == null || pos2 == null || pos1.equals(pos2)) {
            return 0.0f;
        }

        double fromRad = Math.PI * pos1.latitude / 180;
        double toRad = Math.PI * pos2.latitude / 180;
        double fromLngRad = Math.PI * pos1.longitude / 180;
        double toLngRad = Math.PI * pos2.longitude / 180;
        // Initial great-circle bearing: going from (0,0) to (0,1) gives yRel = sin 1° and xRel =
        // 0, so atan2 returns 90, which is due east.
        double yRel = Math.sin(toLngRad - fromLngRad) * Math.cos(toRad);
        double xRel = Math.cos(fromRad) * Math.sin(toRad) - Math.sin(fromRad) * Math.cos(toRad) * Math.cos(toLngRad - fromLngRad);
        double badDegrees = Math.toDegrees(Math.atan2(yRel, xRel));
        // atan2 yields values in (-180, 180]; adding 360 and taking the remainder maps them to [0,
        // 360), so -90 becomes 270.
        return (float) ((badDegrees + 360) % 360);
    }
}
