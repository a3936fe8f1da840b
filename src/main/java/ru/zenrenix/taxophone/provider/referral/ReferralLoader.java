/*
 * Checks a code against the server and records what kind of code it is. loadReferral wraps the
 * blocking work in a Single, and requestReferral gathers the auth token, build flavor and selected
 * client id for checkPromotionCode. parseResponse then reads the JSON "code" and "data.kind"
 * fields. On success the checked value is saved in ReferralPrefs as either the invite code or the
 * promo code, the other one is cleared, and the kind string is returned. Failures surface as an
 * IOException whose message is the numeric code, with -1 for transport or parse problems.
 */
package ru.zenrenix.taxophone.provider.referral;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;

import java.io.IOException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.referral.data.ReferralPrefs;

public class ReferralLoader {

	public Single<String> loadReferral(String phone) {
		// fromCallable defers the network call until subscription, and anything thrown inside
		// reaches the subscriber as onError.
		return Single.fromCallable(() -> executeRequest(phone));
	}

	private String executeRequest(String phone) throws Exception {
		return requestReferral(phone);
	}

	private String requestReferral(String phone) throws IOException {
		String token = AuthManager.getInstance().getAuthToken();
		String flavor = AppDataProvider.getInstance().getBuildFlavor();
		// Expects a selected client to exist, because its id is sent with the request.
		int clientId = ClientRepository.getInstance().getSelectedClient().getId();

		Response<JsonObject> resp = TaxophoneApiClient.getInstance().checkPromotionCode(token, flavor, phone, clientId);
		// A null response or a non-2xx status both become code -1.
		if (resp != null && resp.isSuccessful()) {
			return parseResponse(resp.body(), phone);
		} else {
			return failWithCode(-1);
		}
	}

	private String parseResponse(JsonObject body, String phone) throws IOException {
		try {
			if (body == null) {
				return failWithCode(-1);
			}

			int statusCode = body.get("code").getAsInt();
			// Server status 0 means success; any other value, for example 3, is thrown as
			// IOException("3").
			if (statusCode != 0) {
				return failWithCode(statusCode);
			}

			String promoKind = body.get("data").getAsJsonObject().get("kind").getAsString();
			// The stored codes are kept mutually exclusive: "referral" keeps only the invite code,
			// "promo" keeps only the promo code, and any other kind clears both and returns
			// "unknown".
			switch (promoKind) {
				case "referral":
					ReferralPrefs.setInvitePromoCode(phone);
					ReferralPrefs.setPromoCode("");
					break;
				case "promo":
					ReferralPrefs.setPromoCode(phone);
					ReferralPrefs.setInvitePromoCode("");
					break;
				default:
					ReferralPrefs.setInvitePromoCode("");
					ReferralPrefs.setPromoCode("");
					promoKind = "unknown";
					break;
			}

			return promoKind;
		} catch (IllegalStateException | JsonParseException ignored) {
			return failWithCode(-1);
		}
	}

	/**
	 * Declared to return String only so that callers can write "return failWithCode(...)"; it
	 * never returns.
	 */
	private String failWithCode(int code) throws IOException {
		throw new IOException(String.valueOf(code));
	}
}
