/*
 * Reads and writes sign-in state through PreferencesStore under fixed string keys: the auth token,
 * user name, phone number, last SMS request time, stored privacy policy version, and the app
 * version code at which the email-informing alert was last recorded. Each getter and its setter
 * must use the same key literal, or reads return the store's default. The alert methods form a
 * cycle: saving records the current version code, the outdated check compares against it, and
 * clearing removes it so the check reads 0 again.
 */
package ru.zenrenix.taxophone.provider.auth;

import android.content.pm.PackageManager;

import java.util.Date;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;

public class AuthPreferences {

    public static String getAuthToken() {
        return PreferencesStore.getStringPref("AuthToken");
    }

    public static void setPrivacyPolicyVersion(int privacyPolicyVersion) {
        PreferencesStore.putIntPref("PrivacyPolicyVersion", privacyPolicyVersion);
    }

    public static void setAuthToken(String authToken) {
        PreferencesStore.putStringPref("AuthToken", authToken);
    }

    public static void setLastSmsRequestTime(Date lastSmsRequestTime) {
        // Stored as epoch milliseconds; a null date throws NullPointerException here.
        PreferencesStore.putLongPref("LastSmsRequestTime", lastSmsRequestTime.getTime());
    }

    public static String getUserName() {
        return PreferencesStore.getStringPref("UserName");
    }

    public static void setUserName(String userName) {
        PreferencesStore.putStringPref("UserName", userName);
    }

    public static String getPhoneNumber() {
        return PreferencesStore.getStringPref("PhoneNumber");
    }

    public static void setPhoneNumber(String phoneNumber) {
        PreferencesStore.putStringPref("PhoneNumber", phoneNumber);
    }

    public static Date getLastSmsRequestTime() {
        long lastSmsRequestTime = PreferencesStore.getLongPrefOrNone("LastSmsRequestTime");
        // -1 means no stored value
        if (lastSmsRequestTime != -1L) {
            return new Date(lastSmsRequestTime);
        } else {
            return null;
        }
    }

    public static int getStoredPrivacyPolicyVersion() {
        // Yields 0 when no version has ever been stored.
        return PreferencesStore.getIntPref("PrivacyPolicyVersion", 0);
    }

    public static void saveEmailInformingAlertVersion() {
        try {
            PreferencesStore.putIntPref(
                    "EmailInformingAlertForVersion",
                    PreferencesStore.getAppVersionCode(TaxophoneApplication.getInstance())
            );
        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception so callers need no try block.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean isEmailInformingAlertOutdated() {
        try {
            int currentAppVersion = PreferencesStore.getAppVersionCode(TaxophoneApplication.getInstance());
            // Example: installed version code 42 with 41 stored gives true; after
            // saveEmailInformingAlertVersion stores 42, it gives false until the app's version
            // code rises.
            int lastSeenAlertVersion = getEmailInformingAlertVersion();
            return currentAppVersion > lastSeenAlertVersion;
        } catch (PackageManager.NameNotFoundException e) {
            // If the version code can't be read, the alert is treated as up to date.
            return false;
        }
    }

    public static void clearEmailInformingAlertVersion() {
        PreferencesStore.removePref("EmailInformingAlertForVersion");
    }

    private static int getEmailInformingAlertVersion() {
        return PreferencesStore.getIntPref("EmailInformingAlertForVersion", 0);
    }

}
