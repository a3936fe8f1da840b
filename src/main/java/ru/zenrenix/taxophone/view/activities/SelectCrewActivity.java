package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.create.OrderCreateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order.state.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderStatusFetcher;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.view.SelectCrewStatusView;

public class SelectCrewActivity extends RestartingActivity implements SelectCrewStatusView.Listener {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private Disposable stateDisposable;

    private SelectCrewStatusView statusView;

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

        statusView = findViewById(R.id.select_crew_status_view);
        statusView.setListener(this);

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
        super.onDestroy();
    }

    @Override
    public void onOnTheWay() {
    }

    @Override
    public void onOpenOrders() {
        OrdersActivity.start(this);
    }

    @Override
    public void onAccelerate() {
        statusView.accelerateOrder();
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
        onCancelConfirmed(state);
    }

    @Override
    public void onCancelConfirmed(ru.zenrenix.taxophone.view.view.cancel.OrderState state) {
        Disposable subscription = OrderManager.getInstance().requestCancelOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::returnToMain, this::onError);
        disposables.add(subscription);
    }

    private void onClientComingSent() {
        OrderManager.getInstance().markOrder(String.valueOf(OrderManager.getInstance().getOrder().getId()));
        Toast.makeText(this, R.string.select_crew_activity_client_coming_sent, Toast.LENGTH_SHORT).show();
    }

    private void createOrder() {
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

        stateDisposable = OrderStatusFetcher.pollOrderStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderStateChanged, this::onError);
        disposables.add(stateDisposable);
    }

    private void onOrderStateChanged(OrderState state) {
        String stateKey = state.getState();
        if (stateKey == null)
            return;

        switch (stateKey) {
            case "new":
            case "waiting_confirm":
                statusView.showAutoSearchOrderStatus(true);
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
