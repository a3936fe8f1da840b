package ru.zenrenix.taxophone.geo;

import java.util.ArrayList;
import java.util.Arrays;

import org.osmdroid.e.a_2;
import org.osmdroid.e.f;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;

public class BoundingBox2 implements Bounds {

  private final double south;
  private final double west;
  private final double north;
  private final double east;

  public BoundingBox2(LocationPoint point, double radius) {
    f geoPoint = point.toGeoPoint();
    f northEast = geoPoint.b(radius, 45D);
    f southWest = geoPoint.b(radius, 225D);

    a_2 bounds = a_2.a(new ArrayList<>(Arrays.asList(northEast, southWest)));

    south = bounds.b();
    west = bounds.f();
    north = bounds.c();
    east = bounds.g();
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
