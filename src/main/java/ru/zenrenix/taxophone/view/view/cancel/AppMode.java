/*
 * Five app modes: full-mode middle and final screens, fast, unspecified, special transport.
 */
package ru.zenrenix.taxophone.view.view.cancel;

public enum AppMode {
    APP_IN_FULL_MODE_MIDDLE_SCREEN,
    APP_IN_FULL_MODE_FINAL_SCREEN,
    APP_IN_FAST_MODE,
    APP_IN_UNSPECIFIED_MODE,
    APP_IN_SPECIAL_TRANSPORT_MODE
}
