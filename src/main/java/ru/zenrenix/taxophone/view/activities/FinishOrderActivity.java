/*
 * Drives the screen shown after a ride, where the rider pays and then finishes the order. It polls
 * the current order from the server and picks one of three content views (distribution, payment
 * options or completion) from the payment state held by the price SessionManager. It runs card,
 * Google Pay, cash and confirmation requests against that same manager. Every order update passes
 * through onOrderUpdated and handleOrderState. While a payment is in progress, the order details
 * are fetched and handed to onPaymentResult, which starts authorization, confirms the payment or
 * falls back to the options view. Boolean flags keep dialogs, toasts and authorization from
 * repeating. All Rx subscriptions go into one CompositeDisposable, which is cleared on success, on
 * leaving through onDone and in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.google.android.gms.wallet.PaymentData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.reactivestreams.Publisher;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.payment.model.CardPayment;
import ru.zenrenix.taxophone.provider.payment.model.PaymentState;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResult;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.view.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.view.dialogs.ConfigurableAlertDialog;
import ru.zenrenix.taxophone.view.dialogs.OrderCancelledDialog;
import ru.zenrenix.taxophone.view.dialogs.RateAppDialog;
import ru.zenrenix.taxophone.view.view.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.FinishOrderPaymentDistributionView;
import ru.zenrenix.taxophone.view.view.FinishOrderPaymentOptionsView;

/**
 * Acts as listener for the rate-app dialog, the card authorization dialog and the three content
 * views, so their callbacks lead back into the payment methods below.
 */
public class FinishOrderActivity extends PaymentActivity implements RateAppDialog.RateAppListener,
        CardAuthDialog.Listener,
        FinishOrderCompletionView.FeedbackListener,
        FinishOrderPaymentDistributionView.PaymentDistributionListener,
        FinishOrderPaymentOptionsView.PaymentOptionsListener {

    /**
     * initialized is set by the first order update and guards one-time screen setup. referralShown
     * makes referral sharing open at most once and, once true, lets onResume show the rate dialog
     * after the user returns.
     */
    private boolean initialized, referralShown;
    /**
     * awaitingPayment is true while a payment started here is running; during that time
     * handleOrderState neither dismisses the progress dialog nor toasts a decline. paymentPending
     * is set when a payment starts and cleared in onResume, and it lets shouldLoadOrderDetails
     * fetch details for card payments. authStarted keeps authorization from starting twice until
     * onCodeSent resets it. holdDialogShown limits the wait dialog to one showing and is also
     * required before the failure dialog can appear.
     */
    private boolean rateDialogShown, awaitingPayment, authStarted, holdDialogShown, paymentPending;
    /**
     * Starts true, so the failure dialog stays hidden until the user confirms the wait dialog
     * (onHoldConfirmed sets it false); dismissing the failure dialog sets it true again.
     */
    private boolean suppressFailureDialog = true;
    private boolean cancelNotificationShown;
    /**
     * Makes the distribution view refresh only once after it is attached, while the other two
     * views refresh on every call.
     */
    private boolean distributionShown;
    /**
     * Limits the payment error toast to one per attempt; it is reset whenever a new card or Google
     * Pay payment starts.
     */
    private boolean paymentErrorShown;
    /**
     * Static, so start or startWithPaymentResume can set it before the activity exists for
     * onCreate to read; it is shared by every instance.
     */
    private static boolean resumeOrder;

    /**
     * Kept apart from the composite so subscribeToOrderUpdates can tell whether polling is still
     * live and avoid subscribing twice.
     */
    private Disposable orderSubscription;
    private ProgressDialog progressDialog;
    private FinishOrderPaymentDistributionView distributionView;
    private FinishOrderPaymentOptionsView optionsView;
    private FinishOrderCompletionView completionView;
    /**
     * Payment id used by checkPaymentStatus and submitAuthCode, taken either from a saved payment
     * for the order or from the payment that needs authorization.
     */
    private String paymentReference;
    /**
     * Held separately so onPaymentResult can dispose the running card or Google Pay request once a
     * final result arrives.
     */
    private Disposable paymentDisposable, distributionDisposable;
    /**
     * clear() disposes every request but leaves the container usable, so requests started after
     * disposeAllSubscriptions are still tracked.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Opens the screen without resuming a payment, so onCreate skips resumePaymentFlow.
     */
    public static void start(Context context) {
        resumeOrder = false;
        context.startActivity(new Intent(context, FinishOrderActivity.class));
    }

    public static void startWithPaymentResume(Context context) {
        resumeOrder = true;
        context.startActivity(new Intent(context, FinishOrderActivity.class));
    }

    /**
     * Must exist before any subscription starts, because many callbacks call show and dismiss on
     * it without a null check; it cannot be cancelled by the user.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    /**
     * Called when connectivity returns; it resubscribes only if order polling has been disposed,
     * for example after a successful payment cleared all subscriptions.
     */
    @Override
    protected void onConnectionRestored() {
        subscribeToOrderUpdates();
    }

    @Override
    protected void onCrewListReset() {
    }

    /**
     * A verified payment goes to the completion view. Otherwise, if a card is allowed, the
     * distribution view is shown; if not, the payment options view is shown.
     */
    private void showPaymentScreen() {
        SessionManager sessionManager = SessionManager.getInstance();

        if (sessionManager.isPaymentVerified()) {
            showCompletionView();
        } else if (sessionManager.isCardAllowed()) {
            showDistributionView();
        } else {
            showOptionsView();
        }
    }

    /**
     * Called from onResume and on every order update; each view is refreshed only while it is
     * attached to the window.
     */
    private void refreshContentViews() {
        if (this.distributionView != null && ViewCompat.isAttachedToWindow(this.distributionView) && !this.distributionShown) {
            this.distributionShown = true;
            this.distributionView.refreshViews();
        }

        if (this.optionsView != null && ViewCompat.isAttachedToWindow(this.optionsView)) {
            this.optionsView.refreshViews();
        }

        if (this.completionView != null && ViewCompat.isAttachedToWindow(this.completionView)) {
            this.completionView.refreshViews();
        }
    }

    /**
     * Builds the screen only if the first order update has not already done it, then may show
     * progress and start confirmation.
     */
    private void resumePaymentFlow() {
        if (!this.initialized) {
            showPaymentScreen();
        }

        showPaymentProgressIfNeeded();
    }

    /**
     * Time orders never get the progress dialog, and Google Pay skips it when the manager is
     * visible, preliminary cost is disabled or the wallet is enabled. The remaining cases are
     * checked in order below.
     */
    private void showPaymentProgressIfNeeded() {
        SessionManager manager = SessionManager.getInstance();

        PaymentState state = manager.getState();

        if (manager.isTimeOrder()) {
            return;
        }

        if (state.isGPayPayment() && manager.isVisible()) {
            return;
        }

        if (state.isGPayPayment() && !OrderManager.getInstance().isPreliminaryCostEnabled()) {
            return;
        }

        if (state.isGPayPayment() && state.isWalletEnabled()) {
            return;
        }

        // A pending recalculation without the feature only shows the spinner and waits for a later
        // order update to continue.
        if (manager.isRecalcNeeded() && !manager.isFeatureOn()) {
            this.progressDialog.show();
            return;
        }

        // A completed calculation, or the feature being on, shows progress and confirms right
        // away. If bonus is allowed instead, only the spinner is shown.
        if (manager.isCalcCompleted() || manager.isFeatureOn()) {
            this.progressDialog.show();
            this.startPaymentRequest();
        } else if (manager.isBonusAllowed()) {
            this.progressDialog.show();
        }
    }

    /**
     * The view is created once and reused, so switching back to it keeps its state and listener.
     */
    private void showDistributionView() {
        if (this.distributionView == null) {
            this.distributionView = new FinishOrderPaymentDistributionView(this);
            this.distributionView.setListener(this);
        }

        setContentView2(R.id.finish_order_content_container, this.distributionView);
    }

    private void showOptionsView() {
        if (this.optionsView == null) {
            this.optionsView = new FinishOrderPaymentOptionsView(this);
            this.optionsView.setListener(this);
        }

        setContentView2(R.id.finish_order_content_container, this.optionsView);
    }

    /**
     * If the completion view is already attached, this can only offer the rate dialog. Otherwise a
     * new completion view replaces the content and the progress dialog is dismissed. These session
     * checks use the session SessionManager, not the price one imported above.
     */
    private void showCompletionView() {
        if (this.completionView != null && ViewCompat.isAttachedToWindow(this.completionView)) {
            if (!this.rateDialogShown) {
                if (ru.zenrenix.taxophone.provider.session.SessionManager.getInstance().hasSession()) {
                    this.showRateAppDialog();
                }
            }

            return;
        }

        this.completionView = new FinishOrderCompletionView(this);
        this.completionView.setListener(this);

        setContentView2(R.id.finish_order_content_container, this.completionView);
        this.progressDialog.dismiss();

        // With an active order, referral sharing opens first; the rate dialog is then offered by
        // onResume when the user comes back.
        if (ru.zenrenix.taxophone.provider.session.SessionManager.getInstance().hasActiveOrder()) {
            this.openReferralSharing();
        } else if (!this.rateDialogShown) {
            if (ru.zenrenix.taxophone.provider.session.SessionManager.getInstance().hasSession()) {
                this.showRateAppDialog();
            }
        }
    }

    private void openReferralSharing() {
        this.referralShown = true;
        AnalyticsManager.getInstance().logRatingEvent();
        ReferralCodeSharingActivity.start(this);
    }

    /**
     * Needs a selected card, otherwise shows the error toast. If a payment id is already saved for
     * the order (looked up with id 0 when there is no order), it checks that payment's status
     * instead of charging again.
     */
    private void startCardPayment() {
        SessionManager manager = SessionManager.getInstance();
        PaymentState state = manager.getState();
        String cardId = state.getCardId();

        if (TextUtils.isEmpty(cardId)) {
            this.showPaymentErrorToast();
            return;
        }

        this.progressDialog.show();
        Order order = OrderManager.getInstance().getOrder();
        String savedPaymentId = manager.getSavedPaymentId(order != null ? order.getId() : 0L);

        if (!TextUtils.isEmpty(savedPaymentId)) {
            this.paymentReference = savedPaymentId;
            this.checkPaymentStatus();
            return;
        }

        double cardPart = state.getCardPart();
        // After a failed payment, the hold amount is charged rather than the card part; for
        // example, a card part of 300 with a hold of 350 and a failed state charges 350.
        double amount = state.isPaymentFailed() ? state.getHoldAmount() : cardPart;

        this.paymentDisposable = manager.startPayment(cardId, amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentResult, this::onPaymentError);
        this.subscriptions.add(this.paymentDisposable);
        // These flags are set once the request is subscribed; they keep handleOrderState quiet and
        // make order polling fetch card payment details.
        this.paymentPending = true;
        this.paymentErrorShown = false;
        this.awaitingPayment = true;
    }

    /**
     * The card part is read before the chain starts, so later state changes do not alter the
     * charged amount. Both the result and any error pass through clearPendingOrder first.
     */
    private void startCardPaymentFromResult() {
        SessionManager manager = SessionManager.getInstance();
        PaymentResult transaction = manager.getState().getTransaction();
        double cardPart = manager.getState().getCardPart();
        this.progressDialog.show();

        // release the previous transaction, create a new one and pay with it
        this.distributionDisposable = releaseTransactionIfNeeded(transaction).toFlowable()
                .subscribeOn(Schedulers.io())
                .flatMap(released -> requestTransaction(manager, released))
                .flatMap(created -> payWithTransaction(manager, cardPart, created))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onGooglePayResult, this::onGooglePayError);
        this.subscriptions.add(this.distributionDisposable);
        this.paymentErrorShown = false;
        this.awaitingPayment = true;
        this.paymentPending = true;
    }

    /**
     * Drops the stored transaction and the saved payment for the current order; it does nothing
     * when there is no order.
     */
    private void clearPendingOrder() {
        SessionManager manager = SessionManager.getInstance();
        Order order = OrderManager.getInstance().getOrder();

        if (order != null) {
            manager.getState().setTransaction(null);
            manager.removeSavedPayment(String.valueOf(order.getId()));
        }
    }

    /**
     * Each order update is handled on the main thread, filtered, and, when details are needed,
     * fetched on io and passed to onPaymentResult. retry() with no limit resubscribes after every
     * error, so failures reach onPaymentError through doOnError and polling keeps going.
     */
    private void subscribeToOrderUpdates() {
        if (this.orderSubscription == null || this.orderSubscription.isDisposed()) {
            this.orderSubscription = OrderManager.getInstance().loadOrderFromServer()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(this::onOrderUpdated)
                    .map(this::handleOrderState)
                    .filter((Predicate<Order>) this::shouldLoadOrderDetails)
                    .observeOn(Schedulers.io())
                    .flatMapSingle(FinishOrderActivity::loadOrderDetails)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(this::onPaymentError)
                    .retry()
                    .subscribe(this::onPaymentResult, this::onPaymentError);
            this.subscriptions.add(this.orderSubscription);
        }
    }

    /**
     * The first update sets initialized, requests a quote, builds the screen and may show
     * progress. Every update then refreshes the attached views and applies the checks below in
     * order. Two of them return early and skip the rest.
     */
    private Order onOrderUpdated(Order order) {
        if (!this.initialized) {
            this.initialized = true;
            this.processOrderDistribution();
            this.showPaymentScreen();
            this.showPaymentProgressIfNeeded();
        }

        this.refreshContentViews();
        SessionManager sessionManager = SessionManager.getInstance();
        PaymentState state = sessionManager.getState();

        if (order.isCalcCompleted()) {
            double cardAmount = state.getCardPart();
            boolean using = state.isCardPayment();
            double total = state.getTotalAmount();
            double paid = state.getPaidAmount();

            // Example: card payment with a card part of 0, total 500, paid 500 and the feature on
            // means nothing is left to charge, so the order is confirmed and completion shown at
            // once.
            if (using && cardAmount <= 0 && paid == total && sessionManager.isFeatureOn()) {
                this.startPaymentRequest();
                this.progressDialog.dismiss();
                this.showCompletionView();

                return order;
            }
        }

        // The flag is set after showPaymentWaitDialog, because that method returns early when the
        // flag is already true. This branch runs once, on the first failed payment.
        if (state.isPaymentFailed() && !this.holdDialogShown) {
            this.showPaymentWaitDialog();
            this.holdDialogShown = true;
            this.showOptionsView();
            this.clearOrderPayment();
            return order;
        }

        if (order.isPayTypeDefined() || order.isFinished()) {
            this.showCompletionView();
        }

        // When the order is finished, the clients are loaded; onClientsLoaded then decides whether
        // referral sharing opens.
        if (order.isFinished() && !this.referralShown) {
            Disposable clients = ClientRepository.getInstance().loadClients()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onClientsLoaded, FinishOrderActivity::logClientsError);
            this.subscriptions.add(clients);
        }

        // Shows the cancellation dialog once, using the driver's note as its message if there is
        // one; closing it goes to onDone.
        if (order.isAborted() && !this.cancelNotificationShown) {
            this.cancelNotificationShown = true;
            OrderCancelledDialog dialog = new OrderCancelledDialog();
            String notice = order.getDriverNote();

            if (!TextUtils.isEmpty(notice)) {
                dialog.setMessage(notice);
            }

            dialog.setListener(this::onDone);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "cancel_order_notification_dialog");
        }

        return order;
    }

    /**
     * Success without a failed state completes the payment. A decline without a failed state
     * dismisses progress and toasts once, but only when no payment started here is still running.
     */
    private Order handleOrderState(Order order) {
        PaymentState state = SessionManager.getInstance().getState();

        if (state.isPaymentSucceeded() && !state.isPaymentFailed()) {
            this.onPaymentSucceeded();
        } else if (state.isPaymentDeclined() && !state.isPaymentFailed()) {
            if (!this.awaitingPayment) {
                this.progressDialog.dismiss();
            }

            if (!this.paymentErrorShown && !this.awaitingPayment) {
                this.paymentErrorShown = true;
                this.showPaymentErrorToast();
            }
        }

        return order;
    }

    /**
     * Details are fetched when a payment is in progress with sending enabled, or when a card
     * payment was started since the last onResume.
     */
    private boolean shouldLoadOrderDetails(Order order) {
        SessionManager manager = SessionManager.getInstance();
        PaymentState state = manager.getState();
        boolean sendingEnabled = manager.isSendingEnabled();

        return (state.isPaymentInProgress() && sendingEnabled) || (state.isCardPayment() && this.paymentPending);
    }

    /**
     * Static so flatMapSingle can take it as a method reference.
     */
    private static SingleSource<CardPayment> loadOrderDetails(Order order) throws Exception {
        return SessionManager.getInstance().fetchOrderDetailsAsync(order);
    }

    /**
     * Requests a quote only for card payments that have a card id and a positive card part; the
     * quote is applied through onQuoteLoaded, and errors are only logged.
     */
    private void processOrderDistribution() {
        SessionManager manager = SessionManager.getInstance();

        if (!manager.getState().isCardPayment()) {
            return;
        }

        String method = manager.getState().getCardId();

        if (TextUtils.isEmpty(method)) {
            return;
        }

        double cardAmount = manager.getState().getCardPart();

        if (cardAmount <= 0) {
            return;
        }

        Disposable request = manager.getQuote(method, cardAmount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onQuoteLoaded, FinishOrderActivity::logQuoteError);
        this.subscriptions.add(request);
    }

    /**
     * Dismisses progress first so the dialog is not hidden behind it. Confirming with OK calls
     * onHoldConfirmed, which allows the failure dialog to appear.
     */
    private void showPaymentWaitDialog() {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        if (this.holdDialogShown) {
            return;
        }

        ConfigurableAlertDialog dialog = new ConfigurableAlertDialog();
        dialog.setTitleRes(R.string.select_crew_status_view_payment_type_changed_title);
        dialog.setMessageRes(R.string.finish_order_activity_hold_confirm_wait);
        dialog.setPositiveButtonRes(R.string.app_ok);
        dialog.setCancelable(false);
        dialog.setListener(this::onHoldConfirmed);
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * The failure dialog appears only after the wait dialog was shown and confirmed, and not again
     * after the user dismisses it, until the wait dialog is confirmed once more.
     */
    private void showPaymentFailureDialog() {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        if (!this.holdDialogShown) {
            return;
        }

        if (this.suppressFailureDialog) {
            return;
        }

        ConfigurableAlertDialog dialog = new ConfigurableAlertDialog();
        dialog.setTitleRes(R.string.finish_order_activity_payment_failure_title);
        dialog.setMessageRes(R.string.finish_order_activity_payment_failure);
        dialog.setPositiveButtonRes(R.string.available_crews_status_cancel_order_dialog_negative_button);
        dialog.setCancelable(false);
        dialog.setListener(this::onFailureDismissed);
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private void showPaymentErrorToast() {
        Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Disposes polling as well, so order updates stop until subscribeToOrderUpdates runs again.
     */
    private void disposeAllSubscriptions() {
        this.subscriptions.clear();
    }

    private void disposePaymentRequest() {
        if (this.paymentDisposable != null && !this.paymentDisposable.isDisposed()) {
            this.paymentDisposable.dispose();
        }
    }

    private void disposeDistributionRequest() {
        if (this.distributionDisposable != null && !this.distributionDisposable.isDisposed()) {
            this.distributionDisposable.dispose();
        }
    }

    /**
     * Used for a null or failed payment result: shows the options view so the user can pick again,
     * then the failure dialog if it is allowed.
     */
    private void showPaymentOptionsAfterFailure() {
        this.showOptionsView();
        this.showPaymentFailureDialog();
    }

    /**
     * Confirms the payment, then may release the transaction. The transaction and card part are
     * captured before confirmation, and defer builds the release step only after confirmation
     * completes.
     */
    private void startPaymentRequest() {
        PaymentResult transaction = SessionManager.getInstance().getState().getTransaction();
        double cardPart = SessionManager.getInstance().getState().getCardPart();
        Disposable request = SessionManager.getInstance().confirmPayment(true)
                .subscribeOn(Schedulers.io())
                .andThen(io.reactivex.Completable.defer(() -> this.releaseAfterConfirm(transaction, cardPart)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentSucceeded, this::onPaymentError);
        this.subscriptions.add(request);
    }

    /**
     * Disposes every subscription, including order polling, so no later update can run the success
     * path again.
     */
    private void onPaymentSucceeded() {
        this.progressDialog.dismiss();
        this.showCompletionView();
        Toast.makeText(this, R.string.activity_finish_order_payment_success, Toast.LENGTH_LONG).show();
        this.clearOrderPayment();
        this.disposeAllSubscriptions();
        AnalyticsManager.getInstance().logPaymentSucceeded();
        AnalyticsManager.getInstance().logOrderPaid();
        this.awaitingPayment = false;
    }

    /**
     * Uses order id 0 when there is no current order.
     */
    private void clearOrderPayment() {
        Order order = OrderManager.getInstance().getOrder();
        SessionManager.getInstance().clearPaymentForOrder(order != null ? order.getId() : 0L);
    }

    /**
     * Cancels any existing transaction so the Google Pay chain can start from a fresh one; with
     * none, it emits true straight away.
     */
    private Single<Boolean> releaseTransactionIfNeeded(PaymentResult transaction) {
        if (transaction != null) {
            return SessionManager.getInstance().cancelTransaction();
        }

        return Single.just(Boolean.valueOf(true));
    }

    /**
     * Cancels only when a transaction exists and the amount is exactly 0.0. For example, a
     * transaction with amount 0.0 is cancelled, while an amount of 150 just emits true.
     */
    private Single<Boolean> releaseTransactionIfUnpaid(PaymentResult transaction, double amount) {
        if (transaction != null && amount == 0.0) {
            return SessionManager.getInstance().cancelTransaction();
        }

        return Single.just(Boolean.valueOf(true));
    }

    private static Publisher<CardPayment> payWithTransaction(SessionManager manager, double amount, PaymentResult transaction) throws Exception {
        return manager.startPayment(transaction.getPaymentId(), amount);
    }

    /**
     * The released flag from the previous step is not read; it only orders the calls.
     */
    private static Publisher<PaymentResult> requestTransaction(SessionManager manager, Boolean released) throws Exception {
        return manager.createTransaction().toFlowable();
    }

    /**
     * All three release helpers share releaseTransactionIfUnpaid and differ only in which request
     * chain uses them.
     */
    private CompletableSource releaseAfterConfirmedDistribution(PaymentResult transaction, double amount) throws Exception {
        return releaseTransactionIfUnpaid(transaction, amount).ignoreElement();
    }

    private CompletableSource releaseAfterConfirm(PaymentResult transaction, double amount) throws Exception {
        return releaseTransactionIfUnpaid(transaction, amount).ignoreElement();
    }

    private CompletableSource releaseAfterDistribution(PaymentResult transaction, double amount) throws Exception {
        return releaseTransactionIfUnpaid(transaction, amount).ignoreElement();
    }

    /**
     * Saves the distribution without confirmation and then runs the given callback on the main
     * thread; errors only dismiss progress and show a toast.
     */
    private void distributePayment(double fromLat, double fromLng, double toLat, double toLng, SuccessCallback callback) {
        PaymentResult transaction = SessionManager.getInstance().getState().getTransaction();
        Disposable request = SessionManager.getInstance().distributePayment(fromLat, fromLng, toLat, toLng, false)
                .subscribeOn(Schedulers.io())
                .andThen(io.reactivex.Completable.defer(() -> this.releaseAfterDistribution(transaction, toLng)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, this::onDistributionError);
        this.subscriptions.add(request);
    }

    /**
     * Same request with confirmation on, so success finishes the payment directly through
     * onPaymentSucceeded.
     */
    private void distributeAndConfirmPayment(double fromLat, double fromLng, double toLat, double toLng) {
        PaymentResult transaction = SessionManager.getInstance().getState().getTransaction();
        Disposable request = SessionManager.getInstance().distributePayment(fromLat, fromLng, toLat, toLng, true)
                .subscribeOn(Schedulers.io())
                .andThen(io.reactivex.Completable.defer(() -> this.releaseAfterConfirmedDistribution(transaction, toLng)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentSucceeded, this::onPaymentError);
        this.subscriptions.add(request);
    }

    /**
     * Sends the code typed in the amount authorization dialog for the payment stored in
     * paymentReference.
     */
    private void submitAuthCode(String code) {
        Disposable request = SessionManager.getInstance().submitAuthCode(this.paymentReference, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentResult, this::onPaymentError);
        this.subscriptions.add(request);
    }

    /**
     * Shows the error toast once per attempt, clears the order's payment and re-enables the pay
     * button so the user can try again.
     */
    private void onPaymentError(Throwable error) {
        this.progressDialog.dismiss();
        AppLogger.getInstance().logException(error);

        if (!this.paymentErrorShown) {
            this.paymentErrorShown = true;
            this.showPaymentErrorToast();
        }

        this.clearOrderPayment();
        this.awaitingPayment = false;

        if (this.optionsView != null) {
            this.optionsView.setPayButtonState(true);
        }
    }

    /**
     * Opens referral sharing only if it has not opened yet and the session still has an active
     * order.
     */
    private void onClientsLoaded(List list) throws Exception {
        if (!this.referralShown && ru.zenrenix.taxophone.provider.session.SessionManager.getInstance().hasActiveOrder()) {
            this.openReferralSharing();
        }
    }

    /**
     * A null result is treated as a failure. Authorization is started only once per attempt. A
     * success that is not in failed state drops the transaction and confirms the payment. Any
     * other status, such as a pending one after authorization has started, changes nothing here.
     */
    private void onPaymentResult(CardPayment payment) {
        if (payment == null) {
            this.showPaymentOptionsAfterFailure();
            this.disposePaymentRequest();
            this.disposeDistributionRequest();
            return;
        }

        PaymentState state = SessionManager.getInstance().getState();

        if (payment.isAuthRequired() && !this.authStarted) {
            this.authStarted = true;
            this.startAuthorization(payment);
        } else if (payment.isSuccessful() && !state.isPaymentFailed()) {
            state.setTransaction(null);
            this.startPaymentRequest();
            this.disposePaymentRequest();
            this.disposeDistributionRequest();
        } else if (payment.isFailed()) {
            this.showPaymentOptionsAfterFailure();
            this.disposePaymentRequest();
            this.disposeDistributionRequest();
        }

        // The amount is stored whatever branch ran; a value that cannot be parsed is ignored.
        String amount = payment.getAmount();

        if (!TextUtils.isEmpty(amount)) {
            try {
                state.setQuotedAmount(Double.parseDouble(amount));
            } catch (NumberFormatException ignore) {

            }
        }
    }

    /**
     * Runs after the distribution is saved without paying, and returns the user to the payment
     * options.
     */
    private void onDistributionSaved() {
        this.progressDialog.dismiss();
        this.showOptionsView();
    }

    /**
     * Shown at most once per activity and cannot be cancelled, so the user must pick one of its
     * actions.
     */
    private void showRateAppDialog() {
        if (!this.rateDialogShown) {
            this.rateDialogShown = true;
            RateAppDialog dialog = new RateAppDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "RATE_APP_DIALOG_TAG");
        }
    }

    private void onFailureDismissed() {
        this.suppressFailureDialog = true;
    }

    private void onHoldConfirmed() {
        this.suppressFailureDialog = false;
    }

    /**
     * The progress dialog must exist before polling starts, because callbacks use it. The resume
     * check runs after subscribing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_finish_order);
        this.initProgressDialog();
        this.subscribeToOrderUpdates();

        if (resumeOrder) {
            this.resumePaymentFlow();
        }

        PushProvider push = PushProvider.getInstance();

        if (push.handleClientNews()) {
            NewsActivity.showNewsFromDetail(this);
        }
    }

    @Override
    protected void onPause() {
        this.unregisterConnectivityListener();
        super.onPause();
    }

    /**
     * Clearing paymentPending stops card-detail fetching until a new payment starts. A user coming
     * back from referral sharing is offered the rate dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();

        this.paymentPending = false;
        this.registerConnectivityListener();
        this.refreshContentViews();

        if (this.referralShown && !this.rateDialogShown) {
            if (ru.zenrenix.taxophone.provider.session.SessionManager.getInstance().hasSession()) {
                this.showRateAppDialog();
            }
        }
    }

    /**
     * Disposing all requests first keeps late results from touching views that are being
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        this.disposeAllSubscriptions();

        if (this.optionsView != null) {
            this.optionsView.setListener(null);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        onExitAction = null;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 525: payment authorization, 421: card added, 42: Google Pay
        if (requestCode == 525 && resultCode == RESULT_OK) {
            this.checkPaymentStatus();
        } else if (requestCode == 421 && resultCode == RESULT_OK) {
            if (this.optionsView != null) {
                this.optionsView.refreshPaymentOptions();
            }
        } else if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                PaymentData result = PaymentData.getFromIntent(data);
                String token = extractToken(result);

                if (result != null && !TextUtils.isEmpty(token)) {
                    SessionManager.getInstance().getState().setGooglePayToken(token);
                    this.startCardPaymentFromResult();
                    return;
                }
            } else if (resultCode != RESULT_CANCELED) {
                return;
            }

            if (this.optionsView != null) {
                this.optionsView.setPayButtonState(true);
            }
        }
    }

    /**
     * Looks up the payment by paymentReference; its result goes through the same onPaymentResult
     * path as a new payment.
     */
    private void checkPaymentStatus() {
        Disposable request = SessionManager.getInstance().loadQuoteAsync(this.paymentReference)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<CardPayment>) this::onPaymentResult, (Consumer<Throwable>) this::onPaymentError);
        this.subscriptions.add(request);
    }

    @Override
    public void onCancelled() {
        this.progressDialog.dismiss();
    }

    /**
     * Cash, cashless, mixed, or the listed price condition saves the distribution with
     * confirmation. Card saves it and then charges the card. Google Pay saves it and then calls
     * locationPriority, without showing progress.
     */
    @Override
    public void onPay(double fromLat, double fromLng, double toLat, double toLng) {
        if (SessionManager.getInstance().getState().isCashPayment() || SessionManager.getInstance().getState().isCashlessNCash() || SessionManager.getInstance().getState().isCashlessPayment() || (SessionManager.getInstance().getPrice() == fromLat)) {
            this.progressDialog.show();
            this.distributeAndConfirmPayment(fromLat, fromLng, toLat, toLng);
        } else if (SessionManager.getInstance().getState().isCardPayment()) {
            this.progressDialog.show();
            this.distributePayment(fromLat, fromLng, toLat, toLng, this::startCardPayment);
        } else if (SessionManager.getInstance().getState().isGPayPayment()) {
            this.distributePayment(fromLat, fromLng, toLat, toLng, this::locationPriority);
        }
    }

    /**
     * Saves the distribution without paying, then goes back to the options view.
     */
    @Override
    public void onPaymentOptionsRequested(double fromLat, double fromLng, double toLat, double toLng) {
        this.progressDialog.show();
        this.distributePayment(fromLat, fromLng, toLat, toLng, this::onDistributionSaved);
    }

    @Override
    public void onLoadFailed() {
        this.showDistributionView();
    }

    /**
     * If there is still an unpaid part that is not cash, the card or Google Pay payment is
     * restarted. For a card, authorization may be shown again. Otherwise the payment is simply
     * confirmed.
     */
    @Override
    public void onCodeSent() {
        PaymentState state = SessionManager.getInstance().getState();

        if (!state.isCashPayment() && !state.isCashlessNCash() && !state.isCashlessPayment() && !state.isFullyPaid()) {
            if (state.isCardPayment()) {
                // allow the card authorization to be shown again
                this.authStarted = false;
                this.startCardPayment();
            } else if (state.isGPayPayment()) {
                this.optionsView.setPayButtonState(false);
                this.locationPriority();
            }
        } else {
            this.progressDialog.show();
            this.startPaymentRequest();
        }
    }

    @Override
    public void onCodeEntered(String code) {
        this.submitAuthCode(code);
    }

    /**
     * Disposes all requests, resets app data, opens the main screen and finishes this activity.
     */
    @Override
    public void onDone() {
        AnalyticsManager.getInstance().logOrderClosed();
        this.disposeAllSubscriptions();
        AppDataProvider.getInstance().resetAll();
        MainActivity.start(this);
        this.finish();
    }

    @Override
    public void onPositive() {
        AddCardActivity.start(this);
    }

    /**
     * Opens the store page and clears the session cache.
     */
    @Override
    public void onRate() {
        this.openStorePage();
        ru.zenrenix.taxophone.provider.session.SessionManager.getInstance().clearCache();
        AnalyticsManager.getInstance().logRateAppAction("rate_now");
    }

    @Override
    public void onRemindLater() {
        AnalyticsManager.getInstance().logRateAppAction("not_now");
    }

    @Override
    public void onDeclineRate() {
        ru.zenrenix.taxophone.provider.session.SessionManager.getInstance().clearCache();
        AnalyticsManager.getInstance().logRateAppAction("do_not_ask");
    }

    /**
     * Tries the store app first and then the web page; if neither can be opened, shows a toast.
     */
    public void openStorePage() {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);

        if (marketIntent.resolveActivity(packageManager) != null) {
            startActivity(marketIntent);
        } else if (webIntent.resolveActivity(packageManager) != null) {
            startActivity(webIntent);
        } else {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
    }

    private static void logQuoteError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);
    }

    /**
     * Clears the stored transaction and saved payment before handling the Google Pay result, so a
     * retry starts fresh.
     */
    private void onGooglePayResult(CardPayment payment) throws Exception {
        this.clearPendingOrder();
        this.onPaymentResult(payment);
    }

    private void onGooglePayError(Throwable error) throws Exception {
        this.clearPendingOrder();
        this.onPaymentError(error);
    }

    private static void logClientsError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);
    }

    private void onDistributionError(Throwable error) throws Exception {
        this.progressDialog.dismiss();
        AppLogger.getInstance().logException(error);
        Toast.makeText(this, R.string.activity_finish_order_distribution_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the payment id first, because both authorization paths end up using it. "amount"
     * shows the code dialog, whose onCodeEntered calls submitAuthCode. "web_form" passes the auth
     * data to PaymentAuthActivity, and its result comes back through onActivityResult to
     * checkPaymentStatus. Any other type starts nothing.
     */
    private void startAuthorization(CardPayment payment) {
        this.paymentReference = payment.getPaymentId();
        String paymentMethod = payment.getAuthType();

        if ("amount".equals(paymentMethod)) {
            CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        } else if ("web_form".equals(paymentMethod)) {
            SessionManager.getInstance().setComment(payment.getAuthData());
            PaymentAuthActivity.start(this);
        }
    }

    /**
     * Both a bad number and a null amount are ignored, leaving the quoted amount unchanged.
     */
    private void applyQuotedAmount(CardPayment payment) {
        try {
            SessionManager.getInstance().getState().setQuotedAmount(Double.parseDouble(payment.getAmount()));
        } catch (NumberFormatException | NullPointerException ignore) {

        }
    }

    private void onQuoteLoaded(CardPayment payment) throws Exception {
        if (payment != null && !TextUtils.isEmpty(payment.getAmount())) {
            this.applyQuotedAmount(payment);
        }
    }

    /**
     * Lets distributePayment take a method reference for the step that follows a saved
     * distribution.
     */
    private interface SuccessCallback {
        void onSuccess();
    }

}
