/*
 * Shows the user's past orders by swapping list, detail and track fragments into one container,
 * and turns a chosen past order into the starting point for a new order. onCreate sets up the top
 * bar and loads the cached orders. A non-empty result shows the list fragment; an empty or failed
 * load shows an empty-history message. Fragment callbacks act at once when the OrderInfo is
 * already detailed. Otherwise runOrderAction first loads, updates and caches the order and its
 * crew in the background, then calls the same callback again through handleOrderAction. All
 * subscriptions share one CompositeDisposable that onStop clears, and a list load cut off by
 * onStop is restarted on the next onStart.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.cache.OrderCacheManager;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderStatusFetcher;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.adapters.OrdersHistoryAdapter;
import ru.zenrenix.taxophone.view.crew.OrderHistoryDetailFragment;
import ru.zenrenix.taxophone.view.crew.OrderHistoryListFragment;
import ru.zenrenix.taxophone.view.crew.OrderHistoryTrackFragment;
import ru.zenrenix.taxophone.view.view.cancel.AddressSelectionState;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Implements both fragment listener interfaces, so the list and detail fragments report user
 * choices back here with the selected OrderInfo.
 */
public class OrdersHistoryActivity extends RestartingActivity implements OrderHistoryDetailFragment.OrderHistoryDetailListener, OrderHistoryListFragment.OrderHistoryListListener {

  /**
   * Created lazily in onShareRequested and reused afterwards; onOrderLoadedFromServer calls
   * showTrack on it, so that path relies on onShareRequested having created it.
   */
  private OrderHistoryTrackFragment trackFragment;

  private TopBarView topBarView;

  private OrderHistoryListFragment listFragment;
  /**
   * Created lazily in onOptionsRequested; onInfoError and applyOrderChange check it for null
   * before using it.
   */
  private OrderHistoryDetailFragment orderInfoFragment;

  /**
   * Tells handleOrderAction which callback to call again once runOrderAction has finished loading
   * a non-detailed order; each value matches the callback that started the load.
   */
  private enum OrderAction {
    INSERT_DEPARTURE,
    INSERT_ARRIVAL,
    REPEAT_ORDER,
    REVERSE_AND_REPEAT_ORDER,
    SHOW_ORDER_INFO
  }

  /**
   * Chooses the branch of applyOrderChange: REMOVING follows the onHelpRequested chain and
   * UPDATING follows the onRefreshRequested chain.
   */
  private enum OrderChange {
    REMOVING,
    UPDATING
  }

  /**
   * Holds every subscription started here. onStop calls clear rather than dispose, so the
   * container still accepts new subscriptions after the activity restarts.
   */
  private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

  /**
   * Kept apart from the composite so onStop can tell whether the orders-list load was still
   * running when it got cut off.
   */
  private io.reactivex.disposables.Disposable ordersLoadDisposable;
  private boolean reloadOrdersOnStart;

  @Override
  public void onRepeatRequested(OrderInfo order) {
    if (null != order) {
      // A detailed order already has everything needed, so it is used directly; otherwise it is
      // loaded first and this method runs again from handleOrderAction.
      if (order.getDetailed()) {
        if (OrderManager.getInstance().canCreateOrder()) {
          // True when a current order existed and partial app data was reset; finishWithResult
          // then reopens MainActivity.
          boolean canceledByDenial = onDeclineRate();
          // Passing true is the only difference from onCancelRequested, which passes false for the
          // same steps.
          updateOrderStatus(order, true);
          // Sets the address and map panels so the next screen opens in departure selection;
          // usesDeviceProvider starts a background time zone load between the two calls.
          AddressRepository.getInstance().setAddressPanel(MarkerKind.DEPARTURE);
          usesDeviceProvider();
          AddressRepository.getInstance().setMapPanel(AddressSelectionState.SELECTING_DEPARTURE_ADDRESS);
          finishWithResult(canceledByDenial);
        } else {
          // When the order limit is reached nothing is changed, and only a long toast is shown.
          Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
        }
      } else {
        runOrderAction(order, OrderAction.REPEAT_ORDER);
      }
    }
  }

  @Override
  public void onCancelRequested(OrderInfo order) {
    if (null != order) {
      if (order.getDetailed()) {
        if (OrderManager.getInstance().canCreateOrder()) {
          boolean result = onDeclineRate();
          // Same steps as onRepeatRequested, except that updateOrderStatus receives false as its
          // departure-mode flag.
          updateOrderStatus(order, false);
          AddressRepository.getInstance().setAddressPanel(MarkerKind.DEPARTURE);
          usesDeviceProvider();
          AddressRepository.getInstance().setMapPanel(AddressSelectionState.SELECTING_DEPARTURE_ADDRESS);
          finishWithResult(result);
        } else {
          Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
        }
      } else {
        runOrderAction(order, OrderAction.REVERSE_AND_REPEAT_ORDER);
      }
    }
  }

  @Override
  public void onOptionsRequested(OrderInfo order) {
    if (null != order) {
      if (order.getDetailed()) {
        // The detail fragment and its listener are set up once, and each later call only swaps the
        // order it shows.
        if (null == orderInfoFragment) {
          orderInfoFragment = new OrderHistoryDetailFragment();
          orderInfoFragment.setListener(this);
        }
        orderInfoFragment.setOrder(order);
        // Hides the loading indicator for the detailed path; the non-detailed path shows it until
        // the background chain ends.
        onPrivacyChanged(false);
        replaceFragment(R.id.fragments_container, orderInfoFragment, true);
      } else {
        onPrivacyChanged(true);
        runOrderAction(order, OrderAction.SHOW_ORDER_INFO);
      }
    }
  }

  @Override
  public void onReportRequested(OrderInfo order) {
    if (null != order) {
      if (order.getDetailed()) {
        if (OrderManager.getInstance().canCreateOrder()) {
          boolean result = onDeclineRate();
          // The order's first address becomes the new departure; if it is null, the method returns
          // silently after onDeclineRate has already run.
          OrderAddress address = order.getFirstAddress();
          if (null == address) {
            return;
          }

          // An invalid address is refused only when the cache manager disallows unrecognized
          // departures; otherwise an invalid address is still accepted.
          if (!OrderCacheManager.getInstance().isUnrecognizedDepartureAllowed() &&
                  !address.isValid()) {
            Toast.makeText(this, formatUnrecognizedAddress(R.string.departure_address), Toast.LENGTH_LONG).show();
            return;
          }

          AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);
          // Drops any earlier preliminary cost info, then stores the same AddressBeforeCreating
          // object as both the departure and the last-order snapshot.
          OrderManager.getInstance().setPreliminaryInfo((OrderPreliminaryInfo) null);
          OrderManager.getInstance().setDepartureAddress(addressBeforeCreating);
          OrderManager.getInstance().setLastOrderSnapshot(addressBeforeCreating);

          AddressRepository.getInstance().setAddressPanel(MarkerKind.DEPARTURE);
          // Clears the pre-order snapshot before leaving, after the panels have been set.
          OrderManager.getInstance().setPreOrderSnapshot((AddressBeforeCreating) null);
          usesDeviceProvider();
          AddressRepository.getInstance().setMapPanel(AddressSelectionState.SELECTING_DEPARTURE_ADDRESS);
          finishWithResult(result);
        } else {
          Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
        }
      } else {
        runOrderAction(order, OrderAction.INSERT_DEPARTURE);
      }
    }
  }

  /**
   * Puts the lowercased name of the address into the unrecognized_address template, with newlines
   * turned into spaces; a name "Departure\nAddress" becomes "departure address". The lowercasing
   * uses the default locale.
   */
  @SuppressLint("StringFormatInvalid")
  private String formatUnrecognizedAddress(int addressNameResId) {
    return String.format(getResources().getString(R.string.unrecognized_address), getResources().getString(addressNameResId).replaceAll("\\n", " ").toLowerCase());
  }

  @Override
  public void onRateRequested(OrderInfo order) {
    if (null != order) {
      if (order.getDetailed()) {
        if (OrderManager.getInstance().canCreateOrder()) {
          boolean result = onDeclineRate();
          // The order's last address is added as a stop to the current selection instead of
          // replacing the departure, and the panels switch to arrival selection; unlike the
          // departure paths, no time zone load is started here.
          OrderAddress address = order.getLastAddress();
          if (null == address) {
            return;
          }

          if (!OrderCacheManager.getInstance().isUnrecognizedArrivalAllowed() &&
                  !address.isValid()) {
            Toast.makeText(this, formatUnrecognizedAddress(R.string.arrival_address), Toast.LENGTH_LONG).show();
            return;
          }

          AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);
          OrderManager.getInstance().setPreliminaryInfo((OrderPreliminaryInfo) null);
          OrderManager.getInstance().getSelection().addStop(addressBeforeCreating);
          AddressRepository.getInstance().setAddressPanel(MarkerKind.ARRIVAL);
          OrderManager.getInstance().setPreOrderSnapshot((AddressBeforeCreating) null);
          AddressRepository.getInstance().setMapPanel(AddressSelectionState.SELECTING_ARRIVAL_ADDRESS);
          finishWithResult(result);
        } else {
          Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
        }
      } else {
        runOrderAction(order, OrderAction.INSERT_ARRIVAL);
      }
    }
  }

  @Override
  public void onShareRequested(OrderInfo order) {
    // The track fragment is created once and reused for every later share request.
    if(null == trackFragment) {
      trackFragment = new OrderHistoryTrackFragment();
    }
    
    // Switches the title to the track text and shows the loading indicator before the track data
    // is known.
    onDone();
    onPrivacyChanged(true);
    replaceFragment(R.id.fragments_container, trackFragment, true);
    OrderInfo localOrder = findOrderById(order.getOrderId());
    if(null != localOrder){
      // Option views are the track points that findOrderInListAndAttach stored on a cached order
      // earlier; if they exist, the track is shown without a network call.
      if((null != localOrder.getOptionViews()) && !localOrder.getOptionViews().isEmpty()){
        onPrivacyChanged(false);
        OrderCacheManager.getInstance().setCurrentOrder(localOrder);
        trackFragment.showTrack();
      }
      else {
        loadOrderDetails(order.getOrderId());
      }
    }
    else {
      loadOrderDetails(order.getOrderId());
    }
    // The analytics event is logged on every path, including before the track has loaded.
    AnalyticsManager.getInstance().logTimeoutEvent();
  }

  @Override
  public void onHelpRequested(OrderInfo order) {
    OrderCacheManager cache = OrderCacheManager.getInstance();
    // Runs deleteOrder on the io thread, then removes the order by object and again by id, then
    // updates the list on the main thread through applyOrderChange with REMOVING. Every Boolean
    // result is ignored, and any error shows the short error toast.
    io.reactivex.disposables.Disposable disposable = cache.deleteOrder(order)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .andThen(cache.removeOrder(order))
        .flatMap((Function<Boolean, SingleSource<Boolean>>) isHistory -> clearCachedOrder(cache, order, isHistory))
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe((Consumer<Boolean>) result -> OrdersHistoryActivity.this.removeOrder(order, result), (Consumer<Throwable>) this::logError);
    disposables.add(disposable);
  }

  @Override
  public void onRefreshRequested(OrderInfo order) {
    OrderCacheManager cache = OrderCacheManager.getInstance();
    // Removes the order by object and by id, then reloads it from the cache and stores its crew.
    // If the reloaded order has id 0, its details are fetched from the server. The cache entry is
    // updated and the order is stored again through removeOrderFromLists. The crew is then
    // resolved, with driver and sized photos loaded when the crew is not cached, and stored; on
    // the main thread the list and detail views are marked updated. Errors go to onInfoError,
    // which also stops the detail fragment's refresh indicator.
    io.reactivex.disposables.Disposable disposable = cache.removeOrder(order)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.schedulers.Schedulers.io())
        .flatMap((Function<Boolean, SingleSource<Boolean>>) isOnCurrentOrdersStatuses -> removeOrderFromCache(cache, order, isOnCurrentOrdersStatuses))
        .flatMap((Function<Boolean, SingleSource<Order>>) isHistory -> removeOrderLocally(cache, order, isHistory))
        .flatMap((Function<Order, SingleSource<Order>>) this::saveOrderLocally)
        .flatMap((Function<Order, SingleSource<Order>>) loaded -> loadOrderAfterUpdate(order, loaded))
        .flatMap((Function<Order, SingleSource<Order>>) sync -> fetchOrderForInfo(cache, order, sync))
        .doOnSuccess((Consumer<Order>) synced -> OrdersHistoryActivity.removeOrderFromLists(cache, order, synced))
        .flatMap((Function<Order, SingleSource<Crew>>) this::fetchDetailsForOrder)
        .flatMap((Function<Crew, SingleSource<Crew>>) this::resolveCrew)
        .doOnSuccess((Consumer<Crew>) cache::storeItem)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe((Consumer<Crew>) crew -> OrdersHistoryActivity.this.markUpdating(order, crew), (Consumer<Throwable>) this::onInfoError);
    disposables.add(disposable);
  }

  @Override
  public void onLoadFailed() {
    topBarView.setTitle(getString(R.string.activity_orders_history_title_detail_view));
    topBarView.refreshViews();
  }

  @Override
  public void onCodeSent() {
    topBarView.setTitle(getString(R.string.activity_orders_history_title_list_view));
    topBarView.refreshViews();
  }

  @Override
  public void onBackPressed() {
    // The first check counts the platform fragment manager's back stack, while the second counts
    // the support manager's. One support entry means only the list is showing, so the cached
    // orders are cleared before the activity finishes.
    if(getFragmentManager().getBackStackEntryCount() > 1){
      getFragmentManager().popBackStackImmediate();
    }
    else if (1 == getSupportFragmentManager().getBackStackEntryCount()) {
      OrderCacheManager.getInstance().clearOrders();

      finish();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set before onRemindLater and onClosed, because both look up views in it.
    setContentView(R.layout.activity_orders_history);
    onRemindLater();
    onClosed();
  }

  private void onRemindLater() {
    topBarView = findViewById(R.id.top_bar_view);
    // If the layout has no top bar view, the bar is left unconfigured; later title changes still
    // dereference topBarView.
    if(null != topBarView){
      topBarView.setTitle(getString(R.string.activity_orders_history_title_list_view));
      // The top bar's click goes to onBackPressed, so it follows the same back-stack rules as the
      // system back button.
      topBarView.setClickListener(this::onLoggingButtonClick);
      topBarView.setBackButtonState(true, false);
      topBarView.setShouldShowTitle(true);
      topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
      topBarView.refreshViews();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Reloads only when onStop interrupted a running list load, and resets the flag first so the
    // reload happens once.
    if (reloadOrdersOnStart) {
      reloadOrdersOnStart = false;
      onClosed();
    }
  }

  @Override
  public void onStop() {
    // Must be read before clear below, because clearing disposes ordersLoadDisposable and would
    // make every running load look finished.
    reloadOrdersOnStart = (null != ordersLoadDisposable) && !ordersLoadDisposable.isDisposed();
    if (!disposables.isDisposed()) {
      disposables.clear();
    }
    // Drops the current order so a track set up here does not outlive the visible activity.
    OrderCacheManager.getInstance().setCurrentOrder(null);
    super.onStop();
  }

  private OrderInfo findOrderById(long id) {
    // Ids of zero or below count as absent; otherwise the cached list is scanned for the first
    // non-null item with that id.
    if(id <= 0){
      return null;
    }

    List<OrderInfo> orders = OrderCacheManager.getInstance().getOrders();

    if((null == orders) || orders.isEmpty()){
      return null;
    }

    for (OrderInfo item : orders) {
      if((null != item) && (item.getOrderId() == id)){
        return item;
      }
    }

    return null;
  }

  private void onLoggingButtonClick(View view) {
    onBackPressed();
  }

  /**
   * Hides the loading indicator, logs the exception and shows a short toast with the cancel-order
   * error title; handleLocationError does the same.
   */
  private void logError(Throwable e){
    onPrivacyChanged(false);
    AppLogger.getInstance().logException(e);
    Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
  }

  private void finishWithResult(boolean result){
    // result comes from onDeclineRate; when true, MainActivity is started before this activity
    // finishes.
    if(result) {
      MainActivity.start(this);
    }
    finish();
  }

  private void onClosed() {
    // Shows the loading indicator, which showOrdersList or onRefreshError hides again on the main
    // thread.
    onPrivacyChanged(true);
    io.reactivex.disposables.Disposable disposable = OrderCacheManager.getInstance().loadOrders()
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(this::showOrdersList,
            this::onRefreshError);
    ordersLoadDisposable = disposable;
    disposables.add(disposable);
  }

  private boolean onDeclineRate(){
    boolean canceledByDenial = false;
    // Returns true only when OrderStore holds a current order, and resets partial app data in that
    // case.
    if (null != OrderStore.getInstance().getCurrentOrder()){
      AppDataProvider.getInstance().resetPartial();
      canceledByDenial = true;
    }
    return canceledByDenial;
  }

  private void onPositive(){
    // Shows the empty-history text view; it is used both for an empty list and for a failed load.
    TextView messageHolder = findViewById(R.id.history_empty);
    messageHolder.setVisibility(View.VISIBLE);
    messageHolder.setText(R.string.activity_address_history_empty_msg);
  }

  /**
   * A null or empty list shows the empty message; any other list shows the list fragment, which
   * reads the orders itself.
   */
  private void showOrdersList(List orders) throws Exception {
    onPrivacyChanged(false);
    if ((null != orders) && !orders.isEmpty()) {
      onRate();
    } else {
      onPositive();
    }
  }

  private void usesDeviceProvider() {
    // Loads the time zone on the io thread and discards the result, logging any error. The
    // subscription sits in the shared composite, so onStop clears it if it is still running.
    io.reactivex.disposables.Disposable disposable =  TimeZoneManager.getInstance()
            .loadTimeZone()
            .cache()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(OrdersHistoryActivity::ignoreTimeZone,
              AppLogger.getInstance()::logException);
    disposables.add(disposable);
  }

  private static void ignoreTimeZone(TimeZoneInfo timeZoneInfo) throws Exception {
    // Результат не используется.
  }

  private void onRate() {
    // The list fragment and its listener are set up once; later calls only put it back into the
    // container.
    if (null == listFragment) {
      listFragment = new OrderHistoryListFragment();
      listFragment.setListener(this);
    }
    replaceFragment(R.id.fragments_container, listFragment, true);
  }

  /**
   * Starts this activity with a plain explicit intent and no extras.
   */
  public static void launch(Context context){
    Intent intent = new Intent(context, OrdersHistoryActivity.class);
    context.startActivity(intent);
  }

  public void loadOrderDetails(long id) {
    // Loads the track for the order id in the background, then attaches it and shows it on the
    // main thread; errors go to handleLocationError.
    io.reactivex.disposables.Disposable disposable = OrderManager.getInstance()
        .loadOrderTrack(id)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe((List orders) -> onOrderLoadedFromServer(id, orders),
            this::handleLocationError);
    disposables.add(disposable);
  }

  public void handleLocationError(Throwable e){
    onPrivacyChanged(false);
    AppLogger.getInstance().logException(e);
    Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
  }

  private void onOrderLoadedFromServer(long id, List orders) throws Exception {
    // localOrder is null when the id is not in the cached list, and the current order is then set
    // to null before showTrack runs.
    OrderInfo localOrder = findOrderInListAndAttach(orders, id);
    OrderCacheManager.getInstance().setCurrentOrder(localOrder);
    trackFragment.showTrack();
    onPrivacyChanged(false);
  }

  /**
   * Stores the loaded points as option views on the cached order with this id, which lets the next
   * onShareRequested for it skip the network. Returns null for ids of zero or below, or when no
   * cached order matches.
   */
  private OrderInfo findOrderInListAndAttach(List<GeoPoint> orders, long id) {
    if (id > 0) {
      List<OrderInfo> items = OrderCacheManager.getInstance().getOrders();
      if (null != items && !items.isEmpty()) {
        for (OrderInfo item : items) {
          if (null != item && item.getOrderId() == id) {
            item.setOptionViews(orders);
            return item;
          }
        }
      }
    }
    return null;
  }

  public void onDone(){
    // Sets the top bar title to the track-view text.
    topBarView.setTitle(getString(R.string.order_history_view_track));
    topBarView.refreshViews();
  }

  // Показывает или скрывает индикатор загрузки.
  public void onPrivacyChanged(boolean visible) {
    findViewById(R.id.download_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void onInfoError(Throwable e) {
    // Stops the detail fragment's refresh indicator, if the fragment exists, before the common
    // error handling.
    if (null != orderInfoFragment) {
      orderInfoFragment.stopRefreshing();
    }
    logError(e);
  }

  private int indexOfOrder(OrderInfo orderInfo) {
    // Matches by order id rather than by object, so a different OrderInfo instance with the same
    // id is found; returns -1 for null or no match.
    if (null == orderInfo) return -1;

    List<OrderInfo> orders = OrderCacheManager.getInstance().getOrders();

    if (null != orders) {
      int count = orders.size();
      for (int i = 0; i < count; i++) {
        if (orders.get(i).getOrderId() == orderInfo.getOrderId()) {
          return i;
        }
      }
    }

    return -1;
  }

  /**
   * The Boolean from the previous step is not used; the order is removed again by its id.
   */
  private static SingleSource<Boolean> clearCachedOrder(OrderCacheManager cache, OrderInfo order, Boolean isHistory) {
    return cache.removeOrder(order.getOrderId());
  }

  /**
   * Adapts the subscriber's (order, Boolean) arguments to applyOrderChange; the Boolean is not
   * used.
   */
  private void removeOrder(OrderInfo orderInfo, Boolean isHistory) throws Exception {
    applyOrderChange(orderInfo, OrderChange.REMOVING);
  }

  /**
   * Adapts the subscriber's (order, Crew) arguments to applyOrderChange; the crew is not used.
   */
  private void markUpdating(OrderInfo orderInfo, Crew crew) throws Exception {
    applyOrderChange(orderInfo, OrderChange.UPDATING);
  }

  private void onRefreshError(Throwable error) throws Exception {
    // A failed list load is shown like an empty history, and the error is logged.
    onPrivacyChanged(false);
    onPositive();
    AppLogger.getInstance().logException(error);
  }

  private void runOrderAction(OrderInfo order, OrderAction orderAction) {
    OrderCacheManager cacheManager = OrderCacheManager.getInstance();
    // Same load, update and crew-resolving chain as onRefreshRequested, without the initial
    // removal steps and with saveOrder in place of removeOrderFromLists. The result is passed to
    // handleOrderAction on the main thread.
    io.reactivex.disposables.Disposable disposable = cacheManager.loadOrder(order)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.schedulers.Schedulers.io())
        .flatMap((Function<Order, SingleSource<Order>>) this::saveOrderLocally)
        .flatMap((Function<Order, SingleSource<Order>>) loaded -> loadOrderAfterUpdate(order, loaded))
        .flatMap((Function<Order, SingleSource<Order>>) summaryOrder -> fetchOrderForInfo(cacheManager, order, summaryOrder))
        .doOnSuccess((Consumer<Order>) updatedOrder -> OrdersHistoryActivity.saveOrder(cacheManager, order, updatedOrder))
        .flatMap((Function<Order, SingleSource<Crew>>) this::fetchDetailsForOrder)
        .flatMap((Function<Crew, SingleSource<Crew>>) this::resolveCrew)
        .doOnSuccess((Consumer<Crew>) cacheManager::storeItem)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(
            (Consumer<Crew>) crew -> handleOrderAction(order, orderAction, crew),
            (Consumer<Throwable>) this::logError
        );
    disposables.add(disposable);
  }

  /**
   * Only removes the OrderInfo item from the cache manager; the loaded order is not used.
   */
  private static void saveOrder(OrderCacheManager cacheManager, OrderInfo order, Order loaded) throws Exception {
    cacheManager.removeItem(order);
  }

  /**
   * Hands both the loaded Order and the OrderInfo to the cache manager's updateOrder and passes on
   * its result.
   */
  private static SingleSource<Order> fetchOrderForInfo(OrderCacheManager cacheManager, OrderInfo order, Order loaded) throws Exception {
    return cacheManager.updateOrder(loaded, order);
  }

  private SingleSource<Order> loadOrderAfterUpdate(OrderInfo order, Order loaded) throws Exception {
    return fetchOrderFromServer(loaded, order);
  }

  /**
   * For an order with a non-zero id, looks up the cached item for its crew and stores it again;
   * the order itself always passes through unchanged.
   */
  private Single<Order> saveOrderLocally(Order loaded) {
    OrderCacheManager cacheManager = OrderCacheManager.getInstance();
    if (0 != loaded.getOrderId()) {
      cacheManager.storeItem(cacheManager.findItem(new Crew(loaded.getCrew())));
    }
    return Single.just(loaded);
  }

  /**
   * Loads the order from the cache manager again; the Boolean from the previous step is not used.
   */
  private static SingleSource<Order> removeOrderLocally(OrderCacheManager cacheManager, OrderInfo order, Boolean isHistory) throws Exception {
    return cacheManager.loadOrder(order);
  }

  /**
   * Removes the order by id; the Boolean from the previous step is not used.
   */
  private static SingleSource<Boolean> removeOrderFromCache(OrderCacheManager cacheManager, OrderInfo order, Boolean isOnCurrentOrdersStatuses) throws Exception {
    return cacheManager.removeOrder(order.getOrderId());
  }

  private void handleOrderAction(OrderInfo order, OrderAction orderAction, Crew secondCrew) throws Exception {
    // If the order is still not detailed after loading, nothing happens, which keeps the callbacks
    // from starting runOrderAction again in a loop. INSERT_ARRIVAL goes ahead only when commission
    // is enabled.
    if (order.getDetailed()) {
      switch (orderAction) {
        case REPEAT_ORDER:
          onRepeatRequested(order);
          break;
        case REVERSE_AND_REPEAT_ORDER:
          onCancelRequested(order);
          break;
        case SHOW_ORDER_INFO:
          onOptionsRequested(order);
          break;
        case INSERT_DEPARTURE:
          onReportRequested(order);
          break;
        case INSERT_ARRIVAL:
          if (OrderManager.getInstance().isCommissionEnabled()) {
            onRateRequested(order);
          }
          break;
      }
    }
  }

  private void applyOrderChange(OrderInfo order, OrderChange orderChange) {
    OrderCacheManager cacheManager = OrderCacheManager.getInstance();
    List<OrderInfo> orders = cacheManager.getOrders();

    if (null != orders) {
      // Both branches need the list fragment's adapter; in the REMOVING branch a null adapter
      // skips all changes.
      OrdersHistoryAdapter adapter = listFragment.getAdapter();

      if (orderChange == OrderChange.REMOVING) {
        if (null != adapter) {
          // The adapter is told about the removal at the position found by id before the object is
          // taken out of the list; for example, a match at index 1 of three orders gives
          // notifyItemRemoved(1).
          int orderPosition = indexOfOrder(order);
          if (-1 != orderPosition) {
            adapter.notifyItemRemoved(orderPosition);
            orders.remove(order);
            // If the detail fragment is showing the removed order, a back press leaves it for the
            // list.
            if ((null != orderInfoFragment) && orderInfoFragment.isVisible()) {
              onBackPressed();
            }
            cacheManager.storeObject(order.getOrderId());
            cacheManager.storeObject(order);
          } else if (orders.isEmpty()) {
            cacheManager.sortOrders(new ArrayList<>());
            adapter.notifyDataSetChanged();
          }
        }
      } else if (orderChange == OrderChange.UPDATING) {
        if (null != adapter) {
          // An order not already in the list by equals is added, the list is re-sorted only when
          // it has more than one entry, and it is saved back to the cache manager.
          if (!orders.contains(order)) {
            orders.add(order);
            if (orders.size() > 1) {
              cacheManager.sortOrders(orders);
            }
            cacheManager.setOrders(orders);
          }
          adapter.setItems(orders);
          adapter.notifyDataSetChanged();
        }
        // The detail fragment is refreshed even when the adapter is null, so it shows the updated
        // order and stops its refresh indicator.
        OrderHistoryDetailFragment infoFragment = orderInfoFragment;
        if (null != infoFragment) {
          infoFragment.setOrder(order);
          infoFragment.showOrder();
          infoFragment.stopRefreshing();
        }
      }
    }
  }

  private void updateOrderStatus(OrderInfo order, boolean isDepartureMode) {
    // Marks OrderDataManager inactive, then runs six cache steps on the same order in a fixed
    // sequence; only storeHistory receives the departure-mode flag.
    OrderDataManager.getInstance().setActive(false);
    OrderCacheManager cache = OrderCacheManager.getInstance();
    cache.storeHistory(order, isDepartureMode);
    cache.addToHistory(order);
    cache.removeFromHistory(order);
    cache.restoreOrder(order);
    cache.archiveOrder(order);
    cache.updateHistoryEntry(order);
  }

  /**
   * Stores the order's id and the order object, then removes the item; the summary Order is not
   * used.
   */
  private static void removeOrderFromLists(OrderCacheManager cacheManager, OrderInfo order, Order summary) throws Exception {
    cacheManager.storeObject(order.getOrderId());
    cacheManager.storeObject(order);
    cacheManager.removeItem(order);
  }

  private Single<Crew> resolveCrew(Crew crew) {
    // A crew already known to the cache passes straight through; otherwise its sized photo is
    // loaded first.
    if (!OrderCacheManager.getInstance().hasCrew(crew)) {
      return AvailableCrewCache.getInstance().loadCrewPhotoSized(crew);
    }
    return Single.just(crew);
  }

  private Single<Crew> fetchDetailsForOrder(Order loaded) {
    // Builds the crew from the loaded order; when the cache does not have it, the driver photo is
    // loaded for a second Crew built the same way.
    Crew crew = new Crew(loaded.getCrew());
    if (!OrderCacheManager.getInstance().hasCrew(crew)) {
      return AvailableCrewCache.getInstance().loadDriverPhoto(new Crew(loaded.getCrew()));
    }
    return Single.just(crew);
  }

  private Single<Order> fetchOrderFromServer(Order loaded, OrderInfo order) {
    // An id of 0 on the loaded Order makes this fetch the details from the server by the
    // OrderInfo's id as a string, for example 1234 becomes "1234"; any other id passes the loaded
    // order through.
    if (0 == loaded.getOrderId()) {
      return OrderStatusFetcher.fetchOrderDetails(String.valueOf(order.getOrderId()));
    }
    return Single.just(loaded);
  }
}
