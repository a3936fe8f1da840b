/*
 * Wraps the application's default SharedPreferences in static typed getters and setters, each
 * reopening the same store through getPrefs. Every setter commits with apply(), so later reads in
 * the process see the value at once while the disk write finishes in the background.
 * resetOnVersionChange compares the stored AppVersion with the installed versionCode. When they
 * differ, it snapshots a fixed set of keys, wipes the store, writes those keys back and records
 * the new version.
 */
package ru.zenrenix.taxophone.provider.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.cache4.CacheManager;
import ru.zenrenix.taxophone.provider.suggest.SuggestJsonParser;

public class PreferencesStore {

    /**
     * Reads the installed package's versionCode and throws NameNotFoundException if the package
     * lookup fails.
     */
    public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public static int getIntPref(String Key, int defValue) {
        return getPrefs().getInt(Key, defValue);
    }

    public static long getLongPref(String Key, long defValue) {
        return getPrefs().getLong(Key, defValue);
    }

    /**
     * Absent keys come back as an empty string, so callers cannot tell a missing key from a stored
     * empty one.
     */
    public static String getStringPref(String Key) {
        return getPrefs().getString(Key, "");
    }

    public static void resetOnVersionChange() {
        // The keys must be read before clearAll. Any key not read here is lost after the wipe.
        if (isVersionChanged()) {
            String authToken = getStringPref("AuthToken");
            String lastPhone = getStringPref("PhoneNumber");
            String lastUserName = getStringPref("UserName");
            String lastProgramKey = getStringPref("LastProgramKey");
            String lastCity = getStringPref("selectedCity");
            String pushToken = getStringPref("PushToken");
            String crewGroupType = getStringPref("PreferdeCrewGroupType");
            String appId = getStringPref("AppId");
            String addrHistory = getStringPref("AddressesHistory");
            // A result of -1 means the key was absent, so it is not restored further down.
            int privacyPolicyC = getIntPrefOrNone("PrivacyPolicyVersion");
            String invitePromoCode = "";
            // The promo code key joins the phone and program key, for example phone P and key K
            // give "InvitePromoCode" + P + K. It is looked up only when both parts are non-empty.
            if (!TextUtils.isEmpty(lastPhone) && !TextUtils.isEmpty(lastProgramKey)) {
                invitePromoCode = getStringPref("InvitePromoCode" + lastPhone + lastProgramKey);
            }

            clearAll();

            // Keys that were absent before the wipe are written back as empty strings.
            putStringPref("AuthToken", authToken);
            putStringPref("PhoneNumber", lastPhone);
            putStringPref("UserName", lastUserName);
            putStringPref("LastProgramKey", lastProgramKey);
            putStringPref("selectedCity", lastCity);
            putStringPref("PushToken", pushToken);
            putStringPref("PreferdeCrewGroupType", crewGroupType);
            putStringPref("AppId", appId);

            if (privacyPolicyC > -1) {
                putIntPref("PrivacyPolicyVersion", privacyPolicyC);
            }

            // The address history is written back through SuggestJsonParser rather than stored
            // directly under its key.
            SuggestJsonParser.saveSuggestions(addrHistory);
            if (!TextUtils.isEmpty(invitePromoCode))
                putStringPref("InvitePromoCode" + lastPhone + lastProgramKey, invitePromoCode);

            AppDataProvider.getInstance().scheduleRefresh();
            Context appContext = TaxophoneApplication.getAppContext();
            try {
                // The current version is stored after the restore, so the next isVersionChanged
                // call returns false. A failed package lookup here ends in a RuntimeException.
                putIntPref("AppVersion", PreferencesStore.getAppVersionCode(appContext));
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Could not get package name: " + e);
            }
            // Passes the program key saved before the wipe to the cache manager.
            CacheManager.getInstance().removeAll(lastProgramKey);
        }
    }


    public static void putStringPref(String Key, String Value) {
        SharedPreferences.Editor et = getPrefs().edit();
        et.putString(Key, Value);
        et.apply();
    }

    public static void putStringSetPref(String Key, Set<String> Value) {
        SharedPreferences.Editor et = getPrefs().edit();
        et.putStringSet(Key, Value);
        et.apply();
    }

    public static boolean getBooleanPref(String Key, boolean Default) {
        return getPrefs().getBoolean(Key, Default);
    }

    public static Set<String> getStringSetPref(String Key) {
        return getPrefs().getStringSet(Key, Collections.<String> emptySet());
    }


    /**
     * Removes every key in the default preferences, not just the ones this class writes.
     */
    private static void clearAll() {
        getPrefs().edit().clear().apply();
    }

    public static void putIntPref(String Key, int Value) {
        SharedPreferences.Editor et = getPrefs().edit();
        et.putInt(Key, Value);
        et.apply();
    }

    public static void putLongPref(String Key, long value) {
        SharedPreferences.Editor et = getPrefs().edit();
        et.putLong(Key, value);
        et.apply();
    }

    public static void putBooleanPref(String Key, boolean Value) {
        SharedPreferences.Editor et = getPrefs().edit();
        et.putBoolean(Key, Value);
        et.apply();
    }

    /**
     * Uses -1 as the "none" value, so a stored -1 looks the same as a missing key.
     */
    public static int getIntPrefOrNone(String Key) {
        return getPrefs().getInt(Key, -1);
    }

    /**
     * Every accessor goes through here, so all of them share the default preferences file of the
     * application context.
     */
    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.getAppContext());
    }

    public static long getLongPrefOrNone(String Key) {
        return getPrefs().getLong(Key, -1);
    }

    private static boolean isVersionChanged() {
        // A missing AppVersion, as on first launch, counts as a change and triggers the reset.
        if (!getPrefs().contains("AppVersion"))
            return true;
        boolean result = false;
        // If the package lookup fails, result stays false and no reset happens.
        try {
            Context appContext = TaxophoneApplication.getAppContext();
            int AppVersion = PreferencesStore.getAppVersionCode(appContext);
            result = (PreferencesStore.getIntPrefOrNone("AppVersion") != AppVersion);

        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return result;
    }

    /**
     * Same as getBooleanPref with a default of false.
     */
    public static boolean getFlagPref(String Key) {
        return getPrefs().getBoolean(Key, false);

    }


    public static void removePref(String Key) {
        SharedPreferences.Editor et = getPrefs().edit();
        et.remove(Key);
        et.apply();
    }

}
