/*
 * A field for entering a referral or promo code and checking it against the server, whose status
 * line, progress bar and hint depend on the session state. Without an auth token only a clickable
 * label is shown, and it answers taps with a toast. With a token, user edits flow through a
 * TextWatcher into inputSubject. There a single pipeline resets the state, drops short codes,
 * shows progress, debounces and sends the latest code to SessionManager.requestToken. The returned
 * code type picks the status text, and referral or promo results notify the listener. Text set by
 * the code itself carries a tag so the watcher ignores it, and all subscriptions are cleared on
 * detach.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.Single;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.view.view.cancel.MenuPlacement;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class ReferralEditTextView extends BaseView {
    private LinearLayout clickableArea;
    private ProgressBar progress;
    private EditText editText;
    private TextView label;
    private TextView statusView;
    private TextView usedView;
    private TextView hintView;
    private ImageView icon;
    /**
     * Cleared rather than disposed on detach, so it can accept new subscriptions if the view is
     * attached again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Hot processor for typed codes; values pushed while nothing is subscribed are dropped.
     */
    private PublishProcessor<String> inputSubject = PublishProcessor.create();
    /**
     * Only ON_SCREEN lets the hint line show; it is read by updateHint and showNeutralState, so it
     * should be set before refreshViews.
     */
    private MenuPlacement state;
    private ReferralListener listener;

    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ReferralEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Проверяем введённый код на сервере и отображаем результат по типу кода
     */
    private Single<String> checkReferralCode(String token) {
        // Hides progress on success before mapping the code type. Errors are logged, the loader is
        // hidden and the result becomes an empty string, so one failure does not end the input
        // stream.
        return SessionManager.getInstance().requestToken(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::hideProgress)
                .map(this::handleCodeType)
                .doOnError(throwable -> {
                    logError(throwable);
                    hideLoader();
                })
                .onErrorReturnItem("");
    }

    // Тег помечает программную установку текста, чтобы TextWatcher её не обрабатывал
    private static void setTextWithTag(EditText editText, String text, String tag) {
        // The tag is present only during the synchronous setText, which is when onTextChanged
        // checks it.
        editText.setTag(tag);
        editText.setText(text);
        editText.setTag(null);
    }

    private static void logError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * Отображаем статус в зависимости от типа кода, пришедшего с сервера
     */
    private String handleCodeType(String code) throws Exception {
        // Any other value, including the empty string from a failed request, leaves the status
        // text as it was; only its visibility is updated below.
        switch (code) {
            case "referral":
                showReferralValue();
                break;
            case "promo":
                showPromoValue();
                break;
            case "unknown":
                showWrongValue();
                break;
        }

        statusView.setVisibility(TextUtils.isEmpty(editText.getText()) ? View.GONE : View.VISIBLE);
        return code;
    }

    private void initViews() {
        // attachToRoot is true, so the returned view is this view itself and the lookups search
        // the inflated children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_referral_edit_text, this, true);

        icon = view.findViewById(R.id.referral_icon);
        editText = view.findViewById(R.id.referral_edit);
        progress = view.findViewById(R.id.referral_progress);
        clickableArea = view.findViewById(R.id.referral_clickable_text);
        label = view.findViewById(R.id.referral_text);
        statusView = view.findViewById(R.id.referral_status);
        usedView = view.findViewById(R.id.referral_used);
        hintView = view.findViewById(R.id.referral_hint);
    }

    private void showAuthRequired(View view) {
        Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
    }

    private static boolean hasTag(EditText view, String tag) {
        return view != null && view.getTag() != null && view.getTag().equals(tag);
    }

    /**
     * Без авторизации показываем только кликабельный текст, иначе - поле ввода кода
     */
    private void setupUi() {
        editText.setHint(R.string.fragment_referral_code_checking_edit_hint);
        label.setText(R.string.fragment_referral_code_checking_edit_hint);

        // The early return means that without a token no watcher is added and no check can start.
        if (!AuthManager.getInstance().hasAuthToken()) {
            clickableArea.setOnClickListener(this::showAuthRequired);
            clickableArea.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
            usedView.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);

            return;
        }

        clickableArea.setVisibility(View.GONE);
        editText.setVisibility(View.VISIBLE);

        // The watcher is set before the saved code is restored; restoring uses the tag, so only
        // the first branch of restoreSavedCode starts a server check, by pushing the token
        // directly.
        setupTextWatcher();
        restoreSavedCode();
        updateUsedCount();
        updateHint();
    }

    private void hideProgress(String code) throws Exception {
        progress.setVisibility(View.GONE);
    }

    private void restoreSavedCode() {
        if (SessionManager.getInstance().isRegisteredDevice()) {
            setTextWithTag(editText, SessionManager.getInstance().getUserToken(), "TAG_NON_USER_EDITING");
            inputSubject.onNext(SessionManager.getInstance().getUserToken());
        } else if (SessionManager.getInstance().hasStoredCredentials()) {
            setTextWithTag(editText, SessionManager.getInstance().getRefreshToken(), "TAG_NON_USER_EDITING");
            showPromoValue();
        } else if (SessionManager.getInstance().isFirstRun() && !SessionManager.getInstance().isCustomServer()) {
            setTextWithTag(editText, SessionManager.getInstance().getUserToken(), "TAG_NON_USER_EDITING");
            showReferralValue();
        } else {
            setTextWithTag(editText, "", "TAG_NON_USER_EDITING");
            showNeutralState();
        }
    }

    private static void onCheckSuccess(String code) throws Exception {
    }

    private void updateUsedCount() {
        String serverAddress = SessionManager.getInstance().getName();
        String countInfo = getContext().getString(R.string.fragment_referral_code_ref_used, serverAddress);

        usedView.setVisibility(View.VISIBLE);
        usedView.setText(countInfo);
        // Overrides the VISIBLE set above, so the usage line is shown only for a custom server.
        usedView.setVisibility(SessionManager.getInstance().isCustomServer() ? View.VISIBLE : View.GONE);
    }

    private void showProgress(String code) throws Exception {
        progress.setVisibility(View.VISIBLE);
    }

    private void updateHint() {
        if (MenuPlacement.ON_SCREEN.equals(state)) {
            String deviceName = SessionManager.getInstance().getDeviceName();

            hintView.setText(deviceName);
            hintView.setVisibility(TextUtils.isEmpty(deviceName) ? View.GONE : View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }
    }

    private static boolean isValidLength(String text) throws Exception {
        // Codes shorter than three characters are filtered out after the state reset, e.g. "AB"
        // clears the status but sends no request.
        return text.length() >= 3;
    }

    private void setupTextWatcher() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!hasTag(editText, "TAG_NON_USER_EDITING")) {
                    inputSubject.onNext(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        startCodeCheck();
    }

    private void onCheckStart(String code) throws Exception {
        showNeutralState();
    }

    private void startCodeCheck() {
        // Stops a second subscription when setupUi runs again on a later refresh.
        if (inputSubject.hasSubscribers()) {
            return;
        }

        // Each value first resets to the neutral state and passes the length filter, then shows
        // progress. Debounce lets through only the last value after 1500 ms without input, and
        // switchMapSingle cancels an unfinished check when a newer code arrives, so typing "ABC"
        // then "ABCD" within 1.5 s checks only "ABCD".
        Disposable disposable = inputSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onCheckStart)
                .filter((Predicate<String>) ReferralEditTextView::isValidLength)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::showProgress)
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideLoader)
                .switchMapSingle(this::checkReferralCode)
                .subscribe(ReferralEditTextView::onCheckSuccess, ReferralEditTextView::logError);

        disposables.add(disposable);
    }

    private void showReferralValue() {
        boolean isCustomServer = SessionManager.getInstance().isCustomServer();

        // On a custom server a referral code is shown as wrong; on the default server it is
        // accepted and the session is marked authorized.
        if (!isCustomServer) {
            statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
            statusView.setText(getContext().getString(R.string.fragment_referral_code_ref_value,
                    SessionManager.getInstance().getAppKey()));

            statusView.setVisibility(View.VISIBLE);

            if (listener != null) {
                listener.onApplied();
            }

            SessionManager.getInstance().setAuthorized(true);
        } else {
            showWrongValue();
        }
    }

    private void showPromoValue() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        statusView.setText(R.string.fragment_referral_code_promo_value);
        statusView.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.onApplied();
        }
    }

    private void showNeutralState() {
        editText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        statusView.setVisibility(View.GONE);
        // The hint returns only in ON_SCREEN placement and only while the field is empty.
        hintView.setVisibility(MenuPlacement.ON_SCREEN.equals(state) && TextUtils.isEmpty(editText.getText()) ? View.VISIBLE : View.GONE);
    }

    private void showWrongValue() {
        // Both the input text and the status go red; showNeutralState puts the input colour back
        // to black.
        editText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.fragment_referral_code_wrong_value);
        statusView.setVisibility(View.VISIBLE);
    }

    private void hideLoader() throws Exception {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void refreshViews() {
        DrawableUtils.setTint(icon, ContextCompat.getColor(getContext(), R.color.accent));

        setupUi();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The keyboard is hidden and every pipeline subscription is cleared, which also ends the
        // pending debounce and the server request.
        hideKeyboard(editText);

        if (disposables != null) {
            disposables.clear();
        }
    }

    public void setListener(ReferralListener listener) {
        this.listener = listener;
    }

    public void setState(MenuPlacement state) {
        this.state = state;
    }

    public interface ReferralListener {
        void onApplied();
    }
}
