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
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBase;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrderStorage;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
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
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

public class OrderManager {
    private static OrderManager instance = null;
    private static List<AddressBeforeCreating> pendingAddressList;
    private static AddressBeforeCreating pendingAddress;
    private static TimeZoneInfo pendingTariff;
    private DraftOrder orderSelection;
    private OrderStore orderRepository;
    private OrderRequests localSource;
    private PublishSubject<GeoPoint[]> optionsSubject;
    private PublishSubject<OrderPreliminaryInfo> preliminarySubject;
    private int selectedPosition;
    private long timestamp;
    private boolean isPreOrder;
    private boolean isPreliminaryRequested;
    private String orderStatus;
    private OrderRequirements pricingState;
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
    private String orderUrl;
    private CompositeDisposable disposables;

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
            orderSelection.setAddresses(pendingAddressList);
            pendingAddressList = null;
            if (pendingTariff != null) {
                orderSelection.setTimeZone(pendingTariff);
                pendingTariff = null;
            }
        }
        if (pendingAddress != null) {
            orderSelection.setDepartureAddress(pendingAddress);
            pendingAddress = null;
        }
    }

    private double roundTo6Places(double value) {
        int multiplier = (int) Math.pow(10, 6);
        return (double) Math.round(value * multiplier) / multiplier;
    }

    private List setAndGetOrders(List list) throws Exception {
        orderRepository.setOrders(list);
        return orderRepository.getOrders();
    }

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

    private static OrderCreateResponse ensureDriverReady(OrderCreateResponse orderCreateResponse) throws Exception {
        if (orderCreateResponse.isSuccess() && SessionManager.getInstance().isLoggedIn()) {
            if (SessionManager.getInstance().hasClients() && !SessionManager.getInstance().areClientsLoaded()) {
                ClientRepository.getInstance().loadClientsSync();
            }
        }
        return orderCreateResponse;
    }

    private Order createOrder(OrderState orderState) throws Exception {
        if (orderState != null) {
            PriceManager.getInstance().getState()
                    .saveCoordinates(orderState.getLatitude(), orderState.getLongitude(), orderState.getAccuracy());
            Order order = orderRepository.getCurrentOrder();
            String crewEtaFeedback = null;
            String address = null;
            if (order != null && orderRepository.getCurrentOrder().getCrew() != null) {
                crewEtaFeedback = orderRepository.getCurrentOrder().getCrew().getPhoto();
            }
            Crew crew = getInstance().getCrew();
            if (crew != null) {
                address = crew.getCarPhoto();
                crewEtaFeedback = crew.getPhoto();
            }
            Order order2 = new Order(orderState);
            if (order2.getCrew() != null && crew != null && crew.getId() == order2.getCrew().getId()) {
                order2.getCrew().setPhoto(crewEtaFeedback);
                order2.getCrew().setEtaText(orderState.getEtaText());
            }
            if (order2.getCrew() != null && crew != null && crew.getCarId() == order2.getCrew().getCarId()) {
                order2.getCrew().setCarPhoto(address);
            }
            applyTariff(order2);
            resetIncompatibleAddress(getCurrentOrder(), order2);
            copyOrderData(getInstance().getCurrentOrder(), order2);
            orderRepository.putOrder(order2);
        }
        return orderRepository.getCurrentOrder();
    }

    private static OrderPreliminaryInfo calculatePreliminaryCost(PreliminaryOrderRequest preliminaryOrderRequest) throws Exception {
        return PreliminaryCostCalculator.calculatePreliminaryCost(preliminaryOrderRequest);
    }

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

    private void applyTariff(Order order) {
        Order current = getCurrentOrder();
        DraftOrder selection = getDraftOrder();
        TimeZoneInfo tariff = null;
        if (current != null && current.getTimeZone() != null
                && isSameLocation(current.getDepartureAddress(), order.getDepartureAddress())) {
            tariff = current.getTimeZone();
        } else if (selection != null && selection.getTimeZone() != null
                && isSameLocation(selection.getDepartureAddress(), order.getDepartureAddress())) {
            tariff = selection.getTimeZone();
        }
        if (tariff != null) {
            order.setTimeZone(tariff);
        }
    }

    private void copyOrderData(Order source, Order target) {
        OrderRouteTracker.mergeRouteTracks(source, target);
    }

    private boolean isSameLocation(GeoPoint first, GeoPoint second) {
        if (first == null || second == null) {
            return false;
        }
        if (first.hasCoordinates() && second.hasCoordinates()) {
            return roundTo6Places(first.getLatitude()) == roundTo6Places(second.getLatitude()) &&
                    roundTo6Places(first.getLongitude()) == roundTo6Places(second.getLongitude());
        }
        return true;
    }

    private boolean canPreOrder() {
        return localSource.canPreOrder();
    }

    private Date getMinPreOrderTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeZoneManager.getInstance().toServerTime(new Date()));
        calendar.add(13, -60);
        return calendar.getTime();
    }

    private Boolean checkPreOrder() throws Exception {
        return localSource.checkPreOrder();
    }

    private void updateOrder() throws Exception {
        localSource.updateOrder(orderRepository.getCurrentOrder());
    }

    private void cancelOrder() throws Exception {
        localSource.cancelOrder(orderRepository.getCurrentOrder());
    }

    private Boolean checkAvailability() throws Exception {
        return availabilityChecker.sendSelectedCrew();
    }

    private static void doNothing() throws Exception {
    }

    private void removeOrder() throws Exception {
        localSource.deleteOrder(orderRepository.getCurrentOrder());
    }

    private static String getPathFromUri(Uri uri) throws Exception {
        return ContactPhoneReader.getPhoneFromUri(uri);
    }

    private List storeOrders(List orders) throws Exception {
        orderRepository.setOrders(orders);
        return orders;

    }

    private OrderCreateResponse onOrderSaved(OrderCreateResponse orderCreateResponse) throws Exception {
        if (orderCreateResponse.isSuccess() && orderCreateResponse.getOrderId() != null) {
            orderRepository.selectOrder(orderCreateResponse.getOrderId().longValue());
            OrderIdStorage.addCompletionOrderId(orderCreateResponse.getOrderId().longValue());
            SessionManager.getInstance().onOrderCreated();
            PriceManager.getInstance().resetPrices();
            AnalyticsManager.getInstance().trackOrderCreated();
            AnalyticsManager.getInstance().trackOrderOptions();
            AnalyticsManager.getInstance().trackOrderAddresses();
            AnalyticsManager.getInstance().trackOrderPayment();
            if (!AvailableCrewCache.getInstance().isLoaded()) {
                AvailableCrewCache.getInstance().reload();
            }
        }
        return orderCreateResponse;
    }

    public static void cachePendingAddresses() {
        if (OrderManager.getInstance().getDraftOrder() != null) {
            pendingAddressList = OrderManager.getInstance().getDraftOrder().getAddresses();
        }
    }

    private static void logOrderEvent(int n, String s) throws Exception {
        OrderEventSender.send(n, s);
    }

    private void updateOrderStatus(Order order) throws Exception {
        if (order != null) {
            String status = order.getStatus();
            if (status != null && !status.equals(orderStatus)) {
                AnalyticsManager.getInstance().trackOrderStatusChanged();
                ClientInfo client = ClientRepository.getInstance().getSelectedClient();
                if (client != null && order.getClientId() != client.getId()) {
                    ClientRepository.getInstance().resetSelectedClient();
                }
            }
            orderStatus = status;
            AppLogger.getInstance().log(OrderManager.class, "Получены данные по статусу заказа: " + status);
        }
    }

    private void resetIncompatibleAddress(Order a, Order b) {
        if (a == null) {
            return;
        }
        Address addressA = a.getDepartureAddress();
        Address addressB = b.getDepartureAddress();
        if (addressA != null && addressA.hasCoordinates()) {
            if (addressB != null && addressB.hasCoordinates()) {
                if (roundTo6Places(addressA.getLatitude()) != roundTo6Places(addressB.getLatitude()) ||
                        roundTo6Places(addressA.getLongitude()) != roundTo6Places(addressB.getLongitude())) {
                    b.setTimeZone((TimeZoneInfo) null);
                }
            }
        }
    }

    private SingleSource<OrderCreateResponse> requestOrder(OrderCreateResponse orderCreateResponse) throws Exception {
        return AddressRepository.getInstance()
                .saveOrderAddresses(orderSelection.getAddresses(), orderCreateResponse);
    }

    private void loadCrewImage(Order order) throws Exception {
        if (order.getCrew() != null && order.getCrew().getPhoto() == null) {
            io.reactivex.a.b_2 disposable = AvailableCrewCache.getInstance()
                    .loadPhoto(order.getCrew(),
                            Math.round(
                                    TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width)),
                            Math.round(
                                    TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width)))
                    .a(() -> doNothing(), throwable -> logError(throwable));
            disposables.add(disposable);
        }
    }

    private List getOrdersById(long l) throws Exception {
        return localSource.loadGeoPoints(l);
    }

    private void buildOrderUrl(String phoneQuery) throws Exception {
        if (!TextUtils.isEmpty(phoneQuery)) {
            AuthManager authManager = AuthManager.getInstance();
            orderUrl = authManager.buildUrl(authManager.getServerUrl() + authManager.encodeParameter(phoneQuery));
        }
    }

    private List loadOrders(String cachedOrderIds) throws Exception {
        return orderListSource.loadOrders(cachedOrderIds);
    }

    private OrderCreateResponse loadOrder(String userId) throws Exception {
        return localSource.createOrder(userId, orderSelection);
    }

    public boolean canEditOrder() {
        return localSource.canEditOrder();
    }

    public boolean canCancelOrder() {
        return localSource.canCancelOrder();
    }

    public boolean isCrewTypeSelectionEnabled() {
        return OrderSettings.isCrewTypeSelectionEnabled();
    }

    public boolean isCrewOptionsEnabled() {
        return OrderSettings.isCrewOptionsEnabled();
    }

    public boolean isPreOrderEnabled() {
        return OrderSettings.isPreOrderEnabled();
    }

    public boolean isOrderCancelEnabled() {
        return OrderSettings.isOrderCancelEnabled();
    }

    public boolean isOrderEditEnabled() {
        return OrderSettings.isOrderEditEnabled();
    }

    public int getPreOrderMinMinutes() {
        return OrderSettings.getPreOrderMinMinutes();
    }

    public boolean isPreliminaryCostEnabled() {
        return OrderSettings.isPreliminaryCostEnabled();
    }

    public boolean isRouteShown() {
        return OrderSettings.isRouteShown();
    }

    public boolean isCallDriverEnabled() {
        return !OrderSettings.isCallDriverDisabled();
    }

    public boolean isCardPaymentEnabled() {
        return OrderSettings.isCardPaymentEnabled();
    }

    public boolean isBonusPaymentEnabled() {
        return OrderSettings.isBonusPaymentEnabled();
    }

    public boolean isDepartureEntranceEmpty() {
        return this.orderSelection.getDepartureAddress() == null
                || TextUtils.isEmpty(this.orderSelection.getDepartureAddress().getEntrance());
    }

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

    public String getTripDistanceText() {
        return Distances.formatDistance(Distances.convertDistance(orderRepository.getCurrentOrder() != null
                ? orderRepository.getCurrentOrder().getTripDistance() : 0d));
    }

    public boolean isCurrentOrderActive() {
        return orderRepository.getCurrentOrder() != null && !orderRepository.getCurrentOrder().isCompleted();
    }

    public boolean isCurrentOrderCompleted() {
        return orderRepository.getCurrentOrder() != null && orderRepository.getCurrentOrder().isCompleted();
    }

    public void markCurrentOrderViewed() {
        if (orderRepository.getCurrentOrder() == null) {
            return;
        }
        OrderIdStorage.markOrderViewed(orderRepository.getCurrentOrder().getId());
    }

    public void removeCurrentOrderId() {
        if (orderRepository.getCurrentOrder() == null) {
            return;
        }
        OrderIdStorage.removeOrderId(orderRepository.getCurrentOrder().getId());
    }

    // Checks the departure and arrival addresses against the order settings;
    // the names of the invalid ones are collected into departureAddressErrors
    public boolean validateAddresses() {
        boolean emptyAddressAllowed = isEmptyAddressAllowed();
        boolean noCoordinatesAllowed = isAddressWithoutCoordinatesAllowed();
        boolean arrivalNoCoordinatesAllowed = isArrivalWithoutCoordinatesAllowed();
        AddressBeforeCreating selection = orderSelection.getDepartureAddress();
        boolean isFinalCostCalculation = PriceManager.getInstance().isFinalCostCalculation();
        boolean isDepartureValid = emptyAddressAllowed && selection == null
                || emptyAddressAllowed && TextUtils.isEmpty(selection.getAddressText())
                || noCoordinatesAllowed && selection != null && !selection.hasCoordinates()
                && !TextUtils.isEmpty(selection.getAddressText())
                || selection != null && selection.hasCoordinates();
        AddressBeforeCreating arrivalAddress = orderSelection.getArrivalAddress();
        boolean isArrivalValid;
        if (isArrivalAddressRequired()
                ? (!emptyAddressAllowed || arrivalAddress != null)
                && (!emptyAddressAllowed || !TextUtils.isEmpty(arrivalAddress.getAddressText()))
                && (!noCoordinatesAllowed || arrivalAddress == null || arrivalAddress.hasCoordinates()
                || TextUtils.isEmpty(arrivalAddress.getAddressText()))
                && (arrivalAddress == null || !arrivalAddress.hasCoordinates())
                : !arrivalNoCoordinatesAllowed && arrivalAddress != null && !arrivalAddress.hasCoordinates()) {
            isArrivalValid = false;
        } else {
            isArrivalValid = true;
        }
        departureAddressErrors = "";
        if ((arrivalAddress == null || !arrivalAddress.hasCoordinates()
                || TextUtils.isEmpty(arrivalAddress.getAddressText())) && isFinalCostCalculation) {
            isArrivalValid = false;
        }
        if (!isDepartureValid) {
            departureAddressErrors += TaxophoneApplication.getInstance().getString(R.string.departure_address);
        }
        if (!isArrivalValid) {
            departureAddressErrors += TaxophoneApplication.getInstance().getString(R.string.arrival_address);
        }
        return isDepartureValid && isArrivalValid;
    }

    public boolean validateAddressCoordinates() {
        if (!OrderSettings.isCoordinatesCheckEnabled()) {
            return true;
        }
        AddressBeforeCreating departureAddress = orderSelection.getDepartureAddress();
        boolean isDepartureValid = departureAddress != null && departureAddress.hasCoordinates();
        AddressBeforeCreating arrivalAddress = orderSelection.getArrivalAddress();
        boolean isArrivalValid = !(isArrivalAddressRequired()
                && (arrivalAddress == null || !arrivalAddress.hasCoordinates()));
        arrivalAddressErrors = "";
        if (!isDepartureValid) {
            arrivalAddressErrors += TaxophoneApplication.getInstance().getString(R.string.departure_address);
        }
        if (!isArrivalValid) {
            arrivalAddressErrors += TaxophoneApplication.getInstance().getString(R.string.arrival_address);
        }
        return isDepartureValid && isArrivalValid;
    }

    public boolean isArrivalAddressRequired() {
        return OrderSettings.isArrivalAddressRequired();
    }

    public boolean isAddressWithoutCoordinatesAllowed() {
        return OrderSettings.isAddressWithoutCoordinatesAllowed();
    }

    public boolean isArrivalWithoutCoordinatesAllowed() {
        return OrderSettings.isArrivalWithoutCoordinatesAllowed();
    }

    public boolean isEmptyAddressAllowed() {
        return OrderSettings.isEmptyAddressAllowed();
    }

    public Completable sendOrderEvent(int n, String s) {
        return Completable.fromAction(() -> logOrderEvent(n, s));
    }

    public Single<String> readPhoneFromContact(Uri uri) {
        return Single.fromCallable(() -> getPathFromUri(uri))
                .a(s -> buildOrderUrl(s));
    }

    public Single<OrderState> fetchOrderState(String orderId) {
        return OrderStatusFetcher.fetchOrderState(orderId);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setAddress(int index, AddressBeforeCreating address) {
        if (orderSelection != null) {
            orderSelection.setAddress(index, address);
        }
    }

    public void selectOrder(long orderId) {
        orderRepository.selectOrder(orderId);
        ClientRepository clientRepository = ClientRepository.getInstance();
        int tariff = orderRepository.getCurrentOrder().getClientId();
        if (clientRepository.hasClient(tariff)) {
            ClientInfo client = clientRepository.getClient(tariff);
            if (client != null) {
                clientRepository.selectClient(client);
            }
        }
    }

    public void setCrew(Crew crew) {
        if (orderSelection != null) {
            orderSelection.setCrew(crew);
        }
    }

    public void setDraftOrder(DraftOrder selection) {
        orderSelection = selection;
    }

    public void setPreliminaryInfo(OrderPreliminaryInfo info) {
        if (preliminaryInfo == null && info != null) {
            preliminaryInfo = info;
            optionsSubject.onNext(info.getPoints());
            preliminarySubject.onNext(info);
            return;
        }
        if (info != null && !Arrays.equals(preliminaryInfo.getPoints(), info.getPoints())) {
            optionsSubject.onNext(info.getPoints());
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

    public void release() {
        clearOrders();
        instance = null;
    }

    public void clearDisposables() {
        disposables.clear();
    }

    public String getOrderUrl() {
        return orderUrl;
    }

    public boolean isTipsEnabled() {
        return OrderSettings.isTipsEnabled();
    }

    public boolean isOrderSharingEnabled() {
        return OrderSettings.isOrderSharingEnabled();
    }

    public boolean isCurrentOrderFinished() {
        Order order = getCurrentOrder();
        if (order == null) {
            return false;
        }
        String status = order.getStatus();
        return !TextUtils.isEmpty(status) &&
                Order.getCompletedStates().contains(status);
    }

    public boolean canCreateOrder() {
        boolean canTakeOrder = !isMultipleOrdersAllowed() && getCurrentOrder() == null;
        boolean canTakeCrew = isMultipleOrdersAllowed() && getActiveOrdersCount() < getMaxActiveOrders();
        return canTakeOrder || canTakeCrew;
    }

    public String getPreOrderTime() {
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
        return OrderSettings.isWaitingTimeShown();
    }

    public boolean isCrewOnMapShown() {
        return OrderSettings.isCrewOnMapShown();
    }

    public void resetDraftOrder() {
        if (orderSelection != null) {
            Date min = MenuSelectPreOrderView.PreOrderDates.getMinDate().getTime();
            orderSelection.setDate(min);
            orderSelection.setDepartureAddress(new AddressBeforeCreating());
            orderSelection.setTariffId((String) null);
        }
    }

    public boolean canRateOrder() {
        return localSource.canRateOrder();
    }

    public boolean canAddTips() {
        return localSource.canAddTips();
    }

    public boolean canShareOrder() {
        return localSource.canShareOrder();
    }

    public boolean isPreOrder() {
        return isPreOrder;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isScheduled() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            return order.isScheduled();
        }
        DraftOrder orderSelection = OrderManager.getInstance().getDraftOrder();
        if (orderSelection != null) {
            return orderSelection.isScheduled();
        }
        return false;
    }

    public String getDepartureAddressErrors() {
        return departureAddressErrors;
    }

    public String getArrivalAddressErrors() {
        return arrivalAddressErrors;
    }

    public AddressBeforeCreating getPreOrderSnapshot() {
        return preOrderSnapshot;
    }

    public AddressBeforeCreating getLastOrderSnapshot() {
        return lastOrderSnapshot;
    }

    public boolean isDriverRatingEnabled() {
        return OrderSettings.isDriverRatingEnabled();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isPreliminaryRequested() {
        return isPreliminaryRequested;
    }

    public boolean isSearchActive() {
        return isSearchActive;
    }

    public boolean isOrderHistoryEnabled() {
        return OrderSettings.isOrderHistoryEnabled();
    }

    public int getMaxActiveOrders() {
        return OrderSettings.getMaxActiveOrders();
    }

    public boolean isMultipleOrdersAllowed() {
        return OrderSettings.isMultipleOrdersAllowed();
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public boolean isCardPayment() {
        return isCardPayment;
    }

    public String getCrewName() {
        Order order = getCurrentOrder();
        if (order == null) {
            return "";
        }
        Crew crew = order.getCrew();
        if (crew == null) {
            return "";
        }
        return crew.getName();
    }

    public boolean isLastStatusActive() {
        return getOrderStatus() != null && Order.getNewStates().contains(getOrderStatus());
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public GeoPoint[] getGeoPoints() {
        if (preliminaryInfo == null) {
            return null;
        }
        return preliminaryInfo.getPoints();
    }

    public void clearGeoPoints() {
        if (preliminaryInfo != null) {
            preliminaryInfo.setPoints((GeoPoint[]) null);
        }
    }

    public PublishSubject<GeoPoint[]> getGeoPointsSubject() {
        return optionsSubject;
    }

    public PublishSubject<OrderPreliminaryInfo> getPreliminaryInfoSubject() {
        return preliminarySubject;
    }

    public Single<Boolean> requestPreOrderCheck() {
        return Single.fromCallable(() -> checkPreOrder());
    }

    public OrderRequirements getOrderRequirements() {
        return pricingState;
    }

    public void restoreDraftOrder() {
        DraftOrder backOrder = DraftOrderStorage.getInstance().getDraftOrder();
        if (backOrder != null) {
            orderSelection = backOrder;
            ClientInfo client = ClientRepository.getInstance().getSelectedClient();
            CrewTypeRepository.getInstance()
                    .restoreSelectedCrewType(DraftOrderStorage.getInstance().getCrewType());
            CrewRepository.getInstance()
                    .restoreSelection(DraftOrderStorage.getInstance().getCrewOptions());
            if (client != null && client.isPersonalAccount()) {
                PriceManager.getInstance().getState()
                        .setPreorder(DraftOrderStorage.getInstance().isPreorder());
            }
            if (client != null && client.isPersonalAccount()) {
                String paymentType = DraftOrderStorage.getInstance().getPaymentType();
                PriceManager.getInstance().getState()
                        .setPaymentType(paymentType);
                String sp_CardId = DraftOrderStorage.getInstance().getCardId();
                if ("card".equals(paymentType) && !TextUtils.isEmpty(sp_CardId)) {
                    PriceManager.getInstance().getState()
                            .setCardId(sp_CardId);
                }
            } else if (client != null && client.isCorporateAccount()) {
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

    public void saveDraftOrder() {
        if (orderRepository.getOrders().size() > 0) {
            CrewType type = CrewTypeRepository.getInstance().getSelectedCrewType();
            DraftOrderStorage.getInstance().setDraftOrder(orderSelection).setCrewType(type)
                    .setCrewOptions(CrewRepository.getInstance().getSelectedOptions(type))
                    .setPreorder(PriceManager.getInstance().getState().isPreorder())
                    .setPaymentType(PriceManager.getInstance().getState().getPaymentType())
                    .setCardId(PriceManager.getInstance().getState().getCardId());
        }
    }

    public void clearSavedDraftOrder() {
        DraftOrderStorage.getInstance().clear();
    }

    public void removeOrderId(long orderId) {
        OrderIdStorage.removeOrderId(orderId);
    }

    public void setTariffId(String tariffId) {
        orderSelection.setTariffId(tariffId);
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        if (orderSelection != null) {
            orderSelection.setDepartureAddress(address);
        }
    }

    public void setSearchActive(boolean isSearchActive) {
        this.isSearchActive = isSearchActive;
    }

    public Single<OrderCreateResponse> sendOrder() {
        String userId = AuthManager.getInstance().getUserId();
        return Single.fromCallable(() -> loadOrder(userId))
                .<OrderCreateResponse>a(response -> requestOrder(response))
                .b(response -> onOrderSaved(response))
                .b(response -> ensureDriverReady(response));
    }

    public Single<List<GeoPoint>> requestGeoPoints(long j) {
        return Single.fromCallable(() -> getOrdersById(j));
    }

    public void replaceDepartureAddress(AddressBeforeCreating address) {
        if (orderSelection == null) {
            return;
        }
        AddressBeforeCreating orderAddress = orderSelection.getDepartureAddress();
        address.setEntrance(orderAddress != null ? orderAddress.getEntrance() : null);
        orderSelection.setDepartureAddress(address);
    }

    public void setHasRoute(boolean hasRoute) {
        this.hasRoute = hasRoute;
    }

    public boolean containsStoredKey(String str) {
        return OrderIdStorage.containsKey(str);
    }

    public Completable requestDeleteOrder() {
        if (orderRepository.getCurrentOrder() == null) {
            AppLogger.getInstance().log(OrderManager.class,
                    "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }
        return Completable.fromAction(() -> removeOrder());
    }

    public List<GeoPoint> loadGeoPoints(long driverId) throws IOException {
        return localSource.loadGeoPoints(driverId);
    }

    public void addStoredKey(String comment) {
        OrderIdStorage.addKey(comment);
    }

    public void setPreOrderSnapshot(AddressBeforeCreating address) {
        preOrderSnapshot = address;
    }

    public void setCardPayment(boolean isCardPayment) {
        this.isCardPayment = isCardPayment;
    }

    public void refreshCurrentOrder() {
        orderRepository.refreshOrder(orderRepository.getCurrentOrder());
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void removeStoredKey(String orderId) {
        OrderIdStorage.removeKey(orderId);
    }

    public void setLastOrderSnapshot(AddressBeforeCreating address) {
        lastOrderSnapshot = address;
    }

    public void setPreOrder(boolean isPreOrder) {
        this.isPreOrder = isPreOrder;
    }

    public Completable reloadOrders() {
        AppLogger.getInstance().logWithTag(OrderManager.class, "LOADING", "I started");
        if (!AuthManager.getInstance().isAuthorized()) {
            return Observable.error(new IOException()).ignoreElements();
        }
        String cachedOrderIds = OrderIdStorage.getOrderIds().toString().replaceAll("[\\[\\]]", "");

        return Single.fromCallable(() -> loadOrders(cachedOrderIds))
                .b(orderList -> storeOrders(orderList))
                .s_();
    }

    public void setOrderUrl(String str) {
        orderUrl = str;
    }

    public Flowable<List<Order>> observeOrders() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return Flowable.error(new IOException());
        }
        String cachedOrderIds = OrderIdStorage.getOrderIds().toString().replaceAll("[\\[\\]]", "");
        return orderListSource.observeOrders(cachedOrderIds)
                .d(orderList -> setAndGetOrders(orderList));
    }

    public void setPreOrderTime(String preOrderTime) {
        this.preOrderTime = preOrderTime;
    }

    public Flowable<Order> observeOrderState() {
        return OrderStatusFetcher.observeOrderState().d(order -> createOrder(order))
                .b(order -> loadCrewImage(order))
                .b(order -> updateOrderStatus(order));
    }

    public Single<OrderPreliminaryInfo> requestPreliminaryCost() {
        PreliminaryOrderRequest preliminaryOrderRequest = new PreliminaryOrderRequest();
        preliminaryOrderRequest.setStops(orderSelection.getAddresses());
        preliminaryOrderRequest.setNewOrder(orderSelection.getNewOrder());
        preliminaryOrderRequest.setDate(orderSelection.getDate());
        preliminaryOrderRequest.setSafeId(orderSelection.getSafeId());
        int vehicleId = -1;
        CrewType crewType = CrewTypeRepository.getInstance().getSelectedCrewType();
        if (crewType != null) {
            vehicleId = crewType.getId().intValue();
        }
        preliminaryOrderRequest.setVehicleId(vehicleId);
        preliminaryOrderRequest.setCrewIds(CrewRepository.getInstance().getSelectedOptionIds(crewType));
        preliminaryOrderRequest
                .setCardId(PriceManager.getInstance().getState().getCardId());
        preliminaryOrderRequest.setPaymentAllowed(
                PriceManager.getInstance().getState().isCashAllowed() ||
                        PriceManager.getInstance().getState().isCardAllowed());
        preliminaryOrderRequest.setRefreshToken(SessionManager.getInstance().getRefreshToken());
        preliminaryOrderRequest.setPreOrder(canPreOrder());
        preliminaryOrderRequest.setUnfinishedIds(CrewTypeRepository.getInstance()
                .getUnfinishedIds());
        preliminaryOrderRequest.setPaymentMethod(PriceManager.getInstance()
                .getState().getPaymentMethod());
        ClientInfo client = ClientRepository.getInstance().getSelectedClient();
        preliminaryOrderRequest.setClientId(client != null ? client.getId() : null);
        return Single.fromCallable(() -> calculatePreliminaryCost(preliminaryOrderRequest));
    }

    public Single<Boolean> sendSelectedCrew() {
        return Single.fromCallable(() -> checkAvailability())
                .a(isAvailable -> applyCrew(isAvailable));
    }

    public String getSafeId() {
        return orderSelection.getSafeId();
    }

    public Completable requestCancelOrder() {
        return Completable.fromAction(() -> cancelOrder());
    }

    public Completable requestUpdateOrder() {
        if (orderRepository.getCurrentOrder() == null) {
            return Observable.error(new IOException()).ignoreElements();
        }
        return Completable.fromAction(() -> updateOrder());
    }

    public DraftOrder getDraftOrder() {
        return orderSelection;
    }

    public Order getCurrentOrder() {
        return orderRepository.getCurrentOrder();
    }

    public void clearOrders() {
        orderRepository.clear();
    }

    public List<Order> getOrders() {
        return orderRepository.getOrders();
    }

    public int getOrdersCount() {
        return orderRepository.getOrders().size();
    }

    public int getActiveOrdersCount() {
        return orderRepository.getActiveOrders().size();
    }

    public boolean hasSingleOrder() {
        return orderRepository.getOrders().size() == 1;
    }

    public boolean hasOrders() {
        return orderRepository.getOrders().size() != 0;
    }

    public AddressBeforeCreating getDepartureAddress() {
        if (orderSelection != null) {
            return orderSelection.getDepartureAddress();
        }
        return null;
    }

    public AddressBeforeCreating getArrivalAddress() {
        if (orderSelection != null) {
            return orderSelection.getArrivalAddress();
        }
        return null;
    }

    public Crew getCrew() {
        if (orderSelection != null) {
            return orderSelection.getCrew();
        }
        return null;
    }

    public boolean hasCrew() {
        return orderSelection != null && orderSelection.getCrew() != null;
    }

    public boolean isCommentEnabled() {
        return OrderSettings.isCommentEnabled();
    }
}
