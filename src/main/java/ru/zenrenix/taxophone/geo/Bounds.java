/*
 * Edges of a latitude/longitude rectangle: two latitude limits, two longitude limits.
 */
package ru.zenrenix.taxophone.geo;

public interface Bounds {

  double getNorth();

  double getSouth();

  double getEast();

  double getWest();
}
