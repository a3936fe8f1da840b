/*
 * Persists the logging switch as a boolean preference. It reads as false until setLoggingEnabled
 * stores a value.
 */
package ru.zenrenix.taxophone.provider.log.prefs;

import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;

public class LoggingPrefs {

    public static void setLoggingEnabled(boolean enable) {
        PreferencesStore.putBooleanPref("IsLoggingEnabled", enable);
    }

    public static boolean isLoggingEnabled() {
        return PreferencesStore.getBooleanPref("IsLoggingEnabled", false);
    }
}
