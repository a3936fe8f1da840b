/*
 * Stores polygon vertices as a flat array of x, y, z unit-vector components, three doubles per
 * point, copied from GeoPoints at construction. get copies a vertex into a reusable GeoPoint, or
 * into a new one when given null.
 */
package ru.zenrenix.taxophone.geo.geometry;

public class PointList {

    private double[] coords;

    public PointList(GeoPoint[] geoPoints) {
        coords = new double[geoPoints.length * 3];
        for (int j = 0; j < geoPoints.length; j++) {
            coords[j * 3] = geoPoints[j].getUnitX();
            coords[j * 3 + 1] = geoPoints[j].getUnitY();
            coords[j * 3 + 2] = geoPoints[j].getUnitZ();
        }
    }

    int size() {
        return coords != null ? coords.length / 3 : 0;
    }

    public GeoPoint get(int index, GeoPoint result) {
        if (result == null) {
            result = new GeoPoint();
        }
        result.set(coords[index * 3], coords[index * 3 + 1], coords[index * 3 + 2]);
        return result;
    }

    public boolean equalsPointAt(int i, GeoPoint rhs) {
        double rhsX = coords[i * 3];
        double rhsY = coords[i * 3 + 1];
        double rhsZ = coords[i * 3 + 2];
        // Exact comparison, unlike GeoPoint.equals with its 1e-7 tolerance; GeoContains uses it to
        // tell whether a ring is already closed.
        return rhsX == rhs.getUnitX() && rhsY == rhs.getUnitY() && rhsZ == rhs.getUnitZ();
    }
}
