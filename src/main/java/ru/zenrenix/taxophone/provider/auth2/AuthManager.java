/*
 * Holds the app's authentication state in one lazily created instance and wraps blocking
 * AuthService calls in RxJava Singles. Each phone number is cut to digits and "+" by MaskSymbols
 * before it is sent. Login, code sending and registration map an integer status, where zero means
 * success and other values fail the chain through AuthService.throwForErrorCode or as an
 * IOException with localized text. A successful login or registration subscribes to push messages,
 * and a successful login also sets the flag that isAuthorized reads.
 */
package ru.zenrenix.taxophone.provider.auth2;

import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth.core.AuthException;
import ru.zenrenix.taxophone.provider.auth.core.AuthService;
import ru.zenrenix.taxophone.provider.auth.core.MaskSymbols;
import ru.zenrenix.taxophone.provider.auth.AuthPreferences;
import ru.zenrenix.taxophone.provider.auth.RegistrationConfig;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;

public class AuthManager {

    private static AuthManager instance;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Completed when restoreSession finds the user authorized or when startLoading is called;
     * resetLoadingSubject swaps in a fresh subject because a completed BehaviorSubject only
     * replays completion to new subscribers.
     */
    private BehaviorSubject loadingSubject = BehaviorSubject.create();
    private AuthService authRequest = new AuthService();
    private AuthException timer = new AuthException();
    private boolean authorized;
    private boolean codeSent;
    private MaskSymbols formatter = new MaskSymbols();

    private AuthManager() {
    }

    private Integer requestAuthCode(String login, String token) throws Exception {
        return authRequest.requestCode(normalizePhone(login), token);
    }

    /**
     * throwForErrorCode runs first, so any status it rejects fails the Single before a boolean is
     * produced.
     */
    private Boolean checkResultCode(Integer status) throws Exception {
        authRequest.throwForErrorCode(status);
        return status == 0;
    }

    private Boolean authByPhone(String login) throws Exception {
        return authRequest.checkAuthorized(normalizePhone(login));
    }

    /**
     * Stores the send time only when the request was accepted (status 0); a rejected status leaves
     * the earlier time in place.
     */
    private Boolean handleCodeResponse(Integer status) throws Exception {
        if (status.equals(0))
            timer.saveSentTime();
        authRequest.throwForErrorCode(status);
        return status.equals(0);
    }

    /**
     * Re-authenticates with the stored phone and stored user name, passing the user name in the
     * password position, an empty code and true for the call flag.
     */
    public Single<Boolean> checkAuthorization() {
        return authenticate(getLogin(), getUserName(), "", true);
    }

    private int getAttemptCount() {
        return RegistrationConfig.getPrivacyPolicyVersion();
    }

    private Integer authenticateUser(String phone, String password, String smsCode, boolean isCall) throws Exception {
        return authRequest.authenticate(normalizePhone(phone), password, smsCode, isCall);
    }

    /**
     * limitExceeded comes from timer.checkLimit; when it is true, the chain fails with
     * TooFrequentAuthException and no code request is made.
     */
    private SingleSource<Integer> sendCodeIfAllowed(String login, String token, Boolean limitExceeded) throws Exception {
        if (limitExceeded)
            throw new AuthException.TooFrequentAuthException();
        return Single.fromCallable(() -> requestAuthCode(login, token));
    }

    private void onAuthCompleted(Boolean isAuthorized) throws Exception {
        if (!isAuthorized)
            return;
        PushProvider.getInstance().subscribe();
        authorized = true;
    }

    private Integer registerUser(String phone, String password, String name, String email, boolean rules) throws Exception {
        return authRequest.register(normalizePhone(phone), password, name, email, rules);
    }

    /**
     * Maps registration status codes to localized text: 100 gives the network error message, 101
     * to 103 each give their own message, and any other code gives the generic auth error.
     */
    private String getErrorMessage(int statusCode) {
        String errorMsg = TaxophoneApplication.getContext().getString(R.string.activity_end_auth_error);

        switch (statusCode) {
            case 100:
                errorMsg = TaxophoneApplication.getContext().getString(R.string.dialog_network_error_msg);
                break;
            case 101:
                errorMsg = TaxophoneApplication.getContext().getString(R.string.activity_end_auth_error_101);
                break;
            case 102:
                errorMsg = TaxophoneApplication.getContext().getString(R.string.activity_end_auth_error_102);
                break;
            case 103:
                errorMsg = TaxophoneApplication.getContext().getString(R.string.activity_end_auth_error_103);
                break;
        }
        return errorMsg;
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static AuthManager getInstance() {
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null)
                    instance = new AuthManager();
            }
        }
        return instance;
    }

    /**
     * A non-zero code fails the chain with an IOException carrying getErrorMessage's text, so 101
     * yields activity_end_auth_error_101. Zero sets authorized and returns true, so this never
     * emits false.
     */
    private Boolean checkConfirmResult(Integer code) throws Exception {
        boolean success = code == 0;
        if (!success) {
            throw new IOException(getErrorMessage(code));
        } else
            authorized = true;
        return true;
    }

    private static void refreshPushToken(Boolean isSuccess) throws Exception {
        PushProvider.getInstance().subscribe();
    }

    /**
     * When the stored phone is not authorized, falls back to a full authenticate call; otherwise
     * marks the session authorized, completes the loading subject and emits true.
     */
    private SingleSource<Boolean> resolveAuthStep(Boolean isAuthorized) throws Exception {
        if (!isAuthorized) {
            return checkAuthorization();
        }
        authorized = true;
        loadingSubject.onComplete();
        return Single.just(Boolean.TRUE);
    }

    /**
     * Recreates the subject if it is null, then completes it so observers of observeAuthState
     * finish.
     */
    public void startLoading() {
        if (loadingSubject == null) {
            loadingSubject = BehaviorSubject.create();
        }
        loadingSubject.onComplete();
    }

    public String getPhonePrefix() {
        return formatter.phonePrefix(getPhoneMask());
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    /**
     * Runs the blocking request on subscription; success needs status 0, after which
     * onAuthCompleted subscribes to push and sets authorized.
     */
    public Single<Boolean> authenticate(String userName, String password, String code, boolean alwaysCheck) {
        return Single.fromCallable(() -> authenticateUser(userName, password, code, alwaysCheck))
                .map(this::checkResultCode)
                .doOnSuccess(this::onAuthCompleted);
    }

    public Single<Boolean> sendAuthCode(String token, String login) {
        return timer.checkLimit()
                .flatMap((Boolean limitExceeded) -> sendCodeIfAllowed(login, token, limitExceeded))
                .map(this::handleCodeResponse);
    }

    /**
     * Reads the phone when this is called, not at subscription time; the server check and any
     * fallback authentication run on subscription.
     */
    public Single<Boolean> restoreSession() {
        AppLogger.getInstance().logTaggedMessage(AuthManager.class, "LOADING", "I started");
        String login = AuthPreferences.getPhoneNumber();
        return Single.fromCallable(() -> authByPhone(login)).flatMap(this::resolveAuthStep);
    }

    /**
     * Arguments go to registerUser in the same order, so phone, name, userName, password and
     * isChecked fill its phone, password, name, email and rules parameters.
     */
    public Single<Boolean> register(String phone, String name, String userName, String password, boolean isChecked) {
        return Single.fromCallable(() -> registerUser(phone, name, userName, password, isChecked))
                .map(this::checkConfirmResult)
                .doOnSuccess(AuthManager::refreshPushToken);
    }

    public void setCodeSent(boolean sent) {
        this.codeSent = sent;
    }

    public boolean isValidEmail(String email) {
        return RegistrationConfig.isEmailAcceptable(email);
    }

    public boolean isValidPhone(String phone) {
        return RegistrationConfig.matchesPhoneRegexp(phone);
    }

    public String getTimeLeft() {
        return timer.getRemainingTime();
    }

    /**
     * Normalizes first, so "+7 (912) 345-67-89" becomes "+79123456789", and a 10-hash mask then
     * yields "9123456789".
     */
    public String getSuffix(String phone) {
        return formatter.getTailByMask(normalizePhone(phone));
    }

    public String getAuthToken() {
        return AuthPreferences.getAuthToken();
    }

    public String normalizePhone(String phoneCode) {
        return formatter.stripNonDigits(phoneCode);
    }

    /**
     * Counts the digits and "#" in the mask against the digits in phone: mask "+7 (###) ###-##-##"
     * keeps 11 and phone "+7 912 345" has 7, so 4 are missing. Returns 0 when the mask is empty or
     * phone already has as many digits.
     */
    public int getExtraDigitsCount(String phone) {
        int digitsCount = 0;
        String mask = getPhoneMask();
        String placeholder = MaskSymbols.HASH_SIGN.toString();
        if (!TextUtils.isEmpty(mask) && !TextUtils.isEmpty(placeholder)) {
            int digitsCountMask = mask.replaceAll("[^0-9" + placeholder + "]", "").length();
            int digitsCountSource = phone.replaceAll("[^0-9]", "").length();
            if (digitsCountMask > digitsCountSource)
                digitsCount = digitsCountMask - digitsCountSource;
        }
        return digitsCount;
    }

    public String getLogin() {
        return AuthPreferences.getPhoneNumber();
    }

    public String getUserName() {
        return AuthPreferences.getUserName();
    }

    public boolean hasAuthToken() {
        return !TextUtils.isEmpty(getAuthToken());
    }

    public String getPhoneMask() {
        return RegistrationConfig.getPhoneMask();
    }

    /**
     * This and shouldConfirm apply only while no auth token is stored, whereas isEmailRequired and
     * isReregistrationRequired apply only once one is stored.
     */
    public boolean shouldRegister() {
        return !hasAuthToken() && RegistrationConfig.isForcedRegistration();
    }

    public boolean shouldConfirm() {
        return !hasAuthToken() && RegistrationConfig.isMandatoryRegistration();
    }

    public boolean isNotBlocked() {
        return !RegistrationConfig.isFastAuthVerifyDisabled();
    }

    public boolean isCodeSent() {
        return codeSent;
    }

    public boolean hasPendingRequest() {
        return RegistrationConfig.isUseCallForAuthCode();
    }

    /**
     * Compares the stored privacy policy version with RegistrationConfig's current one;
     * saveAttemptCount stores the current value, so this returns false until the config changes.
     */
    public boolean isCodeChanged() {
        return AuthPreferences.getStoredPrivacyPolicyVersion() != getAttemptCount();
    }

    public void saveAttemptCount() {
        AuthPreferences.setPrivacyPolicyVersion(getAttemptCount());
    }

    public void dispose() {
        disposables.clear();
    }

    public boolean isRegistered() {
        return RegistrationConfig.isEmailCheckDisabled();
    }

    public boolean isAccountBlocked() {
        return RegistrationConfig.isEmailCheckOptional();
    }

    public boolean isPasswordSet() {
        return RegistrationConfig.isEmailCheckRequired();
    }

    public boolean isEmailRequired() {
        return hasAuthToken() && RegistrationConfig.shouldAskOptionalEmail();
    }

    public boolean isReregistrationRequired() {
        return hasAuthToken() && RegistrationConfig.shouldAskRequiredEmail();
    }

    public void clearSession() {
        AuthPreferences.saveEmailInformingAlertVersion();
    }

    public boolean isLimitReached() {
        return AuthPreferences.isEmailInformingAlertOutdated();
    }

    public void resetTimer() {
        AuthPreferences.clearEmailInformingAlertVersion();
    }

    public BehaviorSubject observeAuthState() {
        return loadingSubject;
    }

    public void resetLoadingSubject() {
        loadingSubject = BehaviorSubject.create();
    }
}
