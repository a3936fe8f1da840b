/*
 * Gives a per-install identifier: a random UUID generated on the first request, or whenever the
 * stored AppId is empty, then saved so that later calls return the same value.
 */
package ru.zenrenix.taxophone.provider.bootstrap.identity;

import android.text.TextUtils;

import java.util.UUID;

import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;

public class BuildConfigHelper {

    public static String getAppId() {
        String id = PreferencesStore.getStringPref("AppId");
        if (TextUtils.isEmpty(id)) {
            id = generateAppId();
            saveAppId(id);
        }
        return id;
    }

    private static void saveAppId(String id) {
        PreferencesStore.putStringPref("AppId", id);
    }

    private static String generateAppId() {
        return UUID.randomUUID().toString();
    }
}
