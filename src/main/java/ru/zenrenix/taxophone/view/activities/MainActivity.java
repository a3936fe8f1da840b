/*
 * Runs the main booking screen: a full-screen map with a centre pin, a bottom address menu, a row
 * of pre-screen buttons and a draggable switch button that moves between them. The screen is in
 * one of three ScreenMode values held in screenMode. Dragging the switch button or pressing back
 * moves between MENU_VIEW and PRE_SCREEN_VIEW, and onMenuReset enters MAP_VIEW, which
 * returnFromMapView leaves again. onCreate binds the views and opens RxJava subscriptions whose
 * results arrive on the main thread; the subscriptions that route to other screens start
 * AuthActivity, OrdersActivity, DiscountsActivity and others depending on auth, cache and order
 * state. Touches on the map layer drive pin, menu and control animations through Handler delays of
 * 1250 ms, which later touches, onPause and drag callbacks cancel or consume. Most disposables go
 * into one CompositeDisposable that onDestroy clears; the crew and road-event subscriptions are
 * kept in their own fields so they can be disposed and restarted.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wallet.PaymentData;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Single;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.auth.core.AuthException;
import ru.zenrenix.taxophone.provider.guide2.CacheManager;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.crews_display.CrewsDisplayManager;
import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.location.LocationProvider;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.address3.DriverSession;
import ru.zenrenix.taxophone.provider.cache.OrderCacheManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.roadevents.RoadEventManager;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundle;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundleIdResponse;
import ru.zenrenix.taxophone.provider.validation.StatusHolder;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.provider.tile.TileCache;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.GeoUtils;
import ru.zenrenix.taxophone.util.PhoneDialer;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.animation.PropertyAnimator;
import ru.zenrenix.taxophone.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.LocationActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.dialogs.ChangeVtmDialog;
import ru.zenrenix.taxophone.view.dialogs.DataLossDialog;
import ru.zenrenix.taxophone.view.dialogs.DeprecatedVersionDialog;
import ru.zenrenix.taxophone.view.dialogs.EmailInformingDialog;
import ru.zenrenix.taxophone.view.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.view.dialogs.RoadEventCreateDialog;
import ru.zenrenix.taxophone.view.dialogs.RoadEventViewDialog;
import ru.zenrenix.taxophone.view.view.DraggableImageButton;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.PreScreenButtonsView;
import ru.zenrenix.taxophone.view.view.cancel.AddressSelectionState;
import ru.zenrenix.taxophone.view.view.cancel.CrewsScreenMode;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.cancel.MapMarker;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;
import ru.zenrenix.taxophone.view.view.cancel.OrderSelection;
import ru.zenrenix.taxophone.view.view.main_menu.MainActivityMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.OsmMapView;
import ru.zenrenix.taxophone.view.view.map.markers.DepartureMode;

/**
 * The menu view, pre-screen buttons, switch button, map, touch layer and dialogs all report their
 * events to this activity through these interfaces, so each callback below reads and changes the
 * shared screen fields rather than its own state.
 */
public class MainActivity extends PaymentActivity implements
        NetworkErrorDialog.NetworkErrorListener,
        RoadEventCreateDialog.RoadEventCreateListener,
        DataLossDialog.DataLossListener,
        DeprecatedVersionDialog.Listener,
        EmailInformingDialog.Listener,
        DraggableImageButton.DragListener,
        PreScreenButtonsView.AddressSelectionListener,
        MainActivityMenuView.MainActivityMenuListener,
        MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener
{
    private Button finishGeocodingButton;
    /**
     * Posts resetMenuRunnable, which reopens the collapsed menu; every post is preceded by
     * removeCallbacks, so at most one reopen is pending at a time.
     */
    private Handler callbackHandler;
    private Runnable resetMenuRunnable;
    /**
     * Becomes true at the end of routeInitialScreen; until then routeAfterOrderCheck cannot tell
     * whether orders exist, so it defers the discounts screen instead of opening it.
     */
    private boolean ordersChecked;
    /**
     * Set by routeAfterOrderCheck when the discounts screen is due before orders were checked;
     * routeInitialScreen opens that screen later only if no orders or bundles exist.
     */
    private boolean pendingDiscountsScreen;
    private ScreenMode screenMode;
    /**
     * Holds the mode that was active when onMenuReset switched to MAP_VIEW; returnFromMapView
     * restores it and sets this back to null.
     */
    private ScreenMode previousScreenMode;
    /**
     * Marks that the current drag already did its one-time layout setup in onSlide; onDragEnded
     * clears it so the next drag repeats the setup.
     */
    private boolean transitioningToPreScreenOnce;
    /**
     * Set in onPause, and in onResume when a departure exists, so that the next delayed
     * refreshPinForDeparture raises the pin address once; that method clears it again.
     */
    private boolean needPinRefresh;
    private boolean activityResumed;
    /**
     * Records that a touch hid the controls; showControls on release or cancel runs when this is
     * set even if map selection is off, and the flag is then cleared.
     */
    private boolean pendingMapRestore;
    /**
     * Kept apart from the composite so onDismissed and onPause can dispose and null it; a null
     * value is what lets subscribeRoadEvents subscribe again.
     */
    private io.reactivex.disposables.Disposable roadEventsSubscription;
    /**
     * Null means no crew stream is open; subscribeAvailableCrews subscribes only while this is
     * null, and disposeCrewsSubscriptions nulls it so a later call starts a fresh stream.
     */
    private io.reactivex.disposables.Disposable crewsLoadSubscription;
    private io.reactivex.disposables.Disposable secondaryCrewsSubscription;
    /**
     * Holds the delayed pin lowering posted on touch release or cancel in pre-screen mode; the
     * next touch release or cancel and onPause remove it before it runs.
     */
    private Handler pressHandler;
    private Runnable pressRunnable;
    /**
     * Used only with an OsmMapView: a touch-down cancels the runnable, and a touch-up posts a new
     * one that clears the map's user-interaction flag after one second.
     */
    private Handler interactionHandler;
    private Runnable interactionRunnable;
    /**
     * Disposed by applyBottomPadding after the first emitted height, so this stream delivers at
     * most one value.
     */
    private io.reactivex.disposables.Disposable heightSubscription;
    /**
     * Set by onAddressTextChanged when a non-departure field is cleared; onAddressSelected
     * consumes it and switches back to departure selection.
     */
    private boolean pendingDestinationReset;
    /**
     * True while showPreScreenCrews animates; handleBackPress ignores back presses until
     * finishTransitionToPreScreen clears it.
     */
    private boolean transitioningToPreScreen;
    private ConstraintLayout mainLayout;
    private MapViewBase mapView;
    private MapViewTouchableLayer touchableLayer;
    private MainActivityMenuView menuView;
    private PreScreenButtonsView preScreenButtons;
    private FrameLayout mapContainer;
    private View ordersButton;
    private TextView ordersCountText;
    private ImageButton currentLocationButton;
    private DraggableImageButton mainScreenSwitchButton;
    private PinView pinView;
    /**
     * Every disposable added here is cancelled by clear in onDestroy, which stops pending timers
     * from touching views after the activity is gone.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * True while the menu is hidden for map interaction or while the pre-screen is shown;
     * onMapInteractionStart hides the menu only if this is false, and onMapTouch posts the reopen
     * only if it is true.
     */
    private boolean menuCollapsed = false;

    /**
     * Waits one second on the io scheduler, then shows the map on the main thread; onPause hides
     * the map, and onResume, onLocationChanged and onLocationReceived call this to bring it back.
     */
    private void showMapAfterDelay() {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> showMap(), AppLogger.getInstance()::logException);
        disposables.add(disposable);
    }

    /**
     * The ready flag is ignored; the cached crew Single is turned into a Maybe so it fits the
     * chain of Maybe flatMaps in onLayoutRefreshed.
     */
    private static MaybeSource<List<Crew>> loadAvailableCrews(Boolean ready) throws Exception {
        return AvailableCrewCache.getInstance().getCrewsSingle().toMaybe();
    }

    /**
     * The bundles map passed in is not read; orders are loaded for the bundle id already stored in
     * the manager.
     */
    private static io.reactivex.SingleSource loadBundleOrders(OrderDataManager orderDataManager, Map bundles) throws Exception {
        return orderDataManager.loadBundleOrders(orderDataManager.getBundleId()).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * The route response is not read; this step of onSpecialTransportCheck loads listeners from
     * the manager alone.
     */
    private static io.reactivex.SingleSource loadBundles(OrderDataManager orderDataManager, OrderBundleIdResponse response) throws Exception {
        return orderDataManager.loadListeners().subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Wraps an animation callback so that, once it runs, the map bottom padding is matched to the
     * new menu height.
     */
    private PropertyAnimator.EndListener wrapEndListener(PropertyAnimator.EndListener callback) {
        return () -> finishAnimationAndPad(callback);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * A height of zero or less is not applied, but the subscription is disposed in either case, so
     * only the first measurement is ever used.
     */
    private void applyBottomPadding(Integer padding) throws Exception {
        if (mapView != null && padding.intValue() > 0) {
            mapView.setBottomPadding(padding);
        }
        heightSubscription.dispose();
    }

    private void onDeepLinkApplied(String result) throws Exception {
        if (menuView != null) {
            menuView.refreshViews();
        }
    }

    /**
     * Only an exact message match resets the menu to nothing selected; any other error falls
     * through to the generic toast. Both paths enable confirm again.
     */
    private void handleSpecialTransportError(Throwable throwable) throws Exception {
        if (throwable.getMessage() != null && throwable.getMessage().equals("special transport unavailable")) {
            menuView.resetToNothingSelected();
            menuView.setConfirmEnabled(true);
        } else {
            showCreateOrderError();
        }
    }

    /**
     * The keys must match those written in buildSettingsMap; a missing key reads as null and is
     * passed on unchanged.
     */
    private void handleLoadedSettings(HashMap map) throws Exception {
        applyCustomizationCheck((ConfigData) map.get("customization"),
                (ServerData) map.get("taxiCompanyTimestamped"),
                (Boolean) map.get("serverTimeCheckSucceed"));
    }

    private void onAvailableCrewsLoaded(List crews) throws Exception {
        refreshPinPosition();
    }

    private void onTimeZoneChanged(TimeZoneInfo timeZone) throws Exception {
        if (menuView != null) {
            menuView.refreshTabsAndTopBar();
        }
    }

    /**
     * A null company is ignored. Otherwise the drawer and screen state are rebuilt and the tile
     * URLs updated, and the route-shown flag picks pre-screen mode, with the switch button at its
     * top limit, or menu mode, with the switch hidden and not clickable.
     */
    private void onCompanyChanged(Company company) {
        if (company != null) {
            refreshScreenState();
            TileCache.updateCustomUrls();
            if (OrderManager.getInstance().isRouteShown()) {
                screenMode = ScreenMode.PRE_SCREEN_VIEW;
                if (mainScreenSwitchButton != null) {
                    mainScreenSwitchButton.setVisibility(View.VISIBLE);
                    // The bound and the position are set to the same value, so the button starts
                    // at its top limit and cannot be dragged above it.
                    float topBound = ViewAnimations.getButtonTopLimit();
                    mainScreenSwitchButton.setTopBoundY(topBound);
                    mainScreenSwitchButton.setY(topBound);
                    mainScreenSwitchButton.requestLayout();
                    mainScreenSwitchButton.setClickable(true);
                }
            } else {
                screenMode = ScreenMode.MENU_VIEW;
                if (mainScreenSwitchButton != null) {
                    mainScreenSwitchButton.setVisibility(View.GONE);
                    mainScreenSwitchButton.setClickable(false);
                }
            }
            if (menuView != null) {
                // Asks the menu to measure itself again, so the height stream reports the size for
                // the new company.
                menuView.setNeedToMeasureView(true);
                menuView.refreshViews();
            }
            if (currentLocationButton != null) {
                ViewAnimations.setVisibleAnimated(currentLocationButton, true, null);
            }
        }
    }

    /**
     * Traces: server time confirmed, both objects valid and status Ok shows the deprecated-version
     * dialog only if this app version is unsupported. Server time confirmed but either object
     * invalid returns quietly, and a later emission is checked again. Server time false or null,
     * or a status other than Ok, shows the network error dialog.
     */
    private void applyCustomizationCheck(ConfigData customization, ServerData taxiCompany, Boolean serverTimeOk) {
        boolean isValidCustomization = StatusHolder.isValid(customization);
        boolean isValidTaxiCompany = StatusHolder.isValid(taxiCompany);
        if (serverTimeOk != null && serverTimeOk) {
            if (!isValidCustomization || !isValidTaxiCompany) {
                return;
            }
            if (customization.getWorkStatus() == ConfigData.WorkStatus.Ok) {
                if (!AppDataProvider.isVersionSupported(this)) {
                    showDeprecatedVersionDialog((DeprecatedVersionDialog.Listener) this);
                }
                return;
            }
        }
        showNetworkErrorDialog((NetworkErrorDialog.NetworkErrorListener) this);
    }

    /**
     * Takes only the first branch that matches, in priority order; each branch that leaves this
     * screen pauses the map first. The connected flag is not read.
     */
    private void routeAfterOrderCheck(OrderManager orderManager, Boolean connected) throws Exception {
        updateOrdersButton();
        AuthManager authManager = AuthManager.getInstance();
        if (!authManager.shouldRegister() && !authManager.isReregistrationRequired() && !authManager.shouldConfirm()) {
            // An authorized user whose code has changed sees the privacy update screen before
            // anything else.
            if (authManager.isAuthorized() && authManager.isCodeChanged()) {
                mapView.pauseMap();
                PrivacyVersionUpdatedActivity.start((Context) this);
            } else if (CacheManager.getInstance().hasOptions() && CacheManager.getInstance().isGuidesNotShown()) {
                mapView.pauseMap();
                GuidesActivity.start((Context) this);
            } else if (CacheManager.getInstance().isCacheStale()) {
                // Discounts open at once only if routeInitialScreen has already run and found no
                // active order and no orders; before that run the request is only remembered.
                if (ordersChecked) {
                    if (!orderManager.isCurrentOrderActive() && !orderManager.hasOrders()) {
                        mapView.pauseMap();
                        DiscountsActivity.start((Context) this);
                    }
                } else {
                    pendingDiscountsScreen = true;
                }
            } else if (PushProvider.getInstance().handleClientNews()) {
                mapView.pauseMap();
                NewsActivity.showNewsFromDetail(this);
            } else if (authManager.isEmailRequired() && authManager.isLimitReached()) {
                showEmailInformingDialog((EmailInformingDialog.Listener) this);
            } else if (authManager.isCodeSent()) {
                // Clearing the flag first makes onLayoutRefreshed run once per sent code rather
                // than on every later emission.
                authManager.setCodeSent(false);
                onLayoutRefreshed();
            }
        } else {
            mapView.pauseMap();
            AuthActivity.start((Context) this);
        }
    }

    /**
     * Clears the stored preliminary info before the new last stop is set, then animates the pin
     * down to the menu; the map padding is synced last so it matches the menu height after the
     * selection.
     */
    private void selectArrivalAddress(AddressBeforeCreating address) {
        OrderManager.getInstance().setPreliminaryInfo((OrderPreliminaryInfo) null);
        refreshMapIfResumed();
        OrderManager.getInstance().getSelection().setLastStop(address);
        updateCurrentLocationButton();
        // The arrival marker and pin point are only switched when map selection is enabled.
        if (DriverSession.getInstance().isMapSelectionEnabled()) {
            setArrivalMode();
        }
        preparePinAnimation(() -> animatePinDownToMenu());
        if (mapView != null && menuView != null) {
            mapView.setBottomPadding(menuView.getChildViewsHeight());
            mapView.refreshViews();
        }
    }

    /**
     * Chooses a start screen from counts. 0 orders and 1 bundle with the group filter off opens
     * the special transport screen; 1 order and 0 bundles opens that order. 0 of both, or the
     * filter on, stays here and may open discounts. Anything else, such as 2 orders or 1 order
     * plus 1 bundle, opens the orders list.
     */
    private void routeInitialScreen(OrderDataManager orderDataManager, OrderManager orderManager,
            CacheManager cacheManager, Boolean connected) throws Exception {
        updateOrdersButton();
        // A handled push has already navigated, and ordersChecked stays false in that case.
        if (handlePushNotification()) {
            return;
        }
        int ordersCount = OrderManager.getInstance().getCrewCount();
        int bundleOrdersCount;
        // When bundle history is unavailable, bundles count as zero and cannot affect the choice.
        if (isBundlesHistoryAvailable()) {
            bundleOrdersCount = orderDataManager.countItems();
        } else {
            bundleOrdersCount = 0;
        }
        if (bundleOrdersCount == 1 && ordersCount == 0 && !orderDataManager.isCrewGroupFilterEnabled()) {
            mapView.pauseMap();
            openSpecialTransport();
        } else if (ordersCount == 1 && bundleOrdersCount == 0) {
            mapView.pauseMap();
            // With exactly one order counted, the first active order becomes the current one
            // before its screen opens.
            orderManager.setCurrentOrderId(((Order) orderManager.getActiveOrders().get(0)).getId());
            openNextOrderScreen();
        } else if (ordersCount < 1 && bundleOrdersCount < 1 || orderDataManager.isCrewGroupFilterEnabled()) {
            // Discounts are only shown here if routeAfterOrderCheck deferred them and the cache is
            // still stale.
            if (pendingDiscountsScreen && cacheManager.isCacheStale()) {
                mapView.pauseMap();
                DiscountsActivity.start((Context) this);
            }
        } else {
            mapView.pauseMap();
            OrdersActivity.start((Context) this);
        }
        ordersChecked = true;
    }

    /**
     * Makes the switch button neither clickable nor draggable for the whole animation;
     * finishPinAnimation turns both back on. If the pin is raised, it is lowered first and the
     * transition runs after that.
     */
    private void preparePinAnimation(PinView.AnimationEndListener callback) {
        mainScreenSwitchButton.setClickable(false);
        mainScreenSwitchButton.setDraggable(false);
        if (!pinView.isIdle()) {
            pinView.hideAddressWithListener(true, () -> animatePinFromCallback(callback));
        } else {
            animatePinTransition(callback);
        }
    }

    /**
     * Runs in two steps on the main thread: after 500 ms the map moves to the point, and after
     * another 500 ms the point is shown and the address list collapses, about one second in all.
     */
    private void showGeocodedAddress(GeoPoint geoPoint) {
        if (mapView != null) {
            // Allows geocoding from the current position, so the moved map can produce an address.
            mapView.setCanGeocodeFromCurrentPosition(true);
            io.reactivex.disposables.Disposable subscribe = io.reactivex.Completable.timer(500L, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnComplete(() -> moveMapTo(geoPoint))
                    .delay(500L, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> setSelectedAddress(geoPoint), AppLogger.getInstance()::logException);
            disposables.add(subscribe);
        }
    }

    /**
     * A null point does nothing, so the location overlay is only shown along with a point.
     */
    private void showAddressOnMap(GeoPoint geoPoint, boolean canGeocode, Location location) throws Exception {
        if (geoPoint != null) {
            mapView.setCanGeocodeFromCurrentPosition(canGeocode);
            mapView.showPoint(geoPoint, true);
            if (location != null) {
                mapView.showLocation(location);
            }
        }
    }

    /**
     * When ready, departure selection is reset. If Google Pay is still required, confirm stays
     * disabled and locationPriority runs; otherwise search is marked active and the crew selection
     * screen opens. When not ready, only confirm is enabled again.
     */
    private void onOrderReadinessChecked(boolean ready) {
        if (ready) {
            resetDepartureSelection();
            if (isGooglePayRequired()) {
                menuView.setConfirmEnabled(false);
                locationPriority();
            } else {
                OrderManager.getInstance().setSearchActive(true);
                menuView.setConfirmEnabled(true);
                SelectCrewActivity.startCreatingOrder((Context) this);
            }
            // Map updates are suspended because another screen now covers this one.
            if (mapView != null) {
                mapView.suspendUpdates();
            }
            resetMenuAfterOrder();
        } else {
            menuView.setConfirmEnabled(true);
        }
    }

    /**
     * Route changes only refresh the map and pin hint in menu mode, and not while the menu is
     * switching tabs.
     */
    private void handleRoutePoints(GeoPoint[] points) throws Exception {
        if (screenMode == ScreenMode.MENU_VIEW) {
            if (menuView != null && !menuView.isSelectingTab()) {
                refreshPinPosition();
            }
        }
    }

    private void subscribeRoutePoints() {
        // Debounces for 1.5 s, so a burst of route updates causes one refresh when it ends.
        io.reactivex.disposables.Disposable subscribe = OrderManager.getInstance().observeRoutePoints()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<GeoPoint[]>) points -> handleRoutePoints(points),
                        (io.reactivex.functions.Consumer<Throwable>) AppLogger.getInstance()::logException);
        disposables.add(subscribe);
    }

    private void subscribeHeightChanges() {
        // The first positive height becomes the map's bottom padding; applyBottomPadding disposes
        // the stream after the first value.
        heightSubscription = menuView.getHeightMeasureSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Integer>) padding -> applyBottomPadding(padding),
                        (io.reactivex.functions.Consumer<Throwable>) AppLogger.getInstance()::logException);
        disposables.add(heightSubscription);
    }

    /**
     * Skips the refresh while paused; onPause clears activityResumed and onResume sets it.
     */
    private void refreshMapIfResumed() {
        if (mapView != null && activityResumed) {
            mapView.refreshViews();
        }
    }

    /**
     * A menu with no displaying type gets departure selection, so syncAddressTypeWithMenu has a
     * defined state to copy.
     */
    private void ensureDisplayingType() {
        if (menuView != null && menuView.getDisplayingType() == null) {
            menuView.setDisplayingType(AddressSelectionState.SELECTING_DEPARTURE_ADDRESS);
        }
    }

    /**
     * Departure in the menu means moving the map selects the departure; any other menu state,
     * including no menu, selects the arrival.
     */
    private void syncAddressTypeWithMenu() {
        if (menuView != null && menuView.getDisplayingType() == AddressSelectionState.SELECTING_DEPARTURE_ADDRESS) {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(MarkerKind.DEPARTURE);
            }
        } else {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(MarkerKind.ARRIVAL);
            }
        }
        if (menuView != null) {
            menuView.refreshViews();
        }
    }

    private void subscribeCombinedSettings() {
        // combineLatest waits until each of the three sources has emitted once, then emits the
        // latest three values on every change of any of them.
        io.reactivex.disposables.Disposable subscription = Flowable.combineLatest(
                ConfigManager.getInstance().observeCustomization(),
                OrderRepository.getInstance().getOrderSubject(),
                AppDataProvider.getInstance().observeServerTimeCheck(),
                (customization, taxiCompany, serverTimeOk) -> buildSettingsMap(customization, taxiCompany, serverTimeOk))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(map -> handleLoadedSettings(map), error -> logErrorAlt(error));
        disposables.add(subscription);
    }

    private void subscribeBusinessState() {
        OrderManager orderManager = OrderManager.getInstance();
        // Each emission of the customization-ready stream runs the auth and navigation checks
        // again.
        io.reactivex.disposables.Disposable subscribe = AppDataProvider.getInstance().getCustomizationReady()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Boolean>) connected -> routeAfterOrderCheck(orderManager, connected),
                        (io.reactivex.functions.Consumer<Throwable>) error -> logErrorAlt2(error));
        disposables.add(subscribe);
    }

    private void subscribeOrdersState() {
        AppDataProvider providerManager = AppDataProvider.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        CacheManager cacheManager = CacheManager.getInstance();
        OrderDataManager orderDataManager = OrderDataManager.getInstance();
        // startWith pushes the current readiness first, so the start screen is chosen at once and
        // again on each later change.
        io.reactivex.disposables.Disposable subscribe = providerManager.getRequirementsReady()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .startWith(providerManager.isReady())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Boolean>) connected -> routeInitialScreen(orderDataManager, orderManager, cacheManager, connected),
                        (io.reactivex.functions.Consumer<Throwable>) error -> logError2(error));
        disposables.add(subscribe);
    }

    private void showDataLossDialog() {
        // The activity is the listener, so onPositive, onNegative and onNeutral receive the
        // dialog's choice.
        DataLossDialog dialog = new DataLossDialog();
        dialog.setListener(this);
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * Marks search active, resets departure selection, and marks the bundle flow active before
     * opening its screen; the cleared flag is reset afterwards and map updates are suspended while
     * the other screen is on top.
     */
    private void openSpecialTransportAndRefresh() {
        OrderManager.getInstance().setSearchActive(true);
        resetDepartureSelection();
        OrderDataManager.getInstance().setActive(true);
        SpecialTransportBundleStatusActivity.start((Context) this);
        OrderDataManager.getInstance().setCleared(false);
        if (mapView != null) {
            mapView.suspendUpdates();
        }
    }

    /**
     * Needs an auth token and the feature enabled. The null check keeps at most one stream: event
     * types are loaded first, and their value is dropped, then polling starts. onDismissed and
     * onPause dispose it, so the next call opens a new stream.
     */
    private void subscribeRoadEvents() {
        if (!AuthManager.getInstance().hasAuthToken()) {
            return;
        }
        RoadEventManager roadEventManager = RoadEventManager.getInstance();
        if (!roadEventManager.isRoadEventsEnabled()) {
            return;
        }
        if (roadEventsSubscription == null) {
            roadEventsSubscription = roadEventManager.loadRoadEventTypes()
                    .ignoreElement()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .andThen(roadEventManager.pollRoadEvents())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(list -> onRoadEventsLoaded(list),
                            (io.reactivex.functions.Consumer<Throwable>) AppLogger.getInstance()::logException);
        }
    }

    /**
     * Waits until the auth state stream completes, dropping its items, and then opens the crew
     * stream. The same three guards are checked again inside subscribeAvailableCrews at that later
     * time.
     */
    private void subscribeCrewsAfterAuth() {
        if (!AuthManager.getInstance().hasAuthToken()) {
            return;
        }
        if (!OrderManager.getInstance().isCrewMonitoringEnabled()) {
            return;
        }
        if (OrderDataManager.getInstance().isActive()) {
            return;
        }
        io.reactivex.disposables.Disposable subscription = AuthManager.getInstance().observeAuthState().ignoreElements()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> subscribeAvailableCrews(), AppLogger.getInstance()::logException);
        disposables.add(subscription);
    }

    /**
     * Returns without subscribing when there is no token, crew monitoring is off, or a bundle
     * order is active; in that last case onCrewTypesRequested disposes any stream that is open.
     */
    private void subscribeAvailableCrews() {
        if (!AuthManager.getInstance().hasAuthToken()) {
            return;
        }
        if (!OrderManager.getInstance().isCrewMonitoringEnabled()) {
            return;
        }
        if (OrderDataManager.getInstance().isActive()) {
            return;
        }
        if (crewsLoadSubscription == null) {
            // Each nearby-crews list refreshes the map and pin hint; the list itself is not stored
            // here.
            crewsLoadSubscription = AvailableCrewCache.getInstance().observeNearbyCrews()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(list -> onAvailableCrewsLoaded(list),
                            (io.reactivex.functions.Consumer<Throwable>) AppLogger.getInstance()::logException);
        }
    }

    private void subscribeEventSync() {
        // Old orders are cleared before the tile cache; both steps and the empty completion stay
        // on the io scheduler because no view is touched.
        io.reactivex.disposables.Disposable subscription = OrderCacheManager.getInstance().clearOldOrders()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(TileCache.clearCacheAsync())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(() -> emptyAction(), AppLogger.getInstance()::logException);
        disposables.add(subscription);
    }

    private void subscribeTimeZone() {
        // Only the menu's tabs and top bar are refreshed when the zone arrives.
        io.reactivex.disposables.Disposable subscription = TimeZoneManager.getInstance().loadTimeZone().toMaybe()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(timeZone -> onTimeZoneChanged(timeZone), AppLogger.getInstance()::logException);
        disposables.add(subscription);
    }

    /**
     * With a departure set, the zone is loaded again; without one, the stored current zone is
     * wrapped, so this Maybe always yields one value unless the load fails.
     */
    private Maybe<TimeZoneInfo> buildTimeZoneMaybe() {
        return (OrderManager.getInstance().getSelection().getFirstStop() != null
                ? TimeZoneManager.getInstance().loadTimeZone()
                : Single.just(TimeZoneManager.getInstance().getCurrentTimeZone()))
                .toMaybe();
    }

    /**
     * Refreshes the map only while resumed and shows the pin hint; the pin's point is not changed
     * here.
     */
    private void refreshPinPosition() {
        refreshMapIfResumed();
        if (pinView != null) {
            pinView.setHintVisible(true);
        }
    }

    /**
     * Returns true only when it has opened another screen or dialog, so callers stop their own
     * routing. HTTP pushes are never handled here.
     */
    private boolean handlePushNotification() {
        if (PushProvider.getInstance().isHttpPush()) {
            return false;
        }
        if (PushProvider.getInstance().isVtmKeyChanged() && !PushProvider.getInstance().isAuthorized()) {
            // The flag is set before the dialog opens, so a second call does not show the dialog
            // again.
            PushProvider.getInstance().setAuthorized(true);
            showChangeVtmDialog((ChangeVtmDialog.Listener) () -> restartFromPush());
            return true;
        }
        if (PushProvider.getInstance().isOrderMessage()) {
            String orderId = PushProvider.getInstance().getOrderId();
            // An order message with no id is left unhandled and routing goes on.
            if (TextUtils.isEmpty(orderId)) {
                return false;
            }
            OrderManager.getInstance().setCurrentOrderId(Long.valueOf(orderId).longValue());
            // Push data and message type are cleared, so the same push is not handled again on the
            // next intent.
            PushProvider.getInstance().setData((Map) null);
            PushProvider.getInstance().setMessageType((String) null);
            openNextOrderScreen();
            return true;
        }
        return false;
    }

    /**
     * An active order opens crew selection with map updates suspended; a finished order opens the
     * finish screen and closes this one. Neither case does nothing.
     */
    private void openNextOrderScreen() {
        if (OrderManager.getInstance().isCurrentOrderActive()) {
            SelectCrewActivity.startCreatingOrder((Context) this);
            if (mapView != null) {
                mapView.suspendUpdates();
            }
        } else if (OrderManager.getInstance().isOrderFinished()) {
            FinishOrderActivity.start((Context) this);
            finish();
        }
    }

    /**
     * Uses the first non-null bundle key: it becomes the current bundle, its first address, if
     * any, becomes the departure, and this activity finishes after the status screen opens. An
     * empty map, or one with only null keys, does nothing.
     */
    private void openSpecialTransport() {
        if (!isBundlesHistoryAvailable()) {
            return;
        }
        OrderDataManager orderDataManager = OrderDataManager.getInstance();
        Map bundles = orderDataManager.getItemsByListener();
        if (!bundles.isEmpty()) {
            for (Object key : bundles.keySet()) {
                OrderBundle orderBundle = (OrderBundle) key;
                if (orderBundle == null) {
                    continue;
                }
                orderDataManager.setBundleId(orderBundle.getId());
                orderDataManager.setCurrentBundle(orderBundle);
                List<OrderAddress> addressList = orderBundle.getAddresses();
                if (addressList != null && !addressList.isEmpty()) {
                    OrderAddress firstAddress = addressList.get(0);
                    if (firstAddress != null) {
                        OrderManager.getInstance().setDepartureAddress(new AddressBeforeCreating(firstAddress));
                    }
                }
                orderDataManager.setActive(true);
                SpecialTransportBundleStatusActivity.start((Context) this);
                finish();
                return;
            }
        }
    }

    /**
     * Rebuilds the screen after a start, resume or company change. A route shown with no saved
     * displaying type restores the pre-screen; otherwise the menu is restored unless the map view
     * is open. The saved mode and map panel are cleared at the end, so they apply once.
     */
    private void refreshScreenState() {
        refreshDrawer();
        AddressRepository addressRepository = AddressRepository.getInstance();
        // Without a departure, the raised address is lowered without animation outside the map
        // view.
        if (screenMode != ScreenMode.MAP_VIEW && OrderManager.getInstance().getSelection().getFirstStop() == null) {
            pinView.hideAddressWithListener(false, null);
        }
        if (OrderManager.getInstance().isRouteShown()) {
            if (addressRepository.getSavedDisplayingType() == null) {
                restorePreScreenView();
            } else if (screenMode != ScreenMode.MAP_VIEW) {
                restoreMenuScreen();
            }
        } else if (screenMode != ScreenMode.MAP_VIEW) {
            restoreMenuView();
        }
        bindOrdersButton();
        bindCurrentLocationButton();
        addressRepository.setSavedScreenMode((ScreenMode) null);
        addressRepository.setMapPanel((AddressSelectionState) null);
    }

    /**
     * The map is detached from whatever ViewGroup holds it, so createMapView can put a new map
     * into the container.
     */
    private void removeMapView() {
        if (mapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
    }

    private void bindOrdersButton() {
        ordersButton = findViewById(R.id.orders_button);
        ordersButton.setOnClickListener(view -> openOrders(view));
        ordersCountText = (TextView) findViewById(R.id.orders_count);
        ((ImageView) findViewById(R.id.orders_img))
                .setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_orders));
    }

    /**
     * The count shown includes bundle orders when their history is available.
     */
    private void updateOrdersButton() {
        ordersButton.setVisibility(isOrdersButtonVisible() ? View.VISIBLE : View.GONE);
        ordersCountText.setText(String.valueOf(countOrders()));
    }

    /**
     * Sums crew orders and, when bundle history is available, bundle items: 2 orders and 3 bundles
     * show 5, or 2 without bundle history.
     */
    private int countOrders() {
        return OrderManager.getInstance().getCrewCount()
                + (isBundlesHistoryAvailable() ? OrderDataManager.getInstance().countItems() : 0);
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * createMapView runs before the other lookups; the switch button gets its listener and top
     * limit here, before any drag can reach it.
     */
    private void bindViews() {
        mainLayout = (ConstraintLayout) findViewById(R.id.main_activity_view_group);
        createMapView();
        mainScreenSwitchButton = (DraggableImageButton) findViewById(R.id.main_screen_switch_button);
        mainScreenSwitchButton.setListener(this);
        mainScreenSwitchButton.setTopBoundY(ViewAnimations.getButtonTopLimit());
        touchableLayer = (MapViewTouchableLayer) findViewById(R.id.main_activity_map_touchable_layer);
        pinView = (PinView) findViewById(R.id.pre_screen_position_pin);
        finishGeocodingButton = (Button) findViewById(R.id.geocoding_finish);
    }

    private void createMapView() {
        // The factory may return null, and then the container keeps its placeholder view.
        mapView = new DepartureMode().createMap(this, this);
        if (mapView != null) {
            replaceView(R.id.main_activity_map_view_container, mapView);
        }
    }

    /**
     * Reloads orders and turns the completion into a single true value, so the next Maybe step in
     * onLayoutRefreshed receives an item.
     */
    private static MaybeSource<Boolean> buildOrderFlow(Boolean authorized) throws Exception {
        return OrderManager.getInstance().reloadOrders().toSingleDefault(Boolean.valueOf(true)).toMaybe();
    }

    private static HashMap buildSettingsMap(ConfigData customization, ServerData taxiCompany,
            Boolean serverTimeOk) throws Exception {
        // Packs the three combined values under fixed keys that handleLoadedSettings reads back.
        HashMap map = new HashMap<>();
        map.put("customization", customization);
        map.put("taxiCompanyTimestamped", taxiCompany);
        map.put("serverTimeCheckSucceed", serverTimeOk);
        return map;
    }

    /**
     * Aligns the bottoms of the location and switch buttons: offset 500 with heights 120 and 80
     * gives 500 - (120 - 80) = 460, so both buttons end at 580.
     */
    private void moveCurrentLocationButton(float offset) {
        currentLocationButton.setY(offset - (currentLocationButton.getHeight() - mainScreenSwitchButton.getHeight()));
    }

    /**
     * Acts only when map selection is enabled and both views exist. Outside departure selection,
     * the address panel is cleared and nothing moves. Otherwise a stored departure is used if
     * timeLeft() holds, else the device location, and only the device-location case allows
     * geocoding.
     */
    private void deliverLocation(Location location) {
        if (!DriverSession.getInstance().isMapSelectionEnabled()) {
            return;
        }
        if (mapView != null && menuView != null) {
            if (menuView.getDisplayingType() != AddressSelectionState.SELECTING_DEPARTURE_ADDRESS) {
                AddressRepository.getInstance().setAddressPanel((MarkerKind) null);
                return;
            }
            GeoPoint geoPoint = null;
            AddressBeforeCreating departure = OrderManager.getInstance().getSelection().getFirstStop();
            boolean canGeocode = false;
            if (departure != null && timeLeft()) {
                geoPoint = new GeoPoint(departure);
            } else if (location != null) {
                geoPoint = new GeoPoint(location);
                // The cached address is dropped, so a fresh one is geocoded for the new position.
                LocationProvider.getInstance().clearCachedAddress();
                canGeocode = true;
            }
            // Copies into final locals, so the lambdas below can capture them.
            GeoPoint finalGeoPoint = geoPoint;
            boolean finalCanGeocode = canGeocode;
            // Two steps of 500 ms each: the pin is refreshed for the departure first, then the
            // point and location are shown on the map.
            io.reactivex.disposables.Disposable subscription = io.reactivex.Completable.timer(500L, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnComplete(() -> refreshPinForDeparture(departure))
                    .delay(500L, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> showAddressOnMap(finalGeoPoint, finalCanGeocode, location),
                            AppLogger.getInstance()::logException);
            disposables.add(subscription);
        }
    }

    /**
     * A pin click goes back to the menu from the pre-screen; in the map view it behaves like back,
     * leaving the map view. In menu mode nothing happens.
     */
    private void onPinClick(View view) {
        if (screenMode == ScreenMode.PRE_SCREEN_VIEW) {
            returnToMenu();
        } else if (screenMode == ScreenMode.MAP_VIEW) {
            if (menuView != null) {
                menuView.setRestoreByBackPress(true);
                returnFromMapView();
            }
        }
    }

    private void onCreateOrderError(Throwable throwable) throws Exception {
        // A blacklisted account gets the data-loss dialog; every other failure shows the generic
        // create-order toast.
        if (throwable instanceof AuthException.BlackListedAuthException) {
            showDataLossDialog();
        } else {
            showCreateOrderError();
        }
    }

    private void onRoadEventsLoaded(List roadEvents) throws Exception {
        // The list is not read here; marking events as used and refreshing the map lets the map
        // draw them.
        RoadEventManager.getInstance().setRoadEventsUsed(true);
        if (mapView != null) {
            mapView.refreshViews();
        }
    }

    /**
     * The wrapped callback runs before the padding update, so the padding uses the menu height
     * after its work.
     */
    private void finishAnimationAndPad(PropertyAnimator.EndListener callback) {
        if (callback != null) {
            callback.end();
        }
        if (mapView != null && menuView != null) {
            mapView.setBottomPadding(menuView.getChildViewsHeight());
        }
    }

    /**
     * The zone itself is not read; its arrival ends the onLayoutRefreshed chain and starts the
     * payment check.
     */
    private void onTimeZoneLoaded(TimeZoneInfo timeZone) throws Exception {
        checkPaymentAndCreateOrder();
    }

    private void onDepartureSelectedAddress(AddressBeforeCreating address) {
        // The address is only raised when the pin is resting and the departure is valid; the pin
        // point is reset after it rises.
        if (pinView.isIdle() && address != null && address.isValid()) {
            pinView.showAddress(() -> resetPinPoint());
        }
    }

    private void animatePinTransition(PinView.AnimationEndListener callback) {
        // Animates the pre-screen buttons, menu, switch and location buttons together;
        // finishPinAnimation runs when it ends.
        AnimationHelper.animateTransitionPin(preScreenButtons, menuView, mainScreenSwitchButton, currentLocationButton,
                () -> finishPinAnimation(callback));
    }

    private void setMapAddressType(MarkerKind addressType) {
        // With route points present, the map centres on the route and the marker kind is left
        // unchanged.
        GeoPoint[] routePoints = OrderManager.getInstance().getRoutePoints();
        if (mapView != null) {
            if (routePoints != null && routePoints.length > 0) {
                mapView.centerOnRoute();
            } else {
                mapView.setMarkerKind(addressType);
            }
        }
    }

    private void setSelectedAddress(GeoPoint geoPoint) throws Exception {
        if (mapView != null) {
            mapView.showPoint(geoPoint, false);
        }
        if (menuView != null) {
            // The address list is collapsed after the map shows the chosen point.
            menuView.setAddressesExpanded(false);
        }
    }

    private void showRoadEvent(MapMarker marker) {
        // An id of -1 is skipped. A dialog is shown for each event whose id matches, since the
        // loop does not stop after the first match.
        if (marker != null && marker.getId() != -1L) {
            List<RoadEvent> roadEvents = RoadEventManager.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                for (RoadEvent roadEvent : roadEvents) {
                    if (roadEvent != null && roadEvent.getId() == marker.getId()) {
                        RoadEventViewDialog dialog = new RoadEventViewDialog();
                        dialog.setRoadEvent(roadEvent);
                        dialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    /**
     * When allowed, the route, then the listeners, then the bundle orders load on io, and the
     * result reaches the menu on the main thread. When refused, confirm is enabled again, which
     * onTabsClosed had disabled.
     */
    private void onSpecialTransportCheck(boolean allowed) {
        if (allowed) {
            OrderDataManager orderDataManager = OrderDataManager.getInstance();
            io.reactivex.disposables.Disposable subscribe = orderDataManager.loadRoute()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<OrderBundleIdResponse, io.reactivex.SingleSource>) response ->
                            loadBundles(orderDataManager, response)))
                    .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Map, io.reactivex.SingleSource>) bundles ->
                            loadBundleOrders(orderDataManager, bundles)))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<List>) list -> onSpecialTransportOrdersLoaded(list),
                            (io.reactivex.functions.Consumer<Throwable>) error -> handleSpecialTransportError(error));
            disposables.add(subscribe);
        } else if (menuView != null) {
            menuView.setConfirmEnabled(true);
        }
    }

    private void bindPinAndClick() {
        // Starts the pin at point 0, the point used with departure selection elsewhere in this
        // class.
        pinView.setPoint(0);
        pinView.setOnClickListener(view -> onPinClick(view));
    }

    /**
     * Switches to departure selection before the animation, so the menu and map show departure
     * when the pin lands; the address is lowered 250 ms after the animation ends.
     */
    private void returnToMenu() {
        setDepartureMode();
        if (menuView != null) {
            menuView.onSuggestedAddressPicked();
        }
        preparePinAnimation(() -> scheduleDeparturePin());
    }

    /**
     * Selects the last stop and switches to arrival. 3 stops select position 2; 0 stops give
     * max(0, -1) = 0.
     */
    private void removeLastStop() {
        DraftOrder draftOrder = OrderManager.getInstance().getSelection();
        if (draftOrder != null) {
            int index = draftOrder.getStopTotal() - 1;
            OrderManager.getInstance().setSelectedPosition(Math.max(0, index));
        }
        setArrivalMode();
        if (menuView != null) {
            menuView.onArrivalAddressPicked();
        }
        preparePinAnimation(() -> scheduleArrivalPin());
        AnalyticsManager.getInstance().logRemoveStop();
    }

    /**
     * The flag blocks back presses until the slide-out animation ends in
     * finishTransitionToPreScreen. Departure mode is set right away, while the animation is still
     * running.
     */
    private void showPreScreenCrews() {
        transitioningToPreScreen = true;
        if (mapView != null && preScreenButtons != null) {
            mapView.setMarkersDisplayingType(CrewsScreenMode.PRE_SCREEN_CREWS);
            mapView.refreshViews();
        }
        AnimationHelper.animatePinOut(preScreenButtons, menuView, mainScreenSwitchButton, currentLocationButton,
                () -> finishTransitionToPreScreen());
        setDepartureMode();
    }

    /**
     * In the map view neither branch runs, so the button margins stay as they are.
     */
    private void updateButtonVisibility() {
        if (OrderManager.getInstance().isRouteShown() && screenMode == ScreenMode.PRE_SCREEN_VIEW) {
            ViewAnimations.resetSwitchMargin(currentLocationButton);
            if (OrderManager.getInstance().isRouteShown()) {
                ViewAnimations.resetSwitchMargin(mainScreenSwitchButton);
            }
        } else if (screenMode == ScreenMode.MENU_VIEW) {
            ViewAnimations.resetSwitchMarginToMenu(currentLocationButton);
            if (OrderManager.getInstance().isRouteShown()) {
                ViewAnimations.resetSwitchMarginToMenu(mainScreenSwitchButton);
            }
        }
    }

    /**
     * Pre-screen buttons slide only in pre-screen mode, and the switch button only when a route is
     * shown; a null argument leaves that view out of the animation.
     */
    private void hideControls() {
        AnimationHelper.animateSlideIn(logoView, ordersButton, currentLocationButton,
                screenMode == ScreenMode.PRE_SCREEN_VIEW ? preScreenButtons : null,
                OrderManager.getInstance().isRouteShown() ? mainScreenSwitchButton : null);
    }

    private void showControls() {
        AnimationHelper.animateSlideOut(logoView, ordersButton, currentLocationButton,
                screenMode == ScreenMode.PRE_SCREEN_VIEW ? preScreenButtons : null,
                OrderManager.getInstance().isRouteShown() ? mainScreenSwitchButton : null);
    }

    /**
     * Puts the buttons back in place after a drag may have changed their margin, alpha or
     * visibility.
     */
    private void resetPreScreenLayout() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) preScreenButtons.getLayoutParams();
        layoutParams.bottomMargin = 0;
        preScreenButtons.setLayoutParams(layoutParams);
        if (preScreenButtons.getAlpha() != 1.0F) {
            preScreenButtons.setAlpha(1.0F);
        }
        if (preScreenButtons.getVisibility() != View.VISIBLE) {
            preScreenButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the menu with the saved displaying type. The marker kind and pin point are only
     * changed when the matching stop exists and is valid, so with no valid stop the map keeps its
     * current marker.
     */
    private void restoreMenuScreen() {
        screenMode = ScreenMode.MENU_VIEW;
        ViewAnimations.resetBottomMargin((View) menuView);
        ViewAnimations.resetSwitchMarginToMenu(mainScreenSwitchButton);
        AddressSelectionState displayingType = AddressRepository.getInstance().getSavedDisplayingType();
        menuView.setVisibility(View.VISIBLE);
        menuView.setDisplayingType(displayingType);
        menuView.refreshViews();
        if (mapView != null) {
            DraftOrder draftOrder = OrderManager.getInstance().getSelection();
            if (draftOrder != null) {
                if (displayingType == AddressSelectionState.SELECTING_DEPARTURE_ADDRESS) {
                    if (draftOrder.getFirstStop() != null && draftOrder.getFirstStop().isValid()) {
                        mapView.setMarkerKind(MarkerKind.DEPARTURE);
                        if (pinView != null) {
                            pinView.setPoint(0);
                        }
                    }
                } else if (displayingType == AddressSelectionState.SELECTING_ARRIVAL_ADDRESS
                        && draftOrder.getLastStop() != null && draftOrder.getLastStop().isValid()) {
                    mapView.setMarkerKind(MarkerKind.ARRIVAL);
                    if (pinView != null) {
                        pinView.setPoint(1);
                    }
                }
            }
        }
    }

    /**
     * Reattaches the menu if it was removed from the window, and uses departure selection when it
     * has no displaying type.
     */
    private void restoreMenuView() {
        screenMode = ScreenMode.MENU_VIEW;
        ViewAnimations.hideButtons(mainScreenSwitchButton, preScreenButtons);
        ViewAnimations.resetSwitchMarginToMenu(mainScreenSwitchButton);
        if (menuView != null) {
            if (!ViewCompat.isAttachedToWindow(menuView)) {
                replaceView(R.id.main_activity_view_container, menuView);
            }
            AddressSelectionState displayingType = menuView.getDisplayingType();
            AddressSelectionState newDisplayingType = displayingType == null
                    ? AddressSelectionState.SELECTING_DEPARTURE_ADDRESS : displayingType;
            menuView.setDisplayingType(newDisplayingType);
            menuView.setVisibility(View.VISIBLE);
            ViewAnimations.resetBottomMargin((View) menuView);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * The destination option is offered only with commission enabled and no bundle order active.
     */
    private void updatePreScreenButtonsType() {
        if (OrderManager.getInstance().isCommissionEnabled()
                && !OrderDataManager.getInstance().isActive()) {
            preScreenButtons.setDisplayType(PreScreenButtonsView.DisplayType.CAN_USE_DESTINATION);
        } else {
            preScreenButtons.setDisplayType(PreScreenButtonsView.DisplayType.NOT_USE_DESTINATION);
        }
    }

    /**
     * A saved screen mode wins, then the current one, then pre-screen as the default. The
     * pre-screen buttons and menu are attached if needed and shown or hidden to match the mode,
     * and the menu is always set to departure selection.
     */
    private void restorePreScreenView() {
        if (AddressRepository.getInstance().getSavedScreenMode() != null) {
            screenMode = AddressRepository.getInstance().getSavedScreenMode();
        }
        if (screenMode == null) {
            screenMode = ScreenMode.PRE_SCREEN_VIEW;
        }
        updatePreScreenButtonsType();
        if (preScreenButtons != null) {
            if (!ViewCompat.isAttachedToWindow(preScreenButtons)) {
                replaceView(R.id.main_activity_pre_screen_view_container, preScreenButtons);
            }
            if (screenMode == ScreenMode.MENU_VIEW) {
                preScreenButtons.setVisibility(View.GONE);
            } else if (screenMode == ScreenMode.PRE_SCREEN_VIEW) {
                resetPreScreenLayout();
            }
            if (preScreenButtons != null) {
                preScreenButtons.refreshViews();
            }
        }
        if (menuView != null) {
            if (!ViewCompat.isAttachedToWindow(menuView)) {
                replaceView(R.id.main_activity_view_container, menuView);
            }
            if (screenMode == ScreenMode.PRE_SCREEN_VIEW) {
                menuView.setVisibility(View.GONE);
            }
            menuView.setDisplayingType(AddressSelectionState.SELECTING_DEPARTURE_ADDRESS);
        }
        if (screenMode == ScreenMode.PRE_SCREEN_VIEW) {
            ViewAnimations.resetSwitchMargin(mainScreenSwitchButton);
        }
        if (mapView != null) {
            mapView.setMarkerKind(MarkerKind.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * The hint shows only when not authorized. The pin is hidden only in menu mode, with no bundle
     * order active and map selection disabled; in every other case it is shown.
     */
    private void updatePinVisibility() {
        if (pinView != null) {
            boolean authorized = AuthManager.getInstance().isAuthorized();
            boolean visible = true;
            pinView.setHintVisible(!authorized);
            if (!OrderDataManager.getInstance().isActive() && screenMode == ScreenMode.MENU_VIEW) {
                visible = DriverSession.getInstance().isMapSelectionEnabled();
            }
            ViewAnimations.setVisibleAnimated(pinView, visible, null);
        }
    }

    private LocationActivity.LocationResultListener initialLocationListener() {
        return location -> onLocationReceived(location);
    }

    private LocationActivity.LocationResultListener currentLocationListener() {
        return location -> onLocationChanged(location);
    }

    /**
     * A touch-down marks the map as in use and cancels the pending reset posted by the last
     * touch-up.
     */
    @Deprecated
    private void cancelMapUserInteraction() {
        if (mapView instanceof OsmMapView) {
            mapView.setUserInteracted(true);
            if (interactionHandler != null && interactionRunnable != null) {
                interactionHandler.removeCallbacks(interactionRunnable);
            }
        }
    }

    /**
     * Posts a new runnable on each touch-up that clears the map's interaction flag one second
     * later, unless another touch-down cancels it.
     */
    @Deprecated
    private void scheduleMapUserInteraction() {
        if (mapView instanceof OsmMapView) {
            interactionHandler = new Handler();
            interactionRunnable = () -> clearUserInteracted();
            interactionHandler.postDelayed(interactionRunnable, 1000L);
        }
    }

    /**
     * The listener removes itself on its first call, so the content height is recorded once per
     * onStart.
     */
    private void registerLayoutListener() {
        View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                AnimationHelper.setScreenHeight(contentView.getHeight());
            }
        });
    }

    private void subscribeCompanyChanges() {
        io.reactivex.disposables.Disposable subscription = VirtualServicesManager.getInstance().observeCurrentCompany()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Company>) company -> onCompanyChanged(company),
                        (io.reactivex.functions.Consumer<Throwable>) AppLogger.getInstance()::logException);
        disposables.add(subscription);
    }

    /**
     * Without a draft order, the default point is geocoded. With an empty departure, it is also
     * geocoded when no location can be used and map selection is not active; on API 23 and up, a
     * missing permission also counts as no location.
     */
    private void checkLocationSetup() {
        if (mapView == null) {
            return;
        }
        GeoPoint defaultPoint = LocationProvider.getInstance().getCurrentPoint();
        DraftOrder draftOrder = OrderManager.getInstance().getSelection();
        if (draftOrder == null) {
            showGeocodedAddress(defaultPoint);
            return;
        }
        AddressBeforeCreating departure = draftOrder.getFirstStop();
        if ((departure == null || departure.isEmpty()) && (Build.VERSION.SDK_INT >= 23
                ? (!hasLocationPermission() || !isLocationProviderEnabled()) && !DriverSession.getInstance().isMapSelectionActive()
                : !isLocationProviderEnabled() && !DriverSession.getInstance().isMapSelectionActive())) {
            showGeocodedAddress(defaultPoint);
        }
    }

    /**
     * Ignored while the pre-screen transition runs. Otherwise, in order: an open drawer closes, a
     * running fast order leaves the map view, the menu with a route shown slides to the
     * pre-screen, and anything else falls to the default back handling.
     */
    private void handleBackPress() {
        if (!transitioningToPreScreen) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(8388611)) {
                closeAllDrawers();
            } else if (menuView != null && menuView.isFastOrderRunning()) {
                menuView.setRestoreByBackPress(true);
                returnFromMapView();
            } else if (screenMode == ScreenMode.MENU_VIEW && OrderManager.getInstance().isRouteShown()) {
                showPreScreenCrews();
            } else {
                onExitAction = null;
                super.onBackPressed();
            }
        }
    }

    private void clearUserInteracted() {
        mapView.setUserInteracted(false);
    }

    /**
     * Runs when the slide to the pre-screen ends. It sets the pre-screen state, raises the
     * departure address on the pin, turns the switch button back on and finally clears the
     * transition flag, which lets back presses through again.
     */
    private void finishTransitionToPreScreen() {
        menuCollapsed = true;
        screenMode = ScreenMode.PRE_SCREEN_VIEW;
        if (mapView != null && menuView != null) {
            mapView.setBottomPadding(menuView.getChildViewsHeight());
        }
        preScreenButtons.refreshViews();
        mainScreenSwitchButton.rotateIcon(0.0F);
        if (pinView != null) {
            AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
            // With map selection off, the pin is lowered and then shown, and its address rises
            // once it is visible.
            if (!DriverSession.getInstance().isMapSelectionEnabled()) {
                pinView.hideAddress(false);
                ViewAnimations.setVisibleAnimated(pinView, true, () -> onDepartureSelectedAddress(departure));
            } else if (pinView.isIdle() && departure != null && departure.isValid()) {
                pinView.showAddress(() -> resetPinOnPreScreen());
            }
        }
        if (mainScreenSwitchButton != null) {
            mainScreenSwitchButton.setClickable(true);
            mainScreenSwitchButton.setDraggable(true);
        }
        refreshPinPosition();
        transitioningToPreScreen = false;
    }

    private void resetPinOnPreScreen() {
        pinView.setPoint(0);
        pinView.setGeocodeInProgress(false);
        pinView.refreshViews();
    }

    private void resetPinPoint() {
        pinView.setPoint(0);
        pinView.setGeocodeInProgress(false);
        pinView.refreshViews();
    }

    /**
     * A raised pin is lowered first, and then its visibility follows the map-selection setting; a
     * resting pin only has its visibility updated.
     */
    private void animatePinDownToMenu() {
        menuView.refreshViews();
        if (!pinView.isIdle()) {
            pinView.hideAddressWithListener(false, () -> updatePinFromSettings());
        } else {
            ViewAnimations.setVisibleAnimated(pinView, DriverSession.getInstance().isMapSelectionEnabled(), null);
        }
    }

    /**
     * && binds tighter than ||, so bundle history alone is enough to show the button.
     */
    private boolean isOrdersButtonVisible() {
        OrderManager orderManager = OrderManager.getInstance();
        return orderManager.isOrderHistoryEnabled() && orderManager.hasOrders() || isBundlesHistoryAvailable();
    }

    private void bindCurrentLocationButton() {
        currentLocationButton = (ImageButton) findViewById(R.id.find_current_location_button);
        currentLocationButton.setVisibility(View.VISIBLE);
        currentLocationButton.setOnClickListener(view -> onFindLocationClick(view));
        updateButtonVisibility();
        currentLocationButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_pointer_active));
    }

    /**
     * Outside the map view, the button is hidden unless map selection is enabled.
     */
    private void updateCurrentLocationButton() {
        if (currentLocationButton != null) {
            boolean hidden = screenMode != ScreenMode.MAP_VIEW && !DriverSession.getInstance().isMapSelectionEnabled();
            currentLocationButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Departure selection is reset before the menu clears its selection, so the map and menu
     * agree.
     */
    private void resetLocationAndMenu() {
        resetDepartureSelection();
        menuView.resetToNothingSelected();
    }

    private void checkPaymentAndCreateOrder() {
        // The readiness check reports through onOrderReadinessChecked.
        setMode(ready -> onOrderReadinessChecked(ready));
    }

    /**
     * Google Pay is needed only when all five hold: Google Pay chosen, no card payment, no token
     * yet, commission enabled and preliminary cost enabled.
     */
    private boolean isGooglePayRequired() {
        return ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().isGPayPayment()
                && !ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().isCardPayment()
                && !ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().isGooglePayTokenReceived()
                && OrderManager.getInstance().isCommissionEnabled()
                && OrderManager.getInstance().isPreliminaryCostEnabled();
    }

    /**
     * Map selection is turned off at once, while the menu returns to departure selection one
     * second later.
     */
    private void resetMenuAfterOrder() {
        io.reactivex.disposables.Disposable subscription = io.reactivex.Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> resetMenuDepartureMode(), AppLogger.getInstance()::logException);
        disposables.add(subscription);
        DriverSession.getInstance().setMapSelectionActive(false);
    }

    private void resetDepartureSelection() {
        if (mapView != null && menuView != null) {
            mapView.setAddressTypeToSelectByMoving(MarkerKind.DEPARTURE);
            mapView.setMarkerKind(MarkerKind.DEPARTURE);
            menuView.setDisplayingType(AddressSelectionState.SELECTING_DEPARTURE_ADDRESS);
            pinView.setPoint(0);
        }
    }

    private void showCreateOrderError() {
        menuView.setConfirmEnabled(true);
        Toast.makeText(this, R.string.available_crews_status_create_order_error_message, Toast.LENGTH_LONG).show();
    }

    private void exitWithResult() {
        // The exit screen starts with CLEAR_TOP before this activity sets its result and finishes.
        startExitActivity();
        setResult(Activity.RESULT_FIRST_USER);
        finish();
    }

    private void startExitActivity() {
        Intent intent = new Intent(this, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Disposing and nulling both fields lets the next subscribeAvailableCrews open a fresh stream.
     */
    private void disposeCrewsSubscriptions() {
        if (crewsLoadSubscription != null) {
            crewsLoadSubscription.dispose();
            crewsLoadSubscription = null;
        }
        if (secondaryCrewsSubscription != null) {
            secondaryCrewsSubscription.dispose();
            secondaryCrewsSubscription = null;
        }
    }

    private void disposeRoadEventsSubscription() {
        if (roadEventsSubscription != null) {
            roadEventsSubscription.dispose();
            roadEventsSubscription = null;
        }
    }

    /**
     * Any stored location counts as saved coordinates; onResume then skips the startup location
     * flow.
     */
    private boolean hasSavedCoords() {
        return LocationProvider.getInstance().getLocation() != null;
    }

    /**
     * Both branches deliver a null location first, so only a stored departure can be shown
     * straight away. Without time left, the address list expands when location is usable and a
     * location request follows, handled by onLocationReceived.
     */
    private void startLocationFlow() {
        if (timeLeft()) {
            deliverLocation((Location) null);
            if (menuView != null) {
                menuView.setAddressesExpanded(false);
            }
        } else {
            deliverLocation((Location) null);
            if (hasLocationPermissions()) {
                if (menuView != null) {
                    menuView.setAddressesExpanded(true);
                }
            }
            requestLocationWithListener(initialLocationListener(), true);
        }
    }

    /**
     * From API 23 on, the permission must be granted too; before that, only the provider matters.
     */
    private boolean hasLocationPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            return hasLocationPermission() && isLocationProviderEnabled();
        }
        return isLocationProviderEnabled();
    }

    /**
     * The menu, map selection, marker and pin point 0 change together, so all four show departure.
     */
    private void setDepartureMode() {
        menuView.setDisplayingType(AddressSelectionState.SELECTING_DEPARTURE_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(MarkerKind.DEPARTURE);
        mapView.setMarkerKind(MarkerKind.DEPARTURE);
        pinView.setPoint(0);
    }

    /**
     * Same as setDepartureMode, for the arrival with pin point 1.
     */
    private void setArrivalMode() {
        menuView.setDisplayingType(AddressSelectionState.SELECTING_ARRIVAL_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(MarkerKind.ARRIVAL);
        mapView.setMarkerKind(MarkerKind.ARRIVAL);
        pinView.setPoint(1);
    }

    /**
     * Uses the arrival marker and selection, but pin point 2, the point used with intermediate
     * stops.
     */
    private void setSecondStopMode() {
        menuView.setDisplayingType(AddressSelectionState.SELECTING_ARRIVAL_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(MarkerKind.ARRIVAL);
        mapView.setMarkerKind(MarkerKind.ARRIVAL);
        pinView.setPoint(2);
    }

    /**
     * A saved marker kind is restored only while timeLeft() holds; otherwise, or with none saved,
     * departure is selected.
     */
    private void restoreAddressSelection() {
        MarkerKind markerKind = AddressRepository.getInstance().getSavedMarkerKind();
        if (markerKind != null && timeLeft()) {
            switch (markerKind) {
                case DEPARTURE:
                    setDepartureMode();
                    break;
                case ARRIVAL:
                    setArrivalMode();
                    break;
                default:
                    break;
            }
            mapView.refreshViews();
        } else {
            setDepartureMode();
        }
    }

    private void createPreScreenButtons() {
        preScreenButtons = new PreScreenButtonsView(this);
        preScreenButtons.setListener(this);
    }

    private void createMenuView() {
        menuView = new MainActivityMenuView(this);
        menuView.setNeedToMeasureView(true);
        menuView.setListener(this);
    }

    private void bindFinishGeocodingButton() {
        finishGeocodingButton.setText(R.string.fragment_referral_code_checked_button);
        finishGeocodingButton.setVisibility(View.GONE);
        finishGeocodingButton.setOnClickListener(view -> onFinishGeocodingClick(view));
    }

    /**
     * Returns to the mode saved by onMenuReset, stops map-position geocoding, and brings back the
     * normal crew markers. The controls come back after 1.5 s, and map selection is turned off at
     * once.
     */
    private void returnFromMapView() {
        screenMode = previousScreenMode;
        previousScreenMode = null;
        if (mapView != null) {
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(CrewsScreenMode.MAIN_SCREEN_CREWS);
            refreshMapIfResumed();
        }
        onMapInteractionEnd();
        ViewAnimations.setVisibleAnimated(finishGeocodingButton, false, null);
        if (!DriverSession.getInstance().isMapSelectionEnabled()) {
            ViewAnimations.setVisibleAnimated(pinView, false, null);
        }
        // Once hidden, the location button is moved off to the side by AnimationHelper's offset.
        ViewAnimations.setVisibleAnimated(currentLocationButton, false, () -> hideCurrentLocationButton());
        io.reactivex.disposables.Disposable subscription = io.reactivex.Completable.timer(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> showControls(), AppLogger.getInstance()::logException);
        disposables.add(subscription);
        DriverSession.getInstance().setMapSelectionActive(false);
    }

    private void registerCallbackHandler() {
        callbackHandler = new Handler();
        resetMenuRunnable = () -> resetMenuState();
    }

    /**
     * Long presses are only enabled when road events are, so onLongPress is reached only then.
     */
    private void bindMapView() {
        mapContainer = (FrameLayout) findViewById(R.id.main_activity_map_view_container);
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);
        boolean longPressable = RoadEventManager.getInstance().isRoadEventsEnabled();
        touchableLayer.setLongPressable(longPressable);
    }

    /**
     * Turns a marker into a stop position. Arrival with 3 stops gives 2, and with fewer than 2
     * stops gives 0. An intermediate marker is matched against the inner stops: with 4 stops, a
     * match at index 2 gives 1. No match, a null marker or an unknown type gives 0.
     */
    private int getStopIndexFromEvent(MapMarker mapMarker) {
        int index = 0;
        if (mapMarker != null) {
            Integer type = mapMarker.getMarkerType();
            if (type != null) {
                OrderManager orderManager = OrderManager.getInstance();
                if (type.intValue() == -101) {
                    int count = orderManager.getSelection().getStopTotal();
                    if (count >= 2) {
                        index = count - 1;
                    }
                } else if (type.intValue() == -103) {
                    List<AddressBeforeCreating> addresses = orderManager.getSelection().getStops();
                    if (addresses != null && addresses.size() > 2) {
                        int last = addresses.size() - 1;
                        for (int i = 1; i < last; i++) {
                            AddressBeforeCreating address = addresses.get(i);
                            if (address != null && GeoUtils.sameLocation(
                                    new LatLng(address.getLatitude(), address.getLongitude()), mapMarker.getPosition())) {
                                return i - 1;
                            }
                        }
                        return index;
                    }
                }
            }
        }
        return index;
    }

    /**
     * The first slide event of a drag moves the pre-screen buttons below the screen, switches to
     * departure and sets the menu margins. Later events only make both views visible and move
     * them.
     */
    private void onSlide(float offset) {
        if (!transitioningToPreScreenOnce) {
            transitioningToPreScreenOnce = true;
            ViewAnimations.placeBelowScreen(preScreenButtons);
            setDepartureMode();
            ViewAnimations.applyMenuBottomMargin(menuView);
            ViewAnimations.resetBottomMargin((View) preScreenButtons);
        }
        if (menuView.getVisibility() != View.VISIBLE) {
            menuView.setVisibility(View.VISIBLE);
        }
        if (preScreenButtons.getVisibility() != View.VISIBLE) {
            preScreenButtons.setVisibility(View.VISIBLE);
        }
        // The flag is set just above, so this holds in menu and pre-screen mode; in the map view
        // the margin and alpha are left unchanged.
        if (screenMode == ScreenMode.PRE_SCREEN_VIEW ? transitioningToPreScreenOnce
                : screenMode == ScreenMode.MENU_VIEW && transitioningToPreScreenOnce) {
            menuView.setBottomMargin(mainScreenSwitchButton.calculateOffset(offset));
            preScreenButtons.setContentAlpha(mainScreenSwitchButton.getProgress(offset));
        }
    }

    /**
     * A null intent or one without data does nothing; otherwise the contact URI is read and the
     * menu refreshes when the result arrives.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        io.reactivex.disposables.Disposable subscribe = OrderManager.getInstance().readPhoneFromContact(data)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onDeepLinkApplied(result), AppLogger.getInstance()::logException);
        disposables.add(subscribe);
    }

    /**
     * The location must be non-null, since its coordinates are read directly. A pending address
     * and the cached address are cleared before the map is centred on the new point, without the
     * post-geocoding animation.
     */
    private void onLocationChanged(Location location) {
        if (pinView != null) {
            pinView.showCrewsProgress();
        }
        if (mapView != null) {
            if (screenMode != ScreenMode.MAP_VIEW) {
                mapView.setMarkersDisplayingType(CrewsScreenMode.MAIN_SCREEN_CREWS);
            }
            mapView.showLocation(location);
        }
        OrderManager.getInstance().setPendingAddress((AddressBeforeCreating) null);
        LocationProvider.getInstance().clearCachedAddress();
        GeoPoint geoPoint = new GeoPoint();
        geoPoint.setLatitude(location.getLatitude());
        geoPoint.setLongitude(location.getLongitude());
        if (mapView != null) {
            mapView.setNeedToAnimateAfterGeocoding(false);
            showMapAfterDelay();
            mapView.showPoint(geoPoint, true);
        }
    }

    private void onFinishGeocodingClick(View view) {
        returnFromMapView();
    }

    /**
     * Logging methods like this one serve as error consumers for the subscriptions above.
     */
    private static void logError2(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * Sets the menu to departure selection and enables confirm before the bundle status screen
     * opens.
     */
    private void onSpecialTransportOrdersLoaded(List orders) throws Exception {
        if (menuView != null) {
            menuView.setDisplayingType(AddressSelectionState.SELECTING_DEPARTURE_ADDRESS);
            menuView.refreshViews();
            menuView.setConfirmEnabled(true);
        }
        openSpecialTransportAndRefresh();
    }

    /**
     * Runs only while the refresh is pending, a route is shown and the pre-screen is up. The flag
     * clears only when the address actually rises.
     */
    private void refreshPinForDeparture(AddressBeforeCreating departure) throws Exception {
        if (needPinRefresh && OrderManager.getInstance().isRouteShown() && screenMode == ScreenMode.PRE_SCREEN_VIEW) {
            if (pinView != null && pinView.isIdle() && departure != null && departure.isValid()) {
                needPinRefresh = false;
                pinView.showAddress(() -> refreshPinView());
            }
        }
    }

    /**
     * Ends the menu transition: sets menu mode, rotates the switch icon, runs the caller's
     * callback, and only then turns the switch back on.
     */
    private void finishPinAnimation(PinView.AnimationEndListener callback) {
        screenMode = ScreenMode.MENU_VIEW;
        menuCollapsed = false;
        mainScreenSwitchButton.rotateIcon(180.0F);
        if (mapView != null && menuView != null) {
            mapView.setMarkersDisplayingType(CrewsScreenMode.MAIN_SCREEN_CREWS);
        }
        if (callback != null) {
            callback.onAnimationEnd();
        }
        if (mainScreenSwitchButton != null) {
            mainScreenSwitchButton.setClickable(true);
            mainScreenSwitchButton.setDraggable(true);
        }
        if (menuView != null) {
            menuView.refreshViews();
        }
        refreshPinPosition();
    }

    private void moveMapTo(GeoPoint geoPoint) throws Exception {
        if (mapView != null) {
            mapView.showPoint(geoPoint, false);
        }
    }

    /**
     * The emitted value is not read. Unauthorized users, or those who must register again, are
     * sent to registration, and false filters them out of the onLayoutRefreshed chain.
     */
    private boolean checkAuthAndProceed(Boolean authorizedResult) throws Exception {
        boolean authorized = AuthManager.getInstance().isAuthorized();
        boolean reregistrationRequired = AuthManager.getInstance().isReregistrationRequired();
        if (!authorized || reregistrationRequired) {
            AuthActivity.startRegistration(this);
        }
        return authorized && !reregistrationRequired;
    }

    private void refreshPinView() {
        pinView.refreshViews();
    }

    /**
     * Switches to the program from the push key, re-initializes the app data, and restarts from
     * the initial screen.
     */
    private void restartFromPush() {
        VirtualServicesManager.getInstance().selectProgramByKey(PushProvider.getInstance().getVtmKey());
        AppDataProvider.getInstance().initialize();
        InitialActivity.start((Context) this);
        finish();
    }

    private static void emptyAction() throws Exception {
    }

    private void showMap() throws Exception {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void updatePinFromSettings() {
        ViewAnimations.setVisibleAnimated(pinView, DriverSession.getInstance().isMapSelectionEnabled(), null);
    }

    /**
     * The address is lowered 250 ms after the arrival transition, if it is still raised.
     */
    private void scheduleArrivalPin() {
        new Handler().postDelayed(() -> hidePinAfterDelay(), 250L);
    }

    private void hidePinAfterDelay() {
        if (!pinView.isIdle()) {
            pinView.hideAddress(false);
        }
    }

    private void scheduleDeparturePin() {
        new Handler().postDelayed(() -> hideDeparturePinAfterDelay(), 250L);
    }

    private void hideDeparturePinAfterDelay() {
        if (!pinView.isIdle()) {
            pinView.hideAddress(false);
        }
    }

    /**
     * Reopens the menu after map interaction; it is posted 1250 ms after a touch ends.
     */
    private void resetMenuState() {
        menuView.showMenu();
        menuCollapsed = false;
    }

    private void hideCurrentLocationButton() {
        ViewAnimations.resetSwitchMarginToMenu(currentLocationButton);
        currentLocationButton.setTranslationX(AnimationHelper.getOffset(currentLocationButton));
    }

    /**
     * Lowers a raised pin and then hides it if map selection is off, and syncs the map padding
     * with the menu height.
     */
    private void animatePinAndUpdateMenu() {
        if (!pinView.isIdle()) {
            pinView.hideAddressWithListener(true, () -> hidePinIfSelectionDisabled());
        } else if (!DriverSession.getInstance().isMapSelectionEnabled()) {
            ViewAnimations.setVisibleAnimated(pinView, false, null);
        }
        if (menuView != null) {
            menuView.refreshViews();
        }
        if (mapView != null && menuView != null) {
            mapView.setBottomPadding(menuView.getChildViewsHeight());
        }
    }

    private void hidePinIfSelectionDisabled() {
        if (!DriverSession.getInstance().isMapSelectionEnabled()) {
            ViewAnimations.setVisibleAnimated(pinView, false, null);
        }
    }

    private void resetPinOnBottomReached() {
        pinView.setPoint(0);
        pinView.setGeocodeInProgress(false);
        pinView.refreshViews();
    }

    private void hidePinAfterTopReached() {
        if (!DriverSession.getInstance().isMapSelectionEnabled()) {
            ViewAnimations.setVisibleAnimated(pinView, false, null);
        }
    }

    private void resetMenuDepartureMode() throws Exception {
        if (menuView != null) {
            menuView.setDisplayingType(AddressSelectionState.SELECTING_DEPARTURE_ADDRESS);
            menuView.refreshViews();
        }
    }

    private void refreshPinAfterDrawerClosed() {
        pinView.refreshViews();
    }

    private void schedulePinAndResetMap() {
        if (pinView != null && pinView.isIdle()) {
            pinView.showAddress(() -> refreshPinAfterInteraction());
            refreshMapIfResumed();
        }
    }

    private void refreshPinAfterInteraction() {
        pinView.refreshViews();
    }

    private void hidePinAndRefresh() {
        if (!DriverSession.getInstance().isMapSelectionEnabled()) {
            ViewAnimations.setVisibleAnimated(pinView, false, null);
        }
        refreshPinPosition();
    }

    private void lowerPinAfterCancel() {
        if (pinView.isIdle()) {
            pinView.showAddress(() -> onPinLoweredAfterCancel());
        }
    }

    /**
     * Clears the press fields after the delayed lowering has run, so a later touch finds nothing
     * to cancel.
     */
    private void onPinLoweredAfterCancel() {
        pinView.setGeocodeInProgress(false);
        pinView.refreshViews();
        pinView.resetCrewsProgress();
        pressHandler = null;
        pressRunnable = null;
    }

    /**
     * Controls return only when map selection is on or a touch hid them; the flag is cleared so
     * this happens once.
     */
    private void showControlsAfterCancel() {
        if (DriverSession.getInstance().isMapSelectionEnabled() || pendingMapRestore) {
            pendingMapRestore = false;
            showControls();
        }
    }

    private void lowerPinAfterRelease() {
        if (pinView.isIdle()) {
            pinView.showAddress(() -> onPinLoweredAfterRelease());
        }
    }

    private void onPinLoweredAfterRelease() {
        pinView.setGeocodeInProgress(false);
        pinView.refreshViews();
        pinView.resetCrewsProgress();
        pressHandler = null;
        pressRunnable = null;
    }

    private void showControlsAfterRelease() {
        if (DriverSession.getInstance().isMapSelectionEnabled() || pendingMapRestore) {
            pendingMapRestore = false;
            showControls();
        }
    }

    private void refreshPinDelayed() {
        pinView.refreshViews();
    }

    private void refreshPinAfterLower() {
        pinView.refreshViews();
    }

    /**
     * In the pre-screen the pin bounces; in menu mode it is lowered, and then its visibility
     * follows map selection.
     */
    private void handlePinAction() {
        if (screenMode == ScreenMode.PRE_SCREEN_VIEW) {
            pinView.bounce();
        } else if (screenMode == ScreenMode.MENU_VIEW) {
            pinView.hideAddressWithListener(false, () -> showPinBySelectionMode());
        }
    }

    private void showPinBySelectionMode() {
        ViewAnimations.setVisibleAnimated(pinView, DriverSession.getInstance().isMapSelectionEnabled(), null);
    }

    /**
     * The crew list is not read; this step turns into a time-zone lookup.
     */
    private MaybeSource<TimeZoneInfo> buildTimeZoneFlow(List crews) throws Exception {
        return buildTimeZoneMaybe();
    }

    /**
     * A ready cached session position is geocoded in preference to the received location;
     * otherwise the location is stored, the map shown and the location delivered.
     */
    private void onLocationReceived(Location location) {
        if (menuView != null) {
            menuView.setAddressesExpanded(false);
        }
        if (SessionManager.getInstance().isCacheReady()) {
            showGeocodedAddress(new GeoPoint(SessionManager.getInstance().getCacheState().toLocation()));
        } else {
            LocationProvider.getInstance().setLocation(location);
            showMapAfterDelay();
            deliverLocation(location);
        }
    }

    /**
     * Forwards the event to the map container, so the map still receives touches that the layer
     * handled.
     */
    private void dispatchMapTouch(MotionEvent event) {
        mapContainer.dispatchTouchEvent(event);
    }

    /**
     * Geocoding from the current position is allowed before the location request, so the result
     * can be turned into an address.
     */
    private void onFindLocationClick(View view) {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        requestLocationAsync(currentLocationListener(), true);
        if (!pinView.isIdle()) {
            pinView.hideAddress(true);
        }
    }

    private static void logErrorAlt2(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }

    private void animatePinFromCallback(PinView.AnimationEndListener callback) {
        animatePinTransition(callback);
    }

    private void openOrders(View view) {
        OrdersActivity.start((Context) this);
    }

    private static void logErrorAlt(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * Resets the switch button only if its top limit changed. With map selection on, the marker
     * follows the menu's displaying type. It then opens the map to touches, and stops the crew
     * stream while a bundle order is active or restarts it otherwise.
     */
    @Override
    public void onCrewTypesRequested() {
        if (mainScreenSwitchButton != null) {
            float topBound = ViewAnimations.getButtonTopLimit();
            if (mainScreenSwitchButton.getTopBoundY() != topBound) {
                mainScreenSwitchButton.setTopBoundY(topBound);
                mainScreenSwitchButton.setY(topBound);
            }
        }
        if (!OrderManager.getInstance().isRouteShown()) {
            // Without a shown route, the location button takes the switch button's bottom margin.
            setLocationButtonBottomMargin(ViewAnimations.getSwitchBottomMargin());
        }
        if (DriverSession.getInstance().isMapSelectionEnabled()) {
            if (menuView.getDisplayingType() == AddressSelectionState.SELECTING_DEPARTURE_ADDRESS) {
                mapView.setAddressTypeToSelectByMoving(MarkerKind.DEPARTURE);
                mapView.setMarkerKind(MarkerKind.DEPARTURE);
            } else {
                mapView.setAddressTypeToSelectByMoving(MarkerKind.ARRIVAL);
                mapView.setMarkerKind(MarkerKind.ARRIVAL);
            }
        }
        mapView.refreshViews();
        touchableLayer.setMapUserInteractionEnabled(true);
        currentLocationButton.setVisibility(View.VISIBLE);
        pinView.setPoint(0);
        updatePreScreenButtonsType();
        if (preScreenButtons != null) {
            preScreenButtons.refreshViews();
        }
        if (pinView != null && OrderDataManager.getInstance().isActive()) {
            pinView.resetCrewsProgress();
        }
        updatePinVisibility();
        updateOrdersButton();
        if (OrderDataManager.getInstance().isActive()) {
            disposeCrewsSubscriptions();
        } else {
            subscribeAvailableCrews();
        }
    }

    /**
     * Enters the map view with the saved marker kind. For an arrival, the stop number is selected
     * position + 1: position 1 with 2 stops selects the arrival, with 3 stops an intermediate
     * stop, and a number above the stop count changes nothing.
     */
    @Override
    public void onMenuReset() {
        MarkerKind markerKind = AddressRepository.getInstance().getSavedMarkerKind();
        if (markerKind != null) {
            switch (markerKind) {
                case DEPARTURE:
                    setDepartureMode();
                    break;
                case ARRIVAL: {
                    int currentStopIndex = OrderManager.getInstance().getSelectedPosition() + 1;
                    int addressCount = OrderManager.getInstance().getSelection().getStopTotal();
                    if (addressCount == currentStopIndex) {
                        setArrivalMode();
                        break;
                    }
                    if (currentStopIndex < addressCount) {
                        setSecondStopMode();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        ViewAnimations.setVisibleAnimated(finishGeocodingButton, true, null);
        if (mapView != null) {
            CrewsDisplayManager.getInstance().setCrewsVisible(true);
            mapView.setMarkersDisplayingType(CrewsScreenMode.PRE_SCREEN_CREWS);
            mapView.refreshViews();
        }
        hideControls();
        preScreenButtons.setVisibility(View.GONE);
        // The mode is saved before MAP_VIEW is set, so returnFromMapView can restore it.
        previousScreenMode = screenMode;
        screenMode = ScreenMode.MAP_VIEW;
        if (pinView != null) {
            pinView.hideAddress(false);
            ViewAnimations.setVisibleAnimated(pinView, true, null);
        }
        ViewAnimations.resetSwitchMargin(currentLocationButton);
        AnimationHelper.resetTranslation(currentLocationButton);
    }

    /**
     * Starts the crew progress on the pin only if crews are cached. In menu mode, the menu hides
     * once and any pending reopen is cancelled, so dragging keeps it hidden.
     */
    public void onMapInteractionStart() {
        List<Crew> crews = AvailableCrewCache.getInstance().getCrews();
        if (crews != null && !crews.isEmpty()) {
            pinView.showCrewsProgress();
        }
        if (screenMode == ScreenMode.MENU_VIEW) {
            if (!menuCollapsed) {
                menuView.hideMenu();
            }
            menuCollapsed = true;
            callbackHandler.removeCallbacks(resetMenuRunnable);
        }
        if (!pinView.isIdle()) {
            pinView.hideAddress(true);
        }
    }

    /**
     * After an address arrives, the pin is lowered again, the time zone reloaded for a departure,
     * and the crew stream restarted; the finish button becomes usable again.
     */
    @Override
    public void onGeocodingFinished() {
        menuView.setAddressesExpanded(false);
        pinView.setHintVisible(!AuthManager.getInstance().isAuthorized());
        pinView.setGeocodeInProgress(false);
        if (OrderManager.getInstance().isRouteShown() && screenMode == ScreenMode.PRE_SCREEN_VIEW
                || screenMode == ScreenMode.MAP_VIEW) {
            if (pinView.isIdle()) {
                pinView.showAddress(() -> refreshPinAfterLower());
            } else {
                // The pin is still animating, so it is refreshed 200 ms later.
                new Handler().postDelayed(() -> refreshPinDelayed(), 200L);
            }
        }
        if (AddressRepository.getInstance().getSavedMarkerKind() == MarkerKind.DEPARTURE) {
            subscribeTimeZone();
        }
        disposeCrewsSubscriptions();
        subscribeCrewsAfterAuth();
        updatePinVisibility();
        updateCurrentLocationButton();
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
        }
        finishGeocodingButton.setEnabled(true);
    }

    /**
     * In menu mode, the menu reopens after 1250 ms and a raised pin is lowered. In pre-screen
     * mode, the address rises after 1250 ms. Controls return after the same delay in every mode.
     */
    public void onMapInteractionEnd() {
        if (screenMode == ScreenMode.MENU_VIEW) {
            callbackHandler.removeCallbacks(resetMenuRunnable);
            callbackHandler.postDelayed(resetMenuRunnable, 1250L);
            if (pinView != null && !pinView.isIdle()) {
                pinView.hideAddressWithListener(true, () -> hidePinAndRefresh());
            }
        } else if (screenMode == ScreenMode.PRE_SCREEN_VIEW) {
            new Handler().postDelayed(() -> schedulePinAndResetMap(), 1250L);
        }
        new Handler().postDelayed(() -> showControls(), 1250L);
    }

    /**
     * Restarts road-event polling, so events added in the dialog are picked up.
     */
    @Override
    public void onDismissed() {
        disposeRoadEventsSubscription();
        subscribeRoadEvents();
    }

    /**
     * While a bundle order is active, route points are reset, the pin shows and returns to
     * departure, and crews stop. Otherwise the crew stream is restarted.
     */
    @Override
    public void onAddressesUpdated() {
        if (pinView != null) {
            pinView.setHintVisible(!AuthManager.getInstance().isAuthorized());
        }
        if (OrderManager.getInstance().isRouteShown() && preScreenButtons != null) {
            updatePreScreenButtonsType();
            preScreenButtons.refreshViews();
        }
        if (mapView != null) {
            mapView.refreshViews();
        }
        if (OrderDataManager.getInstance().isActive()) {
            OrderManager.getInstance().resetRoutePoints();
            if (pinView != null) {
                ViewAnimations.setVisibleAnimated(pinView, true, () -> setDepartureMode());
            }
            if (currentLocationButton != null) {
                ViewAnimations.setVisibleAnimated(currentLocationButton, true, null);
            }
            disposeCrewsSubscriptions();
            if (mapView != null) {
                mapView.refreshViews();
            }
        } else {
            disposeCrewsSubscriptions();
            subscribeAvailableCrews();
        }
    }

    @Override
    protected void onDrawerOpened() {
        // A raised address is lowered without animation while the drawer covers the screen.
        if (!pinView.isIdle()) {
            pinView.hideAddress(false);
        }
    }

    /**
     * Raises the address again only in the pre-screen with a shown route and a valid departure.
     */
    @Override
    protected void onDrawerClosed() {
        if (OrderManager.getInstance().isRouteShown() && screenMode == ScreenMode.PRE_SCREEN_VIEW) {
            AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
            if (pinView.isIdle() && departure != null && departure.isValid()) {
                pinView.showAddress(() -> refreshPinAfterDrawerClosed());
            }
        }
    }

    public void onResetLocation() {
        resetLocationAndMenu();
    }

    public void onOpenOrdersRequested() {
        OrdersActivity.start((Context) this);
    }

    @Override
    public void onNeutral() {
        exitWithResult();
    }

    /**
     * Opens the store page for this package, then exits on the next main-loop pass so the store
     * screen starts first.
     */
    @Override
    public void onDeprecatedVersionNegativeClicked() {
        startActivity(new Intent("android.intent.action.VIEW",
                Uri.parse(String.format("market://details?id=%s", getPackageName()))));
        new Handler().post(() -> exitWithResult());
    }

    public void onCallRequested() {
        setupLoggingButton(mainLayout);
        menuView.showMainMenuPager();
    }

    @Override
    public void onRequirementsRequested() {
        setupLoggingButton(mainLayout);
        menuView.onAddingPhone();
        menuView.setDisplayingType(AddressSelectionState.ADDING_PHONE);
        menuView.refreshViews();
    }

    /**
     * Payment options are shown again only while the session is not blocked.
     */
    @Override
    public void onNegative() {
        super.onNegative();
        if (ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().isNotBlocked()) {
            menuView.setDisplayingType(OrderSelection.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * The drag settled at the top: menu mode with the pre-screen buttons made transparent, crew
     * markers for the main screen, and the pin hidden unless map selection is on. Margins are
     * reset for the menu layout.
     */
    @Override
    public void onTopReached() {
        menuCollapsed = false;
        screenMode = ScreenMode.MENU_VIEW;
        preScreenButtons.setAlpha(0.0F);
        mainScreenSwitchButton.setClickable(true);
        if (mapView != null && menuView != null) {
            mapView.setMarkersDisplayingType(CrewsScreenMode.MAIN_SCREEN_CREWS);
            refreshPinPosition();
        }
        if (mapView != null && menuView != null) {
            mapView.setBottomPadding(menuView.getChildViewsHeight());
        }
        if (pinView != null) {
            if (!pinView.isIdle()) {
                pinView.hideAddressWithListener(true, () -> hidePinAfterTopReached());
            } else if (!DriverSession.getInstance().isMapSelectionEnabled()) {
                ViewAnimations.setVisibleAnimated(pinView, false, null);
            }
        }
        if (menuView != null) {
            menuView.refreshViews();
        }
        mainScreenSwitchButton.rotateIcon(180.0F);
        ViewAnimations.resetBottomMargin((View) preScreenButtons);
        ViewAnimations.resetSwitchMarginToMenu(mainScreenSwitchButton);
        ViewAnimations.resetSwitchMarginToMenu(currentLocationButton);
        refreshPinPosition();
    }

    /**
     * The drag settled at the bottom: pre-screen mode with the buttons opaque and crew markers for
     * the pre-screen. The departure address rises on the pin and departure selection is set.
     */
    @Override
    public void onBottomReached() {
        menuCollapsed = true;
        screenMode = ScreenMode.PRE_SCREEN_VIEW;
        preScreenButtons.setAlpha(1.0F);
        mainScreenSwitchButton.setClickable(true);
        ViewAnimations.resetSwitchMargin(currentLocationButton);
        ViewAnimations.resetSwitchMargin(mainScreenSwitchButton);
        if (mapView != null && preScreenButtons != null) {
            mapView.setMarkersDisplayingType(CrewsScreenMode.PRE_SCREEN_CREWS);
            refreshPinPosition();
        }
        if (mapView != null && menuView != null) {
            mapView.setBottomPadding(menuView.getChildViewsHeight());
        }
        if (pinView != null) {
            // With map selection off, the pin is lowered and then made visible again, so the
            // address below can rise from rest.
            if (!DriverSession.getInstance().isMapSelectionEnabled()) {
                pinView.hideAddress(false);
                ViewAnimations.setVisibleAnimated(pinView, true, null);
            }
            AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
            if (pinView.isIdle() && departure != null && departure.isValid()) {
                pinView.showAddress(() -> resetPinOnBottomReached());
            }
        }
        mainScreenSwitchButton.rotateIcon(0.0F);
        setDepartureMode();
        ViewAnimations.resetBottomMargin((View) preScreenButtons);
        refreshMapIfResumed();
    }

    /**
     * A release ends the drag in the other mode: from the pre-screen the menu comes up, and from
     * the menu the pre-screen slides in. The one-time slide flag is cleared first.
     */
    @Override
    public void onDragEnded() {
        if (menuView != null && preScreenButtons != null) {
            transitioningToPreScreenOnce = false;
            if (screenMode == ScreenMode.PRE_SCREEN_VIEW) {
                preparePinAnimation(() -> animatePinAndUpdateMenu());
            } else if (screenMode == ScreenMode.MENU_VIEW) {
                showPreScreenCrews();
            }
        }
    }

    @Override
    public void onNextPressed() {
        // The pin animation runs without a follow-up when commission is off or a bundle order is
        // active.
        if (!OrderManager.getInstance().isCommissionEnabled()
                || OrderDataManager.getInstance().isActive()) {
            preparePinAnimation((PinView.AnimationEndListener) null);
        }
    }

    /**
     * Ignored during a bundle order; otherwise the last stop is selected for editing.
     */
    @Override
    public void onNoAddressSelected() {
        if (!OrderDataManager.getInstance().isActive()) {
            removeLastStop();
        }
    }

    @Override
    public void onConfirmed() {
        mapView.pauseMap();
        AuthActivity.start((Context) this);
    }

    @Override
    public void onTryAgain() {
        exitToInitial();
    }

    @Override
    public void onCall() {
        String cityPhone = OrderRepository.getInstance().getFirstPhone();
        if (!TextUtils.isEmpty(cityPhone)) {
            PhoneDialer.dial(this, cityPhone);
            exitWithResult();
        }
    }

    @Override
    public void onChooseAnotherVtm() {
        SelectVtmActivity.start((Context) this);
    }

    @Override
    public void onExit() {
        exitWithResult();
    }

    @Override
    public void onPositionChanged(float offset) {
        onSlide(offset);
        moveCurrentLocationButton(offset);
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // A dialog opens only if road events are enabled, a token exists and at least one event
        // type has loaded; the press position is converted to map coordinates.
        if (RoadEventManager.getInstance().isRoadEventsEnabled() && AuthManager.getInstance().hasAuthToken()
                && RoadEventManager.getInstance().getRoadEventTypes() != null
                && RoadEventManager.getInstance().getRoadEventTypes().size() > 0) {
            GeoPoint location = mapView.screenToGeo(event.getX(), event.getY());
            RoadEventCreateDialog dialog = new RoadEventCreateDialog();
            dialog.setListener(this);
            dialog.setLocation(location);
            dialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void animateViewsExpanded(View anchor, View interrupt, View container, View[] overlays, int panelHeight,
            int listHeight, PropertyAnimator.EndListener onFinish) {
        // The menu height plus a normal margin becomes the target offset for the floating buttons.
        int margin = (int) getResources().getDimension(R.dimen.normal_margin);
        AnimationHelper.animateOrderPanel(anchor, interrupt, container, overlays, currentLocationButton,
                mainScreenSwitchButton, panelHeight, listHeight, menuView.getMenuHeight() + margin,
                wrapEndListener(onFinish));
    }

    @Override
    public void animateViewsCollapsed(View anchor, View interrupt, View container, View[] overlays, int panelHeight,
            PropertyAnimator.EndListener onFinish) {
        int margin = (int) getResources().getDimension(R.dimen.normal_margin);
        AnimationHelper.animateOrderPanelAlt(anchor, interrupt, container, overlays, currentLocationButton,
                mainScreenSwitchButton, menuView.getMenuTabsAndButtonView(), panelHeight,
                menuView.getMenuHeight() + margin, wrapEndListener(onFinish));
    }

    @Override
    public void onAddressSelected(AddressBeforeCreating address, boolean fromSuggestion) {
        // Ignored during a bundle order; a suggested address is also logged as a favourite
        // selection.
        if (!OrderDataManager.getInstance().isActive()) {
            selectArrivalAddress(address);
            if (fromSuggestion) {
                AnalyticsManager.getInstance().logFavoriteAddressSelected();
            }
        }
    }

    @Override
    public void onAddressSelected(MarkerKind addressType) {
        // Picking an address while the menu's previous view is visible clears the suggestion click
        // and the route points.
        if (menuView != null && menuView.isPreviousVisible()) {
            menuView.setSuggestedAddressClicked(false);
            OrderManager.getInstance().resetRoutePoints();
        }
        if (mapView != null && menuView != null) {
            mapView.setBottomPadding(menuView.getChildViewsHeight());
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(addressType);
            mapView.setMarkerKind(addressType);
            mapView.refreshViews();
        }
        if (currentLocationButton != null) {
            currentLocationButton.setVisibility(View.VISIBLE);
        }
        if (pinView != null) {
            pinView.setHintVisible(!AuthManager.getInstance().isAuthorized());
        }
        if (mainScreenSwitchButton != null) {
            if (OrderManager.getInstance().isRouteShown()) {
                mainScreenSwitchButton.setVisibility(View.VISIBLE);
            } else {
                mainScreenSwitchButton.setVisibility(View.GONE);
            }
        }
        if (addressType == MarkerKind.DEPARTURE) {
            subscribeTimeZone();
        }
        updatePinVisibility();
        updateCurrentLocationButton();
        // A cleared destination returns to departure selection, but only once map selection is no
        // longer active.
        if (pendingDestinationReset && !DriverSession.getInstance().isMapSelectionActive()) {
            pendingDestinationReset = false;
            setDepartureMode();
        }
    }

    @Override
    public void onAddressTextChanged(MarkerKind addressType, String addressText) {
        // True only for a non-departure field whose text is empty; any other change clears it.
        pendingDestinationReset = addressType != MarkerKind.DEPARTURE && TextUtils.isEmpty(addressText);
    }

    @Override
    public void onMapMarkerClicked(MapMarker marker) {
        if (marker != null && menuView != null) {
            Integer type = marker.getMarkerType();
            if (type != null) {
                // -105 road event, -103 intermediate stop, -101 arrival, -100 departure
                switch (type) {
                    case -105:
                        if (RoadEventManager.getInstance().isRoadEventsEnabled()) {
                            showRoadEvent(marker);
                        }
                        break;
                    case -103:
                        menuView.showAllAddressesEditing();
                        AnalyticsManager.getInstance().logStopMarkerClick();
                        break;
                    case -101: {
                        // With more than 2 stops, the arrival marker opens editing of all
                        // addresses instead of a single stop.
                        if (OrderManager.getInstance().getSelection().getStopTotal() > 2) {
                            menuView.showAllAddressesEditing();
                            break;
                        }
                        int stopIndex = getStopIndexFromEvent(marker);
                        OrderManager.getInstance().setSelectedPosition(stopIndex);
                        onArrivalSuggestedShown();
                        menuView.onArrivalAddressPicked();
                        AnalyticsManager.getInstance().logArrivalMarkerClick();
                        break;
                    }
                    case -100:
                        onSuggestedShown();
                        menuView.onSuggestedAddressPicked();
                        AnalyticsManager.getInstance().logDepartureMarkerClick();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onStateChanged(AddressSelectionState displayType) {
        switch (displayType) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS: {
                unlockDrawerMenu();
                boolean pinResetRequired = OrderManager.getInstance().getSelection().isEditedOrder();
                if (pinView != null && pinResetRequired) {
                    OrderManager.getInstance().getSelection().setEdited(false);
                    if (!OrderManager.getInstance().isRouteEditable()) {
                        pinView.showCrewsProgress();
                        disposeCrewsSubscriptions();
                        subscribeAvailableCrews();
                    }
                }
                break;
            }
            default:
                lockDrawerMenu();
                break;
        }
    }

    @Override
    public void onTabsShown(MenuTabsAndButtonView view) {
        boolean preScreenEnabled = OrderManager.getInstance().isRouteShown();
        int margin = (int) getResources().getDimension(R.dimen.normal_margin);
        AnimationHelper.animateTabButton(view, currentLocationButton, preScreenEnabled ? mainScreenSwitchButton : null,
                menuView.getMenuHeight() + margin);
    }

    /**
     * One event object is sent twice, first as a down and then as an up, so a tap reaches the map
     * as a complete click.
     */
    @Override
    public void onTap(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(event);
    }

    @Override
    public void onTabsHidden(MenuTabsAndButtonView view) {
        boolean preScreenEnabled = OrderManager.getInstance().isRouteShown();
        int margin = (int) getResources().getDimension(R.dimen.normal_margin);
        AnimationHelper.animateTabButton(view, currentLocationButton,
                preScreenEnabled ? mainScreenSwitchButton : null,
                OrderDataManager.getInstance().isActive(), menuView.getMenuHeight() + margin);
    }

    /**
     * Clears translation first, so the margin alone places the button.
     */
    public void setLocationButtonBottomMargin(int bottomMargin) {
        currentLocationButton.setTranslationY(0.0F);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) currentLocationButton.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        currentLocationButton.setLayoutParams(layoutParams);
        currentLocationButton.requestLayout();
    }

    /**
     * Down, without a long press pending, starts a gesture, marks the map busy and begins pin
     * geocoding. Up, without a long press, marks the map idle and schedules restores. Cancel
     * schedules the same restores without touching the idle flag. Each action that can change the
     * pin cancels the pending press runnable first.
     */
    @Override
    public void onMapTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && !touchableLayer.isLongPressPending()) {
            mapView.beginMapGesture();
            DriverSession.getInstance().setMapIdle(false);
            cancelMapUserInteraction();
            pinView.setGeocodeInProgress(true);
            switch (screenMode) {
                case MENU_VIEW:
                    // With map selection off, menu mode only disables map-position geocoding and
                    // leaves the controls in place.
                    if (!DriverSession.getInstance().isMapSelectionEnabled()) {
                        mapView.setCanGeocodeFromMapPosition(false);
                        break;
                    }
                    pendingMapRestore = true;
                    mapView.setCanGeocodeFromMapPosition(true);
                    onMapInteractionStart();
                    hideControls();
                    break;
                case PRE_SCREEN_VIEW:
                    pendingMapRestore = true;
                    mapView.setCanGeocodeFromMapPosition(true);
                    onMapInteractionStart();
                    hideControls();
                    break;
                case MAP_VIEW:
                    mapView.setCanGeocodeFromMapPosition(true);
                    pinView.showCrewsProgress();
                    onMapInteractionStart();
                    break;
                default:
                    break;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && !touchableLayer.getLongPressed()) {
            DriverSession.getInstance().setMapIdle(true);
            scheduleMapUserInteraction();
            if (pressHandler != null && pressRunnable != null) {
                pressHandler.removeCallbacks(pressRunnable);
                pressHandler = null;
                pressRunnable = null;
            }
            switch (screenMode) {
                case MENU_VIEW:
                    // The menu reopens 1250 ms after release only if it was collapsed.
                    if (menuView != null && menuCollapsed) {
                        callbackHandler.removeCallbacks(resetMenuRunnable);
                        callbackHandler.postDelayed(resetMenuRunnable, 1250L);
                    }
                    new Handler().postDelayed(() -> showControlsAfterRelease(), 1250L);
                    break;
                case PRE_SCREEN_VIEW:
                    // In the pre-screen, the address rises 1250 ms after release; controls return
                    // at once if map selection is on or the touch hid them.
                    pressHandler = new Handler();
                    pressRunnable = () -> lowerPinAfterRelease();
                    pressHandler.postDelayed(pressRunnable, 1250L);
                    if (!DriverSession.getInstance().isMapSelectionEnabled() && !pendingMapRestore) {
                        break;
                    }
                    pendingMapRestore = false;
                    showControls();
                    break;
                default:
                    break;
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (pressHandler != null && pressRunnable != null) {
                pressHandler.removeCallbacks(pressRunnable);
                pressHandler = null;
                pressRunnable = null;
            }
            switch (screenMode) {
                case MENU_VIEW:
                    if (menuView != null && menuCollapsed) {
                        callbackHandler.removeCallbacks(resetMenuRunnable);
                        callbackHandler.postDelayed(resetMenuRunnable, 1250L);
                    }
                    new Handler().postDelayed(() -> showControlsAfterCancel(), 1250L);
                    break;
                case PRE_SCREEN_VIEW:
                    pressHandler = new Handler();
                    pressRunnable = () -> lowerPinAfterCancel();
                    pressHandler.postDelayed(pressRunnable, 1250L);
                    if (!DriverSession.getInstance().isMapSelectionEnabled() && !pendingMapRestore) {
                        break;
                    }
                    pendingMapRestore = false;
                    showControls();
                    break;
                default:
                    break;
            }
        }
        // Cancel events are not forwarded, so the map never gets a cancelled gesture from this
        // layer.
        if (event.getAction() != MotionEvent.ACTION_CANCEL) {
            dispatchMapTouch(event);
        }
    }

    @Override
    public void onHeightChanged(int height) {
        // A height of zero or less is ignored.
        if (mapView != null && height > 0) {
            mapView.setBottomPadding(height);
            mapView.refreshViews();
        }
    }

    @Override
    public void onNothingSelected() {
        menuView.refreshViews();
    }

    @Override
    public void onCrewTypesChanged() {
        disposeCrewsSubscriptions();
        subscribeAvailableCrews();
    }

    @Override
    public void onGeocodingStarted() {
        menuView.setAddressesExpanded(true);
        finishGeocodingButton.setEnabled(false);
    }

    @Override
    public void onAddressNotFound() {
        if (OrderManager.getInstance().isRouteShown() && screenMode == ScreenMode.PRE_SCREEN_VIEW) {
            if (pinView.isIdle()) {
                pinView.showAddress(() -> handlePinAction());
            } else {
                pinView.bounce();
            }
        }
    }

    @Override
    public void onClosed() {
        menuView.setDisplayingType(AddressSelectionState.SELECTING_ARRIVAL_ADDRESS);
        menuView.refreshViews();
    }

    @Override
    public void onPositive() {
        String phone = OrderRepository.getInstance().getTaxiOfficePhone();
        if (phone != null) {
            PhoneDialer.dial(this, phone);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. Code 42 re-enables confirm and starts crew selection only
        // when a PaymentData with a non-empty token is present.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 421) {
                if (menuView != null) {
                    menuView.resetAddressAndCrewGroups();
                }
            } else if (requestCode == 422) {
                handleDeepLink(data);
            } else if (requestCode == 42) {
                menuView.setConfirmEnabled(true);
                OrderManager.getInstance().setSearchActive(true);
                PaymentData paymentData = PaymentData.getFromIntent(data);
                String token = extractToken(paymentData);
                if (paymentData != null && !TextUtils.isEmpty(token)) {
                    ru.zenrenix.taxophone.provider.price.SessionManager.getInstance().getState().setGooglePayToken(token);
                    SelectCrewActivity.startCreatingOrder((Context) this);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The menu gets the first chance to handle back; handleBackPress runs only if it declines.
        if (!(menuView != null && menuView.handleBackPressed())) {
            handleBackPress();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before the subscriptions start, because their handlers use mapView,
        // menuView and the buttons. preScreenButtons is created after the routing subscriptions,
        // so those handlers see it only once it exists.
        super.onCreate(savedInstanceState);
        setMode(MenuActivity.ScreenMode.MAIN_ACTIVITY);
        initMenu(R.layout.activity_main);
        if (SessionManager.getInstance().isCacheReady()) {
            applyPresetLocationMode();
        }
        bindViews();
        bindPinAndClick();
        bindMapView();
        createMenuView();
        bindFinishGeocodingButton();
        registerCallbackHandler();
        subscribeOrdersState();
        subscribeBusinessState();
        subscribeCombinedSettings();
        createPreScreenButtons();
        restoreAddressSelection();
        subscribeEventSync();
        subscribeHeightChanges();
        subscribeCompanyChanges();
    }

    @Override
    protected void onDestroy() {
        AppLogger.getInstance().logMessage(MainActivity.class, "onDestroy");
        // Pending timers and streams are cancelled before the map is released.
        disposables.clear();
        menuView.stopSubscriptions();
        mapView.releaseMap();
        mapView = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshDrawer();
        if (SessionManager.getInstance().isCacheReady()) {
            applyPresetLocationMode();
        }
        // A map that never initialized is replaced with a new instance.
        if (!mapView.isMapInitialized()) {
            removeMapView();
            createMapView();
        }
        ensureDisplayingType();
        syncAddressTypeWithMenu();
        // A handled push skips the guides check.
        if (handlePushNotification()) {
            return;
        }
        CacheManager cacheManager = CacheManager.getInstance();
        if (cacheManager.hasOptions() && cacheManager.isGuidesNotShown()) {
            GuidesActivity.start((Context) this);
        }
    }

    @Override
    protected void onPause() {
        // Hides the map, cancels the delayed pin lowering, saves the map state and turns geocoding
        // off. Crew and road-event streams stop and needPinRefresh is set for the next resume.
        hideMap();
        if (pressHandler != null && pressRunnable != null) {
            pressHandler.removeCallbacks(pressRunnable);
            pressHandler = null;
            pressRunnable = null;
        }
        if (mapView != null) {
            mapView.saveMapState();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            activityResumed = false;
        }
        callbackHandler.removeCallbacks(resetMenuRunnable);
        if (menuView != null) {
            menuView.stopSubscriptions();
        }
        disposeCrewsSubscriptions();
        disposeRoadEventsSubscription();
        AvailableCrewCache.getInstance().stopUpdates();
        needPinRefresh = true;
        if (preScreenButtons != null) {
            preScreenButtons.pauseUpdates();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        if (OrderManager.getInstance().isRouteShown()) {
            if (preScreenButtons != null) {
                preScreenButtons.refreshViews();
                if (screenMode == ScreenMode.PRE_SCREEN_VIEW) {
                    mainScreenSwitchButton.rotateIcon(0.0F);
                } else if (screenMode == ScreenMode.MENU_VIEW) {
                    mainScreenSwitchButton.rotateIcon(180.0F);
                }
            }
        }
        if (menuView != null) {
            menuView.refreshViews();
        }
        if (mapView != null) {
            // A null mode counts as pre-screen for the crew markers, while the map view keeps its
            // current ones.
            if (screenMode != null && screenMode != ScreenMode.PRE_SCREEN_VIEW) {
                if (screenMode == ScreenMode.MENU_VIEW) {
                    mapView.setMarkersDisplayingType(CrewsScreenMode.MAIN_SCREEN_CREWS);
                }
            } else {
                mapView.setMarkersDisplayingType(CrewsScreenMode.PRE_SCREEN_CREWS);
            }
            subscribeRoutePoints();
            mapView.refreshViews();
            AvailableCrewCache.getInstance().startUpdates();
            subscribeCrewsAfterAuth();
            subscribeRoadEvents();
            refreshPinPosition();
        }
        updatePinVisibility();
        updateCurrentLocationButton();
        if (OrderManager.getInstance().getSelection().getFirstStop() != null) {
            needPinRefresh = true;
        }
        refreshScreenState();
        updateOrdersButton();
        if (!hasSavedCoords()) {
            checkLocationSetup();
            startLocationFlow();
        } else {
            AppLogger.getInstance().logTaggedMessage(getClass(), "Initial_load", "coords exists");
            LocationProvider locationProvider = LocationProvider.getInstance();
            if (locationProvider.isLocationChanged()) {
                locationProvider.setActive(false);
                Location lastLocation = locationProvider.getLocation();
                if (lastLocation != null) {
                    showGeocodedAddress(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
                }
            }
        }
        showMapAfterDelay();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-measures the screen height and rebuilds the screen state each time the activity
        // becomes visible.
        registerLayoutListener();
        refreshScreenState();
        if (mapView != null) {
            mapView.startMap();
            if (screenMode == ScreenMode.MENU_VIEW) {
                mapView.setMarkersDisplayingType(CrewsScreenMode.MAIN_SCREEN_CREWS);
            } else if (screenMode == ScreenMode.PRE_SCREEN_VIEW) {
                mapView.setMarkersDisplayingType(CrewsScreenMode.PRE_SCREEN_CREWS);
            }
            mapView.refreshViews();
        }
        if (currentLocationButton != null) {
            updateButtonVisibility();
        }
    }

    @Override
    protected void onStop() {
        // The map is paused before it is stopped.
        mapView.pauseMap();
        mapView.stopMap();
        super.onStop();
    }

    /**
     * A complete selection with a tariff and a crew only resets the menu. Otherwise confirm is
     * disabled and a chain runs: check auth, reload orders, load crews, load the time zone, then
     * check payment. An unauthorized user ends the chain through the filter.
     */
    @Override
    public void onLayoutRefreshed() {
        if (OrderManager.getInstance().getSelection().isReady()
                && OrderManager.getInstance().hasSelectedTariff()
                && OrderManager.getInstance().hasCrew()) {
            resetLocationAndMenu();
            return;
        }
        menuView.setConfirmEnabled(false);
        io.reactivex.disposables.Disposable subscription = AuthManager.getInstance().checkAuthorization()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter((io.reactivex.functions.Predicate<Boolean>) authorized -> checkAuthAndProceed(authorized))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(authorized -> buildOrderFlow(authorized))
                .flatMap(ready -> loadAvailableCrews(ready))
                .flatMap(crews -> buildTimeZoneFlow(crews))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(timeZone -> onTimeZoneLoaded(timeZone), error -> onCreateOrderError(error));
        disposables.add(subscription);
    }

    @Override
    public void onTabsClosed() {
        // Confirm stays disabled until onSpecialTransportCheck or its error handler enables it
        // again.
        menuView.setConfirmEnabled(false);
        showStoragePermissionMessage(allowed -> onSpecialTransportCheck(allowed));
    }

    public void onAddCardRequested() {
        AddCardActivity.start((Activity) this);
    }

    @Override
    public void onSuggestedShown() {
        mapView.setAddressTypeToSelectByMoving(MarkerKind.DEPARTURE);
        mapView.refreshViews();
        mapView.setMarkerKind(MarkerKind.DEPARTURE);
        currentLocationButton.setVisibility(View.GONE);
        pinView.setPoint(0);
        refreshMapIfResumed();
    }

    @Override
    protected void onCrewListReset() {
        if (menuView != null) {
            menuView.showMainMenuPager();
        }
    }

    @Override
    public void onArrivalSuggestedShown() {
        mapView.setAddressTypeToSelectByMoving(MarkerKind.ARRIVAL);
        mapView.refreshViews();
        mapView.setMarkerKind(MarkerKind.ARRIVAL);
        currentLocationButton.setVisibility(View.GONE);
        pinView.setPoint(1);
        refreshMapIfResumed();
    }

    @Override
    public void onAllAddressesEditingShown() {
        mapView.setAddressTypeToSelectByMoving(MarkerKind.ARRIVAL);
        mapView.refreshViews();
        mapView.setMarkerKind(MarkerKind.ARRIVAL);
        currentLocationButton.setVisibility(View.GONE);
        pinView.setPoint(2);
        refreshMapIfResumed();
    }

    @Override
    public void onTimeChanged() {
        if (menuView != null) {
            OrderManager.getInstance().resetRoutePoints();
            mapView.setAddressTypeToSelectByMoving(MarkerKind.DEPARTURE);
            mapView.refreshViews();
        }
        if (menuView != null) {
            menuView.setDisplayingType(AddressSelectionState.SELECTING_DEPARTURE_ADDRESS);
            menuView.refreshViews();
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
        setMapAddressType(MarkerKind.DEPARTURE);
        updatePinVisibility();
        updateCurrentLocationButton();
        refreshPinPosition();
    }

    @Override
    public void onMenuCollapsed() {
        OrderManager.getInstance().resetRoutePoints();
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(MarkerKind.ARRIVAL);
            mapView.refreshViews();
        }
        if (pinView != null) {
            pinView.setPoint(1);
        }
        if (menuView != null) {
            menuView.showSuggestedAddresses();
        }
    }

    /**
     * The three layouts tracked in screenMode: the bottom menu, the pre-screen buttons, and the
     * full map opened for picking a point.
     */
    public enum ScreenMode {
        MENU_VIEW,
        PRE_SCREEN_VIEW,
        MAP_VIEW
    }
}
