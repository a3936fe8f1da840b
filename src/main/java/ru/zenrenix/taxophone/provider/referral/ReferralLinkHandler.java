/*
 * Reads deep-link intents and routes them by the "t" query parameter. Referral links save a code
 * and a service key in ReferralPrefs. Partner links set a session key and token on
 * ProviderSession. Any other type fills ProviderState with a name, a version, start and end points
 * and an accuracy. getReferralStatus later checks the saved referral data against the selected
 * service, authorization and the referral profile, and applies the code when every check passes.
 */
package ru.zenrenix.taxophone.provider.referral;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.session2.ProviderSession;
import ru.zenrenix.taxophone.provider.session2.ProviderState;
import ru.zenrenix.taxophone.provider.referral.data.ReferralPrefs;
import ru.zenrenix.taxophone.provider.referral.data.ReferralProfile;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;

public class ReferralLinkHandler {

	/**
	 * Formats the wrong-service text with the linked service's title. When that service's city
	 * list is non-null and non-empty, it appends the cities joined with ", ".
	 */
	public String getWrongVtmMessage(Context context) {
		String linkedVtm = ReferralPrefs.getLinkVtmFromIntent();

		String vtmTitle = VirtualServicesManager.getInstance().getServiceTitle(linkedVtm);
		String message = String.format(context.getString(R.string.provider_referral_wrong_vtm), vtmTitle);

		List<GeoObject> cityList = VirtualServicesManager.getInstance().getServiceCities(linkedVtm);
		if (cityList != null && !cityList.isEmpty()) {
			String cityStr = TextUtils.join(", ", cityList);
			message += String.format(context.getString(R.string.provider_referral_wrong_vtm_append), cityStr);
		}

		return message;
	}

	/**
	 * The code becomes the invite promo code only when it is non-empty and no referral profile is
	 * active. Link data is cleared only in that case, so a skipped code stays stored.
	 */
	public void applyPendingLink() {
		String code = ReferralPrefs.getLinkCodeFromIntent();

		if (!TextUtils.isEmpty(code) && !ReferralProfile.isActive()) {
			ReferralPrefs.setInvitePromoCode(code);
			ReferralPrefs.clearLinkData();
		}
	}

	public void handleIntent(Intent intent) {
		Uri data = intent.getData();
		if (data == null) {
			return;
		}

		String type = data.getQueryParameter("t");
		if (TextUtils.isEmpty(type)) {
			return;
		}

		// Any non-empty type other than "r" or "p" is treated as an order link, and the type
		// itself is saved.
		switch (type) {
			case "r":
				handleReferralLink(data);
				ReferralPrefs.setOpenedFromLink(true);
				break;
			case "p":
				handlePartnerLink(data);
				break;
			default:
				handleOrderLink(data);
				ReferralPrefs.setLinkType(type);
				break;
		}
	}

	private void handleReferralLink(Uri data) {
		ReferralPrefs.setLinkCodeFromIntent(data.getQueryParameter("rc"));
		ReferralPrefs.setLinkVtmFromIntent(data.getQueryParameter("vk"));
	}

	private void handlePartnerLink(Uri data) {
		String key = data.getQueryParameter("pid");
		ProviderSession.getInstance().setSessionKey(key);

		String token = data.getQueryParameter("pic");
		ProviderSession.getInstance().setSessionToken(token);
	}

	private void handleOrderLink(Uri data) {
		String name = data.getQueryParameter("pid");
		ProviderState.getInstance().setName(name);

		String version = data.getQueryParameter("pic");
		ProviderState.getInstance().setVersion(version);

		AddressBeforeCreating startPoint = new AddressBeforeCreating();
		startPoint.setAddress(data.getQueryParameter("from_str"));

		String startLatLon = data.getQueryParameter("from_coord");
		// Coordinates are expected as "lat,lon". "55.75,37.61" splits into two parts and is
		// applied. "1,2,3" has three parts and is skipped, so the point keeps no coordinates but
		// still gets source "map".
		if (startLatLon != null) {
			String[] startCoords = startLatLon.split(",");
			if (startCoords.length == 2) {
				setCoordinates(startPoint, startCoords);
			}
		}

		startPoint.setSource("map");
		ProviderState.getInstance().setCurrentPoint(startPoint);

		AddressBeforeCreating endPoint = new AddressBeforeCreating();
		endPoint.setAddress(data.getQueryParameter("to_str"));

		String endLatLon = data.getQueryParameter("to_coord");
		if (endLatLon != null) {
			String[] endCoords = endLatLon.split(",");
			if (endCoords.length == 2) {
				setCoordinates(endPoint, endCoords);
			}
		}

		endPoint.setSource("map");
		ProviderState.getInstance().setNextPoint(endPoint);

		String accuracy = data.getQueryParameter("gid");
		// A non-numeric value such as "abc" leaves the accuracy unchanged.
		if (accuracy != null) {
			try {
				ProviderState.getInstance().setAccuracy(Integer.valueOf(accuracy));
			} catch (NumberFormatException e) {
				// malformed accuracy is ignored
			}
		}
	}

	/**
	 * Both values are parsed before either is set. If the longitude fails to parse, the latitude
	 * is not stored either.
	 */
	private static void setCoordinates(AddressBeforeCreating point, String[] coords) {
		try {
			Double latitude = Double.valueOf(coords[0]);
			Double longitude = Double.valueOf(coords[1]);
			point.setLatitude(latitude);
			point.setLongitude(longitude);
		} catch (NumberFormatException e) {
			// malformed coordinates are ignored
		}
	}

	private boolean isLinkVtmCurrent() {
		String linkedVtm = ReferralPrefs.getLinkVtmFromIntent();
		String currentVtm = VirtualServicesManager.getInstance().getSelectedProgramKey();

		return linkedVtm.equals(currentVtm);
	}

	/**
	 * Returns the first check that fails. The wrong-service and already-used cases clear the link
	 * data. The not-authorized case keeps it, so a later call after login can still reach
	 * applyPendingLink.
	 */
	public String getReferralStatus() {
		if (!ReferralPrefs.wasOpenedFromLink()) {
			return "REF_NOT_OPENED_FROM_LINK";
		}

		if (!isLinkVtmCurrent()) {
			ReferralPrefs.clearLinkData();
			return "REF_WRONG_VTM";
		}

		if (!AuthManager.getInstance().isAuthorized()) {
			return "REF_NOT_AUTH";
		}

		if (ReferralProfile.isActive()) {
			ReferralPrefs.clearLinkData();
			return "REF_ALREADY_USED";
		}

		applyPendingLink();
		return "REF_OKAY";
	}
}
