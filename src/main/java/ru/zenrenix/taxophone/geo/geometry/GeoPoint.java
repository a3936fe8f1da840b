/*
 * Holds a position as a unit vector in Earth-centred coordinates, made from geodetic latitude and
 * longitude after converting the latitude to geocentric. The vector helpers write into a
 * caller-supplied result, so GeoContains and PointList can reuse scratch points. Callers may pass
 * the receiver as the result, since each helper reads its inputs before calling set. Latitude and
 * longitude are recovered only for toString.
 */
package ru.zenrenix.taxophone.geo.geometry;

public class GeoPoint {

    // 1 - e^2 of the WGS84 ellipsoid
    private static final double ONE_MINUS_ECCENTRICITY_SQUARED = 0.9933056200098587;

    private double unitX;
    private double unitY;
    private double unitZ;

    /**
     * Zero vector used as a scratch buffer; fill it with set, setFrom or PointList.get before use.
     */
    GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude) {
        setLatLon(latitude, longitude);
    }

    private static double toGeocentric(double geodeticLatitude) {
        // The equator and poles stay unchanged, while 45° geodetic becomes about 44.81°
        // geocentric.
        return Math.atan(Math.tan(geodeticLatitude) * ONE_MINUS_ECCENTRICITY_SQUARED);
    }

    private GeoPoint scaleInto(double s, GeoPoint result) {
        result.set(s * getUnitX(), s * getUnitY(), s * getUnitZ());
        return result;
    }

    private void setLatLon(double latitude, double longitude) {
        setLatLonRadians(toRadians(latitude), toRadians(longitude));
    }

    private static double toGeodetic(double geocentricLatitude) {
        return Math.atan(Math.tan(geocentricLatitude) / ONE_MINUS_ECCENTRICITY_SQUARED);
    }

    private void setLatLonRadians(double latitude, double longitude) {
        latitude = toGeocentric(latitude);
        double cosLat = Math.cos(latitude);
        this.unitX = cosLat * Math.cos(longitude);
        this.unitY = cosLat * Math.sin(longitude);
        this.unitZ = Math.sin(latitude);
    }

    private static double toRadians(double degrees) {
        return degrees / (180.0 / Math.PI);
    }

    private static boolean nearlyEqual(double a, double b) {
        return Math.abs(a - b) <= 1E-7;
    }

    private double getLatitude() {
        // Geocentric latitude from the vector; atan2 with the horizontal length keeps the sign and
        // handles the poles.
        double phi = Math.atan2(unitZ, Math.sqrt(unitX * unitX + unitY * unitY));
        return toDegrees(toGeodetic(phi));
    }

    private static double toDegrees(double radians) {
        return radians * (180.0 / Math.PI);
    }

    private double getLongitude() {
        return toDegrees(Math.atan2(unitY, unitX));
    }

    private double crossMagnitude(GeoPoint rhs) {
        // Equals |a|·|b|·sin of the angle between the vectors, giving the sine part for bearingTo.
        double a = getUnitY() * rhs.getUnitZ() - getUnitZ() * rhs.getUnitY();
        double b = getUnitZ() * rhs.getUnitX() - getUnitX() * rhs.getUnitZ();
        double c = getUnitX() * rhs.getUnitY() - getUnitY() * rhs.getUnitX();
        return Math.sqrt(a * a + b * b + c * c);
    }

    private GeoPoint scaledBy(double s) {
        return scaleInto(s, new GeoPoint());
    }

    private double magnitude() {
        return Math.sqrt(dot(this));
    }

    final double getUnitX() {
        return unitX;
    }

    GeoPoint cross(GeoPoint rhs, GeoPoint result) {
        double a = getUnitY() * rhs.getUnitZ() - getUnitZ() * rhs.getUnitY();
        double b = getUnitZ() * rhs.getUnitX() - getUnitX() * rhs.getUnitZ();
        double c = getUnitX() * rhs.getUnitY() - getUnitY() * rhs.getUnitX();
        // The result is the unit normal of the plane through both points; parallel or identical
        // inputs give zero length and NaN components.
        double magnitude = Math.sqrt(a * a + b * b + c * c);
        result.set(a / magnitude, b / magnitude, c / magnitude);
        return result;
    }

    GeoPoint crossingWith(GeoPoint rhs, GeoPoint plane, GeoPoint result) {
        double lhsProjectedToPlaneNormal = dot(plane);
        double rhsProjectedToPlaneNormal = rhs.dot(plane);
        // Chooses w so that w·this + (1−w)·rhs has zero dot with plane, e.g. dots -0.2 and 0.6
        // give w = 0.75 and 0.75·(-0.2) + 0.25·0.6 = 0; the two dots must differ.
        double w = -rhsProjectedToPlaneNormal / (lhsProjectedToPlaneNormal - rhsProjectedToPlaneNormal);
        // result must not be rhs, because result is overwritten before rhs is scaled.
        scaleInto(w, result).add(rhs.scaledBy(1.0 - w), result).normalize(result);
        return result;
    }

    void set(double x, double y, double z) {
        this.unitX = x;
        this.unitY = y;
        this.unitZ = z;
    }

    void setFrom(GeoPoint rhs) {
        this.unitX = rhs.unitX;
        this.unitY = rhs.unitY;
        this.unitZ = rhs.unitZ;
    }

    final double getUnitY() {
        return unitY;
    }

    double dot(GeoPoint rhs) {
        return getUnitX() * rhs.getUnitX() + getUnitY() * rhs.getUnitY() + getUnitZ() * rhs.getUnitZ();
    }

    GeoPoint add(GeoPoint rhs, GeoPoint result) {
        result.set(getUnitX() + rhs.getUnitX(), getUnitY() + rhs.getUnitY(), getUnitZ() + rhs.getUnitZ());
        return result;
    }

    final double getUnitZ() {
        return unitZ;
    }

    GeoPoint normalize(GeoPoint result) {
        double normed = 1.0 / magnitude();
        scaleInto(normed, result);
        return result;
    }

    double bearingTo(GeoPoint rhs) {
        // Returns the central angle between two unit vectors in radians, 0 to π; atan2 of the sine
        // and cosine parts stays accurate near both ends.
        return Math.atan2(rhs.crossMagnitude(this), rhs.dot(this));
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof GeoPoint)) {
            return false;
        }

        GeoPoint rhs = (GeoPoint) other;
        // Each component may differ by up to 1e-7.
        return nearlyEqual(unitX, rhs.unitX)
                && nearlyEqual(unitY, rhs.unitY)
                && nearlyEqual(unitZ, rhs.unitZ);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        long tmp = Double.doubleToLongBits(unitX);
        result = prime * result + (int) (tmp ^ (tmp >>> 32));
        tmp = Double.doubleToLongBits(unitY);
        result = prime * result + (int) (tmp ^ (tmp >>> 32));
        tmp = Double.doubleToLongBits(unitZ);
        result = prime * result + (int) (tmp ^ (tmp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Geo[" + getLatitude() + "," + getLongitude() + "]";
    }
}
