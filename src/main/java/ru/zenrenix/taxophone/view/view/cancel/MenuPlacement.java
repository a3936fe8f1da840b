/*
 * Two placements for an item: inside the menu or on screen.
 */
package ru.zenrenix.taxophone.view.view.cancel;

public enum MenuPlacement {
    IN_MENU,
    ON_SCREEN
}
