/*
 * Builds a fixed latitude/longitude box around a point. osmdroid's destinationPoint moves radius
 * metres along bearings 45° and 225° to get the northeast and southwest corners.
 * BoundingBox.fromGeoPoints then yields the four edges that the getters return.
 */
package ru.zenrenix.taxophone.geo;

import java.util.ArrayList;
import java.util.Arrays;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;

public class BoundingBox2 implements Bounds {

  private final double south;
  private final double west;
  private final double north;
  private final double east;

  public BoundingBox2(LocationPoint point, double radius) {
    GeoPoint geoPoint = point.toGeoPoint();
    // Radius is the diagonal distance, so each edge lies roughly radius/√2 from the centre, e.g.
    // about 707 m for 1000 m.
    GeoPoint northEast = geoPoint.destinationPoint(radius, 45D);
    GeoPoint southWest = geoPoint.destinationPoint(radius, 225D);

    BoundingBox bounds = BoundingBox.fromGeoPoints(new ArrayList<>(Arrays.asList(northEast, southWest)));

    south = bounds.getLatSouth();
    west = bounds.getLonWest();
    north = bounds.getLatNorth();
    east = bounds.getLonEast();
  }

  @Override
  public double getNorth() {
    return north;
  }

  @Override
  public double getSouth() {
    return south;
  }

  @Override
  public double getEast() {
    return east;
  }

  @Override
  public double getWest() {
    return west;
  }
}
