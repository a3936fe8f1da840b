/*
 * Tracks one order's payment split into cash, card, cashless and Google Pay parts, along with the
 * paid, total and held amounts and two status strings. The chosen payment type, card id and bonus
 * flag are kept in PaymentSelection; this class reads and writes them there rather than holding
 * its own copy of the type. loadOrder fills the amounts and statuses from OrderOptions and
 * OrderStatus, then adjusts the parts by payment type. Several queries (getPaymentType,
 * isCashlessPayment, isCashlessNCash, isWalletEnabled) first reconcile the stored selection with
 * SessionManager and can rewrite it as a side effect. The completed, dirty and stale flags are
 * only ever set to true here.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.util.List;

import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.OrderOptions;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.OrderStatus;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.payment.flow.balance.PaymentBalance;
import ru.zenrenix.taxophone.provider.payment.flow.balance.PaymentSelection;

public class PaymentState {

    private double cashPart;
    private double cardPart;
    private double cashlessPart;
    private double gPayPart;

    private double paidAmount;
    private double totalAmount;
    private double holdAmount;

    private String paymentStatus;

    private boolean completed;
    private boolean dirty;
    private boolean stale;
    private boolean checked;
    private String description;
    private PaymentResult gPayData;
    /**
     * cardId and walletEnabled are seeded from PaymentSelection when the object is built and read
     * again in loadOrder; their setters write both the field and PaymentSelection.
     */
    private String cardId = PaymentSelection.getSelectedCardId();
    private boolean active;
    private String paymentInfo;
    private boolean walletEnabled = PaymentSelection.isBonusesSelected();

    private String orderStatus;

    /**
     * If the stored type is "cashless" but SessionManager reports isOnOrder() as false, the stored
     * selection is switched to "cash", so a later type check sees cash.
     */
    private void syncCashlessState() {
        boolean normalized = PaymentSelection.getPaymentType().equals("cashless");
        boolean availableOnOrder = SessionManager.getInstance().isOnOrder();
        if (normalized && !availableOnOrder) {
            selectCash();
        }
    }

    /**
     * Turns bonuses off when calc is not enabled; toggleWalletEnabled also stores the new false
     * value in PaymentSelection.
     */
    private void syncWalletEnabled() {
        boolean allowed = SessionManager.getInstance().isCalcEnabled();

        if (walletEnabled && !allowed) {
            toggleWalletEnabled();
        }
    }

    /**
     * Reads the hold status from OrderStatus.getHoldStatus, not paymentStatus.
     */
    private boolean isOrderSuccess() {
        return "success".equals(orderStatus);
    }

    // Restores the stored Google Pay result for the current order
    private void loadGPayData() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            try {
                // The Google Pay result is stored per order id as a JSON string; an empty value
                // leaves gPayData unchanged.
                String payload = PaymentSelection.getGpayTransactionId(String.valueOf(order.getId()));
                if (!TextUtils.isEmpty(payload)) {
                    JsonObject jsonElement = new JsonParser().parse(payload).getAsJsonObject();

                    // Final, transient and static fields are skipped on parse; a null result or a
                    // logged parse error keeps the previous gPayData.
                    PaymentResult result =
                            new GsonBuilder().excludeFieldsWithModifiers(Modifier
                                    .FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                                    .fromJson(jsonElement, new TypeToken<PaymentResult>() {
                                    }.getType());

                    if (result != null) {
                        gPayData = result;
                    }
                }
            } catch (JsonParseException | IllegalStateException exception) {
                AppLogger.getInstance().logException(exception);
            }
        }
    }


    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        completed = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * True until loadOrder receives a non-null status carrying a status value.
     */
    public boolean hasNoPaymentStatus() {
        return TextUtils.isEmpty(paymentStatus);
    }

    public boolean isPaymentSucceeded() {
        return "success".equals(paymentStatus);
    }

    public boolean isPaymentFailed() {
        return "failed".equals(paymentStatus);
    }

    public boolean isPaymentInProgress() {
        return "waiting_confirm".equals(paymentStatus);
    }

    public String getPaymentInfo() {
        return paymentInfo;
    }

    /**
     * This check and isPaymentDeclined test the hold status in orderStatus, while the isPayment*
     * methods test paymentStatus.
     */
    public boolean isOrderWaiting() {
        return "waiting_confirm".equals(orderStatus);
    }

    public boolean isPaymentDeclined() {
        return "failed".equals(orderStatus);
    }


    /**
     * Both statuses must be "success" and some cash or card must be owed; cash 0, card 0 with
     * cashless 500 gives false.
     */
    public boolean isPaidSuccessfully() {
        return isPaymentSucceeded() && isOrderSuccess() && (getCashPart() > 0 || getCardPart() > 0);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Searches the list from SessionManager.getOrders by card id; returns null when the list is
     * null or empty, no card id is set, or nothing matches.
     */
    public SavedCard getSelectedCard() {
        List<SavedCard> savedCards = SessionManager.getInstance().getOrders();
        String cardId = getCardId();
        if (savedCards != null && !savedCards.isEmpty() && !TextUtils.isEmpty(cardId)) {
            for (SavedCard card : savedCards) {
                if (card != null && card.getCardId().equals(cardId)) {
                    return card;
                }
            }
        }
        return null;
    }

    public PaymentResult getTransaction() {
        return gPayData;
    }

    public String getDescription() {
        return description;
    }

    public void clearStoredPayment() {
        PaymentSelection.clearOrderPayment();
    }

    public void setCashPart(double cashPart) {
        this.cashPart = cashPart;
    }

    /**
     * Overwrites all amount parts from the order on each call, so earlier setter values for these
     * parts are lost.
     */
    public void loadOrder(OrderOptions state, OrderStatus status, String paymentInfo) {
        totalAmount = state.getTotalSum();
        cashPart = state.getCashSum();
        cashlessPart = state.getCashlessSum();
        cardPart = state.getCardSum();

        // With card or Google Pay selected on an active order, a sum reported only as cash moves
        // to the card part: cash 300, card 0 becomes cash 0, card 300.
        if (((isCardPayment() && state.isActive()) || (isGPayPayment() && state.isActive())) && state.getCashSum() != 0 && state.getCardSum() == 0) {
            cashPart = 0.0;
            cardPart = state.getCashSum();
        }
        paidAmount = state.getPaidSum();

        // The flags below are only raised, so a later call cannot clear them.
        if (!state.isCashlessEnabled()) {
            markStale();
        }

        if (!state.isActive()) {
            markCompleted();
        }

        if (!state.isPaidEnabled()) {
            dirty = true;
        }

        // A null status keeps the previously loaded payment and hold statuses.
        if (status != null) {
            paymentStatus = status.getStatus();
            orderStatus = status.getHoldStatus();
        }

        this.paymentInfo = paymentInfo;

        active = state.isActive();

        // Reloads the selection in case it changed outside this object.
        cardId = PaymentSelection.getSelectedCardId();
        walletEnabled = PaymentSelection.isBonusesSelected();

        double difference = PaymentBalance.getPayableAfterDiscount();

        // getPaymentType may first switch the stored type to cash, which skips this branch.
        if (getPaymentType().equals("cashless_n_cash")) {
            // A positive discounted payable below the total fills an empty cashless part: total
            // 1000, payable 700 gives cashlessPart 700.
            if (difference < getTotalAmount() && cashlessPart == 0 && difference > 0) {
                cashlessPart = difference;
                setCashlessPart(cashlessPart);
                markStale();
            }
        }

        // Any type other than Google Pay zeroes its part; for Google Pay the stored result is
        // loaded only when none is in memory.
        if (!getPaymentType().equals("gPay")) {
            setGPayPart(0);
        }

        if (getPaymentType().equals("gPay")) {
            if (gPayData == null) {
                loadGPayData();
            }
        }

    }

    public void setTransaction(PaymentResult gPayData) {
        this.gPayData = gPayData;
    }

    /**
     * Persists the choice so loadOrder and later instances read it back.
     */
    public void setWalletEnabled(boolean walletEnabled) {
        this.walletEnabled = walletEnabled;
        PaymentSelection.setBonusesSelected(walletEnabled);
    }

    /**
     * Only true when the stored type is "card"; the argument must be non-null because equals is
     * called on it.
     */
    public boolean isSelectedCard(String cardId) {
        return (PaymentSelection.getPaymentType().equals("card") && cardId.equals(this.cardId));
    }

    /**
     * Copies the selection stored under key "0" into the current selection, then clears that key's
     * Google Pay entry; amount fields are untouched.
     */
    public void clearAmounts() {
        PaymentSelection.setPaymentType(PaymentSelection.getPaymentType("0"));
        PaymentSelection.setCardId(PaymentSelection.getCardId("0"));
        PaymentSelection.setBonusesSelected(PaymentSelection.isBonusesSelectedFor("0"));
        PaymentSelection.setGpayTransactionId(PaymentSelection.getGpayTransactionId("0"));
        PaymentSelection.clearGpayTransaction("0");
    }

    public void setCashlessPart(double cashlessPart) {
        this.cashlessPart = cashlessPart;
    }

    public void setCardId(String newCardId) {
        // Choosing a card also forces the payment type to "card".
        PaymentSelection.setPaymentType("card");
        cardId = newCardId;
        PaymentSelection.setCardId(cardId);
    }


    public void setCardPart(double cardPart) {
        this.cardPart = cardPart;
    }

    public void setPaymentType(String paymentType) {
        PaymentSelection.setPaymentType(paymentType);
    }

    public boolean isCashPayment() {
        return PaymentSelection.getPaymentType().equals("cash");
    }

    public void selectCash() {
        PaymentSelection.setPaymentType("cash");
    }

    public void setGPayPart(double gPayPart) {
        this.gPayPart = gPayPart;
    }

    public void setGooglePayToken(String description) {
        this.description = description;
    }

    /**
     * Any paid-amount change marks the state dirty.
     */
    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
        dirty = true;
    }

    /**
     * May switch the stored type to cash first, so this returns false when not on an order.
     */
    public boolean isCashlessPayment() {
        syncCashlessState();
        return PaymentSelection.getPaymentType().equals("cashless");
    }

    public void selectCashless() {
        PaymentSelection.setPaymentType("cashless");
    }

    public boolean isCashlessNCash() {
        syncCashlessState();
        return PaymentSelection.getPaymentType().equals("cashless_n_cash");
    }

    public void selectCashlessNCash() {
        PaymentSelection.setPaymentType("cashless_n_cash");
    }

    /**
     * Unlike the cashless checks, this reads the stored type without syncing.
     */
    public boolean isCardPayment() {
        return PaymentSelection.getPaymentType().equals("card");
    }

    public String getCardId() {
        return cardId;
    }

    public boolean isWalletEnabled() {
        syncWalletEnabled();
        return walletEnabled;
    }


    /**
     * Exact double equality; amounts that differ by rounding compare as not fully paid.
     */
    public boolean isFullyPaid() {
        return paidAmount == totalAmount;
    }

    public void toggleWalletEnabled() {
        walletEnabled = !walletEnabled;
        PaymentSelection.setBonusesSelected(walletEnabled);
    }

    /**
     * Ignored unless the user is verified and the session is active, leaving the previous type in
     * place.
     */
    public void selectGPay() {
        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.isUserVerified() && sessionManager.getActive()) {
            PaymentSelection.setPaymentType("gPay");
        }
    }

    public boolean isGPayPayment() {
        return PaymentSelection.getPaymentType().equals("gPay");
    }

    /**
     * Runs both syncs before reading, so calling it can change the stored type and bonus flag.
     */
    public String getPaymentType() {
        syncCashlessState();
        syncWalletEnabled();
        return PaymentSelection.getPaymentType();
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getCashPart() {
        return cashPart;
    }

    public double getCashlessPart() {
        return cashlessPart;
    }

    public double getCardPart() {
        return cardPart;
    }

    public double getGPayPart() {
        return gPayPart;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setQuotedAmount(double holdAmount) {
        this.holdAmount = holdAmount;
    }

    public double getHoldAmount() {
        return holdAmount;
    }

    /**
     * Zeroes cash, cashless and card, then gives total minus paid to the part matching the type:
     * total 1000, paid 250, "cash" gives cashPart 750. Other types leave all three at zero, and
     * gPayPart is never touched.
     */
    public void distributeRemainder() {
        cashPart = 0.0;
        cashlessPart = 0.0;
        cardPart = 0.0;

        switch (PaymentSelection.getPaymentType()) {
            case "cash":
                // Goes negative when paid exceeds total.
                cashPart = totalAmount - paidAmount;
                break;
            case "cashless":
                cashlessPart = totalAmount - paidAmount;
                markStale();
                break;
            case "card":
                cardPart = totalAmount - paidAmount;
                markCompleted();
                break;
            default:
                break;
        }
    }

    /**
     * Sets all three flags to true at once.
     */
    public void resetFlags() {
        checked = true;
        stale = true;
        completed = true;
    }

    public boolean isStale() {
        return stale;
    }

    public void markStale() {
        stale = true;
    }
}
