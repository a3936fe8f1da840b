/*
 * Two font scale settings: normal and increased.
 */
package ru.zenrenix.taxophone.view.view.cancel;

public enum FontScale {
    NORMAL,
    INCREASED
}
