/*
 * Stores and reads the settings-dialog timestamp as a long preference, which LocationProvider
 * checks against a one-hour window.
 */
package ru.zenrenix.taxophone.provider.location.util;

import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;

public class SettingsTimeout {

    public static long getSettingsTimeout() {
        return PreferencesStore.getLongPrefOrNone("SettingsDialogTimeout");
    }

    public static void setSettingsTimeout(long timestamp) {
        PreferencesStore.putLongPref("SettingsDialogTimeout", timestamp);
    }
}
