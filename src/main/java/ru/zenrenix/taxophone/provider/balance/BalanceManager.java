package ru.zenrenix.taxophone.provider.balance;

import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.payment.flow.balance.PaymentBalance;
import ru.zenrenix.taxophone.provider.price.PriceManager;

/**
 * Бонусный и безналичный баланс выбранного клиента для экрана баланса
 */
public class BalanceManager {

    private static BalanceManager instance;

    private BalanceManager() {
    }

    public static BalanceManager getInstance() {
        if (instance == null) {
            synchronized (BalanceManager.class) {
                if (instance == null) {
                    instance = new BalanceManager();
                }
            }
        }
        return instance;
    }

    public static boolean isBalanceAvailable() {
        return ClientRepository.getInstance().hasActiveClient()
                && ClientRepository.getInstance().getSelectedClient().isTaxophoneCanViewBalance();
    }

    public boolean isBonusEnabled() {
        return PaymentBalance.isBonusPaymentAllowed();
    }

    public String getBonusBalance() {
        return PaymentBalance.formatBonusValue();
    }

    public boolean hasBonusLeft() {
        return PaymentBalance.hasBonusShortfall();
    }

    public String getBonusLeft() {
        return PaymentBalance.formatBonusShortfall();
    }

    public boolean hasBonusMax() {
        return PaymentBalance.isBonusEnabled();
    }

    public String getBonusMax() {
        return PaymentBalance.formatBonusLimit();
    }

    public boolean isCashlessEnabled() {
        return PaymentBalance.isPromoEnabled();
    }

    public String getCashlessBalance() {
        return PaymentBalance.formatPayableValue();
    }

    public boolean hasCashlessLeft() {
        return PaymentBalance.hasRequiredShortfall();
    }

    public String getCashlessLeft() {
        return PaymentBalance.formatRequiredShortfall();
    }

    public boolean hasCashlessAvailable() {
        return PaymentBalance.isPayableAboveDiscount();
    }

    public String getCashlessAvailable() {
        return PaymentBalance.formatPayableAfterDiscount();
    }

    public boolean hasCashlessMinLimit() {
        return PaymentBalance.isDiscountApplicable();
    }

    public String getCashlessMinLimit() {
        return PaymentBalance.formatDiscountValue();
    }

    public boolean isCashlessDefault() {
        return PriceManager.getInstance().isCashlessRequired();
    }
}
