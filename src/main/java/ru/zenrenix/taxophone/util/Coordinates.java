/*
 * Read-only contract for a point whose coordinates count only when isValid is true.
 */
package ru.zenrenix.taxophone.util;

public interface Coordinates {
    boolean isValid();
    double getLongitude();
    double getLatitude();
}
