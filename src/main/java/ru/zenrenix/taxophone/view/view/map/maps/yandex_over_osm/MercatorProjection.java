/*
 * Converts between degrees, elliptical Mercator meters, a flipped fixed-point grid and tile
 * numbers. The draw path chains toMercator, latLonToFixed and metersToTile to find tiles, then
 * goes back through tileToMeters, fixedToMeters and metersToLatLon to reach degrees. latLonToFixed
 * and fixedToMeters undo each other apart from rounding and clamping.
 */
package ru.zenrenix.taxophone.view.view.map.maps.yandex_over_osm;

@Deprecated
public class MercatorProjection {

    // log2 of the 256 px tile size
    private static final int TILE_SIZE_SHIFT = 8;

    private static final double EARTH_RADIUS = 6378137;
    private static final double ECCENT = 0.0818191908426;

    private static final double pi = 3.14159265358979324;

    private static final double METERS_PER_UNIT = 53.5865938;
    /**
     * Equals pi times EARTH_RADIUS, which is half the width of the Mercator world, so adding it
     * moves x from the range -offset..offset to 0..2*offset.
     */
    private static final double METERS_OFFSET = 20037508.3427890;
    private static final int MAX_ZOOM = 23;

    public static double clamp(double value, double minimum, double maximum) {
        return (Math.max(Math.min(value, maximum), minimum));
    }

    /**
     * Zoom 23 gives a shift of 0, and each lower zoom adds one bit, so zoom 10 gives 13.
     */
    public static int zoomToZoomShift(int zoom) {
        return MAX_ZOOM - zoom;
    }

    // longitude and latitude in degrees to elliptical Mercator meters
    public static double[] toMercator(double[] geoPoint) {
        double x = pi * geoPoint[0] / 180;
        double y = pi * geoPoint[1] / 180;
        double snu = ECCENT * Math.sin(y);
        // Elliptical form: tan(pi/4 + phi/2) divided by tan(pi/4 + asin(e sin phi)/2) raised to e;
        // the log below turns this into meters.
        y = Math.tan(Math.PI / 4. + y / 2) / Math.pow((Math.tan(Math.PI / 4. + (Math.asin(snu) / 2.))), ECCENT);

        x = EARTH_RADIUS * x;
        y = EARTH_RADIUS * Math.log(y);

        return new double[] { x, y };
    }

    // x and y are Mercator meters
    public static double[] fixedToMeters(long[] geoPoint) {

        double x = Math.round((geoPoint[0] / METERS_PER_UNIT - METERS_OFFSET));
        double y = Math.round((METERS_OFFSET - geoPoint[1] / METERS_PER_UNIT));

        return new double[] { x, y };
    }

    /**
     * Reverses metersToTile except for the low bits it dropped, so the result is the fixed-unit
     * corner of the tile rather than meters.
     */
    public static double[] tileToMeters(long[] geoPoint, int zoom) {
        long offset = zoomToZoomShift(zoom);
        long x = geoPoint[0] << (int) offset;
        long y = geoPoint[1] << (int) offset;

        x <<= TILE_SIZE_SHIFT;
        y <<= TILE_SIZE_SHIFT;

        return new double[] { x, y };
    }

    public static long[] metersToTile(double[] meters, int zoom) {
        long offset = zoomToZoomShift(zoom);
        long x = (long) meters[0];
        long y = (long) meters[1];

        // At zoom 10 this shifts by 13 and then by 8, 21 bits in all, so fixed x 2^30 becomes tile
        // 512.
        x = x >> (int) offset;
        y = y >> (int) offset;

        x = x >> TILE_SIZE_SHIFT;
        y = y >> TILE_SIZE_SHIFT;

        return new long[] { x, y };
    }

    public static double[] metersToLatLon(double[] meters) {
        double calculatedLat = Math.PI / 2.0 - 2.0 * Math.atan(1.0 / Math.exp(meters[1] / EARTH_RADIUS));
        // series correction from the conformal latitude to the geodetic one
        double latitude = Math.sin(2 * calculatedLat) * 0.003356551468879694 + calculatedLat
                + Math.sin(4 * calculatedLat) * 6.57187271079536e-06
                + Math.sin(6 * calculatedLat) * 1.764564338702e-08
                + Math.sin(8 * calculatedLat) * 5.328478445e-11;

        return new double[] { meters[0] / EARTH_RADIUS * 180 / Math.PI, latitude * 180 / Math.PI };
    }

    public static double[] latLonToFixed(double[] latLon) {
        double x = Math.round((latLon[0] + METERS_OFFSET) * METERS_PER_UNIT);
        // The draw path passes Mercator meters here despite the name; y is subtracted from the
        // offset so that north maps to small values.
        double y = Math.round((METERS_OFFSET - latLon[1]) * METERS_PER_UNIT);

        x = clamp(x, 0.000_000, 2_147_483_647.000_000);
        y = clamp(y, 0.000_000, 2_147_483_647.000_000);

        return new double[] { x, y };
    }

}
