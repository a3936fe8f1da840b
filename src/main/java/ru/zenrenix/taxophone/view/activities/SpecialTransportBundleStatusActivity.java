/*
 * Shows the live status of a special-transport order bundle: a map, a bundle info panel, a crew
 * info panel and a bottom action button, all fed from the OrderDataManager singleton. onCreate
 * binds the layout views, builds the map and starts loadBundleOrders. Every order update then
 * attaches or refreshes the panels, and updateCurrentOrder picks the current order, sets the
 * button text and may open the canceled or finished dialog. onResume and onPause toggle map
 * visibility and road-event polling. Push intents arriving through onNewIntent can switch the
 * bundle and reload it, with pendingOrderId carrying the order to select. Leaving through
 * closeAndReturnToMain resets the shared singletons before MainActivity starts.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.Order;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundle;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.location.LocationProvider;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.roadevents.RoadEventManager;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.PhoneDialer;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.view.dialogs.BundleCanceledDialog;
import ru.zenrenix.taxophone.view.dialogs.BundleFinishedDialog;
import ru.zenrenix.taxophone.view.dialogs.CancelBundleWarningDialog;
import ru.zenrenix.taxophone.view.dialogs.CloseBundleErrorDialog;
import ru.zenrenix.taxophone.view.dialogs.NotAvailableDialog;
import ru.zenrenix.taxophone.view.dialogs.RoadEventCreateDialog;
import ru.zenrenix.taxophone.view.dialogs.RoadEventViewDialog;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.cancel.MapMarker;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.map.markers.WorkAddressMapConfigurator;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;

/**
 * Receives callbacks from the dialogs, the map, the map's touch layer and the three panels it
 * hosts, so most of the screen's behavior is driven from here.
 */
public class SpecialTransportBundleStatusActivity extends ExitConfirmActivity implements RoadEventCreateDialog.RoadEventCreateListener,
        NotAvailableDialog.NotAvailableListener, BundleFinishedDialog.BundleFinishedListener,
        CancelBundleWarningDialog.CancelBundleListener, MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener, SpecialTransportBottomView.BottomViewListener,
        SpecialTransportBundleInfoView.BundleInfoListener, SpecialTransportCrewInfoView.CrewInfoListener {

    /**
     * Set in setupMap and nulled in onDestroy, which is why most code that reaches it checks for
     * null first.
     */
    private MapViewBase mapView;
    /**
     * The three panels are created lazily in attachChildViews and dropped in onDestroy.
     */
    private SpecialTransportBundleInfoView bundleInfoView;
    private SpecialTransportCrewInfoView crewInfoView;
    private SpecialTransportBottomView bottomView;

    private TextView ordersCountView;
    private View ordersButton;
    private ViewGroup mainContainer;
    private ViewGroup bottomContainer;
    private ViewGroup stateContainer;
    private ImageView callButton;

    private MapViewTouchableLayer mapTouchableLayer;

    /**
     * Collects every subscription except the road-event poll, so a single clear in onDestroy stops
     * order updates, timers and pending requests.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Kept separately so that a bundle cancel or a push that switches bundles can stop this stream
     * before a new one starts; it is also added to disposables.
     */
    private Disposable ordersDisposable;
    /**
     * Held outside disposables and disposed in onPause; a null value means polling is not running
     * and may be started.
     */
    private Disposable roadEventsDisposable;
    /**
     * Kept so that a new touch-down can cancel the pending reset before the user-interaction flag
     * would be cleared.
     */
    private Disposable userInteractionTimer;

    /**
     * Set when a push switches bundles and consumed by the next order update, which then calls
     * showSelectedOrder instead of attachChildViews.
     */
    private boolean shouldReloadBundle;
    /**
     * Order id taken from a push that is waiting to be selected; 0 means there is none, and
     * showSelectedOrder resets it to 0 once the order is found.
     */
    private long pendingOrderId;
    /**
     * Together with the next flag, ensures each outcome dialog opens at most once per activity
     * instance; both are reset in onDestroy.
     */
    private boolean bundleCanceledDialogShown;
    private boolean bundleFinishedDialogShown;

    /**
     * Exit cleanup used on back press; it resets the order data and the draft order but, unlike
     * closeAndReturnToMain, leaves selection and location state untouched.
     */
    private static void clearBundleState() {
        OrderDataManager orderDataManager = OrderDataManager.getInstance();
        orderDataManager.reset();

        OrderManager orderManager = OrderManager.getInstance();
        orderManager.resetDraftOrder();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SpecialTransportBundleStatusActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The cleanup is assigned before delegating, so it is already in place when the superclass
        // handles the back press.
        onExitAction = SpecialTransportBundleStatusActivity::clearBundleState;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When bundles are unavailable, only the not-available dialog is shown. The layout is
        // never inflated, so every view field stays null, and onResume's helpers must tolerate
        // that.
        if (!isBundlesHistoryAvailable()) {
            onCrewListReset();
            return;
        }

        setMode(MenuActivity.ScreenMode.SELECT_CREW_ACTIVITY);
        initMenu(R.layout.activity_special_transport_status);

        // Views must be bound first, because the following setup steps dereference callButton,
        // mapTouchableLayer and ordersButton.
        providerName();
        updateCallButton();
        setupMap();
        locationPriority();
        setupCallButton();
        loadBundleOrders();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        if (!isBundlesHistoryAvailable()) {
            onCrewListReset();
            return;
        }

        // Only runs once the same availability check as onCreate has passed.
        handlePushIntent();
    }

    @Override
    protected void onDestroy() {
        // Cancels order updates, timers and pending requests; the road-event poll was already
        // disposed in onPause.
        disposables.clear();
        if (mapView != null)
            mapView.releaseMap();

        mapView = null;
        bottomView = null;
        bundleInfoView = null;
        crewInfoView = null;

        bundleCanceledDialogShown = false;
        bundleFinishedDialogShown = false;

        // Drops Glide's in-memory image cache as this screen goes away.
        Glide.get((Context) this).clearMemory();

        super.onDestroy();
    }

    @Override
    public void onMapReady() {

    }

    @Override
    protected void onPause() {
        // Hides the map and stops road-event polling while the screen is not in the foreground.
        usesDeviceProvider();
        disposeRoadEvents();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the orders badge, restarts polling, and shows the map again after a one-second
        // delay.
        gpsUsageMessage();
        subscribeRoadEvents();

        onDeclineRate();
    }

    @Override
    public void onRate() {
        // Ends the bundle and returns to the main screen through the full reset.
        closeAndReturnToMain();
    }

    @Override
    public void onRemindLater() {
        // Opens the main screen without any of the state resets that closeAndReturnToMain
        // performs.
        MainActivity.start(this);
        finish();
    }

    @Override
    public void onPositive() {
        OrderDataManager orderDataManager = OrderDataManager.getInstance();

        // The cancel request's Boolean result passes the filter only when true; a false result
        // ends the chain with no callback. A true result triggers a fresh load of the current
        // bundle's orders. That list goes to onBundleCancelled, and any error opens
        // CloseBundleErrorDialog.
        Disposable subscription = orderDataManager.cancelBundle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter((Predicate<Boolean>) SpecialTransportBundleStatusActivity::handleConnectivityChange)
                .flatMap(isConnected -> SpecialTransportBundleStatusActivity.handleConnectivityChange(orderDataManager, isConnected))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBundleCancelled, this::handleLocationError);

        disposables.add(subscription);
    }

    /**
     * Treats a non-empty list as a failed cancel and shows the error dialog with a placeholder
     * IOException. An empty list marks the current order aborted, refreshes the views, stops the
     * orders stream so no further updates run, and then leaves the screen.
     */
    private void onBundleCancelled(List<Order> bundles) {
        if (!bundles.isEmpty()) {
            handleLocationError(new IOException());
            return;
        }

        OrderDataManager orderDataManager = OrderDataManager.getInstance();
        Order currentOrder = orderDataManager.getCurrentRouteItem();
        if (currentOrder != null)
            currentOrder.setState("aborted");

        updateCurrentOrder();

        ordersDisposable.dispose();
        closeAndReturnToMain();
    }

    /**
     * Refreshes the bundle panel only when time zone info actually arrived and the panel still
     * exists.
     */
    private void onSpecialTransportServiceLoaded(TimeZoneInfo info) throws Exception {
        if (info != null && bundleInfoView != null) {
            bundleInfoView.refreshViews();
        }
    }

    @Override
    public void onMapMoveStarted() {

    }

    @Override
    public void onMapMoveFinished() {

    }

    @Override
    public void onMapZoomChanged() {

    }

    @Override
    public void onBundleInfoClick() {
        // Expands the bundle panel; the panel's onExpandFinished is handed over as the callback
        // for when the animation ends.
        AnimationHelper.animateBundleInfo(
                bundleInfoView,
                bundleInfoView.getInnerViews(),
                (SpecialTransportBundleInfoView.AnimationCallback) bundleInfoView::onExpandFinished
        );
    }

    @Override
    public void onBundleButtonClick() {
        // If any order is still not terminal, cancelling needs confirmation, and the dialog's
        // positive answer arrives in onPositive; otherwise the bundle is simply closed.
        if (!allOrdersFinished()) {
            CancelBundleWarningDialog dialog = new CancelBundleWarningDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "CANCEL_BUNDLE_CONFIRMATION_DIALOG_TAG");
        } else {
            closeAndReturnToMain();
        }
    }

    @Override
    public void onPrivacyChanged(boolean isActive) {
        // Runs the same panel animation as a collapse, passing isActive through and calling
        // onCollapseFinished at the end.
        AnimationHelper.animateBundleInfo(
                bundleInfoView,
                bundleInfoView.getInnerViews(),
                bundleInfoView::onCollapseFinished,
                isActive
        );
    }

    /**
     * Scans the bundle's orders for the selected id. Each order with that id becomes the current
     * route item, its state text is shown in the crew panel and the map is redrawn.
     */
    @Override
    public void onOrderSelected(long orderId) {
        OrderDataManager orderDataManager = OrderDataManager.getInstance();
        List<Order> orders = orderDataManager.getListenerRoutes();

        for (Order currentOrder : orders) {
            if (currentOrder == null)
                continue;

            if (currentOrder.getId() == orderId) {
                orderDataManager.setCurrentRouteItem(currentOrder);
                String routeStateText = Order.getStatusText(currentOrder.getState());
                crewInfoView.setStatusText(routeStateText);

                if (mapView != null) {
                    mapView.refreshViews();
                }
            }
        }
    }

    @Override
    public void onTap(MotionEvent event) {
        // Replays one tap as a DOWN and then an UP on the map container, changing the action of
        // the same event object between the two dispatches.
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(event);

        event.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(event);
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // A long press creates a road event only when the feature is enabled. The touch point is
        // converted from screen to map coordinates for the dialog.
        if (RoadEventManager.getInstance().isRoadEventsEnabled()) {
            GeoPoint geoPoint = mapView.screenToGeo(event.getX(), event.getY());

            RoadEventCreateDialog dialog = new RoadEventCreateDialog();
            dialog.setListener(this);
            dialog.setLocation(geoPoint);
            dialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onDismissed() {
        // Disposes first because subscribeRoadEvents does nothing while a subscription exists, so
        // this restarts the type load and the polling from scratch.
        disposeRoadEvents();
        subscribeRoadEvents();
    }

    @Override
    public void onMapTouch(MotionEvent event) {
        // Forwards the raw event to the map container, then tracks the interaction. DOWN cancels
        // any pending reset and marks the map as touched. UP starts a five-second timer. For
        // example, an UP at second 2 clears the flag at second 7, unless another DOWN arrives
        // before that.
        ViewGroup mapContainer = findViewById(R.id.map_container);
        mapContainer.dispatchTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (userInteractionTimer != null && !userInteractionTimer.isDisposed())
                userInteractionTimer.dispose();

            mapView.setUserInteracted(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            scheduleInteractionTimeout();
        }
    }

    @Override
    public void onMapMarkerClicked(MapMarker marker) {
        // -105 - тип маркера дорожного события
        if (marker != null && marker.getMarkerType().intValue() == -105
                && RoadEventManager.getInstance().isRoadEventsEnabled())
            showRoadEventDialog(marker);
    }

    private void onDeclineRate() {
        // Shows the map one second after resuming; a timer error is only logged.
        Disposable subscription = Completable.timer(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SpecialTransportBundleStatusActivity.this::showMapView, AppLogger.getInstance()::logException);

        disposables.add(subscription);
    }

    private void setupCallButton() {
        // The call button's behavior is decided on each click in onLoggingButtonClick.
        callButton.setOnClickListener(this::onLoggingButtonClick);
    }

    private void sendCallRequest() {
        // The clearAsync request runs on the io thread. Success shows a "request sent" toast, and
        // failure is handled by logError, which falls back to dialing a phone number.
        Disposable subscription = OrderDataManager
                .getInstance()
                .clearAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SpecialTransportBundleStatusActivity.this::showCallRequestSent, SpecialTransportBundleStatusActivity.this::logError);

        disposables.add(subscription);
    }

    private void scheduleCallButtonReset() {
        // Re-enables the call button ten seconds after a call request; added to disposables so it
        // is cancelled if the screen is destroyed.
        Disposable subscription = Completable
                .timer(10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SpecialTransportBundleStatusActivity.this::enableCallButton);

        disposables.add(subscription);
    }

    /**
     * Runs the initial loadOrders request and then switches to the getOrdersUpdates stream,
     * ignoring the loaded value. Each update reaches onOrdersUpdated on the main thread, with
     * onBackpressureLatest keeping only the newest list if the UI falls behind. Only updates
     * arriving while no current route is set go on to load time zone info on io. Errors from that
     * load are logged and swallowed, so the stream keeps running. An error anywhere else is logged
     * and ends the stream.
     */
    private void loadBundleOrders() {
        final OrderDataManager orderDataManager = OrderDataManager.getInstance();

        ordersDisposable = orderDataManager.loadOrders()
            .toFlowable().subscribeOn(Schedulers.io())
            .flatMap(bundles -> SpecialTransportBundleStatusActivity.getOrdersStream(orderDataManager, bundles))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onBackpressureLatest()
            .doOnNext(this::onOrdersUpdated)
            .filter((Predicate<List<Order>>) bundles -> SpecialTransportBundleStatusActivity.isNoActiveBundle(orderDataManager, bundles))
            .subscribeOn(Schedulers.io())
            .observeOn( Schedulers.io())
            .flatMapMaybe(ordersList -> Single.wrap(SpecialTransportBundleStatusActivity.loadSpecialTransportService(ordersList))
                    .toMaybe()
                    .doOnError((Consumer<Throwable>) AppLogger.getInstance()::logException)
                    .onErrorComplete())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onSpecialTransportServiceLoaded, (Consumer<Throwable>) AppLogger.getInstance()::logException);

        // The same disposable is also kept in ordersDisposable for targeted disposal on cancel or
        // bundle switch.
        disposables.add(ordersDisposable);
    }

    private void scheduleInteractionTimeout() {
        // Stored in the field so the next touch-down can cancel it. Each timer is also added to
        // disposables, so repeated touches accumulate entries there.
        userInteractionTimer = Completable.timer(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SpecialTransportBundleStatusActivity.this::resetUserInteraction);

        disposables.add(userInteractionTimer);
    }

    private void subscribeRoadEvents() {
        AuthManager authManager = AuthManager.getInstance();
        // Polling requires both an auth token and the road-events feature. Otherwise nothing is
        // subscribed, and the field stays null so a later call can try again.
        if (!authManager.hasAuthToken())
            return;

        RoadEventManager roadEventManager = RoadEventManager.getInstance();
        if (!roadEventManager.isRoadEventsEnabled())
            return;

        // The null check makes repeated calls harmless. Event types are loaded once, and polling
        // starts only after that load completes, with each poll result going to
        // onRoadEventsLoaded.
        if (roadEventsDisposable == null) {
            roadEventsDisposable = roadEventManager.loadRoadEventTypes()
                    .ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .andThen(roadEventManager.pollRoadEvents())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onRoadEventsLoaded, (Consumer<Throwable>) AppLogger.getInstance()::logException);
        }
    }

    private void disposeRoadEvents() {
        if (roadEventsDisposable != null) {
            roadEventsDisposable.dispose();
            // Nulling the field is what lets subscribeRoadEvents start a new subscription later.
            roadEventsDisposable = null;
        }
    }

    /**
     * When no current item is set, the first order of the current bundle becomes current. With no
     * order at all, the method logs and returns, and an order with an empty state also leaves
     * every view untouched.
     */
    private void updateCurrentOrder() {
        OrderDataManager orderDataManager = OrderDataManager.getInstance();
        Order currentRouteItem = orderDataManager.getCurrentRouteItem();

        if (currentRouteItem == null) {
            OrderBundle currentRoute = orderDataManager.getCurrentRoute();
            List<Order> orders = orderDataManager.getItemsByListener().get(currentRoute);

            if (orders != null && !orders.isEmpty()) {
                currentRouteItem = orders.get(0);
                orderDataManager.setCurrentRouteItem(currentRouteItem);
            }
        }

        if (currentRouteItem == null) {
            AppLogger.getInstance().logMessage(getClass(), "currentOrder == null");
            return;
        }

        String state = currentRouteItem.getState();
        if (TextUtils.isEmpty(state))
            return;

        AppLogger.getInstance().logMessage(getClass(), state);

        bundleInfoView.setCurrentBundle(orderDataManager.getCurrentRoute());
        bundleInfoView.refreshViews();

        String routeStateText = Order.getStatusText(state);
        crewInfoView.setStatusText(routeStateText);
        crewInfoView.refreshViews();

        // The button offers closing only when every order is terminal, and cancelling otherwise.
        if (allOrdersFinished())
            bottomView.setButtonText(R.string.special_transport_close_bundle);
        else
            bottomView.setButtonText(R.string.special_transport_cancel_bundle);

        // The canceled check comes first. An empty order list counts as both all cancelled and all
        // completed, so it opens the canceled dialog, unless a cancel is in progress or that
        // dialog was already shown. Example: orders [cancelled, completed] satisfy neither check,
        // so no dialog opens.
        if (allOrdersCancelled() && !bottomView.isCancelInProgress() && !bundleCanceledDialogShown) {
            showBundleCanceledDialog();
        } else if (allOrdersCompleted() && !bundleFinishedDialogShown) {
            showBundleFinishedDialog();
        }

        if (mapView != null)
            mapView.refreshViews();
    }

    private void showBundleCanceledDialog() {
        // The flag is set before showing, so an order update that arrives while the dialog is open
        // does not stack a second one.
        bundleCanceledDialogShown = true;
        BundleCanceledDialog bundleCanceledDialog = new BundleCanceledDialog();
        bundleCanceledDialog.setListener(this);
        bundleCanceledDialog.show(getSupportFragmentManager(), "BUNDLE_CANCELED_DIALOG_TAG");
    }

    private void showBundleFinishedDialog() {
        // Set up front for the same reason as the canceled dialog, so the finished dialog appears
        // once per activity instance.
        bundleFinishedDialogShown = true;
        BundleFinishedDialog bundleFinishedDialog = new BundleFinishedDialog();
        bundleFinishedDialog.setListener(this);
        bundleFinishedDialog.show(getSupportFragmentManager(), "BUNDLE_FINISHED_DIALOG_TAG");
    }

    /**
     * Creates each panel on first need and inserts it only into a container that still has no
     * child, so repeated updates never insert a panel twice.
     */
    private void attachChildViews() {
        if (bottomView == null) {
            createBottomView();
        }

        if (bottomContainer != null && bottomContainer.getChildAt(0) == null) {
            replaceView(R.id.select_crew_activity_bottom_container, bottomView);
        }

        if (crewInfoView == null) {
            createCrewInfoView();
        }

        if (mainContainer != null && mainContainer.getChildAt(0) == null) {
            replaceView(R.id.select_crew_activity_main_container, crewInfoView);
        }

        if (bundleInfoView == null) {
            createBundleInfoView();
        }

        if (stateContainer != null && stateContainer.getChildAt(0) == null) {
            replaceView(R.id.select_crew_activity_state_container, bundleInfoView);
        }
    }

    /**
     * Used on the first update after a push switched bundles. It reloads the order list into the
     * crew panel and selects either the pushed order or the bundle's first order. If the pushed id
     * is not in the bundle, pendingOrderId stays set and the current item is left as it was.
     */
    private void showSelectedOrder() {
        OrderDataManager orderDataManager = OrderDataManager.getInstance();

        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
        bottomView.refreshViews();

        crewInfoView.setOrders(orderDataManager.getListenerRoutes());
        crewInfoView.refreshOrders();

        List<Order> orders = orderDataManager.getItemsByListener().get(orderDataManager.getCurrentRoute());
        if (orders != null && !orders.isEmpty()) {
            if (pendingOrderId != 0) {
                for (Order order : orders) {
                    if (order == null)
                        continue;

                    if (order.getId() == pendingOrderId) {
                        orderDataManager.setCurrentRouteItem(order);

                        String routeStateText = Order.getStatusText(order.getState());
                        crewInfoView.setStatusText(routeStateText);
                        crewInfoView.selectOrder(pendingOrderId);

                        pendingOrderId = 0;
                        break;
                    }
                }
            } else {
                Order currentOrder = orders.get(0);
                orderDataManager.setCurrentRouteItem(currentOrder);

                String routeStateText = Order.getStatusText(currentOrder.getState());
                crewInfoView.setStatusText(routeStateText);
            }
        }

        bundleInfoView.setCurrentBundle(orderDataManager.getCurrentRoute());
        bundleInfoView.refreshViews();
    }

    private void setupMap() {
        WorkAddressMapConfigurator mapConfigurator = new WorkAddressMapConfigurator();
        // The configurator builds the map with this activity as its listener, and the map replaces
        // whatever is in map_container.
        mapView = mapConfigurator.createMap(this, this);
        replaceView(R.id.map_container, mapView);

        mapTouchableLayer.setListener(this);

        boolean shouldUserInteract = true;
        mapTouchableLayer.setMapUserInteractionEnabled(shouldUserInteract);

        // Long press is enabled from the road-events setting as it stands at setup time; later
        // changes to the setting are not picked up here.
        boolean longPressEnabled = RoadEventManager.getInstance().isRoadEventsEnabled();
        mapTouchableLayer.setLongPressable(longPressEnabled);

        // Coordinate correction is switched on for this map.
        mapView.setShouldUseCoordinatesCorrection(true);
    }

    private void createBundleInfoView() {
        bundleInfoView = new SpecialTransportBundleInfoView(this);
        bundleInfoView.setListener(this);
    }

    private void createCrewInfoView() {
        crewInfoView = new SpecialTransportCrewInfoView(this);
        crewInfoView.setListener(this);
        // Filled with the current bundle's orders right away, so the panel has content before the
        // first update arrives.
        crewInfoView.setOrders(OrderDataManager.getInstance().getListenerRoutes());
        crewInfoView.refreshOrders();
    }

    private void createBottomView() {
        bottomView = new SpecialTransportBottomView(this);
        // The bottom panel starts in ORDER mode with this activity receiving its button clicks.
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
        bottomView.setListener(this);
        bottomView.refreshViews();
    }

    private boolean hasDispatcherPhone() {
        OrderRepository orderRepository = OrderRepository.getInstance();
        // True when the order repository holds a non-empty first phone number.
        return !TextUtils.isEmpty(orderRepository.getFirstPhone());
    }

    private boolean canCallOrderPhone() {
        // A call request needs both the call-driver setting and a crew on the current route item.
        boolean callAllowed = OrderManager.getInstance().isCallDriverEnabled();
        return callAllowed && getCrew() != null;
    }

    private boolean hasOrderPhone() {
        return !TextUtils.isEmpty(getOrderPhone());
    }

    private String getOrderPhone() {
        Crew crew = getCrew();
        // Null when there is no current order or crew, which hasOrderPhone treats as no phone.
        return crew == null ? null : crew.getDriverPhone();
    }

    /**
     * An empty list counts as completed, and null entries are skipped; for example [null,
     * completed] yields true.
     */
    private boolean allOrdersCompleted() {
        OrderDataManager dataManager = OrderDataManager.getInstance();
        List<Order> orders = dataManager.getListenerRoutes();
        if (orders.isEmpty())
            return true;

        for (Order order : orders) {
            if (order == null)
                continue;

            if (!order.isCompleted())
                return false;
        }

        return true;
    }

    /**
     * Same rules as allOrdersCompleted, but checking isCancelled.
     */
    private boolean allOrdersCancelled() {
        OrderDataManager dataManager = OrderDataManager.getInstance();
        List<Order> orders = dataManager.getListenerRoutes();
        if (orders.isEmpty())
            return true;

        for (Order order : orders) {
            if (order == null)
                continue;

            if (!order.isCancelled())
                return false;
        }

        return true;
    }

    /**
     * The order list is ignored; this only starts a time zone info load.
     */
    private static SingleSource<TimeZoneInfo> loadSpecialTransportService(List<Order> currentOrdersList) throws Exception {
        TimeZoneManager timeZoneManager = TimeZoneManager.getInstance();

        return timeZoneManager.loadInfo();
    }

    private Crew getCrew() {
        OrderDataManager orderDataManager = OrderDataManager.getInstance();
        Order order = orderDataManager.getCurrentRouteItem();

        return order == null ? null : order.getCrew();
    }

    /**
     * Same rules as the completed check, using isTerminal; updateCurrentOrder uses it to choose
     * the button text.
     */
    private boolean allOrdersFinished() {
        OrderDataManager dataManager = OrderDataManager.getInstance();
        List<Order> orders = dataManager.getListenerRoutes();
        if (orders.isEmpty())
            return true;

        for (Order order : orders) {
            if (order == null)
                continue;

            if (!order.isTerminal())
                return false;
        }

        return true;
    }

    /**
     * When a call request is allowed it is sent to the server. Otherwise the driver's phone is
     * dialed, or, failing that, the dispatcher's first phone. If no number exists, nothing
     * happens.
     */
    private void onLoggingButtonClick(View view) {
        if (canCallOrderPhone()) {
            sendCallRequest();
        } else {
            if (hasOrderPhone()) {
                String phone = getOrderPhone();
                PhoneDialer.dial(this, phone);
            } else if (hasDispatcherPhone()) {
                String phone = OrderRepository.getInstance().getFirstPhone();
                PhoneDialer.dial(this, phone);
            }
        }

        // After a call request, the button is disabled and tinted for ten seconds to prevent
        // repeat requests.
        if (canCallOrderPhone()) {
            callButton.setEnabled(false);
            callButton.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_phone,
                    R.color.disabled_marker_color));

            scheduleCallButtonReset();
        }
    }

    /**
     * Ignores the initially loaded list and returns the continuous update stream in its place.
     */
    private static Publisher<List<Order>> getOrdersStream(OrderDataManager orderDataManager, List ignored) throws Exception {
        return orderDataManager.getOrdersUpdates();
    }

    /**
     * Identity predicate that lets only a true result continue down the cancel chain.
     */
    private static boolean handleConnectivityChange(Boolean isConnected) throws Exception {
        return isConnected;
    }

    /**
     * Reloads the orders of the bundle whose id is currently stored, on the io thread.
     */
    private static MaybeSource<List<Order>> handleConnectivityChange(OrderDataManager orderDataManager, Boolean isConnected) throws Exception {
        return orderDataManager.getBundleOrders(orderDataManager.getBundleId())
                .toMaybe().subscribeOn(Schedulers.io());
    }

    /**
     * The list is ignored; only updates that arrive while no current route is set pass the filter.
     */
    private static boolean isNoActiveBundle(OrderDataManager orderDataManager, List<Order> ignored) throws Exception {
        return orderDataManager.getCurrentRoute() == null;
    }

    /**
     * Called when the call request fails. It dials the driver's phone or the dispatcher's first
     * phone, whichever is found first, and then logs the error.
     */
    private void logError(Throwable throwable) throws Exception {
        if (!TextUtils.isEmpty(getOrderPhone())) {
            String phone = getOrderPhone();
            PhoneDialer.dial(this, phone);
        } else if (!TextUtils.isEmpty(OrderRepository.getInstance().getFirstPhone())) {
            String phone = OrderRepository.getInstance().getFirstPhone();
            PhoneDialer.dial(this, phone);
        }

        AppLogger.getInstance().logException(throwable);
    }

    private void onRoadEventsLoaded(List<RoadEvent> events) throws Exception {
        // The event list itself is not read here; the method only flags events as used and redraws
        // the map.
        RoadEventManager.getInstance().setRoadEventsUsed(true);

        if (mapView != null)
            mapView.refreshViews();
    }

    private void showRoadEventDialog(MapMarker marker) {
        // A marker id of -1 is ignored.
        if (marker == null || marker.getId() == -1)
            return;

        RoadEventManager roadEventManager = RoadEventManager.getInstance();
        List<RoadEvent> roadEvents = roadEventManager.getRoadEvents();
        if (!roadEvents.isEmpty()) {
            // Opens a view dialog for every stored event whose id equals the marker's id.
            for (RoadEvent roadEvent : roadEvents) {
                if (roadEvent != null && roadEvent.getId() == marker.getId()) {
                    RoadEventViewDialog dialog = new RoadEventViewDialog();
                    dialog.setRoadEvent(roadEvent);
                    dialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                }
            }
        }
    }

    private void onLogoClick(View view) {
        // Opens the orders list and finishes this screen.
        OrdersActivity.start(this);
        finish();
    }

    private void dispatchMapTouch(MotionEvent event) {
        findViewById(R.id.map_container).dispatchTouchEvent(event);
    }

    private void onOrdersUpdated(List<Order> orderBundles) throws Exception {
        if (orderBundles == null)
            return;

        // The bundle-switch flag is consumed exactly once, by the first update after a push
        // changed bundles.
        if (shouldReloadBundle) {
            shouldReloadBundle = false;
            showSelectedOrder();
        } else {
            attachChildViews();
        }

        updateCurrentOrder();
    }

    private void onCrewListReset() {
        // Shown when bundles are unavailable; showSafely takes this activity along with the
        // fragment manager.
        NotAvailableDialog notAvailableDialog = new NotAvailableDialog();
        notAvailableDialog.setListener(this);
        notAvailableDialog.showSafely(getSupportFragmentManager(), "TRANSPORT_NOT_AVAILABLE_DIALOG_TAG", this);
    }

    /**
     * Binds the containers, the orders badge, the call button and the touch layer. This must run
     * before any other setup step uses them.
     */
    private void providerName() {
        mainContainer = findViewById(R.id.select_crew_activity_main_container);
        bottomContainer = findViewById(R.id.select_crew_activity_bottom_container);
        stateContainer = findViewById(R.id.select_crew_activity_state_container);

        ordersCountView = findViewById(R.id.orders_count);
        ordersButton = findViewById(R.id.orders_button);
        callButton = findViewById(R.id.select_crew_activity_call_button);

        mapTouchableLayer = findViewById(R.id.map_touchable_layer);
    }

    /**
     * Sets the orders icon and sends clicks to onLogoClick.
     */
    private void locationPriority() {
        ImageView ordersImageView = findViewById(R.id.orders_img);
        ordersImageView.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_orders));
        ordersButton.setOnClickListener(SpecialTransportBundleStatusActivity.this::onLogoClick);
    }

    private void gpsUsageMessage() {
        // ordersButton is null when onCreate returned early, so the badge update is skipped.
        if (ordersButton == null)
            return;

        // The count adds crews and stored items; for example 2 crews and 1 item show "3" on a
        // visible button, while 0 hides it.
        if (getOrdersCount() > 0) {
            ordersButton.setVisibility(View.VISIBLE);
            ordersCountView.setText(String.valueOf(getOrdersCount()));
        } else {
            ordersButton.setVisibility(View.GONE);
            ordersCountView.setText(null);
        }
    }

    private void handlePushIntent() {
        final PushProvider pushProvider = PushProvider.getInstance();
        OrderDataManager orderDataManager = OrderDataManager.getInstance();

        // Both ids are read before the push data is cleared, so the same push is not handled
        // twice.
        String orderIdString = pushProvider.getOrderId();
        String bundleIdString = pushProvider.getOrderBundleId();

        // Если не пришли необходимые данные из пуша, то и делать с ними
        // ничего не нужно
        if (TextUtils.isEmpty(bundleIdString) || TextUtils.isEmpty(orderIdString)) {
            return;
        }

        // Очищаем данные пуша в синглтоне
        pushProvider.setData((Map) null);
        pushProvider.setMessageType((String) null);

        long orderId = -1;
        long bundleId = -1;
        // The pending id is stored only after both ids parse. A parse failure leaves them at -1,
        // which skips all handling below.
        try {
            orderId = Long.parseLong(orderIdString);
            bundleId = Long.parseLong(bundleIdString);

            this.pendingOrderId = orderId;
        } catch (NumberFormatException ex) {
            AppLogger.getInstance().logException(ex);
        }

        if (orderId != -1 && bundleId != -1) {
            // Если текущий бандл отличается от бандла, полученного из пуша,
            // то необходимо его загрузить
            if (orderDataManager.getBundleId() != bundleId) {
                Map<OrderBundle, List<Order>> bundlesMap = orderDataManager.getItemsByListener();

                // The bundle is searched only among those already known; if the push's bundle is
                // not in the map, nothing changes, though pendingOrderId stays set.
                if (bundlesMap != null && !bundlesMap.isEmpty()) {
                    for (OrderBundle currentOrderBundle : bundlesMap.keySet()) {
                        if (currentOrderBundle != null && currentOrderBundle.getId() == bundleId) {
                            // The old stream is stopped before the new one starts, so updates of
                            // the previous bundle do not reach the views.
                            if (ordersDisposable != null) {
                                ordersDisposable.dispose();
                                ordersDisposable = null;
                            }

                            shouldReloadBundle = true;

                            orderDataManager.setBundleId(currentOrderBundle.getId());
                            orderDataManager.setCurrentBundle(currentOrderBundle);

                            loadBundleOrders();
                            break;
                        }
                    }
                }
            } else { // Если бандл не изменился, то выбираем в списке пришедший в пуше заказ
                Order currentOrder = orderDataManager.getCurrentRouteItem();
                // The pushed order is selected only if it differs from the current one and the
                // crew panel exists.
                if (currentOrder != null && currentOrder.getId() != orderId && crewInfoView != null) {
                    crewInfoView.selectOrder(orderId);
                }
            }
        }
    }

    private int getOrdersCount() {
        OrderManager orderManager = OrderManager.getInstance();
        OrderDataManager orderDataManager = OrderDataManager.getInstance();

        // Sum of the crew count and the order data item count, shown on the orders badge.
        return orderManager.getCrewCount() + orderDataManager.countItems();
    }

    private void updateCallButton() {
        callButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_phone));
        // Visibility is decided once at creation, from whether a driver or dispatcher number
        // exists at that moment.
        callButton.setVisibility(hasDispatcherPhone() || hasOrderPhone() ? View.VISIBLE : View.GONE);
    }

    private void showMapView() throws Exception {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void usesDeviceProvider() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    private void closeAndReturnToMain() {
        // Clears the current item and the order data, then sets the data manager active again. It
        // also empties selection, resets the draft order and clears location time and position,
        // all before the main screen starts.
        OrderDataManager.getInstance().removeCurrentItem();
        OrderDataManager.getInstance().reset();
        SelectionManager.getInstance().clearStore();
        OrderDataManager.getInstance().setActive(true);
        OrderManager.getInstance().resetDraftOrder();
        LocationProvider.getInstance().resetTime();
        LocationProvider.getInstance().setLocation(null);

        MainActivity.start(this);
        finish();
    }

    private void showCallRequestSent() throws Exception {
        Toast.makeText(this, R.string.select_crew_activity_call_request_send, Toast.LENGTH_SHORT).show();
    }

    private void enableCallButton() throws Exception {
        // Undoes the disabled, tinted state set after a call request.
        callButton.setEnabled(true);
        callButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_phone));
    }

    private void resetUserInteraction() throws Exception {
        // Runs five seconds after the last touch-up; it uses mapView without a null check, but the
        // timer is cleared in onDestroy before mapView is nulled.
        mapView.setUserInteracted(false);
    }

    /**
     * Used for cancel failures: it opens the close-bundle error dialog and logs the throwable.
     */
    private void handleLocationError(Throwable throwable) {
        new CloseBundleErrorDialog().show(getSupportFragmentManager(), "CANCEL_BUNDLE_ERROR_DIALOG_TAG");
        AppLogger.getInstance().logException(throwable);
    }
}
