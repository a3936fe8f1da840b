/*
 * Five address roles: departure, arrival, suggested, stop and favorite.
 */
package ru.zenrenix.taxophone.view.view.cancel;

public enum AddressKind {
    DEPARTURE,
    ARRIVAL,
    SUGGESTED,
    STOP,
    FAVORITE
}
