/*
 * Shows how an order total is split between bonus points and the selected payment method at order
 * finish, and passes the chosen split to a listener. Session values are copied into fields once,
 * when the view is built. Each refreshViews call then binds the payment row, the bonus edit text
 * and the seek bar from those fields. The edit text and the seek bar mirror each other through
 * applyBonusDistribution, which recomputes the cash, cashless and card parts. Tags on the two
 * widgets mark code-driven updates so that their change callbacks do not feed back into each
 * other.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.payment.model.PaymentState;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.NonSelectionCustomEditText;

/**
 * A compound view that inflates its own layout into itself. A listener must be set before either
 * footer button is clicked, because both click handlers call it directly.
 */
public class FinishOrderPaymentDistributionView extends BaseView {

    private View rootView;

    private OrderStatisticsView statisticsView;
    private ImageView bonusesIcon;
    private TextView bonusesText;
    private TextView bonusValueText;

    private ImageView paymentOptionIcon;
    private TextView paymentOptionText;
    private TextView paymentOptionValueText;

    private ImageView cashIcon;
    private TextView cashText;
    private TextView cashValueText;

    private NonSelectionCustomEditText distributionBonusEditText;
    private TextView distributionPaymentOptionValueText;
    private SeekBar distributionBar;
    private TextView cardCommissionText;
    private FooterButtonView payButton;
    private FooterButtonView paymentOptionsButton;

    /**
     * These strings are matched against PaymentState.getPaymentType() in the switch and in
     * updateCashPart, so they must equal the values the state returns.
     */
    private final String PAYMENT_TYPE_CASH = "cash";
    private final String PAYMENT_TYPE_CASHLESS = "cashless";
    private final String PAYMENT_TYPE_CASHLESS_N_CASH = "cashless_n_cash";
    private final String PAYMENT_TYPE_CARD = "card";
    private final String PAYMENT_TYPE_GPay = "gPay";

    /**
     * Each tag is set on a widget only for the length of one programmatic update, so the widget's
     * change callback can tell code-driven changes from user changes.
     */
    private final String TAG_TO_SET_VALUE_BY_CODE = "TAG_TO_SET_DISTRIBUTION_BAR_VALUE_BY_CODE";
    private final String TAG_TO_SET_EDIT_TEXT_VALUE_BY_CODE = "TAG_TO_SET_EDIT_TEXT_VALUE_BY_CODE";

    /**
     * totalSum is the order price. The four parts below are what onPay and
     * onPaymentOptionsRequested report.
     */
    private double totalSum;
    private double bonusDistributed;
    private double cashDistributed;
    private double cashlessDistributed;
    private double cardDistributed;

    /**
     * Filled from SessionManager.getSupportNumber() and shown as the bonus row value.
     * cashlessLimit comes from getRatingValue() and caps the cashless part in the mixed cashless
     * and cash mode.
     */
    private String bonusLabel;
    private double cashlessLimit;

    /**
     * Stays null until setListener is called.
     */
    private PaymentDistributionListener listener;

    public FinishOrderPaymentDistributionView(Context context) {
        super(context);
        initViews();
    }

    public FinishOrderPaymentDistributionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FinishOrderPaymentDistributionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public interface PaymentDistributionListener {
        void onPay(double bonus, double cash, double cashless, double card);
        void onPaymentOptionsRequested(double bonus, double cash, double cashless, double card);
    }

    // region View initialization

    private void initViews() {
        // Inflating with attachToRoot true adds the layout as a child of this view, so every
        // findViewById below searches that subtree.
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_finish_order_activity_payment_distribution_view, this, true);

        rootView = view.findViewById(R.id.root_view);

        statisticsView = view.findViewById(R.id.finish_order_statistics);
        bonusesIcon = view.findViewById(R.id.finish_order_bonuses_icon);
        bonusesText = view.findViewById(R.id.finish_order_bonuses);
        bonusValueText = view.findViewById(R.id.finish_order_bonus_value);
        paymentOptionIcon = view.findViewById(R.id.finish_order_payment_option_icon);
        paymentOptionText = view.findViewById(R.id.finish_order_payment_option);
        paymentOptionValueText = view.findViewById(R.id.finish_order_payment_option_value);
        cashIcon = view.findViewById(R.id.finish_order_cash_icon);
        cashText = view.findViewById(R.id.finish_order_cash);
        cashValueText = view.findViewById(R.id.finish_order_cash_value);
        distributionBonusEditText = view.findViewById(R.id.finish_order_distribution_bonus_value);
        distributionPaymentOptionValueText = view.findViewById(R.id.finish_order_distribution_payment_option_value);
        distributionBar = view.findViewById(R.id.finish_order_distribution_bar);
        cardCommissionText = view.findViewById(R.id.finish_order_card_commission_comment);
        payButton = view.findViewById(R.id.pay_button);
        paymentOptionsButton = view.findViewById(R.id.payment_options_button);

        // Fields are loaded here, once per instance. refreshViews later binds from them and does
        // not re-read the totals from the session.
        ellipsizePaymentOption();
        loadDistributionState();
    }

    private void ellipsizePaymentOption() {
        // The line count is only known after layout, so the truncation waits for the first global
        // layout pass.
        paymentOptionText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the check runs once, and the setText below cannot trigger it
                // again.
                paymentOptionText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (paymentOptionText.getLineCount() > 2) {
                    int lineEndIndex = paymentOptionText.getLayout().getLineEnd(1);
                    // Keeps the text up to the end of line two, less two characters, and appends
                    // "...". For example, if line two ends at index 40, the first 38 characters
                    // remain.
                    String text = paymentOptionText.getText().subSequence(0, lineEndIndex - 2) + "...";
                    paymentOptionText.setText(text);
                }
            }
        });
    }

    @Override
    public void refreshViews() {
        // The statistics child is switched to its payment display before it refreshes.
        statisticsView.setCurrentDisplayType("payment");
        statisticsView.refreshViews();

        // Binding the payment row also installs the listeners and initialises the seek bar, so it
        // must run before the footer buttons.
        bindPaymentInfo();

        // The commission note is shown only for card payment. Its text takes
        // SessionManager.getCountry() as the format argument.
        cardCommissionText.setVisibility(SessionManager.getInstance().getState().isCardPayment() ? View.VISIBLE : View.GONE);
        cardCommissionText.setText(getContext().getString(R.string.finish_order_distribution_card_commission,
                SessionManager.getInstance().getCountry()));

        setupFooterButtons();
    }

    // endregion

    // region Payment info loading

    private void loadDistributionState() {
        // All values are read from the session once. Later user edits change only these fields and
        // the PaymentState flags, not the session's totals.
        bonusLabel = SessionManager.getInstance().getSupportNumber();
        cashlessLimit = SessionManager.getInstance().getRatingValue();
        totalSum = SessionManager.getInstance().getPrice();
        bonusDistributed = SessionManager.getInstance().getState().getPaidAmount();
        cashDistributed = SessionManager.getInstance().getState().getCashPart();
        cashlessDistributed = SessionManager.getInstance().getState().getCashlessPart();
        cardDistributed = SessionManager.getInstance().getState().getCardPart();
        // An analytics event is logged each time a view instance loads its state.
        AnalyticsManager.getInstance().logMapEvent();
    }

    private void bindPaymentInfo() {

        bonusesIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_bonus));
        bonusesText.setText(R.string.select_payment_options_bonus);
        bonusValueText.setText(bonusLabel);

        PaymentState state = SessionManager.getInstance().getState();

        // The branches follow PaymentState's flags in order, and the first true one wins. If none
        // matches, the payment row keeps whatever the layout or an earlier bind left in it.
        if (state.isCashPayment()) {
            paymentOptionIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_cash));
            paymentOptionText.setText(R.string.select_payment_options_cash);

        } else if (state.isCashlessPayment() || state.isCashlessNCash()) {
            bindCashlessPayment();

        } else if (state.isCardPayment()) {
            loadCardInfo();

        } else if (state.isGPayPayment()) {
            paymentOptionIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
            paymentOptionText.setText("Google Pay");
        }

        // These run on every bind, after the payment row is set up.
        setupListeners();
        setupDistributionBar();

    }

    private void loadCardInfo() {

        String cardId = SessionManager.getInstance().getState().getCardId();

        // With no saved card id, the card icon and text are never set.
        if (TextUtils.isEmpty(cardId)) {
            return;
        }

        // The card lookup runs on the io scheduler and delivers to the main thread, so
        // showCardInfo can touch views. Errors go only to the logger.
        Disposable disposable = SessionManager.getInstance().loadOrderAsync(cardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCardInfo, FinishOrderPaymentDistributionView::reportError);

        // Held here so onDetachedFromWindow can cancel a lookup still pending.
        disposables.add(disposable);
    }

    private static void reportError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);
    }

    private void showCardInfo(SavedCard card) throws Exception {

        // A null card leaves the payment row unchanged.
        if (card == null) {
            return;
        }

        // Picks a brand icon from the card's flags, with a generic bank card icon as the fallback.
        if (card.isVisa()) {
            paymentOptionIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_visa));
        } else if (card.isMastercard()) {
            paymentOptionIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_mastercard));
        } else {
            paymentOptionIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_bank_card));
        }

        paymentOptionText.setText(card.getCardNumber());
    }

    private void bindCashlessPayment() {
        paymentOptionIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_beznal));

        String currencyName = SessionManager.getInstance().getCurrencyCode();

        // The session currency code is shown when present. Otherwise the localized cashless label
        // is shown, with a line break as its argument.
        if (currencyName != null) {
            paymentOptionText.setText(currencyName);
        } else {
            paymentOptionText.setText(getContext().getString(R.string.select_payment_options_cashless, "\n"));
        }

        // When ratings are shown and the cashless limit is below the total, the state switches to
        // mixed mode, and cashless covers exactly the limit.
        if (SessionManager.getInstance().isShowRating() && cashlessLimit < totalSum) {

            SessionManager.getInstance().getState().selectCashlessNCash();
            cashlessDistributed = cashlessLimit;

            paymentOptionValueText.setVisibility(View.VISIBLE);
            paymentOptionValueText.setText(formatCashValue(cashlessDistributed));

            cashIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_cash));
            cashText.setText(R.string.select_payment_options_cash);

            // Cash covers what is left after the limit and the bonus. For example, total 500,
            // limit 300 and bonus 50 give a cashDiff of 200 and cash of 150. A bonus of 250 gives
            // cash of 0.
            double cashDiff = totalSum - cashlessLimit;
            cashDistributed = cashDiff > bonusDistributed ? cashDiff - bonusDistributed : 0;

            // With zero cash, the whole cash row (icon, label, value) is hidden.
            cashText.setVisibility(cashDistributed == 0 ? View.GONE : View.VISIBLE);
            cashValueText.setVisibility(cashDistributed == 0 ? View.GONE : View.VISIBLE);
            cashIcon.setVisibility(cashDistributed == 0 ? View.GONE : View.VISIBLE);
            cashValueText.setText(formatCashValue(cashDistributed));

        }

    }

    // endregion

    // region Distribution

    public void distributeByPaymentType(String paymentType, double totalSum) {

        // The bonus part is left alone here. The three payment parts are reset, so an unmatched
        // payment type leaves all of them at zero.
        cashDistributed = 0L;
        cashlessDistributed = 0L;
        cardDistributed = 0L;

        // The totalSum argument is the amount left after the bonus, which shadows the field. The
        // cash case changes no state flags, the cashless cases mark the state stale, and card
        // marks it completed.
        switch (paymentType) {
            case PAYMENT_TYPE_CASH:
                cashDistributed = totalSum;
                break;

            case PAYMENT_TYPE_CASHLESS:
                cashlessDistributed = totalSum;
                SessionManager.getInstance().getState().markStale();
                break;

            // Cashless is capped at the session rating value and cash takes the rest. For example,
            // 400 with a value of 300 gives cashless 300 and cash 100, while 250 gives cashless
            // 250 and cash 0.
            case PAYMENT_TYPE_CASHLESS_N_CASH:
                if (totalSum <= SessionManager.getInstance().getRatingValue()) {
                    cashlessDistributed = totalSum;
                    cashDistributed = 0L;
                } else {
                    cashlessDistributed = SessionManager.getInstance().getRatingValue();
                    cashDistributed = totalSum - cashlessDistributed;
                }
                SessionManager.getInstance().getState().markStale();
                break;

            // Card and the GPay type both put the whole remaining amount on the card part.
            case PAYMENT_TYPE_CARD:
            case PAYMENT_TYPE_GPay:
                cardDistributed = totalSum;
                SessionManager.getInstance().getState().markCompleted();
                break;

        }

    }

    /**
     * Runs on every refreshViews call, and each call adds another TextWatcher to the edit text.
     */
    private void setupListeners() {
        distributionBonusEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onDistributionTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A touch anywhere on the root clears the edit text's focus. That fires
        // onEditFocusChanged, which fills an empty field and hides the keyboard.
        rootView.setOnTouchListener(this::onEditTouch);
        distributionBonusEditText.setOnFocusChangeListener(this::onEditFocusChanged);
        distributionBonusEditText.setOnEditTextImeBackListener(this::onImeBack);
        distributionBonusEditText.setOnEditorActionListener(this::onEditorAction);

        // Outside a taxi call, the bonus amount is shown but cannot be edited.
        if (!SessionManager.getInstance().isTaxiCall()) {
            distributionBonusEditText.setEnabled(false);
        }
    }

    private void setupDistributionBar() {

        double totalSumLong = totalSum;
        double bonusDistributedLong = bonusDistributed;

        setDistributionEditTextValueByCode(formatBonusValue(bonusDistributedLong));
        distributionPaymentOptionValueText.setText(formatCashValue(totalSumLong - bonusDistributedLong));

        // The maximum is cast to int, so fractional parts are dropped. For example, an allowance
        // of 99.9 gives a bar maximum of 99.
        distributionBar.setMax((int) getBonusValueForDistribution());
        // The progress is truncated the same way. A saved bonus above the new maximum is clamped
        // by the SeekBar itself.
        distributionBar.setProgress((int) bonusDistributed);
        distributionBar.refreshDrawableState();

        // Recomputes the parts from the saved bonus before the listener exists, so this initial
        // setProgress does not go through the callback.
        applyBonusDistribution(bonusDistributed);

        distributionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress set by setDistributionBarValueByCode is ignored here. Otherwise, the
                // edit text's own change would be written back into it.
                if (distributionBar.getTag() != null && distributionBar.getTag().equals(TAG_TO_SET_VALUE_BY_CODE)) {
                    return;
                }

                double progressDouble = progress;
                applyBonusDistribution(progressDouble);
                setDistributionEditTextValueByCode(formatBonusValue(progressDouble));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        if (!SessionManager.getInstance().isTaxiCall()) {
            distributionBar.setEnabled(false);
        }
    }

    /**
     * The bonus cap is the smaller of the session min balance and the order total. With an active
     * client and a visible route, the radius value caps it too. For example, radius 100, balance
     * 200 and total 500 give 100.
     */
    private double getBonusValueForDistribution() {

        double radius = SessionManager.getInstance().getRadius();
        double minBalance = SessionManager.getInstance().getMinBalance();
        boolean hasActiveOrder = ClientRepository.getInstance().hasActiveClient();

        if (hasActiveOrder && SessionManager.getInstance().isRouteVisible()) {
            return Math.min(radius, Math.min(minBalance, totalSum));
        }

        return Math.min(minBalance, totalSum);
    }

    // endregion

    // region View actions

    private boolean onEditTouch(View view, MotionEvent event) {

        // Only ACTION_DOWN clears focus. The listener returns false for every event, so the root
        // still receives the touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            distributionBonusEditText.clearFocus();
        }

        // performClick is called so the touch is also reported as a click, as Android expects of a
        // view with a touch listener.
        rootView.performClick();
        return false;
    }

    private void onEditFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            // On losing focus, an empty field is refilled with "0.0" through the tagged setter,
            // which does not re-run the distribution.
            if (TextUtils.isEmpty(distributionBonusEditText.getText())) {
                setDistributionEditTextValueByCode("0.0");
            }
            hideKeyboard(distributionBonusEditText);
        }
    }

    private void onDistributionTextChanged(CharSequence text) {

        // Text written by setDistributionEditTextValueByCode is ignored, which stops the tagged
        // updates from recursing.
        if (distributionBonusEditText.getTag() != null && distributionBonusEditText.getTag().equals(TAG_TO_SET_EDIT_TEXT_VALUE_BY_CODE)) {
            return;
        }

        String value = text.toString().trim();

        // An empty field counts as zero.
        if (TextUtils.isEmpty(value)) {
            value = formatBonusValue(0L);
        }

        // Accepts digits with an optional dot and/or comma followed by more digits, such as "12",
        // "12.5" or "12,5". Input such as ".5" or "-3" is replaced with "0.0" in the field and
        // treated as zero.
        if (!value.matches("\\d+\\.?,?\\d*$")) {
            value = formatBonusValue(0L);
            setDistributionEditTextValueByCode("0.0");
        }

        // The value is reformatted by parseDistributionValue, so it may be rounded to the
        // session's format.
        double newValue = parseDistributionValue(value);

        // A bonus above the order total is clamped to the total, and the field shows that total.
        if (newValue > totalSum) {
            setDistributionEditTextValueByCode(String.valueOf(totalSum));
            newValue = totalSum;
        }

        applyBonusDistribution(newValue);
        // The bar is moved by code under its tag, so onProgressChanged does not write back into
        // the edit text. The int cast drops the fraction.
        setDistributionBarValueByCode((int) newValue);
    }

    private void onImeBack(final String text) {
        // Pressing back with the keyboard open and the field empty restores "0.0".
        if (TextUtils.isEmpty(text)) {
            setDistributionEditTextValueByCode("0.0");
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the keyboard clears focus, which goes through onEditFocusChanged. Returning true
        // marks the action handled.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            distributionBonusEditText.clearFocus();
            return true;
        }
        return false;

    }

    private void applyBonusDistribution(double bonus) {

        String paymentType = SessionManager.getInstance().getState().getPaymentType();
        // What is left after the bonus is spread over the payment type. For example, total 500 and
        // bonus 120 leave 380.
        double cash = totalSum - bonus;
        bonusDistributed = bonus;

        // Any bonus change marks the state dirty before distributeByPaymentType may mark it stale
        // or completed.
        SessionManager.getInstance().getState().markDirty();

        distributeByPaymentType(paymentType, cash);
        distributionPaymentOptionValueText.setText(formatCashValue(cash));

        // In mixed mode this overrides the cash part and updates the cash row using the
        // cashlessLimit field.
        updateCashPart(paymentType, cash);
    }

    private double parseDistributionValue(String value) {

        // Commas become dots so that input like "12,5" parses as 12.5.
        value = value.replaceAll(",", ".");

        try {
            // The parsed number is formatted with Locale.US, using the session's getCity() format
            // string, and parsed again. Locale.US keeps a dot as the decimal separator, so
            // Double.valueOf can read the formatted text.
            return Double.valueOf(
                    String.format(Locale.US,
                            SessionManager.getInstance().getCity(),
                            Double.valueOf(value)
                    )
            );
        } catch (NumberFormatException e) {
            // Any text that fails to parse, at either step, becomes zero.
            return 0L;
        }

    }

    private void updateCashPart(String type, double cash) {
        // Only the mixed cashless-and-cash type changes the cash row here. Other types keep the
        // parts that distributeByPaymentType set.
        if (type.equals(PAYMENT_TYPE_CASHLESS_N_CASH)) {

            // Cash is the amount above the limit. For example, 380 left with a limit of 300 shows
            // 80 cash. Amounts at or under the limit hide the cash row and set cash to 0.
            if (cash > cashlessLimit) {
                cashDistributed = cash - cashlessLimit;
                cashText.setVisibility(View.VISIBLE);
                cashText.setText(R.string.select_payment_options_cash);
                cashValueText.setVisibility(View.VISIBLE);
                cashValueText.setText(formatCashValue(cashDistributed));
            } else {
                cashDistributed = 0L;
                cashText.setVisibility(View.GONE);
                cashValueText.setVisibility(View.GONE);
            }

        }
    }

    // endregion

    // region Footer buttons
    private void setupFooterButtons() {

        payButton.setText(R.string.finish_order_pay_button_text);
        payButton.setClickListener(this::onPayClicked);

        // The payment-options button is wired up only when the session allows choosing a payment
        // method.
        if (SessionManager.getInstance().selectPaymentMethod()) {
            paymentOptionsButton.setText(R.string.finish_order_payment_options_button_text);
            paymentOptionsButton.setTextColor(R.color.primary_text_color);
            paymentOptionsButton.setBackgroundColor(0);
            paymentOptionsButton.setClickListener(this::onPaymentOptionsClicked);
        } else {
            // INVISIBLE alone still keeps the button's space, so the height is also set to 0 to
            // collapse it.
            paymentOptionsButton.setVisibility(INVISIBLE);
            paymentOptionsButton.getLayoutParams().height = 0;
        }

    }

    private void onPaymentOptionsClicked(View v) {
        // Reports the current split, including any edits the user made since the view was bound.
        listener.onPaymentOptionsRequested(bonusDistributed, cashDistributed, cashlessDistributed, cardDistributed);
    }

    private void onPayClicked(View v) {
        // The listener is called before the pay analytics event is logged.
        listener.onPay(bonusDistributed, cashDistributed, cashlessDistributed, cardDistributed);
        AnalyticsManager.getInstance().logPayEvent();
    }

    // endregion

    // region Utilities

    private String formatBonusValue(double value) {
        // Formats with the system locale, so the decimal separator may be a comma.
        // onDistributionTextChanged accepts commas, and parseDistributionValue turns them into
        // dots.
        return String.format(LocaleManager.getInstance().getSystemLocale(),
                SessionManager.getInstance().getCity(),
                value);
    }

    /**
     * Amounts in the cash and payment rows use the session's currency format string.
     */
    private String formatCashValue(double value) {
        return String.format(LocaleManager.getInstance().getSystemLocale(),
                SessionManager.getInstance().getCurrencyFormat(),
                value);
    }

    private void setDistributionBarValueByCode(int value) {
        // The tag is held only during the setProgress call, and onProgressChanged runs
        // synchronously inside that call.
        distributionBar.setTag(TAG_TO_SET_VALUE_BY_CODE);
        distributionBar.setProgress(value);
        distributionBar.setTag(null);
    }

    private void setDistributionEditTextValueByCode(String value) {
        // Same pattern for the edit text: onTextChanged fires inside setText while the tag is
        // still set, then the tag is cleared.
        distributionBonusEditText.setTag(TAG_TO_SET_EDIT_TEXT_VALUE_BY_CODE);
        distributionBonusEditText.setText(value);
        distributionBonusEditText.setTag(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // clear() disposes the pending card lookup but keeps the composite usable, so a later
        // refresh can add new work.
        if (disposables != null) {
            disposables.clear();
        }
        super.onDetachedFromWindow();
    }

    // endregion

    private CompositeDisposable disposables = new CompositeDisposable();

    // region Getters/Setters

    public void setListener(PaymentDistributionListener listener) {
        this.listener = listener;
    }

    // endregion

}
