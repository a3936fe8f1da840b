/*
 * Runs the order menu at the bottom of the main screen. It holds four containers: a top bar slot,
 * a main content slot, a crew-types slot and a tabs-and-button slot. It fills them with child
 * views according to one AddressSelectionState. The child views and dialogs report user actions
 * through the listener interfaces this class implements. Most handlers call setDisplayingType and
 * then refreshViews, which runs updateMenuViews, updateTopBarPager, updateTopBar and
 * updateTabsAndButton to bring the containers in line with the state, either at once or at the end
 * of an animation. Rx subscriptions made in the constructor refresh the children when
 * configuration, app data, client loading or the current company change. Events leave through a
 * single MainActivityMenuListener owned by the host.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.ObservableSource;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.validation.StatusHolder;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.animation.PropertyAnimator;
import ru.zenrenix.taxophone.view.activities.base.BaseDialogActivity;
import ru.zenrenix.taxophone.view.adapters.DestroyablePagerAdapter;
import ru.zenrenix.taxophone.view.adapters.PaymentRequirementsPagesAdapter;
import ru.zenrenix.taxophone.view.adapters.PreOrderMenuPagesAdapter;
import ru.zenrenix.taxophone.view.dialogs.CancelOrderWarningDialog;
import ru.zenrenix.taxophone.view.dialogs.MessageDialog;
import ru.zenrenix.taxophone.view.view.cancel.AddressSelectionState;
import ru.zenrenix.taxophone.view.view.cancel.AddressTarget;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.cancel.FontScale;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;
import ru.zenrenix.taxophone.view.view.cancel.OrderSelection;
import ru.zenrenix.taxophone.view.view.base.BaseCrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuAddSpecTransportTypeView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportListView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportWorkTypesListView;

public class MainActivityMenuView extends BaseView implements MenuTabsAndButtonView.MenuTabsListener,
        SuggestedAddressesView.Listener,
        MenuSelectAddressesView.Listener, MenuSelectCrewGroupsView.Listener, MenuTrackListView.Listener,
        MenuFullTabsAndButtonView.TabClickListener, MenuRequirementsAndPreOrderTimeView.Listener,
        MenuSelectPaymentOptionsView.PaymentOptionsListener, MenuSelectRequirementsListView.Listener,
        CancelOrderWarningDialog.CancelOrderListener, MenuRequirementAdditionalView.RequirementListener,
        MenuCommentView.CommentListener, PhoneToDialView.DoneListener, BaseCrewGroupDetailInfoPagerView.CrewGroupDetailListener,
        MenuSelectPreOrderView.Listener, MainMenuPagerView.PagerListener, MenuSpecTransportListView.Listener,
        MenuSpecTransportRequestView.RequestListener, MenuSpecTransportWorkTypesListView.SelectionListener {

    /**
     * The single host callback. Every call site checks it for null, so the menu works before
     * setListener is called, only without outward events.
     */
    private MainActivityMenuListener listener;
    /**
     * displayingType is the current state. previousDisplayingType is the return target for
     * restorePreviousDisplayingType and is set only on the transitions that isTransitionAllowed
     * accepts. lastDisplayingType is whatever state was current before the latest
     * setDisplayingType call, and the animation decisions read it.
     */
    private AddressSelectionState displayingType;
    private AddressSelectionState previousDisplayingType;
    private AddressSelectionState lastDisplayingType;
    /**
     * Created on the first pre-draw by onPreDrawSlide. Until then, showMenu and hideMenu do
     * nothing at all.
     */
    private PropertyAnimator slideAnimation;
    /**
     * Set by applyAddressSelection and cleared in onSlideEnd when the menu slides back in. It is
     * exposed through isFastOrderRunning.
     */
    private boolean fromAddressSelection;
    /**
     * Set when an address in the list is clicked or a stop is added. While it is true, the next
     * suggested-address screen is shown without replacement animations, and closing address
     * selection without a pick returns to EDITING_ALL_ADDRESS. showTrackList and the non-animated
     * EDITING_ALL_ADDRESS branch clear it.
     */
    private boolean allAddressEditing;
    /**
     * Read only in onSlideEnd. When it is true, finishing the slide-back returns from a plain
     * address state to the matching suggested-address state.
     */
    private boolean restoreByBackPress;
    private boolean suggestedAddressClicked;
    /**
     * A one-shot flag. The next refreshViews that runs while the view is attached clears it and
     * reports the height once after layout.
     */
    private boolean needToMeasureView;

    private ViewGroup menuViewContainer;
    private ViewGroup tabsAndButtonContainer;
    private ViewGroup topBarContainer;

    private TopBarView topBar;
    private View addressBlockTopShadow;
    private View crewTypesView;
    private MenuSelectAddressesView selectAddressesView;
    private SuggestedAddressesView suggestedAddressesView;
    private MenuTabsAndButtonView tabsAndButtonView;
    private MenuSelectCrewGroupsView selectCrewGroupsView;
    private MenuSpecTransportRequestView specTransportRequestView;
    private MenuSpecTransportListView specTransportListView;
    private MenuSpecTransportWorkTypesListView specTransportWorkTypesView;
    private MenuAddSpecTransportTypeView addSpecTransportTypeView;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    private MainMenuPagerView mainMenuPagerView;
    private MenuFullTabsAndButtonView fullTabsAndButtonView;
    private MenuRequirementAdditionalView requirementAdditionalView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;

    /**
     * Holds every Rx subscription made by this view, so stopSubscriptions can end them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Carries the summed natural height of the addresses, tabs and crew-groups views. A
     * BehaviorSubject hands the latest sum to subscribers that arrive later.
     */
    private final io.reactivex.subjects.BehaviorSubject<Integer> heightMeasureSubject = io.reactivex.subjects.BehaviorSubject.create();

    /**
     * -1 means this part has not been measured yet. updateMenuHeight publishes nothing while any
     * of the three is still -1.
     */
    private int addressesHeight = -1;
    private int tabsHeight = -1;
    private int crewGroupsHeight = -1;

    /**
     * Gates onCrewTypeChosen. The host toggles it through setSelectionEnabled.
     */
    private boolean crewTypesClickable = true;

    /**
     * All three constructors end in initViews, so the view builds the same tree whether it is
     * inflated from XML or created in code.
     */
    public MainActivityMenuView(Context context) {
        super(context);
        initViews();
    }

    public MainActivityMenuView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MainActivityMenuView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Picks the top bar click handler from the numeric position of the state constant. Position 1,
     * and any position above 14, gets null, so the bar has no click action in those states.
     * Inserting or reordering constants in AddressSelectionState therefore moves states onto
     * different handlers without any compile error.
     */
    @Nullable
    private View.OnClickListener createTopBarClickListener(AddressSelectionState param) {
        // Номера веток — порядковые номера констант AddressSelectionState
        switch (param.ordinal()) {
            // Each lambda passes the clicked view on, and the target methods do not read it. Most
            // targets call the same child back methods that handleBackPressed calls.
            case 0:
                return v -> closeTrackList(v);

            case 2:
            case 4:
                return v -> onSuggestedAddressesCancel(v);

            case 3:
                return v -> onTrackListCancel(v);

            case 5:
                return v -> onCrewGroupDetailCancel(v);

            case 6:
            case 7:
            case 8:
                return v -> onMainMenuPagerCancel(v);

            case 9:
                return v -> hideSpecTransportRequest(v);

            case 10:
                return v -> hideSpecTransportList(v);

            case 11:
                return v -> hideAddSpecTransport(v);

            case 12:
                return v -> hideSpecTransportWorkTypes(v);

            case 13:
            case 14:
                return v -> hideRequirementAdditional(v);

            default:
                return null;
        }
    }

    public void setListener(MainActivityMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Goes through the OrderSelection overload. That means it also restores the previous address
     * state, refreshes, and tells the host onNothingSelected.
     */
    public void resetToNothingSelected() {
        setDisplayingType(OrderSelection.NOTHING_SELECTED);
    }

    /**
     * True only for the two suggested-address states and for the crew-type, requirements and
     * payment-option states. Pre-order time, comment, phone, special transport and address editing
     * all return false.
     */
    public boolean isSelectingTab() {
        return displayingType == AddressSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED
                || displayingType == AddressSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED
                || displayingType == AddressSelectionState.SELECTING_CREW_TYPE
                || displayingType == AddressSelectionState.SELECTING_REQUIREMENTS
                || displayingType == AddressSelectionState.SELECTING_PAYMENT_OPTIONS;
    }

    public void refreshMainMenuPager() {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.refreshViews();
        }
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    /**
     * Each measurement is posted through its own child view, so it runs later rather than inside
     * the constructor. The three callbacks feed one sum, and only the last of them to finish
     * triggers a publish.
     */
    private void measureViews() {
        selectCrewGroupsView.post(this::measureCrewGroupsView);
        selectAddressesView.post(this::measureAddressesView);
        tabsAndButtonView.post(this::measureTabsView);
    }

    private void measureTabsView() {
        // A spec of 0 is MeasureSpec UNSPECIFIED with size 0. The result is the natural height of
        // the content, not limited by any parent.
        tabsAndButtonView.measure(0, 0);
        tabsHeight = tabsAndButtonView.getMeasuredHeight();
        updateMenuHeight();
    }

    private void measureAddressesView() {
        selectAddressesView.measure(0, 0);
        addressesHeight = selectAddressesView.getMeasuredHeight();
        updateMenuHeight();
    }

    private void measureCrewGroupsView() {
        selectCrewGroupsView.measure(0, 0);
        crewGroupsHeight = selectCrewGroupsView.getMeasuredHeight();
        updateMenuHeight();
    }

    /**
     * Publishes the sum only when all three parts are known. For example, addresses 300, tabs 120
     * and crew groups 200 emit 620. The fields never go back to -1, so after the first full set,
     * every later remeasure of any part emits a new sum.
     */
    private void updateMenuHeight() {
        if (addressesHeight == -1
                || tabsHeight == -1
                || crewGroupsHeight == -1) {
            return;
        }

        heightMeasureSubject.onNext(addressesHeight + tabsHeight + crewGroupsHeight);
    }

    /**
     * Uses the original height stored on selectCrewGroupsView as a shared cache. When that height
     * is nonzero, it is applied to the full tabs view. On the first call it is still 0, so the
     * full tabs view is measured and the value is only stored, and later calls apply it.
     */
    private void restoreFullTabsHeight() {
        if (selectCrewGroupsView.getViewOriginalHeight() != 0) {
            fullTabsAndButtonView.setHeight(selectCrewGroupsView.getViewOriginalHeight());
        } else {
            int fullTabsViewHeight = AnimationHelper.measureHeight(fullTabsAndButtonView);
            selectCrewGroupsView.setViewOriginalHeight(fullTabsViewHeight);
        }
    }

    public void reloadTechs() {
        specTransportListView.reloadTechs();
    }

    /**
     * Stops pager swiping while the client-type control is pressed, so horizontal moves on that
     * control do not turn pages. onClientTypeTouchUp turns swiping back on.
     */
    @Override
    public void onClientTypeTouchDown() {
        mainMenuPagerView.setScrollable(false);
    }

    @Override
    public void onClientTypeTouchUp() {
        mainMenuPagerView.setScrollable(true);
    }

    /**
     * Assumes the parent is a FrameLayout, because the cast throws for any other layout params.
     * The float is cut to an int toward zero, so -12.7 becomes -12.
     */
    public void setBottomMargin(float dY) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.bottomMargin = (int) dY;
        setLayoutParams(layoutParams);
        requestLayout();
        invalidate();
    }

    /**
     * Reverses the slide animator built in onPreDrawSlide and fades alpha to 1 over 150 ms.
     * hideMenu runs the animator forward and fades alpha to 0. Before the first pre-draw both
     * calls do nothing, including the fade.
     */
    public void showMenu() {
        if (slideAnimation != null) {
            slideAnimation.animateBackward();
            animate().alpha(1f).setDuration(150).start();
        }
    }

    public void hideMenu() {
        if (slideAnimation != null) {
            slideAnimation.animateForward();
            animate().alpha(0f).setDuration(150).start();
        }
    }

    public void setSuggestedAddressClicked(boolean suggestedAddressClicked) {
        this.suggestedAddressClicked = suggestedAddressClicked;
    }

    public void setRestoreByBackPress(boolean restoreByBackPress) {
        this.restoreByBackPress = restoreByBackPress;
    }

    /**
     * Returns suggestedAddressClicked. onAddressListTouched and setSuggestedAddressClicked set
     * that flag, and nothing in this class clears it.
     */
    public boolean isPreviousVisible() {
        return suggestedAddressClicked;
    }

    public void collapseMainMenuPager() {
        tabsAndButtonView.collapse();
    }

    public void showMainMenuPager() {
        mainMenuPagerView.onResume();
    }

    public boolean isFastOrderRunning() {
        return fromAddressSelection;
    }

    public void setFooterInProgress(boolean state) {
        tabsAndButtonView.setFooterInProgress(state);
    }

    /**
     * Passes the flag straight to setLoading on the addresses view, and does nothing when that
     * view does not exist.
     */
    public void setAddressesExpanded(boolean expanded) {
        if (selectAddressesView != null) {
            selectAddressesView.setLoading(expanded);
        }
    }

    /**
     * Clears the typed address and rebuilds the crew groups adapter. Each step is skipped when its
     * view is null.
     */
    public void resetAddressAndCrewGroups() {
        if (suggestedAddressesView != null) {
            suggestedAddressesView.clearAddressInput();
        }

        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.refreshAdapter();
        }
    }

    public void setPhoneDialReset() {
        if (phoneToDialView != null) {
            phoneToDialView.refresh();
        }
    }

    /**
     * The order of steps matters here. topBar must exist before the detail pagers take its pager
     * indicator. measureViews runs after all three measured children exist. Subscriptions start
     * inside the constructor, so their callbacks can fire before the view is attached, and most of
     * them null-check the fields they touch. The child views created here are not put into any
     * container. refreshViews places them later.
     */
    private void initViews() {
        final Context context = getContext();

        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);

        menuViewContainer = findViewById(R.id.menu_view_container);
        tabsAndButtonContainer = findViewById(R.id.menu_tabs_and_button_view_container);
        topBarContainer = findViewById(R.id.top_bar_container);

        topBar = new TopBarView(context);
        // The top bar height type is set once here and never changed afterwards.
        topBar.setTopBarHeightType(FontScale.INCREASED);

        suggestedAddressesView = new SuggestedAddressesView(context);
        suggestedAddressesView.setListener(this);

        selectAddressesView = new MenuSelectAddressesView(context);
        selectAddressesView.setListener(this);

        // crewTypesView is the crew-types container itself from the layout. The animation helpers
        // and wrapContentHeight use it.
        crewTypesView = findViewById(R.id.crew_types_view_container);
        selectCrewGroupsView = new MenuSelectCrewGroupsView(context);
        selectCrewGroupsView.setListener(this);
        // Refreshed at once, so the crew groups have content before anything measures them.
        selectCrewGroupsView.refreshViews();

        crewGroupDetailInfoPagerView = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailInfoPagerView.setListener(this);
        // The detail pager and the add-special-transport view both drive the same indicator that
        // belongs to topBar.
        crewGroupDetailInfoPagerView.setIndicator(topBar.getPagerIndicator());
        crewGroupDetailInfoPagerView.refreshViews();

        createMainMenuPager();
        createFullTabsView();

        tabsAndButtonView = new MenuTabsAndButtonView(context);
        tabsAndButtonView.setListener(this);

        specTransportRequestView = new MenuSpecTransportRequestView(context);
        specTransportRequestView.setListener(this);

        specTransportListView = new MenuSpecTransportListView(context);
        specTransportListView.setListener(this);

        specTransportWorkTypesView = new MenuSpecTransportWorkTypesListView(context);
        specTransportWorkTypesView.setListener(this);

        addSpecTransportTypeView = new MenuAddSpecTransportTypeView(context);
        addSpecTransportTypeView.setListener(this);

        addSpecTransportTypeView.setIndicator(topBar.getPagerIndicator());
        addSpecTransportTypeView.refreshViews();

        addressBlockTopShadow = findViewById(R.id.address_block_top_shadow);

        requirementAdditionalView = new MenuRequirementAdditionalView(context);
        requirementAdditionalView.setListener(this);

        commentView = new MenuCommentView(context);
        commentView.setListener(this);

        trackListView = new MenuTrackListView(context);
        trackListView.setListener(this);

        // Phone entry is finished through onPhoneRequested, which checks the number before storing
        // it.
        phoneToDialView = new PhoneToDialView(getContext());
        phoneToDialView.setListener(this::onPhoneRequested);

        // The pre-draw listener builds the slide animator only after the view has layout params to
        // animate.
        observePreDraw();

        subscribeToStreams();
        measureViews();
        subscribePreliminaryInfo();
    }

    /**
     * onOrderStarted calls this again, which replaces the instance. Anything stored only in the
     * old view is lost.
     */
    private void createFullTabsView() {
        fullTabsAndButtonView = new MenuFullTabsAndButtonView(getContext());
        fullTabsAndButtonView.setListener(this);
    }

    /**
     * updateWorkMode dereferences mainMenuPagerView, so it must run after the pager is created.
     * The pager starts with swiping off. onOrderStarted rebuilds it the same way.
     */
    private void createMainMenuPager() {
        mainMenuPagerView = new MainMenuPagerView(getContext());

        updateWorkMode();

        mainMenuPagerView.setListener(this);
        mainMenuPagerView.setPaymentOptionsListener(this);
        mainMenuPagerView.setRequirementsListListener(this);
        mainMenuPagerView.setRequirementsPreOrderListener(this);
        mainMenuPagerView.setRequirementsListener(this);
        mainMenuPagerView.setPreOrderListener(this);
        mainMenuPagerView.setScrollable(false);
        mainMenuPagerView.refreshViews();
    }

    /**
     * Each stream is filtered, handed to the main thread, and given its own error logger. An error
     * ends only that stream, and the app does not crash. All four disposables go into the shared
     * composite that stopSubscriptions clears.
     */
    private void subscribeToStreams() {
        // Only configurations that pass StatusHolder.isValid reach onConfigUpdated, which does not
        // read the data and just resumes the pager.
        Disposable configDisposable = ConfigManager.getInstance().observeCustomization()
                .filter((Predicate<ConfigData>) StatusHolder::isValid)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onConfigUpdated, MainActivityMenuView::logStorageError);
        disposables.add(configDisposable);

        // shouldUpdate lets only true values through, so updateFooterButton always receives true.
        Disposable footerDisposable = AppDataProvider.getInstance().getUpdatesObservable()
                .filter((Predicate<Boolean>) MainActivityMenuView::shouldUpdate)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Boolean>) this::updateFooterButton,
                        (Consumer<Throwable>) MainActivityMenuView::logStreamError);
        disposables.add(footerDisposable);

        Disposable mainMenuPagerDisposable = AppDataProvider.getInstance().getRequirementsReady()
                .filter((Predicate<Boolean>) MainActivityMenuView::shouldRefresh)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Boolean>) this::refreshPagerOnResume,
                        (Consumer<Throwable>) MainActivityMenuView::logMenuError);
        disposables.add(mainMenuPagerDisposable);

        // ignoreElements turns the loading-state stream into a completion signal. refreshAllMenus
        // runs once, when the stream completes, and not for each value. If the stream never
        // completes, the action never runs.
        Disposable fullTabsDisposable = ClientRepository.getInstance().getLoadingState().ignoreElements()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::refreshAllMenus, MainActivityMenuView::logPagerError);
        disposables.add(fullTabsDisposable);
    }

    /**
     * Brings the crew-types and main containers in line with displayingType. Each case acts only
     * when the target view is not already in the main container, so calling refreshViews again in
     * the same state changes nothing, apart from the pager page in the pager-backed states. On the
     * animated path, the end listener does the actual replacement. Without animation, the
     * replacement happens at once.
     */
    private void updateMenuViews() {
        // Logs the state name on every call. displayingType must already be set, because name() is
        // called on it here.
        AppLogger.getInstance().logMessage(MainActivityMenuView.class, displayingType.name());

        // The crew-groups slot is managed only in the two plain address states. When the selection
        // has items, the view is put in the slot. When it has none, a view already in the slot is
        // removed. In other states the slot is left alone.
        if (SelectionManager.getInstance().hasItems()
                && (displayingType == AddressSelectionState.SELECTING_DEPARTURE_ADDRESS
                || displayingType == AddressSelectionState.SELECTING_ARRIVAL_ADDRESS)
        ) {
            // A crew-groups view that is not visible is replaced by a fresh instance with its
            // listener set and its content refreshed. Later calls then use the new instance
            // through the field.
            if (selectCrewGroupsView.getVisibility() != View.VISIBLE) {
                this.selectCrewGroupsView = new MenuSelectCrewGroupsView(getContext());
                selectCrewGroupsView.setListener(this);
                selectCrewGroupsView.refreshViews();
            }

            if (!containsView(R.id.crew_types_view_container, selectCrewGroupsView)) {
                replaceContainerView(R.id.crew_types_view_container, selectCrewGroupsView);
            }
        } else if (containsView(R.id.crew_types_view_container, selectCrewGroupsView)
                && (displayingType == AddressSelectionState.SELECTING_DEPARTURE_ADDRESS
                || displayingType == AddressSelectionState.SELECTING_ARRIVAL_ADDRESS)
        ) {
            clearContainer(R.id.crew_types_view_container);
        }

        // Reports the height before the containers change. getMenuHeight measures all three
        // children whether or not they are currently placed.
        if (listener != null) {
            listener.onHeightChanged(getMenuHeight());
        }

        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                // Marks the suggested list expanded before it appears. The animated path expands
                // it again 750 ms after the animation ends, in showSuggestedAddresses.
                if (!containsView(R.id.menu_view_container, suggestedAddressesView)) {
                    suggestedAddressesView.setViewExpanded(true);
                    // The flag comes from setShouldUseAnimationsToReplaceViews, which the action
                    // handlers set before each refresh. With the flag on, AnimationHelper runs the
                    // transition and getAddressesViewShowEndListener places the suggested view
                    // when it ends.
                    if (getShouldUseAnimationsToReplaceViews()) {
                        final View firstChild = menuViewContainer.getChildAt(0);

                        AnimationHelper.animateMenuTabs(
                                menuViewContainer, firstChild,
                                tabsAndButtonContainer, tabsAndButtonView,
                                topBar,
                                selectCrewGroupsView, addressBlockTopShadow,
                                null, crewTypesView,
                                getAddressesViewShowEndListener(),
                                false, false,
                                OrderManager.getInstance().isCardPaymentAllowed(), false,
                                false, false,
                                OrderDataManager.getInstance().isActive(), false);
                    } else {
                        // Without animation, alpha is set to 1 so the view appears fully opaque.
                        // The fade runs with false as its last argument, the tabs container is
                        // hidden, and the view is placed at once. The delayed expansion and
                        // keyboard from showSuggestedAddresses do not happen on this path.
                        if (suggestedAddressesView.getAlpha() != 1) suggestedAddressesView.setAlpha(1f);

                        AnimationHelper.animateFade(
                                menuViewContainer,
                                topBar,
                                tabsAndButtonContainer,
                                false);
                        if (tabsAndButtonContainer.getVisibility() != View.GONE) {
                            tabsAndButtonContainer.setVisibility(View.GONE);
                        }
                        replaceContainerView(R.id.menu_view_container, suggestedAddressesView);
                    }
                }
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                if (!containsView(R.id.menu_view_container, selectAddressesView)) {
                    // Going back to a plain address state collapses the suggested list, hides the
                    // keyboard and shows the tabs container before any swap happens.
                    suggestedAddressesView.setViewExpanded(false);

                    hideKeyboard(this);
                    if (tabsAndButtonContainer.getVisibility() != View.VISIBLE) {
                        tabsAndButtonContainer.setVisibility(View.VISIBLE);
                    }
                    if (getShouldUseAnimationsToReplaceViews()) {
                        // shouldAnimateFastOrder and shouldShowCrewTypes both read
                        // lastDisplayingType, so the animation depends on the state just left. The
                        // end listener places the addresses view in showMainMenuCollapsed, and the
                        // extra callback resets the suggested address input.
                        AnimationHelper.animateCrewGroups(
                                menuViewContainer, selectAddressesView,
                                menuViewContainer.getChildAt(0), selectCrewGroupsView,
                                addressBlockTopShadow, tabsAndButtonContainer, crewTypesView,
                                getMainContainerCollapseEndListener(), () -> resetSuggestedAddressInput(),
                                shouldAnimateFastOrder(), shouldShowCrewTypes());
                    } else {
                        replaceContainerView(R.id.menu_view_container, selectAddressesView);
                        hideKeyboard(this);
                    }
                }
                break;
            case SELECTING_CREW_TYPE:
                if (!containsView(R.id.menu_view_container, crewGroupDetailInfoPagerView)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        boolean shouldShowFullTabs = false;
                        final View firstChild = menuViewContainer.getChildAt(0);

                        // The full-tabs argument is true only when card payment is allowed and
                        // crew-type selection is enabled. Otherwise it is false.
                        if (OrderManager.getInstance().isCardPaymentAllowed() && (OrderManager.getInstance().isCrewTypeSelectionEnabled())) {
                            shouldShowFullTabs = true;
                        }

                        AnimationHelper.animateMenuTabs(
                                menuViewContainer, firstChild,
                                tabsAndButtonContainer, tabsAndButtonView,
                                topBar,
                                selectCrewGroupsView, addressBlockTopShadow,
                                null, crewTypesView,
                                getSelectCrewTypeShowEndListener(),
                                true, shouldShowFullTabs,
                                true, false,
                                false, false,
                                OrderDataManager.getInstance().isActive(), false);
                    } else {
                        replaceContainerView(R.id.menu_view_container, crewGroupDetailInfoPagerView);
                        // Without animation the pager indicator is shown here. The animated path
                        // shows it in showCrewTypeDetail.
                        topBar.setPagerVisibility(View.VISIBLE);
                    }
                }
                break;
            case SELECTING_REQUIREMENTS:
                if (!containsView(R.id.menu_view_container, mainMenuPagerView)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        // restoreFullTabsHeight runs first so the full tabs view has a height
                        // before the animation. That view is passed only when shouldShowFullTabs
                        // holds, and null is passed otherwise.
                        restoreFullTabsHeight();
                        final View firstChild = menuViewContainer.getChildAt(0);
                        MenuFullTabsAndButtonView fullTabsView = shouldShowFullTabs() ? fullTabsAndButtonView : null;
                        final PropertyAnimator.EndListener endListener = getRequirementViewShowEndListener();
                        // Shown when isFastOrderMode holds or the full tabs offer only one option.
                        boolean shouldShowArrivalTab = isFastOrderMode() || fullTabsAndButtonView.isSingleOption();

                        // The comment and phone flags are true only when returning from
                        // ADDING_COMMENT or ADDING_PHONE. For example, returning from the comment
                        // screen with cash allowed and card not allowed gives shouldShowComment
                        // true and shouldShowPhone false.
                        boolean shouldShowComment = OrderManager.getInstance().isCashPaymentAllowed()
                                && (lastDisplayingType == AddressSelectionState.ADDING_COMMENT
                                || lastDisplayingType == AddressSelectionState.ADDING_PHONE);

                        boolean shouldShowPhone = OrderManager.getInstance().isCardPaymentAllowed()
                                && (lastDisplayingType == AddressSelectionState.ADDING_COMMENT
                                || lastDisplayingType == AddressSelectionState.ADDING_PHONE);

                        AnimationHelper.animateMenuTabs(
                                menuViewContainer, firstChild,
                                tabsAndButtonContainer, tabsAndButtonView,
                                topBar,
                                selectCrewGroupsView, addressBlockTopShadow,
                                fullTabsView, crewTypesView,
                                endListener,
                                true, false,
                                shouldShowArrivalTab, shouldShowComment,
                                shouldShowPhone, false,
                                OrderDataManager.getInstance().isActive(), false);
                    } else {
                        replaceContainerView(R.id.menu_view_container, mainMenuPagerView);
                    }
                } else if (mainMenuPagerView != null) {
                    mainMenuPagerView.setSelectedPage(PaymentRequirementsPagesAdapter.REQUIREMENTS_PAGE);
                }
                break;
            case SELECTING_PAYMENT_OPTIONS:
                if (!containsView(R.id.menu_view_container, mainMenuPagerView)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        boolean shouldShowArrivalTab = false;
                        restoreFullTabsHeight();
                        final View firstChild = menuViewContainer.getChildAt(0);
                        final PropertyAnimator.EndListener endListener = getPaymentOptionsViewShowEndListener();
                        // The arrival-tab flag is true when card payment is allowed or when the
                        // full tabs have a single option.
                        if (OrderManager.getInstance().isCardPaymentAllowed()
                                || fullTabsAndButtonView.isSingleOption()) {
                            shouldShowArrivalTab = true;
                        }

                        AnimationHelper.animateMenuTabs(
                                menuViewContainer, firstChild,
                                tabsAndButtonContainer, tabsAndButtonView,
                                topBar,
                                selectCrewGroupsView, addressBlockTopShadow,
                                null, crewTypesView,
                                endListener,
                                true, false,
                                shouldShowArrivalTab, false,
                                false, false,
                                OrderDataManager.getInstance().isActive(), false);
                    } else {
                        replaceContainerView(R.id.menu_view_container, mainMenuPagerView);
                    }
                } else if (mainMenuPagerView != null) {
                    mainMenuPagerView.setSelectedPage(PaymentRequirementsPagesAdapter.PAYMENT_OPTIONS_PAGE);
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                if (!containsView(R.id.menu_view_container, specTransportRequestView)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        final View firstChild = menuViewContainer.getChildAt(0);

                        // Follows the same pattern as the other animated cases. Here the end
                        // action is an inline lambda that places the special transport request
                        // view when the animation ends.
                        AnimationHelper.animateMenuTabs(
                                menuViewContainer, firstChild,
                                tabsAndButtonContainer, tabsAndButtonView,
                                topBar,
                                selectCrewGroupsView, addressBlockTopShadow,
                                null, crewTypesView,
                                () -> showSpecTransportRequest(),
                                true, false,
                                true, false,
                                false, true,
                                OrderDataManager.getInstance().isActive(), false
                        );
                    } else {
                        replaceContainerView(R.id.menu_view_container, specTransportRequestView);
                    }
                }
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                if (!containsView(R.id.menu_view_container, specTransportListView)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        final View firstChild = menuViewContainer.getChildAt(0);

                        AnimationHelper.animateMenuTabs(
                                menuViewContainer, firstChild,
                                tabsAndButtonContainer, tabsAndButtonView,
                                topBar,
                                selectCrewGroupsView, addressBlockTopShadow,
                                null, crewTypesView,
                                () -> showSpecTransportList(),
                                true, false,
                                true, false,
                                false, true,
                                OrderDataManager.getInstance().isActive(), false
                        );
                    } else {
                        // Both paths end with the pager indicator hidden. showSpecTransportList
                        // hides it too.
                        replaceContainerView(R.id.menu_view_container, specTransportListView);
                        topBar.setPagerVisibility(View.GONE);
                    }
                }
                break;
            case ADDING_SPECIAL_TRANSPORT:
                if (!containsView(R.id.menu_view_container, addSpecTransportTypeView)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        final View firstChild = menuViewContainer.getChildAt(0);

                        AnimationHelper.animateMenuTabs(
                                menuViewContainer, firstChild,
                                tabsAndButtonContainer, tabsAndButtonView,
                                topBar,
                                selectCrewGroupsView, addressBlockTopShadow,
                                null, crewTypesView,
                                () -> showAddSpecTransport(),
                                true, false,
                                true, false,
                                false, false,
                                OrderDataManager.getInstance().isActive(), false
                        );
                    } else {
                        replaceContainerView(R.id.menu_view_container, addSpecTransportTypeView);
                        // Both paths show the pager indicator here, either at once or in
                        // showAddSpecTransport.
                        topBar.setPagerVisibility(View.VISIBLE);
                    }
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                if (!containsView(R.id.menu_view_container, specTransportWorkTypesView)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        final View firstChild = menuViewContainer.getChildAt(0);

                        AnimationHelper.animateMenuTabs(
                                menuViewContainer, firstChild,
                                tabsAndButtonContainer, tabsAndButtonView,
                                topBar,
                                selectCrewGroupsView, addressBlockTopShadow,
                                null, crewTypesView,
                                () -> showSpecTransportWorkTypes(),
                                true, true,
                                true, false,
                                false, false,
                                OrderDataManager.getInstance().isActive(), true
                        );
                    } else {
                        replaceContainerView(R.id.menu_view_container, specTransportWorkTypesView);
                    }
                }
                break;
            case EDITING_ALL_ADDRESS:
                if (!containsView(R.id.menu_view_container, trackListView)) {
                    // The keyboard is hidden before any swap, so an address field still in focus
                    // does not keep it open over the track list.
                    hideKeyboard(this);
                    if (getShouldUseAnimationsToReplaceViews()) {
                        final View firstChild = menuViewContainer.getChildAt(0);
                        // && binds tighter than ||, so this means cash allowed, or card allowed
                        // with crew-type selection disabled. For example, cash false, card true
                        // and selection enabled gives false. This local flag is separate from the
                        // shouldShowFullTabs method.
                        boolean shouldShowFullTabs = OrderManager.getInstance().isCashPaymentAllowed()
                                || OrderManager.getInstance().isCardPaymentAllowed() && !OrderManager.getInstance().isCrewTypeSelectionEnabled();
                        boolean shouldKeepCrewTypes = OrderManager.getInstance().isCashPaymentAllowed()
                                && !OrderManager.getInstance().isCrewTypeSelectionEnabled();

                        AnimationHelper.animateMenuTabs(
                                menuViewContainer, firstChild,
                                tabsAndButtonContainer, tabsAndButtonView,
                                topBar,
                                selectCrewGroupsView, addressBlockTopShadow,
                                null, crewTypesView,
                                getSelectTackListShowEndListener(),
                                true, false,
                                true, false,
                                false, shouldShowFullTabs,
                                false, shouldKeepCrewTypes);
                    } else {
                        // Without animation, the tabs container is made visible and faded in with
                        // true. Then the track list is placed at once. The flag is cleared and
                        // analytics are logged here, because showTrackList runs only on the
                        // animated path.
                        if (tabsAndButtonContainer.getVisibility() != View.VISIBLE) {
                            tabsAndButtonContainer.setVisibility(View.VISIBLE);
                        }
                        AnimationHelper.animateFade(
                                menuViewContainer,
                                topBar,
                                tabsAndButtonContainer,
                                true);
                        replaceContainerView(R.id.menu_view_container, trackListView);
                        allAddressEditing = false;
                        AnalyticsManager.getInstance().logTrackListShown();
                    }
                }
                break;
            case SELECTING_PRE_ORDER_TIME:
                if (!containsView(R.id.menu_view_container, mainMenuPagerView)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        // Takes its height straight from the cached original height on
                        // selectCrewGroupsView. That cache stays 0 until restoreFullTabsHeight or
                        // updateCrewTypesContainer has stored a value.
                        fullTabsAndButtonView.setHeight(selectCrewGroupsView.getViewOriginalHeight());
                        final View firstChild = menuViewContainer.getChildAt(0);

                        AnimationHelper.animateMenuTabs(
                                menuViewContainer, firstChild,
                                tabsAndButtonContainer, tabsAndButtonView,
                                topBar,
                                selectCrewGroupsView, addressBlockTopShadow,
                                null, crewTypesView,
                                getPreOrderTimesViewShowEndListener(),
                                true, false,
                                OrderManager.getInstance().isCardPaymentAllowed(), false,
                                false, false,
                                OrderDataManager.getInstance().isActive(), false);
                    } else {
                        replaceContainerView(R.id.menu_view_container, mainMenuPagerView);
                    }
                } else if (mainMenuPagerView != null) {
                    mainMenuPagerView.setSelectedPage(PreOrderMenuPagesAdapter.PRE_ORDER_TIME_PAGE);
                }
                break;
            case ADDING_COMMENT:
                // The content of the shared requirementAdditionalView is set on every refresh in
                // this state, even when it is already shown. ADDING_PHONE puts the phone view into
                // the same container.
                requirementAdditionalView.setContentView(commentView);
                if (!containsView(R.id.menu_view_container, requirementAdditionalView)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        fullTabsAndButtonView.setHeight(selectCrewGroupsView.getViewOriginalHeight());
                        final View firstChild = menuViewContainer.getChildAt(0);
                        final MenuFullTabsAndButtonView fullTabsActionView = shouldShowFullTabs() ? fullTabsAndButtonView : null;
                        // In the comment and phone cases, the second boolean argument is the
                        // card-payment flag. The full tabs view is passed only when
                        // shouldShowFullTabs holds.
                        final boolean shouldShowCrewTypes = OrderManager.getInstance().isCardPaymentAllowed();

                        AnimationHelper.animateMenuTabs(
                                menuViewContainer, firstChild,
                                tabsAndButtonContainer, tabsAndButtonView,
                                topBar,
                                selectCrewGroupsView, addressBlockTopShadow,
                                fullTabsActionView, crewTypesView,
                                () -> showCommentView(),
                                true, shouldShowCrewTypes,
                                true, false,
                                false, false,
                                OrderDataManager.getInstance().isActive(), false);
                    } else {
                        replaceContainerView(R.id.menu_view_container, requirementAdditionalView);
                    }
                }
                break;
            case ADDING_PHONE:
                requirementAdditionalView.setContentView(phoneToDialView);
                if (!containsView(R.id.menu_view_container, requirementAdditionalView)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        fullTabsAndButtonView.setHeight(selectCrewGroupsView.getViewOriginalHeight());
                        final View firstChild = menuViewContainer.getChildAt(0);
                        final MenuFullTabsAndButtonView fullTabsActionView = shouldShowFullTabs() ? fullTabsAndButtonView : null;
                        final boolean shouldShowCrewTypes = OrderManager.getInstance().isCardPaymentAllowed();

                        AnimationHelper.animateMenuTabs(
                                menuViewContainer, firstChild,
                                tabsAndButtonContainer, tabsAndButtonView,
                                topBar,
                                selectCrewGroupsView, addressBlockTopShadow,
                                fullTabsActionView, crewTypesView,
                                () -> showPhoneView(),
                                true, shouldShowCrewTypes,
                                true, false,
                                false, false,
                                OrderDataManager.getInstance().isActive(), false);
                    } else {
                        replaceContainerView(R.id.menu_view_container, requirementAdditionalView);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts three conditions: the session is not blocked, any crew exists, and the route is
     * visible. The result needs cash payment and at least two of the three. For example, not
     * blocked (1), crew present (1) and route hidden (0) give 2, which is true when cash is
     * allowed. When cash is not allowed, the result is always false.
     */
    private boolean shouldShowFullTabs() {
        int flowType = 0;

        flowType = flowType + (SessionManager.getInstance().isNotBlocked() ? 1 : 0)
                + (CrewRepository.getInstance().hasAnyCrew() ? 1 : 0)
                + (OrderManager.getInstance().isRouteVisible() ? 1 : 0);

        return OrderManager.getInstance().isCashPaymentAllowed() && flowType >= 2;
    }

    /**
     * && binds tighter than ||, so this is card allowed, or cash allowed with a blocked session
     * and no crew.
     */
    private boolean isFastOrderMode() {
        return OrderManager.getInstance().isCardPaymentAllowed()
                || OrderManager.getInstance().isCashPaymentAllowed()
                && !SessionManager.getInstance().isNotBlocked()
                && !CrewRepository.getInstance().hasAnyCrew();
    }

    /**
     * The checks run in order and the first match decides. No selection items means false. Card
     * payment means true. Cash payment coming from crew type, a suggested-address state or payment
     * options means true. Coming from requirements, pre-order time or address editing means true
     * whatever the payment type. Cash with a blocked session and no crew means true. Otherwise the
     * result depends on whether an order is active.
     */
    private boolean shouldShowCrewTypes() {
        if (!SelectionManager.getInstance().hasItems()) {
            return false;
        }

        if (OrderManager.getInstance().isCardPaymentAllowed()) {
            return true;
        }

        if (OrderManager.getInstance().isCashPaymentAllowed()
                && (lastDisplayingType == AddressSelectionState.SELECTING_CREW_TYPE
                || lastDisplayingType == AddressSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED
                || lastDisplayingType == AddressSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED
                || lastDisplayingType == AddressSelectionState.SELECTING_PAYMENT_OPTIONS)) {
            return true;
        }

        if (lastDisplayingType == AddressSelectionState.SELECTING_REQUIREMENTS
                || lastDisplayingType == AddressSelectionState.SELECTING_PRE_ORDER_TIME
                || lastDisplayingType == AddressSelectionState.EDITING_ALL_ADDRESS) {
            return true;
        }

        if (OrderManager.getInstance().isCashPaymentAllowed()
                && !SessionManager.getInstance().isNotBlocked()
                && !CrewRepository.getInstance().hasAnyCrew()) {
            return true;
        }

        return OrderDataManager.getInstance().isActive();
    }

    /**
     * True only with card payment and crew-type selection enabled, and only when the previous
     * state was none of the two suggested states, payment options, requirements or address
     * editing. For example, arriving from SELECTING_CREW_TYPE with both flags on gives true.
     */
    private boolean shouldAnimateFastOrder() {
        return OrderManager.getInstance().isCardPaymentAllowed()
                && (lastDisplayingType != AddressSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED
                && lastDisplayingType != AddressSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED
                && lastDisplayingType != AddressSelectionState.SELECTING_PAYMENT_OPTIONS
                && lastDisplayingType != AddressSelectionState.SELECTING_REQUIREMENTS
                && lastDisplayingType != AddressSelectionState.EDITING_ALL_ADDRESS)
                && OrderManager.getInstance().isCrewTypeSelectionEnabled();
    }

    /**
     * Putting the full tabs view into the crew slot shrinks the main container by that view's
     * height, and removing it grows the container back by the same amount. For example, a cached
     * height of 180 takes a 900 px container to 720 and later back to 900. The cached height is
     * used when it is nonzero, and otherwise the view is measured. Nothing changes when the slot
     * already matches the option count.
     */
    private void updateCrewTypesContainer() {
        ViewGroup.LayoutParams params;

        if (fullTabsAndButtonView.hasMultipleOptions()
                && !containsView(R.id.crew_types_view_container, fullTabsAndButtonView)) {
            replaceContainerView(R.id.crew_types_view_container, fullTabsAndButtonView);
            int originalViewHeight = selectCrewGroupsView.getViewOriginalHeight();
            int crewGroupsViewHeight = originalViewHeight == 0
                    ? AnimationHelper.measureHeight(fullTabsAndButtonView)
                    : originalViewHeight;
            params = menuViewContainer.getLayoutParams();
            params.height -= crewGroupsViewHeight;
            menuViewContainer.setLayoutParams(params);
            menuViewContainer.requestLayout();
        } else if (!fullTabsAndButtonView.hasMultipleOptions()
                && containsView(R.id.crew_types_view_container, fullTabsAndButtonView)) {
            int originalViewHeight = selectCrewGroupsView.getViewOriginalHeight();
            int crewGroupsViewHeight = originalViewHeight == 0
                    ? AnimationHelper.measureHeight(fullTabsAndButtonView)
                    : originalViewHeight;
            clearContainer(R.id.crew_types_view_container);
            params = menuViewContainer.getLayoutParams();
            params.height += crewGroupsViewHeight;
            menuViewContainer.setLayoutParams(params);
            menuViewContainer.requestLayout();
        }
    }

    /**
     * Card payment takes priority over cash. When neither is allowed, the pager keeps whatever
     * work mode it had. This runs when the pager is created and again for each preliminary-info
     * result.
     */
    private void updateWorkMode() {
        MainMenuPagerView.WorkMode workMode = null;

        if (OrderManager.getInstance().isCardPaymentAllowed()) {
            workMode = MainMenuPagerView.WorkMode.FAST;
        } else if (OrderManager.getInstance().isCashPaymentAllowed()) {
            workMode = MainMenuPagerView.WorkMode.FULL;
        } else {
            return;
        }

        mainMenuPagerView.setWorkMode(workMode);
    }

    /**
     * The indicator is visible only in SELECTING_CREW_TYPE. refreshViews calls this right after
     * updateMenuViews, so it overrides any visibility that updateMenuViews set at once. Visibility
     * set later by animation end listeners is applied after this and stays.
     */
    private void updateTopBarPager() {
        switch (displayingType) {
            case SELECTING_CREW_TYPE:
                topBar.setPagerVisibility(View.VISIBLE);
                break;
            default:
                topBar.setPagerVisibility(View.GONE);
                break;
        }
    }

    /**
     * The tabs-and-button view is removed in the two suggested-address states and present in every
     * other state. On the animated path the container changes only when the crossfade ends.
     */
    private void updateTabsAndButton() {
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                if (containsView(R.id.menu_tabs_and_button_view_container, tabsAndButtonView)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        AnimationHelper.animateCrossfadeReverse(
                                tabsAndButtonContainer,
                                tabsAndButtonView,
                                () -> hideTabsAndButton());
                    } else {
                        clearContainer(R.id.menu_tabs_and_button_view_container);
                    }
                }
                break;
            default:
                if (!containsView(R.id.menu_tabs_and_button_view_container, tabsAndButtonView)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        AnimationHelper.animateCrossfadeAlt(
                                tabsAndButtonContainer,
                                tabsAndButtonView,
                                () -> showTabsAndButton());
                    } else {
                        replaceContainerView(R.id.menu_tabs_and_button_view_container, tabsAndButtonView);
                    }
                }
                break;
        }
    }

    /**
     * The top bar is removed in the two plain address states and present in every other state. It
     * is swapped at the end of the crossfade when animations are on.
     */
    private void updateTopBar() {
        switch (displayingType) {
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                if (containsView(R.id.top_bar_container, topBar)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        AnimationHelper.animateCrossfadeOut(
                                topBarContainer,
                                topBar,
                                () -> hideTopBar());
                    } else {
                        clearContainer(R.id.top_bar_container);
                    }
                }
                break;
            default:
                if (!containsView(R.id.top_bar_container, topBar)) {
                    if (getShouldUseAnimationsToReplaceViews()) {
                        AnimationHelper.animateCrossfade(
                                topBarContainer,
                                topBar, () -> showTopBar()
                        );
                    } else {
                        replaceContainerView(R.id.top_bar_container, topBar);
                    }
                }
                break;
        }
    }

    private void showTopBar() {
        replaceContainerView(R.id.top_bar_container, topBar);
    }

    private void hideTopBar() {
        clearContainer(R.id.top_bar_container);
    }

    /**
     * Each getter returns a new lambda for the matching show method. The animation helpers run it
     * as the final step, which completes the container swap.
     */
    private PropertyAnimator.EndListener getMainContainerCollapseEndListener() {
        return () -> showMainMenuCollapsed();
    }

    private PropertyAnimator.EndListener getAddressesViewShowEndListener() {
        return () -> showSuggestedAddresses();
    }

    private PropertyAnimator.EndListener getSelectCrewTypeShowEndListener() {
        return () -> showCrewTypeDetail();
    }

    private PropertyAnimator.EndListener getRequirementViewShowEndListener() {
        return () -> showRequirements();
    }

    private PropertyAnimator.EndListener getPaymentOptionsViewShowEndListener() {
        return () -> showPaymentOptions();
    }

    private PropertyAnimator.EndListener getSelectTackListShowEndListener() {
        return () -> showTrackList();
    }

    private PropertyAnimator.EndListener getPreOrderTimesViewShowEndListener() {
        return () -> showPreOrderTimes();
    }

    private void showTabsAndButton() {
        replaceContainerView(R.id.menu_tabs_and_button_view_container, tabsAndButtonView);
    }

    private void hideTabsAndButton() {
        clearContainer(R.id.menu_tabs_and_button_view_container);
    }

    /**
     * Puts the addresses view in place. With cash payment, the crew slot follows whether the
     * selection has items. After a pick from address selection, the menu slides out and the host
     * gets onMenuReset. Otherwise the crew groups are refreshed. When there are items, both crew
     * views go back to wrap-content height. The keyboard is hidden last.
     */
    private void showMainMenuCollapsed() {
        replaceContainerView(R.id.menu_view_container, selectAddressesView);
        if (OrderManager.getInstance().isCashPaymentAllowed()) {
            if (SelectionManager.getInstance().hasItems()) {
                replaceContainerView(R.id.crew_types_view_container, selectCrewGroupsView);
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
        }
        suggestedAddressesView.setViewExpanded(false);
        if (fromAddressSelection) {
            hideMenu();
            if (listener != null) {
                listener.onMenuReset();
            }
        } else {
            selectCrewGroupsView.refreshViews();
        }
        if (SelectionManager.getInstance().hasItems()) {
            AnimationHelper.wrapContentHeight(crewTypesView);
            AnimationHelper.wrapContentHeight(selectCrewGroupsView);
        }
        hideKeyboard(this);
    }

    private void showCrewTypeDetail() {
        // Places the detail pager and refreshes it, so it shows the crew type chosen before the
        // animation began.
        replaceContainerView(R.id.menu_view_container, crewGroupDetailInfoPagerView);
        crewGroupDetailInfoPagerView.refreshViews();
        topBar.setPagerVisibility(View.VISIBLE);
    }

    /**
     * Демонстрация последеков известных адресов
     */
    public void showSuggestedAddresses() {
        // new Handler() uses the looper of the calling thread. The 750 ms expansion is never
        // cancelled, so it can run after the state has changed. expandSuggestedAddresses checks
        // the state again only before showing the keyboard.
        replaceContainerView(R.id.menu_view_container, suggestedAddressesView);
        new Handler().postDelayed(() -> expandSuggestedAddresses(), 750);
    }

    /**
     * Разворачивание истории адресов
     */
    private void expandSuggestedAddresses() {
        // The keyboard opens only for the RECENT list and only if a suggested-address state is
        // still current when the delay ends. The list is expanded in every case.
        if (suggestedAddressesView.getDisplayType() == SuggestedAddressesView.DisplayType.RECENT
                && (displayingType.equals(AddressSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED)
                || displayingType.equals(AddressSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED))) {
            showKeyboard();
        }

        suggestedAddressesView.setViewExpanded(true);
    }

    /**
     * With cash payment, a blocked session with no crew leaves the crew slot empty. Otherwise the
     * full tabs go into the slot unless they offer a single option. With card payment only, the
     * slot is left as it is. In every case the pager ends on the requirements page.
     */
    private void showRequirements() {
        replaceContainerView(R.id.menu_view_container, mainMenuPagerView);
        if (OrderManager.getInstance().isCashPaymentAllowed()) {
            if (!SessionManager.getInstance().isNotBlocked() && !CrewRepository.getInstance().hasAnyCrew()) {
                clearContainer(R.id.crew_types_view_container);
            } else if (!containsView(R.id.crew_types_view_container, fullTabsAndButtonView)) {
                if (fullTabsAndButtonView.getVisibility() != View.VISIBLE && !fullTabsAndButtonView.isSingleOption()) {
                    fullTabsAndButtonView.setVisibility(VISIBLE);
                }

                if (!fullTabsAndButtonView.isSingleOption()) {
                    replaceContainerView(R.id.crew_types_view_container, fullTabsAndButtonView);
                }
            }
        }
        mainMenuPagerView.setSelectedPage(PaymentRequirementsPagesAdapter.REQUIREMENTS_PAGE);
    }

    /**
     * With cash payment, the full tabs first return to their default tab. Unlike showRequirements,
     * there is no blocked-session check, so the full tabs appear whenever they have more than one
     * option.
     */
    private void showPaymentOptions() {
        replaceContainerView(R.id.menu_view_container, mainMenuPagerView);
        if (OrderManager.getInstance().isCashPaymentAllowed()) {
            fullTabsAndButtonView.selectDefaultTab();
            if (fullTabsAndButtonView.getVisibility() != View.VISIBLE && !fullTabsAndButtonView.isSingleOption()) {
                fullTabsAndButtonView.setVisibility(VISIBLE);
            }

            if (!fullTabsAndButtonView.isSingleOption()) {
                replaceContainerView(R.id.crew_types_view_container, fullTabsAndButtonView);
            }
        }

        mainMenuPagerView.setSelectedPage(PaymentRequirementsPagesAdapter.PAYMENT_OPTIONS_PAGE);
    }

    /**
     * Puts the full tabs into the crew slot and makes them visible whatever the payment type or
     * option count.
     */
    private void showPreOrderTimes() {
        replaceContainerView(R.id.menu_view_container, mainMenuPagerView);
        if (fullTabsAndButtonView.getVisibility() != View.VISIBLE) {
            fullTabsAndButtonView.setVisibility(VISIBLE);
        }
        replaceContainerView(R.id.crew_types_view_container, fullTabsAndButtonView);

        mainMenuPagerView.setSelectedPage(PreOrderMenuPagesAdapter.PRE_ORDER_TIME_PAGE);
    }

    private void showTrackList() {
        allAddressEditing = false;

        // The track list is refreshed after it is placed so it shows the current stops. Touching
        // the top bar can then close it.
        replaceContainerView(R.id.menu_view_container, trackListView);
        trackListView.refreshViews();
        topBar.setPagerVisibility(View.GONE);

        topBar.setCloseByTouching(true);

        AnalyticsManager.getInstance().logTrackListShown();
    }

    private void showSpecTransportWorkTypes() {
        replaceContainerView(R.id.menu_view_container, specTransportWorkTypesView);
    }

    private void showAddSpecTransport() {
        replaceContainerView(R.id.menu_view_container, addSpecTransportTypeView);
        topBar.setPagerVisibility(View.VISIBLE);
    }

    private void showSpecTransportList() {
        replaceContainerView(R.id.menu_view_container, specTransportListView);
        topBar.setPagerVisibility(View.GONE);
    }

    private void showSpecTransportRequest() {
        replaceContainerView(R.id.menu_view_container, specTransportRequestView);
    }

    private void showPhoneView() {
        replaceContainerView(R.id.menu_view_container, requirementAdditionalView);
    }

    private void showCommentView() {
        replaceContainerView(R.id.menu_view_container, requirementAdditionalView);
    }

    /**
     * A one-shot listener that removes itself on the first global layout. The host then gets one
     * height report, measured after the pending layout pass.
     */
    private void notifyHeightAfterLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainActivityMenuView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (listener != null) {
                    listener.onHeightChanged(getMenuHeight());
                }
            }
        });
    }

    /**
     * Each current-company value starts a preliminary-info request on the io scheduler. flatMap
     * keeps earlier requests running, so results for companies that follow each other quickly can
     * all arrive, in any order. An error is logged and ends this subscription.
     */
    private void subscribePreliminaryInfo() {
        Disposable preliminaryInfo = VirtualServicesManager.getInstance().observeCurrentCompany()
                .flatMap(MainActivityMenuView::loadPreliminaryInfo)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<OrderPreliminaryInfo>) this::onPreliminaryInfo,
                        (Consumer<Throwable>) MainActivityMenuView::logPreliminaryInfoError);

        disposables.add(preliminaryInfo);
    }

    private static ObservableSource<OrderPreliminaryInfo> loadPreliminaryInfo(Company event) {
        // Runs the request on the io scheduler and turns it into an Observable so flatMap can
        // merge it.
        return OrderManager.getInstance().requestPreliminaryInfo().subscribeOn(io.reactivex.schedulers.Schedulers.io()).toObservable();
    }

    private void onPreliminaryInfo(@Nullable OrderPreliminaryInfo info) {
        // A null result is dropped. Otherwise the work mode is chosen again, the crew views are
        // refreshed, the detail pager is rebuilt, and both tabs views go back to wrap-content
        // height.
        if (info == null) return;

        updateWorkMode();
        if (this.selectCrewGroupsView != null) {
            this.selectCrewGroupsView.refreshViews();
        }
        if (this.crewGroupDetailInfoPagerView != null) {
            this.crewGroupDetailInfoPagerView.reinitialize();
            this.crewGroupDetailInfoPagerView.refreshViews();
        }
        if (this.tabsAndButtonView != null) {
            AnimationHelper.wrapContentHeight(this.tabsAndButtonView);
        }
        if (this.tabsAndButtonContainer != null) {
            AnimationHelper.wrapContentHeight(this.tabsAndButtonContainer);
        }
    }

    /**
     * The configuration values are not read. Any valid update only resumes the pager.
     */
    private void onConfigUpdated(ConfigData config) throws Exception {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.onResume();
        }
    }

    private void observePreDraw() {
        // The listener stays registered and returns true, so every frame draws as normal. Only the
        // first call builds the animator.
        getViewTreeObserver().addOnPreDrawListener(this::onPreDrawSlide);
    }

    @Override
    public void refreshViews() {
        // Does nothing while the view is detached. Otherwise it updates the containers, the pager
        // indicator, the top bar and the tabs in that order, then refreshes the children. The
        // one-shot measure flag is used up here.
        if (isAttached()) {
            updateMenuViews();
            updateTopBarPager();
            updateTopBar();
            updateTabsAndButton();
            refreshChildViews();
            if (needToMeasureView) {
                needToMeasureView = false;
                notifyHeightAfterLayout();
            }
        }
    }

    private void refreshChildViews() {
        if (selectAddressesView != null) selectAddressesView.refreshViews();
        if (tabsAndButtonView != null) tabsAndButtonView.refreshViews();
        if (suggestedAddressesView != null) suggestedAddressesView.refreshViews();
        if (topBar != null) topBar.refreshViews();
        if (selectCrewGroupsView != null) selectCrewGroupsView.refreshViews();
        if (mainMenuPagerView != null) {
            mainMenuPagerView.refreshViews();
        }
        if (fullTabsAndButtonView != null) fullTabsAndButtonView.refreshViews();

        // The track list is refreshed only while it is on screen. Other children are refreshed
        // whenever they exist.
        if (trackListView != null && trackListView.isShown()) {
            trackListView.refreshViews();
        }
    }

    public void stopSubscriptions() {
        if (tabsAndButtonView != null) tabsAndButtonView.clearSubscriptions();
        if (selectAddressesView != null) suggestedAddressesView.disposeSubscriptions();
        if (mainMenuPagerView != null) {
            mainMenuPagerView.onStop();
        }
        // clear() disposes the subscriptions and keeps the composite usable. The streams are
        // subscribed only in initViews, so this view does not subscribe to them again after this
        // call.
        disposables.clear();
    }

    private boolean onPreDrawSlide() {
        if (slideAnimation != null) return true;

        // Animates the bottom margin from 0 to -1000 in 150 ms with acceleration. Forward runs
        // hide the menu and backward runs show it, and onSlideEnd runs after each run.
        slideAnimation = AnimationHelper.createPropertyAnimator(
                this,
                AnimationHelper.AnimatedProperty.MARGIN_BOTTOM,
                0, -1000, 150);

        slideAnimation.setInterpolator(new AccelerateInterpolator());
        slideAnimation.setEndListener(() -> onSlideEnd());

        return true;
    }

    private void onSlideEnd() {
        // Only the end of a backward slide, when the menu is shown, changes the state. Editing all
        // addresses takes priority and clears both flags before showing EDITING_ALL_ADDRESS.
        if (allAddressEditing && !slideAnimation.isForward()) {
            fromAddressSelection = false;
            restoreByBackPress = false;
            setDisplayingType(AddressSelectionState.EDITING_ALL_ADDRESS);
            setTabsAndButtonDisplayingType(AddressSelectionState.EDITING_ALL_ADDRESS);
            refreshViews();
        } else if (fromAddressSelection && !slideAnimation.isForward()) {
            fromAddressSelection = false;
            if (restoreByBackPress) {
                restoreByBackPress = false;
                // lastDisplayingType is read before setDisplayingType moves it. For example, a
                // last state of SELECTING_DEPARTURE_ADDRESS returns to
                // SELECTING_DEPARTURE_FROM_SUGGESTED. If restoreByBackPress is false, only
                // fromAddressSelection is cleared and nothing is refreshed.
                if (lastDisplayingType == AddressSelectionState.SELECTING_DEPARTURE_ADDRESS) {
                    setDisplayingType(AddressSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED);
                    setTabsAndButtonDisplayingType(AddressSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED);
                } else if (lastDisplayingType == AddressSelectionState.SELECTING_ARRIVAL_ADDRESS) {
                    setDisplayingType(AddressSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED);
                    setTabsAndButtonDisplayingType(AddressSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED);
                }
                refreshViews();
            }
        }

        // Crew groups are refreshed after every backward slide, whichever branch ran above.
        if (selectCrewGroupsView != null && !slideAnimation.isForward()) {
            selectCrewGroupsView.refreshViews();
        }
    }

    /**
     * True only when leaving a plain departure or arrival address state for crew type,
     * requirements or payment options. For example, SELECTING_ARRIVAL_ADDRESS to
     * SELECTING_REQUIREMENTS gives true, and SELECTING_CREW_TYPE to SELECTING_REQUIREMENTS gives
     * false. Those two address states are the only ones restorePreviousDisplayingType can return
     * to, apart from its default.
     */
    private boolean isTransitionAllowed(AddressSelectionState newType) {
        return displayingType != null && newType != null
                && (displayingType == AddressSelectionState.SELECTING_DEPARTURE_ADDRESS
                || displayingType == AddressSelectionState.SELECTING_ARRIVAL_ADDRESS)
                && (newType == AddressSelectionState.SELECTING_CREW_TYPE
                || newType == AddressSelectionState.SELECTING_REQUIREMENTS
                || newType == AddressSelectionState.SELECTING_PAYMENT_OPTIONS);
    }

    public boolean handleBackPressed() {
        // Touch-to-close is turned back on before anything else. The children are then asked in a
        // fixed order, and the first one that handles back consumes it. Reordering the checks
        // changes which screen closes first. A false result leaves back handling to the host.
        topBar.setCloseByTouching(true);

        if (suggestedAddressesView != null && suggestedAddressesView.submitAddress()) {
            AnalyticsManager.getInstance().logMapTabOpened();
            return true;
        }
        if (crewGroupDetailInfoPagerView != null && crewGroupDetailInfoPagerView.handleBack()) {
            return true;
        }
        if (specTransportRequestView != null && specTransportRequestView.handleBackPressed()) {
            return true;
        }
        if (specTransportListView != null && specTransportListView.handleBack()) {
            return true;
        }
        if (addSpecTransportTypeView != null && addSpecTransportTypeView.goBack()) {
            return true;
        }
        if (specTransportWorkTypesView != null && specTransportWorkTypesView.handleBackPressed()) {
            return true;
        }
        if (mainMenuPagerView != null && mainMenuPagerView.handleBack()) {
            return true;
        }
        if (requirementAdditionalView != null && requirementAdditionalView.handleBack()) {
            return true;
        }
        if (trackListView != null && trackListView.handleBack()) {
            AnalyticsManager.getInstance().logTrackListClosed();
            return true;
        }

        return false;
    }

    /**
     * This public no-argument version asks the tabs view to hide the keyboard. The
     * hideKeyboard(this) calls elsewhere use a different overload.
     */
    public void hideKeyboard() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.hideKeyboard();
        }
    }

    /**
     * previousDisplayingType changes only on the transitions isTransitionAllowed accepts, while
     * lastDisplayingType changes on every call. This method does not refresh the layout, so
     * callers call refreshViews themselves once the state is set.
     */
    public void setDisplayingType(@NonNull AddressSelectionState newType) {
        if (isTransitionAllowed(newType)) {
            previousDisplayingType = displayingType;
        }
        lastDisplayingType = displayingType;
        displayingType = newType;

        // Plain address states also tell AddressRepository which marker panel is active. All other
        // states leave the panel as it was.
        if (newType == AddressSelectionState.SELECTING_ARRIVAL_ADDRESS) {
            AddressRepository.getInstance().setAddressPanel(MarkerKind.ARRIVAL);
        } else if (newType == AddressSelectionState.SELECTING_DEPARTURE_ADDRESS) {
            AddressRepository.getInstance().setAddressPanel(MarkerKind.DEPARTURE);
        }

        displayingType = newType;
        setSelectedAddressType(newType);
        setTabsAndButtonDisplayingType(newType);

        if (topBar != null) {
            // The click handler is chosen for the new state, and the same dark style, hidden
            // title, back-button state and start gravity are applied each time.
            topBar.setClickListener(createTopBarClickListener(displayingType));
            topBar.setBackgroundType(ColorScheme.DARK_TRANSPARENT);
            topBar.setShouldShowTitle(false);
            topBar.setBackButtonState(true, true);
            topBar.setTitleGravity(Gravity.START);
        }

        // The host hears about every state change, including ones caused by internal restores and
        // slide ends.
        if (listener != null) {
            listener.onStateChanged(newType);
        }
    }

    /**
     * Turns the menu state into the tabs view's own state type. Address and suggested-address
     * states have no entry of their own and map to NOTHING_SELECTED.
     */
    private void setTabsAndButtonDisplayingType(AddressSelectionState displayingType) {
        OrderSelection changedType = null;

        switch (displayingType) {
            case SELECTING_REQUIREMENTS:
                changedType = OrderSelection.SELECTING_REQUIREMENTS;
                break;
            case SELECTING_CREW_TYPE:
                changedType = OrderSelection.SELECTING_CREW_TYPE;
                break;
            case SELECTING_PAYMENT_OPTIONS:
                changedType = OrderSelection.SELECTING_PAYMENT_OPTIONS;
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                changedType = OrderSelection.SELECTING_SPECIAL_TRANSPORT_REQUEST;
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                changedType = OrderSelection.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                break;
            case ADDING_SPECIAL_TRANSPORT:
                changedType = OrderSelection.ADDING_SPECIAL_TRANSPORT;
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                changedType = OrderSelection.SELECTING_WORK_TYPE;
                break;
            case SELECTING_PRE_ORDER_TIME:
                changedType = OrderSelection.SELECTING_PRE_ORDER_TIME;
                break;
            case ADDING_COMMENT:
                changedType = OrderSelection.ADDING_COMMENT;
                break;
            case ADDING_PHONE:
                changedType = OrderSelection.ADDING_PHONE;
                break;
            case EDITING_ALL_ADDRESS:
                changedType = OrderSelection.EDITING_ALL_ADDRESS;
                break;
            default:
                changedType = OrderSelection.NOTHING_SELECTED;
                break;
        }

        tabsAndButtonView.setDisplayingType(changedType);
    }

    /**
     * Only departure and arrival states, plain or suggested, point the address and suggested views
     * at a marker. Other states leave those views unchanged.
     */
    private void setSelectedAddressType(AddressSelectionState newType) {
        switch (newType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_ARRIVAL_ADDRESS:
                selectAddressesView.setDisplayingType(AddressTarget.SELECTING_ARRIVAL_ADDRESS);
                suggestedAddressesView.setSelectionType(MarkerKind.ARRIVAL);
                break;
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_ADDRESS:
                selectAddressesView.setDisplayingType(AddressTarget.SELECTING_DEPARTURE_ADDRESS);
                suggestedAddressesView.setSelectionType(MarkerKind.DEPARTURE);
                break;
            default:
                break;
        }
    }

    /**
     * NONE is treated as departure. Any other marker kind returns early without changing the state
     * or fromAddressSelection.
     */
    private void applyAddressSelection(MarkerKind type, boolean fromSelection) {
        AddressSelectionState newType;
        switch (type) {
            case NONE:
            case DEPARTURE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                fromAddressSelection = fromSelection;
                newType = AddressSelectionState.SELECTING_DEPARTURE_ADDRESS;
                break;
            case ARRIVAL:
                fromAddressSelection = fromSelection;
                newType = AddressSelectionState.SELECTING_ARRIVAL_ADDRESS;
                break;
            default:
                return;
        }
        setDisplayingType(newType);
    }

    private void resetSuggestedAddressInput() {
        suggestedAddressesView.resetAddressInput();
    }

    /**
     * The Boolean is always true here because of the filter. The pager is just resumed.
     */
    private void refreshPagerOnResume(Boolean flag) throws Exception {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.onResume();
        }
    }

    /**
     * Runs once, when the client loading-state stream completes. It resumes the pager and
     * refreshes the three views that show client-dependent options.
     */
    private void refreshAllMenus() {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.onResume();
        }

        if (tabsAndButtonView != null) {
            tabsAndButtonView.refreshViews();
        }

        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.refreshViews();
        }

        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.refreshViews();
        }
    }

    /**
     * Because shouldUpdate filters the stream, the Boolean is always true. The only effect is
     * resuming the pager.
     */
    private void updateFooterButton(Boolean nothingSelected) throws Exception {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.onResume();
        }
    }

    /**
     * shouldRefresh and shouldUpdate return their input unchanged, so they let only true values
     * through.
     */
    private static boolean shouldRefresh(Boolean value) {
        return value;
    }

    private static boolean shouldUpdate(Boolean value) {
        return value;
    }

    /**
     * Every stream has its own error handler. All of them pass the exception to AppLogger, after
     * which that stream has ended.
     */
    private static void logPreliminaryInfoError(Throwable e) {
        AppLogger.getInstance().logException(e);
    }

    private static void logPagerError(Throwable e) {
        AppLogger.getInstance().logException(e);
    }

    private static void logMenuError(Throwable e) {
        AppLogger.getInstance().logException(e);
    }

    private static void logStreamError(Throwable e) {
        AppLogger.getInstance().logException(e);
    }

    private static void logStorageError(Throwable e) {
        AppLogger.getInstance().logException(e);
    }

    @Override
    public void onSuggestedAddressPicked() {
        suggestedAddressesView.setSelectionType(MarkerKind.DEPARTURE);
        suggestedAddressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);

        setShouldUseAnimationsToReplaceViews(!allAddressEditing);
        setDisplayingType(AddressSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED);
        refreshViews();

        if (listener != null) {
            listener.onSuggestedShown();
        }
    }

    @Override
    public void onArrivalAddressPicked() {
        suggestedAddressesView.setSelectionType(MarkerKind.ARRIVAL);
        suggestedAddressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);

        setShouldUseAnimationsToReplaceViews(!allAddressEditing);
        setDisplayingType(AddressSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshViews();

        if (listener != null) {
            listener.onArrivalSuggestedShown();
        }
    }

    @Override
    public void onAddressListTouched() {
        suggestedAddressClicked = true;
    }

    @Override
    public void onAddressClicked() {
        allAddressEditing = true;
    }

    @Override
    public void onCrewGroupsChanged() {
        if (crewGroupDetailInfoPagerView != null
                && displayingType != AddressSelectionState.SELECTING_CREW_TYPE
                && !OrderDataManager.getInstance().isActive()) {
            crewGroupDetailInfoPagerView.reinitialize();
            crewGroupDetailInfoPagerView.refreshViews();
        }
        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.refreshViews();
        }
    }

    @Override
    public void onCrewGroupSelected() {
        if (listener != null) {
            listener.onCrewTypesRequested();
        }
    }

    @Override
    public boolean isMenuCrewSelectable() {
        int canMake = specTransportRequestView.getErrorMessageId();
        if (canMake != -1) {
            showCityOfferDialog(canMake);
        }
        return canMake == -1;
    }

    @Override
    public void setDisplayingType(@NonNull OrderSelection newType) {
        setShouldUseAnimationsToReplaceViews(true);
        switch (newType) {
            case NOTHING_SELECTED:
                // NOTHING_SELECTED goes back to the saved address state, or to departure when none
                // is saved, before the host is told.
                restorePreviousDisplayingType();
                refreshViews();

                if (listener != null) {
                    listener.onNothingSelected();
                }
                break;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(AddressSelectionState.SELECTING_PAYMENT_OPTIONS);
                refreshViews();
                topBar.setCloseByTouching(true);
                fullTabsAndButtonView.setSelectedTab(0);
                return;
            case SELECTING_REQUIREMENTS:
                hideKeyboard(this);
                setDisplayingType(AddressSelectionState.SELECTING_REQUIREMENTS);
                refreshViews();
                topBar.setCloseByTouching(true);
                fullTabsAndButtonView.setSelectedTab(1);
                return;
            case SELECTING_CREW_TYPE:
                setDisplayingType(AddressSelectionState.SELECTING_CREW_TYPE);
                refreshViews();
                break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(AddressSelectionState.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                refreshViews();
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(AddressSelectionState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                refreshViews();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(AddressSelectionState.ADDING_SPECIAL_TRANSPORT);
                refreshViews();
                break;
            case SELECTING_WORK_TYPE:
                setDisplayingType(AddressSelectionState.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                refreshViews();
                topBar.setCloseByTouching(false);
                return;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(AddressSelectionState.SELECTING_PRE_ORDER_TIME);
                refreshViews();
                topBar.setCloseByTouching(true);
                fullTabsAndButtonView.setSelectedTab(2);
                return;
            default:
                return;
        }

        topBar.setCloseByTouching(true);
    }

    @Override
    public void onAddingComment() {
        setDisplayingType(AddressSelectionState.ADDING_COMMENT);
        refreshViews();
    }

    @Override
    public void onAddingPhone() {
        setDisplayingType(AddressSelectionState.ADDING_PHONE);
        refreshViews();
    }

    public void onCommentUpdated() {
        commentView.refreshViews();
    }

    /**
     * Discards the phone number and returns to requirements.
     */
    @Override
    public void onCancelOrder() {
        OrderManager.getInstance().setPhoneToDial(null);
        setDisplayingType(OrderSelection.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onRequirementToggled() {
        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.refreshViews();
        }
        if (tabsAndButtonView != null) {
            tabsAndButtonView.refreshViews();
        }
    }

    @Override
    public void onKeepOrder() {
        // Only passes the event to the host. The entered phone number and the menu state stay as
        // they are.
        if (listener != null) {
            listener.onRequirementsRequested();
        }
    }

    @Override
    public void onFooterNextClicked() {
        if (crewGroupDetailInfoPagerView != null) {
            crewGroupDetailInfoPagerView.applySelection();
        }
        if (selectAddressesView != null) {
            selectAddressesView.refreshViews();
        }
        if (listener != null) {
            listener.onAddressesUpdated();
        }

        onMenuCancelled();
    }

    public void onOrderReset() {
        // Empties the selection store and the crew before the pager adapter is marked dirty, so
        // the pager rebuilds from empty data. With cash payment, the full tabs slot and the
        // container height are adjusted to the new option count.
        SelectionManager.getInstance().clearStore();
        CrewRepository.getInstance().clearCrew();

        if (mainMenuPagerView != null) {
            mainMenuPagerView.markAdapterDirty();
            mainMenuPagerView.refreshViews();
        }

        if (OrderManager.getInstance().isCashPaymentAllowed()) {
            updateCrewTypesContainer();
            if (fullTabsAndButtonView != null) {
                fullTabsAndButtonView.refreshViews();
            }
        }
    }

    private void applyOrderComment() {
        // Both onCommentSelected and onDone end here. The comment text is stored, then the flow
        // returns to requirements.
        OrderManager.getInstance().setComment(commentView.getOrderComment());
        setDisplayingType(OrderSelection.SELECTING_REQUIREMENTS);
    }

    private void restorePreviousDisplayingType() {
        // Falls back to departure address when no previous state has been recorded. The field is
        // never cleared, so repeated restores return to the same state.
        final AddressSelectionState targetState = previousDisplayingType == null
                ? AddressSelectionState.SELECTING_DEPARTURE_ADDRESS
                : previousDisplayingType;
        setDisplayingType(targetState);
    }

    @Override
    public void onPaymentCancelled() {
        // Payment cancel and confirm only pass the tabs view to the host, which shows or hides it.
        if (listener != null) {
            listener.onTabsShown(tabsAndButtonView);
        }
    }

    @Override
    public void onPaymentConfirmed() {
        if (listener != null) {
            listener.onTabsHidden(tabsAndButtonView);
        }
    }

    private void closeTrackList(View view) {
        if (trackListView != null) {
            trackListView.handleBack();
        }
    }

    /**
     * Same as closeTrackList, but it also logs that the track list was closed.
     */
    private void onTrackListCancel(View view) {
        if (trackListView != null) {
            trackListView.handleBack();
            AnalyticsManager.getInstance().logTrackListClosed();
        }
    }

    private void onMainMenuPagerCancel(View view) {
        if (mainMenuPagerView != null) {
            mainMenuPagerView.handleBack();
        }
    }

    private void onCrewGroupDetailCancel(View view) {
        if (crewGroupDetailInfoPagerView != null) {
            crewGroupDetailInfoPagerView.handleBack();
        }
    }

    private void onSuggestedAddressesCancel(View view) {
        if (suggestedAddressesView != null) {
            // The map-tab event is logged before submitAddress, whatever submitAddress returns.
            AnalyticsManager.getInstance().logMapTabOpened();
            suggestedAddressesView.submitAddress();
        }
    }

    private void hideRequirementAdditional(View view) {
        if (requirementAdditionalView != null) {
            requirementAdditionalView.handleBack();
        }
    }

    private void hideSpecTransportRequest(View view) {
        if (specTransportRequestView != null) {
            specTransportRequestView.handleBackPressed();
        }
    }

    private void hideSpecTransportList(View view) {
        if (specTransportListView != null) {
            specTransportListView.handleBack();
        }
    }

    private void hideAddSpecTransport(View view) {
        if (addSpecTransportTypeView != null) {
            addSpecTransportTypeView.goBack();
        }
    }

    private void hideSpecTransportWorkTypes(View view) {
        if (specTransportWorkTypesView != null) {
            specTransportWorkTypesView.handleBackPressed();
        }
    }

    private void showCityOfferDialog(int cityOfferId) {
        // The dialog is shown only when the context is a BaseDialogActivity. Otherwise no dialog
        // appears, although isMenuCrewSelectable still refuses the selection.
        if (getContext() instanceof BaseDialogActivity) {
            final BaseDialogActivity activity = (BaseDialogActivity) getContext();
            final MessageDialog dialog = new MessageDialog();
            dialog.setMessage(cityOfferId);
            dialog.showSafely(activity.getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", activity);
        }
    }

    @Override
    public void onPreOrderRequested() {
        if (addSpecTransportTypeView != null) {
            addSpecTransportTypeView.refreshViews();
        }
    }

    @Override
    public void onCommentSelected() {
        applyOrderComment();
    }

    @Override
    public void onDone() {
        applyOrderComment();
    }

    @Override
    public void onCreateOrderRequested() {
        if (listener != null) {
            listener.onLayoutRefreshed();
        }

        if (selectCrewGroupsView != null) {
            selectCrewGroupsView.refreshAdapter();
        }
    }

    @Override
    public void onDepartureSelected() {
        // Moves to arrival without calling refreshViews, so the containers change only on a later
        // refresh. The host is told through onTimeChanged.
        setDisplayingType(AddressSelectionState.SELECTING_ARRIVAL_ADDRESS);

        if (listener != null) {
            listener.onTimeChanged();
        }
    }

    @Override
    public void onArrivalSelected() {
        // The state is set first, then the animation flag, and both are set before refreshViews so
        // the EDITING_ALL_ADDRESS swap uses them. When all addresses are being edited, the swap
        // has no animation.
        setDisplayingType(AddressSelectionState.EDITING_ALL_ADDRESS);
        setShouldUseAnimationsToReplaceViews(!allAddressEditing);
        setTabsAndButtonDisplayingType(AddressSelectionState.EDITING_ALL_ADDRESS);
        refreshViews();
    }

    public void showAllAddressesEditing() {
        onArrivalSelected();

        if (listener != null) {
            listener.onAllAddressesEditingShown();
        }
    }

    @Override
    public void onArrivalSearchRequested() {
        // Keeps whatever animation flag is already set, unlike the picked-address handlers.
        suggestedAddressesView.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        setDisplayingType(AddressSelectionState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshViews();

        if (listener != null) {
            listener.onMenuCollapsed();
        }
    }

    @Override
    public void onEntranceRequested() {
        setShouldUseAnimationsToReplaceViews(true);
        setDisplayingType(AddressSelectionState.SELECTING_DEPARTURE_FROM_SUGGESTED);
        // setDisplayingType has just set the selection to DEPARTURE through
        // setSelectedAddressType. Calling this afterwards puts the focus on the entrance field
        // instead.
        suggestedAddressesView.setSelectionType(MarkerKind.DEPARTURE_ENTRANCE_IN_FOCUS);
        refreshViews();

        if (listener != null) {
            listener.onSuggestedShown();
        }
    }

    @Override
    public void onPhoneRequested() {
        final String phoneNumber = phoneToDialView.getPhoneNumber();

        // An empty entry clears the stored phone and returns to requirements. An invalid number
        // shows the warning dialog, if the context is an AppCompatActivity, and leaves the state
        // unchanged. A valid number is stored and the flow returns to requirements.
        if (TextUtils.isEmpty(phoneNumber)) {
            OrderManager.getInstance().setPhoneToDial(null);
        } else if (!AuthManager.getInstance().isValidPhone(phoneNumber)) {
            if (getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
                final androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getContext();
                final CancelOrderWarningDialog dialog = new CancelOrderWarningDialog();
                dialog.setListener(this);
                dialog.show(activity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
            }

            return;
        } else {
            OrderManager.getInstance().setPhoneToDial(phoneNumber);
        }

        setDisplayingType(OrderSelection.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onMyOrdersRequested() {
        if (listener != null) {
            listener.onOpenOrdersRequested();
        }
    }

    @Override
    public void onCardRequired() {
        if (listener != null) {
            listener.onAddCardRequested();
        }
    }

    @Override
    public void onSpecialTransportRequested() {
        if (listener != null) {
            listener.onTabsClosed();
        }
    }

    @Override
    public void onCrewTypesChanged() {
        if (listener != null) {
            listener.onCrewTypesChanged();
        }
        if (tabsAndButtonView != null) {
            tabsAndButtonView.refreshViews();
        }
    }

    @Override
    public void onAddAddressClicked() {
        // Clears the last stop and selects the position before the stop count. For example, with 3
        // stops, position 2 is selected. Then it behaves like an arrival pick, with animations off
        // because allAddressEditing was just set.
        allAddressEditing = true;
        OrderManager.getInstance().getSelection().setLastStop(null);
        final int newIndex = OrderManager.getInstance().getSelection().getStopTotal();
        OrderManager.getInstance().setSelectedPosition(newIndex - 1);
        onArrivalAddressPicked();
    }

    @Override
    public void animateToExpanded(View view, View view1, View view2, View[] views, int value, int value1,
                                  PropertyAnimator.EndListener endListener) {
        // Both animation requests go to the host. With no listener, the animation does not run and
        // endListener is never called.
        if (listener != null) {
            listener.animateViewsExpanded(view, view1, view2, views, value, value1, endListener);
        }
    }

    @Override
    public void animateToCollapsed(View view, View view1, View view2, View[] views, int value,
                                   PropertyAnimator.EndListener endListener) {
        if (listener != null) {
            listener.animateViewsCollapsed(view, view1, view2, views, value, endListener);
        }
    }

    @Override
    public void onAddressTextChanged(MarkerKind type, String value) {
        if (listener != null) {
            listener.onAddressTextChanged(type, value);
        }
    }

    @Override
    public void onAddressSelectionClosed(MarkerKind type, boolean fromSelection) {
        // While all addresses are being edited, closing without a pick returns to
        // EDITING_ALL_ADDRESS, and a pick applies the selection with animations on. In normal mode
        // the selection is always applied. Afterwards the suggested view is pointed at the closed
        // marker kind, the layout refreshes and the host is told.
        if (allAddressEditing) {
            if (!fromSelection) {
                setDisplayingType(AddressSelectionState.EDITING_ALL_ADDRESS);
                setTabsAndButtonDisplayingType(AddressSelectionState.EDITING_ALL_ADDRESS);
            } else {
                applyAddressSelection(type, fromSelection);
                setShouldUseAnimationsToReplaceViews(true);
            }
        } else {
            applyAddressSelection(type, fromSelection);
        }
        suggestedAddressesView.setSelectionType(type);
        refreshViews();

        if (listener != null) {
            listener.onAddressSelected(type);
        }
    }

    @Override
    public void onOrderStarted() {
        // The pager and the full tabs are rebuilt as new instances. The containers keep the old
        // instances until a state change swaps them in again, because containsView no longer
        // matches.
        createMainMenuPager();
        createFullTabsView();
        if (tabsAndButtonView != null) {
            tabsAndButtonView.setUseAnimation(true);
            tabsAndButtonView.refreshViews();
        }

        if (topBar != null) {
            topBar.refreshViews();
        }

        if (selectAddressesView != null) {
            selectAddressesView.refreshViews();
        }

        if (listener != null) {
            listener.onAddressesUpdated();
        }

        if (mainMenuPagerView != null) {
            mainMenuPagerView.markAdapterDirty();
        }
    }

    @Override
    public void setConfirmEnabled(boolean enabled) {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.setFooterButtonState(enabled);
        }
    }

    /**
     * This turns selection on or off inside the crew groups view. setSelectionEnabled instead
     * gates onCrewTypeChosen in this class.
     */
    @Override
    public void setCrewTypesEnabled(boolean enabled) {
        selectCrewGroupsView.setSelectable(enabled);
    }

    @Override
    public void setSelectionEnabled(boolean clickable) {
        crewTypesClickable = clickable;
    }

    @Override
    public void setPagerState(boolean enabled) {
        mainMenuPagerView.setScrollable(enabled);
    }

    @Override
    public void refreshTabsAndTopBar() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.refreshViews();
        }

        if (topBar != null) {
            topBar.refreshViews();
        }

        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.refreshViews();
        }
    }

    @Override
    public void onClientTypeCleared() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.refreshViews();
        }

        if (topBar != null) {
            topBar.refreshViews();
        }

        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.refreshViews();
        }
    }

    @Override
    public void onPageSelected(int page) {
        // The page constants come from two adapters and are checked in this order, so if two share
        // a value the earlier branch wins. The pre-order page is recognised only with cash
        // payment. The tabs view is refreshed after every page change.
        if (page == PaymentRequirementsPagesAdapter.PAYMENT_OPTIONS_PAGE) {
            setTabsAndButtonDisplayingType(AddressSelectionState.SELECTING_PAYMENT_OPTIONS);
            if (fullTabsAndButtonView != null) {
                fullTabsAndButtonView.setSelectedTab(0);
            }
        } else if (page == PaymentRequirementsPagesAdapter.REQUIREMENTS_PAGE) {
            setTabsAndButtonDisplayingType(AddressSelectionState.SELECTING_REQUIREMENTS);
            if (fullTabsAndButtonView != null) {
                fullTabsAndButtonView.setSelectedTab(1);
            }
        } else if (page == PreOrderMenuPagesAdapter.PRE_ORDER_TIME_PAGE
                && OrderManager.getInstance().isCashPaymentAllowed()) {
            setTabsAndButtonDisplayingType(AddressSelectionState.SELECTING_PRE_ORDER_TIME);
            if (fullTabsAndButtonView != null) {
                fullTabsAndButtonView.setSelectedTab(2);
            }
        }
        tabsAndButtonView.refreshViews();
    }

    @Override
    public void onPaymentTabClick() {
        if (OrderManager.getInstance().isCashPaymentAllowed()) {
            if (mainMenuPagerView != null) {
                mainMenuPagerView.setSelectedPage(DestroyablePagerAdapter.PAYMENT_OPTIONS_PAGE);
                setTabsAndButtonDisplayingType(AddressSelectionState.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    @Override
    public void onRequirementsTabClick() {
        if (OrderManager.getInstance().isCashPaymentAllowed()) {
            if (mainMenuPagerView != null) {
                mainMenuPagerView.setSelectedPage(DestroyablePagerAdapter.REQUIREMENTS_PAGE);
                setTabsAndButtonDisplayingType(AddressSelectionState.SELECTING_REQUIREMENTS);
            }
        }
    }

    @Override
    public void onPreOrderTabClick() {
        if (OrderManager.getInstance().isCashPaymentAllowed()) {
            if (mainMenuPagerView != null) {
                mainMenuPagerView.setSelectedPage(PreOrderMenuPagesAdapter.PRE_ORDER_TIME_PAGE);
                setTabsAndButtonDisplayingType(AddressSelectionState.SELECTING_PRE_ORDER_TIME);
            }
        }
    }

    @Override
    public void onCrewTypeChosen(CrewType crewType) {
        if (crewTypesClickable) {
            crewGroupDetailInfoPagerView.setSelectedCrewType(crewType);
            setDisplayingType(AddressSelectionState.SELECTING_CREW_TYPE);
            setShouldUseAnimationsToReplaceViews(true);
            refreshViews();

            AnalyticsManager.getInstance().logCrewTypeSelected();
        }
    }

    @Override
    public void onPaymentOptionsChanged() {
        if (fullTabsAndButtonView != null) {
            fullTabsAndButtonView.refreshViews();
        }
    }

    @Override
    public void onMenuCancelled() {
        restorePreviousDisplayingType();
        refreshViews();

        if (listener != null) {
            listener.onNothingSelected();
        }
    }

    public void onPaymentOptionsClosed() {
        restorePreviousDisplayingType();
        refreshViews();

        if (listener != null) {
            listener.onNothingSelected();
        }
    }

    public void onRequirementsClosed() {
        restorePreviousDisplayingType();
        refreshViews();

        if (listener != null) {
            listener.onNothingSelected();
        }
    }

    @Override
    public void onBackRequested() {
        restorePreviousDisplayingType();
        setShouldUseAnimationsToReplaceViews(true);
        refreshViews();

        if (listener != null) {
            listener.onNothingSelected();
        }
    }

    @Override
    public void onPageClosed() {
        restorePreviousDisplayingType();
        setShouldUseAnimationsToReplaceViews(true);
        refreshViews();

        if (listener != null) {
            listener.onNothingSelected();
        }
    }

    /**
     * Sums the last measured heights without measuring again. Views not yet measured add 0. For
     * example, 300 + 120 + 200 gives 620.
     */
    public int getChildViewsHeight() {
        int height = 0;
        if (selectAddressesView != null) {
            height += selectAddressesView.getMeasuredHeight();
        }
        if (tabsAndButtonView != null) {
            height += tabsAndButtonView.getMeasuredHeight();
        }
        return selectCrewGroupsView != null ? height + selectCrewGroupsView.getMeasuredHeight() : height;
    }

    public AddressSelectionState getDisplayingType() {
        return displayingType;
    }

    public io.reactivex.subjects.BehaviorSubject<Integer> getHeightMeasureSubject() {
        return heightMeasureSubject;
    }

    /**
     * Unlike getChildViewsHeight, this measures each view again through AnimationHelper, so it
     * reflects current content even for views not yet laid out.
     */
    public int getMenuHeight() {
        int height = 0;
        if (selectAddressesView != null) {
            height += AnimationHelper.measureHeight(selectAddressesView);
        }
        if (tabsAndButtonView != null) {
            height += AnimationHelper.measureHeight(tabsAndButtonView);
        }
        return selectCrewGroupsView != null
                ? height + AnimationHelper.measureHeight(selectCrewGroupsView)
                : height;
    }

    public View getMenuTabsAndButtonView() {
        return tabsAndButtonView;
    }

    /**
     * The callbacks the host implements. onHeightChanged receives the getMenuHeight sum, and
     * onStateChanged fires for every setDisplayingType call.
     */
    public interface MainActivityMenuListener {
        void onNothingSelected();

        void onMenuReset();

        void onAddressesUpdated();

        void onRequirementsRequested();

        void onCrewTypesRequested();

        void animateViewsExpanded(View view, View view1, View view2, View[] views, int value, int value1,
                                  PropertyAnimator.EndListener endListener);

        void animateViewsCollapsed(View view, View view1, View view2, View[] views, int value,
                                   PropertyAnimator.EndListener endListener);

        void onAddressSelected(MarkerKind type);

        void onAddressTextChanged(MarkerKind type, String value);

        void onStateChanged(AddressSelectionState state);

        void onTabsShown(MenuTabsAndButtonView tabsAndButtonView);

        void onTabsHidden(MenuTabsAndButtonView tabsAndButtonView);

        void onHeightChanged(int height);

        void onLayoutRefreshed();

        void onTabsClosed();

        void onMenuCollapsed();

        void onSuggestedShown();

        void onCrewTypesChanged();

        void onArrivalSuggestedShown();

        void onTimeChanged();

        void onAllAddressesEditingShown();

        void onOpenOrdersRequested();

        void onAddCardRequested();
    }
}
