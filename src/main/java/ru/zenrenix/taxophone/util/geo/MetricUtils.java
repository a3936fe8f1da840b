package ru.zenrenix.taxophone.util.geo;

public class MetricUtils {

    public static double metersToDegrees(int meters, double latitude) {
        double phi = Math.toRadians(latitude);
        double metersPerDegree = 111132.92 - 559.82 * Math.cos(2 * phi) + 1.175 * Math.cos(4 * phi);
        return meters / metersPerDegree;
    }
}
