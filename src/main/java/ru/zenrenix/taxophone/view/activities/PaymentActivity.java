/*
 * Adds Google Pay to the exit-confirming activity. On creation, for a verified user, it asks the
 * payments client whether Google Pay is ready and stores the answer through
 * SessionManager.setActive, calling the onCrewListReset hook on success. locationPriority works
 * out the amount due and opens the payment sheet, and extractToken pulls the token out of the
 * returned PaymentData. Subscriptions added to disposables8 are disposed when the activity is
 * destroyed.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.payment.googlepay.GooglePayRequestBuilder;
import ru.zenrenix.taxophone.provider.payment.model.PaymentState;

@SuppressLint("Registered")
public abstract class PaymentActivity extends ExitConfirmActivity {

    protected io.reactivex.disposables.CompositeDisposable disposables8 = new io.reactivex.disposables.CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SessionManager.getInstance().isUserVerified()) {
            providerName();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy, so subscriptions stop before base-class teardown and a
        // possible process exit.
        if (!disposables8.isDisposed()) {
            disposables8.dispose();
        }
        super.onDestroy();
    }

    // Pulls the token value out of the payment data JSON
    protected String extractToken(PaymentData paymentData) {
        // Both .+ runs are greedy and matches() must cover the whole string, so the group takes
        // the text between the last usable "token": and the last },"type" that still has text
        // after it. For ..."token":"abc"},"type":... the group is "abc" with its quotes kept.
        final String TOKEN_PATTERN = ".+(?<=\"token\":)(.+)(?=\\},\"type\").+";
        if (paymentData == null) {
            return null;
        }
        final String paymentInfo = paymentData.toJson();

        if (TextUtils.isEmpty(paymentInfo)) return null;

        final Pattern pattern = Pattern.compile(TOKEN_PATTERN);
        final Matcher matcher = pattern.matcher(paymentInfo);

        // Because . skips line terminators, JSON that spans several lines gives no match and null
        // is returned, the same as a blank token.
        if (matcher.matches() && matcher.groupCount() == 1) {
            final String token = matcher.group(1).trim();
            if (!TextUtils.isEmpty(token)) {
                return token;
            }
        }

        return null;
    }

    protected abstract void onCrewListReset();

    protected void providerName() {
        GooglePayRequestBuilder googlePayRequestBuilder = SessionManager.getInstance().getApiClient();
        PaymentsClient mPaymentsClient = SessionManager.getInstance().getPaymentsClient();
        // The builder and client come from SessionManager and may be null. Without both, or for an
        // unverified user, no readiness check runs and the active flag keeps its old value.
        if (googlePayRequestBuilder != null && SessionManager.getInstance().isUserVerified()) {
            JsonObject isReadyToPayJson = googlePayRequestBuilder.buildIsReadyToPayRequest();
            if (isReadyToPayJson != null && mPaymentsClient != null) {
                IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
                // The call to isReadyToPay is asynchronous and returns a Task. We need to provide an
                // OnCompleteListener to be triggered when the result of the call is known.
                Task<Boolean> task = mPaymentsClient.isReadyToPay(request);
                task.addOnCompleteListener(onLoadFailed());
            }

        }
    }

    private OnCompleteListener<Boolean> onLoadFailed() {
        return task -> handlePaymentTask(task);
    }

    private void handlePaymentTask(@NonNull Task<Boolean> task) {
        // A failed task changes nothing. A successful one calls onCrewListReset before the flag is
        // set, and a null result counts as not ready.
        if (task.isSuccessful()) {
            try {
                // getResult rethrows an ApiException held by the task; the catches below then mark
                // payments inactive and log it.
                Boolean result = task.getResult(ApiException.class);
                onCrewListReset();
                SessionManager.getInstance().setActive(result != null ? result : false);
            } catch (ApiException exception) {
                SessionManager.getInstance().setActive(false);
                AppLogger.getInstance().logException(exception);

            } catch (NullPointerException e) {
                SessionManager.getInstance().setActive(false);
                AppLogger.getInstance().logException(e);
            }
        }
    }

    protected void locationPriority() {
        GooglePayRequestBuilder googlePayRequestBuilder = SessionManager.getInstance().getApiClient();
        PaymentsClient mPaymentsClient = SessionManager.getInstance().getPaymentsClient();
        PaymentState state = SessionManager.getInstance().getState();
        if (googlePayRequestBuilder != null) {
            // With a current order, the amount is the total, less what is already paid when the
            // wallet is enabled (total 500, paid 200 gives 300). Without an order it is the
            // preliminary cost of the selected crew type, and it stays 0 if nothing is selected or
            // there is no preliminary info.
            double price = 0.;

            if (OrderManager.getInstance().getOrder() != null) {
                if (state.isWalletEnabled()) {
                    price = state.getTotalAmount() - state.getPaidAmount();
                } else {
                    price = state.getTotalAmount();
                }
            }

            else {
                CrewType selectedCrew = SelectionManager.getInstance().getSelected();
                if (selectedCrew != null) {
                    OrderPreliminaryInfo orderPreliminaryCost = OrderManager.getInstance().getPreliminaryInfo();

                    if (orderPreliminaryCost != null) {
                        price = orderPreliminaryCost.getCostForCrewType(selectedCrew).getCost();
                    }
                }
            }

            JsonObject paymentDataRequestJson = googlePayRequestBuilder.buildPaymentDataRequest(price);
            if (paymentDataRequestJson == null) {
                return;
            }
            final PaymentDataRequest request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
            if (request != null) {
                Task<PaymentData> task = mPaymentsClient.loadPaymentData(request);
                // AutoResolveHelper shows the payment sheet and delivers the outcome to this
                // activity's onActivityResult under request code 42.
                AutoResolveHelper.resolveTask(task, this, 42);
            }

        }
    }
}
