package ru.zenrenix.taxophone.provider.price;

import android.content.Context;

import androidx.core.g.d;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.GsonBuilder;

import io.reactivex.e_2;
import io.reactivex.i.b_2;
import io.reactivex.l;
import io.reactivex.m;
import io.reactivex.o;
import io.reactivex.q;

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
    private b_2<Boolean> calcSubject;
    private boolean cancelling;
    private b_2<Boolean> cancelSubject;
    private static SessionManager instance;
    private String orderId;
    private PaymentState state = new PaymentState();
    private static boolean active;
    private GooglePayRequestBuilder apiClient = new GooglePayRequestBuilder();
    private PaymentsClient paymentsClient;

    private SessionManager() {
        apiClient.setGatewayConfig(createClientConfig());
        paymentsClient = apiClient.createPaymentsClient();
    }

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
        return PaymentSettings.getCarModel();
    }

    public boolean isCashAllowed() {
        return PaymentFlowState.isCashAllowed();
    }

    public boolean isCardAllowed() {
        return PaymentFlowState.isCardAllowed();
    }

    public boolean isCalcCompleted() {
        Order order = OrderManager.getInstance().getOrder();
        return PaymentFlowState.isCalcAllowed() && order != null && "calc_completed".equals(order.getStateKey());
    }

    public boolean isBonusAllowed() {
        return PaymentFlowState.isBonusAllowed();
    }

    public boolean isPromoAllowed() {
        return PaymentFlowState.isPromoAllowed();
    }

    public boolean isCalcEnabled() {
        return (PaymentSettings.isBalanceMode() ? isBalanceAvailable() : isTaxiCall())
                && PaymentBalance.isTaxiCall();
    }

    public boolean isOrderChangeAllowed() {
        return PaymentSettings.isBalanceMode() && isTaxiCall() && !getState().isConfirmed();
    }

    public boolean canCancelOrder() {
        ClientInfo owner = ClientRepository.getInstance().getCurrentClient();
        return isOnOrder() && getState().isCancelable() && owner != null;
    }

    public boolean isEditable() {
        return getState().isOnlinePayment() && !PaymentSettings.isVisible();
    }

    public boolean isTimeOrder() {
        return getState().isCashSelected() && PaymentSettings.isPrepaid();
    }

    public boolean isRecalcNeeded() {
        return getState().isCashSelected() && !PaymentSettings.isPrepaid();
    }

    public boolean isSendingEnabled() {
        return getState().isInProgress() && !PaymentSettings.isPrepaid();
    }

    public double getTotalCost() {
        return getPrice() + getState().getExtraCost();
    }

    public Double getPrice() {
        return getState().getPrice();
    }

    public String getPaymentTitle() {
        return getState().getPaymentTitle();
    }

    public boolean isCalculating() {
        return calculating;
    }

    public boolean isCancelling() {
        return cancelling;
    }

    public boolean isBalanceAvailable() {
        return PaymentBalance.isBalanceAvailable();
    }

    public double getMinBalance() {
        return PaymentBalance.getMinBalance();
    }

    public String getSupportNumber() {
        return PaymentBalance.getSupportNumber();
    }

    public boolean isVerified() {
        return PaymentBalance.isVerified();
    }

    public String getPromoText() {
        return PaymentBalance.getPromoText();
    }

    public boolean isRouteVisible() {
        return PaymentBalance.isRouteVisible();
    }

    public double getRadius() {
        return PaymentBalance.getRadius();
    }

    public String getWelcomeText() {
        return PaymentBalance.getWelcomeText();
    }

    public String formatPrice(double price) {
        return String.format(LocaleManager.getInstance().getSystemLocale(), getPhoneCode(), price);
    }

    public String formatMinimalCost(double price, Context context) {
        return context.getString(R.string.available_crew_minimal_cost_format_from, String.format(LocaleManager.getInstance().getSystemLocale(), getInstance().getPhoneCode(), price));
    }

    public String formatTime(long millis) {
        return PaymentSelection.formatTime(millis);
    }

    public GooglePayRequestBuilder getApiClient() {
        return apiClient;
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    public boolean isOrderCreatable() {
        boolean isAuthorized = AuthManager.getInstance().hasAuthToken();
        ClientInfo owner = ClientRepository.getInstance().getCurrentClient();
        return isAuthorized
                && SessionManager.getInstance().isUserVerified()
                && SessionManager.getInstance().getActive()
                && (owner == null || owner.getClientType() == ClientInfo.ClientType.INDIVIDUAL);
    }

    public boolean isDriverOnline() {
        return PaymentBalance.isDriverOnline();
    }

    public String getDriverAvatar() {
        return PaymentBalance.getDriverAvatar();
    }

    public boolean isRouteCompleted() {
        return PaymentBalance.isRouteCompleted();
    }

    public String getDriverStatusText() {
        return PaymentBalance.getDriverStatusText();
    }

    public boolean isPaymentVerified() {
        return PaymentBalance.isPaymentVerified();
    }

    public String getPaymentDescription() {
        return PaymentBalance.getPaymentDescription();
    }

    public double getRatingValue() {
        return PaymentBalance.getRatingValue();
    }

    public boolean isShowRating() {
        return PaymentBalance.isShowRating();
    }

    public String getCrewNote() {
        return PaymentBalance.getCrewNote();
    }

    public boolean isScheduled() {
        return PaymentBalance.isScheduled();
    }

    public boolean isTaxiCall() {
        return PaymentBalance.isTaxiCall();
    }

    public boolean isOnOrder() {
        return PaymentBalance.isOnOrder();
    }

    public void resetAll() {
        cancelTimer();
        resetState();
        removeOrder();
    }

    public void resetState() {
        markIdle();
    }

    public void clearCache() {
        CardCache.clear();
    }

    public void recreateState() {
        state = new PaymentState();
    }

    public void destroyInstance() {
        recreateState();
        instance = null;
    }

    public boolean isNotBlocked() {
        return !PaymentSettings.isBlocked();
    }

    public boolean selectPaymentMethod() {
        PaymentState state = SessionManager.getInstance().getState();
        boolean selected = false;
        switch (state.getPaymentType()) {
            case "cash":
                if (isTimeOrder()) {
                    break;
                }
                return paymentSelected;
            case "cashless":
            case "cashless_n_cash":
                // reports the previous selection, then marks the method as selected
                if (state.isConfirmed() || paymentSelected) {
                    selected = true;
                }
                paymentSelected = true;
                return selected;
            case "card":
            case "gPay":
                paymentSelected = true;
                break;
            default:
                return selected;
        }

        return true;
    }

    public boolean isEntityDriver() {
        if (!ClientRepository.getInstance().isLoaded()) {
            return false;
        }

        ClientInfo owner = ClientRepository.getInstance().getCurrentClient();

        if (owner == null) {
            return false;
        }

        return PaymentSettings.isEntityAllowed()
                && owner.getClientType() == ClientInfo.ClientType.ENTITY
                && isOnOrder();
    }

    public boolean isNeedRefresh() {
        return !isTimeOrder() && !getState().isInProgress() && PaymentBalance.isRefreshEnabled();
    }

    public boolean isUserVerified() {
        return PaymentSettings.isUserVerified();
    }

    public boolean isVisible() {
        return PaymentSettings.isVisible();
    }

    public boolean isFinished() {
        return getState().isOnlinePayment() && !isVisible();
    }

    public boolean getActive() {
        return active;
    }

    public l<CardPayment> loadQuoteAsync(String orderId) {
        return l.a((Callable) ((Callable<m>) () -> fetchQuoteOnce(orderId)))
                .c(3000L, TimeUnit.MILLISECONDS);
    }

    public q<CardPayment> getQuote(String order, double sum) {
        return q.b(() -> fetchQuoteByPrice(order, sum));
    }

    public List<SavedCard> getOrders() {
        List<SavedCard> cards = CardCache.getCards();
        return cards == null ? new ArrayList<>() : cards;
    }

    public void setDelay(long millis) {
        PaymentSelection.setDelay(millis);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getOrderCount() {
        return CardCache.getCardCount();
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public q<List<SavedCard>> loadOrders() {
        return q.b((Callable<List>) CardApiClient::fetchCards).b(SessionManager::validateList);
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void startCalculating() {
        calculating = true;
        calcSubject = b_2.g();
        int count = CardCache.getCardCount();
        l.c(() -> fetchWithTimeout(count))
                .b(io.reactivex.h.a_2.b())
                .a(io.reactivex.h.a_2.b())
                .f(result -> onCardsLoaded(result))
                .a((o) calcSubject);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public b_2<Boolean> getCalcSubject() {
        return calcSubject;
    }

    public void storePhone(String phone) {
        PaymentSelection.storePhone(phone);
    }

    public b_2<Boolean> getCancelSubject() {
        return cancelSubject;
    }

    public void startCancel(SavedCard order) {
        cancelling = true;
        cancelSubject = b_2.g();
        l.c(() -> cancelOrder(order))
                .b(io.reactivex.h.a_2.b())
                .a(io.reactivex.h.a_2.b())
                .f(success -> onOrderSaved(order, success))
                .a((o) cancelSubject);
    }

    public void saveOrderStatus(String id) {
        PaymentSelection.saveOrderStatus(id);
    }

    public q<String> loadServerAddress() {
        return q.b(PaymentNoticeLoader::load);
    }

    public q<PaymentResult> loadAccount() {
        return q.b(() -> fetchAccount())
                .b(this::saveOrderDetails);
    }

    public q<Boolean> checkCardPayment() {
        final PaymentToken profile = getDeviceRequest();
        return q.b(() -> checkPayment(profile));
    }

    public q<Boolean> checkCashPayment() {
        final PaymentToken account = getAccountRequest();
        return q.b(() -> removePayment(account))
                .b(this::onPaymentChecked);
    }

    public PaymentState getState() {
        return state;
    }

    public void clearState() {
        getState().clear();
    }

    public boolean isWebformOrder() {
        return PaymentSettings.getOrderSource().equals("webform");
    }

    public boolean isApplicationOrder() {
        return PaymentSettings.getOrderSource().equals("application");
    }

    public boolean isRegistered() {
        return PaymentSettings.isRegistered();
    }

    public int getMaxDrivers() {
        return PaymentSettings.getMaxDrivers();
    }

    public String getCountry() {
        return PaymentSettings.getCountry();
    }

    public boolean isNightMode() {
        return PaymentSettings.isNightMode();
    }

    public String getCurrencyCode() {
        return PaymentSettings.getCurrencyCode();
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
        return PaymentSettings.getCity();
    }

    public String getPhoneCode() {
        return PaymentSettings.getPhoneCode();
    }

    public String getZone() {
        return PaymentSettings.getZone();
    }

    private static CardPayment fetchQuote(String orderId, double balance, Long attempt) throws Exception {
        return PaymentApi.createPayment(orderId, balance);
    }

    private static PaymentModel ensureNotNull(PaymentModel variant) throws Exception {
        if (variant == null) {
            throw new IOException();
        }

        return variant;
    }

    private static Boolean checkPayment(PaymentToken profile) throws Exception {
        return OrderPaymentService.checkPayment(profile);
    }

    private static Boolean removePayment(PaymentToken account) throws Exception {
        return OrderPaymentService.deleteOrderPayment(account);
    }

    private PaymentResult saveOrderDetails(PaymentResult account) throws Exception {
        if (getState().isOnlinePayment() && account != null) {
            getState().setPaymentResult(account);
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

    private static void setCoordinates(double income, double costfix, double tips, double subtotal) throws Exception {
        SessionManager session = SessionManager.getInstance();
        session.getState().setIncome(income);
        session.getState().setCostfix(costfix);
        session.getState().setTips(tips);
        session.getState().setSubtotal(subtotal);
    }

    private static void sendCoordinates(double subtotal, double income, double costfix, double tips, boolean status) throws Exception {
        OrderSumsSender.sendOrderSums(subtotal, income, costfix, tips, status);
    }

    private static SavedCard validateOrder(SavedCard order) throws Exception {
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

    private static d fetchWithTimeout(int count) throws Exception {
        return CardApiClient.waitForCards(count, 40000L);
    }

    private Boolean onCardsLoaded(d s) throws Exception {
        List<SavedCard> cards = (List<SavedCard>) s.a;
        boolean success = s.b != null
                ? (boolean) s.b
                : false;

        calculating = false;

        if (cards == null) {
            throw new IOException();
        }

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

        if (!result)
            throw new IOException();

        CardCache.removeCard(order);
        storeAddress(order.getCardId());
        notifyCrews();

        return true;
    }

    private Boolean onPaymentChecked(Boolean status) throws Exception {
        if (status) {
            Order owner = OrderManager.getInstance().getOrder();
            if (owner != null) {
                saveOrderStatus(String.valueOf(owner.getId()));
            }
        }

        return status;
    }

    private String getClientId() {
        return PaymentSettings.getClientId();
    }

    private String getClientSecret() {
        return PaymentSettings.getClientSecret();
    }

    private ClientConfig createClientConfig() {
        String clientId = getClientId();
        String clientSecret = getClientSecret();
        ClientConfig config = new ClientConfig(clientId, clientSecret, null);

        return config;
    }

    private static CardPayment fetchQuoteByPrice(String orderId, double balance) throws Exception {
        return PaymentApi.createGooglePayment(orderId, balance);
    }

    private PaymentMethod getPaymentSource() {
        return OrderPaymentService.createPaymentMethod();
    }

    private PaymentToken getDeviceRequest() {
        return OrderPaymentService.createDeviceToken();
    }

    private PaymentToken getAccountRequest() {
        return OrderPaymentService.createAccountToken();
    }

    private PaymentResult fetchAccount() throws Exception {
        return OrderPaymentService.loadPaymentResult(getPaymentSource());
    }

    private static void updateCoordinates(double subtotal, double income, double costfix, double tips, boolean status) throws Exception {
        OrderSumsSender.sendOrderSums(subtotal, income, costfix, tips, status);
    }

    public static boolean isAutoUpdate() {
        return PaymentBalance.isAutoUpdate();
    }

    // Polls every 3 seconds, starting immediately
    private static org.b.b_2 pollQuote(String orderId, double balance) throws Exception {
        return e_2.a(0L, 3000L, TimeUnit.MILLISECONDS)
                .d(attempt -> fetchQuote(orderId, balance, attempt));
    }

    private void storeAddress(String id) {
        PaymentSelection.storeAddress(id);
    }

    private void storeStatus(String status) {
        PaymentSelection.storeStatus(status);
    }

    private static m fetchQuoteOnce(String orderId) throws Exception {
        return l.a(PaymentApi.pollTransaction(orderId));
    }

    public io.reactivex.b_2 saveCoordinatesAsync(double subtotal, double income, double costfix, double tips, boolean status) {
        return io.reactivex.b_2.a(() -> sendCoordinates(subtotal, income, costfix, tips, status))
                .b(() -> setCoordinates(income, costfix, tips, subtotal));
    }

    public io.reactivex.b_2 restoreCoordinates(boolean status) {
        double subtotal = getInstance().getState().getSubtotal();
        double income = getInstance().getState().getIncome();
        double costfix = getInstance().getState().getCostfix();
        double tips = getInstance().getState().getTips();

        return io.reactivex.b_2.a(() -> updateCoordinates(subtotal, income, costfix, tips, status));
    }

    public e_2<CardPayment> observeQuote(String orderId, double balance) {
        return e_2.a(() -> pollQuote(orderId, balance));
    }

    public q<SavedCard> loadOrderAsync(String orderId) {
        return q.b(() -> loadOrderById(orderId));
    }

    public q<CardPayment> fetchTariffAsync(String payment, String transaction) {
        return q.b(() -> fetchTariff(payment, transaction))
                .a(PaymentApi::processPayment);
    }

    public q<CardPayment> fetchOrderDetailsAsync(Order order) {
        return q.b(() -> fetchOrderDetails(order))
                .a(PaymentApi::processPayment);
    }

    public q<PaymentModel> fetchOrderDetailsAsync(CardPaymentRequest order) {
        return q.b(() -> fetchOrderDetails(order))
                .b(SessionManager::ensureNotNull);
    }

    public q<SavedCard> loadOrderWithRequest(CardPaymentRequest order, String orderId) {
        return q.b(() -> loadOrder(order, orderId))
                .b(SessionManager::validateOrder);
    }

    private static SavedCard loadOrderById(String orderId) throws Exception {
        return CardCache.getCard(orderId);
    }

    private void notifyCrews() {
        if (!ClientRepository.getInstance().isLoaded()) {
            return;
        }

        List<ClientInfo> clients = ClientRepository.getInstance().getClients();
        if (clients == null || clients.isEmpty()) {
            return;
        }

        for (ClientInfo client : clients) {
            PaymentSelection.resetForClient(client.getId());
        }
    }

    private void cancelTimer() {
        if (getState().isTimerRunning()) {
            getState().stopTimer();
        }
    }

    private void markIdle() {
        getState().setProcessing(false);
    }

    private void removeOrder() {
        if (isOnOrder()) {
            getState().stopTimer();
        }
    }
}
