/*
 * Shows the history of order bundles held by the shared OrderDataManager, first as a list and
 * then, for a picked bundle, as a detail view with crew info, bundle info and a map. onCreate
 * binds the views, builds the map, sets up the top bar and list, then starts an Rx chain that
 * refreshes crews and orders off the main thread and fills the list. Tapping a row formats the
 * bundle's time zone, then setMode loads that bundle's orders, attaches route points to the first
 * one and switches to detail mode. The screenMode field decides whether back returns to the list
 * or leaves the screen. Every subscription goes into one CompositeDisposable that onDestroy
 * clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.Order;
import ru.zenrenix.taxophone.provider.orderbundle.OrderBundle;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.adapters.HistorySpecTransportAdapter;
import ru.zenrenix.taxophone.view.dialogs.EmptyOrdersDialog;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.markers.CreateOrderMode;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;

public class BundlesHistoryActivity extends RestartingActivity
        implements MapViewTouchableLayer.TouchListener, SpecialTransportBottomView.BottomViewListener,
        SpecialTransportBundleInfoView.BundleInfoListener, SpecialTransportCrewInfoView.CrewInfoListener {

    /**
     * Holds every subscription started in this activity so onDestroy can cancel them together;
     * clear() leaves it reusable, unlike dispose().
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private TopBarView topBarView;
    private RecyclerView recyclerView;
    private HistorySpecTransportAdapter adapter;
    private MapViewTouchableLayer touchableMapLayer;
    private MapViewBase mapView;
    private SpecialTransportBundleInfoView bundleInfoView;
    private SpecialTransportCrewInfoView crewInfoView;
    private SpecialTransportBottomView bottomView;
    private TextView emptyView;
    /**
     * Set to LIST by providerName and to DETAIL by onLocationChanged; locationPriority reads it on
     * back.
     */
    private ScreenMode screenMode;
    /**
     * Filled once by observeLayout; zero means not yet measured, and updateMapPadding waits for
     * both this and crewHeight.
     */
    private int bottomHeight;
    private int crewHeight;
    /**
     * Orders of the bundle shown in detail mode; findOrderById searches only this list.
     */
    private List<Order> orders;

    /**
     * Runs from both layout callbacks, so whichever fires second applies the padding. Example:
     * bottom 120, crew 300, base offset 16 gives 436.
     */
    private void updateMapPadding() {
        if (bottomHeight != 0 && crewHeight != 0) {
            int padding = bottomHeight + crewHeight + AnimationHelper.getBaseOffset();
            mapView.setBottomPadding(padding);
        }
    }

    /**
     * Needs recyclerView already bound by onDeclineRate; a row tap passes its adapter position to
     * setTabsVisibility.
     */
    private void onPositive() {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistorySpecTransportAdapter();
        adapter.setOnItemSelectedListener(this::setTabsVisibility);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Binds and configures the layout's views; onCreate calls it first because the later setup
     * methods dereference these fields.
     */
    private void onDeclineRate() {
        topBarView = findViewById(R.id.top_bar_view);
        recyclerView = findViewById(R.id.recycler);
        touchableMapLayer = findViewById(R.id.map_touchable_layer);
        bottomView = findViewById(R.id.bottom_view);
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.HISTORY);
        crewInfoView = findViewById(R.id.crews_view);
        crewInfoView.setListener(this);
        bundleInfoView = findViewById(R.id.info_view);
        bundleInfoView.setListener(this);
        emptyView = findViewById(R.id.history_empty);
        emptyView.setText(R.string.bundles_history_empty);
    }

    private void setEmptyVisible(boolean isVisible) {
        emptyView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the info view only when a bundle with this id is found; on a null or empty list, or no
     * match, the view is left unchanged.
     */
    private void selectBundleById(long currentBundleId) {
        List<OrderBundle> bundles = OrderDataManager.getInstance().getBundleOrders();
        if (bundles != null && !bundles.isEmpty()) {
            for (OrderBundle bundle: bundles) {
                if (bundle != null && bundle.getId() == currentBundleId) {
                    // The list entry is wrapped in the driver model's OrderBundle type, which is
                    // what the info view accepts.
                    bundleInfoView.setCurrentBundle(new ru.zenrenix.taxophone.provider.driver.model.OrderBundle(bundle));
                    bundleInfoView.refreshViews();
                    bundleInfoView.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
    }

    /**
     * The top bar's button behaves exactly like the system back key.
     */
    private void onLoggingButtonClick(View v) {
        locationPriority();
    }

    /**
     * Skips all setup if the top bar view was not found in the layout.
     */
    private void onCodeSent() {
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.bundles_history_menu_title));
            topBarView.setClickListener(this::onLoggingButtonClick);
            topBarView.setBackButtonState(true, false);
            topBarView.setShouldShowTitle(true);
            topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
            topBarView.refreshViews();
        }
    }

    /**
     * refreshCrews' list is carried through loadBundlesSingle to onBundlesLoaded; the progress
     * view stays shown until either the success or error callback hides it.
     */
    private void onRate() {
        setProgressVisible(true);
        OrderDataManager dataManager = OrderDataManager.getInstance();
        io.reactivex.disposables.Disposable disposable = dataManager.refreshCrews()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap((Function<List, SingleSource<List>>) orders -> loadBundlesSingle(dataManager, orders))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onBundlesLoaded, this::logError);
        disposables.add(disposable);
    }

    /**
     * The empty hint follows the list passed down the chain, while providerName fills the adapter
     * from getBundleOrders.
     */
    private void onBundlesLoaded(List orders) throws Exception {
        setProgressVisible(false);
        providerName();
        setEmptyVisible(orders == null || orders.isEmpty());
    }

    private void setProgressVisible(boolean isVisible) {
        findViewById(R.id.download_progress).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Used as the Rx error handler for the initial load: hides progress, then logs and shows a
     * toast.
     */
    private void logError(Throwable throwable) throws Exception {
        setProgressVisible(false);
        onLocationError(throwable);
    }

    /**
     * map(types -> orders) drops loadOrders' result and re-emits the earlier list, so loadOrders
     * only orders the calls and its errors still reach the subscriber.
     */
    private static SingleSource<List> loadBundlesSingle(OrderDataManager dataManager, List orders) throws Exception {
        return dataManager.loadOrders().map(types -> orders).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Registers this activity for the bottom view's callbacks and sets its button label.
     */
    private void usesDeviceProvider() {
        bottomView.setListener(this);
        bottomView.setButtonText(R.string.bundles_history_menu_title);
    }

    /**
     * Restores list mode: shows top bar and list, hides both detail views, reloads the adapter
     * from the manager and marks LIST. Used after the first load, on back from detail and by the
     * bundle button.
     */
    private void providerName() {
        topBarView.setVisibility(View.VISIBLE);
        adapter.setItems(OrderDataManager.getInstance().getBundleOrders());
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        crewInfoView.setVisibility(View.GONE);
        bundleInfoView.setVisibility(View.GONE);
        screenMode = ScreenMode.LIST;
    }

    /**
     * In DETAIL it clears the map and fades back to the list; otherwise it calls the framework's
     * back handling directly, which bypasses this class's override and so cannot loop.
     */
    private void locationPriority() {
        if (screenMode == ScreenMode.DETAIL) {
            if (mapView != null) {
                mapView.clearMap();
            }
            gpsUsageMessage();
            providerName();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts a 250 ms fade on the root; only visibility changes made after this call in the same
     * frame are animated.
     */
    private void gpsUsageMessage() {
        TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.root),
                new Fade().setDuration(250L));
    }

    /**
     * The bounds check ignores positions outside the manager's current bundle list, for instance
     * if that list changed after the rows were drawn.
     */
    private void setTabsVisibility(int position) {
        List<OrderBundle> bundles = OrderDataManager.getInstance().getBundleOrders();

        if (bundles != null && !bundles.isEmpty() && position >= 0 && position < bundles.size()) {
            OrderBundle bundle = bundles.get(position);
            io.reactivex.disposables.Disposable disposable = TimeZoneManager.getInstance().formatTimeZone(bundle)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(timeZoneInfo -> onBundleDetailsLoaded(bundle, timeZoneInfo),
                            AppLogger.getInstance()::logException);
            disposables.add(disposable);
        }
    }

    /**
     * Runs the expand animation on the info view's inner views and calls onExpandFinished when it
     * ends.
     */
    @Override
    public void onBundleInfoClick() {
        AnimationHelper.animateBundleInfo(
                bundleInfoView,
                bundleInfoView.getInnerViews(),
                bundleInfoView::onExpandFinished
        );
    }

    /**
     * Only the bundle is passed on; the time zone result is not used here.
     */
    private void onBundleDetailsLoaded(OrderBundle bundle, TimeZoneInfo timeZone) throws Exception {
        setMode(bundle);
    }

    /**
     * Shared error handler for bundle and track loads: logs the throwable and shows a short toast.
     */
    private void onLocationError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
        Toast.makeText(
                this,
                ru.zenrenix.taxophone.R.string.dialog_about_unable_to_cancel_order_title,
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Shown when a picked bundle has no orders; the screen stays in list mode.
     */
    private void showEmptyDialog() {
        new EmptyOrdersDialog().showSafely(getSupportFragmentManager(), "EMPTY_ORDERS_BUNDLE_DIALOG_TAG", this);
    }

    /**
     * Sets the current bundle and refreshes the map whatever the result; only a non-empty order
     * list switches to DETAIL.
     */
    private void onLocationChanged(OrderDataManager dataManager,
                                        OrderBundle bundle,
                                        List orders) throws Exception {
        this.orders = orders;
        dataManager.setCurrentBundle(bundle);
        refreshMap();
        if (orders != null && !orders.isEmpty()) {
            showOrderDetails(orders);
            selectBundleById(bundle.getId());
            screenMode = ScreenMode.DETAIL;
        } else {
            showEmptyDialog();
        }
    }

    /**
     * The caller guarantees a non-empty list, since the status text comes from the first order's
     * state.
     */
    private void showOrderDetails(List orders) {
        gpsUsageMessage();
        recyclerView.setVisibility(View.GONE);
        topBarView.setVisibility(View.GONE);
        crewInfoView.setOrders(orders);
        crewInfoView.refreshOrders();
        crewInfoView.setVisibility(View.VISIBLE);
        String orderState = ((Order) orders.get(0)).getState();
        crewInfoView.setStatusText(Order.getStatusText(orderState));
    }

    private void refreshMap() {
        if (mapView != null) {
            mapView.update();
        }
    }

    /**
     * fetchFirstOrderDetails runs on the io thread because it makes a blocking call; results are
     * delivered on the main thread.
     */
    public void setMode(OrderBundle bundle) {
        OrderDataManager dataManager = OrderDataManager.getInstance();
        io.reactivex.disposables.Disposable disposable = dataManager.loadBundleOrders(bundle.getId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(this::fetchFirstOrderDetails)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(l -> onLocationChanged(dataManager, bundle, l),
                        this::onLocationError);
        disposables.add(disposable);
    }

    /**
     * Each listener removes itself on its first call, so each height is measured once; measure(0,
     * 0) passes unspecified specs, giving the view's wrapped size.
     */
    private void observeLayout() {
        bottomView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                bottomView.measure(0, 0);

                bottomHeight = bottomView.getMeasuredHeight();
                updateMapPadding();
            }
        });

        crewInfoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                crewInfoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                crewInfoView.measure(0, 0);

                crewHeight = crewInfoView.getMeasuredHeight();
                updateMapPadding();
            }
        });
    }

    /**
     * Attaches the first order's route points as its crew members and makes it the current order;
     * the list itself is returned unchanged, and null or empty lists pass straight through.
     */
    private List<Order> fetchFirstOrderDetails(List<Order> orders) throws IOException {
        if (orders != null && !orders.isEmpty()) {
            Order firstOrder = orders.get(0);
            if (firstOrder != null) {
                List crewMembers = OrderManager.getInstance().loadRoutePoints(firstOrder.getId());
                firstOrder.setCrewMembers(crewMembers);
                OrderDataManager.getInstance().setCurrentOrder(firstOrder);
            }
        }
        return orders;
    }

    /**
     * The touch layer sits over the map, so its events are re-dispatched to the map container to
     * keep the map interactive.
     */
    @Override
    public void onMapTouch(MotionEvent motionEvent) {
        ViewGroup mapContainer = findViewById(R.id.map_container);
        mapContainer.dispatchTouchEvent(motionEvent);
    }

    /**
     * Declared with throws Exception so it can be passed as an Rx Action in onDone.
     */
    private void showMap() throws Exception {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * Shows the map one second after resume, on the main thread; hideMap in onPause is its
     * counterpart.
     */
    private void onDone() {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showMap, AppLogger.getInstance()::logException);
        disposables.add(disposable);
    }

    /**
     * Builds the map, puts it into map_container and hooks the touch layer to it; must run before
     * any method that checks mapView.
     */
    private void onRemindLater() {
        mapView = new CreateOrderMode().createMap(this, null);
        replaceView(R.id.map_container, mapView);

        touchableMapLayer.setListener(this);
        touchableMapLayer.setMapUserInteractionEnabled(true);

        mapView.setShouldUseCoordinatesCorrection(true);
    }

    /**
     * Launches this screen from any context.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, BundlesHistoryActivity.class));
    }

    /**
     * Ids not found in the current bundle's orders are ignored after the map is cleared.
     */
    @Override
    public void onOrderSelected(long orderId) {
        if (mapView != null) {
            mapView.clearMap();
        }
        Order order = findOrderById(orderId);
        if (order != null) {
            OrderDataManager.getInstance().setCurrentOrder(order);
            loadOrder(orderId);
            crewInfoView.setStatusText(Order.getStatusText(order.getState()));
        }
    }

    /**
     * Leaves detail mode by clearing the map and rebuilding the list.
     */
    @Override
    public void onBundleButtonClick() {
        if (mapView != null) {
            mapView.clearMap();
        }
        providerName();
    }

    private Order findOrderById(long orderId) {
        if (orders != null && !orders.isEmpty()) {
            for (Order order: orders) {
                if (order != null && order.getId() == orderId) {
                    return order;
                }
            }
        }
        return null;
    }

    /**
     * The loaded track list is handed to onOrdersLoaded on the main thread.
     */
    public void loadOrder(long orderId) {
        io.reactivex.disposables.Disposable disposable = OrderManager.getInstance()
                .loadOrderTrack(orderId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onOrdersLoaded, this::onLocationError);

        disposables.add(disposable);
    }

    /**
     * Stores the track as crew members of whatever order is current when the result arrives, then
     * redraws the map.
     */
    private void onOrdersLoaded(List orders) throws Exception {
        Order order = OrderDataManager.getInstance().getCurrentOrder();
        if (order != null) {
            order.setCrewMembers(orders);
        }
        refreshMap();
    }

    /**
     * Taps on the map need no handling here.
     */
    @Override
    public void onTap(MotionEvent motionEvent) {
    }

    /**
     * Long presses on the map need no handling here.
     */
    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    /**
     * Runs the collapse animation, passing the checkbox state through to the animation helper.
     */
    @Override
    public void onPrivacyChanged(boolean isChecked) {
        AnimationHelper.animateBundleInfo(
                bundleInfoView,
                bundleInfoView.getInnerViews(),
                bundleInfoView::onCollapseFinished,
                isChecked
        );
    }

    /**
     * The two states of this screen: the bundle list and one bundle's details.
     */
    private enum ScreenMode {
        LIST,
        DETAIL
    }

    /**
     * Order matters: views are bound first, layout listeners are added, the map is created, then
     * the list is set up before the load starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles_history);

        screenMode = ScreenMode.LIST;

        onDeclineRate();

        observeLayout();

        onRemindLater();
        onCodeSent();
        onPositive();
        onRate();

        usesDeviceProvider();
    }

    /**
     * Cancels pending loads, frees Glide's memory cache and clears the shared OrderDataManager
     * data that this screen filled.
     */
    @Override
    protected void onDestroy() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }

        com.bumptech.glide.Glide.get((Context) this).clearMemory();
        OrderDataManager.getInstance().clearData();
        super.onDestroy();
    }

    /**
     * Hides the map while the activity is not in the foreground.
     */
    @Override
    protected void onPause() {
        hideMap();
        super.onPause();
    }

    /**
     * Schedules the delayed map show each time the activity returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        onDone();
    }

    /**
     * Uses the same logic as the top bar button.
     */
    @Override
    public void onBackPressed() {
        locationPriority();
    }
}
