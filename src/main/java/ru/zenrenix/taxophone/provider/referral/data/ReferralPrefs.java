/*
 * Static facade over PreferencesStore for referral state. Most keys get the current login and
 * selected program key appended via initKeys, so that state is kept separately for each user and
 * service. When either part is empty, setters write nothing and getters return false, 0 or "". The
 * push flag, link code and vtm, promo code and rate-app flag use global keys instead. The shared
 * code is keyed to the auth token rather than the login. userKey and companyKey are static fields
 * shared by every method and rewritten on each initKeys call, so every keyed accessor must call
 * initKeys before building its key.
 */
package ru.zenrenix.taxophone.provider.referral.data;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;

public class ReferralPrefs {

	// общие свойства
	private static String userKey;
	/**
	 * Holds the program key from the latest initKeys call; like userKey, it is only meaningful
	 * right after initKeys returns true.
	 */
	private static String companyKey;

	public static void setOrdersCounter(int count) {
		if (initKeys()) {
			PreferencesStore.putIntPref("RefOrdersCounter" + userKey + companyKey, count);
		}
	}

	public static void setLastShownDate(long timestamp) {
		if (initKeys()) {
			PreferencesStore.putLongPref("RefLastShownDate" + userKey + companyKey, timestamp);
		}
	}

	/**
	 * The value is stored as token followed by code, so getSharedCode can check that it belongs to
	 * the current token. Without a token nothing is written.
	 */
	public static void setSharedCode(String code) {
		String token = AuthManager.getInstance().getAuthToken();
		if (!TextUtils.isEmpty(token)) {
			PreferencesStore.putStringPref("RefCodeForSharing", token + code);
		}
	}

	public static void setWasShown(boolean shown) {
		if (initKeys()) {
			PreferencesStore.putBooleanPref("RefWasShown" + userKey + companyKey, shown);
		}
	}

	public static void setLastSharedDate(long timestamp) {
		if (initKeys()) {
			PreferencesStore.putLongPref("RefLastSharedDate" + userKey + companyKey, timestamp);
		}
	}

	public static void setInvitePromoCode(String code) {
		if (initKeys()) {
			PreferencesStore.putStringPref("InvitePromoCode" + userKey + companyKey, code);
		}
	}

	/**
	 * Global key: the flag is shared by all users and services.
	 */
	public static void setShownByPush(boolean onLaunch) {
		PreferencesStore.putBooleanPref("RefLastShownByPush", onLaunch);
	}

	public static boolean hasSharedCode() {
		return !TextUtils.isEmpty(getSharedCode());
	}

	public static String getInvitePromoCode() {
		return initKeys() ? PreferencesStore.getStringPref("InvitePromoCode" + userKey + companyKey) : "";
	}

	public static void setCheckedForOrder(String code) {
		if (initKeys()) {
			PreferencesStore.putStringPref("RefWasCheckedForOrder" + userKey + companyKey, code);
		}
	}

	public static void setOpenedFromLink(boolean opened) {
		// Passing false also clears the stored link code and vtm; passing true keeps them.
		if (!opened) {
			clearLinkData();
		}

		PreferencesStore.putBooleanPref("RefAppWasOpenedFromLink", opened);
	}

	public static boolean hasInvitePromoCode() {
		return !TextUtils.isEmpty(getInvitePromoCode());
	}

	public static void setLinkCodeFromIntent(String code) {
		PreferencesStore.putStringPref("RefLinkCodeFromIntent", code);
	}

	public static boolean wasShown() {
		return initKeys() ? PreferencesStore.getBooleanPref("RefWasShown" + userKey + companyKey, false) : false;
	}

	public static void setLinkVtmFromIntent(String vtm) {
		PreferencesStore.putStringPref("RefLinkVtmFromIntent", vtm);
	}

	public static String getCheckedForOrder() {
		return initKeys() ? PreferencesStore.getStringPref("RefWasCheckedForOrder" + userKey + companyKey) : "";
	}

	/**
	 * Unlike the invite code, the promo code is global and is not suffixed with user or program
	 * keys.
	 */
	public static void setPromoCode(String code) {
		PreferencesStore.putStringPref("PromoCode", code);
	}

	public static int getOrdersCounter() {
		return initKeys() ? PreferencesStore.getIntPref("RefOrdersCounter" + userKey + companyKey, 0) : 0;
	}

	public static void setLinkType(String type) {
		if (initKeys()) {
			PreferencesStore.putStringPref("LinkType" + userKey + companyKey, type);
		}
	}

	/**
	 * Reads the current value (0 if unset) and writes it back plus one, so a first call stores 1.
	 */
	public static void incrementOrdersCounter() {
		if (initKeys()) {
			int current = getOrdersCounter();
			PreferencesStore.putIntPref("RefOrdersCounter" + userKey + companyKey, ++current);
		}
	}

	public static long getLastShownDate() {
		return initKeys() ? PreferencesStore.getLongPref("RefLastShownDate" + userKey + companyKey, 0L) : 0L;
	}

	public static long getLastSharedDate() {
		return initKeys() ? PreferencesStore.getLongPref("RefLastSharedDate" + userKey + companyKey, 0L) : 0L;
	}

	public static boolean wasShownByPush() {
		return PreferencesStore.getBooleanPref("RefLastShownByPush", false);
	}

	public static boolean wasOpenedFromLink() {
		// True only when the opened flag is set and a link code is still stored; clearLinkData
		// alone is enough to make it false.
		return PreferencesStore.getFlagPref("RefAppWasOpenedFromLink") && !TextUtils.isEmpty(getLinkCodeFromIntent());
	}

	public static String getLinkCodeFromIntent() {
		return PreferencesStore.getStringPref("RefLinkCodeFromIntent");
	}

	public static String getLinkVtmFromIntent() {
		return PreferencesStore.getStringPref("RefLinkVtmFromIntent");
	}

	public static void clearLinkData() {
		PreferencesStore.putStringPref("RefLinkCodeFromIntent", "");
		PreferencesStore.putStringPref("RefLinkVtmFromIntent", "");
	}

	public static String getPromoCode() {
		return PreferencesStore.getStringPref("PromoCode");
	}

	public static boolean hasPromoCode() {
		return !TextUtils.isEmpty(getPromoCode());
	}

	public static String getLinkType() {
		return initKeys() ? PreferencesStore.getStringPref("LinkType" + userKey + companyKey) : "";
	}

	public static void clearLinkType() {
		if (initKeys()) {
			PreferencesStore.putStringPref("LinkType" + userKey + companyKey, "");
		}
	}

	public static boolean needToShowRateApp() {
		// Defaults to true until dismissRateAppDialog stores false.
		return PreferencesStore.getBooleanPref("NeedToShowRateAppDialog", true);
	}

	public static void dismissRateAppDialog() {
		PreferencesStore.putBooleanPref("NeedToShowRateAppDialog", false);
	}

	public static String getSharedCode() {
		String token = AuthManager.getInstance().getAuthToken();
		String code = PreferencesStore.getStringPref("RefCodeForSharing");

		// the stored value is prefixed with the token it was saved under
		if (code.indexOf(token) == 0) {
			// replace removes every occurrence of the token, not only the prefix. For example,
			// token "ab" with stored "abXY" yields "XY". A value saved under another token returns
			// null.
			return code.replace(token, "");
		}

		return null;
	}

	// per-user keys are built from the current login and the selected service
	private static boolean initKeys() {
		// Returns false when the login or the program key is empty, and callers then skip the
		// write or fall back to a default.
		userKey = AuthManager.getInstance().getLogin();
		companyKey = VirtualServicesManager.getInstance().getSelectedProgramKey();

		return !TextUtils.isEmpty(userKey) && !TextUtils.isEmpty(companyKey);
	}
}
