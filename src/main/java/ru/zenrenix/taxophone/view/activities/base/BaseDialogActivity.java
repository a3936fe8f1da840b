/*
 * Provides helper methods that build and show this activity's modal dialogs, and holds a queue of
 * dialogs to re-add later. Each helper creates a fresh dialog fragment, attaches the caller's
 * listener where it takes one, and shows it on the support fragment manager. Most helpers go
 * through showSafely, passing this activity; two use the plain show call. Dialogs passed to
 * onRepeatRequested are not shown at once: they wait in fragmentQueue until the next onResume adds
 * them in arrival order.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.view.dialogs.ChangeVtmDialog;
import ru.zenrenix.taxophone.view.dialogs.CityOfferDialog;
import ru.zenrenix.taxophone.view.dialogs.ClientNotRegisteredDialog;
import ru.zenrenix.taxophone.view.dialogs.DeprecatedVersionDialog;
import ru.zenrenix.taxophone.view.dialogs.EmailInformingDialog;
import ru.zenrenix.taxophone.view.dialogs.MobileAppNotAllowedDialog;
import ru.zenrenix.taxophone.view.dialogs.NetworkErrorDialog;

@SuppressLint("Registered")
public class BaseDialogActivity extends OrderChecksActivity {

	//очередь диалогов, добавляемых при onResume()
	private ArrayList<androidx.fragment.app.DialogFragment> fragmentQueue = new ArrayList<>();

	/**
	 * Looks up the city nearest to the given location and returns without showing anything if none
	 * is found. Accepting switches to that city through onCrewSelected, while the alternative
	 * choice calls exitToInitial.
	 */
	protected void showCityOfferDialog(Location location) {
		// Осуществляем поиск нового ВТМ
		final GeoObject newCity = VirtualServicesManager.getInstance().findNearestCity(location);
		if (newCity == null) {
			return;
		}

		final CityOfferDialog dialog = new CityOfferDialog();
		dialog.setListener(new CityOfferDialog.Listener() {
			@Override
			public void onAccepted() {
				onCrewSelected(newCity);
			}

			@Override
			public void onAlternative() {
				exitToInitial();
			}
		});
		dialog.setCityName(newCity.getName());
		// Not cancelable, so the dialog closes only through one of the two listener choices.
		dialog.setCancelable(false);
		dialog.showSafely(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", this);
	}

	/**
	 * Defers the dialog instead of showing it; the same fragment can be queued more than once, and
	 * each entry is added on the next onResume.
	 */
	public void onRepeatRequested(androidx.fragment.app.DialogFragment datum) {
		fragmentQueue.add(datum);
	}

	// Открываем диалог недоступности сервера
	public void showNetworkErrorDialog(NetworkErrorDialog.NetworkErrorListener superClassMode) {
		NetworkErrorDialog dataNetworkErrorDialog1 = new NetworkErrorDialog();
		dataNetworkErrorDialog1.setListener(superClassMode);
		dataNetworkErrorDialog1.setCancelable(false);
		// The option to choose a VTM appears only when the manager has at least one city or
		// program. The call option appears only when the office phone is neither null nor empty.
		dataNetworkErrorDialog1.setChooseVtmVisible(VirtualServicesManager.getInstance().hasCities() ||
				VirtualServicesManager.getInstance().hasPrograms());
		dataNetworkErrorDialog1.setCallVisible(!TextUtils.isEmpty(OrderRepository
				.getInstance().getTaxiOfficePhone()));
		dataNetworkErrorDialog1.showSafely(getSupportFragmentManager(), "NETWORK_ERROR_DIALOG_TAG", this);
	}

	protected void showChangeVtmDialog(ChangeVtmDialog.Listener listener) {
		// Открываем диалог Смены ВТМ
		final ChangeVtmDialog dataChangeVtmDialog1 = new ChangeVtmDialog();
		dataChangeVtmDialog1.setListener(listener);
		dataChangeVtmDialog1.setCancelable(false);
		dataChangeVtmDialog1.showSafely(
				getSupportFragmentManager(),
				"CITY_OFFER_DIALOG_TAG",
				this
		);
	}

	protected void showDeprecatedVersionDialog(DeprecatedVersionDialog.Listener superClassMode) {
		// Открываем диалог устаревшей версии
		final DeprecatedVersionDialog noGoDeprecatedVersionDialog1 = new DeprecatedVersionDialog();
		noGoDeprecatedVersionDialog1.setListener(superClassMode);
		noGoDeprecatedVersionDialog1.showSafely(getSupportFragmentManager(), "DEPRECATED_VERSION_DIALOG_TAG", this);
	}

	protected void showEmailInformingDialog(EmailInformingDialog.Listener superClassMode) {
		// Открываем диалог Необходимость ввода инфы в е-майл
		final EmailInformingDialog weHotDummyEmailInformingDialog1 = new EmailInformingDialog();
		weHotDummyEmailInformingDialog1.setListener(superClassMode);
		weHotDummyEmailInformingDialog1.showSafely(getSupportFragmentManager(),
				null, this);
		// The session is cleared right after the dialog is requested, not when the user answers
		// it.
		AuthManager.getInstance().clearSession();
	}

	protected void showClientNotRegisteredDialog() {
		// Открываем диалог Требуется регистрация у клиента
		final ClientNotRegisteredDialog showClientNotRegisteredDialog1 = new ClientNotRegisteredDialog();
		// Shown with plain show rather than showSafely, and left cancelable by the DialogFragment
		// default.
		showClientNotRegisteredDialog1.show(
				getSupportFragmentManager(),
				"CLIENT_NOT_REGISTERED_DIALOG_TAG"
		);
	}

	protected void showMobileAppNotAllowedDialog() {
		// Открываем диалог Мобильное приложение недоступно
		final MobileAppNotAllowedDialog showMobileAppNotAllowedDialog1 = new MobileAppNotAllowedDialog();
		showMobileAppNotAllowedDialog1.show(
				getSupportFragmentManager(),
				"MOBILE_APP_NOT_ALLOWED_DIALOG_TAG"
		);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (fragmentQueue != null) {
			// Добавляем все отложенные диалоги
			while (!fragmentQueue.isEmpty()) {
				// Taking from index 0 empties the queue in the order dialogs were added.
				final androidx.fragment.app.DialogFragment datum = fragmentQueue.remove(0);
				// commitAllowingStateLoss keeps the commit from throwing if state was already
				// saved; the null tag means these dialogs cannot be looked up by tag afterwards.
				getSupportFragmentManager().beginTransaction()
						.add(datum, null)
						.commitAllowingStateLoss();
			}
		}
	}
}
