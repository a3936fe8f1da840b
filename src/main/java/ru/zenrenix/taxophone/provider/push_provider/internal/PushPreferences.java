/*
 * Keeps the push token and the push availability flag in PreferencesStore under fixed keys.
 * Availability defaults to true when it was never stored, so pushes count as available until
 * setPushAvailable(false) is called.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal;

import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;

public class PushPreferences {

    public static String getPushToken() {
        return PreferencesStore.getStringPref("PushToken");
    }

    public static void setPushToken(String pushToken) {
        PreferencesStore.putStringPref("PushToken", pushToken);
    }

    public static void setPushAvailable(boolean ok) {
        PreferencesStore.putBooleanPref("PushNotificationsAvailable", ok);
    }

    public static boolean isPushAvailable() {
        return PreferencesStore.getBooleanPref("PushNotificationsAvailable", true);
    }

}
