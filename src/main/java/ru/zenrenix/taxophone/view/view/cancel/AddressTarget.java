/*
 * Two constants that say whether arrival or departure is being selected.
 */
package ru.zenrenix.taxophone.view.view.cancel;

public enum AddressTarget {
    SELECTING_ARRIVAL_ADDRESS,
    SELECTING_DEPARTURE_ADDRESS
}
