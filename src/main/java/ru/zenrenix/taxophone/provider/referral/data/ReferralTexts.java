/*
 * Builds referral texts and timing settings from ConfigManager values. The delay getters clamp
 * values to 0..1000 days. Bonus sums are formatted as whole numbers or through a configured
 * format. The share message fills %code and %bonus into the configured template and may append a
 * link.
 */
package ru.zenrenix.taxophone.provider.referral.data;

import android.text.TextUtils;

import java.text.NumberFormat;

import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;

public class ReferralTexts {

	private static String getCodeFormat() {
		return ConfigManager.getInstance().getString("referral_code_format");
	}

	public static boolean isReferralEnabled() {
		return ConfigManager.getInstance().getBoolean("use_referral_system");
	}

	public static String getReferrerMessage() {
		return formatBonus(getReferrerBonusSum());
	}

	public static String getReferralMessage() {
		return formatBonus(getReferralBonusSum());
	}

	public static String getShareMessage(String code, String vkId) {
		return appendShareLink(code, vkId);
	}

	public static long getOrderNoticeDelay() {
		return clampDays(ConfigManager.getInstance().getLong("notice_referral_code_of_order"));
	}

	public static long getDayNoticeDelay() {
		return clampDays(ConfigManager.getInstance().getLong("notice_referral_code_of_day"));
	}

	public static long getShareNoticeDelay() {
		return clampDays(ConfigManager.getInstance().getLong("notice_referral_code_after_share_of_day"));
	}

	public static String getInstructions() {
		String message = ConfigManager.getInstance().getString("referal_code_instuctions");
		// A missing instructions string gives "" instead of failing on replace.
		if (message == null) {
			return "";
		}

		return message.replace("%bonus", formatBonus(getReferralBonusSum()));
	}

	/**
	 * For example, -5 becomes 0 and 1500 becomes 1000. In ReferralShowChecker, 0 disables the
	 * matching rule.
	 */
	private static long clampDays(long days) {
		if (days < 0) {
			days = 0;
		}

		long maxDays = 1000;
		if (days > maxDays) {
			days = maxDays;
		}

		return days;
	}

	private static String formatBonus(double amount) {
		String formatted = "";

		// Whole amounts such as 150.0 go through the default NumberFormat, which may add grouping
		// separators. Fractional amounts such as 150.5 use the "float_format" pattern with the
		// system locale, or give "" when that pattern is missing.
		if ((amount % 1) == 0) {
			int value = Double.valueOf(amount).intValue();
			formatted = NumberFormat.getInstance().format(value);
		} else {
			String format = ConfigManager.getInstance().getString("float_format");
			if (format != null) {
				formatted = String.format(LocaleManager.getInstance().getSystemLocale(), format, amount);
			}
		}

		return formatted;
	}

	private static double getReferrerBonusSum() {
		return ConfigManager.getInstance().getDouble("referrer_bonus_sum");
	}

	private static double getReferralBonusSum() {
		return ConfigManager.getInstance().getDouble("referral_bonus_sum");
	}

	private static boolean isLinkSharingEnabled() {
		return ConfigManager.getInstance().getBoolean("use_links_sharing");
	}

	private static String getSharedLinksUrl() {
		return ConfigManager.getInstance().getString("shared_links_url");
	}

	private static String buildMessage(String userCode) {
		return getCodeFormat()
				.replace("%code", userCode)
				.replace("%bonus", formatBonus(getReferralBonusSum()));
	}

	private static String appendShareLink(String userCode, String vkId) {
		String text = buildMessage(userCode);

		// The link is added, separated by a space, only when sharing is enabled and the URL is
		// non-empty.
		if (isLinkSharingEnabled() && !TextUtils.isEmpty(getSharedLinksUrl())) {
			text += " " + buildShareLink(userCode, vkId);
		}

		return text;
	}

	private static String buildShareLink(String userCode, String vkId) {
		// Parts are concatenated as they are; for example, URL "U", code "C" and vkId "V" give
		// "U?t=r&rc=C&vk=V".
		return getSharedLinksUrl() + "?t=r&rc=" + userCode + "&vk=" + vkId;
	}
}
