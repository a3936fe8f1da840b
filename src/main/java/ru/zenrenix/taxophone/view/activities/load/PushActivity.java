/*
 * Handles launches from a push notification. onLoadFailed copies the push payload from the intent
 * into PushProvider and hands over to InitialActivity if services are not yet loaded. onCodeSent
 * waits for customization readiness and the permission request, then openPushTarget picks the
 * screen from the push type. Active-order pushes first load the bundle orders through
 * OrderDataManager and then open the bundle status screen, the order list or the main screen.
 * onNewIntent repeats both steps for a new push.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Intent;
import android.text.TextUtils;

import com.tbruyelle.rxpermissions2.Permission;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.Order;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundle;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.util.PhoneDialer;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SpecialTransportBundleStatusActivity;
import ru.zenrenix.taxophone.view.dialogs.NetworkErrorDialog;

public class PushActivity extends SplashActivity implements NetworkErrorDialog.NetworkErrorListener {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The payload is stored before the routing chain starts, because openPushTarget reads
        // PushProvider.
        onLoadFailed();
        onCodeSent();
    }

    @Override
    public void onTryAgain() {
        onCodeSent();
    }

    @Override
    public void onCall() {
        // A null or empty first phone does nothing.
        String phone = OrderRepository.getInstance().getFirstPhone();
        if (!TextUtils.isEmpty(phone)) {
            PhoneDialer.dial(this, phone);
        }
    }

    public void openOrderScreen() {
        // With one order, an active order opens crew selection and a completed one opens the
        // finish screen; if it is neither, no screen opens. Several orders open the list, and none
        // opens the main screen.
        if (OrderManager.getInstance().hasSingleOrder()) {
            if (OrderManager.getInstance().isCurrentOrderActive()) {
                SelectCrewActivity.startCreatingOrder(this);
            } else if (OrderManager.getInstance().isCurrentOrderCompleted()) {
                FinishOrderActivity.start(this);
            }
        } else if (OrderManager.getInstance().hasOrders()) {
            OrdersActivity.start(this);
        } else {
            MainActivity.start(this);
        }
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onChooseAnotherVtm() {
        super.onDone();
    }

    // Opens the screen that matches the received push
    public void openPushTarget() {
        // The checks run in this order and the first true one wins, so a push matching several
        // goes to the earliest.
        if (PushProvider.getInstance().isActiveOrder()) {
            onRate();
        } else if (PushProvider.getInstance().isOrderMessage()) {
            MainActivity.start(this);
        } else if (PushProvider.getInstance().isNeedAuth()) {
            AuthActivity.start(this);
        } else if (PushProvider.getInstance().handleReferralCode()) {
            ReferralCodeSharingActivity.start(this);
        } else if (PushProvider.getInstance().handleClientNews()) {
            NewsActivity.showNewsFromDetail(this);
        } else {
            openOrderScreen();
        }
    }

    @Override
    public void onCodeSent() {
        // Every readiness emission triggers a permission request through flatMap; the final
        // routing is subscribed on io.
        Disposable disposable = AppDataProvider.getInstance().getCustomizationReady()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(this::requestPermissionsOnReady)
                .observeOn(Schedulers.io())
                .subscribe(this::onPermissionResult, this::logError);
        disposables.add(disposable);
    }

    private ObservableSource<Permission> requestPermissionsOnReady(Boolean ready) throws Exception {
        // lastElement waits for all four permission results and passes on only the last, so
        // routing happens once per request whatever was granted.
        return requestLocationAndStoragePermissions().lastElement().toObservable();
    }

    private void onPermissionResult(Permission permission) throws Exception {
        // The grant state is not consulted; the push target opens either way.
        openPushTarget();
    }

    private void logError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);

        super.showNetworkErrorDialog(this);
    }

    private void onRate() {
        final String orderBundleId = PushProvider.getInstance().getOrderBundleId();
        // A missing id opens no screen. A non-numeric id throws NumberFormatException, which is
        // only logged below.
        if (TextUtils.isEmpty(orderBundleId)) {
            return;
        }
        try {
            final long id = Long.parseLong(orderBundleId);
            OrderDataManager manager = OrderDataManager.getInstance();
            // The loadListeners value is dropped and only its completion matters; the bundle
            // orders for the id are then loaded and handled on the main thread.
            Disposable disposable = manager.loadListeners()
                    .ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .andThen(manager.getBundleOrders(id))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> routeToOrder(id, list), PushActivity::logOrderLoadError);
            disposables.add(disposable);
        } catch (NumberFormatException e) {
            AppLogger.getInstance().logException(e);
        }
    }

    private static void logOrderLoadError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);
    }

    private void routeToOrder(long id, List orders) throws Exception {
        // The raw List is passed on to openPushOrder as a List of Order without a check.
        openPushOrder(orders, id);
    }

    // A single bundle opens its status screen, several open the order list
    private void openPushOrder(List<Order> orders, long id) {
        Map<OrderBundle, ?> items = OrderDataManager.getInstance().getItemsByListener();
        // A null or empty map opens the main screen, more than one bundle opens the order list,
        // and only exactly one continues.
        if (items == null || items.size() <= 0 || items.size() > 1) {
            if (items != null && items.size() > 1) {
                OrdersActivity.start(this);
            } else {
                MainActivity.start(this);
            }
            return;
        }
        OrderDataManager manager = OrderDataManager.getInstance();
        Map<OrderBundle, ?> allItems = manager.getItemsByListener();
        Set<OrderBundle> orderBundles = allItems.keySet();
        if (orderBundles.isEmpty()) {
            return;
        }
        for (OrderBundle bundle : orderBundles) {
            // A matching id sets the manager's bundle id, bundle and first order before opening
            // the status screen. orders.get(0) needs a non-empty list, and if no bundle matches,
            // nothing opens.
            if (bundle != null && bundle.getId() == id) {
                manager.setBundleId(id);
                manager.setCurrentBundle(bundle);
                manager.setCurrentRouteItem(orders.get(0));
                SpecialTransportBundleStatusActivity.start(this);
                return;
            }
        }
    }

    @Override
    public void onLoadFailed() {
        Intent intent = getIntent();
        // The payload is read from this extra key and its "type" entry is the message type; a
        // missing extra leaves data null and data.get throws.
        HashMap data = (HashMap) intent.getSerializableExtra("ru.zenrenix.taxophone.push_extra");
        String messageType = ((String) data.get("type"));
        // Each PushProvider value is reset to null before the new value is set.
        PushProvider.getInstance().setData((Map) null);
        PushProvider.getInstance().setData(data);
        PushProvider.getInstance().setMessageType((String) null);
        PushProvider.getInstance().setMessageType(messageType);

        // When services are not loaded, InitialActivity takes over and this activity finishes; the
        // push data stays in PushProvider.
        if (VirtualServicesManager.getInstance().isNotLoaded()) {
            InitialActivity.start(this);
            finish();
        }
    }
}
