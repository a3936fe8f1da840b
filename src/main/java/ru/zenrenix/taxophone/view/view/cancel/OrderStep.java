/*
 * Three order steps: selecting a crew, updating a created order, auto search.
 */
package ru.zenrenix.taxophone.view.view.cancel;

public enum OrderStep {
    SELECTING_AVAILABLE_CREW,
    UPDATING_CREATED_ORDER_STATE,
    ORDER_AUTO_SEARCH
}
