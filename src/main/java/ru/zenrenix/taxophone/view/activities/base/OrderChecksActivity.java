/*
 * Validates a draft order before creation through a chain of checks in setMode, which runs them in
 * a fixed order. When a check fails, it shows a dialog, reports false to the listener and returns.
 * Dialog callbacks set a confirmation flag and run setMode again from the first check, so answered
 * dialogs are skipped on the rerun. Success clears every flag and reports true.
 * showStoragePermissionMessage is a separate, lighter check that only requires a departure
 * address.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.view.dialogs.BonusHintDialog;
import ru.zenrenix.taxophone.view.dialogs.CancelOrderWarningDialog;
import ru.zenrenix.taxophone.view.dialogs.CashlessOfferDialog;
import ru.zenrenix.taxophone.view.dialogs.CrewsNotFoundDialog;
import ru.zenrenix.taxophone.view.dialogs.NonStrictAddressesDialog;
import ru.zenrenix.taxophone.view.dialogs.NotInRadiusDialog;
import ru.zenrenix.taxophone.view.dialogs.StrictAddressesDialog;
import ru.zenrenix.taxophone.view.dialogs.StrictAddressesCheckDialog;
import ru.zenrenix.taxophone.view.dialogs.TariffIncreasedDialog;
import ru.zenrenix.taxophone.view.dialogs.TimezoneWarningDialog;

@SuppressLint("Registered")
public class OrderChecksActivity extends ContentContainerActivity
		implements NonStrictAddressesDialog.NonStrictAddressesListener, CancelOrderWarningDialog.CancelOrderListener,
		TariffIncreasedDialog.TariffListener, TimezoneWarningDialog.TimezoneListener,
		BonusHintDialog.BonusHintListener, CashlessOfferDialog.Listener {

	/**
	 * Kept so that dialog callbacks can rerun setMode with the listener from the original call.
	 */
	private ChecksCompletedListener checksListener;

	/**
	 * These flags let setMode skip dialogs the user already answered. They survive reruns until
	 * resetChecks clears them.
	 */
	private boolean nonStrictConfirmed;

	private boolean bonusHintShown;

	private boolean cashlessOfferShown;

	private boolean tariffIncreasedConfirmed;

	private boolean timezoneConfirmed;

	/**
	 * Called on success and on hard stops, so the next attempt shows every dialog again.
	 */
	private void resetChecks() {
		nonStrictConfirmed = false;
		bonusHintShown = false;
		cashlessOfferShown = false;
		tariffIncreasedConfirmed = false;
		timezoneConfirmed = false;
	}

	@Override
	public void onCancelOrder() {
		//не используется
	}

	@Override
	public void onKeepOrder() {
		//не используется
	}

	@Override
	public void onNegative() {
		// When isNotBlocked is false, cash is forced and the chain reruns with the cashless offer
		// marked as shown. Otherwise the flags are reset and the chain stops without calling the
		// listener again.
		if (!SessionManager.getInstance().isNotBlocked()) {
			cashlessOfferShown = true;
			SessionManager.getInstance().getState().selectCash();
			setMode(checksListener);
		} else {
			resetChecks();
		}
	}

	// Выполняет последовательные проверки заказа перед созданием
	protected void setMode(ChecksCompletedListener checkListener) {
		// The listener can be called more than once per attempt: it gets false when a dialog
		// appears, then the result of the rerun that the dialog's callback triggers.
		this.checksListener = checkListener;

		// Получаем текущий заказ
		final DraftOrder draftOrder = OrderManager.getInstance()
				.getSelection();

		// Проверяем, не достигнуто ли максимальное количество заказов
		if (OrderManager.getInstance().getCrewCount() >= OrderManager.getInstance().getMaxCrewCount()) {
			// The order limit and a preorder time in the past end the chain with a reset, and no
			// dialog can override them.
			Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
			resetChecks();
			checkListener.onChecksCompleted(false);
			return;
		}

		// Проверяем на то что предзаказ не выбран на прошедшее время
		if (TimeZoneManager.getInstance().isServerTimeExpired()) {
			Toast.makeText(this, R.string.activity_main_order_in_past_warning, Toast.LENGTH_SHORT).show();
			resetChecks();
			checkListener.onChecksCompleted(false);
			return;
		}

		//проверка на заполнение адресов
		if (!OrderManager.getInstance().validateAddresses()) {
			// The missing-address and out-of-radius dialogs get no listener, so the chain does not
			// rerun and the confirmation flags are kept.
			final StrictAddressesDialog strictAddressesDialog = new StrictAddressesDialog();
			strictAddressesDialog.show(getSupportFragmentManager(), "STRICT_ADDRESSES_CHECK_DIALOG_TAG");
			checkListener.onChecksCompleted(false);
			return;
		}

		// Проверяем нестрогие требования к адресам
		if (!OrderManager.getInstance().validateArrival() && !nonStrictConfirmed) {
			NonStrictAddressesDialog nonStrictAddressesDialog = new NonStrictAddressesDialog();
			nonStrictAddressesDialog.setListener(this);
			nonStrictAddressesDialog.show(getSupportFragmentManager(), "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
			checkListener.onChecksCompleted(false);
			return;
		}

		// Проверяем локацию на принадлежность к радиусу действия ВТМ
		if (!MapProvider.getInstance().isOrderLocationValid()) {
			final NotInRadiusDialog notInRadiusDialog = new NotInRadiusDialog();
			notInRadiusDialog.show(getSupportFragmentManager(), "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG");
			checkListener.onChecksCompleted(false);
			return;
		}

		final OrderPreliminaryInfo preInfo = OrderManager.getInstance().getPreliminaryInfo();

		// Without preliminary info the increased-tariff check is skipped.
		if (preInfo != null ) {
			final OrderPreliminaryInfo.Cost cost = preInfo.getSelectedCost();

			//проверка действительно ли пользователь хочет создать заказ по повышенному тарифу
			if (!tariffIncreasedConfirmed && cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED) {
				final TariffIncreasedDialog tariffDialog = new TariffIncreasedDialog();
				tariffDialog.setCancelable(false);
				tariffDialog.setListener(this);
				tariffDialog.show(getSupportFragmentManager(), "TARIFF_INCREASED_TAG");
				checkListener.onChecksCompleted(false);
				return;
			}
		}

		// Предлагаем безналичную оплату
		if (SessionManager.getInstance().canCancelOrder() && !SessionManager.getInstance().isEntityDriver()
				&& SessionManager.getInstance().isNotBlocked() && !cashlessOfferShown) {
			final CashlessOfferDialog cashlessOfferDialog = new CashlessOfferDialog();
			cashlessOfferDialog.setListener(this);
			cashlessOfferDialog.show(getSupportFragmentManager(), "CASHLESS_OFFER_DIALOG_TAG");
			checkListener.onChecksCompleted(false);
			return;
		}

		// Показываем подсказку о бонусах
		if (SessionManager.getInstance().isOrderChangeAllowed() && !bonusHintShown) {
			final BonusHintDialog bonusHintDialog = new BonusHintDialog();
			bonusHintDialog.setListener(this);
			bonusHintDialog.setCancelable(false);
			bonusHintDialog.show(getSupportFragmentManager(), "BONUS_HINT_DIALOG_TAG");
			checkListener.onChecksCompleted(false);
			return;
		}

		// Если это не предзаказ, то проверяем, доступен ли хоть один экипаж
		if (draftOrder != null && !draftOrder.isPreorderInfo() && OrderManager.getInstance().isPaymentReminderEnabled() &&
				AvailableCrewCache.getInstance().getFilteredCrews() != null &&
				AvailableCrewCache.getInstance().getFilteredCrews().isEmpty()) {
			final CrewsNotFoundDialog crewsNotFoundDialog = new CrewsNotFoundDialog();
			crewsNotFoundDialog.show(getSupportFragmentManager(), "CREWS_NOT_FOUND_DIALOG_TAG");
			checkListener.onChecksCompleted(false);
			return;
		}

		// Проверка на некорректный номер телефона
		String phone = OrderManager.getInstance().getPhoneToDial();

		// An empty phone number skips validation entirely.
		if (!TextUtils.isEmpty(phone)) {
			if (!AuthManager.getInstance().isValidPhone(phone)) {
				CancelOrderWarningDialog cancelOrderWarningDialog = new CancelOrderWarningDialog();
				cancelOrderWarningDialog.setListener(this);
				cancelOrderWarningDialog.show(getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
				checkListener.onChecksCompleted(false);
				return;
			}
		}

		//проверка часового пояса для предзаказа
		if (draftOrder != null && !timezoneConfirmed && draftOrder.isPreorderInfo()
				&& !TimeZoneManager.getInstance().getCurrentTimeZone().equals(draftOrder.getVehicleInfo())) {
			TimezoneWarningDialog warningDialog = new TimezoneWarningDialog();
			warningDialog.setListener(this);
			warningDialog.setCancelable(false);
			warningDialog.show(getSupportFragmentManager(), "TIMEZONE_WARNING_DIALOG_TAG");
			checkListener.onChecksCompleted(false);
			return;
		}

		// Если все в порядке, возвращаем true
		resetChecks();
		checkListener.onChecksCompleted(true);
	}

	@Override
	public void onAcknowledged() {
		// Each dialog callback sets its flag and restarts the chain from the first check. Hard
		// checks such as the order limit are therefore evaluated again.
		nonStrictConfirmed = true;
		setMode(checksListener);
	}

	@Override
	public void onTariffAccepted() {
		tariffIncreasedConfirmed = true;
		setMode(checksListener);
	}

	@Override
	public void onNo() {
		bonusHintShown = true;
		SessionManager.getInstance().getState().setWalletEnabled(true);
		setMode(checksListener);
	}

	@Override
	public void onYes() {
		bonusHintShown = true;
		SessionManager.getInstance().getState().setWalletEnabled(false);
		setMode(checksListener);
	}

	@Override
	public void onCashlessOfferAccepted() {
		cashlessOfferShown = true;
		SessionManager.getInstance().getState().selectCashless();
		setMode(checksListener);
	}

	@Override
	public void onAccept() {
		timezoneConfirmed = true;
		setMode(checksListener);
	}

	public interface ChecksCompletedListener {
		void onChecksCompleted(boolean checksPassed);
	}

	// Проверяет, что адрес отправления заполнен
	protected void showStoragePermissionMessage(ChecksCompletedListener completedListener) {
		// Passes only when a departure address exists and is not empty. Otherwise it shows a
		// dialog and reports false. Flags are reset only on success.
		this.checksListener = completedListener;

		// Получаем адрес отправления нового заказа
		AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();

		boolean checksPassed;
		if (departure != null && !departure.isEmpty()) {
			resetChecks();
			checksPassed = true;
		} else {
			final StrictAddressesCheckDialog replyAddressesListener = new StrictAddressesCheckDialog();
			replyAddressesListener.show(getSupportFragmentManager(), "EMPTY_ADDRESSES_DIALOG_TAG");
			checksPassed = false;
		}
		completedListener.onChecksCompleted(checksPassed);
	}
}
