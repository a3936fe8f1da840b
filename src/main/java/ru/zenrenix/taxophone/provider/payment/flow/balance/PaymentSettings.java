/*
 * Gives typed read-only access to payment keys in ConfigManager; each call reads the config again
 * and nothing is cached. The float and currency format getters fall back to FLOAT_FORMAT_DEFAULT
 * when their key is empty or null.
 */
package ru.zenrenix.taxophone.provider.payment.flow.balance;

import android.text.TextUtils;

import java.text.DecimalFormat;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class PaymentSettings {

    /**
     * Fallback for both getFloatFormat and getCurrencyFormat; it gives two decimals, e.g. 7
     * becomes "7.00".
     */
    public static final String FLOAT_FORMAT_DEFAULT = "%.2f";

    public static String getRegisterCardType() {
        return ConfigManager.getInstance().getString("register_card_type");
    }

    public static boolean hasPaymentSystem() {
        String paymentAgreementName = ConfigManager.getInstance().getString("payment_system");
        // TextUtils.isEmpty treats null and "" alike, so a missing key means no payment system.
        return !TextUtils.isEmpty(paymentAgreementName);
    }

    public static int getCardLimit() {
        return ConfigManager.getInstance().getInt("card_limit");
    }

    public static String formatCommissionPercent() {
        // "#.##" keeps at most two decimals and drops trailing zeros: 2.5 gives "2.5", 3.0 gives
        // "3", 1.257 gives "1.26".
        DecimalFormat format = new DecimalFormat("#.##");
        return format.format(getCommissionPercent());
    }

    public static boolean usePaymentAgreement() {
        return ConfigManager.getInstance().getBoolean("payment_use_agreement");
    }

    public static String getPaymentAgreementName() {
        return ConfigManager.getInstance().getString("payment_agreement_name");
    }

    public static String getCurrencyFormat() {
        String currencyFormat = ConfigManager.getInstance().getString("currency_format");
        // Any non-empty configured pattern is passed straight to String.format by PaymentBalance,
        // so it must match one double argument.
        return TextUtils.isEmpty(currencyFormat) ? FLOAT_FORMAT_DEFAULT : currencyFormat;
    }

    public static String getPaymentCurrency() {
        return ConfigManager.getInstance().getString("payment_currency");
    }

    public static String getCountryCode() {
        return ConfigManager.getInstance().getString("country_code");
    }

    public static String getFloatFormat() {
        String floatFormat = ConfigManager.getInstance().getString("float_format");
        return TextUtils.isEmpty(floatFormat) ? FLOAT_FORMAT_DEFAULT : floatFormat;
    }

    public static boolean isCardConfirmationRequired() {
        return ConfigManager.getInstance().getBoolean("payment_card_requires_confirmation");
    }

    public static boolean showBonusBalanceHint() {
        return ConfigManager.getInstance().getBoolean("show_bonus_balance_hint");
    }

    public static boolean isPaymentMethodHidden() {
        return ConfigManager.getInstance().getBoolean("hide_payment_method");
    }

    public static boolean isCashAndCardHidden() {
        return ConfigManager.getInstance().getBoolean("hide_cash_and_card");
    }

    public static boolean isGooglePayEnabled() {
        return ConfigManager.getInstance().getBoolean("gpay_enable");
    }

    public static String getGateway() {
        return ConfigManager.getInstance().getString("gateway");
    }

    public static String getGatewayMerchantId() {
        return ConfigManager.getInstance().getString("gateway_merchant_id");
    }

    public static boolean isGooglePayConfirmationRequired() {
        return ConfigManager.getInstance().getBoolean("gpay_payment_requires_confirmation");
    }

    private static double getCommissionPercent() {
        // Read only through formatCommissionPercent; the key is used as it stands.
        return ConfigManager.getInstance().getDouble("payment_comission_percent");
    }
}
