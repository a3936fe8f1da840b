/*
 * Hosts the payment part of the main menu. It inflates a layout holding a client-type picker, a
 * referral/promo field and a payment options list, registers itself as the listener of all three,
 * and forwards their events to a single PaymentOptionsListener. refreshViews recomputes whether
 * the referral field is shown from the selected client and the session, refreshes the options
 * list, and shows the client-type button only when the repository reports more than one client.
 * Events that arrive while no listener is set are dropped.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.view.view.ClientTypeHorizontalListView;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.cancel.MenuPlacement;
import ru.zenrenix.taxophone.view.view.cancel.ScreenType;

public class MenuSelectPaymentOptionsView extends DestroyableView implements ClientTypeHorizontalListView.ClientTypeListener,
		PaymentOptionsListView.PaymentOptionsListener, ReferralEditTextView.ReferralListener
{
	private PaymentOptionsListener listener;

	private PaymentOptionsListView paymentOptionsView;
	private ClientTypeHorizontalListView clientTypeView;
	private ReferralEditTextView referralView;

	public MenuSelectPaymentOptionsView(Context context)
	{
		super(context);
		initViews();
	}

	public MenuSelectPaymentOptionsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	public MenuSelectPaymentOptionsView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initViews();
	}

	/**
	 * Every constructor calls this, so all three child fields are set once construction ends.
	 * Inflating with attachToRoot true makes this view the parent, which is why findViewById on
	 * the returned view reaches the children.
	 */
	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());

		View view = inflater.inflate(R.layout.layout_main_activity_menu_payment_options_view, this, true);

		clientTypeView = view.findViewById(R.id.client_type_button);
		clientTypeView.setSelectable(true);
		clientTypeView.setListener(this);

		referralView = view.findViewById(R.id.payment_options_referral_edit);
		referralView.setListener(this);
		referralView.setState(MenuPlacement.IN_MENU);

		paymentOptionsView = view.findViewById(R.id.payment_options_list);
		paymentOptionsView.setViewState(ScreenType.MAIN_SCREEN);
		paymentOptionsView.setListener(this);
	}

	private void setClientTypeButtonVisibility(boolean visible)
	{
		// GONE rather than INVISIBLE, so a hidden button takes no layout space.
		int visibility = visible ? View.VISIBLE : View.GONE;

		clientTypeView.setVisibility(visibility);
	}

	@Override
	public void refreshViews()
	{
		updateReferralVisibility();
		paymentOptionsView.refreshViews();

		boolean needShowClientType = ClientRepository.getInstance().hasMultipleClients();
		setClientTypeButtonVisibility(needShowClientType);
	}

	@Override
	public void onTouchUp()
	{
		if (listener != null) listener.onClientTypeTouchUp();
	}

	@Override
	public void onCleared()
	{
		// The views are refreshed before the listener is told, so the referral field and client
		// button already match the cleared selection when the listener runs.
		refreshViews();
		if (listener != null) listener.onClientTypeCleared();
	}

	@Override
	public void onTouchDown()
	{
		if (listener != null) listener.onClientTypeTouchDown();
	}

	@Override
	public void onOptionsChanged()
	{
		if (listener != null) listener.onPaymentOptionsChanged();
	}

	@Override
	public void onFinishOrder()
	{
	}

	@Override
	public void onCardRequired()
	{
		if (listener != null) listener.onCardRequired();
	}

	@Override
	public void destroy() {
		// Only the client-type view holds something to release here; the other children need no
		// teardown in this method.
		if (clientTypeView != null) clientTypeView.release();
	}

	public void updateReferralVisibility()
	{
		ClientRepository clientRepository = ClientRepository.getInstance();
		ClientInfo clientInfo = clientRepository.getSelectedClient();

		// With no selected client, both flags are false, and the field is hidden whatever the
		// server type.
		boolean canUsePromoCodes = clientInfo != null && clientInfo.isCanUsePromoCodes();
		boolean canUseReferralCodes = clientInfo != null && clientInfo.isCanUseReferralCodes();
		boolean isCustomServer = SessionManager.getInstance().isCustomServer();

		// Promo codes show the field on any server, while referral codes show it only when the
		// session is not on a custom server. For example, referral-only on a custom server gives
		// false, so the field is hidden.
		if (canUsePromoCodes || (canUseReferralCodes && !isCustomServer))
		{
			// The field is refreshed before it becomes visible, so it does not flash stale
			// content.
			referralView.refreshViews();
			referralView.setVisibility(View.VISIBLE);
		}
		else
		{
			referralView.setVisibility(View.GONE);
		}
	}

	public void refreshPaymentOptions()
	{
		// Reloads the options through the list's card-confirmed path.
		paymentOptionsView.onAddCardConfirmed();
	}

	public void setListener(PaymentOptionsListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onApplied()
	{
		// An applied referral or promo code is reported through the same callback as a payment
		// option change.
		if (listener != null) listener.onPaymentOptionsChanged();
	}

	public interface PaymentOptionsListener
	{
		void onPaymentOptionsChanged();

		void onClientTypeCleared();
		void onClientTypeTouchDown();
		void onClientTypeTouchUp();

		void onCardRequired();
	}

}
