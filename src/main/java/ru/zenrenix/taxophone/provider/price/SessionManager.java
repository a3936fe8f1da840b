/*
 * Acts as a process-wide singleton that fronts the payment flow for an order. Most of its query
 * methods pass straight through to static checks on PaymentSettings, PaymentBalance and
 * PaymentFlowState, or combine them with the shared PaymentState. Network calls are wrapped in
 * RxJava Single, Completable, Observable and Flowable sources built with fromCallable or defer, so
 * nothing runs until a caller subscribes. Two jobs, reloading the saved cards and deleting a card,
 * start at once on the io scheduler instead, and report through PublishSubjects and the
 * calculating and cancelling flags. The mutable PaymentState is read and written by all these
 * paths and is replaced by recreateState and destroyInstance.
 */
package ru.zenrenix.taxophone.provider.price;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.GsonBuilder;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import org.reactivestreams.Publisher;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.payment.flow.PaymentFlowState;
import ru.zenrenix.taxophone.provider.payment.remote.OrderPaymentService;
import ru.zenrenix.taxophone.provider.payment.remote.OrderSumsSender;
import ru.zenrenix.taxophone.provider.payment.remote.PaymentApi;
import ru.zenrenix.taxophone.provider.payment.flow.balance.CardCache;
import ru.zenrenix.taxophone.provider.payment.flow.balance.PaymentBalance;
import ru.zenrenix.taxophone.provider.payment.flow.balance.PaymentSelection;
import ru.zenrenix.taxophone.provider.payment.flow.balance.PaymentSettings;
import ru.zenrenix.taxophone.provider.payment.googlepay.ClientConfig;
import ru.zenrenix.taxophone.provider.payment.googlepay.GooglePayRequestBuilder;
import ru.zenrenix.taxophone.provider.payment.flow.remote.CardApiClient;
import ru.zenrenix.taxophone.provider.payment.flow.remote.PaymentNoticeLoader;
import ru.zenrenix.taxophone.provider.payment.model.CardPayment;
import ru.zenrenix.taxophone.provider.payment.model.CardPaymentRequest;
import ru.zenrenix.taxophone.provider.payment.model.PaymentMethod;
import ru.zenrenix.taxophone.provider.payment.model.PaymentModel;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResult;
import ru.zenrenix.taxophone.provider.payment.model.PaymentState;
import ru.zenrenix.taxophone.provider.payment.model.PaymentToken;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;

public class SessionManager {
    private String destination;
    private String comment;
    private boolean paymentSelected;
    private boolean calculating;
    /**
     * Replaced by a new subject on each startCalculating call, so callers must fetch it through
     * getCalcSubject after starting. A PublishSubject replays nothing, so a subscriber that
     * attaches after the result was emitted receives nothing.
     */
    private PublishSubject<Boolean> calcSubject;
    private boolean cancelling;
    private PublishSubject<Boolean> cancelSubject;
    private static SessionManager instance;
    private String orderId;
    /**
     * Replaced rather than reset by recreateState, so a reference taken earlier from getState
     * keeps pointing at the old object.
     */
    private PaymentState state = new PaymentState();
    /**
     * Static, so setActive and getActive share one value across instances, and the value survives
     * destroyInstance.
     */
    private static boolean active;
    private GooglePayRequestBuilder apiClient = new GooglePayRequestBuilder();
    private PaymentsClient paymentsClient;

    private SessionManager() {
        // The gateway settings are put on the builder before the payments client is created from
        // it, and that client is kept for the life of this instance.
        apiClient.setGatewayConfig(createClientConfig());
        paymentsClient = apiClient.createPaymentsClient();
    }

    /**
     * The lock is taken only while no instance exists. After destroyInstance clears the reference,
     * the next call builds a fresh object with a new PaymentState and a new payments client.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }

        return instance;
    }

    public String getCarModel() {
        return PaymentSettings.getCountryCode();
    }

    public boolean isCashAllowed() {
        return PaymentFlowState.isCashOnlyAllowed();
    }

    public boolean isCardAllowed() {
        return PaymentFlowState.isCardPaymentReady();
    }

    public boolean isCalcCompleted() {
        Order order = OrderManager.getInstance().getOrder();
        // A missing order gives false instead of an exception. Otherwise the card-only flag must
        // be set and the order's state key must equal "calc_completed".
        return PaymentFlowState.isCardOnlyAllowed() && order != null && "calc_completed".equals(order.getStateKey());
    }

    public boolean isBonusAllowed() {
        return PaymentFlowState.isCardChargeNeeded();
    }

    public boolean isFeatureOn() {
        return PaymentFlowState.isPaymentStepDone();
    }

    public boolean isCalcEnabled() {
        // showBonusBalanceHint picks the first test: isBalanceAvailable when the hint is shown,
        // else isTaxiCall. isTaxiCall is itself isBonusPaymentAllowed, so in that branch the
        // result reduces to isBonusPaymentAllowed alone.
        return (PaymentSettings.showBonusBalanceHint() ? isBalanceAvailable() : isTaxiCall())
                && PaymentBalance.isBonusPaymentAllowed();
    }

    public boolean isOrderChangeAllowed() {
        return PaymentSettings.showBonusBalanceHint() && isTaxiCall() && !getState().isStale();
    }

    public boolean canCancelOrder() {
        ClientInfo owner = ClientRepository.getInstance().getSelectedClient();
        // Also requires a selected client, so with no client chosen the result is false even for
        // an active state.
        return isOnOrder() && getState().isActive() && owner != null;
    }

    public boolean isEditable() {
        return getState().isGPayPayment() && !PaymentSettings.isGooglePayConfirmationRequired();
    }

    public boolean isTimeOrder() {
        return getState().isCardPayment() && PaymentSettings.isCardConfirmationRequired();
    }

    public boolean isRecalcNeeded() {
        return getState().isCardPayment() && !PaymentSettings.isCardConfirmationRequired();
    }

    /**
     * Same condition as isRecalcNeeded: a card payment that needs no card confirmation.
     */
    public boolean isSendingEnabled() {
        return getState().isCardPayment() && !PaymentSettings.isCardConfirmationRequired();
    }

    public double getTotalCost() {
        // getPrice is unboxed here, so the total amount must not be null. For example, a total of
        // 500 with a Google Pay part of 50 gives 550.
        return getPrice() + getState().getGPayPart();
    }

    public Double getPrice() {
        return getState().getTotalAmount();
    }

    public String getPaymentTitle() {
        return getState().getDescription();
    }

    public boolean isCalculating() {
        return calculating;
    }

    public boolean isCancelling() {
        return cancelling;
    }

    public boolean isBalanceAvailable() {
        return PaymentBalance.isBonusPaymentCompatible();
    }

    public double getMinBalance() {
        return PaymentBalance.getBonusValue();
    }

    public String getSupportNumber() {
        return PaymentBalance.formatBonusValue();
    }

    public boolean isVerified() {
        return PaymentBalance.hasBonusShortfall();
    }

    public String getPromoText() {
        return PaymentBalance.formatBonusShortfall();
    }

    public boolean isRouteVisible() {
        return PaymentBalance.isBonusEnabled();
    }

    public double getRadius() {
        return PaymentBalance.getBonusLimit();
    }

    public String getWelcomeText() {
        return PaymentBalance.formatBonusLimit();
    }

    public String formatPrice(double price) {
        // Uses the system locale with the format string from PaymentSettings. With a format of
        // %.2f, 12.5 would become 12.50 in an English locale and 12,50 in a Russian one.
        return String.format(LocaleManager.getInstance().getSystemLocale(), getCurrencyFormat(), price);
    }

    public String formatMinimalCost(double price, Context context) {
        // Same formatting as formatPrice, inserted into the minimal-cost string resource of the
        // given context.
        return context.getString(R.string.available_crew_minimal_cost_format_from, String.format(LocaleManager.getInstance().getSystemLocale(), getInstance().getCurrencyFormat(), price));
    }

    public String getSavedPaymentId(long millis) {
        return PaymentSelection.getCachedPaymentId(millis);
    }

    public GooglePayRequestBuilder getApiClient() {
        return apiClient;
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    public boolean isOrderCreatable() {
        boolean isAuthorized = AuthManager.getInstance().hasAuthToken();
        ClientInfo owner = ClientRepository.getInstance().getSelectedClient();
        // All four must hold: an auth token, Google Pay enabled (isUserVerified), the static
        // active flag, and either no selected client or an individual client.
        return isAuthorized
                && SessionManager.getInstance().isUserVerified()
                && SessionManager.getInstance().getActive()
                && (owner == null || owner.getClientType() == ClientInfo.ClientType.INDIVIDUAL);
    }

    public boolean isDriverOnline() {
        return PaymentBalance.hasPayableInfo();
    }

    public String getDriverAvatar() {
        return PaymentBalance.formatPayableValue();
    }

    public boolean isRouteCompleted() {
        return PaymentBalance.hasRequiredShortfall();
    }

    public String getDriverStatusText() {
        return PaymentBalance.formatRequiredShortfall();
    }

    public boolean isPaymentVerified() {
        return PaymentBalance.canPayWithPromoOnly();
    }

    public String getPaymentDescription() {
        return PaymentBalance.formatPayableAfterDiscount();
    }

    public double getRatingValue() {
        return PaymentBalance.getPayableAfterDiscount();
    }

    public boolean isShowRating() {
        return PaymentBalance.isDiscountApplicable();
    }

    public String getCrewNote() {
        return PaymentBalance.formatDiscountValue();
    }

    public boolean isScheduled() {
        return PaymentBalance.isPayableAboveDiscount();
    }

    public boolean isTaxiCall() {
        return PaymentBalance.isBonusPaymentAllowed();
    }

    public boolean isOnOrder() {
        return PaymentBalance.isPromoEnabled();
    }

    public void resetAll() {
        // Runs in this order: clear a stored payment that is in progress, disable the wallet, then
        // clear the stored payment again if the promo flag is on.
        cancelTimer();
        resetState();
        removeOrder();
    }

    public void resetState() {
        markIdle();
    }

    public void clearCache() {
        CardCache.clearCards();
    }

    public void recreateState() {
        state = new PaymentState();
    }

    public void destroyInstance() {
        // Gives the current object a new state before dropping the singleton reference, so anyone
        // still holding the old object sees an empty state.
        recreateState();
        instance = null;
    }

    public boolean isNotBlocked() {
        return !PaymentSettings.isPaymentMethodHidden();
    }

    public boolean selectPaymentMethod() {
        // This local variable shadows the field and is read through getInstance.
        PaymentState state = SessionManager.getInstance().getState();
        boolean selected = false;
        // Switching on a String throws NullPointerException for a null value, so the payment type
        // must be set.
        switch (state.getPaymentType()) {
            case "cash":
                // For cash, a card payment that needs confirmation breaks out and returns true.
                // Otherwise the current paymentSelected flag is returned unchanged.
                if (isTimeOrder()) {
                    break;
                }
                return paymentSelected;
            case "cashless":
            case "cashless_n_cash":
                // reports the previous selection, then marks the method as selected
                if (state.isStale() || paymentSelected) {
                    // Example: on a state that is not stale, the first call returns false and any
                    // later call returns true, because the flag was set by the first.
                    selected = true;
                }
                paymentSelected = true;
                return selected;
            case "card":
            case "gPay":
                // Card and Google Pay always set the flag and return true. Unknown types return
                // false and leave the flag as it was.
                paymentSelected = true;
                break;
            default:
                return selected;
        }

        return true;
    }

    public boolean isEntityDriver() {
        // Without an active client, or without a selected client, the answer is false before any
        // setting is read.
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return false;
        }

        ClientInfo owner = ClientRepository.getInstance().getSelectedClient();

        if (owner == null) {
            return false;
        }

        // Requires a configured payment system, an ENTITY client and the promo flag all at once.
        return PaymentSettings.hasPaymentSystem()
                && owner.getClientType() == ClientInfo.ClientType.ENTITY
                && isOnOrder();
    }

    public boolean isNeedRefresh() {
        // True only when no card payment is involved at all and the bonus balance can cover the
        // payment.
        return !isTimeOrder() && !getState().isCardPayment() && PaymentBalance.canPayWithBonus();
    }

    public boolean isUserVerified() {
        return PaymentSettings.isGooglePayEnabled();
    }

    public boolean isVisible() {
        return PaymentSettings.isGooglePayConfirmationRequired();
    }

    public boolean isFinished() {
        return getState().isGPayPayment() && !isVisible();
    }

    public boolean getActive() {
        return active;
    }

    public boolean isGooglePayTokenReceived() {
        // TextUtils.isEmpty treats null and an empty string alike, so both count as no token.
        return !TextUtils.isEmpty(getState().getDescription());
    }

    public Observable<CardPayment> loadQuoteAsync(String orderId) {
        // defer runs pollTransaction only when subscribed, and again on each resubscription, so
        // repeat or retry operators fetch again. delay holds the emitted result for 3000 ms and by
        // default emits it on the computation scheduler.
        return Observable.defer((Callable) ((Callable<ObservableSource>) () -> fetchQuoteOnce(orderId)))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    public Single<CardPayment> getQuote(String order, double sum) {
        // The Google Pay payment is created once per subscription, on whatever thread subscribes.
        return Single.fromCallable(() -> fetchQuoteByPrice(order, sum));
    }

    public List<SavedCard> getOrders() {
        List<SavedCard> cards = CardCache.getCards();
        // A null cache is returned as a new empty list so callers can iterate without a null
        // check. A non-null list from the cache is returned as it is.
        return cards == null ? new ArrayList<>() : cards;
    }

    public void clearPaymentForOrder(long millis) {
        PaymentSelection.removeCachedPaymentId(millis);
    }

    public void setActive(boolean active) {
        // Writes the static flag, so the value applies class-wide, not only to this object.
        this.active = active;
    }

    public int getOrderCount() {
        return CardCache.getCardCount();
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public Single<List<SavedCard>> loadOrders() {
        // validateList fails the Single with IOException when the server returns null. Otherwise
        // it replaces the cached cards before the list is emitted.
        return Single.fromCallable((Callable<List>) CardApiClient::fetchCards).map(SessionManager::validateList);
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void startCalculating() {
        // Set before the request starts and cleared inside onCardsLoaded once the fetch has
        // returned.
        calculating = true;
        calcSubject = PublishSubject.create();
        // The card count is read on the calling thread and passed to waitForCards together with a
        // 40000 ms limit.
        int count = CardCache.getCardCount();
        // Starts immediately on the io scheduler. The subject acts as the Observer, so it relays
        // the Boolean result or an error to whoever is subscribed to it at that moment.
        Observable.fromCallable(() -> fetchWithTimeout(count))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(result -> onCardsLoaded(result))
                .subscribe((Observer) calcSubject);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public PublishSubject<Boolean> getCalcSubject() {
        return calcSubject;
    }

    public void storePhone(String phone) {
        PaymentSelection.clearPaymentData(phone);
    }

    public PublishSubject<Boolean> getCancelSubject() {
        return cancelSubject;
    }

    public void startCancel(SavedCard order) {
        // Like startCalculating: the flag and a new subject are set first, then the delete runs on
        // io, and the result or error is relayed through cancelSubject.
        cancelling = true;
        cancelSubject = PublishSubject.create();
        Observable.fromCallable(() -> cancelOrder(order))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(success -> onOrderSaved(order, success))
                .subscribe((Observer) cancelSubject);
    }

    public void removeSavedPayment(String id) {
        PaymentSelection.clearGpayTransaction(id);
    }

    public Single<String> loadServerAddress() {
        return Single.fromCallable(PaymentNoticeLoader::fetchPaymentNoticeText);
    }

    public Single<PaymentResult> createTransaction() {
        // fetchAccount builds the Google Pay request and sends it. saveOrderDetails then stores
        // the result on the state.
        return Single.fromCallable(() -> fetchAccount())
                .map(this::saveOrderDetails);
    }

    public Single<Boolean> checkCardPayment() {
        // The payment info is built once, when this method is called, and the same object is
        // reused by every subscription.
        final PaymentToken profile = getDeviceRequest();
        return Single.fromCallable(() -> checkPayment(profile));
    }

    public Single<Boolean> cancelTransaction() {
        // The info is built eagerly, as in checkCardPayment. On a true result, onPaymentChecked
        // also clears the saved Google Pay transaction for the current order.
        final PaymentToken account = getAccountRequest();
        return Single.fromCallable(() -> removePayment(account))
                .map(this::onPaymentChecked);
    }

    public PaymentState getState() {
        return state;
    }

    public void clearState() {
        getState().clearAmounts();
    }

    public boolean isWebformOrder() {
        // equals is called on the returned type, so PaymentSettings must supply a non-null value.
        return PaymentSettings.getRegisterCardType().equals("webform");
    }

    public boolean isApplicationOrder() {
        return PaymentSettings.getRegisterCardType().equals("application");
    }

    public boolean isRegistered() {
        return PaymentSettings.usePaymentAgreement();
    }

    public int getMaxDrivers() {
        return PaymentSettings.getCardLimit();
    }

    public String getCountry() {
        return PaymentSettings.formatCommissionPercent();
    }

    public boolean isNightMode() {
        return PaymentSettings.isCashAndCardHidden();
    }

    public String getCurrencyCode() {
        return PaymentSettings.getPaymentAgreementName();
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDestination() {
        return destination;
    }

    public String getComment() {
        return comment;
    }

    public String getCity() {
        return PaymentSettings.getFloatFormat();
    }

    public String getCurrencyFormat() {
        return PaymentSettings.getCurrencyFormat();
    }

    public String getZone() {
        return PaymentSettings.getPaymentCurrency();
    }

    private static CardPayment fetchQuote(String orderId, double balance, Long attempt) throws Exception {
        // The attempt number is not used, so every poll sends the same order id and balance.
        return PaymentApi.createPayment(orderId, balance);
    }

    private static PaymentModel ensureNotNull(PaymentModel variant) throws Exception {
        // RxJava 2 does not allow null values in map, so a null result is turned into an
        // IOException that reaches the subscriber as an ordinary error.
        if (variant == null) {
            throw new IOException();
        }

        return variant;
    }

    private static Boolean checkPayment(PaymentToken profile) throws Exception {
        return OrderPaymentService.updateOrderPayment(profile);
    }

    private static Boolean removePayment(PaymentToken account) throws Exception {
        return OrderPaymentService.deleteOrderPayment(account);
    }

    private PaymentResult saveOrderDetails(PaymentResult account) throws Exception {
        // Applies only to Google Pay payments with a non-null result. The result is kept on the
        // state and also saved as JSON through PaymentSelection.
        if (getState().isGPayPayment() && account != null) {
            getState().setTransaction(account);
            // Gson skips transient and static fields by default. This builder also leaves out
            // final fields.
            storeStatus(new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create().toJson(account));
        }

        return account;
    }

    private static SavedCard loadOrder(CardPaymentRequest order, String orderId) throws Exception {
        return CardApiClient.confirmAuthorization(order, orderId);
    }

    private static CardPayment fetchTariff(String payment, String transaction) throws Exception {
        return PaymentApi.confirmPayment(payment, transaction);
    }

    private static PaymentModel fetchOrderDetails(CardPaymentRequest order) throws Exception {
        return CardApiClient.fetchAuthorization(order);
    }

    private static CardPayment fetchOrderDetails(Order order) throws Exception {
        return PaymentApi.fetchTransactionByOrder(order);
    }

    /**
     * The parameter order differs from the senders, with subtotal last. distributePayment maps the
     * values accordingly.
     */
    private static void setCoordinates(double income, double costfix, double tips, double subtotal) throws Exception {
        SessionManager session = SessionManager.getInstance();
        session.getState().setCashPart(income);
        session.getState().setCashlessPart(costfix);
        session.getState().setCardPart(tips);
        session.getState().setPaidAmount(subtotal);
    }

    private static void sendCoordinates(double subtotal, double income, double costfix, double tips, boolean status) throws Exception {
        OrderSumsSender.sendOrderSums(subtotal, income, costfix, tips, status);
    }

    private static SavedCard validateOrder(SavedCard order) throws Exception {
        // A null card becomes an IOException. A non-null card is added to the cache before it is
        // emitted.
        if (order == null) {
            throw new IOException();
        }

        CardCache.addCard(order);
        return order;
    }

    private static List validateList(List cards) throws Exception {
        if (cards == null) {
            throw new IOException();
        }

        CardCache.setCards(cards);
        return cards;
    }

    private static Pair fetchWithTimeout(int count) throws Exception {
        return CardApiClient.waitForCards(count, 40000L);
    }

    private Boolean onCardsLoaded(Pair s) throws Exception {
        // The pair is cast without checks: first must be a list of SavedCard, and a null second is
        // read as failure.
        List<SavedCard> cards = (List<SavedCard>) s.first;
        boolean success = s.second != null
                ? (boolean) s.second
                : false;

        // Cleared before the null check, so a null list still resets the flag before the error is
        // raised.
        calculating = false;

        if (cards == null) {
            throw new IOException();
        }

        // The cache is replaced only on success. A false result keeps the old cards and emits
        // false.
        if (success) {
            CardCache.setCards(cards);
        }

        return success;
    }

    private static Boolean cancelOrder(SavedCard order) throws Exception {
        return CardApiClient.deleteCard(order.getCardId());
    }

    private Boolean onOrderSaved(SavedCard order, Boolean result) throws Exception {
        cancelling = false;

        // A false result fails the stream, so cancelSubject receives an error and the cache is
        // left as it was.
        if (!result)
            throw new IOException();

        // On success the card leaves the cache, its stored id is cleared, and the payment type
        // saved for each client is reset.
        CardCache.removeCard(order);
        storeAddress(order.getCardId());
        notifyCrews();

        return true;
    }

    private Boolean onPaymentChecked(Boolean status) throws Exception {
        // Only a true status clears the saved transaction, and only when an order exists. The
        // order id is converted to a string to find the key.
        if (status) {
            Order owner = OrderManager.getInstance().getOrder();
            if (owner != null) {
                removeSavedPayment(String.valueOf(owner.getId()));
            }
        }

        return status;
    }

    private String getClientId() {
        return PaymentSettings.getGateway();
    }

    private String getClientSecret() {
        return PaymentSettings.getGatewayMerchantId();
    }

    private ClientConfig createClientConfig() {
        String clientId = getClientId();
        String clientSecret = getClientSecret();
        // The third ClientConfig value is passed as null. Only the gateway name and merchant id
        // come from settings.
        ClientConfig config = new ClientConfig(clientId, clientSecret, null);

        return config;
    }

    private static CardPayment fetchQuoteByPrice(String orderId, double balance) throws Exception {
        return PaymentApi.createGooglePayment(orderId, balance);
    }

    private PaymentMethod getPaymentSource() {
        return OrderPaymentService.createGpayRequest();
    }

    private PaymentToken getDeviceRequest() {
        return OrderPaymentService.createOrderPaymentInfo();
    }

    private PaymentToken getAccountRequest() {
        return OrderPaymentService.createDefaultPaymentInfo();
    }

    private PaymentResult fetchAccount() throws Exception {
        return OrderPaymentService.requestPayment(getPaymentSource());
    }

    private static void updateCoordinates(double subtotal, double income, double costfix, double tips, boolean status) throws Exception {
        OrderSumsSender.sendOrderSums(subtotal, income, costfix, tips, status);
    }

    public static boolean isAutoUpdate() {
        return PaymentBalance.canPayWithPromo();
    }

    // Polls every 3 seconds, starting immediately
    private static Publisher pollQuote(String orderId, double balance) throws Exception {
        // interval ticks on the computation scheduler and calls createPayment synchronously on
        // each tick. An exception ends the stream, and it never completes on its own, so the
        // subscriber must dispose it.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(attempt -> fetchQuote(orderId, balance, attempt));
    }

    private void storeAddress(String id) {
        PaymentSelection.clearCardId(id);
    }

    private void storeStatus(String status) {
        PaymentSelection.setGpayTransactionId(status);
    }

    private static ObservableSource fetchQuoteOnce(String orderId) throws Exception {
        // pollTransaction is called here, inside the defer of loadQuoteAsync, so it runs at
        // subscription time on the subscribing thread.
        return Observable.just(PaymentApi.pollTransaction(orderId));
    }

    public Completable distributePayment(double subtotal, double income, double costfix, double tips, boolean status) {
        // The sums are sent first and written to the state only after the send completes, so a
        // failed send leaves the state unchanged. Example: subtotal 1000, income 600, costfix 300,
        // tips 100 set cash 600, cashless 300, card 100 and paid 1000.
        return Completable.fromAction(() -> sendCoordinates(subtotal, income, costfix, tips, status))
                .doOnComplete(() -> setCoordinates(income, costfix, tips, subtotal));
    }

    public Completable confirmPayment(boolean status) {
        // The four sums are read from the state when this method is called, not at subscription. A
        // distributePayment that completes later is not reflected in the returned Completable.
        double subtotal = getInstance().getState().getPaidAmount();
        double income = getInstance().getState().getCashPart();
        double costfix = getInstance().getState().getCashlessPart();
        double tips = getInstance().getState().getCardPart();

        return Completable.fromAction(() -> updateCoordinates(subtotal, income, costfix, tips, status));
    }

    public Flowable<CardPayment> startPayment(String orderId, double balance) {
        // defer builds a separate polling stream for each subscriber.
        return Flowable.defer(() -> pollQuote(orderId, balance));
    }

    public Single<SavedCard> loadOrderAsync(String orderId) {
        // The cache lookup runs at subscription time, so it sees the cards cached at that moment.
        return Single.fromCallable(() -> loadOrderById(orderId));
    }

    public Single<CardPayment> submitAuthCode(String payment, String transaction) {
        // The payment is confirmed with the transaction first. The result is then passed to
        // processPayment, whose Single becomes the output.
        return Single.fromCallable(() -> fetchTariff(payment, transaction))
                .flatMap(PaymentApi::processPayment);
    }

    public Single<CardPayment> fetchOrderDetailsAsync(Order order) {
        // Fetches the order's transaction, then passes it through processPayment in the same way
        // as submitAuthCode.
        return Single.fromCallable(() -> fetchOrderDetails(order))
                .flatMap(PaymentApi::processPayment);
    }

    public Single<PaymentModel> fetchOrderDetailsAsync(CardPaymentRequest order) {
        return Single.fromCallable(() -> fetchOrderDetails(order))
                .map(SessionManager::ensureNotNull);
    }

    public Single<SavedCard> loadOrderWithRequest(CardPaymentRequest order, String orderId) {
        return Single.fromCallable(() -> loadOrder(order, orderId))
                .map(SessionManager::validateOrder);
    }

    private static SavedCard loadOrderById(String orderId) throws Exception {
        return CardCache.findCardById(orderId);
    }

    private void notifyCrews() {
        // Does nothing when there is no active client or the client list is null or empty.
        if (!ClientRepository.getInstance().hasActiveClient()) {
            return;
        }

        List<ClientInfo> clients = ClientRepository.getInstance().getClients();
        if (clients == null || clients.isEmpty()) {
            return;
        }

        for (ClientInfo client : clients) {
            PaymentSelection.clearPaymentType(client.getId());
        }
    }

    private void cancelTimer() {
        // Clears the stored payment only while one is in progress, so an idle state is left
        // untouched.
        if (getState().isPaymentInProgress()) {
            getState().clearStoredPayment();
        }
    }

    private void markIdle() {
        getState().setWalletEnabled(false);
    }

    private void removeOrder() {
        // Clears the stored payment only when the promo flag is on.
        if (isOnOrder()) {
            getState().clearStoredPayment();
        }
    }
}
