/*
 * Spherical point-in-polygon test on unit vectors. It takes the normalised sum of the vertices as
 * a centre and rejects points 90° or more away from it. It then takes the great circle through the
 * point and the centre. An inside flag flips for each polygon edge whose ends lie on opposite
 * sides of that circle and whose crossing falls on the centre's side of the point; an odd count
 * means inside.
 */
package ru.zenrenix.taxophone.geo.geometry;

public class GeoContains {

    private static GeoPoint centroid(PointList geoPoints, GeoPoint tempPoint) {
        // Accumulates in place, then normalises into tempPoint, so the returned object is
        // tempPoint itself.
        GeoPoint sum = geoPoints.get(0, new GeoPoint());
        for (int i = 1, size = geoPoints.size(); i < size; i++) {
            geoPoints.get(i, tempPoint);
            sum = sum.add(tempPoint, sum);
        }
        return sum.normalize(tempPoint);
    }

    public static boolean contains(GeoPoint point, PointList region) {
        if (region == null || region.size() == 0) {
            return false;
        }

        GeoPoint tmpPoint = new GeoPoint();
        GeoPoint centroid = centroid(region, tmpPoint);

        if (point.bearingTo(centroid) >= Math.PI / 2) {
            return false;
        }

        // centroid and tmpPoint are the same object here; cross reads both inputs before writing,
        // so overwriting the centroid with the plane normal localZ is harmless.
        centroid.cross(point, tmpPoint);
        GeoPoint localZ = tmpPoint;
        tmpPoint = new GeoPoint();
        GeoPoint localX = point.cross(localZ, tmpPoint);
        GeoPoint begin = region.get(0, new GeoPoint());
        GeoPoint end = region.get(0, new GeoPoint());
        tmpPoint = new GeoPoint();
        boolean contains = false;
        // ray casting: count edges crossing the great circle through the point
        for (int i = 1, size = region.size(); i < size; ++i) {
            end = region.get(i, end);
            boolean beginVisible = begin.dot(localZ) < 0;
            boolean endVisible = end.dot(localZ) < 0;
            if (beginVisible != endVisible) {
                if (begin.crossingWith(end, localZ, tmpPoint).dot(localX) > 0) {
                    contains = !contains;
                }
            }
            begin.setFrom(end);
        }

        // Closes the ring with a last-to-first edge unless the last vertex already repeats the
        // first exactly.
        if (!region.equalsPointAt(0, begin)) {
            end = region.get(0, end);
            boolean beginVisible = begin.dot(localZ) < 0;
            boolean endVisible = end.dot(localZ) < 0;
            if (beginVisible != endVisible) {
                if (begin.crossingWith(end, localZ, tmpPoint).dot(localX) > 0) {
                    contains = !contains;
                }
            }
        }

        return contains;
    }

}
