package ru.zenrenix.taxophone.provider.payment.flow;

import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.payment.flow.balance.PaymentBalance;
import ru.zenrenix.taxophone.provider.payment.flow.balance.PaymentSettings;

public class PaymentFlowState {

    public static boolean isPaymentStepDone() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return false;
        }

        return "pay_type_defined".equals(order.getStateKey()) ||
                "finished".equals(order.getStateKey()) ||
                isCalcCompletedReady();
    }

    public static boolean isCardPaymentReady() {
        return SessionManager.getInstance().getState().isCardPaymentAllowed() && PaymentBalance.canPayWithBonus();
    }

    public static boolean isCardChargeNeeded() {
        return !PaymentFlowState.isCardPaymentReady()
                && (SessionManager.getInstance().getState().isCardPaymentRequired() || SessionManager.getInstance().getState().isCardOnlyMode());
    }

    public static boolean isCashOnlyAllowed() {
        return SessionManager.getInstance().getState().isPaymentPending()
                && !PaymentSettings.isCardConfirmationRequired()
                && !SessionManager.getInstance().getState().isCashDisabled();
    }

    public static boolean isCardOnlyAllowed() {
        return SessionManager.getInstance().getState().isPaymentPending()
                && !PaymentSettings.isCardConfirmationRequired()
                && SessionManager.getInstance().getState().isCardPaymentAllowed()
                && SessionManager.getInstance().getState().isCalcCompleted();
    }

    private static boolean isCalcCompletedReady() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return false;
        }

        return "calc_completed".equals(order.getStateKey())
                && SessionManager.getInstance().isNeedRefresh();
    }
}
