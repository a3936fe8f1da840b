/*
 * Decides whether to show the referral prompt and saves that decision in ReferralPrefs. shouldShow
 * runs its gates in a fixed order: config and referral code first, then whether the argument
 * differs from the last checked value, then a one-shot push flag. After that, a first-ever show,
 * an expired share period or a due interval each lead to markShown, which records the shown flag
 * and the current time. The argument is recorded before the push check, so a value suppressed by
 * the push flag is not checked again.
 */
package ru.zenrenix.taxophone.provider.referral;

import java.util.Date;

import ru.zenrenix.taxophone.provider.referral.data.ReferralPrefs;
import ru.zenrenix.taxophone.provider.referral.data.ReferralProfile;
import ru.zenrenix.taxophone.provider.referral.data.ReferralTexts;

public class ReferralShowChecker {

	public boolean shouldShow(String vkUrl) {
		final boolean enabledByConfig = ReferralTexts.isReferralEnabled() && ReferralProfile.hasPhone();
		if (!enabledByConfig) {
			return false;
		}

		boolean promoCodeHasChanged = !ReferralPrefs.getCheckedForOrder().equals(vkUrl);
		if (!promoCodeHasChanged) {
			return false;
		}
		// Recording the value here makes repeated calls with the same argument return false.
		ReferralPrefs.setCheckedForOrder(vkUrl);

		final boolean justUsedCode = ReferralPrefs.wasShownByPush();
		if (justUsedCode) {
			ReferralPrefs.setShownByPush(false);
			return false;
		}

		final boolean wasSharedBefore = ReferralPrefs.wasShown();
		if (!wasSharedBefore) {
			return markShown();
		}

		if (resetIfShareExpired()) {
			return markShown();
		}

		if (isShowDue()) {
			return markShown();
		}

		return false;
	}

	/**
	 * With a share delay of N days and a stored share time, the counters reset once N+1 days have
	 * passed. For example, with N=2 and a share on day 0, the reset happens after day 3. Returns
	 * false when the delay is 0 or nothing was shared.
	 */
	private boolean resetIfShareExpired() {
		long extraDays = ReferralTexts.getShareNoticeDelay();
		long sharedAtMs = ReferralPrefs.getLastSharedDate();

		if (extraDays == 0) {
			return false;
		}

		if (sharedAtMs != 0) {
			Date shownAnywayDate = new Date(sharedAtMs + (extraDays + 1) * 24 * 60 * 60 * 1000);
			if (shownAnywayDate.before(new Date())) {
				ReferralPrefs.setOrdersCounter(1);
				ReferralPrefs.setLastShownDate(0L);
				ReferralPrefs.setLastSharedDate(0L);
				return true;
			}
		}

		return false;
	}

	private boolean isShowDue() {
		final long dayDelay = ReferralTexts.getDayNoticeDelay();
		final long lastDayAt = ReferralPrefs.getLastShownDate();

		// The day delay takes precedence over the order delay. A last-shown time of 0 counts from
		// the epoch, so the prompt is due at once.
		if (dayDelay != 0) {
			Date nextShowDate = new Date(lastDayAt + dayDelay * 24 * 60 * 60 * 1000);
			return nextShowDate.before(new Date());
		}

		final long orderDelay = ReferralTexts.getOrderNoticeDelay();
		final int countOrderToday = ReferralPrefs.getOrdersCounter();

		// With orderDelay 3, counters 1, 4 and 7 give remainder 1 and show the prompt. A delay of
		// 1 is handled separately because any number mod 1 is 0. A delay of 0 disables this rule.
		return orderDelay != 0 && (orderDelay == 1 || countOrderToday % orderDelay == 1);
	}

	private boolean markShown() {
		ReferralPrefs.setWasShown(true);
		ReferralPrefs.setLastShownDate(new Date().getTime());
		return true;
	}
}
