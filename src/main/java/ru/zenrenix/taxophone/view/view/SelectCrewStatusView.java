/*
 * Shows the status of a crew order in one panel: checking for crews, none available, crew found,
 * on the way, arrived, in queue, elapsed time, and an auto-search block with the departure and
 * arrival addresses and the price. Each public show method switches the view groups so that one
 * status block is visible, reading the current order, draft selection and prices from the
 * OrderManager and SessionManager singletons. All cancel buttons lead to requestOrderCancel, which
 * either passes the request to the listener or shows a confirmation dialog whose confirmation
 * resets the views and notifies the listener. init wires the buttons once, at construction, from
 * the order mode at that moment, and moves the cancel button with ConstraintSet links to fit
 * whichever side button is shown. The order mark kept by OrderManager under the order id is shared
 * by accelerateOrder, isClientComing and cancelPreliminaryOrder.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.cancelreasons.CancelReasonRepository;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.dialogs.CancelCrewOrderDialog;
import ru.zenrenix.taxophone.view.dialogs.ConfirmationDialog;
import ru.zenrenix.taxophone.view.activities.base.BaseDialogActivity;
import ru.zenrenix.taxophone.view.view.cancel.OrderState;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The hosting context must be a BaseDialogActivity, because both cancel dialogs cast getContext()
 * to it to get the fragment manager.
 */
public class SelectCrewStatusView extends BaseView {

    /**
     * Every constructor ends in init, so the layout is inflated and all fields are bound before
     * any show method can be called.
     */
    public SelectCrewStatusView(Context context) {
        super(context);
        init();
    }

    public SelectCrewStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectCrewStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Set once showCrewOnTheWay has told the listener; showUnavailable and
     * showOrderStatusWithoutTransition clear it so that the next on-the-way state notifies again.
     */
    private boolean onTheWayNotified;
    private TextView orderAcceptedText;
    private TextView preliminaryCostStatus;

    /**
     * May be null; every callback site checks it first, and finishCancel also skips resetViews
     * while it is null.
     */
    private Listener listener;
    private View drivingStatusDivider;
    private ConstraintLayout rootLayout;

    /**
     * Each Group shows or hides a set of views from the inflated layout together; the show methods
     * set these groups so that one status block is visible at a time.
     */
    private Group checkingAvailabilityGroup;
    private Group unavailableStatusGroup;
    private Group availableStatusGroup;
    private Group drivingStatusGroup;
    private Group autoSearchGroup;
    private Group priceGroup;

    private TextView checkingAvailabilityText;
    private TextView unavailableStatusText;
    private TextView drivingStatusText;
    private TextView autoSearchDepartureTitle;
    private TextView autoSearchDepartureSubtitle;
    private TextView autoSearchDepartureHolder;
    private TextView autoSearchArrivalTitle;
    private TextView autoSearchArrivalSubtitle;
    private TextView autoSearchArrivalHolder;
    private TextView autoSearchPriorTime;
    private TextView preliminaryCostValueText;

    private Button checkingAvailabilityCancelButton;
    private Button autoSearchCancelButton;
    private Button drivingStatusCancelButton;
    private Button autoSearchOrdersButton;
    private Button accelerationButton;
    /**
     * Unlike the other buttons, this one is assigned in setupClientIsComingButton and not in
     * bindViews, so it stays null until init reaches that call.
     */
    private Button clientIsComingButton;

    /**
     * Shown instead of the prior time while a preorder still lacks a start time or vehicle info.
     */
    private ProgressBar priorTimeProgress;

    /**
     * Fills the auto-search block from the active order. The departure text comes from the draft
     * selection's first stop when its coordinates match the order's first stop, and from the
     * order's own address otherwise. The arrival text and the price block come from
     * bindRouteAddresses and setOrderPriceBlock.
     */
    public void showAutoSearchStatus(boolean useAnimation) {

        checkingAvailabilityGroup.setVisibility(View.GONE);
        unavailableStatusGroup.setVisibility(View.GONE);
        availableStatusGroup.setVisibility(View.GONE);
        drivingStatusGroup.setVisibility(View.GONE);
        drivingStatusCancelButton.setVisibility(View.GONE);
        drivingStatusDivider.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(View.VISIBLE);
        // Visibility is recomputed on every call, so the acceleration button follows the current
        // crew and preorder state even though init set it up only once.
        accelerationButton.setVisibility(isAutoSearchAvailable() ? VISIBLE : GONE);

        Order order = OrderManager.getInstance().getOrder();

        // The draft's first stop is the preferred source of the departure text, but only when it
        // matches the order's stop, as checked below.
        AddressBeforeCreating departureCoordinates = OrderManager.getInstance().getSelection().getFirstStop();
        // Both coordinate pairs are narrowed to float before they are compared, so points equal to
        // float precision count as the same place; a missing address gives 0, which the check
        // below treats as having no coordinates.
        float departureCoordinatesLatitude = (float) (departureCoordinates != null ? departureCoordinates.getLatitude() : 0);
        float departureCoordinatesLongitude = (float) (departureCoordinates != null ? departureCoordinates.getLongitude() : 0);

        OrderAddress departureAddress = (order != null ? order.getFirstStop() : null);
        float addressLatitude = (float) (departureAddress != null ? departureAddress.getLatitude() : 0);
        float addressLongitude = (float) (departureAddress != null ? departureAddress.getLongitude() : 0);
        // An absent order address turns into empty strings, which later select the
        // coordinates-only or empty-address placeholder.
        String addressTitle = departureAddress != null ? departureAddress.getDisplayText(OrderAddress.Direction.DEPARTURE, " ") : "";
        String addressSubtitle = departureAddress != null ? departureAddress.findKnownPlace() : "";

        // Starting the fade before the groups change lets TransitionManager animate the
        // auto-search block coming in.
        if (useAnimation) {
            TransitionManager.beginDelayedTransition(this.rootLayout, new Fade());
        }

        autoSearchGroup.setVisibility(View.VISIBLE);

        // The draft label is used only if both addresses exist, the draft point is nonzero and the
        // two points match. Example: draft at 55.75, 37.61 and order stop at 55.75, 37.61 shows
        // the draft label; an order stop at 55.76 falls through to the order's own text.
        if (departureAddress != null
                && departureCoordinates != null
                && departureCoordinatesLatitude != 0
                && departureCoordinatesLongitude != 0
                && addressLatitude == departureCoordinatesLatitude
                && addressLongitude == departureCoordinatesLongitude) {
            // With a building, the label goes to the title and the building to the subtitle, and
            // the holder is cleared; without one, the label alone goes into the single-line
            // holder. Each branch fills one layout and clears the other.
            if (!TextUtils.isEmpty(departureCoordinates.getBuilding())) {
                autoSearchDepartureHolder.setText(null);
                autoSearchDepartureTitle.setText(departureCoordinates.getLabel());
                autoSearchDepartureSubtitle.setText(departureCoordinates.getBuilding());
            } else {
                autoSearchDepartureTitle.setText(null);
                autoSearchDepartureSubtitle.setText(null);
                autoSearchDepartureHolder.setText(departureCoordinates.getLabel());
            }
        } else {
            // The order's display text and known place get the same split: both present gives the
            // title and subtitle, a title alone goes into the holder.
            if (!TextUtils.isEmpty(addressTitle)) {
                if (!TextUtils.isEmpty(addressSubtitle)) {
                    autoSearchDepartureHolder.setText(null);
                    autoSearchDepartureTitle.setText(addressTitle);
                    autoSearchDepartureSubtitle.setText(addressSubtitle);
                } else {
                    autoSearchDepartureTitle.setText(null);
                    autoSearchDepartureSubtitle.setText(null);
                    autoSearchDepartureHolder.setText(addressTitle);
                }
                bindRouteAddresses();
            } else {
                // With no text, the coordinates-only placeholder needs both coordinates nonzero;
                // for example 0, 37.6 shows the empty-address text instead.
                if (TextUtils.isEmpty(addressTitle) && addressLatitude != 0 && addressLongitude != 0) {
                    autoSearchDepartureHolder.setText(R.string.address_view_only_coordinates);
                } else {
                    autoSearchDepartureHolder.setText(R.string.orders_activity_empty_address);
                }
                autoSearchDepartureTitle.setText(null);
                autoSearchDepartureSubtitle.setText(null);
            }
        }

        // Three cases: a preorder with start time and vehicle info shows the formatted time, a
        // preorder missing either shows the spinner, and anything else hides both.
        if (order != null && order.isPreorderInfo() && (!TextUtils.isEmpty(order.getStartTime()) && order.getVehicleInfo() != null)) {
            autoSearchPriorTime.setText(DateUtils.formatOrderTimeWithZone(order));
            autoSearchPriorTime.setVisibility(View.VISIBLE);
            priorTimeProgress.setVisibility(GONE);
        } else if (order != null && order.isPreorderInfo()) {
            autoSearchPriorTime.setText(null);
            autoSearchPriorTime.setVisibility(GONE);
            priorTimeProgress.setVisibility(VISIBLE);
        } else {
            autoSearchPriorTime.setText(null);
            autoSearchPriorTime.setVisibility(GONE);
            priorTimeProgress.setVisibility(GONE);
        }

        // Departure rows are always made visible here, even when they hold only a placeholder.
        setDepartureVisibility(true);
        bindRouteAddresses();
        // When there is no order, setOrderPriceBlock returns at once, so the price group made
        // visible above keeps whatever text it had.
        setOrderPriceBlock(useAnimation);
    }

    /**
     * Variant of the auto-search block that takes the departure from
     * OrderManager.getDepartureAddress and the arrival only from the draft selection. The price
     * group starts hidden, and setOrderPriceBlock shows it again only when an order exists.
     */
    public void showAutoSearchOrderStatus(boolean useAnimation) {

        checkingAvailabilityGroup.setVisibility(View.GONE);
        unavailableStatusGroup.setVisibility(View.GONE);
        availableStatusGroup.setVisibility(View.GONE);
        drivingStatusGroup.setVisibility(View.GONE);
        drivingStatusCancelButton.setVisibility(View.GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchGroup.setVisibility(View.VISIBLE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);

        AddressBeforeCreating orderAddress = OrderManager.getInstance().getDepartureAddress();

        // With no departure address, the departure rows keep their previous text and visibility.
        if (orderAddress != null) {

            String title = orderAddress.getLabel();
            // An empty label becomes the empty-address text, so the title or holder set below is
            // never blank.
            if (TextUtils.isEmpty(title)) {
                title = TaxophoneApplication.getInstance().getString(R.string.orders_activity_empty_address);
            }

            if (!TextUtils.isEmpty(orderAddress.getBuilding())) {
                autoSearchDepartureTitle.setText(title);
                autoSearchDepartureSubtitle.setText(orderAddress.getBuilding());
                autoSearchDepartureHolder.setText(null);
            } else {
                autoSearchDepartureTitle.setText(null);
                autoSearchDepartureSubtitle.setText(null);
                autoSearchDepartureHolder.setText(title);
            }

            setDepartureVisibility(true);

        }

        // Same prior-time rules as in showAutoSearchStatus.
        Order order = OrderManager.getInstance().getOrder();

        if (order != null && order.isPreorderInfo() && (!TextUtils.isEmpty(order.getStartTime()) && order.getVehicleInfo() != null)) {
            autoSearchPriorTime.setText(DateUtils.formatOrderTimeWithZone(order));
            autoSearchPriorTime.setVisibility(View.VISIBLE);
            priorTimeProgress.setVisibility(GONE);
        } else if (order != null && order.isPreorderInfo()) {
            autoSearchPriorTime.setText(null);
            autoSearchPriorTime.setVisibility(GONE);
            priorTimeProgress.setVisibility(VISIBLE);
        } else {
            autoSearchPriorTime.setText(null);
            autoSearchPriorTime.setVisibility(GONE);
            priorTimeProgress.setVisibility(GONE);
        }

        // Arrival always comes from the draft here, never from the order, unlike
        // bindRouteAddresses.
        bindOrderAddresses();
        setOrderPriceBlock(useAnimation);
    }

    /**
     * The layout is inflated into this view first so that findViewById in bindViews and the setup
     * methods can find the children. Then every cancel button and the client-is-coming button are
     * wired, and one side button is chosen from the order state at construction time.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_status_view, this, true);
        bindViews();

        setupDrivingCancelButton();
        setupCheckingCancelButton();
        setupCancelOrderButton();
        setupClientIsComingButton();

        // Crew order mode with a preorder gets the orders button; otherwise a crew with a
        // non-preorder gets acceleration; otherwise both are hidden. For example, a preorder
        // outside crew order mode fails both checks and hides both buttons.
        if (isAccelerationAvailable()) {
            setupOrdersButton();
        } else {
            if (isAutoSearchAvailable()) {
                setupAccelerationButton();
            } else {
                hideAutoSearchButtons();
            }
        }
    }

    /**
     * Looks up the child views of layout_select_crew_status_view; the available-status icon is set
     * once here and nothing in this class changes it afterwards.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.layout_select_crew_status_view_root);
        checkingAvailabilityGroup = findViewById(R.id.checking_availability_view_group);
        checkingAvailabilityText = findViewById(R.id.checking_availability_text_view);
        unavailableStatusGroup = findViewById(R.id.unavailable_status_view_group);
        availableStatusGroup = findViewById(R.id.available_status_view_group);
        ((ImageView) findViewById(R.id.available_status_view_group_img))
                .setImageDrawable(DrawableUtils.getDrawable(R.drawable.completion_icon));
        drivingStatusGroup = findViewById(R.id.order_driving_status_group);
        drivingStatusText = findViewById(R.id.driving_status_label);
        unavailableStatusText = findViewById(R.id.unavailable_status_text_view);
        autoSearchGroup = findViewById(R.id.auto_search_view_group);
        priceGroup = findViewById(R.id.price_view_group);
        autoSearchDepartureTitle = findViewById(R.id.auto_search_departure_address_title);
        autoSearchDepartureSubtitle = findViewById(R.id.auto_search_departure_address_subtitle);
        autoSearchDepartureHolder = findViewById(R.id.auto_search_departure_address_holder);
        autoSearchPriorTime = findViewById(R.id.auto_search_optional_prior_time);
        priorTimeProgress = findViewById(R.id.prior_time_update_in_progress);
        autoSearchArrivalTitle = findViewById(R.id.auto_search_arrival_address_title);
        autoSearchArrivalSubtitle = findViewById(R.id.auto_search_arrival_address_subtitle);
        autoSearchArrivalHolder = findViewById(R.id.auto_search_arrival_address_holder);
        accelerationButton = findViewById(R.id.acceleration_button);
        checkingAvailabilityCancelButton = findViewById(R.id.checking_availability_cancel_button);
        autoSearchOrdersButton = findViewById(R.id.auto_search_orders_button);
        drivingStatusDivider = findViewById(R.id.driving_status_divider);
        drivingStatusCancelButton = findViewById(R.id.driving_status_cancel_button);
        autoSearchCancelButton = findViewById(R.id.auto_search_cancel_button);
        orderAcceptedText = findViewById(R.id.order_accepted);
        preliminaryCostStatus = findViewById(R.id.preliminary_cost_final_status);
        preliminaryCostValueText = findViewById(R.id.preliminary_cost_value_text_view);
    }

    /**
     * The preorder flag comes from the active order when there is one, and from the draft
     * selection otherwise. Returns true only when a crew exists and the order is not a preorder;
     * for example, no order and a preorder draft gives false.
     */
    private boolean isAutoSearchAvailable() {
        Order order = OrderManager.getInstance().getOrder();
        DraftOrder draftOrder = OrderManager.getInstance().getSelection();

        boolean isPreliminaryOrder = (order != null ? order.isPreorderInfo() : draftOrder.isPreorderInfo());

        return CrewRepository.getInstance().hasCrew() && !(isPreliminaryOrder);
    }

    /**
     * Same preorder source as isAutoSearchAvailable; true only in crew order mode for a preorder,
     * which is the case where init shows the orders button.
     */
    private boolean isAccelerationAvailable() {
        Order order = OrderManager.getInstance().getOrder();
        DraftOrder draftOrder = OrderManager.getInstance().getSelection();

        boolean isPreliminaryOrder = (order != null ? order.isPreorderInfo() : draftOrder.isPreorderInfo());

        return OrderManager.getInstance().isCrewOrderMode() && (isPreliminaryOrder);
    }

    /**
     * With both side buttons gone, the cancel button's end is linked to the root so it takes the
     * freed width.
     */
    private void hideAutoSearchButtons() {
        accelerationButton.setVisibility(View.GONE);
        autoSearchOrdersButton.setVisibility(View.GONE);
        constrainCancelToRoot();
    }

    /**
     * Shows acceleration in place of the orders button and links the cancel button's end to its
     * start, so the two sit side by side.
     */
    private void setupAccelerationButton() {
        accelerationButton.setText(R.string.select_crew_status_view_client_acceleration);
        Drawable accelerationIcon = DrawableUtils.getDrawable(R.drawable.ic_acceleration);
        accelerationButton.setCompoundDrawablesWithIntrinsicBounds(null, accelerationIcon, null, null);
        accelerationButton.setOnClickListener(this::onAccelerateClick);
        accelerationButton.setVisibility(VISIBLE);
        autoSearchOrdersButton.setVisibility(GONE);
        constrainAccelerationButton();
    }

    /**
     * Mirror of setupAccelerationButton: shows the orders button, hides acceleration and links the
     * cancel button to the orders button.
     */
    private void setupOrdersButton() {
        autoSearchOrdersButton.setText(R.string.to_orders);
        Drawable ordersIcon = DrawableUtils.getDrawable(R.drawable.icon_tariffs);
        autoSearchOrdersButton.setCompoundDrawablesWithIntrinsicBounds(null, ordersIcon, null, null);
        autoSearchOrdersButton.setOnClickListener(this::onOrdersClick);
        autoSearchOrdersButton.setVisibility(VISIBLE);
        accelerationButton.setVisibility(GONE);
        constrainCancelToOrders();
    }

    /**
     * Each cancel button passes its own OrderState into requestOrderCancel, so the listener can
     * tell which stage the cancellation came from.
     */
    private void setupCheckingCancelButton() {
        checkingAvailabilityCancelButton.setText(R.string.available_crews_status_cancel_checking);
        Drawable cancelIcon = DrawableUtils.getDrawable(R.drawable.icon_card_remove_pressed);
        checkingAvailabilityCancelButton.setCompoundDrawablesWithIntrinsicBounds(null, cancelIcon, null, null);
        checkingAvailabilityCancelButton.setOnClickListener(this::onCheckingCancelClick);
    }

    private void onCheckingCancelClick(View view) {
        requestOrderCancel(OrderState.CHECKING_CREW_AVAILABILITY_CANCELED);
    }

    private void setupCancelOrderButton() {
        autoSearchCancelButton.setText(R.string.cancel_order);
        Drawable cancelIcon = DrawableUtils.getDrawable(R.drawable.icon_card_remove_pressed);
        autoSearchCancelButton.setCompoundDrawablesWithIntrinsicBounds(null, cancelIcon, null, null);
        autoSearchCancelButton.setOnClickListener(this::onAutoSearchCancelClick);
    }

    /**
     * Assigns the field itself; this must run before any show method touches clientIsComingButton.
     */
    private void setupClientIsComingButton() {
        clientIsComingButton = findViewById(R.id.client_is_coming_button);
        clientIsComingButton.setText(R.string.select_crew_status_view_client_is_coming);
        Drawable clientIsComingIcon = DrawableUtils.getDrawable(R.drawable.ic_client_is_coming);
        clientIsComingButton.setCompoundDrawablesWithIntrinsicBounds(null, clientIsComingIcon, null, null);
        clientIsComingButton.setOnClickListener(this::onClientComingClick);

    }

    /**
     * Cancel button of the driving block; it reports ORDER_CANCELED.
     */
    private void setupDrivingCancelButton() {
        drivingStatusCancelButton.setText(R.string.cancel_order);
        Drawable cancelIcon = DrawableUtils.getDrawable(R.drawable.icon_card_remove_pressed);
        drivingStatusCancelButton.setCompoundDrawablesWithIntrinsicBounds(null, cancelIcon, null, null);
        drivingStatusCancelButton.setOnClickListener(this::onCancelOrderClick);
    }

    /**
     * Fills the arrival rows from the draft selection's last stop. Whenever a draft exists the
     * rows are shown, even without a last stop, in which case they hold a placeholder; with no
     * draft they are hidden.
     */
    private void bindOrderAddresses() {
        boolean hasAddressSelection = false;
        DraftOrder draftOrder = OrderManager.getInstance().getSelection();
        if (draftOrder != null) {
            AddressBeforeCreating arrival = draftOrder.getLastStop();
            // A labeled stop uses the same split as departure: with a building the title and
            // subtitle are filled, otherwise the label goes into the holder.
            if (arrival != null && !TextUtils.isEmpty(arrival.getLabel())) {
                String primaryAddress = arrival.getLabel();
                String secondaryAddress = arrival.getBuilding();
                if (!TextUtils.isEmpty(secondaryAddress)) {
                    autoSearchArrivalHolder.setText(null);
                    autoSearchArrivalTitle.setText(primaryAddress);
                    autoSearchArrivalSubtitle.setText(secondaryAddress);
                } else {
                    autoSearchArrivalTitle.setText(null);
                    autoSearchArrivalSubtitle.setText(null);
                    autoSearchArrivalHolder.setText(primaryAddress);
                }
            } else {
                // The coordinates-only text needs both coordinates nonzero, as for departure.
                if (arrival != null && arrival.getLatitude() != 0 && arrival.getLongitude() != 0) {
                    autoSearchArrivalTitle.setText(null);
                    autoSearchArrivalSubtitle.setText(null);
                    autoSearchArrivalHolder.setText(R.string.address_view_only_coordinates);
                } else {
                    autoSearchArrivalTitle.setText(null);
                    autoSearchArrivalSubtitle.setText(null);
                    autoSearchArrivalHolder.setText(R.string.orders_activity_empty_address);
                }
            }
            hasAddressSelection = true;
        }

        setArrivalVisibility(hasAddressSelection);
    }

    /**
     * Chooses the arrival source: a non-empty draft last stop is passed to bindOrderAddresses and
     * the method returns; otherwise the order's last stop is used. With neither a usable draft
     * stop nor an order, the arrival rows are hidden.
     */
    private void bindRouteAddresses() {
        boolean hasAddresses = false;
        DraftOrder d = OrderManager.getInstance().getSelection();
        if (d != null) {
            AddressBeforeCreating arrival = d.getLastStop();
            if (arrival != null && !arrival.isEmpty()) {
                bindOrderAddresses();
                return;
            }
        }

        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            OrderAddress to = order.getLastStop();
            // A stop with text prefers its ARRIVAL display text and falls back to the raw text
            // when that is empty.
            if (to != null && !TextUtils.isEmpty(to.getText())) {
                String primaryAddress = to.getDisplayText(OrderAddress.Direction.ARRIVAL, " ");
                if (TextUtils.isEmpty(primaryAddress)) {
                    primaryAddress = to.getText();
                }
                String secondaryAddress = to.findKnownPlace();
                // A missing known place becomes the empty string, so the check below sends the
                // primary text into the single-line holder.
                if (TextUtils.isEmpty(secondaryAddress)) {
                    secondaryAddress = "";
                }
                if (!TextUtils.isEmpty(secondaryAddress)) {
                    autoSearchArrivalHolder.setText(null);
                    autoSearchArrivalTitle.setText(primaryAddress);
                    autoSearchArrivalSubtitle.setText(secondaryAddress);
                } else {
                    autoSearchArrivalTitle.setText(null);
                    autoSearchArrivalSubtitle.setText(null);
                    autoSearchArrivalHolder.setText(primaryAddress);
                }
            } else {
                if (to != null && to.getLatitude() != 0 && to.getLongitude() != 0) {
                    autoSearchArrivalTitle.setText(null);
                    autoSearchArrivalSubtitle.setText(null);
                    autoSearchArrivalHolder.setText(R.string.address_view_only_coordinates);
                } else {
                    autoSearchArrivalTitle.setText(null);
                    autoSearchArrivalSubtitle.setText(null);
                    autoSearchArrivalHolder.setText(R.string.orders_activity_empty_address);
                }
            }
            // Any existing order makes the arrival rows visible, even when they only hold a
            // placeholder.
            hasAddresses = true;
        }

        setArrivalVisibility(hasAddresses);
    }

    /**
     * Blanks the texts, icons and button labels of the status blocks. Nothing in this class
     * re-runs the setup methods, so the cancel, orders, acceleration and client buttons keep no
     * label or icon after this.
     */
    private void resetViews() {
        checkingAvailabilityText.setText(null);
        drivingStatusText.setText(null);
        unavailableStatusText.setText(null);
        autoSearchDepartureTitle.setText(null);
        autoSearchDepartureHolder.setText(null);
        autoSearchDepartureSubtitle.setText(null);
        autoSearchPriorTime.setText(null);
        autoSearchArrivalTitle.setText(null);
        autoSearchArrivalHolder.setText(null);
        autoSearchArrivalSubtitle.setText(null);

        // INVISIBLE rather than GONE, so the unavailable group keeps its space in the layout.
        unavailableStatusGroup.setVisibility(INVISIBLE);

        ((ImageView) findViewById(R.id.arrival_address_icon)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.departure_address_icon)).setImageDrawable(null);
        // Hidden through alpha rather than visibility, so the divider keeps its space; no method
        // in this class sets the alpha back.
        findViewById(R.id.auto_search_divider).setAlpha(0f);

        autoSearchCancelButton.setText(null);
        autoSearchCancelButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        autoSearchOrdersButton.setText(null);
        autoSearchOrdersButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        accelerationButton.setText(null);
        accelerationButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        clientIsComingButton.setText(null);
        clientIsComingButton.setText(null);
    }

    /**
     * Links the driving label's top and bottom to the root with the medium margin, which centers
     * it vertically; showCrewOnTheWay uses this while the cancel button and divider are hidden.
     */
    private void constrainDrivingLabel() {
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.driving_status_label, ConstraintSet.BOTTOM, R.id.layout_select_crew_status_view_root, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.medium_margin));
        constraintSet.connect(R.id.driving_status_label, ConstraintSet.TOP, R.id.layout_select_crew_status_view_root, ConstraintSet.TOP, (int) getResources().getDimension(R.dimen.medium_margin));
        drivingStatusText.requestLayout();
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Removes the bottom link that constrainDrivingLabel added, for the states that show the
     * cancel button and divider below the label.
     */
    private void resetDrivingLabel() {
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(rootLayout);
        constraintSet.clear(R.id.driving_status_label, ConstraintSet.BOTTOM);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) drivingStatusText.getLayoutParams();
        layoutParams.topMargin = 0;
        drivingStatusText.setLayoutParams(layoutParams);
        drivingStatusText.requestLayout();
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Clears the OrderManager mark for the active order, keyed by the id as a decimal string (id
     * 1234 becomes "1234"); ids of zero or below, and a missing order, are skipped.
     */
    private void cancelPreliminaryOrder() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return;
        }
        long orderId = order.getId();
        if (orderId > 0) {
            OrderManager.getInstance().unmarkOrder(orderId + "");
        }
    }

    /**
     * Sets the same mark that isClientComing reads and cancelPreliminaryOrder clears, with the
     * same key and the same id rule.
     */
    public void accelerateOrder() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return;
        }
        long orderId = order.getId();
        if (orderId > 0) {
            OrderManager.getInstance().markOrder(orderId + "");
        }
    }

    /**
     * False with no order or an id of zero or below; otherwise whether OrderManager holds the mark
     * for this id. showCrewArrived hides the client-is-coming button when this is true.
     */
    private boolean isClientComing() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return false;
        }
        long orderId = order.getId();
        return orderId > 0 && OrderManager.getInstance().isOrderMarked(orderId + "");
    }

    /**
     * Fills the price row of the active order and does nothing without one. With preliminary cost
     * enabled, the accepted text sits left of a status sign and the value; otherwise it spans to
     * the root end and is centered.
     */
    private void setOrderPriceBlock(boolean useAnimations) {
        Order order = OrderManager.getInstance().getOrder();

        if (order == null) {
            return;
        }

        if (useAnimations) {
            TransitionManager.beginDelayedTransition(rootLayout);
        }

        priceGroup.setVisibility(View.VISIBLE);
        if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
            constrainPriceToFinalStatus();
            orderAcceptedText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // The status sign depends on the session total: above 0 it is the approximation sign
            // while the order is still running and empty once it is finished; at 0 or below it is
            // a single space.
            preliminaryCostStatus.setText(SessionManager.getInstance().getState().getTotalAmount() > 0 ? (OrderManager.getInstance().isOrderFinished() ? "" : "\u2248") : " ");
            preliminaryCostValueText.setText(getCostSumText());
        } else {
            preliminaryCostValueText.setText(null);
            preliminaryCostStatus.setText(null);
            orderAcceptedText.setGravity(Gravity.CENTER);
            constrainPriceToRoot();
        }

        // Preorders show the waiting-minutes title; other orders show the fixed accepted message.
        if (order.isPreorderInfo()) {
            orderAcceptedText.setText(getCostTitleText());
        } else {
            orderAcceptedText.setText(R.string.order_accepted_mess);
        }

    }

    /**
     * Uses the session total when it is nonzero, else the selected preliminary cost, else 0, and
     * formats it with the system locale and the session currency format. Example: a total of 0 and
     * a selected cost of 350 format 350.
     */
    private String getCostSumText() {
        SessionManager sessionManager = SessionManager.getInstance();
        OrderPreliminaryInfo o = OrderManager.getInstance().getPreliminaryInfo();
        double price = sessionManager.getState().getTotalAmount() != 0 ? sessionManager.getState().getTotalAmount() : (o != null ? o.getSelectedCost().getCost() : 0);

        return String.format(LocaleManager.getInstance().getSystemLocale(), SessionManager.getInstance().getCurrencyFormat(), price);
    }

    /**
     * Puts the order's minutes before arrival into pre_order_accepted_mess; for example, 15 fills
     * the format's placeholder with 15. Returns an empty string without an order.
     */
    private String getCostTitleText() {
        Order order = OrderManager.getInstance().getOrder();

        if (order == null) {
            return "";
        }

        int waitingInterval = order.getMinutesBeforeArrival();
        return String.format(getContext().getString(R.string.pre_order_accepted_mess), waitingInterval);
    }

    /**
     * Shows the driver note as the message when the order has one, and the default cancellation
     * text otherwise. The listener's onCancelAcknowledged runs only when the dialog is dismissed.
     */
    private void showCancelWarning() {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setTitle(getContext().getString(R.string.finish_order_cancelled_warning_title));
        Order lastOrder = OrderManager.getInstance().getOrder();
        String message = lastOrder != null ? lastOrder.getDriverNote() : "";
        dialog.setMessage(TextUtils.isEmpty(message)
                ? getContext().getString(R.string.finish_order_cancelled_warning_msg)
                : message);
        dialog.setNeutralText(getContext().getString(R.string.app_ok));
        dialog.setDismissListener(this::notifyListenerCancelled);

        BaseDialogActivity activity = (BaseDialogActivity) getContext();
        dialog.showSafely(activity.getSupportFragmentManager(), null, activity);
    }

    private void notifyListenerCancelled() {
        if (listener != null) {
            listener.onCancelAcknowledged();
        }
    }

    /**
     * Toggles the icon and all three text views of the departure row together; the texts
     * themselves are left as they are.
     */
    private void setDepartureVisibility(boolean show) {
        int visibility = show ? VISIBLE : GONE;
        findViewById(R.id.departure_address_icon).setVisibility(visibility);
        autoSearchDepartureTitle.setVisibility(visibility);
        autoSearchDepartureSubtitle.setVisibility(visibility);
        autoSearchDepartureHolder.setVisibility(visibility);
    }

    /**
     * Arrival counterpart of setDepartureVisibility, used by both address binders and by every
     * non-auto-search state.
     */
    private void setArrivalVisibility(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        findViewById(R.id.arrival_address_icon).setVisibility(visibility);

        autoSearchArrivalTitle.setVisibility(visibility);
        autoSearchArrivalSubtitle.setVisibility(visibility);
        autoSearchArrivalHolder.setVisibility(visibility);
    }

    /**
     * Links the accepted text's end to the status sign's start so that text, sign and value share
     * one row; each call replaces the END link set by constrainPriceToRoot.
     */
    private void constrainPriceToFinalStatus() {
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(rootLayout);
        constraintSet.connect(orderAcceptedText.getId(), ConstraintSet.END, preliminaryCostStatus.getId(), ConstraintSet.START, 0);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Links the accepted text's end to the root end so it spans the row when no preliminary cost
     * is shown.
     */
    private void constrainPriceToRoot() {
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(rootLayout);
        constraintSet.connect(orderAcceptedText.getId(), ConstraintSet.END, R.id.layout_select_crew_status_view_root, ConstraintSet.END, 0);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Runs after the confirmation dialog is accepted. Views are reset before the listener is told,
     * and without a listener neither step happens.
     */
    private void finishCancel(OrderState state) {
        if (listener != null) {
            resetViews();
            listener.onCancelConfirmed(state);
        }
    }

    /**
     * Links the driving cancel button's end to the root end; called when the order finishes and
     * the client-is-coming button goes away.
     */
    private void constrainDrivingCancel() {
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(rootLayout);
        constraintSet.connect(drivingStatusCancelButton.getId(), ConstraintSet.END, R.id.layout_select_crew_status_view_root, ConstraintSet.END, 0);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Each of these three methods rewrites the END link of the same cancel button, so the most
     * recent call decides its right edge.
     */
    private void constrainCancelToOrders() {
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.auto_search_cancel_button, ConstraintSet.END, R.id.auto_search_orders_button, ConstraintSet.START, 0);
        constraintSet.applyTo(rootLayout);
    }

    private void constrainAccelerationButton() {
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.auto_search_cancel_button, ConstraintSet.END, R.id.acceleration_button, ConstraintSet.START, 0);
        constraintSet.applyTo(rootLayout);
    }

    private void constrainCancelToRoot() {
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.auto_search_cancel_button, ConstraintSet.END, R.id.layout_select_crew_status_view_root, ConstraintSet.END, 0);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * The analytics event is logged even when no listener is set.
     */
    private void onAccelerateClick(View view) {
        if (listener != null) {
            listener.onAccelerate();
        }

        AnalyticsManager.getInstance().logAcceleration();
    }

    private void onClientComingClick(View view) {
        if (listener != null) {
            listener.onClientIsComing();
        }

        AnalyticsManager.getInstance().logClientIsComing();
    }

    /**
     * Cancel from the driving block reports ORDER_CANCELED.
     */
    private void onCancelOrderClick(View view) {
        requestOrderCancel(OrderState.ORDER_CANCELED);
    }

    /**
     * Cancel from the auto-search block reports AUTO_SEARCH_CANCELED.
     */
    private void onAutoSearchCancelClick(View v) {
        requestOrderCancel(OrderState.AUTO_SEARCH_CANCELED);
    }

    /**
     * No analytics event here, unlike the acceleration and client-is-coming clicks.
     */
    private void onOrdersClick(View v) {
        if (listener != null) {
            listener.onOpenOrders();
        }
    }

    /**
     * Two paths: when cancel reasons are available, the listener alone handles the request and
     * nothing is reset here (with no listener nothing happens); otherwise a confirmation dialog
     * appears and, once confirmed, finishCancel resets the views and reports onCancelConfirmed
     * with the same state.
     */
    private void requestOrderCancel(OrderState state) {
        CancelReasonRepository cancelReasonRepository = CancelReasonRepository.getInstance();
        if (cancelReasonRepository.isReasonAvailable()) {
            if (listener != null) {
                listener.onCancelRequested(state);
            }
        } else {
            showCancelConfirmation(state);
        }
    }

    /**
     * The state is captured by the dialog listener, so the confirmation reports the stage of the
     * button that opened it.
     */
    private void showCancelConfirmation(final OrderState state) {
        CancelCrewOrderDialog dialog = new CancelCrewOrderDialog();
        dialog.setListener(() -> finishCancel(state));
        BaseDialogActivity activity = (BaseDialogActivity) getContext();
        dialog.showSafely(activity.getSupportFragmentManager(), null, activity);
    }

    @Override
    public void refreshViews() {

    }

    /**
     * Hides every block and both address rows, shows the cancellation warning, logs the event and
     * then clears the order mark. The listener hears about the cancel only when the warning is
     * dismissed.
     */
    public void showOrderCancelled() {
        checkingAvailabilityGroup.setVisibility(GONE);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(GONE);
        drivingStatusCancelButton.setVisibility(GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);
        setArrivalVisibility(false);
        setDepartureVisibility(false);
        showCancelWarning();
        AnalyticsManager.getInstance().logOrderCancelled();
        cancelPreliminaryOrder();
    }

    /**
     * Clears onTheWayNotified so that the next showCrewOnTheWay notifies the listener again, then
     * passes the flag straight to showAutoSearchStatus as its animation switch.
     */
    public void showOrderStatusWithoutTransition(boolean isTransitionsEnabled) {
        onTheWayNotified = false;
        showAutoSearchStatus(isTransitionsEnabled);
    }

    /**
     * Unlike hideStatusBlocks, this leaves the client-is-coming button as it was.
     */
    public void hideAllStatuses() {
        checkingAvailabilityGroup.setVisibility(GONE);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(GONE);
        drivingStatusCancelButton.setVisibility(GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);

        setArrivalVisibility(false);
        setDepartureVisibility(false);
    }

    /**
     * Sets the checking text and hides everything else; it performs the same steps as
     * showCheckingAvailabilityState.
     */
    public void showCheckingAvailability() {
        checkingAvailabilityGroup.setVisibility(VISIBLE);
        checkingAvailabilityText.setText(R.string.available_crews_status_checking_availability);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(GONE);
        drivingStatusCancelButton.setVisibility(GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);

        setArrivalVisibility(false);
        setDepartureVisibility(false);
    }

    /**
     * The other blocks are hidden before the transition begins, so only the checking group's
     * appearance is animated.
     */
    public void showCheckingAvailabilityAnimated(boolean isTransitionsEnabled) {
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(GONE);
        drivingStatusCancelButton.setVisibility(GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);
        if (isTransitionsEnabled) {
            TransitionManager.beginDelayedTransition(rootLayout);
        }
        checkingAvailabilityText.setText(R.string.available_crews_status_checking_availability);
        checkingAvailabilityGroup.setVisibility(VISIBLE);

        setArrivalVisibility(false);
        setDepartureVisibility(false);
    }

    /**
     * Clears onTheWayNotified, so a crew going on the way again later notifies the listener anew.
     */
    public void showUnavailable() {
        checkingAvailabilityGroup.setVisibility(GONE);
        unavailableStatusGroup.setVisibility(VISIBLE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(GONE);
        drivingStatusCancelButton.setVisibility(GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);

        priceGroup.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);
        unavailableStatusText.setText(R.string.available_crews_status_unavailable_status);

        setArrivalVisibility(false);
        setDepartureVisibility(false);
        onTheWayNotified = false;
    }

    /**
     * Hides the auto-search, price and prior-time views, then animates in the driving block with
     * its cancel button and divider. The client-is-coming button returns only while the order
     * carries no mark.
     */
    public void showCrewArrived(boolean isTransitionEnabled) {
        checkingAvailabilityGroup.setVisibility(GONE);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);
        // Removes the centering from showCrewOnTheWay, because here the cancel button and divider
        // sit under the label.
        resetDrivingLabel();
        clientIsComingButton.setVisibility(GONE);
        autoSearchPriorTime.setVisibility(GONE);
        priorTimeProgress.setVisibility(GONE);

        if (isTransitionEnabled) {
            TransitionManager.beginDelayedTransition(rootLayout);
        }
        drivingStatusGroup.setVisibility(VISIBLE);
        drivingStatusDivider.setVisibility(VISIBLE);
        drivingStatusCancelButton.setVisibility(VISIBLE);

        if (!isClientComing()) {
            clientIsComingButton.setVisibility(VISIBLE);
        }

        drivingStatusText.setVisibility(VISIBLE);
        drivingStatusText.setText(R.string.available_crews_status_crew_arrived_to_departure_address);

        setArrivalVisibility(false);
        setDepartureVisibility(false);
    }

    public void showCheckingAvailabilityState() {
        checkingAvailabilityGroup.setVisibility(VISIBLE);
        checkingAvailabilityText.setText(R.string.available_crews_status_checking_availability);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(GONE);
        drivingStatusCancelButton.setVisibility(GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);

        setArrivalVisibility(false);
        setDepartureVisibility(false);
    }

    /**
     * Shows the on-the-way label centered in the driving block, with no cancel button, divider or
     * client-is-coming button.
     */
    public void showCrewOnTheWay(boolean isTransitionEnabled) {
        checkingAvailabilityGroup.setVisibility(GONE);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchPriorTime.setVisibility(GONE);
        priorTimeProgress.setVisibility(GONE);

        // The listener is told about the crew being on the way only once
        if (listener != null && !onTheWayNotified) {
            // The flag is set only when a listener exists, so a call made before setListener does
            // not use up the single notification.
            onTheWayNotified = true;
            listener.onOnTheWay();
        }

        if (isTransitionEnabled) {
            TransitionManager.beginDelayedTransition(rootLayout);
        }
        drivingStatusCancelButton.setVisibility(GONE);
        if (clientIsComingButton.getVisibility() != GONE) {
            clientIsComingButton.setVisibility(GONE);
        }
        drivingStatusGroup.setVisibility(VISIBLE);
        drivingStatusText.setText(R.string.available_crews_status_on_the_way);
        drivingStatusText.setVisibility(VISIBLE);
        // With the cancel button hidden, the label is centered between the root's top and bottom.
        constrainDrivingLabel();

        setArrivalVisibility(false);
        setDepartureVisibility(false);
    }

    /**
     * Hides every block, both side buttons and the client-is-coming button, plus both address
     * rows.
     */
    public void hideStatusBlocks() {
        checkingAvailabilityGroup.setVisibility(GONE);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(GONE);
        drivingStatusCancelButton.setVisibility(GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);

        setArrivalVisibility(false);
        setDepartureVisibility(false);
    }

    /**
     * Shows the checking group without setting its text, so it shows whatever text the group last
     * had.
     */
    public void showCheckingAvailabilityOnly() {
        checkingAvailabilityGroup.setVisibility(VISIBLE);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(GONE);
        drivingStatusCancelButton.setVisibility(GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);

        setArrivalVisibility(false);
        setDepartureVisibility(false);
    }

    /**
     * Shows the driving block with its cancel button and clears the order mark, but sets no label
     * text.
     */
    public void showElapsedOrderStatus() {
        checkingAvailabilityGroup.setVisibility(GONE);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(VISIBLE);
        drivingStatusCancelButton.setVisibility(VISIBLE);
        drivingStatusDivider.setVisibility(VISIBLE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);

        cancelPreliminaryOrder();

        setArrivalVisibility(false);
        setDepartureVisibility(false);
    }

    /**
     * Shows the elapsed-time label as the string resource, a space, and the order's elapsed time.
     * Without an order or a start time, the label keeps its previous text and visibility.
     */
    public void showElapsedTime() {
        checkingAvailabilityGroup.setVisibility(GONE);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(VISIBLE);
        drivingStatusCancelButton.setVisibility(VISIBLE);
        drivingStatusDivider.setVisibility(VISIBLE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);

        autoSearchPriorTime.setVisibility(GONE);
        priorTimeProgress.setVisibility(GONE);

        setArrivalVisibility(false);
        setDepartureVisibility(false);

        resetDrivingLabel();

        Order order = OrderManager.getInstance().getOrder();
        if (order != null && order.getStartTime() != null && getContext() != null) {
            final String cellWaitingTime = getContext().getString(R.string.available_crews_status_elapsed_time);

            drivingStatusText.setVisibility(VISIBLE);
            drivingStatusText.setText(String.format("%1$s %2$s", cellWaitingTime, order.getElapsedTime()));
        }
    }

    /**
     * Clears the order mark, then resetViews blanks the labels and the button texts and icons.
     */
    public void showOrderInProgress() {
        checkingAvailabilityGroup.setVisibility(GONE);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(VISIBLE);
        drivingStatusCancelButton.setVisibility(GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);
        cancelPreliminaryOrder();

        setArrivalVisibility(false);
        setDepartureVisibility(false);

        resetViews();
    }

    public void showAvailableStatus() {
        checkingAvailabilityGroup.setVisibility(GONE);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(VISIBLE);
        drivingStatusGroup.setVisibility(GONE);
        drivingStatusCancelButton.setVisibility(GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);

        autoSearchPriorTime.setVisibility(GONE);
        priorTimeProgress.setVisibility(GONE);

        setArrivalVisibility(false);
        setDepartureVisibility(false);
    }

    /**
     * Same steps as showOrderInProgress except that the order mark is left untouched.
     */
    public void showOrderStatusNoCancel() {
        checkingAvailabilityGroup.setVisibility(GONE);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(VISIBLE);
        drivingStatusCancelButton.setVisibility(GONE);
        drivingStatusDivider.setVisibility(GONE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        accelerationButton.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);

        setArrivalVisibility(false);
        setDepartureVisibility(false);

        resetViews();
    }

    /**
     * Shows the queue label with the cancel button and divider; the label's bottom link is removed
     * because the button sits below it.
     */
    public void showOrderInQueue() {
        checkingAvailabilityGroup.setVisibility(GONE);
        unavailableStatusGroup.setVisibility(GONE);
        availableStatusGroup.setVisibility(GONE);
        drivingStatusGroup.setVisibility(VISIBLE);
        autoSearchGroup.setVisibility(GONE);
        clientIsComingButton.setVisibility(GONE);
        priceGroup.setVisibility(GONE);
        drivingStatusCancelButton.setVisibility(VISIBLE);
        drivingStatusDivider.setVisibility(VISIBLE);
        drivingStatusText.setVisibility(VISIBLE);
        drivingStatusText.setText(R.string.order_in_queue);
        accelerationButton.setVisibility(GONE);
        autoSearchOrdersButton.setVisibility(GONE);
        resetDrivingLabel();

        setArrivalVisibility(false);
        setDepartureVisibility(false);
    }

    /**
     * Removing the click listener keeps the client-is-coming button inert even if showCrewArrived
     * shows it again later; the driving cancel button is then extended to the root end.
     */
    public void onOrderFinished() {
        TransitionManager.beginDelayedTransition(rootLayout);
        clientIsComingButton.setOnClickListener(null);
        clientIsComingButton.setVisibility(GONE);
        constrainDrivingCancel();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface ErrorCallback {
        void doOnError(Throwable error);
    }

    public interface SuccessCallback {
        void doOnSuccess();
    }

    /**
     * Callbacks from this view: onOnTheWay at most once per on-the-way phase, onOpenOrders and
     * onAccelerate from the side buttons, onClientIsComing from its button, onCancelRequested when
     * cancel reasons exist, onCancelConfirmed after the dialog is confirmed, and
     * onCancelAcknowledged when the cancellation warning is dismissed.
     */
    public interface Listener {
        void onOnTheWay();

        void onOpenOrders();

        void onAccelerate();

        void onCancelAcknowledged();

        void onClientIsComing();

        void onCancelRequested(OrderState state);

        void onCancelConfirmed(OrderState state);
    }
}
