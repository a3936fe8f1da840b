/*
 * Three sheet states: fully expanded, single item and fully collapsed.
 */
package ru.zenrenix.taxophone.view.view.cancel;

public enum SheetState {
    FULLY_EXPANDED,
    SINGLE_ITEM,
    FULLY_COLLAPSED
}
