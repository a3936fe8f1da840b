/*
 * Derives whether the payment step is done and which payment path applies. It reads the current
 * order's state key, the session state from SessionManager, and the rules in PaymentBalance and
 * PaymentSettings. Every method is static and queries those singletons again on each call, so
 * results follow their latest state and nothing is stored here.
 */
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

        // The step counts as done for "pay_type_defined" or "finished", or for "calc_completed"
        // while the session needs a refresh. With no order the result is false.
        return "pay_type_defined".equals(order.getStateKey()) ||
                "finished".equals(order.getStateKey()) ||
                isCalcCompletedReady();
    }

    public static boolean isCardPaymentReady() {
        return SessionManager.getInstance().getState().isWalletEnabled() && PaymentBalance.canPayWithBonus();
    }

    public static boolean isCardChargeNeeded() {
        // A card charge is needed only when the wallet bonus cannot cover the trip and the session
        // is cashless or mixed cashless-and-cash.
        return !PaymentFlowState.isCardPaymentReady()
                && (SessionManager.getInstance().getState().isCashlessPayment() || SessionManager.getInstance().getState().isCashlessNCash());
    }

    /**
     * Needs card payment without required confirmation and excludes GPay sessions. Compared with
     * isCardOnlyAllowed, it does not look at the wallet or completion.
     */
    public static boolean isCashOnlyAllowed() {
        return SessionManager.getInstance().getState().isCardPayment()
                && !PaymentSettings.isCardConfirmationRequired()
                && !SessionManager.getInstance().getState().isGPayPayment();
    }

    public static boolean isCardOnlyAllowed() {
        // Shares the first two conditions with isCashOnlyAllowed, but also requires the wallet to
        // be enabled and the session to be completed.
        return SessionManager.getInstance().getState().isCardPayment()
                && !PaymentSettings.isCardConfirmationRequired()
                && SessionManager.getInstance().getState().isWalletEnabled()
                && SessionManager.getInstance().getState().isCompleted();
    }

    private static boolean isCalcCompletedReady() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return false;
        }

        // Both conditions must hold; a calculated order alone does not count as done.
        return "calc_completed".equals(order.getStateKey())
                && SessionManager.getInstance().isNeedRefresh();
    }
}
