/*
 * Persists per-order payment choices in preferences: the payment type, the selected card id, a
 * bonuses flag, a Google Pay transaction id and a cached payment id. Each key joins a constant
 * prefix, an order id, the selected program key and, for payment type and Google Pay entries, the
 * selected client id, with no separators between them. Two static fields hold the order key and
 * the program key. loadOrderId and loadClientId refresh them, and most public methods call the
 * loader they need just before building a key, so helpers such as buildGpayKey read whatever the
 * last loader call left there. When the program key is empty, reads fall back to null, false or
 * "cash" and writes do nothing.
 */
package ru.zenrenix.taxophone.provider.payment.flow.balance;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;

public class PaymentSelection {

    /**
     * Key prefixes for stored entries; the payment-type prefix "selected_payment_type" is written
     * inline in the methods that use it.
     */
    private static final String KEY_SELECTED_CARD_ID = "selected_card_id";
    private static final String KEY_GPAY_TRANSACTION_ID = "gpay_tran";
    private static final String KEY_CACHED_PAYMENT_ID = "cached_payment_id";
    private static final String KEY_SELECTED_BONUSES = "is_selected_bonuses";

    // Current order id, refreshed by loadOrderId()
    private static String key;
    // Selected program key, refreshed by loadClientId()
    private static String id;

    public static String getPaymentType() {
        return getPaymentTypeFor(getSelectedPaymentMethodId());
    }

    /**
     * Keyed by order id and program key only, so the selected client plays no part: order 42 with
     * program "p1" reads "cached_payment_id42p1".
     */
    public static String getCachedPaymentId(long orderId) {
        if (loadClientId()) {
            return PreferencesStore.getStringPref(KEY_CACHED_PAYMENT_ID + orderId + id);
        }
        return null;
    }

    public static String getPaymentType(String orderKey) {
        return resolvePaymentType(orderKey, getSelectedPaymentMethodId());
    }

    /**
     * The parameter id is the client id and shadows the static field, so the program key is read
     * as PaymentSelection.id. For order key "42", program "p1" and client 5 this reads
     * "selected_payment_type42p15"; if that is empty and client 5 is an individual client,
     * "selected_payment_type42p10" (the client-0 slot) is read instead.
     */
    private static String resolvePaymentType(String key, int id) {
        if (loadClientId()) {
            String paymentType = PreferencesStore.getStringPref("selected_payment_type" + key + PaymentSelection.id + id);
            if (TextUtils.isEmpty(paymentType)) {
                // Individual clients fall back to the type stored for the default client
                ClientInfo mClientSelected = ClientRepository.getInstance().findClientById(id);
                if (mClientSelected != null && mClientSelected.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL)){
                    paymentType = PreferencesStore.getStringPref("selected_payment_type" + key + PaymentSelection.id + 0);
                }
            }
            switch (paymentType) {
                case "cash":
                    return "cash";
                case "gPay":
                    return "gPay";
                case "cashless":
                    return "cashless";
                case "cashless_n_cash":
                    return "cashless_n_cash";
                case "card":
                    return "card";
                // Any other stored value is resolved from live state: a usable promo gives
                // "cashless", otherwise an order that can be created gives "gPay", and otherwise
                // the result is "cash".
                default:
                    if (PaymentBalance.canPayWithPromo()) {
                        return "cashless";
                    }
                    if (SessionManager.getInstance().isOrderCreatable()) {
                        return "gPay";
                    }
                    return "cash";
            }
        }
        return "cash";
    }

    /**
     * The literal "0" fills the order-key position, so this removes the type stored for clientId
     * under order key "0", which is the key loadOrderId produces when there is no current order.
     */
    public static void clearPaymentType(int clientId) {
        if (loadClientId()) {
            PreferencesStore.removePref("selected_payment_type0" + id + clientId);
        }
    }

    public static void setCachedPaymentId(long orderId, String paymentId) {
        if (loadClientId()) {
            PreferencesStore.putStringPref(KEY_CACHED_PAYMENT_ID + orderId + id, paymentId);
        }
    }

    public static void setBonusesSelected(boolean selected) {
        if (loadClientId() && loadOrderId()) {
            PreferencesStore.putBooleanPref(KEY_SELECTED_BONUSES + key + id, selected);
        }
    }

    /**
     * Runs loadOrderId first so the static order key is current before the type is resolved for
     * this client id.
     */
    private static String getPaymentTypeFor(int id) {
        if (loadOrderId()) {
            return resolvePaymentType(key, id);
        }
        return "cash";
    }

    public static void clearOrderPayment() {
        if (loadOrderId()) {
            clearPaymentData(key);
        }
    }

    public static void removeCachedPaymentId(long orderId) {
        if (loadClientId()) {
            PreferencesStore.removePref(KEY_CACHED_PAYMENT_ID + orderId + id);
        }
    }

    public static void setPaymentType(String paymentType) {
        int clientId = getSelectedPaymentMethodId();
        if (loadClientId() && loadOrderId()) {
            PreferencesStore.putStringPref("selected_payment_type" + key + id + clientId, paymentType);
        }
    }

    public static String getSelectedCardId() {
        if (loadOrderId()) {
            return getCardId(key);
        }
        return null;
    }

    /**
     * The type entry is removed for the currently selected client. For Google Pay, both the plain
     * key from buildGpayKey and that key with the client id appended once more are removed; for
     * example "gpay_tran42p15" and "gpay_tran42p155".
     */
    public static void clearPaymentData(String key) {
        if (loadClientId()) {
            PreferencesStore.removePref("selected_payment_type" + key + id + getSelectedPaymentMethodId());
            PreferencesStore.removePref(KEY_SELECTED_CARD_ID + key + id);
            PreferencesStore.removePref(KEY_SELECTED_BONUSES + key + id);
            PreferencesStore.removePref(buildGpayKey(key) + getSelectedPaymentMethodId());
            PreferencesStore.removePref(buildGpayKey(key));
        }
    }

    public static boolean isBonusesSelected() {
        if (loadOrderId()) {
            return isBonusesSelectedFor(key);
        }
        return false;
    }

    /**
     * cardId is only checked for emptiness. The removed entry uses the order key that the last
     * loadOrderId call left in the static field, because this method does not refresh it.
     */
    public static void clearCardId(String cardId) {
        if (!TextUtils.isEmpty(cardId) && loadClientId()) {
            PreferencesStore.removePref(KEY_SELECTED_CARD_ID + key + id);
        }
    }

    /**
     * An empty transaction id is ignored, so it never overwrites a stored one.
     */
    public static void setGpayTransactionId(String transactionId) {
        if (loadClientId() && loadOrderId() && !TextUtils.isEmpty(transactionId)) {
            PreferencesStore.putStringPref(buildGpayKey(key), transactionId);
        }
    }

    /**
     * loadOrderId refreshes the static field, but the key parameter, which shadows it, is the
     * order part that is used.
     */
    public static String getGpayTransactionId(String key) {
        if (loadClientId() && loadOrderId()) {
            return PreferencesStore.getStringPref(buildGpayKey(key));
        }
        return null;
    }

    /**
     * String.valueOf of a long is never empty, so this returns true whenever it returns; with no
     * current order the key is "0".
     */
    private static boolean loadOrderId() {
        Order order = OrderManager.getInstance().getOrder();
        key = order == null ? String.valueOf(0L) : String.valueOf(order.getId());
        return !TextUtils.isEmpty(key);
    }

    private static boolean loadClientId() {
        id = VirtualServicesManager.getInstance().getSelectedProgramKey();
        return !TextUtils.isEmpty(id);
    }

    /**
     * Gives the selected client's id only when the repository reports an active client and a
     * selected client exists; otherwise 0, the same slot resolvePaymentType falls back to for
     * individual clients.
     */
    private static int getSelectedPaymentMethodId() {
        ClientInfo mClientSelected = ClientRepository.getInstance().getSelectedClient();
        return ClientRepository.getInstance().hasActiveClient() && mClientSelected != null ? mClientSelected.getId() : 0;
    }

    /**
     * The transaction id itself fills the order-key position, giving "gpay_tran" + payTransId +
     * program key + client id.
     */
    public static void clearGpayTransaction(String payTransId) {
        if (!TextUtils.isEmpty(payTransId) && loadClientId()) {
            PreferencesStore.removePref(buildGpayKey(payTransId));
        }
    }

    public static String getCardId(String key) {
        if (loadClientId()) {
            return PreferencesStore.getStringPref(KEY_SELECTED_CARD_ID + key + id);
        }
        return null;
    }

    public static void setCardId(String cardId) {
        if (loadClientId() && loadOrderId()) {
            PreferencesStore.putStringPref(KEY_SELECTED_CARD_ID + key + id, cardId);
        }
    }

    public static boolean isBonusesSelectedFor(String key) {
        if (loadClientId()) {
            return PreferencesStore.getFlagPref(KEY_SELECTED_BONUSES + key + id);
        }
        return false;
    }

    /**
     * Reads the static program key, so callers must run loadClientId first. Key "42", program "p1"
     * and client 5 give "gpay_tran42p15".
     */
    private static String buildGpayKey(String key) {
        return KEY_GPAY_TRANSACTION_ID + key + id + getSelectedPaymentMethodId();
    }
}
