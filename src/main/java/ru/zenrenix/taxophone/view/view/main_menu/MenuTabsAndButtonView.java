/*
 * A custom view that draws the order menu's two tabs (payment and requirements), a comment field,
 * extra action buttons and a footer button, and turns taps on them into MenuTabsListener
 * callbacks. At construction it subscribes to several singleton state streams, and each emission
 * runs refreshViews. refreshViews first works out an app mode from order, config and payment
 * flags, then recomputes visibility, tab enablement, guideline position, comment field, footer
 * text, footer click handler and tab colours. Two fields, displayingType and currentAppMode, drive
 * every one of these switches. Call setListener before relying on callbacks, and call
 * clearSubscriptions when the view is discarded.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew.model.DefaultCrewType;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.provider.validation.StatusHolder;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.utils.animation.ColorAnimationUtils;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.cancel.AppMode;
import ru.zenrenix.taxophone.view.view.cancel.OrderSelection;

public class MenuTabsAndButtonView extends BaseView {

    /**
     * Holds every stream subscription, including the one-off preliminary-info requests added on
     * each refresh. Once clearSubscriptions disposes it, RxJava disposes anything added later
     * straight away, so later requests are cancelled.
     */
    private final CompositeDisposable disposables;
    /**
     * ConstraintLayout holding the extra buttons and the guideline that updateGuideline moves. Its
     * first measured height is cached in buttonsViewHeight.
     */
    private ConstraintLayout additionalButtons;
    private FooterButtonView footerButton;
    private Button addTechButton;
    private Button addAddressButton;

    private View paymentOptionsTab;
    private View requirementsTab;

    private TextView requirementsCountText;
    private ImageView requirementsIcon;
    private ImageView requirementsIconBackground;
    private TextView requirementsLabel;
    private TextView paymentTypeText;
    private TextView paymentTypeSubtitle;
    private ImageView paymentOptionsIcon;
    private ImageView paymentOptionsIconBackground;

    private TextView flightNumberText;
    private TextView preOrderTimeText;
    private EditText commentEdit;
    private Group paymentOptionsGroup;
    private Group requirementsGroup;

    private View tabsLargeSeparator;
    private View tabsVerticalSeparator;
    private View footerButtonSeparator;

    /**
     * The menu panel that is currently open. Every visibility, text and click-handler switch reads
     * it, some by enum name and some by ordinal. It is changed here by taps and echoed to the
     * listener, or set from outside through setDisplayingType.
     */
    private OrderSelection displayingType;
    /**
     * Recomputed by updateAppMode at the start of each refresh. It stays APP_IN_UNSPECIFIED_MODE
     * until a config is present.
     */
    private AppMode currentAppMode;
    /**
     * Set from outside. In several branches of updateTabsVisibility it is cleared right after it
     * triggers a payment notification, so the notification is not repeated on the next refresh.
     */
    private boolean useAnimation;
    /**
     * The last preliminary info and crew type reported through onOrderStarted. onPreliminaryInfo
     * compares against them so that identical results do not notify again.
     */
    private OrderPreliminaryInfo shownPreliminaryInfo;
    private CrewType shownCrewType;
    private MenuTabsListener listener;
    /**
     * The first non-zero height of additionalButtons; 0 means the layout has not been measured
     * yet.
     */
    private int buttonsViewHeight;

    /**
     * All three constructors set displayingType and currentAppMode before initViews, because
     * initViews builds tab listeners that call displayingType.equals(...) and would fail on a null
     * field.
     */
    public MenuTabsAndButtonView(Context context) {
        super(context);
        disposables = new CompositeDisposable();
        displayingType = OrderSelection.NOTHING_SELECTED;
        currentAppMode = AppMode.APP_IN_UNSPECIFIED_MODE;
        initViews();
    }

    public MenuTabsAndButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disposables = new CompositeDisposable();
        displayingType = OrderSelection.NOTHING_SELECTED;
        currentAppMode = AppMode.APP_IN_UNSPECIFIED_MODE;
        initViews();
    }

    public MenuTabsAndButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        disposables = new CompositeDisposable();
        displayingType = OrderSelection.NOTHING_SELECTED;
        currentAppMode = AppMode.APP_IN_UNSPECIFIED_MODE;
        initViews();
    }

    private void initViews() {
        // Inflating with attachToRoot true makes this view the parent of the layout, so the
        // findViewById calls that follow resolve children of this view.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);
        additionalButtons = findViewById(R.id.additional_buttons);

        initPaymentTab();
        initRequirementsTab();
        initGroups();
        initAddTechButton();
        initAddAddressButton();
        setupTabClickListener();
        setupCommentField();

        // The tabs start disabled: grey tint and no click listener, until a refresh finds data
        // loaded. The listener is still null here, so the crew-type call has no effect during
        // construction.
        setCrewTypesSelectionEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);

        // Subscriptions are made after the views are looked up. Emissions are delivered through
        // the main-thread scheduler, and refreshViews ignores them while the view is not attached.
        subscribeToOrder();
        initSeparators();
    }

    private void initPaymentTab() {
        paymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
        paymentOptionsIcon = findViewById(R.id.select_payment_options_icon);
        paymentOptionsIconBackground = findViewById(R.id.select_payment_options_icon_background);
        // Shows the cash icon until updatePaymentIcons applies the session's payment type.
        paymentOptionsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_cash));
        paymentTypeText = findViewById(R.id.payment_type);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
    }

    private void initRequirementsTab() {
        requirementsTab = findViewById(R.id.select_requirements_tab_view);
        requirementsIcon = findViewById(R.id.select_requirements_icon);
        requirementsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_requirements_pre_order));
        requirementsIconBackground = findViewById(R.id.select_requirements_icon_background);
        // The background copy of the icon is pre-tinted. updateTabsColors cross-fades between the
        // plain icon and this tinted copy by changing their alpha.
        requirementsIconBackground.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_requirements_pre_order,
                R.color.secondary_accent_color));
        requirementsCountText = findViewById(R.id.select_requirements_count_text_view);
        requirementsLabel = findViewById(R.id.requirements_label);
        preOrderTimeText = findViewById(R.id.pre_order_time);
        flightNumberText = findViewById(R.id.flight_number_msg);
    }

    private void initGroups() {
        paymentOptionsGroup = findViewById(R.id.payment_options_view_group);
        requirementsGroup = findViewById(R.id.requirements_view_group);
        commentEdit = findViewById(R.id.menu_comment);
        footerButton = findViewById(R.id.footer_button);
    }

    private void initAddTechButton() {
        addTechButton = findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        DrawableUtils.setButtonIcon(addTechButton, R.drawable.icon_add, R.drawable.add_tech_drawable);
        addTechButton.setOnClickListener(this::onAddTechClick);
        // Hidden at start; only the special-transport branch of updateTabsVisibility for one
        // ordinal makes it visible.
        addTechButton.setVisibility(View.GONE);
    }

    private void initAddAddressButton() {
        addAddressButton = findViewById(R.id.add_address);
        addAddressButton.setText(R.string.favorite_addr_activity_add_new_addr);
        DrawableUtils.setButtonIcon(addAddressButton, R.drawable.icon_add, R.drawable.add_tech_drawable);
        addAddressButton.setOnClickListener(this::onAddAddressClick);
        // Hidden at start; resetTabsState shows it while all addresses are being edited.
        addAddressButton.setVisibility(View.GONE);
    }

    private void initSeparators() {
        tabsLargeSeparator = findViewById(R.id.tabs_large_separator);
        tabsVerticalSeparator = findViewById(R.id.tabs_vertical_separator);
        footerButtonSeparator = findViewById(R.id.footer_button_separator);
    }

    private void setupTabClickListener() {
        // Installs the first tab listeners. setPaymentOptionsTabEnabled and
        // setRequirementsTabEnabled replace them on every refreshAll.
        paymentOptionsTab.setOnClickListener(createPaymentTabListener());
        requirementsTab.setOnClickListener(createRequirementsTabListener());
    }

    /**
     * Each stream feeds a handler that ends in refreshViews, so any change to crew types, tariffs,
     * config, load state or update state redraws the whole menu. Errors are only logged; under
     * RxJava an error ends that stream, so it stops driving refreshes.
     */
    private void subscribeToOrder() {
        Disposable crewTypesDisposable = SelectionManager.getInstance().getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshOnCrewTypes, MenuTabsAndButtonView::logUiError);
        disposables.add(crewTypesDisposable);

        Disposable tariffsDisposable = CrewRepository.getInstance().getStateSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshOnTariffs, MenuTabsAndButtonView::logUiError);
        disposables.add(tariffsDisposable);

        Disposable configDisposable = ConfigManager.getInstance().observeCustomization()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshOnConfig, MenuTabsAndButtonView::logUiError);
        disposables.add(configDisposable);

        Disposable loadingDisposable = AppDataProvider.getInstance().getReadySubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshOnLoading, MenuTabsAndButtonView::logUiError);
        disposables.add(loadingDisposable);

        Disposable enabledDisposable = AppDataProvider.getInstance().getUpdatesObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshOnEnabled, MenuTabsAndButtonView::logUiError);
        disposables.add(enabledDisposable);

        // For each client emission, crew-type selection is first disabled (doOnNext), then the
        // selection store is cleared and the menu is refreshed. That refresh re-enables crew types
        // through updateCrewTypesEnabled when the crew group is valid and not empty.
        Disposable clientDisposable = ClientRepository.getInstance().getClientSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::disableCrewTypes)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshOnRequirements, this::onClientLoadError);
        disposables.add(clientDisposable);
    }

    /**
     * Static, so it can be passed as a method reference to every subscribe call.
     */
    private static void logUiError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * Re-enables crew-type selection, since the client stream's doOnNext may have disabled it
     * before the error arrived.
     */
    private void onClientLoadError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
        setCrewTypesSelectionEnabled(true);
    }

    /**
     * Refreshes tab contents first, then decides tab enablement from the current crew group,
     * tariff group and config, and finally repositions the guideline. Crew-type enablement is
     * settled before the tab checks; both use the crewTypeGroup read here.
     */
    private void refreshAll() {
        updateTabsVisibility();
        updatePaymentIcons();
        updateRequirementsTab();
        updatePreOrderTime();
        updateFlightNumber();

        CrewTypeGroup crewTypeGroup = SelectionManager.getInstance().getCurrent();
        // Passes the same crew-group snapshot to both updateCrewTypesEnabled and
        // canEnableRequirementsTab, so the two decisions agree.
        updateCrewTypesEnabled(crewTypeGroup);

        TariffGroup tariffGroup = CrewRepository.getInstance().getCurrentState();
        ConfigData config = ConfigManager.getInstance().getCurrent();

        // Включить вкладку "оплата" если все уже загружено
        boolean paymentOptionsEnabled = canEnablePaymentTab(config,
                AppDataProvider.getInstance().isUpdated(),
                AppDataProvider.getInstance().isReady());
        setPaymentOptionsTabEnabled(paymentOptionsEnabled);

        // Включить вкладку "требования" если все уже загружено
        boolean requirementsEnabled = canEnableRequirementsTab(tariffGroup, crewTypeGroup, config);
        setRequirementsTabEnabled(requirementsEnabled);

        // Отключить свайпы по табам между оплатой и требованиями, если один из этих табов не доступен
        if (listener != null) {
            // Example: payment tab enabled but requirements tab disabled gives
            // setPagerState(false).
            listener.setPagerState(paymentOptionsEnabled && requirementsEnabled);
        }

        updateGuideline();
    }

    /**
     * True only when the config passes StatusHolder.isValid and both passed flags are true.
     * refreshAll passes isUpdated and isReady here.
     */
    private boolean canEnablePaymentTab(ConfigData config, boolean authorizationSuccessful, boolean applicationLoaded) {
        return StatusHolder.isValid(config) && authorizationSuccessful && applicationLoaded;
    }

    /**
     * Needs the crew group, tariff group and config all valid, plus at least one of: any crew
     * present, route visible, ordering for a friend allowed, or route editable. Example: all
     * valid, no crews, route hidden, friend orders off, route editable gives true.
     */
    private boolean canEnableRequirementsTab(TariffGroup tariffGroup, CrewTypeGroup crewTypeGroup, ConfigData config) {
        boolean crewValid = StatusHolder.isValid(crewTypeGroup);
        boolean tariffValid = StatusHolder.isValid(tariffGroup);
        boolean configValid = StatusHolder.isValid(config);
        boolean validTariffsAndCrewTypes = crewValid && tariffValid && configValid;
        boolean crewListEnabled = CrewRepository.getInstance().hasAnyCrew();
        boolean routeVisible = OrderManager.getInstance().isRouteVisible();
        boolean orderForFriendAllowed = OrderManager.getInstance().isOrderForFriendAllowed();
        boolean routeEditable = OrderManager.getInstance().isRouteEditable();
        boolean conditionsMet = crewListEnabled || routeVisible || orderForFriendAllowed || routeEditable;
        return validTariffsAndCrewTypes && conditionsMet;
    }

    /**
     * Only the tab icons get this colour: accent when enabled, the platform's darker grey when
     * disabled.
     */
    private int getTabTint(boolean tabEnabled) {
        int nonSelectedTint = ContextCompat.getColor(getContext(), R.color.accent);
        int disabledTint = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        return tabEnabled ? nonSelectedTint : disabledTint;
    }

    /**
     * The target selection is fixed when the listener is created and is captured by the lambda.
     */
    private View.OnClickListener createTabClickListener(OrderSelection orderSelection) {
        return view -> onTabSelected(orderSelection, view);
    }

    /**
     * Acts as a toggle, decided when the listener is built. If the payment panel is already open,
     * the tap closes it (NOTHING_SELECTED); otherwise it opens the payment panel. Because the
     * choice is frozen at creation, the listener has to be rebuilt after displayingType changes,
     * which every refreshAll does.
     */
    private View.OnClickListener createPaymentTabListener() {
        return createTabClickListener(displayingType.equals(OrderSelection.SELECTING_PAYMENT_OPTIONS)
                ? OrderSelection.NOTHING_SELECTED : OrderSelection.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * Same toggle rule as the payment tab, applied to SELECTING_REQUIREMENTS.
     */
    private View.OnClickListener createRequirementsTabListener() {
        return createTabClickListener(displayingType.equals(OrderSelection.SELECTING_REQUIREMENTS)
                ? OrderSelection.NOTHING_SELECTED : OrderSelection.SELECTING_REQUIREMENTS);
    }

    /**
     * Edits a copy of additionalButtons' constraints and moves only the guideline between the
     * tabs, then writes the copy back with applyTo. Cloning first keeps every other constraint as
     * laid out.
     */
    private void updateGuideline() {
        ConstraintSet cs = new ConstraintSet();
        cs.clone(additionalButtons);

        boolean isBlockedUser = !SessionManager.getInstance().isNotBlocked();
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                // -1f is the value passed for the final-screen mode, and again below for the
                // special-transport request state.
                cs.setGuidelinePercent(R.id.guideline, -1f);
                break;

            case APP_IN_FAST_MODE:
                // In fast mode: both tabs available gives 0.5f, payment only gives 1f,
                // requirements only gives 0f. With neither available the guideline keeps its
                // cloned position.
                if (isPaymentOptionsAvailable() && isRequirementsAvailable()) {
                    cs.setGuidelinePercent(R.id.guideline, 0.5f);
                    break;
                }
                if (isPaymentOptionsAvailable()) {
                    cs.setGuidelinePercent(R.id.guideline, 1f);
                    break;
                }
                if (isRequirementsAvailable()) {
                    cs.setGuidelinePercent(R.id.guideline, 0f);
                }
                break;

            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                        cs.setGuidelinePercent(R.id.guideline, -1f);
                        break;
                    default:
                        break;
                }
                break;

            // Covers the middle-screen and unspecified modes: a blocked session gives 0f,
            // otherwise the guideline is centred.
            default:
                if (isBlockedUser) {
                    cs.setGuidelinePercent(R.id.guideline, 0f);
                }
                else {
                    cs.setGuidelinePercent(R.id.guideline, 0.5f);
                }
                break;
        }

        cs.applyTo(additionalButtons);
    }

    /**
     * Payment options can be offered only while the session is not blocked and no
     * special-transport order is active in OrderDataManager.
     */
    private boolean isPaymentOptionsAvailable() {
        return SessionManager.getInstance().isNotBlocked()
                && !OrderDataManager.getInstance().isActive();
    }

    /**
     * Requirements can be offered when crews exist or the route is visible, and no
     * special-transport order is active.
     */
    private boolean isRequirementsAvailable() {
        boolean crewListEnabled = CrewRepository.getInstance().hasAnyCrew();
        boolean routeVisible = OrderManager.getInstance().isRouteVisible();

        return (crewListEnabled || routeVisible) && !OrderDataManager.getInstance().isActive();
    }

    /**
     * Picks icon, scale type and main text from the session's payment-type string. A null string
     * would throw from the string switch. Unknown codes return at default and leave the previous
     * icon and text in place.
     */
    private void updatePaymentIcons() {
        String paymentType = SessionManager.getInstance().getState().getPaymentType();
        ClientInfo selectedClient = ClientRepository.getInstance().getSelectedClient();

        setPaymentSubtitle(paymentType, selectedClient);

        // Cash returns before the margin reset at the end, so it keeps the micro_margin top
        // offset; every other known type falls through to the reset to 0.
        switch (paymentType) {
            case "cash":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_cash, R.color.secondary_accent_color));
                paymentOptionsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_cash));
                paymentTypeText.setText(R.string.select_payment_options_cash);
                int margin = (int) getResources().getDimension(R.dimen.micro_margin);
                setTopMargin(paymentTypeText, margin);
                return;
            // "cashless" falls through and is rendered exactly like "cashless_n_cash".
            case "cashless":
                // no break;
            case "cashless_n_cash":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER);
                paymentOptionsIconBackground.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_beznal, R.color.secondary_accent_color));
                paymentOptionsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_beznal));
                // A selected client's name replaces the generic individual label, for example for
                // a company client paying cashless.
                if (selectedClient != null) {
                    paymentTypeText.setText(selectedClient.getName());
                } else {
                    paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                }
                break;
            case "card":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // With a selected card, the brand decides the icon: Visa, Mastercard, or a generic
                // bank card. The masked number becomes the text. With no card, only the foreground
                // icon is set, to a tinted bank card, and the text and background keep their
                // previous values.
                SavedCard activeCard = SessionManager.getInstance().getState().getSelectedCard();
                if (activeCard != null) {
                    if (activeCard.isVisa()) {
                        paymentOptionsIcon.setImageResource(R.drawable.ic_visa);
                        paymentOptionsIconBackground.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_visa, R.color.secondary_accent_color));
                    } else if (activeCard.isMastercard()) {
                        paymentOptionsIcon.setImageResource(R.drawable.ic_mastercard);
                        paymentOptionsIconBackground.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                    } else {
                        paymentOptionsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_bank_card));
                        paymentOptionsIconBackground.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                    }
                    paymentTypeText.setText(activeCard.getMaskedNumber());
                }
                else {
                    paymentOptionsIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                }
                break;
            case "gPay":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The label is a literal string rather than a string resource.
                paymentTypeText.setText("Google Pay");
                final int iconResId = R.drawable.ic_google_pay_mark_800_gray;
                paymentOptionsIcon.setImageResource(iconResId);
                // The background copy gets two tint colours from DrawableUtils, unlike the single
                // tint used for the other payment types.
                Drawable tintedIcon = DrawableUtils.getDoubleTintedIcon(iconResId, R.color.secondary_accent_color, Color.parseColor("#FFFFFE"));
                paymentOptionsIconBackground.setImageDrawable(tintedIcon);
                break;
            default:
                return;
        }

        // Reached for cashless, card and gPay; undoes the top margin the cash branch sets.
        setTopMargin(paymentTypeText, 0);
    }

    /**
     * Clears the subtitle, then fills it according to client type and payment type. For an entity
     * client outside the final screen with no active special order, cashless types show the entity
     * label and cash or card show the client's name. For an individual client, cashless shows the
     * individual label and card hides the subtitle. With no client the subtitle is hidden.
     */
    private void setPaymentSubtitle(String paymentType, ClientInfo selectedClient) {
        paymentTypeSubtitle.setText(null);
        if (selectedClient != null) {
            switch (selectedClient.getClientType()) {
                case ENTITY:
                    // When this condition fails, the subtitle stays empty from the clear above,
                    // but its visibility is left unchanged.
                    if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN) && !OrderDataManager.getInstance().isActive()) {
                        switch (paymentType) {
                            case "cashless":
                                // no break;
                            case "cashless_n_cash":
                                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_entity));
                                break;
                            case "cash":
                                // no break;
                            case "card":
                                setCacheLessPaymentOptionSubtitle(selectedClient.getName());
                                break;
                        }
                    }

                    break;
                case INDIVIDUAL:
                    switch (paymentType) {
                        case "cashless":
                            // no break;
                        case "cashless_n_cash":
                            // Besides the mode and active-order checks, the session must also not
                            // be blocked; the helper below repeats that check.
                            if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN) && !OrderDataManager.getInstance().isActive() && SessionManager.getInstance().isNotBlocked()) {
                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_individual));
                            }

                            break;
                        case "card":
                            paymentTypeSubtitle.setText(null);
                            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                            break;
                    }

                    break;
            }
        }
        else {
            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The parameter shadows the field, which is why the view is reached through
     * this.paymentTypeSubtitle. The text is shown only while the session is not blocked and the
     * open panel is none of the four editing states. Otherwise the subtitle keeps whatever text
     * and visibility it had, which after setPaymentSubtitle's clear is empty.
     */
    private void setCacheLessPaymentOptionSubtitle(String paymentTypeSubtitle) {
        if (SessionManager.getInstance().isNotBlocked() && !(displayingType == OrderSelection.EDITING_ALL_ADDRESS
                || displayingType == OrderSelection.ADDING_COMMENT
                || displayingType == OrderSelection.ADDING_PHONE
                || displayingType == OrderSelection.ADDING_SPECIAL_TRANSPORT)) {
            this.paymentTypeSubtitle.setVisibility(View.VISIBLE);
            this.paymentTypeSubtitle.setText(paymentTypeSubtitle);
        }
    }

    /**
     * In fast mode the badge shows how many tariffs the selected crew type has. Example: 3 tariffs
     * gives "3", hidden while all addresses are being edited. With no selected crew type the badge
     * is left unchanged. In other modes the whole requirements group is hidden.
     */
    private void updateRequirementsTab() {
        if (currentAppMode == AppMode.APP_IN_FAST_MODE) {
            CrewType selectedCrew = SelectionManager.getInstance().getSelected();
            if (selectedCrew != null) {
                List<Tariff> tariffList = CrewRepository.getInstance().getCrewList(selectedCrew);
                if (tariffList != null && !tariffList.isEmpty()) {
                    requirementsCountText.setText(String.valueOf(tariffList.size()));
                    if (displayingType != OrderSelection.EDITING_ALL_ADDRESS) {
                        requirementsCountText.setVisibility(View.VISIBLE);
                    }
                    else {
                        requirementsCountText.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    requirementsCountText.setText(null);
                }
            }
            // The label is set in fast mode whether or not a crew type is selected.
            requirementsLabel.setText(R.string.requirements_views_list_title);
        }
        else {
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCountText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the draft order's creation date, formatted by TimeZoneManager in local time, when the
     * route is visible, no special order is active and the draft is not flagged as new. This path
     * calls methods on the draft without a null check, so getSelection is expected to return one
     * here.
     */
    private void updatePreOrderTime() {
        OrderManager orderManager = OrderManager.getInstance();
        OrderDataManager orderDataManager = OrderDataManager.getInstance();
        if (orderManager.isRouteVisible() && !orderDataManager.isActive()) {
            DraftOrder draftOrder = orderManager.getSelection();
            boolean isNotCreatedOrder = !draftOrder.isNewFlag();
            if (isNotCreatedOrder) {
                Date orderCreatedDate = draftOrder.getCreatedDate();
                String localTime = TimeZoneManager.getInstance().formatLocalTime(orderCreatedDate);
                preOrderTimeText.setText(localTime);
                preOrderTimeText.setVisibility(View.VISIBLE);
            }
            else {
                // For a new draft the text is cleared only when the taxi meter is enabled;
                // otherwise the old text is kept but hidden.
                if (orderManager.isTaxiMeterEnabled()) {
                    preOrderTimeText.setText(null);
                }
                preOrderTimeText.setVisibility(View.INVISIBLE);
            }
        }
        else {
            preOrderTimeText.setText(null);
            preOrderTimeText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the draft's comment in the flight-number line, but only with taxi meter on, route
     * visible and no active special order. A null draft or an empty comment falls through to clear
     * and hide, since TextUtils.isEmpty treats null as empty.
     */
    private void updateFlightNumber() {
        OrderManager orderManager = OrderManager.getInstance();
        OrderDataManager orderDataManager = OrderDataManager.getInstance();
        if (orderManager.isTaxiMeterEnabled() && orderManager.isRouteVisible() && !orderDataManager.isActive()) {
            DraftOrder draftOrder = orderManager.getSelection();
            String displayedValue = null;
            if (draftOrder != null) {
                displayedValue = draftOrder.getComment();
            }
            if (!TextUtils.isEmpty(displayedValue)) {
                flightNumberText.setVisibility(View.VISIBLE);
                flightNumberText.setText(displayedValue);
                return;
            }
        }
        flightNumberText.setText(null);
        flightNumberText.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing until setListener has been called, including the calls made during
     * construction.
     */
    private void setCrewTypesSelectionEnabled(boolean enabled) {
        if (listener != null) {
            listener.setCrewTypesEnabled(enabled);
        }
    }

    /**
     * Enabled only for a valid group with at least one crew type. A null group or a null or empty
     * list gives false.
     */
    private void updateCrewTypesEnabled(CrewTypeGroup crewTypeGroup) {
        boolean isValid = StatusHolder.isValid(crewTypeGroup);
        boolean hasCrewTypes = crewTypeGroup != null && crewTypeGroup.getCrewTypes() != null && crewTypeGroup.getCrewTypes().size() > 0;
        setCrewTypesSelectionEnabled(isValid && hasCrewTypes);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupCommentField() {
        // The touch handler returns false, so the EditText still gets the touch and opens the
        // keyboard after the soft-input mode has been switched to pan.
        commentEdit.setOnTouchListener((v, event) -> onCommentTouch(v, event));
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String result = s.toString();
                // Every edit is pushed into OrderManager straight away. This also fires when
                // updateCommentField calls setText, so the loaded text is passed to setComment as
                // well.
                OrderManager.getInstance().setComment(result);
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * The comment field is shown only in the final-screen mode (unless all addresses are being
     * edited) and in the special-transport request state; the other listed modes hide it with
     * GONE.
     */
    private void updateCommentVisibility() {
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
            case APP_IN_FAST_MODE:
            case APP_IN_UNSPECIFIED_MODE:
                commentEdit.setVisibility(View.GONE);
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType == OrderSelection.EDITING_ALL_ADDRESS) {
                    commentEdit.setVisibility(View.GONE);
                }
                else {
                    updateCommentField();
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                updateSpecialTransportCommentVisibility();
                break;
        }
    }

    /**
     * Selections not listed here leave the field's visibility as it was.
     */
    private void updateSpecialTransportCommentVisibility() {
        switch (displayingType) {
            case NOTHING_SELECTED:
            case SELECTING_WORK_TYPE:
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
            case ADDING_SPECIAL_TRANSPORT:
                commentEdit.setVisibility(View.GONE);
                break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                updateCommentField();
                break;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the field's space when the route cannot be edited. The text
     * is reloaded from getCrewComment, which must be non-null for length(), and the cursor is
     * placed at its end.
     */
    private void updateCommentField() {
        boolean routeEditable = OrderManager.getInstance().isRouteEditable();
        int visibility = routeEditable ? View.VISIBLE : View.INVISIBLE;
        commentEdit.setVisibility(visibility);
        commentEdit.setHint(R.string.finish_order_comment_hint);
        commentEdit.setText(OrderManager.getInstance().getCrewComment());
        commentEdit.setSelection(OrderManager.getInstance().getCrewComment().length());
    }

    /**
     * Returns false so the event is not consumed and normal EditText handling continues.
     */
    private boolean onCommentTouch(View v, MotionEvent event) {
        setAdjustPanInputMode();
        return false;
    }

    private void setAdjustPanInputMode() {
        Context context = this.getContext();
        // Only an AppCompatActivity context gets the soft-input change; any other context type is
        // skipped.
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Special-transport mode applies only when a special order is active and has bundle orders.
     * Otherwise the active flag is forced to false, so every later isActive check in this refresh
     * sees false and the mode is computed from payment settings.
     */
    private void updateAppMode() {
        OrderDataManager orderDataManager = OrderDataManager.getInstance();
        if (orderDataManager.isActive() && orderDataManager.hasBundleOrders()) {
            orderDataManager.setActive(true);
            setSpecialTransportMode();
        }
        else {
            orderDataManager.setActive(false);
            computeAppMode();
        }
    }

    /**
     * With no config the mode is unspecified. If cash payment is allowed: an active order maps the
     * listed selections to the middle screen and pre-order time to the final screen, other
     * selections keep the previous mode, and no active order gives the final screen. If only card
     * payment is allowed the mode is fast. If neither is allowed the previous mode stays.
     */
    private void computeAppMode() {
        ConfigData configData = ConfigManager.getInstance().getCurrent();
        if (configData == null) {
            setCurrentAppMode(AppMode.APP_IN_UNSPECIFIED_MODE);
            return;
        }

        if (OrderManager.getInstance().isCashPaymentAllowed()) {
            if (OrderManager.getInstance().isOrderActive()) {
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PAYMENT_OPTIONS:
                    case EDITING_ALL_ADDRESS:
                    case NOTHING_SELECTED:
                        setCurrentAppMode(AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN);
                        break;
                    case SELECTING_PRE_ORDER_TIME:
                        setCurrentAppMode(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN);
                        break;
                    default:
                        break;
                }
            }
            else {
                setCurrentAppMode(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN);
            }
        }
        else if (OrderManager.getInstance().isCardPaymentAllowed()) {
            setCurrentAppMode(AppMode.APP_IN_FAST_MODE);
        }
    }

    private void setCurrentAppMode(AppMode appMode) {
        currentAppMode = appMode;
    }

    /**
     * Keeps the current selection only when its ordinal is one of the five listed, otherwise
     * resets it to NOTHING_SELECTED. The reset changes only this view's field; the listener is not
     * told.
     */
    private void setSpecialTransportMode() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);
        if (displayingType != null) {
            // Сравнение идёт по порядковым номерам значений OrderSelection
            switch (displayingType.ordinal()) {
                case 1:
                case 6:
                case 7:
                case 8:
                case 9:
                    break;
                default:
                    displayingType = OrderSelection.NOTHING_SELECTED;
                    break;
            }
        }
    }

    /**
     * Caches the buttons' height before any branch hides them. Middle, final and unspecified modes
     * break to the shared tail at the end, while fast and special-transport modes return with
     * their own settings. Editing all addresses in a non-special mode switches to resetTabsState.
     */
    private void updateTabsVisibility() {
        cacheButtonsHeight();
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                if (displayingType != OrderSelection.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(View.GONE);
                    updatePaymentOptionsVisibility();
                    break;
                }
                resetTabsState();
                return;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_UNSPECIFIED_MODE:
                if (displayingType != OrderSelection.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(View.GONE);
                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    break;
                }
                resetTabsState();
                return;
            case APP_IN_FAST_MODE:
                if (displayingType != OrderSelection.EDITING_ALL_ADDRESS) {
                    updatePaymentOptionsVisibility();
                    // Fast mode with an active order: a pending animation flag is cleared and
                    // onPaymentCancelled may fire; without the flag the buttons are shown. No
                    // active order with the flag set notifies confirmation instead; otherwise the
                    // buttons are hidden.
                    if (OrderManager.getInstance().isOrderActive()) {
                        if (useAnimation) {
                            useAnimation = false;
                            notifyOrderParamsChanged();
                        }
                        else {
                            showAdditionalButtons();
                        }
                    }
                    else if (useAnimation) {
                        notifyOrderOptionsChanged();
                    }
                    else {
                        additionalButtons.setVisibility(View.GONE);
                    }

                    if (isRequirementsAvailable()) {
                        requirementsGroup.setVisibility(View.VISIBLE);
                        tabsVerticalSeparator.setVisibility(View.VISIBLE);
                    }
                    else {
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        tabsVerticalSeparator.setVisibility(View.GONE);
                    }
                    requirementsCountText.setVisibility(View.VISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    addAddressButton.setVisibility(View.GONE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);
                    // The vertical separator is set several times in this branch; the check below
                    // decides the final value, visible only when both tabs are available.
                    tabsVerticalSeparator.setVisibility(View.VISIBLE);
                    footerButtonSeparator.setVisibility(View.VISIBLE);
                    if (isPaymentOptionsAvailable() && isRequirementsAvailable()) {
                        tabsVerticalSeparator.setVisibility(View.VISIBLE);
                    }
                    else {
                        tabsVerticalSeparator.setVisibility(View.GONE);
                    }
                    return;
                }
                resetTabsState();
                return;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                preOrderTimeText.setVisibility(View.GONE);
                tabsVerticalSeparator.setVisibility(View.GONE);

                // Сравнение идёт по порядковым номерам значений OrderSelection
                switch (displayingType.ordinal()) {
                    case 0:
                    case 1:
                        if (useAnimation) {
                            useAnimation = false;
                            notifyOrderOptionsChanged();
                        }
                        else {
                            additionalButtons.setVisibility(View.GONE);
                        }
                        paymentOptionsGroup.setVisibility(View.GONE);
                        paymentTypeSubtitle.setVisibility(View.GONE);
                        requirementsGroup.setVisibility(View.GONE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.VISIBLE);
                        break;
                    case 8:
                    case 9:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        additionalButtons.setVisibility(View.INVISIBLE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        additionalButtons.setVisibility(View.VISIBLE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.INVISIBLE);
                        break;
                    case 7:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.VISIBLE);
                        additionalButtons.setVisibility(View.VISIBLE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }

                // For the first ordinal group the flag was already cleared above, so this second
                // check fires only for the other ordinals.
                if (useAnimation) {
                    useAnimation = false;
                    notifyOrderOptionsChanged();
                }
                return;
            default:
                return;
        }

        // Shared tail for the middle, final and unspecified modes: requirements hidden, pre-order
        // time and all separators shown.
        requirementsGroup.setVisibility(View.INVISIBLE);
        requirementsCountText.setVisibility(View.INVISIBLE);
        addTechButton.setVisibility(View.GONE);
        addAddressButton.setVisibility(View.GONE);
        preOrderTimeText.setVisibility(View.VISIBLE);
        tabsLargeSeparator.setVisibility(View.VISIBLE);
        tabsVerticalSeparator.setVisibility(View.VISIBLE);
        footerButtonSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * Layout used while all addresses are being edited: the extra buttons are shown with only "add
     * address", and every tab element is hidden with its text cleared so stale values do not flash
     * when the tabs return. The footer separator is the only separator left visible.
     */
    private void resetTabsState() {
        additionalButtons.setVisibility(View.VISIBLE);
        addTechButton.setVisibility(View.GONE);
        addAddressButton.setVisibility(View.VISIBLE);
        requirementsCountText.setVisibility(View.INVISIBLE);
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(View.INVISIBLE);
        requirementsIcon.setVisibility(View.INVISIBLE);
        requirementsIconBackground.setVisibility(View.INVISIBLE);
        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(View.INVISIBLE);
        flightNumberText.setText(null);
        flightNumberText.setVisibility(View.INVISIBLE);
        requirementsGroup.setVisibility(View.INVISIBLE);
        paymentOptionsIcon.setVisibility(View.INVISIBLE);
        paymentOptionsIconBackground.setVisibility(View.INVISIBLE);
        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(View.INVISIBLE);
        paymentTypeSubtitle.setText(null);
        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
        paymentOptionsGroup.setVisibility(View.INVISIBLE);
        tabsLargeSeparator.setVisibility(View.INVISIBLE);
        tabsVerticalSeparator.setVisibility(View.INVISIBLE);
        footerButtonSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes any lowered alpha, hidden visibility or fixed height on the buttons container. The
     * height goes back to WRAP_CONTENT and a new layout pass is requested.
     */
    private void showAdditionalButtons() {
        if (additionalButtons.getAlpha() < 1) {
            additionalButtons.setAlpha(1);
        }
        if (additionalButtons.getVisibility() != View.VISIBLE) {
            additionalButtons.setVisibility(View.VISIBLE);
        }
        ViewGroup.LayoutParams params = additionalButtons.getLayoutParams();
        params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        additionalButtons.setLayoutParams(params);
        additionalButtons.requestLayout();
    }

    /**
     * The payment group and its subtitle are shown or hidden together, following
     * isPaymentOptionsAvailable.
     */
    private void updatePaymentOptionsVisibility() {
        if (isPaymentOptionsAvailable()) {
            paymentOptionsGroup.setVisibility(View.VISIBLE);
            paymentTypeSubtitle.setVisibility(View.VISIBLE);
        }
        else {
            paymentOptionsGroup.setVisibility(View.INVISIBLE);
            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Skipped while a special order is active, and also when there is no departure address and
     * preliminary cost is disabled. Otherwise a request runs on the IO scheduler, its result is
     * handled on the main thread by onPreliminaryInfo, and a new disposable is added each time.
     */
    private void updatePreliminaryInfo() {
        if (OrderDataManager.getInstance().isActive()) {
            return;
        }
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.getDepartureAddress() == null && !orderManager.isPreliminaryCostEnabled()) {
            return;
        }
        Disposable preliminaryInfoDisposable = orderManager.requestPreliminaryInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(MenuTabsAndButtonView::logUiError)
                .subscribe(this::onPreliminaryInfo, MenuTabsAndButtonView::logUiError);
        disposables.add(preliminaryInfoDisposable);
    }

    /**
     * Order matters: the async preliminary request is started first; the app mode is computed
     * before refreshAll because visibility and guideline read it; the footer click handler (which
     * also rewrites the footer state) and the tab colours come last. Nothing happens while the
     * view is detached.
     */
    @Override
    public void refreshViews() {
        if (!isAttached()) {
            return;
        }

        updatePreliminaryInfo();
        updateAppMode();
        refreshAll();
        updateCommentVisibility();
        updateFooterClickListener();
        updateTabsColors();
    }

    /**
     * When progress starts, the footer's click handler and state are recomputed through
     * updateFooterClickListener, which also reruns updateFooterState.
     */
    public void setFooterInProgress(boolean inProgress) {
        footerButton.setInProgress(inProgress);
        if (inProgress) {
            updateFooterClickListener();
        }
    }

    /**
     * The open tab gets the tabs_transparent_layer background and the other tab gets transparent
     * white. The two text colours swap between accent and secondary accent. Alpha switches each
     * tab between its plain icon and its tinted copy: the open tab shows the plain icon, the other
     * shows the tinted copy, and with no tab open both show plain icons.
     */
    private void updateTabsColors() {
        int currentModeTabAlphaValue = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int menuMainColor = ContextCompat.getColor(getContext(), R.color.accent);
        int nonSelectedTabContentColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        // Полностью прозрачный белый
        int transparentWhite = 0x00FFFFFF;
        switch (displayingType) {
            case SELECTING_PAYMENT_OPTIONS:
                ColorAnimationUtils.setBackgroundColorIfChanged(paymentOptionsTab, currentModeTabAlphaValue, transparentWhite);
                ColorAnimationUtils.setBackgroundColorIfChanged(requirementsTab, transparentWhite, currentModeTabAlphaValue);
                ColorAnimationUtils.setTextColorIfChanged(paymentTypeText, nonSelectedTabContentColor, menuMainColor);
                ColorAnimationUtils.setTextColorIfChanged(paymentTypeSubtitle, menuMainColor, nonSelectedTabContentColor);
                ColorAnimationUtils.setTextColorIfChanged(requirementsLabel, menuMainColor, nonSelectedTabContentColor);
                ColorAnimationUtils.setBackgroundColorIfChanged(requirementsCountText, menuMainColor, nonSelectedTabContentColor);
                ColorAnimationUtils.setAlphaIfChanged(paymentOptionsIcon, 1f);
                ColorAnimationUtils.setAlphaIfChanged(paymentOptionsIconBackground, 0f);
                ColorAnimationUtils.setAlphaIfChanged(requirementsIcon, 0f);
                ColorAnimationUtils.setAlphaIfChanged(requirementsIconBackground, 1f);
                break;
            case SELECTING_REQUIREMENTS:
                ColorAnimationUtils.setBackgroundColorIfChanged(requirementsTab, currentModeTabAlphaValue, transparentWhite);
                ColorAnimationUtils.setBackgroundColorIfChanged(paymentOptionsTab, transparentWhite, currentModeTabAlphaValue);
                ColorAnimationUtils.setTextColorIfChanged(paymentTypeText, menuMainColor, nonSelectedTabContentColor);
                ColorAnimationUtils.setTextColorIfChanged(paymentTypeSubtitle, menuMainColor, nonSelectedTabContentColor);
                ColorAnimationUtils.setTextColorIfChanged(requirementsLabel, nonSelectedTabContentColor, menuMainColor);
                ColorAnimationUtils.setBackgroundColorIfChanged(requirementsCountText, nonSelectedTabContentColor, menuMainColor);
                ColorAnimationUtils.setAlphaIfChanged(requirementsIcon, 1f);
                ColorAnimationUtils.setAlphaIfChanged(requirementsIconBackground, 0f);
                ColorAnimationUtils.setAlphaIfChanged(paymentOptionsIcon, 0f);
                ColorAnimationUtils.setAlphaIfChanged(paymentOptionsIconBackground, 1f);
                break;
            default:
                ColorAnimationUtils.setBackgroundColorIfChanged(requirementsTab, currentModeTabAlphaValue, transparentWhite);
                ColorAnimationUtils.setBackgroundColorIfChanged(paymentOptionsTab, currentModeTabAlphaValue, transparentWhite);
                ColorAnimationUtils.setTextColorIfChanged(paymentTypeText, menuMainColor, nonSelectedTabContentColor);
                ColorAnimationUtils.setTextColorIfChanged(paymentTypeSubtitle, menuMainColor, nonSelectedTabContentColor);
                ColorAnimationUtils.setTextColorIfChanged(requirementsLabel, menuMainColor, nonSelectedTabContentColor);
                ColorAnimationUtils.setBackgroundColorIfChanged(requirementsCountText, nonSelectedTabContentColor, menuMainColor);
                ColorAnimationUtils.setAlphaIfChanged(paymentOptionsIcon, 1f);
                ColorAnimationUtils.setAlphaIfChanged(paymentOptionsIconBackground, 0f);
                ColorAnimationUtils.setAlphaIfChanged(requirementsIcon, 1f);
                ColorAnimationUtils.setAlphaIfChanged(requirementsIconBackground, 0f);
        }
    }

    /**
     * Logs a line such as "APP_IN_FAST_MODE -> NOTHING_SELECTED", refreshes the footer state, then
     * installs the click handler that matches the mode and open panel. Handlers are replaced on
     * each refresh, so one set to null here returns on a later refresh once conditions allow.
     */
    private void updateFooterClickListener() {
        OrderManager orderManager = OrderManager.getInstance();
        OrderDataManager orderDataManager = OrderDataManager.getInstance();
        String modeTransition = currentAppMode.name() + " -> " + displayingType.name();
        AppLogger.getInstance().logMessage(MenuTabsAndButtonView.class, modeTransition);
        updateFooterState();
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                        footerButton.setClickListener(this::onCrewGroupSelectClick);
                        break;
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                        // The lambda captures the OrderManager instance read at the top of this
                        // method.
                        footerButton.setClickListener(view -> onPaymentRequirementsClick(orderManager, view));
                        break;
                    case ADDING_COMMENT:
                        footerButton.setClickListener(this::onCommentDoneClick);
                        break;
                    case ADDING_PHONE:
                        footerButton.setClickListener(this::onPhoneDoneClick);
                        break;
                    case EDITING_ALL_ADDRESS:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        footerButton.setClickListener(this::onAddressesDoneClick);
                        break;
                    default:
                        footerButton.setClickListener(view -> onRequirementsClick(orderManager, view));
                        break;
                }
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                // "Another crew can still be ordered": fewer crews than the maximum, and either
                // crew-order mode is on or the count is not exactly 1. Example: max 3, count 1,
                // crew-order mode off gives false, so the footer leads to my orders; with count 0
                // it gives true.
                if (orderManager.getCrewCount() < orderManager.getMaxCrewCount()
                        && (orderManager.isCrewOrderMode() || orderManager.getCrewCount() != 1)) {
                    if (displayingType == OrderSelection.SELECTING_CREW_TYPE) {
                        footerButton.setClickListener(this::onCrewGroupSelectClick);
                        break;
                    }
                    if (displayingType != OrderSelection.SELECTING_PAYMENT_OPTIONS
                            && displayingType != OrderSelection.SELECTING_REQUIREMENTS) {
                        if (displayingType == OrderSelection.ADDING_COMMENT) {
                            footerButton.setClickListener(this::onCommentDoneClick);
                            break;
                        }
                        if (displayingType == OrderSelection.ADDING_PHONE) {
                            footerButton.setClickListener(this::onPhoneDoneClick);
                            break;
                        }
                        if (displayingType == OrderSelection.EDITING_ALL_ADDRESS) {
                            footerButton.setClickListener(this::onAddressesDoneClick);
                            break;
                        }
                        // With nothing selected the create-order handler is installed even when
                        // the location is invalid; other remaining selections need a valid
                        // location.
                        if (displayingType != OrderSelection.NOTHING_SELECTED
                                && !MapProvider.getInstance().isOrderLocationValid()) {
                            footerButton.setClickListener(null);
                            break;
                        }
                    }
                    else if (!MapProvider.getInstance().isOrderLocationValid()) {
                        footerButton.setClickListener(null);
                        break;
                    }
                    footerButton.setClickListener(getCreateOrderClickListener());
                }
                else {
                    footerButton.setClickListener(this::onMyOrdersClick);
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // Сравнение идёт по порядковым номерам значений OrderSelection
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setClickListener(this::onCrewGroupSelectClick);
                        break;
                    case 0:
                    case 9:
                        footerButton.setClickListener(view -> onRequestSpecialTransport(orderDataManager, view));
                        break;
                    case 6:
                        footerButton.setClickListener(view -> onSpecialTransportSelect(orderDataManager, view));
                        break;
                    case 7:
                        footerButton.setClickListener(view -> onSpecialTransportRequest(orderDataManager, view));
                        break;
                    case 8:
                        footerButton.setClickListener(view -> onSpecialTransportAvailable(orderDataManager, view));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Missing authentication wins over everything and shows the auth-needed text in error state;
     * this branch does not change enabled. An invalid order location comes next and also disables
     * the button. Only after both checks is the per-mode text applied, with error and progress
     * cleared.
     */
    void updateFooterState() {
        if (!AuthManager.getInstance().hasAuthToken()) {
            footerButton.setErrorState(true);
            int errorText = R.string.fragment_menu_select_addresses_estimating_cost_auth_needed;
            footerButton.setTextResourceWithMode(null, errorText, FooterButtonView.TextMode.DOUBLE_LINE);
            return;
        }
        else if (!MapProvider.getInstance().isOrderLocationValid()) {
            footerButton.setErrorState(true);
            footerButton.setEnabled(false);
            int errorText = R.string.not_in_radius_of_taxi;
            footerButton.setTextResourceWithMode(null, errorText, FooterButtonView.TextMode.DOUBLE_LINE);
            return;
        }

        Context context = getContext();
        switch (currentAppMode) {
            case APP_IN_UNSPECIFIED_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setText(R.string.activity_main_find_crew);
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);

                OrderManager orderManager = OrderManager.getInstance();
                // The negation of the condition used in updateFooterClickListener, so the "to my
                // orders" text and the my-orders handler appear together; the two conditions must
                // be kept in step.
                boolean shouldOfferToMyOrders = !(orderManager.getCrewCount() < orderManager.getMaxCrewCount()
                        && (orderManager.isCrewOrderMode() || orderManager.getCrewCount() != 1));
                if (shouldOfferToMyOrders) {
                    // Заказ оформлен, предлагаем перейти в мои заказы
                    footerButton.setText(R.string.main_activity_to_my_orders_btn);
                    break;
                }

                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                    case NOTHING_SELECTED:
                        // Final and fast modes get create-order wording from FooterButtonTexts,
                        // while the middle screen below gets next-step wording.
                        FooterButtonTexts.updateCreateButtonText(footerButton, displayingType, context);
                        break;
                    case ADDING_COMMENT:
                    case ADDING_PHONE:
                    case EDITING_ALL_ADDRESS:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    default:
                        break;
                }
                break;
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                    case NOTHING_SELECTED:
                        FooterButtonTexts.updateNextButtonText(footerButton, displayingType, context);
                        break;
                    case ADDING_COMMENT:
                    case ADDING_PHONE:
                    case EDITING_ALL_ADDRESS:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    default:
                        break;
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);

                // Сравнение идёт по порядковым номерам значений OrderSelection
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;
                    case 0:
                    case 6:
                        footerButton.setText(R.string.button_next);
                        break;
                    case 9:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 7:
                        footerButton.setText(R.string.special_transport_create_order);
                        break;
                    case 8:
                        footerButton.setText(R.string.special_transport_create_order_add_tech);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The enabled or grey tint is applied only for cash and cashless codes, since card and Google
     * Pay icons keep their own colours. The click listener is rebuilt, which also refreshes the
     * toggle target; null makes the tab ignore taps.
     */
    private void setPaymentOptionsTabEnabled(boolean paymentOptionsTabEnabled) {
        int color = getTabTint(paymentOptionsTabEnabled);
        String paymentTypeCode = SessionManager.getInstance().getState().getPaymentType();
        switch (paymentTypeCode) {
            case "cash":
                // no break;
            case "cashless":
                // no break;
            case "cashless_n_cash":
                DrawableUtils.setTint(paymentOptionsIcon, color);
                break;
            default:
                break;
        }
        View.OnClickListener listener = paymentOptionsTabEnabled ? createPaymentTabListener() : null;
        paymentOptionsTab.setOnClickListener(listener);
    }

    /**
     * Tints the requirements icon and rebuilds or removes its toggle listener the same way as the
     * payment tab.
     */
    private void setRequirementsTabEnabled(boolean requirementsTabEnabled) {
        int color = getTabTint(requirementsTabEnabled);
        DrawableUtils.setTint(requirementsIcon, color);
        View.OnClickListener listener = requirementsTabEnabled ? createRequirementsTabListener() : null;
        requirementsTab.setOnClickListener(listener);
    }

    /**
     * A disposed CompositeDisposable cannot be reused, so this view stops reacting to streams for
     * good after this call.
     */
    public void clearSubscriptions() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Without an auth token, the auth screen opens instead. With an active special order, the
     * local selection is set whether or not a listener exists. The order data is marked cleared
     * before the pre-order callback, and the listener is then moved to the same panel.
     */
    private void onSpecialTransportAvailable(OrderDataManager orderDataManager, View v) {
        if (!AuthManager.getInstance().hasAuthToken()) {
            AuthActivity.start(getContext());
            return;
        }

        if (orderDataManager.isActive()) {
            setDisplayingType(OrderSelection.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            if (listener != null) {
                orderDataManager.setCleared(true);
                listener.onPreOrderRequested();
                listener.setDisplayingType(OrderSelection.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            }
        }
    }

    /**
     * Also requires the listener to report that menu crews are selectable.
     */
    private void onSpecialTransportSelect(OrderDataManager orderDataManager, View view) {
        if (!AuthManager.getInstance().hasAuthToken()) {
            AuthActivity.start(getContext());
            return;
        }

        if (listener != null && listener.isMenuCrewSelectable() && orderDataManager.isActive()) {
            setDisplayingType(OrderSelection.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            if (listener != null) {
                listener.setDisplayingType(OrderSelection.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            }
        }
    }

    private void onRequestSpecialTransport(OrderDataManager orderDataManager, View view) {
        if (!AuthManager.getInstance().hasAuthToken()) {
            AuthActivity.start(getContext());
            return;
        }

        if (orderDataManager.isActive()) {
            setDisplayingType(OrderSelection.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            if (listener != null) {
                listener.setDisplayingType(OrderSelection.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            }
        }
    }

    /**
     * Shows progress on the footer before asking the listener to send the special-transport
     * request.
     */
    private void onSpecialTransportRequest(OrderDataManager orderDataManager, View view) {
        if (!AuthManager.getInstance().hasAuthToken()) {
            AuthActivity.start(getContext());
            return;
        }

        if (orderDataManager.isActive()) {
            footerButton.setInProgress(true);
            if (listener != null) {
                listener.onSpecialTransportRequested();
            }
        }
    }

    /**
     * An invalid location removes the footer's click handler, so further taps do nothing until a
     * refresh reinstalls it. An empty required entrance asks for an address suggestion first.
     * Otherwise the listener is moved to payment options, or to requirements when the session is
     * blocked; this view's own displayingType is not changed here.
     */
    private void onRequirementsClick(OrderManager orderManager, View view) {
        if (!AuthManager.getInstance().hasAuthToken()) {
            AuthActivity.start(getContext());
            return;
        }
        else if (!MapProvider.getInstance().isOrderLocationValid()) {
            footerButton.setClickListener(null);
            return;
        }

        if (orderManager.isEntranceRequired() && orderManager.isDepartureEntranceEmpty()) {
            listener.onSuggestedAddressPicked();
        }
        else if (listener != null) {
            OrderSelection orderSelection;
            boolean selectPaymentType = SessionManager.getInstance().isNotBlocked();
            if (selectPaymentType) {
                orderSelection = OrderSelection.SELECTING_PAYMENT_OPTIONS;
            }
            else {
                orderSelection = OrderSelection.SELECTING_REQUIREMENTS;
            }
            listener.setDisplayingType(orderSelection);
        }
    }

    /**
     * Same auth, location and entrance checks as onRequirementsClick, but a passing check requests
     * order creation instead of switching panels.
     */
    private void onPaymentRequirementsClick(OrderManager orderManager, View view) {
        if (!AuthManager.getInstance().hasAuthToken()) {
            AuthActivity.start(getContext());
            return;
        }
        else if (!MapProvider.getInstance().isOrderLocationValid()) {
            footerButton.setClickListener(null);
            return;
        }

        if (orderManager.isEntranceRequired() && orderManager.isDepartureEntranceEmpty()) {
            listener.onSuggestedAddressPicked();
        }
        else if (listener != null) {
            listener.onCreateOrderRequested();
        }
    }

    private View.OnClickListener getCreateOrderClickListener() {
        return this::onCreateOrderClick;
    }

    /**
     * Posting the Done action to the comment field runs it after the current click has been
     * handled, so the comment editor is closed as the order is requested.
     */
    private void onCreateOrderClick(View view) {
        if (!AuthManager.getInstance().hasAuthToken()) {
            AuthActivity.start(getContext());
            return;
        }
        commentEdit.post(this::hideKeyboardOnSubmit);
        if (listener != null) {
            listener.onCreateOrderRequested();
        }
    }

    /**
     * Also posts the Done action to the comment field before asking the listener to open the
     * user's orders.
     */
    private void onMyOrdersClick(View view) {
        if (!AuthManager.getInstance().hasAuthToken()) {
            AuthActivity.start(getContext());
            return;
        }
        commentEdit.post(this::submitComment);
        if (listener != null) {
            listener.onMyOrdersRequested();
        }
    }

    private void onCrewGroupSelectClick(View view) {
        if (listener != null) {
            listener.onCrewGroupSelected();
        }
    }

    private void onCommentDoneClick(View view) {
        if (listener != null) {
            listener.onCommentSelected();
        }
    }

    private void onPhoneDoneClick(View view) {
        if (listener != null) {
            listener.onPhoneRequested();
        }
    }

    /**
     * The analytics event is logged only when a listener was present to receive the tap.
     */
    private void onAddressesDoneClick(View view) {
        if (listener != null) {
            listener.onFooterNextClicked();
            AnalyticsManager.getInstance().logAddressesEditConfirmed();
        }
    }

    /**
     * Closes any open panel locally, notifies the listener, redraws at once, then logs the
     * analytics event; nothing happens without a listener.
     */
    private void onAddAddressClick(View view) {
        if (listener != null) {
            setDisplayingType(OrderSelection.NOTHING_SELECTED);
            listener.onAddAddressClicked();
            refreshViews();
            AnalyticsManager.getInstance().logAddAddressClicked();
        }
    }

    /**
     * Switches both this view and the listener to adding special transport, only while a special
     * order is active.
     */
    private void onAddTechClick(View view) {
        if (OrderDataManager.getInstance().isActive() && listener != null) {
            setDisplayingType(OrderSelection.ADDING_SPECIAL_TRANSPORT);
            listener.setDisplayingType(OrderSelection.ADDING_SPECIAL_TRANSPORT);
            refreshViews();
        }
    }

    /**
     * Clears the cached crew selections before redrawing. refreshAll runs even while detached, and
     * refreshViews then runs it again when attached.
     */
    private void refreshOnRequirements(ClientInfo clientInfo) throws Exception {
        SelectionManager.getInstance().clearStore();
        refreshAll();
        refreshViews();
    }

    private void disableCrewTypes(ClientInfo clientInfo) throws Exception {
        setCrewTypesSelectionEnabled(false);
    }

    /**
     * Without a listener the tap is ignored, so local and listener selections cannot drift apart
     * through tab taps.
     */
    private void onTabSelected(OrderSelection orderSelection, View v) {
        if (listener != null) {
            setDisplayingType(orderSelection);
            listener.setDisplayingType(orderSelection);
            refreshViews();
        }
    }

    /**
     * Sends onPaymentCancelled when the order is active or commission is enabled.
     */
    private void notifyOrderParamsChanged() {
        OrderManager orderManager = OrderManager.getInstance();
        if (listener != null && (orderManager.isOrderActive() || orderManager.isCommissionEnabled())) {
            listener.onPaymentCancelled();
        }
    }

    /**
     * Sends onPaymentConfirmed only when card payment is allowed.
     */
    private void notifyOrderOptionsChanged() {
        OrderManager orderManager = OrderManager.getInstance();
        if (listener != null && orderManager.isCardPaymentAllowed()) {
            listener.onPaymentConfirmed();
        }
    }

    /**
     * Simulates the keyboard's Done action on the comment field so its editor-action handling
     * runs.
     */
    private void submitComment() {
        commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void hideKeyboardOnSubmit() {
        commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * These stream handlers ignore their payload and redraw from the singletons' current state.
     */
    private void refreshOnCrewTypes(CrewTypeGroup crewTypeGroup) throws Exception {
        refreshViews();
    }

    private void refreshOnConfig(ConfigData configData) throws Exception {
        refreshViews();
    }

    private void refreshOnLoading(Boolean isLoading) throws Exception {
        refreshViews();
    }

    private void refreshOnEnabled(Boolean enabled) throws Exception {
        refreshViews();
    }

    private void refreshOnTariffs(TariffGroup tariffGroup) throws Exception {
        refreshViews();
    }

    /**
     * Ignores null results and results that arrive after detaching. The footer text is refreshed
     * every time, but onOrderStarted fires only when the info differs by equals, or the selected
     * crew type is a different instance, from the last one reported. Example: the same info with
     * the same crew type a second time refreshes only the footer.
     */
    private void onPreliminaryInfo(OrderPreliminaryInfo orderPreliminaryInfo) throws Exception {
        if (orderPreliminaryInfo != null && isAttached()) {
            updateFooterState();
            CrewType crewType = SelectionManager.getInstance().getSelected();
            if (listener != null && (!orderPreliminaryInfo.equals(shownPreliminaryInfo) || crewType != shownCrewType)) {
                shownPreliminaryInfo = orderPreliminaryInfo;
                shownCrewType = crewType;
                listener.onOrderStarted();
            }
        }
    }

    /**
     * Only clears focus from the window and the comment field; it does not call the input method
     * manager.
     */
    public void hideKeyboard() {
        if (this.getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) this.getContext()).getWindow().getDecorView().clearFocus();
        }
        commentEdit.clearFocus();
    }

    /**
     * Before the first layout pass the height is 0, so the caching is retried on each refresh
     * until a real height is read.
     */
    private void cacheButtonsHeight() {
        if (buttonsViewHeight == 0) {
            buttonsViewHeight = additionalButtons.getHeight();
        }
    }

    /**
     * A null view or negative margin is ignored. The layout params must be MarginLayoutParams,
     * otherwise the cast throws.
     */
    private void setTopMargin(View view, int topMargin) {
        if (view == null || topMargin < 0) {
            return;
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = topMargin;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    public View getAdditionalGroup() {
        return additionalButtons;
    }

    /**
     * Reports 0 while a special order is active, whatever height was cached.
     */
    public int getButtonsViewHeight() {
        return OrderDataManager.getInstance().isActive() ? 0 : buttonsViewHeight;
    }

    /**
     * Only stores the value; callers must call refreshViews or collapse for the UI to follow.
     */
    public void setDisplayingType(OrderSelection displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * Closes any open panel and redraws immediately.
     */
    public void collapse() {
        setDisplayingType(OrderSelection.NOTHING_SELECTED);
        refreshViews();
    }

    public void setFooterButtonState(boolean newState) {
        footerButton.setEnabled(newState);
    }

    /**
     * Until this is set, every callback path here is skipped or does nothing.
     */
    public void setListener(MenuTabsListener listener) {
        this.listener = listener;
    }

    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /**
     * Callbacks through which the menu hands navigation and order actions to its host.
     * setDisplayingType mirrors selection changes made here, and setCrewTypesEnabled and
     * setPagerState pass on enablement decided during refresh.
     */
    public interface MenuTabsListener {
        void onMyOrdersRequested();

        void onCrewGroupSelected();

        void onPaymentCancelled();

        void onPaymentConfirmed();

        boolean isMenuCrewSelectable();

        void onAddAddressClicked();

        void onCommentSelected();

        void onPhoneRequested();

        void onPreOrderRequested();

        void setDisplayingType(OrderSelection orderSelection);

        void setCrewTypesEnabled(boolean enabled);

        void onOrderStarted();

        void onFooterNextClicked();

        void setPagerState(boolean pagerSwipeEnabled);

        void onSuggestedAddressPicked();

        void onCreateOrderRequested();

        void onSpecialTransportRequested();
    }

    /**
     * Static helpers that write the footer text from the current OrderManager and SelectionManager
     * state. Several paths return without setting text, and the footer then keeps its previous
     * text.
     */
    private static class FooterButtonTexts {

        /**
         * When no piece of the order is missing, the cost estimate is shown instead. Otherwise the
         * missing-fields message is joined with a suffix chosen in this priority: route and
         * pre-order both incomplete, route only, pre-order only, then the order check.
         */
        private static void showAddressesHint(FooterButtonView footerButtonView, Context context) {
            boolean hasIncompleteRoute = hasIncompleteRoute();
            boolean hasIncompletePreOrder = isPreOrderAwaitingConfirm();
            boolean hasIncompleteOrder = isOrderReadyForSpecial();
            String fillSelectedFieldsMsg = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);
            if (!hasIncompleteRoute && !hasIncompletePreOrder && !hasIncompleteOrder) {
                showCostEstimate(footerButtonView, context);
                return;
            }

            String needFields;
            if (hasIncompleteRoute && hasIncompletePreOrder) {
                needFields = String.format("%1$s%2$s", fillSelectedFieldsMsg, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival));
            }
            else if (hasIncompleteRoute) {
                needFields = String.format("%1$s%2$s", fillSelectedFieldsMsg, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure));
            }
            else if (hasIncompletePreOrder) {
                needFields = String.format("%1$s%2$s", fillSelectedFieldsMsg, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival));
            }
            else if (hasIncompleteOrder) {
                needFields = String.format("%1$s%2$s", fillSelectedFieldsMsg, context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops));
            }
            else {
                return;
            }
            footerButtonView.setErrorState(false);
            footerButtonView.setTextWithMode(null, needFields, FooterButtonView.TextMode.DOUBLE_LINE);
        }

        @SuppressLint("StringFormatInvalid")
        private static void showMinimalCost(FooterButtonView footerButtonView, Context context, double v) {
            SessionManager sessionManager = SessionManager.getInstance();
            String formattedCost = String.format(context.getString(R.string.available_crew_minimal_cost_format_from), sessionManager.formatPrice(Math.max(v, 0.0)));
            footerButtonView.setTextResourceWithMode(formattedCost, R.string.create_order_btn_text, FooterButtonView.TextMode.DOUBLE_WORD);
        }

        /**
         * Can only be true when preliminary cost is enabled. The departure must then be null,
         * empty, or invalid while unrecognised departures are not allowed. The null case
         * short-circuits before isEmpty is called.
         */
        private static boolean hasIncompleteRoute() {
            OrderManager orderManager = OrderManager.getInstance();
            boolean orderBlocked = orderManager.isPreliminaryCostEnabled();
            boolean tariffRequired = orderManager.isUnrecognizedDepartureAllowed();
            AddressBeforeCreating departureAddress = orderManager.getDepartureAddress();
            return orderBlocked && departureAddress == null
                    || orderBlocked && departureAddress.isEmpty()
                    || orderBlocked && !departureAddress.isValid() && !tariffRequired;
        }

        /**
         * Shows a "from" price when the selected crew type has a positive minimum cost, otherwise
         * plain create text. Example: minimum cost -10 clamps to 0 and gives plain text.
         */
        private static void showCostOrCreate(FooterButtonView footerButtonView, Context context) {
            CrewType crewType = SelectionManager.getInstance().getSelected();
            if (crewType != null) {
                double crewMinCost = Math.max(crewType.getMinCost(), 0.0);
                if (crewMinCost > 0) {
                    showMinimalCost(footerButtonView, context, crewMinCost);
                    return;
                }
            }
            footerButtonView.setText(R.string.create_order_btn_text);
        }

        /**
         * True when commission is enabled, a route is required, and the last stop of the current
         * selection is missing or has an empty address. getSelection must return a draft here.
         */
        private static boolean isPreOrderAwaitingConfirm() {
            OrderManager orderManager = OrderManager.getInstance();
            AddressBeforeCreating arrivalAddress = orderManager.getSelection().getLastStop();
            boolean pointRequired = orderManager.isRouteRequired();
            return orderManager.isCommissionEnabled() && pointRequired
                    && (arrivalAddress == null || arrivalAddress.isAddressEmpty());
        }

        /**
         * Falls back to a zero "from" price when there is no selected crew type, no preliminary
         * info, or preliminary cost is on with cached crews while commission is off. Only a
         * DefaultCrewType takes its final-estimate flag from OrderManager.
         */
        private static void showCostEstimate(FooterButtonView footerButtonView, Context context) {
            CrewType crewType = SelectionManager.getInstance().getSelected();
            if (crewType == null) {
                showMinimalCost(footerButtonView, context, 0.0);
                return;
            }

            if (crewType instanceof DefaultCrewType) {
                crewType.setEstimateIsFinal(OrderManager.getInstance().isEstimateFinal());
            }

            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (preliminaryInfo == null) {
                showMinimalCost(footerButtonView, context, 0.0);
                return;
            }

            if (!OrderManager.getInstance().isCommissionEnabled()
                    && OrderManager.getInstance().isPreliminaryCostEnabled()
                    && SelectionManager.getInstance().hasCachedItems()) {
                showMinimalCost(footerButtonView, context, 0.0);
                return;
            }

            double cost = Math.max(preliminaryInfo.getCostForCrewType(crewType).getCost(), 0.0);
            // A "~" prefix marks a non-final estimate above zero. Example: cost 350 with estimate
            // not final gives "~" plus formatPrice(350); cost 0 gives no prefix.
            String approximate = crewType.isEstimateIsFinal() || !(cost > 0.0) ? "" : "~";
            String formattedCost = SessionManager.getInstance().formatPrice(cost);
            String orderText = String.format("%1$s%2$s", approximate, formattedCost);
            footerButtonView.setTextResourceWithMode(orderText, R.string.create_order_btn_text, FooterButtonView.TextMode.DOUBLE_WORD);
        }

        private static boolean isOrderReadyForSpecial() {
            OrderManager orderManager = OrderManager.getInstance();
            // True only when preliminary cost is enabled and the order is both cancellable and
            // editable.
            return orderManager.isPreliminaryCostEnabled() && orderManager.isOrderCancellable() && orderManager.isOrderEditable();
        }

        /**
         * Chooses next-step wording for the middle screen by ordinal. The first ordinal shows
         * "next" or the address hint, three ordinals share the cost and create logic, and other
         * ordinals leave the text unchanged.
         */
        private static void updateNextButtonText(FooterButtonView footerButtonView, OrderSelection displayingType, Context context) {
            OrderManager orderManager = OrderManager.getInstance();
            boolean orderBlocked = orderManager.isPreliminaryCostEnabled();
            boolean tariffRequired = orderManager.isUnrecognizedDepartureAllowed();
            boolean hasCrewTypesToShow = SelectionManager.getInstance().hasCachedItems();
            boolean pointRequired = orderManager.isRouteRequired();
            boolean preOrderAwaiting = orderManager.isCommissionEnabled();
            AddressBeforeCreating departureAddress = orderManager.getDepartureAddress();
            AddressBeforeCreating arrivalAddress = orderManager.getArrivalAddress();
            // Сравнение идёт по порядковым номерам значений OrderSelection
            switch (displayingType.ordinal()) {
                case 0:
                    // With preliminary cost on, a valid departure and arrival with no preliminary
                    // request pending skips to plain "next"; otherwise the nested checks choose
                    // between "next" and the address hint.
                    if (orderBlocked && !(departureAddress != null && departureAddress.isValid()
                            && arrivalAddress != null && arrivalAddress.isValid() && !orderManager.isPreliminaryRequested())) {
                        if (departureAddress != null && !departureAddress.isEmpty()) {
                            if (tariffRequired && !departureAddress.isValid()) {
                                footerButtonView.setText(R.string.button_next);
                                return;
                            }
                            if (!orderManager.isOrderEditable()) {
                                if (tariffRequired && orderManager.isPreliminaryRequested()
                                        || !pointRequired && (arrivalAddress == null || arrivalAddress.isEmpty())) {
                                    footerButtonView.setText(R.string.button_next);
                                    return;
                                }
                                if (!pointRequired || arrivalAddress != null && !arrivalAddress.isEmpty()) {
                                    if (tariffRequired && arrivalAddress != null && !arrivalAddress.isValid() || !preOrderAwaiting) {
                                        footerButtonView.setText(R.string.button_next);
                                    }
                                    // This return can leave the text unchanged when the arrival is
                                    // fine and commission is enabled.
                                    return;
                                }
                            }
                        }
                        showAddressesHint(footerButtonView, context);
                        return;
                    }
                    footerButtonView.setText(R.string.button_next);
                    return;
                // With preliminary cost on and no cached crews, a fully valid route shows the
                // estimate; the remaining checks mirror the first ordinal but with create-order
                // text.
                case 2:
                case 3:
                case 4:
                    if (orderBlocked) {
                        if (!hasCrewTypesToShow) {
                            if (departureAddress != null && departureAddress.isValid() && arrivalAddress != null
                                    && arrivalAddress.isValid() && !orderManager.isPreliminaryRequested()) {
                                showCostEstimate(footerButtonView, context);
                                return;
                            }
                            if (departureAddress != null && !departureAddress.isEmpty()) {
                                if (tariffRequired && !departureAddress.isValid()) {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (!orderManager.isOrderEditable()) {
                                    if (tariffRequired && orderManager.isPreliminaryRequested()
                                            || !pointRequired && (arrivalAddress == null || arrivalAddress.isEmpty())) {
                                        footerButtonView.setText(R.string.create_order_btn_text);
                                        return;
                                    }
                                    if (!pointRequired || arrivalAddress != null && !arrivalAddress.isEmpty()) {
                                        if (tariffRequired && arrivalAddress != null && !arrivalAddress.isValid() || !preOrderAwaiting) {
                                            footerButtonView.setText(R.string.create_order_btn_text);
                                        }
                                        return;
                                    }
                                }
                            }
                            showAddressesHint(footerButtonView, context);
                            return;
                        }
                        if (departureAddress != null && departureAddress.isValid() && arrivalAddress != null
                                && arrivalAddress.isValid() && !orderManager.isPreliminaryRequested()) {
                            showCostEstimate(footerButtonView, context);
                            return;
                        }
                        // With cached crews, a missing or empty departure always gets the address
                        // hint.
                        if (departureAddress == null || departureAddress.isEmpty()) {
                            showAddressesHint(footerButtonView, context);
                            return;
                        }
                        if (!tariffRequired || departureAddress.isValid()) {
                            if (orderManager.isOrderEditable()) {
                                showAddressesHint(footerButtonView, context);
                                return;
                            }
                            if ((!tariffRequired || !orderManager.isPreliminaryRequested())
                                    && (pointRequired || arrivalAddress != null && !arrivalAddress.isEmpty())) {
                                if (pointRequired && (arrivalAddress == null || arrivalAddress.isEmpty())) {
                                    showAddressesHint(footerButtonView, context);
                                    return;
                                }
                                // Returns without text when the arrival passes the tariff check
                                // and commission is enabled, so the previous footer text stays.
                                if ((!tariffRequired || arrivalAddress == null || arrivalAddress.isValid()) && preOrderAwaiting) {
                                    return;
                                }
                            }
                        }
                    }
                    else if (!hasCrewTypesToShow) {
                        footerButtonView.setText(R.string.create_order_btn_text);
                        return;
                    }
                    showCostOrCreate(footerButtonView, context);
                    return;
                default:
                    return;
            }
        }

        /**
         * Same structure as updateNextButtonText but with create-order wording in final and fast
         * modes. For the first ordinal, cached crews with a fully valid route give plain create
         * text rather than an estimate.
         */
        private static void updateCreateButtonText(FooterButtonView footerButtonView, OrderSelection displayingType, Context context) {
            OrderManager orderManager = OrderManager.getInstance();
            boolean orderBlocked = orderManager.isPreliminaryCostEnabled();
            boolean tariffRequired = orderManager.isUnrecognizedDepartureAllowed();
            boolean hasCrewTypesToShow = SelectionManager.getInstance().hasCachedItems();
            boolean pointRequired = orderManager.isRouteRequired();
            boolean preOrderAwaiting = orderManager.isCommissionEnabled();
            AddressBeforeCreating departureAddress = orderManager.getDepartureAddress();
            AddressBeforeCreating arrivalAddress = orderManager.getArrivalAddress();
            // Сравнение идёт по порядковым номерам значений OrderSelection
            switch (displayingType.ordinal()) {
                case 0:
                    if (orderBlocked) {
                        if (hasCrewTypesToShow) {
                            if (departureAddress != null && departureAddress.isValid() && arrivalAddress != null
                                    && arrivalAddress.isValid() && !orderManager.isPreliminaryRequested()) {
                                footerButtonView.setText(R.string.create_order_btn_text);
                                return;
                            }
                            if (departureAddress != null && !departureAddress.isEmpty() && !orderManager.isOrderEditable()) {
                                if (tariffRequired && !departureAddress.isValid()) {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (tariffRequired && orderManager.isPreliminaryRequested()
                                        || !pointRequired && (arrivalAddress == null || arrivalAddress.isEmpty())) {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (!pointRequired || arrivalAddress != null && !arrivalAddress.isEmpty()) {
                                    if (tariffRequired && arrivalAddress != null && !arrivalAddress.isValid() || !preOrderAwaiting) {
                                        footerButtonView.setText(R.string.create_order_btn_text);
                                    }
                                    return;
                                }
                            }
                            showAddressesHint(footerButtonView, context);
                            return;
                        }
                        // Without cached crews, a fully valid route with no preliminary request
                        // pending shows the estimate.
                        if (departureAddress != null && departureAddress.isValid() && arrivalAddress != null
                                && arrivalAddress.isValid() && !orderManager.isPreliminaryRequested()) {
                            showCostEstimate(footerButtonView, context);
                            return;
                        }
                        if (departureAddress != null && !departureAddress.isEmpty()) {
                            if (tariffRequired && !departureAddress.isValid()) {
                                footerButtonView.setText(R.string.create_order_btn_text);
                                return;
                            }
                            if (!orderManager.isOrderEditable()) {
                                if (tariffRequired && orderManager.isPreliminaryRequested()
                                        || !pointRequired && (arrivalAddress == null || arrivalAddress.isEmpty())) {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (!pointRequired || arrivalAddress != null && !arrivalAddress.isEmpty()) {
                                    if (tariffRequired && arrivalAddress != null && !arrivalAddress.isValid() || !preOrderAwaiting) {
                                        footerButtonView.setText(R.string.create_order_btn_text);
                                    }
                                    return;
                                }
                            }
                        }
                        showAddressesHint(footerButtonView, context);
                        return;
                    }
                    footerButtonView.setText(R.string.create_order_btn_text);
                    return;
                // These three ordinals repeat updateNextButtonText's logic for the same ordinals;
                // a change to one needs the same change in the other.
                case 2:
                case 3:
                case 4:
                    if (orderBlocked) {
                        if (!hasCrewTypesToShow) {
                            if (departureAddress != null && departureAddress.isValid() && arrivalAddress != null
                                    && arrivalAddress.isValid() && !orderManager.isPreliminaryRequested()) {
                                showCostEstimate(footerButtonView, context);
                                return;
                            }
                            if (departureAddress != null && !departureAddress.isEmpty()) {
                                if (tariffRequired && !departureAddress.isValid()) {
                                    footerButtonView.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (!orderManager.isOrderEditable()) {
                                    if (tariffRequired && orderManager.isPreliminaryRequested()
                                            || !pointRequired && (arrivalAddress == null || arrivalAddress.isEmpty())) {
                                        footerButtonView.setText(R.string.create_order_btn_text);
                                        return;
                                    }
                                    if (!pointRequired || arrivalAddress != null && !arrivalAddress.isEmpty()) {
                                        if (tariffRequired && arrivalAddress != null && !arrivalAddress.isValid() || !preOrderAwaiting) {
                                            footerButtonView.setText(R.string.create_order_btn_text);
                                        }
                                        return;
                                    }
                                }
                            }
                            showAddressesHint(footerButtonView, context);
                            return;
                        }
                        if (departureAddress != null && departureAddress.isValid() && arrivalAddress != null
                                && arrivalAddress.isValid() && !orderManager.isPreliminaryRequested()) {
                            showCostEstimate(footerButtonView, context);
                            return;
                        }
                        if (departureAddress == null || departureAddress.isEmpty()) {
                            showAddressesHint(footerButtonView, context);
                            return;
                        }
                        if (!tariffRequired || departureAddress.isValid()) {
                            if (orderManager.isOrderEditable()) {
                                showAddressesHint(footerButtonView, context);
                                return;
                            }
                            if ((!tariffRequired || !orderManager.isPreliminaryRequested())
                                    && (pointRequired || arrivalAddress != null && !arrivalAddress.isEmpty())) {
                                if (pointRequired && (arrivalAddress == null || arrivalAddress.isEmpty())) {
                                    showAddressesHint(footerButtonView, context);
                                    return;
                                }
                                if ((!tariffRequired || arrivalAddress == null || arrivalAddress.isValid()) && preOrderAwaiting) {
                                    return;
                                }
                            }
                        }
                    }
                    else if (!hasCrewTypesToShow) {
                        footerButtonView.setText(R.string.create_order_btn_text);
                        return;
                    }
                    showCostOrCreate(footerButtonView, context);
                    return;
                default:
                    return;
            }
        }
    }
}
