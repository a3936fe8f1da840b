/*
 * Builds the payment step of the finish-order screen by inflating a layout with order statistics,
 * a payment-options list, a pay button and a client-type list, then forwarding events from the
 * list and button to one external listener. The options list reports back through this view's
 * callbacks, and each callback calls the matching listener method. refreshViews sets up the pay
 * button and shows the client-type list only when the client repository reports several clients.
 * setListener must be called before any event arrives, since the listener is used without a null
 * check.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.view.view.cancel.ScreenType;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class FinishOrderPaymentOptionsView extends BaseView implements PaymentOptionsListView.PaymentOptionsListener {

    private OrderStatisticsView statisticsView;
    private PaymentOptionsListView paymentOptionsList;
    private FooterButtonView payButton;
    private ClientTypeHorizontalListView clientTypeList;

    /**
     * Stays null until setListener is called; every forwarding callback below dereferences it
     * directly.
     */
    private PaymentOptionsListener listener;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        initViews();
    }

    public FinishOrderPaymentOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FinishOrderPaymentOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public interface PaymentOptionsListener {
        void onLoadFailed();

        void onCodeSent();

        void onPositive();
    }

    // region View initialization

    private void initViews() {
        // With attachToRoot set to true, the layout is added to this view and the returned view is
        // this view, so the lookups below search its new children.
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_finish_order_activity_payment_options_view, this, true);

        statisticsView = view.findViewById(R.id.finish_order_statistics);
        payButton = view.findViewById(R.id.pay_button);
        clientTypeList = view.findViewById(R.id.client_type_button);
        // The client-type list only displays the client type here and does not accept selection.
        clientTypeList.setSelectable(false);

        paymentOptionsList = view.findViewById(R.id.finish_order_payment_options);
        paymentOptionsList.setListener(this);
        paymentOptionsList.setViewState(ScreenType.FINISH_ORDER_SCREEN);
    }

    @Override
    public void refreshViews() {
        statisticsView.setCurrentDisplayType("payment");
        paymentOptionsList.refreshViews();

        payButton.setText(R.string.finish_order_pay_button_text);
        // Each refresh sets the click handler again, replacing any earlier one.
        payButton.setClickListener(this::onPayClicked);

        // GONE removes the list from the layout entirely, so a single-client user sees no gap.
        setClientTypeButtonVisibility(ClientRepository.getInstance().hasMultipleClients());
    }

    public void refreshStatistics() {
        statisticsView.refreshViews();
    }

    public void refreshPaymentOptions() {
        paymentOptionsList.onAddCardConfirmed();
    }

    // endregion

    // region Payment info

    @Override
    public void onOptionsChanged() {

    }

    @Override
    public void onFinishOrder() {
        // Session flags are reset before the listener is told, so the listener sees the cleared
        // state.
        SessionManager.getInstance().getState().resetFlags();
        listener.onLoadFailed();
    }

    @Override
    public void onCardRequired() {
        listener.onPositive();
    }

    // endregion

    // region View actions

    private void onPayClicked(View v) {
        listener.onCodeSent();
        // The pay event is logged after the listener has been notified.
        AnalyticsManager.getInstance().logPayEvent();
    }

    private void setClientTypeButtonVisibility(boolean visible) {
        clientTypeList.setVisibility(visible ? VISIBLE : GONE);
    }

    public void resetClientType() {
        // Skips the release when no client-type list was found in the inflated layout.
        if (clientTypeList != null) {
            clientTypeList.release();
        }
    }

    // endregion

    // region Getters/Setters

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    public void setPayButtonState(boolean enabled) {
        payButton.setEnabled(enabled);
    }
    // endregion

}
