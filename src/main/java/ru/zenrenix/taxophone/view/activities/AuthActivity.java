/*
 * Runs a two-step sign-in and profile screen. The start fragment reports name, phone, email and a
 * privacy checkbox into this activity's fields. The footer button then either requests a code or
 * authenticates directly, depending on the account state and whether the phone still matches the
 * saved login. A successful code request rebinds the footer to submit the code from the confirm
 * fragment. A successful result opens the initial loading screen and finishes this one. Each
 * RxJava call runs on the io scheduler, delivers on the main thread, and is kept in one
 * CompositeDisposable that onDestroy clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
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
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.auth.core.AuthException;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.util.PhoneDialer;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.crew.AuthEndFragment;
import ru.zenrenix.taxophone.view.crew.AuthStartFragment;
import ru.zenrenix.taxophone.view.dialogs.DataLossDialog;
import ru.zenrenix.taxophone.view.dialogs.DataLossWarningDialog;
import ru.zenrenix.taxophone.view.dialogs.FrequentCallDialog;
import ru.zenrenix.taxophone.view.dialogs.StartAuthErrorDialog;
import ru.zenrenix.taxophone.view.dialogs.UnauthorizedDialog;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Receives edit callbacks from both step fragments and the result callbacks of the data-loss
 * dialog, so the fields below hold the latest input that the fragments reported.
 */
public class AuthActivity extends RestartingActivity implements DataLossDialog.DataLossListener,
        AuthEndFragment.AuthEndListener, AuthStartFragment.AuthStartListener {

    private TopBarView topBar;
    private FooterButtonView footerButton;
    private AuthStartFragment authFragment;
    private AuthEndFragment confirmFragment;

    /**
     * Mirrors the privacy checkbox, and onCreate sets it to true when a session token already
     * exists; it only reaches the button through updateSubmitButton.
     */
    private boolean submitEnabled;

    /**
     * The input fields start empty so that isEmpty and equals checks have a value to work on;
     * onCreate replaces phone with the saved login before the first step is shown.
     */
    private String name = "";
    private String phone = "";
    private String code = "";
    private String email = "";
    /**
     * Recomputed on every email edit and passed unchanged to both authenticate and register.
     */
    private boolean sendSms = true;

    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set once the user confirms losing data, so that the re-entered onBackPressed exits instead
     * of asking again.
     */
    private boolean exitConfirmed;
    /**
     * Suppresses the unauthorized dialog on the next back press in the shouldConfirm branch, and
     * is then cleared there.
     */
    private boolean unauthorizedDismissed;

    /**
     * Registered users also need a non-empty name and phone; for example, with the box ticked and
     * the name still empty the button stays disabled. Everyone else depends only on the checkbox.
     */
    private void updateSubmitButton() {
        if (AuthManager.getInstance().isRegistered()) {
            footerButton.setEnabled(submitEnabled && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone));
        } else {
            footerButton.setEnabled(submitEnabled);
        }
    }

    private void updateFooterVisibility() {
        AuthManager authManager = AuthManager.getInstance();
        // The footer is hidden only when all three fail together: no token, a blocked account and
        // an empty email.
        footerButton.setVisibility(authManager.hasAuthToken() || !authManager.isAccountBlocked() || !TextUtils.isEmpty(email) ? View.VISIBLE : View.GONE);
    }

    /**
     * Reports unsaved changes only when the input differs from the saved values and at least one
     * field holds real content. A phone that trims to exactly the phone prefix counts as empty.
     */
    private boolean hasUnsavedChanges() {
        return isDataChanged() && (!TextUtils.isEmpty(name) ||
                (!TextUtils.isEmpty(phone) && !phone.trim().equals(AuthManager.getInstance().getPhonePrefix())) ||
                !TextUtils.isEmpty(email));
    }

    /**
     * The saved email is taken from the selected client's name, and a null saved value becomes ""
     * so that it matches untouched empty input.
     */
    private boolean isDataChanged() {
        String savedName = orEmpty(AuthManager.getInstance().getUserName());
        String savedPhone = orEmpty(AuthManager.getInstance().getLogin());
        String savedEmail = orEmpty(ClientRepository.getInstance().getSelectedClientName());

        return !savedName.equals(name) || !savedPhone.equals(phone) || !savedEmail.equals(email);
    }

    private String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Checks run in a fixed order: name, then phone, then email. Only the first failure produces a
     * toast, and registered users skip the email check entirely.
     */
    private boolean isInputValid() {
        int msg;
        if (TextUtils.isEmpty(name)) {
            msg = R.string.activity_auth_empty_name_error;
        } else if (TextUtils.isEmpty(phone) || !AuthManager.getInstance().isValidPhone(phone)) {
            msg = R.string.activity_auth_invalid_phone_error;
        } else if (AuthManager.getInstance().isRegistered() || AuthManager.getInstance().isValidEmail(email)) {
            return true;
        } else {
            msg = R.string.activity_auth_invalid_name_error;
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Only emptiness is checked here; the code's format is left to the server call.
     */
    private boolean isCodeEntered() {
        if (TextUtils.isEmpty(code)) {
            showCodeError();
            return false;
        }
        return true;
    }

    private void showCodeError() {
        // The wording depends on whether a call request is pending.
        int msg = AuthManager.getInstance().hasPendingRequest() ?
                R.string.activity_auth_empty_code_call_request_error :
                R.string.activity_auth_empty_code_error;

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void showDataLossDialog() {
        DataLossWarningDialog dialog = new DataLossWarningDialog();
        dialog.setListener(this::onDataLossConfirmed);
        dialog.showSafely(getSupportFragmentManager(), "DATA_LOSS_DIALOG_TAG", this);
    }

    private void showUnauthorizedDialog() {
        new UnauthorizedDialog().showSafely(getSupportFragmentManager(), "UNAUTHORIZED_ACCESS_DIALOG_TAG", this);
    }

    /**
     * Clears the code-sent flag. onAuthCompleted initialises app data only while that flag is
     * false, which is what distinguishes this entry from startRegistration.
     */
    public static void start(Context context) {
        AuthManager.getInstance().setCodeSent(false);
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    private void setupTopBar() {
        topBar = (TopBarView) findViewById(R.id.top_bar_view);
        topBar.setClickListener(this::onLogoClick);
        topBar.setBackButtonState(true, false);
        topBar.setShouldShowTitle(true);
        updateTitle();
        topBar.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
    }

    private void updateTitle() {
        if (topBar != null) {
            topBar.setTitle(getString(AuthManager.getInstance().hasAuthToken() ? R.string.activity_auth_title_after : R.string.activity_auth_title_before));
            topBar.refreshViews();
        }
    }

    /**
     * Runs before the first step is shown. onCreate later raises submitEnabled for token holders,
     * but the button's enabled state only changes again on the next updateSubmitButton call.
     */
    private void disableButtonIfUnauthorized() {
        if (!AuthManager.getInstance().hasAuthToken()) {
            footerButton.setEnabled(false);
        }
    }

    private void updateButtonText() {
        if (footerButton == null) return;
        // The change-profile label is used only when a session exists and the phone equals the
        // saved login; any other case gets the other label.
        footerButton.setText(AuthManager.getInstance().hasAuthToken() && phone.equals(AuthManager.getInstance().getLogin()) ? R.string.activity_auth_change_profile_button_text : R.string.activity_auth_title_no_sms);
    }

    /**
     * The same AuthStartFragment instance is reused on every return, so its listener is attached
     * once. The click listener is rebound because showConfirmStep replaces it.
     */
    private void showStartStep() {
        AuthManager authManager = AuthManager.getInstance();

        updateButtonText();
        footerButton.setClickListener(view -> onSubmitClicked(authManager, view));

        if (authFragment == null) {
            authFragment = new AuthStartFragment();
            authFragment.setListener(this);
        }

        replaceFragment(R.id.auth_fragment_container, authFragment, false);
    }

    protected void showBlackListDialog() {
        DataLossDialog dialog = new DataLossDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }

    /**
     * Touches only fragments that are currently attached. Each request calls this with false, and
     * each result callback calls it with true, which toggles the footer's progress state.
     */
    private void setControlsEnabled(boolean enabled) {
        if (authFragment != null && authFragment.isAdded()) authFragment.setFieldsEnabled(enabled);
        if (confirmFragment != null && confirmFragment.isAdded()) confirmFragment.setCodeEnabled(enabled);
        footerButton.setInProgress(!enabled);
    }

    /**
     * Branches are checked in priority order. A pending confirmation and the confirm step both
     * fall back to the start step. Once the start fragment replaces the confirm fragment, that
     * fragment is no longer added, so the next press reaches the exit checks.
     */
    @Override
    public void onBackPressed() {
        if (AuthManager.getInstance().shouldConfirm()) {
            showStartStep();
            if (!unauthorizedDismissed) showUnauthorizedDialog();
            unauthorizedDismissed = false;
        } else if (confirmFragment != null && confirmFragment.isAdded()) {
            showStartStep();
        } else if (exitConfirmed || !hasUnsavedChanges()) {
            super.onBackPressed();
        } else {
            showDataLossDialog();
        }
    }

    /**
     * Re-enters onBackPressed with the flag set, so the exit branch runs, unless one of the
     * earlier branches applies first.
     */
    private void onDataLossConfirmed() {
        exitConfirmed = true;
        onBackPressed();
    }

    /**
     * Sets the code-sent flag, which skips app data initialisation after a successful sign-in.
     */
    public static void startRegistration(Context context) {
        AuthManager.getInstance().setCodeSent(true);
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        // Bound first, because the calls that follow dereference footerButton.
        footerButton = (FooterButtonView) findViewById(R.id.auth_button);

        disableButtonIfUnauthorized();
        setupTopBar();

        AuthManager authManager = AuthManager.getInstance();
        // Loaded before showStartStep, so the button label compares the saved login with itself.
        phone = authManager.getLogin();

        showStartStep();

        if (authManager.hasAuthToken())
            submitEnabled = true;

        updateFooterVisibility();
    }

    private void onLogoClick(View view) {
        onBackPressed();
    }

    private void onSubmitClicked(AuthManager authManager, View view) {
        // Without a session or with a changed phone a code is requested first
        if (authManager.isNotBlocked() && (!authManager.hasAuthToken() || !phone.equals(authManager.getLogin()))) {
            requestCode();
        } else {
            submitNewPhone();
        }
    }

    private void onCodeSubmitClick(View view) {
        submitCode();
    }

    private void requestCode() {
        // Controls are disabled only after validation passes. A successful result goes to
        // onCodeRequested and any error goes to onRequestError.
        if (!isInputValid()) return;

        setControlsEnabled(false);
        Disposable disposable = AuthManager.getInstance().sendAuthCode(name, phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCodeRequested, this::onRequestError);
        disposables.add(disposable);
    }

    /**
     * The error is discarded: a failed direct authentication falls back to the code request path,
     * which validates the input again.
     */
    private void onAuthenticateFailed(Throwable throwable) throws Exception {
        requestCode();
    }

    private void submitNewPhone() {
        // Sends the current phone, name, email and sendSms flag. A success goes to
        // onAuthCompleted, and a failure falls back to requestCode.
        if (!isInputValid()) return;

        setControlsEnabled(false);
        Disposable disposable = AuthManager.getInstance().authenticate(phone, name, email, sendSms)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAuthCompleted, this::onAuthenticateFailed);
        disposables.add(disposable);
    }

    private void onCodeRequested(Boolean isNewCodeRequested) throws Exception {
        setControlsEnabled(true);
        
        // The server's boolean decides the path: true advances to code entry, and false is treated
        // like a failed SMS send.
        if (isNewCodeRequested) {
            showConfirmStep();
        } else {
            showSmsSendErrorDialog();
        }
    }

    private void onRequestError(Throwable throwable) throws Exception {
        setControlsEnabled(true);

        // Logged before mapping. Each known AuthException subtype gets its own dialog, and
        // anything else shows the generic SMS error.
        AppLogger.getInstance().logException(throwable);

        if (throwable instanceof AuthException.TooFrequentAuthException) {
            showTooFrequentDialog();
        } else if (throwable instanceof AuthException.BlockedAuthException) {
            showMobileAppNotAllowedDialog();
        } else if (throwable instanceof AuthException.UnauthorizedAuthException) {
            showUnauthorizedDialog();
        } else if (throwable instanceof AuthException.BlackListedAuthException) {
            showBlackListDialog();
        } else {
            showSmsSendErrorDialog();
        }
    }

    private void showSmsSendErrorDialog() {
        StartAuthErrorDialog dialog = new StartAuthErrorDialog();
        dialog.show(getSupportFragmentManager(), "SMS_SEND_ERROR_DIALOG_DIALOG_TAG");
    }

    private void showTooFrequentDialog() {
        FrequentCallDialog dialog = new FrequentCallDialog();
        dialog.show(getSupportFragmentManager(), "TOO_FREQUENT_ERROR_DIALOG_TAG");
    }

    private void showConfirmStep() {
        footerButton.setClickListener(this::onCodeSubmitClick);
        footerButton.setText(R.string.activity_auth_end_button_text);

        // A fresh confirm fragment is created on each visit, while the activity's code field is
        // not cleared here.
        confirmFragment = new AuthEndFragment();
        confirmFragment.setListener(this);

        replaceFragment(R.id.auth_fragment_container, confirmFragment, false);
    }

    /**
     * The toast runs on both outcomes. On success, session links are reset and the departure
     * address is carried over as the pending address before the next screen starts.
     */
    private void onAuthCompleted(Boolean isSuccess) {
        setControlsEnabled(true);

        int msg;
        if (isSuccess) {
            msg = R.string.activity_auth_success;

            SessionManager.getInstance().resetLinks();
            AuthManager authManager = AuthManager.getInstance();
            OrderManager.setPendingAddress(OrderManager.getInstance().getDepartureAddress());

            if (!authManager.isCodeSent()) {
                AppDataProvider.getInstance().initialize();
            }

            // Stored before leaving, and then the initial screen is launched.
            authManager.saveAttemptCount();

            InitialActivity.start(this);
            // finish only schedules closing, so the timer check below still runs.
            finish();

            // The timer is reset only when no email was given and the limit is reached.
            if (TextUtils.isEmpty(email) && authManager.isLimitReached()) {
                authManager.resetTimer();
            }
        } else {
            msg = R.string.activity_end_auth_error;
        }

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void onAuthError(Throwable throwable) {
        setControlsEnabled(true);

        // The server's message is shown as the toast text. When it equals the error-102 string,
        // the screen steps back, which from the confirm step returns to the start step.
        if (throwable != null && throwable.getMessage() != null) {
            String message = throwable.getMessage();
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            if (message.equals(getString(R.string.activity_end_auth_error_102))) {
                onBackPressed();
            }
        }

        AppLogger.getInstance().logException(throwable);
    }

    private void submitCode() {
        // Registration needs valid profile input and a non-empty code. Results share
        // onAuthCompleted, but errors use onAuthError.
        if (!isInputValid() || !isCodeEntered()) return;

        setControlsEnabled(false);
        Disposable disposable = AuthManager.getInstance().register(phone, name, code, email, sendSms)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAuthCompleted, this::onAuthError);
        disposables.add(disposable);
    }

    @Override
    public void onNameChanged(String value) {
        // Name, phone and email are stored trimmed, so surrounding spaces never reach the checks
        // or the requests.
        name = value.trim();
        updateSubmitButton();
    }

    @Override
    public void onPhoneChanged(String value) {
        phone = value.trim();
        updateSubmitButton();
    }

    @Override
    public void onEmailChanged(String value) {
        email = value.trim();
        updateFooterVisibility();
        // sendSms uses the untrimmed text. A whitespace-only email therefore gives email "" but
        // sendSms true.
        sendSms = !TextUtils.isEmpty(value);
    }

    @Override
    public void onPrivacyChanged(boolean isChecked) {
        submitEnabled = isChecked;
        updateSubmitButton();
    }

    @Override
    public void onCodeChanged(String value) {
        // The code is stored untrimmed, unlike the profile fields.
        code = value;
    }

    @Override
    public void onCodeSent() {
        // Lets the confirm fragment trigger the same submission as the footer button.
        submitCode();
    }

    @Override
    public void onDone() {
        unauthorizedDismissed = true;
    }

    @Override
    public void onClosed() {
        finish();
    }

    @Override
    public void onPositive() {
        // The local variable shadows the phone field; nothing is dialled when the repository has
        // no phone.
        String phone = OrderRepository.getInstance().getFirstPhone();
        if (phone != null) {
            PhoneDialer.call(this, phone);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes any pending requests so that their callbacks never touch views after
        // destruction.
        disposables.clear();
        super.onDestroy();
    }
}
