/*
 * Persists, per selected program key, when the discount screen was last shown and which file it
 * used, plus one global flag for whether the guide screens were shown. Each keyed read or write
 * first refreshes the shared key suffix from the selected program. With no program selected,
 * writes are skipped and reads return 0 or an empty string.
 */
package ru.zenrenix.taxophone.provider.guide;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;

public class DiscountStorage {

    /**
     * Holds the last program key read by updateKeySuffix. The key builders append it, so they must
     * run after that call.
     */
    private static String keySuffix;

    public static void saveShowTime(long time) {
        if (updateKeySuffix()) {
            PreferencesStore.putLongPref(showTimeKey(), time);
        }
    }

    public static void saveFileName(String fileName) {
        if (updateKeySuffix()) {
            PreferencesStore.putStringPref(fileNameKey(), fileName);
        }
    }

    public static boolean wereGuidesShown() {
        return PreferencesStore.getFlagPref("GuidesWereShown");
    }

    public static void markGuidesShown() {
        PreferencesStore.putBooleanPref("GuidesWereShown", true);
    }

    public static long getShowTime() {
        return updateKeySuffix() ? PreferencesStore.getLongPref(showTimeKey(), 0L) : 0L;
    }

    public static String getFileName() {
        return updateKeySuffix() ? PreferencesStore.getStringPref(fileNameKey()) : "";
    }

    private static boolean updateKeySuffix() {
        keySuffix = VirtualServicesManager.getInstance().getSelectedProgramKey();
        return !TextUtils.isEmpty(keySuffix);
    }

    private static String showTimeKey() {
        return "DiscountScreenShowTime" + keySuffix;
    }

    private static String fileNameKey() {
        return "DiscountScreenFileName" + keySuffix;
    }

}
