/*
 * Holds the app's single order-handling object. It keeps the draft order being composed and uses
 * OrderStore, OrderRequests, OrderLoader and CrewSender to send, cancel, update, delete and reload
 * orders. Most remote work is wrapped in RxJava Single, Completable or Flowable values; those
 * built with fromCallable or fromAction do nothing until subscribed, and then run the private
 * helpers. Polled order states pass through createOrder, which carries the crew text, tariff and
 * route tracks over from the current order before storing the new one. Draft stops survive
 * release() in static pending fields that the next constructor reads once.
 */
package ru.zenrenix.taxophone.provider.order_provider;

import android.net.Uri;
import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.util.Distances;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crews.CrewLoader;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crewinfo.settings.config.CrewConfig;
import ru.zenrenix.taxophone.provider.cancelreasons.api.CancelReasonFeature;
import ru.zenrenix.taxophone.provider.orders.sync.OrdersCountProvider;
import ru.zenrenix.taxophone.provider.payment.flow.balance.PaymentSelection;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBase;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrderStorage;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order.OrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order.OrderRequirements;
import ru.zenrenix.taxophone.provider.order_provider.models.order.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order.OrderUpdate;
import ru.zenrenix.taxophone.provider.order_provider.models.order.create.OrderCreateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order.state.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.PreliminaryOrderRequest;
import ru.zenrenix.taxophone.provider.order_provider.remote.ContactPhoneReader;
import ru.zenrenix.taxophone.provider.order_provider.remote.CrewSender;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderRater;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderLoader;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderRequests;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderRouteTracker;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderStatusFetcher;
import ru.zenrenix.taxophone.provider.order_provider.remote.PreliminaryCostCalculator;
import ru.zenrenix.taxophone.provider.order_provider.helpers.settings.OrderIdStorage;
import ru.zenrenix.taxophone.provider.order_provider.helpers.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.price.PriceManager;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;

public class OrderManager {
    /**
     * Lazily set by getInstance() and set back to null by release(), so the next getInstance()
     * call builds a fresh object.
     */
    private static OrderManager instance = null;
    /**
     * Static so it outlives release(): cachePendingAddresses() fills it, and the next constructor
     * moves it into the new draft and clears it.
     */
    private static List<AddressBeforeCreating> pendingAddressList;
    private static AddressBeforeCreating pendingAddress;
    /**
     * Read only by the constructor, and only when pendingAddressList held stops. It is cleared
     * after use.
     */
    private static TimeZoneInfo pendingTariff;
    /**
     * The draft order being composed. Address, crew and comment setters write into it, and
     * sendOrder and requestPreliminaryInfo read from it.
     */
    private DraftOrder orderSelection;
    private OrderStore orderRepository;
    private OrderRequests localSource;
    private PublishSubject<GeoPoint[]> optionsSubject;
    private PublishSubject<OrderPreliminaryInfo> preliminarySubject;
    /**
     * Starts at -1, which no list index can take, so it stands for no selection until
     * setSelectedPosition is called.
     */
    private int selectedPosition;
    private long timestamp;
    private boolean isPreOrder;
    private boolean isPreliminaryRequested;
    /**
     * The last state key seen by updateOrderStatus. It is compared with each new key to detect a
     * change, and it starts as null.
     */
    private String orderStatus;
    private OrderRequirements pricingState;
    /**
     * The last preliminary result. setPreliminaryInfo compares against it to decide whether the
     * two subjects should emit.
     */
    private OrderPreliminaryInfo preliminaryInfo;
    private boolean isSearchActive;
    private OrderLoader orderListSource;
    private String arrivalAddressErrors;
    private String departureAddressErrors;
    private CrewSender availabilityChecker;
    private AddressBeforeCreating preOrderSnapshot;
    private AddressBeforeCreating lastOrderSnapshot;
    private boolean hasRoute;
    private boolean isCardPayment;
    private String preOrderTime;
    private String phoneToDial;
    /**
     * Holds the crew photo loads started by loadCrewImage, so clearDisposables() can dispose them
     * together.
     */
    private CompositeDisposable disposables;

    /**
     * Builds the collaborators, then consumes any statics left by an earlier instance. Stops are
     * restored first and pendingAddress second, so a pending single address replaces the restored
     * first stop. Each static is set to null after use, so a later instance does not apply it
     * again.
     */
    private OrderManager() {
        departureAddressErrors = "";
        arrivalAddressErrors = "";
        selectedPosition = -1;
        optionsSubject = PublishSubject.create();
        preliminarySubject = PublishSubject.create();
        disposables = new CompositeDisposable();
        orderSelection = new DraftOrder();
        orderRepository = OrderStore.getInstance();
        localSource = new OrderRequests();
        pricingState = new OrderRequirements();
        orderListSource = new OrderLoader();
        availabilityChecker = new CrewSender();
        // Restore addresses kept from the previously released instance
        if (pendingAddressList != null && !pendingAddressList.isEmpty()) {
            // The tariff is applied only inside this branch; with no stored stops, pendingTariff
            // stays as it is for a later instance.
            orderSelection.setStops(pendingAddressList);
            pendingAddressList = null;
            if (pendingTariff != null) {
                orderSelection.setVehicle(pendingTariff);
                pendingTariff = null;
            }
        }
        if (pendingAddress != null) {
            orderSelection.updateFirstStop(pendingAddress);
            pendingAddress = null;
        }
    }

    /**
     * Multiplies by 1,000,000, rounds to the nearest long and divides back. For example,
     * 55.7558261 becomes 55755826.1, rounds to 55755826 and ends as 55.755826. Coordinates are
     * compared only after this rounding.
     */
    private double roundTo6Places(double value) {
        int multiplier = (int) Math.pow(10, 6);
        return (double) Math.round(value * multiplier) / multiplier;
    }

    /**
     * Replaces the store's orders with the fetched list and returns the store's full list. A
     * caller may therefore get back a list other than the one it passed in.
     */
    private List setAndGetOrders(List list) throws Exception {
        orderRepository.setOrders(list);
        return orderRepository.getAllOrders();
    }

    /**
     * The outer null check skips the lock on later calls. The inner check stops a second object
     * being built when two threads pass the first check together.
     */
    public static OrderManager getInstance() {
        if (instance == null) {
            synchronized (OrderManager.class) {
                if (instance == null) {
                    instance = new OrderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs after an order was saved. When the response reports success, an auth token exists and
     * no client list is loaded yet, the clients are loaded synchronously on the subscribing
     * thread. The response is always passed through unchanged.
     */
    private static OrderCreateResponse ensureDriverReady(OrderCreateResponse orderCreateResponse) throws Exception {
        if (orderCreateResponse.isSuccess() && AuthManager.getInstance().hasAuthToken()) {
            if (ClientRepository.getInstance().getClients() == null) {
                ClientRepository.getInstance().loadClientsSync();
            }
        }
        return orderCreateResponse;
    }

    /**
     * Turns a polled order state into the stored current order. The price session loads the bill
     * and payment data first. Crew display text and the tariff are then carried over from the
     * draft's crew and the current order, old route tracks are merged in, and the new order
     * replaces the stored one. A null state stores nothing, and the existing current order is
     * returned.
     */
    private Order createOrder(OrderState orderState) throws Exception {
        if (orderState != null) {
            ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState()
                    .loadOrder(orderState.getBill(), orderState.getAutoPayment(), orderState.getPaymentInfo());
            // The crew address text comes from the current order's crew first. Below, the draft's
            // crew replaces it when the draft has one.
            Order order = orderRepository.getCurrentOrder();
            String crewEtaFeedback = null;
            String address = null;
            if (order != null && orderRepository.getCurrentOrder().getCrewInfo() != null) {
                crewEtaFeedback = orderRepository.getCurrentOrder().getCrewInfo().getAddressText();
            }
            Crew crew = getInstance().getCrewInfo();
            if (crew != null) {
                address = crew.getEtaText();
                crewEtaFeedback = crew.getAddressText();
            }
            // When the draft crew has the same item id as the new order's crew, the new crew gets
            // the saved address text and the ETA from the polled state. If the car id also
            // matches, the next branch overwrites that ETA with the draft crew's ETA text, so the
            // later branch wins.
            Order order2 = new Order(orderState);
            if (order2.getCrewInfo() != null && crew != null && crew.getItemId() == order2.getCrewInfo().getItemId()) {
                order2.getCrewInfo().setAddressText(crewEtaFeedback);
                order2.getCrewInfo().setEtaText(orderState.getEtaText());
            }
            if (order2.getCrewInfo() != null && crew != null && crew.getCarId() == order2.getCrewInfo().getCarId()) {
                order2.getCrewInfo().setEtaText(address);
            }
            // The order of these steps matters. applyTariff may take the tariff from the draft,
            // and resetIncompatibleAddress then clears it again if the current order's valid first
            // stop differs from the new one.
            applyTariff(order2);
            resetIncompatibleAddress(getOrder(), order2);
            copyOrderData(getInstance().getOrder(), order2);
            // Storing order2 replaces the previous current order, so all carry-over from
            // getOrder() must happen before this line.
            orderRepository.putOrder(order2);
        }
        return orderRepository.getCurrentOrder();
    }

    private static OrderPreliminaryInfo calculatePreliminaryCost(PreliminaryOrderRequest preliminaryOrderRequest) throws Exception {
        return PreliminaryCostCalculator.calculatePreliminaryCost(preliminaryOrderRequest);
    }

    /**
     * Copies the draft's crew onto the current order only when the availability check returned
     * true and a current order exists. Otherwise it does nothing.
     */
    private void applyCrew(Boolean isChecked) throws Exception {
        if (orderRepository.getCurrentOrder() != null && isChecked) {
            orderRepository.getCurrentOrder().setCrew(orderSelection.getCrew());
        }
    }

    private static void logError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }

    public static void setPendingAddress(AddressBeforeCreating address) {
        pendingAddress = address;
    }

    /**
     * Gives the incoming order the tariff of the current order when their first stops match.
     * Failing that, it uses the draft's tariff when the draft's first stop matches. If neither
     * matches, the order keeps the tariff it arrived with.
     */
    private void applyTariff(Order order) {
        Order current = getOrder();
        DraftOrder selection = getSelection();
        TimeZoneInfo tariff = null;
        if (current != null && current.getVehicleInfo() != null
                && isSameLocation(current.getFirstStop(), order.getFirstStop())) {
            tariff = current.getVehicleInfo();
        } else if (selection != null && selection.getVehicleInfo() != null
                && isSameLocation(selection.getFirstStop(), order.getFirstStop())) {
            tariff = selection.getVehicleInfo();
        }
        if (tariff != null) {
            order.setVehicleInfo(tariff);
        }
    }

    private void copyOrderData(Order source, Order target) {
        OrderRouteTracker.mergeRouteTracks(source, target);
    }

    /**
     * A null address never matches. When both addresses have coordinates, they match if latitude
     * and longitude agree to six decimals. If either address lacks valid coordinates, they count
     * as the same place, so the tariff is still carried over.
     */
    private boolean isSameLocation(AddressBase first, AddressBase second) {
        if (first == null || second == null) {
            return false;
        }
        if (first.isValid() && second.isValid()) {
            return roundTo6Places(first.getLatitude()) == roundTo6Places(second.getLatitude()) &&
                    roundTo6Places(first.getLongitude()) == roundTo6Places(second.getLongitude());
        }
        return true;
    }

    private boolean canPreOrder() {
        return OrderSettings.usePriorOrders();
    }

    /**
     * The earliest pre-order time is the current server time minus 60 seconds. Field 13 is
     * Calendar.SECOND. getPreOrderTimeText shows this value until a time has been chosen.
     */
    private Date getMinPreOrderTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeZoneManager.getInstance().toServerTime(new Date()));
        calendar.add(13, -60);
        return calendar.getTime();
    }

    /**
     * Emits true while the server time held by TimeZoneManager has not expired.
     */
    private Boolean checkPreOrder() throws Exception {
        return !TimeZoneManager.getInstance().isServerTimeExpired();
    }

    private void updateOrder() throws Exception {
        localSource.updateOrder();
    }

    private void cancelOrder() throws Exception {
        localSource.cancelOrder(orderRepository.getCurrentOrder());
    }

    private Boolean checkAvailability() throws Exception {
        return availabilityChecker.sendCrew();
    }

    private static void doNothing() throws Exception {
    }

    private void removeOrder() throws Exception {
        orderRepository.removeOrder(orderRepository.getCurrentOrder());
    }

    private static String getPathFromUri(Uri uri) throws Exception {
        return ContactPhoneReader.getPhoneFromUri(uri);
    }

    /**
     * Unlike setAndGetOrders, this returns the fetched list itself rather than the store's list.
     */
    private List storeOrders(List orders) throws Exception {
        orderRepository.setOrders(orders);
        return orders;

    }

    /**
     * On a successful response with an order id, that order becomes current and its id is stored
     * among the completion ids that reloadOrders and observeOrders send. The orders counter is
     * incremented, prices are reset and four analytics events are logged. The crew cache is
     * refreshed only if it is not yet loaded. Failed responses pass through with no side effects.
     */
    private OrderCreateResponse onOrderSaved(OrderCreateResponse orderCreateResponse) throws Exception {
        if (orderCreateResponse.isSuccess() && orderCreateResponse.getOrderId() != null) {
            orderRepository.setCurrentOrder(orderCreateResponse.getOrderId().longValue());
            OrderIdStorage.addCompletionOrderId(orderCreateResponse.getOrderId().longValue());
            SessionManager.getInstance().incrementOrdersCounter();
            PriceManager.getInstance().resetPrices();
            AnalyticsManager.getInstance().logOrderSummaryEvent();
            AnalyticsManager.getInstance().logOrderDetailsEvent();
            AnalyticsManager.getInstance().logOrderStatusEvent();
            AnalyticsManager.getInstance().logOrderSearchEvent(false);
            if (!AvailableCrewCache.getInstance().isLoaded()) {
                AvailableCrewCache.getInstance().refreshCrews();
            }
        }
        return orderCreateResponse;
    }

    /**
     * Must run before release() for the stops to reach the next instance. If no instance exists,
     * getInstance() creates one first. The list reference is kept as returned by getStops().
     */
    public static void cachePendingAddresses() {
        if (OrderManager.getInstance().getSelection() != null) {
            pendingAddressList = OrderManager.getInstance().getSelection().getStops();
        }
    }

    private static void logOrderEvent(int n, String s) throws Exception {
        OrderRater.rateOrder(n, s);
    }

    /**
     * Logs the finished-state analytics event whenever the state key differs from the last one
     * seen, including the first non-null key, since orderStatus starts as null. On such a change
     * it also switches the selected client to the order's client when they differ. The key is
     * stored even when null, so a later non-null key counts as a change.
     */
    private void updateOrderStatus(Order order) throws Exception {
        if (order != null) {
            String status = order.getStateKey();
            if (status != null && !status.equals(orderStatus)) {
                AnalyticsManager.getInstance().logFinishedStateEvent();
                ClientInfo client = ClientRepository.getInstance().getSelectedClient();
                if (client != null && order.getClientId() != client.getId()) {
                    ClientRepository.getInstance().selectClient(ClientRepository.getInstance().findClientById(order.getClientId()));
                }
            }
            orderStatus = status;
            AppLogger.getInstance().logMessage(OrderManager.class, "Получены данные по статусу заказа: " + status);
        }
    }

    /**
     * Clears b's tariff only when both first stops have valid coordinates that differ after
     * six-decimal rounding. A missing current order, or a stop without coordinates, leaves b's
     * tariff unchanged.
     */
    private void resetIncompatibleAddress(Order a, Order b) {
        if (a == null) {
            return;
        }
        AddressBase addressA = a.getFirstStop();
        AddressBase addressB = b.getFirstStop();
        if (addressA != null && addressA.isValid()) {
            if (addressB != null && addressB.isValid()) {
                if (roundTo6Places(addressA.getLatitude()) != roundTo6Places(addressB.getLatitude()) ||
                        roundTo6Places(addressA.getLongitude()) != roundTo6Places(addressB.getLongitude())) {
                    b.setVehicleInfo((TimeZoneInfo) null);
                }
            }
        }
    }

    /**
     * Used inside flatMap in sendOrder. It hands the draft's stops and the create response to
     * AddressRepository, whose Single supplies the response passed on down the chain.
     */
    private SingleSource<OrderCreateResponse> requestOrder(OrderCreateResponse orderCreateResponse) throws Exception {
        return AddressRepository.getInstance()
                .chainOrdersToAddress(orderSelection.getStops(), orderCreateResponse);
    }

    /**
     * Starts a photo load only for a crew whose address text is still null. The same width
     * dimension is passed for both size arguments. No scheduler is given, so the load runs on the
     * thread that delivered the order; errors are logged rather than passed on.
     */
    private void loadCrewImage(Order order) throws Exception {
        if (order.getCrewInfo() != null && order.getCrewInfo().getAddressText() == null) {
            Disposable disposable = Completable.fromAction(() -> CrewLoader
                    .loadCrewPhoto(order.getCrewInfo(),
                            Math.round(
                                    TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width)),
                            Math.round(
                                    TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width))))
                    .subscribe(() -> doNothing(), throwable -> logError(throwable));
            disposables.add(disposable);
        }
    }

    private List getOrdersById(long l) throws Exception {
        return localSource.getOrderRoute(l);
    }

    /**
     * Empty or null input leaves the stored phone unchanged. Otherwise the stored value is the
     * normalized form from AuthManager.
     */
    private void storePhoneToDial(String phoneQuery) throws Exception {
        if (!TextUtils.isEmpty(phoneQuery)) {
            AuthManager authManager = AuthManager.getInstance();
            phoneToDial = authManager.normalizePhone(phoneQuery);
        }
    }

    private List loadOrders(String cachedOrderIds) throws Exception {
        return orderListSource.fetchOrders(cachedOrderIds);
    }

    /**
     * Despite its name, this creates the order on the server from the draft, using the token taken
     * when sendOrder was called.
     */
    private OrderCreateResponse loadOrder(String userId) throws Exception {
        return localSource.createOrder(userId, orderSelection);
    }

    public boolean isOrderEditable() {
        return ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().isOrderChangeAllowed();
    }

    public boolean isCancelable() {
        return ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().canCancelOrder();
    }

    public boolean isCrewTypeSelectionEnabled() {
        return CrewConfig.isChooseCrewAllowed();
    }

    public boolean isCommissionEnabled() {
        return OrderSettings.useDestination();
    }

    public boolean isOrderActive() {
        return localSource.hasOrderOptions();
    }

    public boolean isOrderCancellable() {
        return OrderSettings.useStops();
    }

    public boolean isRouteVisible() {
        return OrderSettings.usePriorOrders();
    }

    public boolean isOrderCancelEnabled() {
        return new CancelReasonFeature().isEnabled();
    }

    public boolean isOrderEditEnabled() {
        return OrderSettings.isOrderEditEnabled();
    }

    public int getPreOrderMinMinutes() {
        return OrderSettings.getMinTimeLimitForPriorOrder();
    }

    public boolean isPreliminaryCostEnabled() {
        return OrderSettings.useCalcOrderCost();
    }

    public boolean isRouteShown() {
        return OrderSettings.isPrevDisplayEnabled();
    }

    public boolean isCallDriverEnabled() {
        return OrderSettings.useConnectClientAndDriver();
    }

    public boolean isCardPaymentAllowed() {
        return OrderSettings.isDefaultAppMode();
    }

    public boolean isCashPaymentAllowed() {
        return OrderSettings.isAlternativeAppMode();
    }

    public boolean isTariffChangeAllowed() {
        return OrderSettings.isEntranceFieldShown();
    }

    public boolean isEntranceRequired() {
        return OrderSettings.isEntranceFieldRequired();
    }

    /**
     * Counts as empty when the draft has no first stop or its entrance text is null or empty.
     */
    public boolean isDepartureEntranceEmpty() {
        return this.orderSelection.getFirstStop() == null
                || TextUtils.isEmpty(this.orderSelection.getFirstStop().getEntrance());
    }

    /**
     * Splits the current order's trip time in seconds into hours and the minutes left over. For
     * example, 4500 gives 1 hour and 75 - 60 = 15 minutes, so the hours form is used. Under one
     * hour, only minutes are shown. With no current order the value is 0 minutes.
     */
    public String getTripTimeText() {
        long curDurationSeconds = 0L;
        if (orderRepository.getCurrentOrder() != null) {
            curDurationSeconds = orderRepository.getCurrentOrder().getTripTime();
        }
        long hours = TimeUnit.SECONDS.toHours(curDurationSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(curDurationSeconds) - (TimeUnit.SECONDS.toHours(curDurationSeconds) * 60);
        if (hours == 0) {
            return TaxophoneApplication.getInstance().getString(R.string.time_minutes_abbr, minutes);
        }
        return TaxophoneApplication.getInstance().getString(R.string.time_hours_minutes_abbr, hours, minutes);
    }

    /**
     * Divides the current order's route length by 1000 before formatting, so 12500 becomes 12.5.
     * With no current order the value is 0.
     */
    public String getTripDistanceText() {
        return Distances.distanceWithUnit(Distances.formatDistance(orderRepository.getCurrentOrder() != null
                ? orderRepository.getCurrentOrder().getRouteLength() / 1000d : 0d));
    }

    /**
     * This and isCurrentOrderCompleted are exact opposites when a current order exists; both
     * return false when there is none.
     */
    public boolean isCurrentOrderActive() {
        return orderRepository.getCurrentOrder() != null && !orderRepository.getCurrentOrder().isPaidOrFinished();
    }

    public boolean isCurrentOrderCompleted() {
        return orderRepository.getCurrentOrder() != null && orderRepository.getCurrentOrder().isPaidOrFinished();
    }

    /**
     * Removes the current order's id from the completion ids, so later reloads stop sending it.
     */
    public void markCurrentOrderViewed() {
        if (orderRepository.getCurrentOrder() == null) {
            return;
        }
        OrderIdStorage.removeCompletionOrderId(orderRepository.getCurrentOrder().getId());
    }

    public void removeCurrentOrderId() {
        if (orderRepository.getCurrentOrder() == null) {
            return;
        }
        OrderIdStorage.addUntrackedOrderId(orderRepository.getCurrentOrder().getId());
    }

    // Checks the departure and arrival addresses against the order settings;
    // the names of the invalid ones are collected into departureAddressErrors
    public boolean validateAddresses() {
        // The three policy flags are read once at the start, so one call uses a single consistent
        // set of settings.
        boolean emptyAddressAllowed = isEmptyAddressAllowed();
        boolean noCoordinatesAllowed = isUnrecognizedDepartureAllowed();
        boolean arrivalNoCoordinatesAllowed = isUnrecognizedArrivalAllowed();
        AddressBeforeCreating selection = orderSelection.getFirstStop();
        boolean isFinalCostCalculation = PriceManager.getInstance().isFinalCostCalculation();
        // && binds tighter than ||, so the departure is valid in any of four cases: empty allowed
        // and no stop; empty allowed and no label; unrecognized allowed and a labelled stop
        // without coordinates; or a stop with valid coordinates. If the stop is null and empty
        // stops are not allowed, getLabel is never reached, because the false flag short-circuits.
        boolean isDepartureValid = emptyAddressAllowed && selection == null
                || emptyAddressAllowed && TextUtils.isEmpty(selection.getLabel())
                || noCoordinatesAllowed && selection != null && !selection.isValid()
                && !TextUtils.isEmpty(selection.getLabel())
                || selection != null && selection.isValid();
        AddressBeforeCreating arrivalAddress = orderSelection.getLastStop();
        boolean isArrivalValid;
        // When a route is required, the arrival fails only if all four parts hold. Example: empty
        // not allowed and no arrival stop makes every part true, so it fails. A stop with valid
        // coordinates always passes because of the last part. When no route is required, only a
        // present stop without coordinates fails, and only if unrecognized optional addresses are
        // not allowed.
        if (isRouteRequired()
                ? (!emptyAddressAllowed || arrivalAddress != null)
                && (!emptyAddressAllowed || !TextUtils.isEmpty(arrivalAddress.getLabel()))
                && (!noCoordinatesAllowed || arrivalAddress == null || arrivalAddress.isValid()
                || TextUtils.isEmpty(arrivalAddress.getLabel()))
                && (arrivalAddress == null || !arrivalAddress.isValid())
                : !arrivalNoCoordinatesAllowed && arrivalAddress != null && !arrivalAddress.isValid()) {
            isArrivalValid = false;
        } else {
            isArrivalValid = true;
        }
        departureAddressErrors = "";
        // During final cost calculation the arrival must exist, have coordinates and have a label,
        // whatever the checks above decided.
        if ((arrivalAddress == null || !arrivalAddress.isValid()
                || TextUtils.isEmpty(arrivalAddress.getLabel())) && isFinalCostCalculation) {
            isArrivalValid = false;
        }
        // The two resource strings are joined with no separator. The result is empty when both
        // addresses pass, and it is rebuilt on every call.
        if (!isDepartureValid) {
            departureAddressErrors += TaxophoneApplication.getInstance().getString(R.string.departure_address);
        }
        if (!isArrivalValid) {
            departureAddressErrors += TaxophoneApplication.getInstance().getString(R.string.arrival_address);
        }
        return isDepartureValid && isArrivalValid;
    }

    public boolean validateArrival() {
        // With the notify setting off, this returns true and leaves arrivalAddressErrors as it
        // was.
        if (!OrderSettings.notifySourceAddressNotRecognized()) {
            return true;
        }
        AddressBeforeCreating departureAddress = orderSelection.getFirstStop();
        boolean isDepartureValid = departureAddress != null && departureAddress.isValid();
        AddressBeforeCreating arrivalAddress = orderSelection.getLastStop();
        // The arrival is checked only when a route is required, and then it needs valid
        // coordinates. The departure always needs them.
        boolean isArrivalValid = !(isRouteRequired()
                && (arrivalAddress == null || !arrivalAddress.isValid()));
        arrivalAddressErrors = "";
        if (!isDepartureValid) {
            arrivalAddressErrors += TaxophoneApplication.getInstance().getString(R.string.departure_address);
        }
        if (!isArrivalValid) {
            arrivalAddressErrors += TaxophoneApplication.getInstance().getString(R.string.arrival_address);
        }
        return isDepartureValid && isArrivalValid;
    }

    public boolean isRouteRequired() {
        return OrderSettings.isDestinationRequired();
    }

    public boolean isUnrecognizedDepartureAllowed() {
        return OrderSettings.allowUnrecognizedRequiredAddresses();
    }

    public boolean isUnrecognizedArrivalAllowed() {
        return OrderSettings.allowUnrecognizedOptionalAddresses();
    }

    public boolean isEmptyAddressAllowed() {
        return OrderSettings.allowEmptyRequiredAddresses();
    }

    public Completable sendOrderEvent(int n, String s) {
        return Completable.fromAction(() -> logOrderEvent(n, s));
    }

    /**
     * The Single emits the raw string read from the contact, while the stored phone to dial is its
     * normalized form.
     */
    public Single<String> readPhoneFromContact(Uri uri) {
        return Single.fromCallable(() -> getPathFromUri(uri))
                .doOnSuccess(s -> storePhoneToDial(s));
    }

    public Single<OrderState> fetchOrderState(String orderId) {
        return OrderStatusFetcher.fetchOrderStatus(orderId);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setAddress(int index, AddressBeforeCreating address) {
        if (orderSelection != null) {
            orderSelection.setStop(index, address);
        }
    }

    /**
     * Expects the store to hold an order with this id, because the current order's client id is
     * read with no null check. The matching client is selected only when the repository knows that
     * id and the lookup returns a client.
     */
    public void setCurrentOrderId(long orderId) {
        orderRepository.setCurrentOrder(orderId);
        ClientRepository clientRepository = ClientRepository.getInstance();
        int tariff = orderRepository.getCurrentOrder().getClientId();
        if (clientRepository.containsClientId(tariff)) {
            ClientInfo client = clientRepository.findClientById(tariff);
            if (client != null) {
                clientRepository.selectClient(client);
            }
        }
    }

    public void setCrew(Crew crew) {
        if (orderSelection != null) {
            orderSelection.setCrewInfo(crew);
        }
    }

    public void setDraftOrder(DraftOrder selection) {
        orderSelection = selection;
    }

    /**
     * The first non-null info after a null is always published: its route goes to the route
     * subject when present, and the info goes to the info subject. Later, the route is published
     * only when it differs by Arrays.equals, and the info only when it is not equals to the
     * previous one. Passing null publishes nothing and resets the state, so the next non-null info
     * counts as the first.
     */
    public void setPreliminaryInfo(OrderPreliminaryInfo info) {
        if (preliminaryInfo == null && info != null) {
            preliminaryInfo = info;
            if (info.getRoute() != null) {
                optionsSubject.onNext(info.getRoute());
            }
            preliminarySubject.onNext(info);
            return;
        }
        // Reaching here with info non-null means preliminaryInfo is non-null too, because the
        // branch above handled a null previous value.
        if (info != null && info.getRoute() != null && !Arrays.equals(preliminaryInfo.getRoute(), info.getRoute())) {
            optionsSubject.onNext(info.getRoute());
        }
        if (preliminaryInfo != null && info != null && !preliminaryInfo.equals(info)) {
            preliminarySubject.onNext(info);
        }
        preliminaryInfo = info;
    }

    public void setPreliminaryRequested(boolean isPreliminaryRequested) {
        this.isPreliminaryRequested = isPreliminaryRequested;
    }

    public boolean applyOrderUpdate(OrderUpdate update) {
        return orderRepository.applyUpdate(update);
    }

    /**
     * Clears the order store and drops the singleton. The next getInstance() builds a new object,
     * which picks up any statics left by cachePendingAddresses or setPendingAddress.
     */
    public void release() {
        clearOrder();
        instance = null;
    }

    public void clearDisposables() {
        disposables.clear();
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public boolean isTipsEnabled() {
        return OrderSettings.isTipsEnabled();
    }

    public boolean isShareEnabled() {
        return OrderSettings.useLinksSharing();
    }

    /**
     * True only when the current order's state key is non-empty and is one of Order's completed
     * states.
     */
    public boolean isOrderFinished() {
        Order order = getOrder();
        if (order == null) {
            return false;
        }
        String status = order.getStateKey();
        return !TextUtils.isEmpty(status) &&
                Order.getCompletedStates().contains(status);
    }

    /**
     * In single-order mode an order can be created only while there is no current order. In
     * simultaneous mode the count of active orders must be below the limit: with a limit of 3 and
     * 2 active, this returns true.
     */
    public boolean canCreateOrder() {
        boolean canTakeOrder = !isCrewOrderMode() && getOrder() == null;
        boolean canTakeCrew = isCrewOrderMode() && getCrewCount() < getMaxCrewCount();
        return canTakeOrder || canTakeCrew;
    }

    /**
     * With no chosen time, this shows the earliest allowed time without storing it. A chosen time
     * is clamped by OrderRouteTracker, and the clamped string is saved back, so later calls see
     * the adjusted value.
     */
    public String getPreOrderTimeText() {
        if (preOrderTime == null) {
            return DateUtils.formatCompact(getMinPreOrderTime());
        }
        preOrderTime = OrderRouteTracker.clampDateString(preOrderTime);
        return preOrderTime;
    }

    public int getSearchTimeoutSeconds() {
        return OrderSettings.getSearchTimeoutSeconds();
    }

    public boolean isWaitingTimeShown() {
        return OrderSettings.isDisplayTimeOnFeedMarker();
    }

    public boolean isCrewMonitoringEnabled() {
        return CrewConfig.isShowAllCrewsOnMainScreen();
    }

    /**
     * Resets the draft for a new order: its created date is now rounded by TimeZoneManager, its
     * first stop becomes an empty address and its id is cleared. Other stops stay as they are.
     */
    public void resetDraftOrder() {
        if (orderSelection != null) {
            Date min = TimeZoneManager.getInstance().roundToFiveMinutes(Calendar.getInstance()).getTime();
            orderSelection.setCreatedDate(min);
            orderSelection.updateFirstStop(new AddressBeforeCreating());
            orderSelection.setId((String) null);
        }
    }

    public boolean canRateOrder() {
        return isOrderFinished() && isDriverRatingEnabled();
    }

    public boolean canAddTips() {
        return isOrderFinished() && isTipsEnabled();
    }

    public boolean canShareOrder() {
        return isCurrentOrderActive() && isShareEnabled();
    }

    public boolean isPreOrderFlag() {
        return isPreOrder;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * The current order's pre-order flag takes priority. The draft's flag is used only when there
     * is no current order, and false is returned when neither exists.
     */
    public boolean isScheduled() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            return order.isPreorderInfo();
        }
        DraftOrder orderSelection = OrderManager.getInstance().getSelection();
        if (orderSelection != null) {
            return orderSelection.isPreorderInfo();
        }
        return false;
    }

    public String getDepartureErrors() {
        return departureAddressErrors;
    }

    public String getArrivalErrors() {
        return arrivalAddressErrors;
    }

    public AddressBeforeCreating getPreOrderSnapshot() {
        return preOrderSnapshot;
    }

    public AddressBeforeCreating getLastOrderSnapshot() {
        return lastOrderSnapshot;
    }

    public boolean isDriverRatingEnabled() {
        return CrewConfig.isShowDriversRating();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isPreliminaryRequested() {
        return isPreliminaryRequested;
    }

    public boolean isSearchActiveFlag() {
        return isSearchActive;
    }

    public boolean isOrderHistoryEnabled() {
        return new OrdersCountProvider().getOrdersCount() > 0;
    }

    public int getMaxCrewCount() {
        return OrderSettings.getSimultaneousOrdersLimit();
    }

    public boolean isCrewOrderMode() {
        return OrderSettings.useSimultaneousOrders();
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public boolean isCardPayment() {
        return isCardPayment;
    }

    public String getCrewName() {
        Order order = getOrder();
        if (order == null) {
            return "";
        }
        Crew crew = order.getCrewInfo();
        if (crew == null) {
            return "";
        }
        return crew.getDriverName();
    }

    public boolean isLastStatusActive() {
        return getOrderStatus() != null && Order.getNewStates().contains(getOrderStatus());
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public GeoPoint[] getRoutePoints() {
        if (preliminaryInfo == null) {
            return null;
        }
        return preliminaryInfo.getRoute();
    }

    public void resetRoutePoints() {
        if (preliminaryInfo != null) {
            preliminaryInfo.setRoute((GeoPoint[]) null);
        }
    }

    public PublishSubject<GeoPoint[]> observeRoutePoints() {
        return optionsSubject;
    }

    public PublishSubject<OrderPreliminaryInfo> getPreliminarySubject() {
        return preliminarySubject;
    }

    public Single<Boolean> requestPreOrderCheck() {
        return Single.fromCallable(() -> checkPreOrder());
    }

    public OrderRequirements getPricingState() {
        return pricingState;
    }

    /**
     * Restores the stored draft along with the selected crew type and crew options. Payment
     * settings are then restored from storage according to the selected client's kind. With no
     * stored draft, nothing changes.
     */
    public void restoreOrder() {
        DraftOrder backOrder = DraftOrderStorage.getInstance().getDraftOrder();
        if (backOrder != null) {
            orderSelection = backOrder;
            ClientInfo client = ClientRepository.getInstance().getSelectedClient();
            SelectionManager.getInstance()
                    .setCurrent(DraftOrderStorage.getInstance().getCrewType());
            CrewRepository.getInstance()
                    .activateCrew(DraftOrderStorage.getInstance().getCrewOptions());
            // Only individual clients get the stored pre-order flag back.
            if (client != null && client.isIndividual()) {
                PriceManager.getInstance().getState()
                        .setPreorder(DraftOrderStorage.getInstance().isPreorder());
            }
            if (client != null && client.isIndividual()) {
                String paymentType = DraftOrderStorage.getInstance().getPaymentType();
                PriceManager.getInstance().getState()
                        .setPaymentType(paymentType);
                String sp_CardId = DraftOrderStorage.getInstance().getCardId();
                // A stored card id is restored only for the card payment type and only when it is
                // non-empty.
                if ("card".equals(paymentType) && !TextUtils.isEmpty(sp_CardId)) {
                    PriceManager.getInstance().getState()
                            .setCardId(sp_CardId);
                }
            } else if (client != null && client.isEntity()) {
                // For entity clients: cash restores only the type, card also restores the card id,
                // and any other stored type returns before anything is set. When cashless payment
                // is required, the stored type is ignored and cashless is forced.
                String paymentType = DraftOrderStorage.getInstance().getPaymentType();
                if (!PriceManager.getInstance().isCashlessRequired()) {
                    switch (paymentType) {
                        case "cash":
                            break;
                        case "card":
                            String sp_CardId = DraftOrderStorage.getInstance().getCardId();
                            PriceManager.getInstance().getState()
                                    .setCardId(sp_CardId);
                            break;
                        default:
                            return;
                    }
                    PriceManager.getInstance().getState()
                            .setPaymentType(paymentType);
                } else {
                    PriceManager.getInstance().getState().
                            setPaymentType("cashless");
                }
            }
        }
    }

    public DraftOrder getSavedDraftOrder() {
        return DraftOrderStorage.getInstance().getDraftOrder();
    }

    /**
     * Saves the draft only while the store holds at least one order; otherwise storage keeps its
     * earlier contents. The crew type, options, pre-order flag, payment type and card id are taken
     * from the current selections.
     */
    public void saveDraftOrder() {
        if (orderRepository.getAllOrders().size() > 0) {
            CrewType type = SelectionManager.getInstance().getSelected();
            DraftOrderStorage.getInstance().setDraftOrder(orderSelection).setCrewType(type)
                    .setCrewOptions(CrewRepository.getInstance().getActiveCrew(type))
                    .setPreorder(PriceManager.getInstance().getState().isPreorder())
                    .setPaymentType(PriceManager.getInstance().getState().getPaymentType())
                    .setCardId(PriceManager.getInstance().getState().getCardId());
        }
    }

    public void clearSavedDraftOrder() {
        DraftOrderStorage.getInstance().clear();
    }

    public void setOrderId(long orderId) {
        OrderIdStorage.addUntrackedOrderId(orderId);
    }

    public void setComment(String tariffId) {
        orderSelection.setId(tariffId);
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        if (orderSelection != null) {
            orderSelection.updateFirstStop(address);
        }
    }

    public void setSearchActive(boolean isSearchActive) {
        this.isSearchActive = isSearchActive;
    }

    /**
     * The auth token is read when sendOrder is called, not at subscription. On subscription the
     * order is created, passed through AddressRepository, stored as current by onOrderSaved, and
     * finally checked for a loaded client list.
     */
    public Single<OrderCreateResponse> sendOrder() {
        String userId = AuthManager.getInstance().getAuthToken();
        return Single.fromCallable(() -> loadOrder(userId))
                .<OrderCreateResponse>flatMap(response -> requestOrder(response))
                .map(response -> onOrderSaved(response))
                .map(response -> ensureDriverReady(response));
    }

    public Single<List<GeoPoint>> loadOrderTrack(long j) {
        return Single.fromCallable(() -> getOrdersById(j));
    }

    /**
     * The new address takes the entrance of the existing first stop, or null if there is none, so
     * replacing the location keeps what the user typed for the entrance.
     */
    public void replaceDepartureAddress(AddressBeforeCreating address) {
        if (orderSelection == null) {
            return;
        }
        AddressBeforeCreating orderAddress = orderSelection.getFirstStop();
        address.setEntrance(orderAddress != null ? orderAddress.getEntrance() : null);
        orderSelection.updateFirstStop(address);
    }

    public void setHasRoute(boolean hasRoute) {
        this.hasRoute = hasRoute;
    }

    public boolean isOrderMarked(String str) {
        return OrderIdStorage.isIAmComing(str);
    }

    /**
     * With no current order, this logs a message and returns a Completable that completes at once
     * with no removal. Otherwise the current order is read when the returned Completable runs.
     */
    public Completable requestDeleteOrder() {
        if (orderRepository.getCurrentOrder() == null) {
            AppLogger.getInstance().logMessage(OrderManager.class,
                    "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }
        return Completable.fromAction(() -> removeOrder());
    }

    public List<GeoPoint> loadRoutePoints(long driverId) throws IOException {
        return localSource.getOrderRoute(driverId);
    }

    public void markOrder(String comment) {
        OrderIdStorage.setIAmComing(comment);
    }

    public void setPreOrderSnapshot(AddressBeforeCreating address) {
        preOrderSnapshot = address;
    }

    public void setCardPayment(boolean isCardPayment) {
        this.isCardPayment = isCardPayment;
    }

    public void refreshCurrentOrder() {
        orderRepository.putOrder(orderRepository.getCurrentOrder());
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void unmarkOrder(String orderId) {
        OrderIdStorage.clearIAmComing(orderId);
    }

    public void setLastOrderSnapshot(AddressBeforeCreating address) {
        lastOrderSnapshot = address;
    }

    public void setPreOrder(boolean isPreOrder) {
        this.isPreOrder = isPreOrder;
    }

    /**
     * Fails with an IOException when there is no auth token. Otherwise, on subscription, it
     * fetches the orders for the completion ids, replaces the store's orders with them and
     * completes without emitting the list.
     */
    public Completable reloadOrders() {
        AppLogger.getInstance().logTaggedMessage(OrderManager.class, "LOADING", "I started");
        if (!AuthManager.getInstance().hasAuthToken()) {
            return Observable.error(new IOException()).ignoreElements();
        }
        // Strips the square brackets from the ids' string form, so a form like [12, 34] is sent as
        // 12, 34. The ids are captured at call time.
        String cachedOrderIds = OrderIdStorage.getCompletionOrderIds().toString().replaceAll("[\\[\\]]", "");

        return Single.fromCallable(() -> loadOrders(cachedOrderIds))
                .map(orderList -> storeOrders(orderList))
                .ignoreElement();
    }

    public void setPhoneToDial(String str) {
        phoneToDial = str;
    }

    /**
     * Like reloadOrders, but as a stream. Each fetched list replaces the store's orders, and the
     * store's full list is emitted.
     */
    public Flowable<List<Order>> observeOrders() {
        if (!AuthManager.getInstance().hasAuthToken()) {
            return Flowable.error(new IOException());
        }
        String cachedOrderIds = OrderIdStorage.getCompletionOrderIds().toString().replaceAll("[\\[\\]]", "");
        return orderListSource.observeOrders(cachedOrderIds)
                .map(orderList -> setAndGetOrders(orderList));
    }

    public void setPreOrderTimeText(String preOrderTime) {
        this.preOrderTime = preOrderTime;
    }

    /**
     * Every polled state goes through createOrder; the stored order then gets its crew photo load
     * and status check, in that order. RxJava 2 does not accept null from map, so a poll that
     * leaves no current order ends the Flowable with an error.
     */
    public Flowable<Order> loadOrderFromServer() {
        return OrderStatusFetcher.pollOrderStatus().map(order -> createOrder(order))
                .doOnNext(order -> loadCrewImage(order))
                .doOnNext(order -> updateOrderStatus(order));
    }

    /**
     * The request is built when this method is called, from the draft and the current selections;
     * only the cost call waits for subscription. Changes made after the call are not included in
     * the request.
     */
    public Single<OrderPreliminaryInfo> requestPreliminaryInfo() {
        PreliminaryOrderRequest preliminaryOrderRequest = new PreliminaryOrderRequest();
        preliminaryOrderRequest.addAddresses(orderSelection.getStops());
        preliminaryOrderRequest.setSourceTimeIsNow(orderSelection.isNewFlag());
        preliminaryOrderRequest.setSourceTime(TimeZoneManager.getInstance().formatOrderDate(orderSelection, true));
        preliminaryOrderRequest.setComment(orderSelection.getSafeId());
        // A crew group of -1 is sent when no crew type is selected.
        int vehicleId = -1;
        CrewType crewType = SelectionManager.getInstance().getSelected();
        if (crewType != null) {
            vehicleId = crewType.getCrewTypeId().intValue();
        }
        preliminaryOrderRequest.setCrewGroup(vehicleId);
        preliminaryOrderRequest.setRequirements(CrewRepository.getInstance().getCrewIds(crewType));
        // The payment type decides two flags: card sets the bank-card flag, and cashless or
        // cashless_n_cash sets the cashless flag. Any other value leaves both false.
        preliminaryOrderRequest
                .setClientUseBankCard("card".equals(PriceManager.getInstance().getState().getPaymentType()));
        preliminaryOrderRequest.setCashless(
                "cashless".equals(PriceManager.getInstance().getState().getPaymentType()) ||
                        "cashless_n_cash".equals(PriceManager.getInstance().getState().getPaymentType()));
        // The promo code field is filled with SessionManager's refresh token as it stands.
        preliminaryOrderRequest.setPromoCode(SessionManager.getInstance().getRefreshToken());
        preliminaryOrderRequest.setNeedRoute(isRouteShown());
        preliminaryOrderRequest.setCrewGroupsIds(SelectionManager.getInstance()
                .getUnfinishedIds());
        preliminaryOrderRequest.setClientUseBonus(PaymentSelection
                .isBonusesSelected());
        ClientInfo client = ClientRepository.getInstance().getSelectedClient();
        // With no selected client, the client id is sent as null.
        preliminaryOrderRequest.setClientId(client != null ? client.getId() : null);
        return Single.fromCallable(() -> calculatePreliminaryCost(preliminaryOrderRequest));
    }

    /**
     * The crew is copied onto the current order only after the availability check emits true.
     */
    public Single<Boolean> sendSelectedCrew() {
        return Single.fromCallable(() -> checkAvailability())
                .doOnSuccess(isAvailable -> applyCrew(isAvailable));
    }

    public String getCrewComment() {
        return orderSelection.getSafeId();
    }

    /**
     * The current order is read when the Completable runs, so it cancels whichever order is
     * current at that moment.
     */
    public Completable requestCancelOrder() {
        return Completable.fromAction(() -> cancelOrder());
    }

    public Completable notifyClientComing() {
        return Completable.fromAction(() -> localSource.notifyDriver(orderRepository.getCurrentOrder()));
    }

    /**
     * The current order is checked at call time. Without one, the Completable fails with an
     * IOException and no update is sent.
     */
    public Completable requestUpdateOrder() {
        if (orderRepository.getCurrentOrder() == null) {
            return Observable.error(new IOException()).ignoreElements();
        }
        return Completable.fromAction(() -> updateOrder());
    }

    public DraftOrder getSelection() {
        return orderSelection;
    }

    public Order getOrder() {
        return orderRepository.getCurrentOrder();
    }

    public void clearOrder() {
        orderRepository.clear();
    }

    public List<Order> getActiveOrders() {
        return orderRepository.getActiveOrders();
    }

    public List<Order> getOrders() {
        return orderRepository.getAllOrders();
    }

    public int getOrdersCount() {
        return orderRepository.getAllOrders().size();
    }

    public int getCrewCount() {
        return orderRepository.getActiveOrders().size();
    }

    public boolean hasSingleOrder() {
        return orderRepository.getAllOrders().size() == 1;
    }

    public boolean hasOrders() {
        return orderRepository.getAllOrders().size() != 0;
    }

    public AddressBeforeCreating getDepartureAddress() {
        if (orderSelection != null) {
            return orderSelection.getFirstStop();
        }
        return null;
    }

    public AddressBeforeCreating getArrivalAddress() {
        if (orderSelection != null) {
            return orderSelection.getLastStop();
        }
        return null;
    }

    public Crew getCrewInfo() {
        if (orderSelection != null) {
            return orderSelection.getCrew();
        }
        return null;
    }

    public boolean hasCrew() {
        return orderSelection != null && orderSelection.getCrew() != null;
    }

    public boolean hasSelectedTariff() {
        return SelectionManager.getInstance().getSelected() != null;
    }

    public boolean isRouteEditable() {
        return OrderSettings.useOrderComment();
    }

    public boolean isTaxiMeterEnabled() {
        return OrderSettings.useFlightNumber();
    }

    public boolean isOrderForFriendAllowed() {
        return !OrderSettings.isOrderFriendDisabled();
    }

    public boolean isEstimateFinal() {
        return OrderSettings.isEstimateFinal();
    }

    public boolean isPaymentReminderEnabled() {
        return OrderSettings.notifyNoCarsFoundInCurrentCrewGroup();
    }

    /**
     * Returns whether the given info refers to the store's current order; it does not filter
     * anything.
     */
    public boolean addFilter(OrderInfo orderInfo) {
        return orderRepository.isCurrentOrder(orderInfo);
    }
}
