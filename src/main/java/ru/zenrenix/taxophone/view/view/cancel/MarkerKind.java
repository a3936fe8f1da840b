/*
 * Five marker kinds, including NONE for when no marker applies.
 */
package ru.zenrenix.taxophone.view.view.cancel;

public enum MarkerKind {
    DEPARTURE,
    DEPARTURE_ENTRANCE_IN_FOCUS,
    ARRIVAL,
    NONE,
    FAVORITE
}
