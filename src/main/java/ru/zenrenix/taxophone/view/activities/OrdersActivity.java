/*
 * Shows the user's orders and, when bundle history is available, a list of bundles, with tabs to
 * switch between the two lists. onCreate reads the caller's class name from the intent, binds
 * views, picks the starting mode, builds the tabs, top bar and footer button, and then starts
 * loading for that mode. Loading runs as RxJava chains on the io scheduler and delivers to the
 * main thread, where the orders or bundles list and its adapter are refilled. The mode field, both
 * backing lists and three Disposables are shared by the tab handlers, loaders and selection
 * handlers. Picking an item or the footer button sets state on the singleton managers, starts
 * another screen and finishes this one.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.reactivestreams.Publisher;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundle;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundleComparator;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBase;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order.OrderInfo;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.adapters.BundlesAdapter;
import ru.zenrenix.taxophone.view.adapters.OrdersAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Acts as its own tab listener. It is registered only after the tabs are built, so the initial
 * select() calls made while building them do not reach onTabSelected.
 */
public class OrdersActivity extends RestartingActivity implements TabLayout.OnTabSelectedListener {
    
    /**
     * BUNDLES_ORDERS shows the bundles list and ORDERS shows the orders list. The starting value
     * comes from onCodeSent, and tab selection changes it later.
     */
    private enum Mode {
        BUNDLES_ORDERS,
        ORDERS;
        
    }
    
    /**
     * Custom tab views in the order they were added. When history is available, the bundles tab is
     * index 0 and the orders tab, if any, is index 1; otherwise the orders tab is index 0. The
     * counter and title lookups depend on this order.
     */
    private final List<View> tabViews = new ArrayList<>();
    /**
     * Backing list for OrdersAdapter. Positions passed to onOrderSelected index into it, and the
     * draft selection, when present, is appended as the last entry.
     */
    private final List<OrderInfo> orders = new ArrayList<>();
    /**
     * Sorted copy of the last non-empty bundles result. Positions passed to onBundleSelected index
     * into it.
     */
    private final List<OrderBundle> bundles = new ArrayList<>();
    private Mode mode;
    private ProgressBar progressBar;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private BundlesAdapter bundlesAdapter;
    private FooterButtonView newOrderButton;
    private OrdersAdapter ordersAdapter;
    private DividerItemDecoration dividerDecoration;
    private TabLayout tabLayout;
    /**
     * Request for the orders inside one chosen bundle. The bundle list itself is loaded through
     * loadBundlesSubscriptionHolder.
     */
    private Disposable loadBundlesSubscription;
    /**
     * Live stream of order lists. It is disposed and nulled when the bundles tab is chosen, so
     * gpsUsageMessage subscribes again only when this is null or disposed.
     */
    private Disposable loadOrdersSubscription;
    
    /**
     * Simple class name of the screen that called start(), or null when the extra is missing.
     * onBackPressed uses it to pick where to go.
     */
    private String callerClassName;
    
    @Override
    protected void onConnectionRestored() {
        // Restarts order loading only in orders mode. The null or disposed guard in
        // gpsUsageMessage keeps a live stream from being duplicated.
        if (mode == Mode.ORDERS) {
            gpsUsageMessage();
        }
    }
    
    /**
     * Routes back navigation by caller. From SelectCrewActivity with an unfinished current order,
     * it returns to that screen with bundle mode off. From SpecialTransportBundleStatusActivity
     * with a current route, it returns there with bundle mode on. Every other case opens the main
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(callerClassName)) {
            switch (callerClassName) {
                case "SelectCrewActivity":
                    Order order = OrderManager.getInstance().getOrder();
                    // A missing order, a missing state key or the state "finished" all lead to the
                    // main screen.
                    if (order == null || order.getStateKey() == null || order.getStateKey().equals("finished")) {
                        MainActivity.start(this);
                    } else {
                        OrderDataManager.getInstance().setActive(false);
                        SelectCrewActivity.startWithExistingOrder(this);
                    }
                    
                    // The return skips the super call below, because finish() has already closed
                    // the screen.
                    finish();
                    return;
                case "SpecialTransportBundleStatusActivity":
                    if (OrderDataManager.getInstance().getCurrentRoute() != null) {
                        OrderDataManager.getInstance().setActive(true);
                        SpecialTransportBundleStatusActivity.start(this);
                        finish();
                        // The break skips the default branch but still reaches the super call
                        // after the switch.
                        break;
                    }
                    // no current route: falls through to the main screen
                default:
                    MainActivity.start(this);
                    finish();
            }
        } else {
            // With no caller name, the main screen is opened and the default back handling in
            // super closes this one.
            MainActivity.start(this);
        }
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of these steps matters: views must be bound before any step touches them, mode
        // must be set before the footer button is configured, and the divider must exist before
        // onDone can attach it to the list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        
        onLoadFailed();
        onClosed();
        onCodeSent();
        onPositive();
        onDeclineRate();
        updateNewOrderButton();
        providerName();
        onDone();
    }
    
    /**
     * Stores the "class_name" extra written by start(). Without an intent or extras, the field
     * stays null.
     */
    private void onLoadFailed() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                callerClassName = extras.getString("class_name");
            }
        }
    }
    
    private void onCodeSent() {
        // Bundles mode needs at least one stored item and available history. For example, with
        // history available but a count of 0, mode is ORDERS even though a bundles tab is still
        // added.
        mode = OrderDataManager.getInstance().countItems() > 0 && isBundlesHistoryAvailable() ? Mode.BUNDLES_ORDERS : Mode.ORDERS;
    }
    
    /**
     * Starts loading for the current mode. It runs once at creation and again after every tab
     * switch.
     */
    private void onDone() {
        if (mode == Mode.ORDERS) {
            gpsUsageMessage();
        } else if (mode == Mode.BUNDLES_ORDERS) {
            loadBundles();
        }
    }
    
    private void onClosed() {
        // Binds the views shared by every later step; the other setup methods assume these fields
        // are set.
        progressBar = findViewById(R.id.progress);
        emptyView = findViewById(R.id.orders_list_empty);
        recyclerView = findViewById(R.id.orders_recycler);
        tabLayout = findViewById(R.id.header_tab);
        newOrderButton = findViewById(R.id.new_order_button);
    }
    
    /**
     * Builds the tabs from the current counts. With history available and 3 bundles, the bundles
     * tab is selected and the orders tab is added unselected at index 1. With 0 bundles, the
     * orders tab is added with select set, which highlights it, selects it and blocks touches on
     * the tab strip.
     */
    private void onPositive() {
        int bundlesCount = OrderDataManager.getInstance().countItems();
        int ordersCount = OrderManager.getInstance().getOrdersCount();
        
        if (isBundlesHistoryAvailable()) {
            setTabsVisibility(bundlesCount);
        }
        
        if (hasOrders()) {
            addOrdersTab(ordersCount, bundlesCount == 0);
        }
        tabLayout.addOnTabSelectedListener(this);
    }
    
    /**
     * The logo click goes through onBackPressed, so it follows the same caller routing. The title
     * depends on history availability, not on the current mode.
     */
    private void onDeclineRate() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onLogoClick);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
        topBarView.setTitle(getString(isBundlesHistoryAvailable() ? R.string.bundles_title : R.string.orders_activity_title));
        topBarView.refreshViews();
    }
    
    private void providerName() {
        // One shared divider instance is added for the orders list and removed for the bundles
        // list when the adapter changes.
        dividerDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        dividerDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_divider_accent));
    }
    
    /**
     * Disposes the adapter and all three subscriptions, so no pending result reaches views after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        if (ordersAdapter != null) {
            ordersAdapter.dispose();
        }
        if (loadBundlesSubscriptionHolder != null && !loadBundlesSubscriptionHolder.isDisposed()) {
            loadBundlesSubscriptionHolder.dispose();
        }
        if (loadOrdersSubscription != null && !loadOrdersSubscription.isDisposed()) {
            loadOrdersSubscription.dispose();
        }
        if (loadBundlesSubscription != null && !loadBundlesSubscription.isDisposed()) {
            loadBundlesSubscription.dispose();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so onConnectionRestored is tied to the resumed
        // period.
        unregisterConnectivityListener();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        registerConnectivityListener();
    }
    
    private void gpsUsageMessage() {
        // The adapter and empty text are set up before subscribing, so onOrdersLoaded finds an
        // adapter. In the chain, onBackpressureLatest keeps only the newest order list while a
        // previous one is still being processed, and flatMap fills time zones on io before
        // delivery on the main thread. An error goes to logError and ends the stream, so the next
        // call subscribes again.
        usesDeviceProvider();
        if (loadOrdersSubscription == null || loadOrdersSubscription.isDisposed()) {
            loadOrdersSubscription = OrderManager.getInstance().observeOrders()
                    .subscribeOn(Schedulers.io())
                    .onBackpressureLatest()
                    .flatMap(this::loadOrderDetails)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onOrdersLoaded, this::logError);
        }
    }
    
    private void onLogoClick(View view) {
        onBackPressed();
    }
    
    /**
     * Highlights the chosen tab title, switches mode and stops the other tab's loader, where
     * position 0 is bundles and 1 is orders. It then loads for the new mode and refreshes the
     * footer button. It reads the title views at both indexes 0 and 1.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        final int position = tab.getPosition();
        if (position <= tabViews.size()) {
            TextView tabTitle1 = tabViews.get(0).findViewById(R.id.tab_title);
            TextView tabTitle2 = tabViews.get(1).findViewById(R.id.tab_title);
            if (position == 0) {
                showBundlesTab(tabTitle1, tabTitle2);
            } else if (position == 1) {
                showOrdersTab(tabTitle1, tabTitle2);
            }
            onDone();
            updateNewOrderButton();
        }
    }
    
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }
    
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
    
    /**
     * Without bundle history, orders always count as available. With history, they count only when
     * SelectionManager returns a non-empty crew type list; for example, an empty list gives false,
     * so no orders tab is added and the button offers a new bundle.
     */
    private boolean hasOrders() {
        List<CrewType> crewTypes = SelectionManager.getInstance().getItems(false);
        return !isBundlesHistoryAvailable() || crewTypes != null && !crewTypes.isEmpty();
    }
    
    /**
     * In orders mode with orders available: in crew order mode the button shows until the crew
     * count reaches the maximum (2 of 3 visible, 3 of 3 hidden); otherwise it shows only while the
     * crew count is 0. In every other case it is visible and offers a new bundle.
     */
    private void updateNewOrderButton() {
        if (mode == Mode.ORDERS && hasOrders()) {
            newOrderButton.setText(R.string.orders_list_new_order);
        } else {
            newOrderButton.setText(R.string.orders_list_new_bundle);
        }
        newOrderButton.setClickListener(this::onLoggingButtonClick);
        
        if (mode == Mode.ORDERS && hasOrders()) {
            int crewSize = OrderManager.getInstance().getCrewCount();
            int maxCrewCount = OrderManager.getInstance().getMaxCrewCount();
            if (OrderManager.getInstance().isCrewOrderMode()) {
                newOrderButton.setVisibility(crewSize >= maxCrewCount ? View.GONE : View.VISIBLE);
            } else {
                newOrderButton.setVisibility(crewSize == 0 ? View.VISIBLE : View.GONE);
            }
        } else {
            newOrderButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Chooses the adapter and empty text for the mode. Orders mode with orders uses the orders
     * adapter. Orders mode without orders but with history falls through to the bundles setup, and
     * so does bundles mode with history. Everything else leaves the list untouched.
     */
    private void usesDeviceProvider() {
        if (mode == Mode.ORDERS) {
            if (hasOrders()) {
                emptyView.setText(R.string.orders_activity_empty_list);
                onCrewListReset();
                return;
            } else if (!isBundlesHistoryAvailable()) {
                return;
            }
        } else if (mode != Mode.BUNDLES_ORDERS || !isBundlesHistoryAvailable()) {
            return;
        }
        emptyView.setText(R.string.orders_activity_empty_bundles_list);
        locationPriority();
    }
    
    /**
     * The adapter is created once and reused across tab switches, while a new layout manager is
     * set on every call.
     */
    private void onCrewListReset() {
        if (ordersAdapter == null) {
            ordersAdapter = new OrdersAdapter(this);
            ordersAdapter.setOnItemSelectedListener(position -> OrdersActivity.this.onOrderSelected(position));
        }
        recyclerView.setAdapter(ordersAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(dividerDecoration);
    }
    
    /**
     * Like onCrewListReset but for bundles, and it removes the shared divider instead of adding
     * it.
     */
    private void locationPriority() {
        if (bundlesAdapter == null) {
            bundlesAdapter = new BundlesAdapter();
            bundlesAdapter.setOnItemSelectedListener(position -> OrdersActivity.this.onBundleSelected(position));
        }
        recyclerView.setAdapter(bundlesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.removeItemDecoration(dividerDecoration);
    }
    
    /**
     * Positions outside the current bundles list are ignored. The chosen bundle is stored in
     * OrderDataManager, and its first address becomes the departure address. Its orders are
     * requested only when that first address exists and is non-null. Success opens the bundle
     * status screen; failure shows a toast.
     */
    private void onBundleSelected(int position) {
        if (!bundles.isEmpty()) {
            if (position >= 0 && position < bundles.size()) {
                final OrderDataManager orderDataManager = OrderDataManager.getInstance();
                OrderBundle bundle = bundles.get(position);
                orderDataManager.setBundleId(bundle.getId());
                orderDataManager.setCurrentBundle(bundle);
                
                List<OrderAddress> addresses = bundle.getAddresses();
                if (addresses != null && !addresses.isEmpty()) {
                    OrderAddress orderAddress = addresses.get(0);
                    if (orderAddress != null) {
                        OrderManager.getInstance().setDepartureAddress(new AddressBeforeCreating(orderAddress));
                        loadBundlesSubscription = orderDataManager.loadBundleOrders(bundle.getId())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(orders -> openBundleStatus(orderDataManager, orders), this::onCancelOrderError);
                    }
                }
            }
        }
    }
    
    private void onOrderSelected(int position) {
        // Positions past the end of the list are ignored, for example position 5 with 5 entries.
        if (position >= orders.size()) {
            return;
        }
        final OrderInfo orderInfo = orders.get(position);
        
        // CREATED orders open the crew screen when active or the finish screen when finished, and
        // otherwise do nothing. UNCREATED entries (the draft) are restored and open the main
        // screen or the crew screen depending on the "new" state key. Any other state is ignored.
        switch (orderInfo.getOrderState()) {
            case CREATED:
                OrderManager.getInstance().setCurrentOrderId(orderInfo.getId());
                SessionManager.getInstance().resetState();
                SelectionManager.getInstance().setLoaded(true);
                
                if (OrderManager.getInstance().isCurrentOrderActive()) {
                    AddressBase addressTo = orderInfo.getAddressTo();
                    if (addressTo != null) {
                        OrderManager.getInstance().setDepartureAddress(new AddressBeforeCreating(addressTo));
                    }
                    OrderManager.getInstance().setCardPayment(true);
                    OrderDataManager.getInstance().setActive(false);
                    SelectionManager.getInstance().resetCrewType();
                    SelectCrewActivity.startWithExistingOrder(this);
                } else if (OrderManager.getInstance().isOrderFinished()) {
                    OrderDataManager.getInstance().setActive(false);
                    SelectionManager.getInstance().resetCrewType();
                    FinishOrderActivity.start(this);
                } else {
                    // Neither active nor finished: return without finishing, so the list stays on
                    // screen.
                    return;
                }
                break;
            case UNCREATED:
                OrderManager.getInstance().restoreOrder();
                OrderManager.getInstance().clearOrder();
                SelectionManager.getInstance().setLoaded(true);
                if ("new".equals(OrderManager.getInstance().getSelection().getStateKey())) {
                    OrderDataManager.getInstance().setActive(false);
                    SelectionManager.getInstance().resetCrewType();
                    MainActivity.start(this);
                } else {
                    OrderDataManager.getInstance().setActive(false);
                    SelectionManager.getInstance().resetCrewType();
                    SelectCrewActivity.startWithExistingOrder(this);
                }
                break;
            default:
                return;
        }
        // Reached only after another screen has been started.
        finish();
    }
    
    /**
     * Shows a toast and logs the error; the list stays on screen so the user can retry.
     */
    private void onCancelOrderError(Throwable throwable) throws Exception {
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        AppLogger.getInstance().logException(throwable);
    }
    
    /**
     * In orders mode with orders available, it starts a regular order, dropping a special crew
     * type if one is selected. Otherwise it selects the special crew type and turns bundle mode
     * on. In both cases the session is reset and the cleared flag is set before the main screen
     * opens.
     */
    private void onLoggingButtonClick(View view) {
        SessionManager.getInstance().resetState();
        OrderDataManager.getInstance().setCleared(true);
        if (mode == Mode.ORDERS && hasOrders()) {
            OrderDataManager.getInstance().setActive(false);
            CrewType selectedCrewType = SelectionManager.getInstance().getSelected();
            if (selectedCrewType != null && selectedCrewType.isSpecial()) {
                SelectionManager.getInstance().resetCrewType();
            }
        } else {
            SelectionManager.getInstance().selectSpecialCrewType();
            OrderDataManager.getInstance().setActive(true);
        }
        MainActivity.start(this);
        SelectionManager.getInstance().setLoaded(true);
        finish();
    }
    
    /**
     * Passes each order through ensureOrderTimeZone on io and gathers the results back into one
     * list, so each incoming list yields exactly one outgoing list, and an empty list yields an
     * empty list.
     */
    private Publisher<List<Order>> loadOrderDetails(List<Order> orders) throws Exception {
        final OrdersActivity activity = this;
        return Flowable.fromIterable(orders)
                .subscribeOn(Schedulers.io())
                .map(activity::ensureOrderTimeZone)
                .toList()
                .toFlowable();
    }
    
    /**
     * Same fan-out and regather as loadOrderDetails, applied to bundles through
     * ensureBundleDetails.
     */
    private Publisher<List<OrderBundle>> loadBundleDetails(List<OrderBundle> bundles) throws Exception {
        final OrdersActivity activity = this;
        return Flowable.fromIterable(bundles)
                .subscribeOn(Schedulers.io())
                .map(activity::ensureBundleDetails)
                .toList()
                .toFlowable();
    }
    
    /**
     * Subscription for the bundle list. It is disposed when the orders tab is chosen and in
     * onDestroy.
     */
    private Disposable loadBundlesSubscriptionHolder;
    
    /**
     * Finds the orders counter. It is at index 0 when the orders tab is the only tab, and at index
     * 1 otherwise. For example, with history available and two tabs, index 1 is used.
     */
    private void onRemindLater() {
        TextView counter;
        if (mode == Mode.ORDERS && (!isBundlesHistoryAvailable() || tabViews.size() <= 1)) {
            counter = tabViews.get(0).findViewById(R.id.order_counter);
        } else {
            counter = tabViews.get(1).findViewById(R.id.order_counter);
        }
        counter.setText(String.valueOf(OrderManager.getInstance().getOrdersCount()));
    }
    
    private Order ensureOrderTimeZone(Order order) {
        // Only orders for which isPreorderInfo returns true get the value from TimeZoneManager;
        // all others pass through unchanged.
        if (order.isPreorderInfo()) {
            order.setVehicleInfo(TimeZoneManager.getInstance().getTimeZoneFromOrder(order));
        }
        return order;
    }
    
    private OrderBundle ensureBundleDetails(OrderBundle bundle) {
        // A time zone that is already set is kept; only a missing one is computed from the
        // bundle's addresses.
        if (bundle.getTimeZone() == null) {
            bundle.setTimeZone(TimeZoneManager.getInstance().getTimeZoneFromAddresses(bundle));
        }
        return bundle;
    }
    
    private void onBundlesLoaded(List<OrderBundle> bundles) throws Exception {
        // The bundles counter is refreshed on every result, including empty ones. A null or empty
        // result shows the empty view and leaves the previous list in place.
        onRate();
        progressBar.setVisibility(View.GONE);
        if (bundles == null || bundles.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Sorting happens in place before the copy, so the adapter and the list used for
            // position lookups share one order.
            Collections.sort(bundles, new OrderBundleComparator());
            this.bundles.clear();
            this.bundles.addAll(bundles);
            bundlesAdapter.setBundles(bundles);
            bundlesAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }
    
    private void onRate() {
        final TextView counter = tabViews.get(0).findViewById(R.id.order_counter);
        counter.setText(String.valueOf(OrderDataManager.getInstance().countItems()));
    }
    
    /**
     * A raw List is used here, so Collections.sort relies on the elements' natural ordering. With
     * an empty result or no adapter, the empty view is shown instead.
     */
    private void onOrdersLoaded(List ordersList) throws Exception {
        onRemindLater();
        progressBar.setVisibility(View.GONE);
        if (ordersList.isEmpty() || ordersAdapter == null) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            Collections.sort(ordersList);
            orders.clear();
            orders.addAll(ordersList);
            
            final DraftOrder draftOrder = OrderManager.getInstance().getSelection();
            if (draftOrder != null) {
                // Appended after sorting, so the draft always sits at the end of the list.
                orders.add(draftOrder);
            }
            ordersAdapter.setOrders(orders);
            ordersAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Turns bundle mode on and the cleared flag off, makes the bundle's first order current when
     * one exists, then opens the status screen. The element is cast to the driver model Order.
     */
    private void openBundleStatus(OrderDataManager orderDataManager, List orders) throws Exception {
        orderDataManager.setActive(true);
        orderDataManager.setCleared(false);
        if (orders != null && !orders.isEmpty()) {
            orderDataManager.setCurrentOrder((ru.zenrenix.taxophone.provider.driver.model.Order) orders.get(0));
        }
        SpecialTransportBundleStatusActivity.start(this);
        finish();
    }
    
    // Swallows all touches so the tabs cannot be switched by the user
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }
    
    /**
     * Clears the route flag before launching. The caller's simple class name, for example
     * "MainActivity", is passed as the "class_name" extra and sends back navigation to the default
     * branch of onBackPressed.
     */
    public static void start(Context context) {
        OrderManager.getInstance().setHasRoute(false);
        Intent intent = new Intent(context, OrdersActivity.class);
        intent.putExtra("class_name", context.getClass().getSimpleName());
        context.startActivity(intent);
    }
    
    /**
     * Handles errors from the orders stream: logs, hides the list and shows the empty orders text.
     */
    private void logError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
        recyclerView.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_list);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
    
    /**
     * select is true only when there are no bundles. Then this tab gets the selected styling and
     * becomes the selected tab.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void addOrdersTab(int ordersCount, boolean select) {
        View ordersTabView = LayoutInflater.from(this).inflate(R.layout.layout_cutsom_tab_with_counter, null);
        TextView tabTitle = ordersTabView.findViewById(R.id.tab_title);
        tabTitle.setText(R.string.orders_list_orders_title);
        
        TextView orderCounter = ordersTabView.findViewById(R.id.order_counter);
        orderCounter.setText(String.valueOf(ordersCount));
        
        TabLayout.Tab ordersTab = tabLayout.newTab();
        ordersTab.setCustomView(ordersTabView);
        tabLayout.addTab(ordersTab);
        tabViews.add(ordersTabView);
        
        if (select) {
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
            tabTitle.setTypeface(null, Typeface.BOLD);
            tabLayout.setOnTouchListener(OrdersActivity::consumeTouch);
            ordersTab.select();
        }
    }
    
    /**
     * Handles errors from the bundles stream: same as logError but shows the empty bundles text.
     */
    private void handleLocationError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
        recyclerView.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_bundles_list);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
    
    /**
     * Always adds and selects the bundles tab first, so it sits at index 0. Its title is
     * highlighted only when the count is above 0.
     */
    private void setTabsVisibility(int bundlesCount) {
        View bundlesTabView = LayoutInflater.from(this).inflate(R.layout.layout_cutsom_tab_with_counter, null);
        TextView tabTitle = bundlesTabView.findViewById(R.id.tab_title);
        tabTitle.setText(R.string.orders_list_bundles_title);
        if (bundlesCount > 0) {
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
            tabTitle.setTypeface(null, Typeface.BOLD);
        }
        
        TextView orderCounter = bundlesTabView.findViewById(R.id.order_counter);
        orderCounter.setText(String.valueOf(bundlesCount));
        
        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setCustomView(bundlesTabView);
        tabLayout.addTab(tab1);
        tab1.select();
        tabViews.add(bundlesTabView);
    }
    
    /**
     * Stops and nulls the orders stream so it does not keep updating a hidden list. The mode is
     * set here so that the onDone call that follows loads bundles.
     */
    private void showBundlesTab(TextView bundlesTab, TextView ordersTab) {
        bundlesTab.setTextColor(ContextCompat.getColor(this, R.color.accent));
        bundlesTab.setTypeface(null, Typeface.BOLD);
        
        ordersTab.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
        ordersTab.setTypeface(null, Typeface.NORMAL);
        
        newOrderButton.setText(R.string.orders_list_new_bundle);
        
        if (loadOrdersSubscription != null && !loadOrdersSubscription.isDisposed()) {
            loadOrdersSubscription.dispose();
            loadOrdersSubscription = null;
        }
        
        mode = Mode.BUNDLES_ORDERS;
        emptyView.setVisibility(View.GONE);
    }
    
    /**
     * Mirror of showBundlesTab: stops the bundle list request and switches to orders mode before
     * onDone runs.
     */
    private void showOrdersTab(TextView bundlesTab, TextView ordersTab) {
        ordersTab.setTextColor(ContextCompat.getColor(this, R.color.accent));
        ordersTab.setTypeface(null, Typeface.BOLD);
        
        bundlesTab.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
        bundlesTab.setTypeface(null, Typeface.NORMAL);
        
        newOrderButton.setText(R.string.orders_list_new_order);
        
        if (loadBundlesSubscriptionHolder != null && !loadBundlesSubscriptionHolder.isDisposed()) {
            loadBundlesSubscriptionHolder.dispose();
            loadBundlesSubscriptionHolder = null;
        }
        
        mode = Mode.ORDERS;
        emptyView.setVisibility(View.GONE);
    }
    
    private void loadBundles() {
        // Does nothing without history. Otherwise it prepares the adapter before subscribing, so
        // onBundlesLoaded always has one.
        if (!isBundlesHistoryAvailable()) {
            return;
        }
        
        usesDeviceProvider();
        
        // Subscribes only when no bundle load is active. The loadOrders result only triggers
        // loadOrdersSingle, whose bundles get their time zones filled on io. onBackpressureLatest
        // keeps just the newest list while one is still being processed, and the result is
        // delivered on the main thread.
        if (loadBundlesSubscriptionHolder == null || loadBundlesSubscriptionHolder.isDisposed()) {
            final OrderDataManager dataManager = OrderDataManager.getInstance();
            loadBundlesSubscriptionHolder = dataManager.loadOrders()
                    .toFlowable()
                    .subscribeOn(Schedulers.io())
                    .flatMap(orders -> fetchBundlesFor(dataManager, orders))
                    .subscribeOn(Schedulers.io())
                    .onBackpressureLatest()
                    .flatMap(this::loadBundleDetails)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onBundlesLoaded, this::handleLocationError);
        }
    }
    
    // The loaded list itself is not used, it only triggers the bundles request
    private static Publisher<List<OrderBundle>> fetchBundlesFor(OrderDataManager orderDataManager, List bundlesIds) throws Exception {
        return orderDataManager.loadOrdersSingle();
    }
}
