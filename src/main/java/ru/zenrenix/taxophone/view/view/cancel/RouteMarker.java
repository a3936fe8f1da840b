/*
 * A map marker for a route line. It holds the route's points, carries type -104 and is never
 * clustered. Its color and its standard and Yandex line widths are read from application resources
 * on every call. Two route markers are equal when they are the same class and their point arrays
 * match element by element.
 */
package ru.zenrenix.taxophone.view.view.cancel;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class RouteMarker extends MapMarker {

    private GeoPoint[] points;

    public RouteMarker(GeoPoint[] points) {
        this.points = points;
        setMarkerType(-104);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RouteMarker that = (RouteMarker) o;
        // Arrays.equals compares the points one by one with GeoPoint.equals. Routes match only
        // when they have the same length and exactly the same coordinates, and two null arrays
        // count as equal.
        return Arrays.equals(points, that.points);
    }

    @Override
    public boolean isClusterable() {
        return false;
    }

    public int getRouteColor() {
        return ContextCompat.getColor(TaxophoneApplication.getAppContext(), R.color.route_color);
    }

    public GeoPoint[] getPoints() {
        return points;
    }

    public int getStandardWidth() {
        // getDimension returns pixels as a float; the cast drops any fraction.
        return (int) TaxophoneApplication
                .getAppContext()
                .getResources()
                .getDimension(R.dimen.route_standard_width);
    }

    public int getYandexWidth() {
        return (int) TaxophoneApplication
                .getAppContext()
                .getResources()
                .getDimension(R.dimen.route_yandex_width);
    }
}
