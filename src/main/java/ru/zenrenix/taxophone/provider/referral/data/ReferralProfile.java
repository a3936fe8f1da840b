/*
 * Reads referral fields of the currently selected client through ClientRepository. Every method
 * returns "" or false when there is no active client. getPhone and hasPhone use the client's
 * referral code, getName uses its invite referral code, and isActive reports whether that invite
 * code was used.
 */
package ru.zenrenix.taxophone.provider.referral.data;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.clients.ClientRepository;

public class ReferralProfile {

	public static String getPhone() {
		if (ClientRepository.getInstance().hasActiveClient()) {
			String phone = ClientRepository.getInstance().getSelectedClient().getReferralCode();
			// A null code from the client is returned as "".
			return phone != null ? phone : "";
		} else {
			return "";
		}
	}

	public static boolean hasPhone() {
		return ClientRepository.getInstance().hasActiveClient() && !TextUtils.isEmpty(ClientRepository.getInstance().getSelectedClient().getReferralCode());
	}

	public static String getName() {
		if (ClientRepository.getInstance().hasActiveClient()) {
			String name = ClientRepository.getInstance().getSelectedClient().getInviteReferralCode();
			return (name != null) ? name : "";
		} else {
			return "";
		}
	}

	public static boolean isActive() {
		return ClientRepository.getInstance().hasActiveClient() && ClientRepository.getInstance().getSelectedClient().isInviteReferralCodeUsed();
	}
}
