/*
 * Three color schemes: accent, dark transparent and secondary accent.
 */
package ru.zenrenix.taxophone.view.view.cancel;

public enum ColorScheme {
    ACCENT,
    DARK_TRANSPARENT,
    SECONDARY_ACCENT
}
