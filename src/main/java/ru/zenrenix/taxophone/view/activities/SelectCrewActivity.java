package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.provider.cancelreasons.CancelReasonRepository;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order.create.OrderCreateResponse;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.OrderCancelReasonsListView;
import ru.zenrenix.taxophone.view.view.SelectCrewButtonsView;
import ru.zenrenix.taxophone.view.view.SelectCrewListView;
import ru.zenrenix.taxophone.view.view.SelectCrewStatusView;
import ru.zenrenix.taxophone.view.view.cancel.CrewSortOrder;
import ru.zenrenix.taxophone.view.view.cancel.OrderStep;
import ru.zenrenix.taxophone.view.view.cancel.SheetState;

public class SelectCrewActivity extends RestartingActivity implements SelectCrewStatusView.Listener,
        SelectCrewListView.CrewListListener, SelectCrewButtonsView.CrewButtonsListener,
        OrderCancelReasonsListView.CancelCallbacks, OrderCancelReasonsListView.ViewCloseListener,
        OrderAccelerationListView.AccelerationCompletedListener {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private Disposable stateDisposable;
    private Disposable crewsDisposable;

    private ViewGroup rootView;
    private ViewGroup statusContainer;
    private SelectCrewStatusView statusView;
    private SelectCrewListView listView;
    private SelectCrewButtonsView buttonsView;
    private OrderAccelerationListView accelerationView;
    private OrderCancelReasonsListView cancelReasonsView;

    public static void startCreatingOrder(Context context) {
        context.startActivity(new Intent(context, SelectCrewActivity.class));
    }

    public static void startWithExistingOrder(Context context) {
        OrderManager.getInstance().setSearchActive(false);
        startCreatingOrder(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMode(MenuActivity.ScreenMode.SELECT_CREW_ACTIVITY);
        initMenu(R.layout.activity_select_crew);

        rootView = findViewById(R.id.select_crew_root);
        statusContainer = findViewById(R.id.select_crew_status_container);
        statusView = findViewById(R.id.select_crew_status_view);
        statusView.setListener(this);
        buttonsView = findViewById(R.id.select_crew_buttons_view);
        buttonsView.setListener(this);
        listView = findViewById(R.id.select_crew_list_view);
        listView.setListener(this);
        listView.initView();

        if (OrderManager.getInstance().isSearchActiveFlag()) {
            createOrder();
        } else {
            statusView.showCheckingAvailability();
            observeOrderState();
        }
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        listView.release();
        super.onDestroy();
    }

    @Override
    public void onOnTheWay() {
        showAssignedCrew();
    }

    @Override
    public void onOpenOrders() {
        OrdersActivity.start(this);
    }

    @Override
    public void onAccelerate() {
        if (accelerationView == null) {
            accelerationView = new OrderAccelerationListView(this);
            accelerationView.setAccelerationCompletedListener(this);
        }
        showInStatusContainer(accelerationView);
        accelerationView.setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
    }

    @Override
    public void onCancelAcknowledged() {
        returnToMain();
    }

    @Override
    public void onClientIsComing() {
        Disposable subscription = OrderManager.getInstance().notifyClientComing()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientComingSent, AppLogger.getInstance()::logException);
        disposables.add(subscription);
    }

    @Override
    public void onCancelRequested(ru.zenrenix.taxophone.view.view.cancel.OrderState state) {
        if (cancelReasonsView == null) {
            cancelReasonsView = new OrderCancelReasonsListView(this);
            cancelReasonsView.setListener(this);
            cancelReasonsView.setViewCloseListener(this);
        }
        cancelReasonsView.setCancelState(state);
        showInStatusContainer(cancelReasonsView);
        cancelReasonsView.setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
    }

    @Override
    public void onCancelConfirmed(ru.zenrenix.taxophone.view.view.cancel.OrderState state) {
        Disposable subscription = OrderManager.getInstance().requestCancelOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::returnToMain, this::onError);
        disposables.add(subscription);
    }

    @Override
    public void onCancelRequested(SelectCrewStatusView.SuccessCallback onSuccess, SelectCrewStatusView.ErrorCallback onError) {
        Disposable subscription = OrderManager.getInstance().requestCancelOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::doOnSuccess, onError::doOnError);
        disposables.add(subscription);
    }

    @Override
    public void onCancelRetry(SelectCrewStatusView.SuccessCallback onSuccess, SelectCrewStatusView.ErrorCallback onError) {
        Disposable subscription = CancelReasonRepository.getInstance().fetchReasons()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess::doOnSuccess, onError::doOnError);
        disposables.add(subscription);
    }

    @Override
    public void onPrivacyChanged(boolean applied) {
        if (applied) {
            returnToMain();
        } else {
            showInStatusContainer(statusView);
        }
    }

    @Override
    public void onLoadingStarted() {
        Disposable subscription = OrderManager.getInstance().requestPreliminaryInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> accelerationView.showPreliminaryCost(), accelerationView::showError);
        disposables.add(subscription);
    }

    @Override
    public void onAccelerated() {
        accelerationView.setCanAccelerate(false);
        OrderManager.getInstance().getPricingState().loadCurrentOrderId();
        Disposable subscription = OrderManager.getInstance().requestUpdateOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderAccelerated, this::onAccelerationError);
        disposables.add(subscription);
    }

    @Override
    public void onDraggableTouched(MotionEvent event, View swipeView, View tabLayout, View tabShadowView, View draggableView, View recyclerView) {
        SheetState state = AnimationHelper.dispatchTouch(event, buttonsView, listView, rootView, draggableView, swipeView, listView.getAnimatingState());
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return;
        }
        if (state == SheetState.FULLY_EXPANDED) {
            listView.showRecyclerView();
        } else if (state == SheetState.SINGLE_ITEM) {
            listView.showSwipeStack();
        } else {
            onDraggableCollapsed(tabLayout, tabShadowView, draggableView);
        }
    }

    @Override
    public void onDraggableCollapsed(View tabLayout, View tabShadowView, View draggableView) {
        AnimationHelper.animateWithFlag(listView, tabShadowView, tabLayout, draggableView, tabLayout, false, buttonsView);
        listView.setAnimatingContainerState(SheetState.FULLY_COLLAPSED);
        listView.setDraggableExpandIcon();
    }

    @Override
    public void onDraggableExpanded(View swipeView, View tabLayout, View tabShadowView, View recyclerView) {
        AnimationHelper.animateGroup(buttonsView, listView, rootView, swipeView, listView.findViewById(R.id.draggable_element_view),
                tabShadowView, recyclerView, tabLayout, listView.getAnimatingState(), true);
        listView.setAnimatingContainerState(SheetState.FULLY_EXPANDED);
        listView.setDraggableCollapseIcon();
    }

    @Override
    public void onDraggableAnimated(View availableCrewsNoMessage, View tabLayout, View tabShadowView, View draggableView, View recyclerView) {
        AnimationHelper.animateGroupWithExtra(listView, availableCrewsNoMessage, recyclerView, tabLayout, draggableView,
                recyclerView, tabShadowView, listView.getAnimatingState(), true, buttonsView);
        listView.setAnimatingContainerState(SheetState.SINGLE_ITEM);
        listView.setDraggableExpandIcon();
    }

    @Override
    public void onCrewSelected(Crew crew) {
        buttonsView.getCallFooterButton().setEnabled(crew != null);
    }

    @Override
    public void onTabChanged(CrewSortOrder tab) {
    }

    @Override
    public void setTabsVisibility(int visibility) {
        listView.setVisibility(visibility);
    }

    @Override
    public void onRemindLater() {
        sendSelectedCrew();
    }

    @Override
    public void onCrewListReset() {
        if (listView.getAnimatingState() == SheetState.FULLY_EXPANDED) {
            listView.setDraggableCollapseIcon();
        } else {
            listView.setDraggableExpandIcon();
        }
    }

    @Override
    public void onRate() {
        if (OrderManager.getInstance().hasCrew()) {
            sendSelectedCrew();
        }
    }

    @Override
    public void onDeclineRate() {
        returnToMain();
    }

    @Override
    public void onAutoSearchRequested() {
        OrderManager.getInstance().setCardPayment(true);
        hideCrewSelection();
        listView.setOrderState(OrderStep.ORDER_AUTO_SEARCH);
        listView.refreshViews();
        statusView.showAutoSearchStatus(true);
    }

    private void showInStatusContainer(View view) {
        statusContainer.removeAllViews();
        statusContainer.addView(view);
    }

    private void onOrderAccelerated() {
        accelerationView.setDisplayState(OrderAccelerationListView.DisplayState.HIDDEN);
        showInStatusContainer(statusView);
        Toast.makeText(this, R.string.select_crew_status_view_client_acceleration, Toast.LENGTH_SHORT).show();
    }

    private void onAccelerationError(Throwable throwable) {
        accelerationView.setCanAccelerate(true);
        accelerationView.showError(throwable);
    }

    private void onClientComingSent() {
        statusView.accelerateOrder();
        Toast.makeText(this, R.string.select_crew_activity_client_coming_sent, Toast.LENGTH_SHORT).show();
    }

    private void createOrder() {
        OrderManager.getInstance().setCardPayment(false);
        statusView.showAutoSearchStatus(false);

        Disposable subscription = OrderManager.getInstance().sendOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderCreated, this::onError);
        disposables.add(subscription);
    }

    private void onOrderCreated(OrderCreateResponse response) {
        OrderManager.getInstance().setSearchActive(false);
        if (!response.isSuccess()) {
            statusView.showUnavailable();
            return;
        }
        observeOrderState();
    }

    private void observeOrderState() {
        if (stateDisposable != null)
            stateDisposable.dispose();

        stateDisposable = OrderManager.getInstance().loadOrderFromServer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderStateChanged, this::onError);
        disposables.add(stateDisposable);
    }

    private void showCrewSelection() {
        if (crewsDisposable != null)
            return;

        statusView.showCheckingAvailabilityAnimated(true);
        listView.setOrderState(OrderStep.SELECTING_AVAILABLE_CREW);
        listView.setVisibility(View.VISIBLE);
        buttonsView.setVisibility(View.VISIBLE);
        buttonsView.getCallFooterButton().setEnabled(OrderManager.getInstance().hasCrew());

        crewsDisposable = AvailableCrewCache.getInstance().observeSortedCrews()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewsLoaded, AppLogger.getInstance()::logException);
        disposables.add(crewsDisposable);
    }

    private void onCrewsLoaded(List<Crew> crews) {
        listView.refreshViews();
        if (listView.isCrewListEmpty()) {
            statusView.showUnavailable();
        } else {
            statusView.showAvailableStatus();
        }
    }

    private void hideCrewSelection() {
        if (crewsDisposable != null) {
            crewsDisposable.dispose();
        }
        buttonsView.setVisibility(View.GONE);
    }

    private void showAssignedCrew() {
        hideCrewSelection();
        listView.setOrderState(OrderStep.UPDATING_CREATED_ORDER_STATE);
        listView.setVisibility(View.VISIBLE);
        listView.refreshViews();
    }

    private void sendSelectedCrew() {
        Disposable subscription = OrderManager.getInstance().sendSelectedCrew()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewSent, this::onError);
        disposables.add(subscription);
    }

    private void onCrewSent(Boolean sent) {
        if (sent) {
            statusView.showCrewOnTheWay(true);
        } else {
            statusView.showUnavailable();
        }
    }

    private void onOrderStateChanged(Order order) {
        String stateKey = order.getStateKey();
        if (stateKey == null)
            return;

        switch (stateKey) {
            case "new":
            case "waiting_confirm":
                if (!OrderManager.getInstance().isCardPayment() && OrderManager.getInstance().isCrewTypeSelectionEnabled()) {
                    showCrewSelection();
                } else {
                    onAutoSearchRequested();
                }
                break;
            case "in_queue":
                statusView.showOrderInQueue();
                break;
            case "crew_assigned":
            case "driver_assigned":
                statusView.showCrewOnTheWay(true);
                break;
            case "car_at_place":
            case "crew_at_place":
                statusView.showCrewArrived(true);
                break;
            case "client_inside":
                statusView.showOrderInProgress();
                break;
            case "aborted":
            case "driver_refused":
                stateDisposable.dispose();
                hideCrewSelection();
                statusView.showOrderCancelled();
                break;
            case "calc_completed":
            case "pay_type_defined":
            case "finished":
                stateDisposable.dispose();
                statusView.onOrderFinished();
                FinishOrderActivity.start(this);
                finish();
                break;
            default:
                statusView.refreshViews();
        }
    }

    private void onError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
        OrderManager.getInstance().setSearchActive(false);
        Toast.makeText(this, R.string.select_crew_activity_order_error, Toast.LENGTH_SHORT).show();
    }

    private void returnToMain() {
        OrderManager.getInstance().clearOrder();
        MainActivity.start(this);
        finish();
    }
}
