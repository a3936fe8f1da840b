/*
 * Answers bonus and balance questions about the selected client in ClientRepository. Every private
 * getter and most predicates check for an active client first, so without one the amounts are 0
 * and the predicates are false. Amounts are formatted with PaymentSettings patterns in the system
 * locale. Shortfall checks ignore differences up to 0.005, so rounding noise below half a
 * hundredth never counts.
 */
package ru.zenrenix.taxophone.provider.payment.flow.balance;

import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.price.SessionManager;

public class PaymentBalance {

    public static boolean isBonusPaymentAllowed() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return false;
        }

        return ClientRepository.getInstance().getSelectedClient().isCanUseBonus();
    }

    public static boolean isBonusPaymentCompatible() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return false;
        }

        // An exact zero bonus balance makes bonus payment incompatible even when the client may
        // view its balance.
        if (ClientRepository.getInstance().getSelectedClient().getBonusBalance() == 0) {
            return false;
        }

        return ClientRepository.getInstance().getSelectedClient().isTaxophoneCanViewBalance();
    }

    public static double getBonusValue() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return 0;
        }

        return ClientRepository.getInstance().getSelectedClient().getBonusBalance();
    }

    public static String formatBonusValue() {
        String floatFormat = PaymentSettings.getFloatFormat();
        double value = getBonusValue();

        // With the default "%.2f", a value of 12.5 formats as "12.50"; the system locale may use a
        // comma as the separator.
        return String.format(LocaleManager.getInstance().getSystemLocale(), floatFormat, value);
    }

    public static boolean hasBonusShortfall() {
        boolean partialPaymentAllowed = ClientRepository.getInstance().hasActiveClient()
                && ClientRepository.getInstance().getSelectedClient().isUseMinBalanceForBonus();
        double currentBalance = getBonusValue();
        double totalValue = getTotalValue();

        // Example with the flag on: total 100 and balance 99.99 give 0.01 > 0.005, so true;
        // balance 99.996 gives 0.004, so false.
        return partialPaymentAllowed && ((totalValue - currentBalance) > 0.005);
    }

    public static String formatBonusShortfall() {
        String floatFormat = PaymentSettings.getFloatFormat();
        double totalValue = getTotalValue();
        double balance = getBonusValue();

        // Formats the raw difference without checking the flag, so the text can be zero or
        // negative when there is no shortfall.
        return String.format(LocaleManager.getInstance().getSystemLocale(), floatFormat, totalValue - balance);
    }

    public static boolean isBonusEnabled() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return false;
        }

        return ClientRepository.getInstance().getSelectedClient().isUseMaxBonusSum();
    }

    public static double getBonusLimit() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return 0;
        }

        return ClientRepository.getInstance().getSelectedClient().getMaxBonusSum();
    }

    public static String formatBonusLimit() {
        String floatFormat = PaymentSettings.getFloatFormat();
        double value = getBonusLimit();

        return String.format(LocaleManager.getInstance().getSystemLocale(), floatFormat, value);
    }

    public static boolean hasPayableInfo() {
        double payableValue = getPayableValue();
        // Cashless promo being enabled is enough to report info even when the balance is 0.
        return isPromoEnabled() || payableValue > 0;
    }

    public static String formatPayableValue() {
        String currencyFormat = PaymentSettings.getCurrencyFormat();
        double payableValue = getPayableValue();

        return String.format(LocaleManager.getInstance().getSystemLocale(), currencyFormat, payableValue);
    }

    public static boolean hasRequiredShortfall() {
        boolean hasRequiredValue = ClientRepository.getInstance().hasActiveClient()
                && ClientRepository.getInstance().getSelectedClient().isUseMinBalanceForCashless();

        double payableValue = getPayableValue();
        double requiredValue = getRequiredValue();

        // Example: required 50 and payable 30 give 20 > 0.005, so true when the flag is on. With
        // the flag off it is always false.
        return hasRequiredValue && ((requiredValue - payableValue) > 0.005);
    }

    public static String formatRequiredShortfall() {
        String currencyFormat = PaymentSettings.getCurrencyFormat();
        double requiredValue = getRequiredValue();
        double payableValue = getPayableValue();

        return String.format(LocaleManager.getInstance().getSystemLocale(), currencyFormat, requiredValue - payableValue);
    }

    public static boolean isPayableAboveDiscount() {
        double payableValue = getPayableValue();
        double discount = getDiscountValue();

        // The balance must be strictly above the minimum balance; being equal does not pass.
        return isDiscountApplicable() && (payableValue > discount);
    }

    public static String formatPayableAfterDiscount() {
        String currencyFormat = PaymentSettings.getCurrencyFormat();
        double discountPrice = getPayableAfterDiscount();

        return String.format(LocaleManager.getInstance().getSystemLocale(), currencyFormat, discountPrice);
    }

    public static double getPayableAfterDiscount() {
        double payableValue = getPayableValue();
        double discount = getDiscountValue();

        // The result is not clamped: balance 40 and minimum 60 give -20.
        return payableValue - discount;
    }

    public static boolean isDiscountApplicable() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return false;
        }

        return ClientRepository.getInstance().getSelectedClient().isUseMinBalance();
    }

    public static String formatDiscountValue() {
        String currencyFormat = PaymentSettings.getCurrencyFormat();
        double discount = getDiscountValue();

        return String.format(LocaleManager.getInstance().getSystemLocale(), currencyFormat, discount);
    }

    public static boolean isPromoEnabled() {
        return ClientRepository.getInstance().hasActiveClient()
                && ClientRepository.getInstance().getSelectedClient().isUseCashless();
    }

    public static boolean canPayWithBonus() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return false;
        }

        boolean isPartialPaymentAllowed = ClientRepository.getInstance().getSelectedClient().isUseMinBalanceForBonus();
        double currentBalance = getBonusValue();
        double totalValue = getTotalValue();

        // Without the partial flag, any positive balance qualifies, e.g. 0.01. With it, the
        // balance must reach the total, so total 100 and balance 80 fail. isBonusPaymentAllowed
        // also requires the client to be allowed to use bonus.
        return PaymentBalance.isBonusPaymentAllowed()
                && ((!isPartialPaymentAllowed && currentBalance > 0) || (isPartialPaymentAllowed && currentBalance >= totalValue));
    }

    public static boolean canPayWithPromo() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return false;
        }

        double payableValue = getPayableValue();
        boolean hasRequiredPayment = ClientRepository.getInstance().getSelectedClient().isUseMinBalanceForCashless();
        double requiredValue = getRequiredValue();
        boolean isDiscountApplicable = isDiscountApplicable();
        double discountValue = getDiscountValue();

        // Each threshold applies only when its flag is set: the required minimum is checked with
        // >= and the minimum balance with a strict >.
        return isPromoEnabled()
                && (!hasRequiredPayment || payableValue >= requiredValue)
                && (!isDiscountApplicable || payableValue > discountValue);
    }

    public static boolean canPayWithPromoOnly() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return false;
        }

        double payableValue = getPayableValue();
        boolean hasRequiredPayment = ClientRepository.getInstance().getSelectedClient().isUseMinBalanceForCashless();
        double requiredValue = getRequiredValue();
        boolean isDiscountApplicable = isDiscountApplicable();
        double discountValue = getDiscountValue();
        // Promo-only is ruled out whenever the wallet bonus could pay instead, mirroring
        // PaymentFlowState.isCardPaymentReady.
        boolean isBonusPaymentAllowed = SessionManager.getInstance().getState().isWalletEnabled() && canPayWithBonus();
        boolean isCashPaymentAllowed = !PaymentSettings.isCardConfirmationRequired() || !SessionManager.getInstance().getState().isCardPayment();
        // The amount already paid in the session is the margin the balance must exceed; it is 0
        // when there is no session state.
        double discountLimit = SessionManager.getInstance().getState() != null ? SessionManager.getInstance().getState().getPaidAmount() : 0.0;

        // Example: payable 500, required 300 and paid 150 give a surplus of 200 > 150, which
        // passes; paid 250 fails the required check.
        return isPromoEnabled()
                && !isBonusPaymentAllowed
                && isCashPaymentAllowed
                && (!hasRequiredPayment || (payableValue >= requiredValue && (payableValue - requiredValue) > discountLimit))
                && (!isDiscountApplicable || (payableValue > discountValue && (payableValue - discountValue) > discountLimit));
    }

    /**
     * The "total" used in bonus checks is the client's minimum balance for bonus, not an order
     * price.
     */
    private static double getTotalValue() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return 0.0;
        }

        return ClientRepository.getInstance().getSelectedClient().getMinBalanceForBonus();
    }

    private static double getPayableValue() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return 0.0;
        }

        return ClientRepository.getInstance().getSelectedClient().getBalance();
    }

    private static double getRequiredValue() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return 0.0;
        }

        return ClientRepository.getInstance().getSelectedClient().getMinBalanceForCashless();
    }

    private static double getDiscountValue() {
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return 0.0;
        }

        return ClientRepository.getInstance().getSelectedClient().getMinBalance();
    }
}
