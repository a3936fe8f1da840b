/*
 * Shows an address panel with a departure row and, when shown, arrival rows. The panel is sized at
 * 120 dp with arrivals and 60 dp without. shouldShowArrivalAddresses decides whether arrivals are
 * shown: commission must be enabled, and there must be either no active order or no bundle orders.
 * Construction and refreshViews apply the height directly, while adjustAddressesHeight asks the
 * outer Listener to animate between the two sizes. setDisplayingType chooses which marker
 * AddressRepository treats as being edited and which row shows the loading indicator, and row
 * clicks and ArrivalAddressViews events are passed on as Listener calls.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.PropertyAnimator;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.util.Dimens;
import ru.zenrenix.taxophone.view.view.cancel.AddressKind;
import ru.zenrenix.taxophone.view.view.cancel.AddressTarget;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Подменю выбора адреса
 */
public class MenuSelectAddressesView extends BaseView implements ArrivalAddressViews.ArrivalAddressListener {
    /**
     * Callbacks for the host; the two animate methods hand the host an end listener, which this
     * view uses to attach itself to or detach itself from the arrival rows.
     */
    public interface Listener {
        void onSuggestedAddressPicked();
        void onArrivalSearchRequested();
        void onEntranceRequested();
        void onAddressClicked();
        void onDepartureSelected();
        void onArrivalSelected();

        void animateToExpanded(View v, View vAnimated, View vMain, View[] exceptViews, int fromHeight, int toHeight, PropertyAnimator.EndListener stateChangedEndListener);
        void animateToCollapsed(View v, View vAnimated, View vMain, View[] exceptViews, int toHeight, PropertyAnimator.EndListener stateChangedEndListener);
    }

    private Listener listener;

    private LinearLayout addressesContainer;
    private ArrivalAddressViews arrivalAddressViews;
    private AddressView departureAddressView;

    /**
     * Null until setDisplayingType is called, and setLoading reads it, so setDisplayingType must
     * run first.
     */
    private AddressTarget displayingType;

    public MenuSelectAddressesView(Context context) {
        super(context);

        initViews();
    }

    public MenuSelectAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public MenuSelectAddressesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void onEntranceClicked(View v) {
        if (listener != null) {
            listener.onEntranceRequested();
        }
    }

    private void setAddressViewsActive(boolean active) {
        departureAddressView.refreshViews();
    }

    /**
     * Wired to the departure row's address click: it refreshes the departure row, clears any
     * arrival selection and then notifies the listener.
     */
    private void onArrivalAddressClicked(View v) {
        setAddressViewsActive(true);
        arrivalAddressViews.clearSelection();

        if (listener != null) {
            listener.onAddressClicked();
        }
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_main_activity_menu_select_addresses_view, this, true);

        addressesContainer = view.findViewById(R.id.addresses);

        departureAddressView = view.findViewById(R.id.departure_address_view);
        departureAddressView.setDisplayingType(AddressKind.DEPARTURE);

        arrivalAddressViews = view.findViewById(R.id.arrival_address_views);

        setAddressViewsActive(true);

        setupClickListeners();
        // During construction this view may have no layout params or parent yet, in which case
        // only the container's height is set.
        updateLayoutHeight();
    }

    private void setupClickListeners() {
        departureAddressView.setOnAddressClickListener((View v) -> onArrivalAddressClicked(v));

        departureAddressView.setOnEntranceClickListener((View v) -> onEntranceClicked(v));
    }

    private void updateLayoutHeight() {
        if (shouldShowArrivalAddresses()) {
            setExpandedHeight();
        } else {
            setCollapsedHeight();
        }
    }

    private boolean shouldShowArrivalAddresses() {
        OrderDataManager orderDataManager = OrderDataManager.getInstance();
        // Example: with commission enabled, an active order that has bundle orders hides arrivals,
        // while having no active order shows them whatever the bundles; with commission disabled
        // they are always hidden.
        return OrderManager.getInstance().isCommissionEnabled() && (!orderDataManager.isActive() || !orderDataManager.hasBundleOrders());
    }

    private void setExpandedHeight() {
        if (arrivalAddressViews != null) {
            // The listener is attached only while the arrival rows are visible and detached when
            // they are hidden, so hidden rows report no events.
            arrivalAddressViews.setListener(this);
            arrivalAddressViews.setVisibility(VISIBLE);
        }

        // Update addresses container height
        if (addressesContainer != null) {
            // The same 120 dp is written to the container, to this view and to its direct parent;
            // missing layout params or a parent that is not a ViewGroup are skipped.
            final int _120dpi = Dimens.dpToPx(120);

            ViewGroup.LayoutParams layoutParams = addressesContainer.getLayoutParams();
            layoutParams.height = _120dpi;
            addressesContainer.setLayoutParams(layoutParams);
        }

        // Обновляем высоту самого MenuSelectAddressesView
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            final int _120dpi = Dimens.dpToPx(120);
            params.height = _120dpi;
            setLayoutParams(params);
            requestLayout();
        }

        // Обновляем высоту родительского ViewGroup
        android.view.ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentViewGroup = (ViewGroup) parent;
            ViewGroup.LayoutParams parentParams = parentViewGroup.getLayoutParams();
            if (parentParams != null) {
                final int _120dpi = Dimens.dpToPx(120);
                parentParams.height = _120dpi;
                parentViewGroup.setLayoutParams(parentParams);
                parentViewGroup.requestLayout();
            }
        }
    }

    private void setCollapsedHeight() {
        if (arrivalAddressViews != null) {
            arrivalAddressViews.setVisibility(GONE);
            arrivalAddressViews.setListener(null);
        }

        // The collapsed height is half the expanded 120 dp and is applied to the same three
        // levels.
        final int _60dpi = Dimens.dpToPx(60);

        // Update addresses container height
        if (addressesContainer != null) {
            ViewGroup.LayoutParams layoutParams = addressesContainer.getLayoutParams();
            layoutParams.height = _60dpi;
            addressesContainer.setLayoutParams(layoutParams);
        }

        // Update MenuSelectAddressesView's height
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = _60dpi;
            setLayoutParams(params);
            requestLayout();
        }

        // Update parent's ViewGroup
        android.view.ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentViewGroup = (ViewGroup) parent;
            ViewGroup.LayoutParams parentParams = parentViewGroup.getLayoutParams();
            if (parentParams != null) {
                parentParams.height = _60dpi;
                parentViewGroup.setLayoutParams(parentParams);
                parentViewGroup.requestLayout();
            }
        }
    }

    private void clearArrivalListener() {
        arrivalAddressViews.setListener(null);
    }

    private void restoreArrivalListener() {
        arrivalAddressViews.setListener(this);
    }

    @Override
    public void refreshViews() {
        // The fixed 60 or 120 dp heights are reapplied even when detached; the row refreshes and
        // measured sizing below run only once attached.
        if (shouldShowArrivalAddresses()) {
            setExpandedHeight();
        } else {
            setCollapsedHeight();
        }

        if (!isAttached()) {
            return;
        }

        if (arrivalAddressViews != null) {
            arrivalAddressViews.refreshViews();
        }
        if (departureAddressView != null) {
            departureAddressView.refreshViews();
        }

        // Update addresses container height if departureAddressView height is known
        if (departureAddressView != null && arrivalAddressViews != null) {
            // Measured height is 0 before the first layout pass, so the fixed dp height stays
            // until then. Afterwards the container is two rows tall with arrivals (for example 2 ×
            // 54 px = 108 px) or one row without.
            int departureAddressHeight = departureAddressView.getMeasuredHeight();
            if (departureAddressHeight != 0 && addressesContainer != null) {
                ViewGroup.LayoutParams layoutParams = addressesContainer.getLayoutParams();
                layoutParams.height = shouldShowArrivalAddresses() ? 2 * departureAddressHeight : departureAddressHeight;
                addressesContainer.setLayoutParams(layoutParams);
                addressesContainer.requestLayout();
            }
        }
    }

    public void setLoading(boolean isLoading) {
        // Requires setDisplayingType to have run; any type other than selecting the departure
        // sends the indicator to the arrival rows.
        if (displayingType.equals(AddressTarget.SELECTING_DEPARTURE_ADDRESS)) {
            departureAddressView.setLoadingIndicator(isLoading);
        } else {
            arrivalAddressViews.setLoadingIndicator(isLoading);
        }
    }

    /*
     * ArrivalAddressViews Listener
     */
    public void onDepartureSearchRequested() {
        setAddressViewsActive(false);

        if (listener != null) {
            listener.onSuggestedAddressPicked();
        }
    }

    /**
     * Each ArrivalAddressViews event is forwarded under a different Listener name: selection
     * becomes onArrivalSearchRequested, removal becomes onDepartureSelected, an edit becomes
     * onArrivalSelected, and a new address is handled as a selection.
     */
    @Override
    public void onAddressSelected() {
        if (listener != null) {
            listener.onArrivalSearchRequested();
        }
    }

    @Override
    public void onAddressRemoved() {
        setAddressViewsActive(false);

        if (listener != null) {
            listener.onDepartureSelected();
        }
    }

    @Override
    public void onEditRequested() {
        if (listener != null) {
            listener.onArrivalSelected();
        }
    }

    @Override
    public void onSelectNewAddress() {
        onAddressSelected();
    }

    /**
     * Compares the current measured height with the target. It expands from 60 to 120 dp only if
     * shorter than 120, and collapses to 60 only if taller than 60, so calls at an already settled
     * height do nothing; without a listener nothing animates.
     */
    public void adjustAddressesHeight() {
        if (shouldShowArrivalAddresses()) {
            if (getMeasuredHeight() < Dimens.dpToPx(120) && listener != null) {
                // The arrival listener is reattached only after the expand animation ends.
                listener.animateToExpanded(arrivalAddressViews, addressesContainer, this, departureAddressView.getDividers(), Dimens.dpToPx(60), Dimens.dpToPx(120), () -> { restoreArrivalListener(); });
            }
        } else {
            if (getMeasuredHeight() > Dimens.dpToPx(60) && listener != null) {
                // The arrival listener is detached only after the collapse ends, so the rows can
                // still report events while shrinking.
                listener.animateToCollapsed(arrivalAddressViews, addressesContainer, this, departureAddressView.getDividers(), Dimens.dpToPx(60), () -> { clearArrivalListener(); });
            }
        }
    }

    // Setters and getters
    public void setDisplayingType(AddressTarget displayingType) {
        this.displayingType = displayingType;

        // displayingType must not be null, since switching on a null enum throws; types other than
        // the two selecting modes return before the loading indicator is reset.
        switch (this.displayingType) {
            case SELECTING_DEPARTURE_ADDRESS: {
                // Marks the departure marker as being edited and drops any arrival selection; the
                // arrival case below does the reverse and makes sure an arrival row is selected.
                AddressRepository.getInstance().setAddressPanel(MarkerKind.DEPARTURE);
                setAddressViewsActive(true);
                arrivalAddressViews.clearSelection();

                break;
            }
            case SELECTING_ARRIVAL_ADDRESS: {
                AddressRepository.getInstance().setAddressPanel(MarkerKind.ARRIVAL);
                setAddressViewsActive(false);
                arrivalAddressViews.ensureSelection();

                break;
            }
            default: {
                return;
            }
        }

        // Both selecting modes clear the departure row's loading indicator when they are entered.
        departureAddressView.setLoadingIndicator(false);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
