/*
 * Collects bank card details and registers the card for payment through SessionManager, using
 * either a native form or a web page. onCreate sets up the top bar and footer button, then
 * branches on the session: a web-form order asks for payment details at once and shows a
 * WebFragment, while an application order shows an AddCardFragment whose callbacks fill the four
 * card fields. Submitting sends those fields asynchronously. The reply either finishes with
 * RESULT_OK, opens the web form, or shows a CardAuthDialog whose code is sent through confirmCard.
 * Every subscription goes into one CompositeDisposable that is cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.payment.model.CardPaymentRequest;
import ru.zenrenix.taxophone.provider.payment.model.PaymentModel;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.crew.AddCardFragment;
import ru.zenrenix.taxophone.view.crew.WebFragment;
import ru.zenrenix.taxophone.view.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class AddCardActivity extends RestartingActivity implements CardAuthDialog.Listener, AddCardFragment.AddCardListener, WebFragment.WebPageListener {

    /**
     * Card fields are filled one by one by the AddCardFragment callbacks; providerName refuses to
     * submit while any of them is null or empty.
     */
    private String cardNumber;
    private String cardOwner;
    private String cardExpiry;
    private String cardCode;
    private AddCardFragment cardAuthFragment;
    private WebFragment cardFormFragment;
    private FooterButtonView addButton;
    /**
     * Holds the last request sent or the last CardPaymentRequest returned by the server;
     * confirmCard resends it with the auth code, and onBackPressed checks whether it is a web-form
     * payment.
     */
    private CardPaymentRequest card;
    /**
     * Holds every request subscription so onDestroy can dispose them together and no result
     * callback touches the activity after it is gone.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public static void start(Activity context) {
        Intent intent = new Intent(context, AddCardActivity.class);
        // Started for a result under request code 421; the caller gets RESULT_OK only through
        // finishWithResult.
        context.startActivityForResult(intent, 421);
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onNumberChanged(String number) {
        cardNumber = number;
    }

    @Override
    public void onOwnerChanged(String String) {
        cardOwner = String;
    }

    @Override
    public void onExpiryChanged(String String) {
        cardExpiry = String;
    }

    @Override
    public void onCvvChanged(String String) {
        cardCode = String;
    }

    @Override
    public void onCodeEntered(String code) {
        // The code typed in the CardAuthDialog shown by locationPriority completes the native card
        // check.
        confirmCard(code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        onRate();
        // onRemindLater must run before onDeclineRate, because the application-order branch makes
        // addButton visible and would otherwise find the field still null.
        onRemindLater();
        onDeclineRate();
    }

    @Override
    protected void onDestroy() {
        if (disposables != null) {
            disposables.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onLoadFailed() {
        // When the web page fails to load, only the progress indicator is hidden and the screen
        // stays open.
        gpsUsageMessage();
    }

    @Override
    public void onCodeSent() {
        // Treated as a failure: an error toast is shown and the screen closes without a result.
        showErrorAndFinish();
    }

    @Override
    public void onDone() {
        // Uses the same submit path as the footer button.
        providerName();
    }

    private void onRate() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onLogoClick);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(false);
        topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
    }

    private void onDeclineRate() {
        // The two session checks are independent; if neither holds, no content fragment is added
        // and the progress indicator stays visible.
        if (SessionManager.getInstance().isWebformOrder()) {
            usesDeviceProvider();
        }

        if (SessionManager.getInstance().isApplicationOrder()) {
            onCrewListReset();
        }
    }

    private void onCrewListReset() {
        gpsUsageMessage();
        addButton.setVisibility(View.VISIBLE);

        // The fragment is created once and reused on later calls.
        if (cardAuthFragment == null) {
            cardAuthFragment = new AddCardFragment();
            cardAuthFragment.setListener(this);
        }

        replaceFragment(R.id.add_card_container, cardAuthFragment, false);
    }

    private void providerName() {
        // All four fields must be non-empty; otherwise only a warning toast is shown and nothing
        // is sent.
        if (TextUtils.isEmpty(cardNumber) ||
                TextUtils.isEmpty(cardOwner) ||
                TextUtils.isEmpty(cardExpiry) ||
                TextUtils.isEmpty(cardCode)) {

            Toast.makeText(this, R.string.activity_add_card_need_to_fill_warning, Toast.LENGTH_LONG).show();
        } else {
            // Locks the form and puts the button into its progress state while the request is in
            // flight; logError and locationPriority unlock it again.
            onPrivacyChanged(false);

            card = new CardPaymentRequest(cardNumber,
                    cardOwner,
                    cardExpiry,
                    cardCode);

            Disposable subscription = SessionManager.getInstance().fetchOrderDetailsAsync(card)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> { onCardResult((PaymentModel) result); }, error -> { logError(error); });

            disposables.add(subscription);
        }
    }

    private void usesDeviceProvider() {
        // A web-form order sends a request built from empty strings instead of user input; the
        // reply supplies the return URL and opens the web page.
        card = new CardPaymentRequest("",
                "",
                "",
                "");

        Disposable subscription = SessionManager.getInstance().fetchOrderDetailsAsync(card)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> { onCardSaveResult(result); }, error -> { onCardRequestError(error); });
        disposables.add(subscription);
    }

    private void gpsUsageMessage() {
        findViewById(R.id.add_card_progress).setVisibility(View.GONE);
    }

    private void showErrorAndFinish() {
        Toast.makeText(this, R.string.activity_add_card_error, Toast.LENGTH_LONG).show();
        finish();
    }

    private void finishWithResult() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void confirmCard(String authToken) {
        // Sends the stored card together with the code from the dialog; success finishes with
        // RESULT_OK, and failure logs the error and closes with an error toast.
        Disposable subscription = SessionManager.getInstance().loadOrderWithRequest(card, authToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> { onCrewSelected(result); }, error -> { handleLocationError(error); });
        disposables.add(subscription);
    }

    /**
     * Passing true unlocks the fields and clears the button's progress state, and false does the
     * opposite. The null check covers the web-form path, where no AddCardFragment exists.
     */
    private void onPrivacyChanged(boolean active) {
        if (cardAuthFragment != null) {
            cardAuthFragment.setFieldsEnabled(active);
        }

        addButton.setInProgress(!active);
    }

    private void logError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);
        // Unlike the other error handlers, this one keeps the activity open and re-enables the
        // form so the user can resubmit.
        onPrivacyChanged(true);
        Toast.makeText(this, R.string.activity_add_card_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // The flow counts as web-form when the session says so, or when the server returned a
        // web-form payment for this card; either case closes with RESULT_OK.
        boolean isWebformOrder = SessionManager.getInstance().isWebformOrder() || (card != null && card.isWebFormPayment());
        if (isWebformOrder) {
            finishWithResult();
            return;
        }

        // If neither order type applies, the back press is ignored.
        if (SessionManager.getInstance().isApplicationOrder()) {
            super.onBackPressed();
        }
    }

    private void onLogoClick(View view) {
        onBackPressed();
    }

    private void onRemindLater() {
        addButton = findViewById(R.id.add_card_button);
        addButton.setText(R.string.fragment_add_card_button_text);
        addButton.setClickListener(this::onLoggingButtonClick);
    }

    private void onLoggingButtonClick(View view) {
        providerName();
    }

    private void onCardResult(PaymentModel result) throws Exception {
        // A SavedCard means the card is registered; a CardPaymentRequest needs another step chosen
        // by its payment kind. Other types, or a request that is neither web-form nor native,
        // leave the form locked.
        if (result instanceof SavedCard) {
            finishWithResult();
        } else if (result instanceof CardPaymentRequest) {
            card = (CardPaymentRequest) result;
            if (card.isWebFormPayment()) {
                setMode(card);
            } else if (card.isNativePayment()) {
                locationPriority();
            }
        }
    }

    private void onCardSaveResult(PaymentModel result) throws Exception {
        if (result instanceof CardPaymentRequest) {
            SessionManager.getInstance().setDestination(((CardPaymentRequest) result).getReturnUrl());
            setMode((CardPaymentRequest) result);
        }
    }

    private void onCardRequestError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);
        showErrorAndFinish();
    }

    private void locationPriority() {
        // Unlocks the form before showing the dialog; onCancelled does nothing, so after
        // cancelling the user can edit the fields and resubmit.
        onPrivacyChanged(true);

        CardAuthDialog cardAuthDialog = new CardAuthDialog();
        cardAuthDialog.setListener(this);
        cardAuthDialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
    }

    private void setMode(CardPaymentRequest result) {
        CardPaymentRequest cardInfo = result;
        // Stores the return URL in the session before the web page is shown.
        SessionManager.getInstance().setDestination(cardInfo.getReturnUrl());

        addButton.setVisibility(View.GONE);

        if (cardFormFragment == null) {
            cardFormFragment = new WebFragment();
            cardFormFragment.setListener(this);
        }

        // The fragment transaction is skipped when the activity is not resumed; in that case the
        // fragment is still created but not attached here.
        if (isActivityResumed()) {
            replaceFragment(R.id.add_card_container, cardFormFragment, false);
        }
    }

    private void handleLocationError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);
        showErrorAndFinish();
    }

    private void onCrewSelected(SavedCard card) throws Exception {
        // The returned SavedCard is not inspected; success alone finishes the screen.
        finishWithResult();
    }
}
