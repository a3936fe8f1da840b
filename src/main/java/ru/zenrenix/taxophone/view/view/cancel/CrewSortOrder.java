/*
 * Three crew sort orders: nearest, most rated and favourite.
 */
package ru.zenrenix.taxophone.view.view.cancel;

public enum CrewSortOrder {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
