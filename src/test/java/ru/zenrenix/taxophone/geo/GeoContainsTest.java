package ru.zenrenix.taxophone.geo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.zenrenix.taxophone.geo.geometry.GeoContains;
import ru.zenrenix.taxophone.geo.geometry.GeoPoint;
import ru.zenrenix.taxophone.geo.geometry.PointList;

public class GeoContainsTest {

    private static final GeoPoint[] CITY = {
            new GeoPoint(55.5, 37.3), new GeoPoint(55.5, 37.9), new GeoPoint(56.0, 37.9), new GeoPoint(56.0, 37.3)
    };

    @Test
    public void cityPolygonContainsOnlyPointsInside() {
        PointList open = new PointList(CITY);
        PointList closed = new PointList(new GeoPoint[]{CITY[0], CITY[1], CITY[2], CITY[3], CITY[0]});

        assertTrue(GeoContains.contains(new GeoPoint(55.75, 37.6), open));
        assertTrue(GeoContains.contains(new GeoPoint(55.75, 37.6), closed));
        assertFalse(GeoContains.contains(new GeoPoint(55.75, 38.2), open));
        assertFalse(GeoContains.contains(new GeoPoint(55.4, 37.6), closed));
        // the other side of the globe is never inside
        assertFalse(GeoContains.contains(new GeoPoint(-55.75, -142.4), open));
    }

    @Test
    public void noRegionContainsNothing() {
        assertFalse(GeoContains.contains(new GeoPoint(55.75, 37.6), null));
        assertFalse(GeoContains.contains(new GeoPoint(55.75, 37.6), new PointList(new GeoPoint[0])));
    }
}
