/*
 * Chooses whether an order is created, restored, or created with automatic search.
 */
package ru.zenrenix.taxophone.view.activities.order;

public enum OrderMode {
    CREATING_NEW_ORDER,
    RESTORING_EXISTING_ORDER,
    CREATING_NEW_ORDER_AUTO_SEARCH
}
