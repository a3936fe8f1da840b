/*
 * Shows one address row of an order route: a departure point, a stop or arrival taken from the
 * current draft order by index, or a suggested address handed in from outside. Callers first set
 * the kind, the stop index or the suggestion and the click listeners, then call refreshViews.
 * refreshViews reads the OrderManager and OrderDataManager singletons again on each call and
 * rewrites texts, icons, dividers, the stops badge, the add/delete buttons and the entrance width.
 * Layout changes go through ConstraintSet copies of the inflated container, so each step builds on
 * the constraints left by the step before it.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.cancel.AddressItem;
import ru.zenrenix.taxophone.view.view.cancel.AddressKind;

/**
 * Представление адреса; вид отображения задаётся {@link AddressKind}.
 */

public class AddressView extends BaseView {

    /**
     * Position of this row's stop in the draft order. It is passed to getNextStop and compared
     * with getStopCount() - 1 to spot the last address. It defaults to 0, which is also the index
     * at which the delete icon can be hidden.
     */
    private int arrivalIndex = 0;
    private TextView titleText;
    private TextView subtitleText;
    private TextView entranceNumberText;
    private ImageView icon;
    private View titleDivider;
    private View entranceDivider;
    private TextView entranceLabel;
    private TextView stopsLabel;
    private View entranceClickArea;
    private ImageView deleteAddressIcon;
    private TextView addAddressButton;
    private View addressClickArea;
    private TextView titleHolderText;
    private ConstraintLayout container;
    /**
     * While this is null, every update method except updateStopsLabel returns at once, so
     * refreshViews only sets the stops badge.
     */
    private AddressKind displayingType;
    /**
     * Read only when the kind is SUGGESTED. It is used by both the text update and the icon
     * update.
     */
    private AddressItem suggestedAddress;
    private ProgressBar loadingIndicator;

    /**
     * All three constructors inflate the same child layout, so every field below is set before any
     * setter can be called.
     */
    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Метод инициализации view children
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is inflated with attachToRoot false and then added, so its root gets layout
        // params from this view and is added only once.
        View view = inflater.inflate(R.layout.layout_address_view, this, false);
        addView(view);

        // Looked up from this view, not from the inflated root. Every ConstraintSet below clones
        // and applies to this container.
        container = (ConstraintLayout) findViewById(R.id.address_view_group);

        addressClickArea = view.findViewById(R.id.address_clickable_area);
        entranceClickArea = view.findViewById(R.id.entrance_clickable_area);
        titleText = (TextView) view.findViewById(R.id.address_title);
        titleHolderText = (TextView) view.findViewById(R.id.title_holder);
        subtitleText = (TextView) view.findViewById(R.id.address_subtitle);
        entranceNumberText = (TextView) view.findViewById(R.id.entrance_number);
        icon = (ImageView) view.findViewById(R.id.address_icon);
        titleDivider = view.findViewById(R.id.departure_address_title_divider);
        entranceDivider = view.findViewById(R.id.departure_address_entrance_divider);
        entranceLabel = (TextView) view.findViewById(R.id.entrance_label);
        stopsLabel = (TextView) view.findViewById(R.id.stops_label);
        deleteAddressIcon = (ImageView) view.findViewById(R.id.icon_delete_address);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.progress_icon);
        addAddressButton = (TextView) view.findViewById(R.id.add_address);
        // The add button's background is built in code from the accent colour. The layout does not
        // set it.
        addAddressButton.setBackground(DrawableUtils.createBackground(R.color.accent, 0.75f));
    }

    /**
     * Обновление TextView для отображения в зависимости от displayingType.
     */
    private void updateAddressText() {
        // With no kind set, no text is changed.
        if (displayingType == null) return;

        AddressBeforeCreating modelAddress;
        switch (displayingType) {
            case DEPARTURE:
                modelAddress = OrderManager.getInstance().getDepartureAddress();
                // A stored address with an empty label is treated like a missing one and gets the
                // placeholder below.
                if (modelAddress != null && !TextUtils.isEmpty(modelAddress.getLabel())) {
                    AddressItem address = new AddressItem(modelAddress);

                    // For a point known only by coordinates, the copy's label is replaced with a
                    // fixed string. The model object itself is left as it is.
                    if (modelAddress.isOnlyCoordinates()) {
                        address.setLabel(getResources().getString(R.string.address_view_only_coordinates));
                    }

                    TextView mainTextView;
                    // With a street address, the label and the address show as title and subtitle.
                    // Otherwise the label alone goes into the centred holder.
                    if (!TextUtils.isEmpty(address.getAddress())) {
                        titleHolderText.setVisibility(View.GONE);
                        titleHolderText.setText(null);

                        titleText.setText(address.getLabel());
                        subtitleText.setText(address.getAddress());

                        titleText.setVisibility(View.VISIBLE);
                        subtitleText.setVisibility(View.VISIBLE);
                        mainTextView = titleText;
                    } else {
                        // Title and subtitle are hidden as INVISIBLE, not GONE, so they keep their
                        // space in the constraint layout.
                        titleText.setText(null);
                        subtitleText.setText(null);

                        titleText.setVisibility(View.INVISIBLE);
                        subtitleText.setVisibility(View.INVISIBLE);

                        titleHolderText.setVisibility(View.VISIBLE);
                        titleHolderText.setText(address.getLabel());
                        mainTextView = titleHolderText;
                    }

                    mainTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));

                } else {
                    // The placeholder uses the secondary colour. The branches above switch the
                    // main text back to the primary colour each time, so the colour never stays
                    // behind.
                    titleHolderText.setText(getContext().getString(R.string.departure_address_label));
                    titleHolderText.setVisibility(VISIBLE);
                    titleHolderText.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                    titleText.setText(null);
                    subtitleText.setText(null);

                    titleText.setVisibility(INVISIBLE);
                    subtitleText.setVisibility(INVISIBLE);
                }
                subtitleText.setSingleLine(true);
                break;
            case ARRIVAL:
            case STOP:
                // ARRIVAL and STOP rows read the same data: the stop at arrivalIndex in the
                // current selection.
                modelAddress = OrderManager.getInstance().getSelection().getNextStop(arrivalIndex);

                // Unlike the departure case, the subtitle here is always filled with the address
                // and shown, even when that address is empty.
                if (modelAddress != null && !TextUtils.isEmpty(modelAddress.getLabel())) {
                    AddressItem address = new AddressItem(modelAddress);

                    if (modelAddress.isOnlyCoordinates()) {
                        address.setLabel(getResources().getString(R.string.address_view_only_coordinates));
                    }

                    TextView mainTextView;
                    if (!TextUtils.isEmpty(address.getAddress())) {
                        titleHolderText.setVisibility(View.GONE);
                        titleHolderText.setText(null);
                        titleText.setText(address.getLabel());
                        titleText.setVisibility(View.VISIBLE);

                        mainTextView = titleText;
                    } else {
                        titleText.setVisibility(View.INVISIBLE);
                        titleHolderText.setVisibility(View.VISIBLE);
                        titleHolderText.setText(address.getLabel());

                        mainTextView = titleHolderText;
                    }

                    mainTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    subtitleText.setText(address.getAddress());
                    subtitleText.setVisibility(View.VISIBLE);
                } else {
                    // In this placeholder branch the old title and subtitle texts are not cleared.
                    // They are only hidden.
                    titleHolderText.setText(getContext().getString(R.string.arrival_address_label));
                    titleHolderText.setVisibility(VISIBLE);
                    titleHolderText.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                    titleText.setVisibility(View.INVISIBLE);
                    subtitleText.setVisibility(View.INVISIBLE);
                }

                subtitleText.setSingleLine(true);
                break;
            case SUGGESTED:
                // A null suggestion leaves all texts as they were. Only the single-line flag below
                // changes.
                if (suggestedAddress != null) {
                    if (suggestedAddress.hasPlace()) {
                        // For a saved place, the user's note wins over the label. For example, a
                        // note of "Work" is shown in place of the street label.
                        String title = !TextUtils.isEmpty(suggestedAddress.getNote()) ? suggestedAddress.getNote() : suggestedAddress.getLabel();

                        titleText.setText(null);
                        titleText.setVisibility(VISIBLE);
                        subtitleText.setVisibility(VISIBLE);
                        titleHolderText.setText(title);
                        titleHolderText.setVisibility(VISIBLE);
                        titleHolderText.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    } else if (!TextUtils.isEmpty(suggestedAddress.getAddress())) {
                        titleText.setVisibility(View.VISIBLE);
                        subtitleText.setVisibility(View.VISIBLE);
                        titleText.setText(suggestedAddress.getLabel());
                        subtitleText.setText(suggestedAddress.getAddress());
                        titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        subtitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        titleHolderText.setText(null);
                        titleHolderText.setVisibility(View.INVISIBLE);
                    } else {
                        // Only a label is known, so it is shown alone in the holder.
                        titleText.setVisibility(View.INVISIBLE);
                        subtitleText.setVisibility(View.INVISIBLE);
                        titleHolderText.setText(suggestedAddress.getLabel());
                        titleHolderText.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        titleHolderText.setVisibility(VISIBLE);
                    }
                }
                // Suggested rows let the subtitle wrap. Departure and route rows force it to one
                // line.
                subtitleText.setSingleLine(false);
                break;
        }
    }

    private void updateIconsAndDividers() {
        // Icons, the entrance label and the title/entrance dividers are set per kind here.
        if (displayingType == null) return;

        switch (displayingType) {
            case DEPARTURE:
                entranceLabel.setText(R.string.address_editable_entrance);
                icon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_departure));
                // Dividers follow the commission setting and only show while OrderDataManager
                // reports no active order.
                if (OrderManager.getInstance().isCommissionEnabled() && !OrderDataManager.getInstance().isActive()) {
                    // When tariff change is allowed, both dividers show, and
                    // setDividerWidth(false) after the switch ends the title divider at the
                    // title's end.
                    if (OrderManager.getInstance().isTariffChangeAllowed()) {
                        titleDivider.setVisibility(VISIBLE);
                        entranceDivider.setVisibility(VISIBLE);
                    } else {
                        // Tariff change is not allowed: the title divider runs to the container's
                        // end, and small top/bottom margins are put on the title and subtitle.
                        entranceDivider.setVisibility(GONE);
                        setDividerWidth(true);
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) subtitleText.getLayoutParams();
                        layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        subtitleText.setLayoutParams(layoutParams);

                        ViewGroup.MarginLayoutParams titleTextParams = (ViewGroup.MarginLayoutParams) titleText.getLayoutParams();
                        titleTextParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        titleText.setLayoutParams(titleTextParams);
                        // This return skips setDividerWidth(false), which would pull the title
                        // divider back to the title's end and show the entrance divider again.
                        return;
                    }
                } else {
                    titleDivider.setVisibility(INVISIBLE);
                    entranceDivider.setVisibility(INVISIBLE);
                }
                setDividerWidth(false);
                break;
            case STOP:
                entranceLabel.setText(null);
                icon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_stop));
                // A stop row always gets the full-width title divider and no entrance divider.
                setDividerWidth(true);
                entranceDivider.setVisibility(GONE);
                break;
            case ARRIVAL:
                entranceLabel.setText(null);
                stopsLabel.setText(R.string.address_editable_stops);
                icon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_arrival));
                setDividerWidth(false);
                titleDivider.setVisibility(GONE);
                entranceDivider.setVisibility(GONE);
                break;
            case SUGGESTED:
                entranceLabel.setText(null);
                updateSuggestedIcon();
                setDividerWidth(false);
                titleDivider.setVisibility(GONE);
                entranceDivider.setVisibility(GONE);
                break;
        }
    }

    /**
     * A saved place always gets the favourites icon. Other suggestions get an icon by address
     * type.
     */
    private void updateSuggestedIcon() {
        if (suggestedAddress != null) {
            if (suggestedAddress.hasPlace()) {
                icon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.secondary_text_color));
            } else {
                // A suggestion with no type shows no icon at all.
                if (suggestedAddress.getType() == null) {
                    icon.setImageDrawable(null);
                    return;
                }

                // A type other than HOUSE, STREET or POINT leaves whatever icon was set before.
                if (suggestedAddress.getType().equals(AddressItem.AddressType.HOUSE)) {
                    icon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_house, R.color.secondary_text_color));
                } else if (suggestedAddress.getType().equals(AddressItem.AddressType.STREET)) {
                    icon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_street, R.color.secondary_text_color));
                } else if (suggestedAddress.getType().equals(AddressItem.AddressType.POINT)) {
                    icon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_point, R.color.secondary_text_color));
                }
            }
        }
    }

    private void updateEntranceViews() {
        if (displayingType == null) return;

        switch (displayingType) {
            case DEPARTURE:
                // The departure entrance text comes from the details of the current departure
                // address.
                AddressItem address = new AddressItem(OrderManager.getInstance().getDepartureAddress());
                entranceNumberText.setText(address.getDetails());
                entranceNumberText.setVisibility(VISIBLE);
                entranceLabel.setVisibility(VISIBLE);
            // DEPARTURE has no break and runs into this branch too. So for both kinds the entrance
            // number and label are hidden (GONE) when tariff change is not allowed.
            case SUGGESTED:
                if (!OrderManager.getInstance().isTariffChangeAllowed()) {
                    entranceNumberText.setVisibility(GONE);
                    entranceLabel.setVisibility(GONE);
                }
                break;
            case ARRIVAL:
            case STOP:
                OrderManager.getInstance().isTariffChangeAllowed();
                // Route rows keep the entrance slot as INVISIBLE, so the title layout keeps the
                // same width as a departure row.
                entranceNumberText.setVisibility(INVISIBLE);
                entranceLabel.setVisibility(INVISIBLE);
                break;
        }
    }

    /**
     * Если количество остановок <= 1 - скрыть бейдж,
     * иначе отобразить бейдж
     **/
    private void updateStopsLabel() {
        // With commission off, the badge is hidden whatever the stop count is.
        if (!OrderManager.getInstance().isCommissionEnabled()) {
            stopsLabel.setVisibility(GONE);
        } else {
            int count = OrderManager.getInstance().getSelection().getStopCount();
            // Example: one stop hides the badge, while two or more stops show it.
            stopsLabel.setVisibility(count >= 2 ? VISIBLE : GONE);
        }
    }

    /**
     * Only STOP and ARRIVAL rows can show the add button, and only while the order can be
     * cancelled.
     */
    private void updateAddButton() {
        if (displayingType == null) return;

        switch (displayingType) {
            case STOP:
            case ARRIVAL:
                // The order matters here: layoutAddButton sets the button's visibility, and
                // updateAddButtonMargin reads it to pick the delete icon's margin.
                if (OrderManager.getInstance().isOrderCancellable()) {
                    layoutAddButton();
                    updateDeleteIcon();
                    updateAddButtonMargin();
                } else {
                    // When the order cannot be cancelled, the button is cleared and removed from
                    // the layout.
                    addAddressButton.setText(null);
                    addAddressButton.setVisibility(GONE);
                }
                break;
            case DEPARTURE:
            case SUGGESTED:
                addAddressButton.setVisibility(GONE);
                break;
        }
    }

    private void layoutAddButton() {
        // The button shows the number of extra stops. Example: a count of 3 gives 2 and the button
        // reads "2". A count of 1 or 0 gives a value of 0 or less, and the button shows the plus
        // sign.
        int countDiffWithOne = OrderManager.getInstance().getSelection().getStopCount() - 1;
        ConstraintSet set = new ConstraintSet();
        set.clone(container);
        set.applyTo(container);
        requestLayout();
        if (countDiffWithOne >= 1) {
            addAddressButton.setText(String.valueOf(Math.max(countDiffWithOne, 1)));
        } else {
            addAddressButton.setText("＋");
        }

        // The button is shown only when there is a stop at arrivalIndex.
        AddressBeforeCreating nextAddress = OrderManager.getInstance().getSelection().getNextStop(arrivalIndex);
        addAddressButton.setVisibility(nextAddress == null ? GONE : VISIBLE);
    }

    private void updateDeleteIcon() {
        int count = OrderManager.getInstance().getSelection().getStopCount();
        // With two or more stops, the edit icon is used with no padding, and both the icon and the
        // add button get the normal bottom margin. With fewer stops, the delete selector gets
        // micro padding and both bottom margins go back to 0.
        if (count >= 2) {
            deleteAddressIcon.setImageResource(R.drawable.ic_pre_screen_position_pin_edit);
            deleteAddressIcon.setPadding(0, 0, 0, 0);
            int marginBottom = (int) getResources().getDimension(R.dimen.normal_margin);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            params.bottomMargin = marginBottom;
            deleteAddressIcon.setLayoutParams(params);
            deleteAddressIcon.requestLayout();

            ViewGroup.MarginLayoutParams addButtonLayoutParams = (ViewGroup.MarginLayoutParams) addAddressButton.getLayoutParams();
            addButtonLayoutParams.bottomMargin = marginBottom;
            addAddressButton.setLayoutParams(addButtonLayoutParams);
        } else {
            deleteAddressIcon.setImageResource(R.drawable.selector_delete_addr);
            int padding = (int) getContext().getResources().getDimension(R.dimen.micro_margin);
            deleteAddressIcon.setPadding(padding, padding, padding, padding);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            params.bottomMargin = 0;
            deleteAddressIcon.setLayoutParams(params);
            deleteAddressIcon.requestLayout();

            ViewGroup.MarginLayoutParams addButtonLayoutParams = (ViewGroup.MarginLayoutParams) addAddressButton.getLayoutParams();
            addButtonLayoutParams.bottomMargin = 0;
            addAddressButton.setLayoutParams(addButtonLayoutParams);
        }

        addAddressButton.requestLayout();

        // The first row hides its delete icon while the selection has no first stop. It stays
        // INVISIBLE, so it still takes up its space.
        if (arrivalIndex == 0 && OrderManager.getInstance().getSelection().getFirstStop() == null) {
            deleteAddressIcon.setVisibility(INVISIBLE);
        } else {
            deleteAddressIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Sets the right margin of the delete icon: a medium margin when the add button is gone, the
     * edit-buttons margin for two or more stops, and otherwise the delete-button margin.
     */
    private void updateAddButtonMargin() {
        ViewGroup.MarginLayoutParams deleteIconParams = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
        int marginDimen; // ширина поля
        if (addAddressButton.getVisibility() == View.GONE) {
            marginDimen = (int) getResources().getDimension(R.dimen.medium_margin);
        } else if (OrderManager.getInstance().getSelection().getStopCount() >= 2) {
            marginDimen = (int) getResources().getDimension(R.dimen.edit_address_buttons_margin);
        } else {
            marginDimen = (int) getResources().getDimension(R.dimen.delete_address_bnt_margin);
        }
        deleteIconParams.rightMargin = marginDimen;
        deleteAddressIcon.setLayoutParams(deleteIconParams);
        deleteAddressIcon.requestLayout();
    }

    private void updateTitleLayout() {
        // Only ordinals 0, 1 and 2 of the kind are handled. Any other ordinal leaves the entrance
        // width as it is.
        if (displayingType == null) return;

        // ветвление по порядковому номеру вида отображения
        switch (displayingType.ordinal()) {
            case 0:
                if (!OrderManager.getInstance().isTariffChangeAllowed()) {
                    setHalfWidth();
                } else {
                    setEntranceWidth();
                }
                break;
            case 1:
                if (!OrderManager.getInstance().isOrderCancellable()) {
                    setHalfWidth();
                    resetTitleConstraints();
                } else {
                    DraftOrder selection = OrderManager.getInstance().getSelection();
                    int count = selection.getStopCount();
                    // Only the last address in the selection changes width here. Earlier rows keep
                    // the width they had.
                    if (arrivalIndex == count - 1) { // последний адрес
                        AddressBeforeCreating nextAddress = selection.getNextStop(arrivalIndex);
                        // With no stop at this index, the row takes half width and its titles
                        // stretch to the container's end. Otherwise it gets the fixed entrance
                        // width.
                        if (nextAddress == null) {
                            setHalfWidth();
                            resetTitleConstraints();
                        } else {
                            setEntranceWidth();
                        }
                    }
                }
                break;
            case 2:
                setHalfWidth();
                break;
        }
    }

    /**
     * Привязка конца заголовков к концу контейнера
     */
    private void resetTitleConstraints() {
        // Ties the click area, title, holder and subtitle ends to the container's end, letting
        // them use the space the entrance column leaves.
        ConstraintSet set = new ConstraintSet();
        set.clone(container);
        set.connect(R.id.address_clickable_area, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.title_holder, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.applyTo(container);
        requestLayout();
    }

    private void setHalfWidth() {
        // Half of this view's current width. For example, a row 720 px wide gives 360 px. Before
        // the first layout, getWidth() returns 0.
        entranceNumberText.setWidth(getWidth() / 2);
    }

    private void setEntranceWidth() {
        // A fixed width from dimension resources, no matter how wide the row is.
        entranceNumberText.setWidth((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * true ends the title divider at the container's end and removes the entrance divider. false
     * ends the divider at the title's end and shows the entrance divider. The new constraints take
     * effect once applied to the container.
     */
    private void setDividerWidth(boolean isMaximum) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(container);
        if (isMaximum) {
            entranceDivider.setVisibility(GONE);
            constraintSet.connect(R.id.departure_address_title_divider, ConstraintSet.END, R.id.address_view_group,
                    ConstraintSet.END);
        } else {
            constraintSet.connect(R.id.departure_address_title_divider, ConstraintSet.END, R.id.address_title,
                    ConstraintSet.END);
            entranceDivider.setVisibility(VISIBLE);
        }
        constraintSet.applyTo(container);
    }

    @Override
    protected void refreshViews() {
        // Nothing is updated while the view is detached. The order of the calls sets which write
        // wins, because several steps touch the same dividers, margins and visibilities.
        if (isAttached()) {
            updateAddressText();
            updateIconsAndDividers();
            updateEntranceViews();
            updateStopsLabel();
            updateAddButton();
            // Runs last, because it can replace title constraints that earlier steps left in the
            // container.
            updateTitleLayout();
        }
    }

    public View[] getDividers() {
        // Always a two-element array. The second element is null when tariff change is not
        // allowed, so callers must handle that slot being null.
        return new View[]{titleDivider, OrderManager.getInstance().isTariffChangeAllowed() ? entranceDivider : null};
    }

    /**
     * Stores the index only. The row shows it on the next refreshViews.
     */
    public void setArrivalIndex(int index) {
        arrivalIndex = index;
    }

    public void setDeleteAddressClickListener(OnClickListener listener) {
        deleteAddressIcon.setOnClickListener(listener);
    }

    /**
     * Stores the kind only. Until refreshViews runs again, the row keeps showing the old kind.
     */
    public void setDisplayingType(AddressKind displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * The spinner and the address icon swap places. Both use INVISIBLE, so the row keeps its size.
     */
    public void setLoadingIndicator(boolean state) {
        if (state) {
            loadingIndicator.setVisibility(VISIBLE);
            icon.setVisibility(INVISIBLE);
        } else {
            loadingIndicator.setVisibility(INVISIBLE);
            icon.setVisibility(VISIBLE);
        }
    }

    public void setOnAddAddressClickListener(OnClickListener listener) {
        addAddressButton.setOnClickListener(listener);
    }

    public void setOnAddressClickListener(OnClickListener listener) {
        addressClickArea.setOnClickListener(listener);
    }

    public void setOnEntranceClickListener(OnClickListener listener) {
        entranceClickArea.setOnClickListener(listener);
    }

    /**
     * Used only for SUGGESTED rows. A null value keeps the old texts on the next refresh and
     * clears nothing.
     */
    public void setSuggestedDisplayingAddress(AddressItem suggestedAddress) {
        this.suggestedAddress = suggestedAddress;
    }
}
