/*
 * Renders a row of up to three tabs for an order screen: the payment method, a counter of
 * requirements and a pre-order date. refreshViews runs only while the view is shown. It reads
 * three flags from singletons (SessionManager.isNotBlocked, CrewRepository.hasAnyCrew and
 * OrderManager.isRouteVisible), places the ConstraintLayout guidelines from them, then fills each
 * tab from the same singletons. Selection goes through createTabViews, which orders the tab views
 * into a TabViews holder with the chosen tab first, and applyTabState, which styles the first slot
 * as selected and the other two as unselected. Clicks are not handled locally; they are forwarded
 * to the TabClickListener set by the owner.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Implements OnClickListener itself, so the three tab views share one onClick that tells them
 * apart by view id.
 */
public class MenuFullTabsAndButtonView
        extends BaseView
        implements View.OnClickListener
{
	/**
	 * The ConstraintLayout whose guideline percentages updateGuidelines clones, edits and applies
	 * back on each refresh.
	 */
	private ConstraintLayout rootLayout;
	private ImageView paymentTypeIcon;
    private ImageView paymentTypeIconUnselected;
	private TextView paymentTypeName;
	private TextView paymentTypeSubtitle;
	private View paymentTypeTabView;
	/**
	 * Each Group toggles a whole tab's views together; updateGuidelines sets them first, and the
	 * update methods may overwrite them later in the same refresh.
	 */
	private Group paymentGroup;

    private ImageView requirementsIcon;
    private ImageView requirementsIconUnselected;
    private TextView  requirementsCounter;
    private TextView requirementsLabel;
	private View requirementsTabView;
    private Group requirementsGroup;

	private ImageView preOrderTimeIcon;
    private ImageView preOrderTimeIconUnselected;
	private TextView preOrderTime;
	private TextView dateTime;
	private TextView flightNumber;
    private View preOrderTimeTabView;
    private Group preOrderTimeGroup;

	/**
	 * Receives forwarded tab clicks; it is null until setListener is called, and onClick checks
	 * for null, so clicks are dropped until then.
	 */
	private TabClickListener listener;
	/**
	 * Target height in pixels for enforceMinHeight, as given to setHeight; 0, the default, turns
	 * the check off.
	 */
	private int height;

    /**
     * All three constructors inflate and bind the layout right after super, so every view field is
     * set before the view can be refreshed or clicked.
     */
    public MenuFullTabsAndButtonView(Context context)
    {
        super(context);
        initView();
    }

    public MenuFullTabsAndButtonView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public MenuFullTabsAndButtonView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true, inflate adds the layout's children to this view and returns this
        // view itself, so rootView and this share one hierarchy.
        View rootView = inflater.inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);
        bindViews(rootView);
    }

    private void bindViews(View rootView)
    {
        rootLayout = rootView.findViewById(R.id.root);

        paymentTypeIcon = rootView.findViewById(R.id.payment_type_icon);
        paymentTypeIconUnselected = rootView.findViewById(R.id.payment_type_icon_unselected);
        paymentTypeName = rootView.findViewById(R.id.payment_type_name);
        paymentTypeSubtitle = rootView.findViewById(R.id.payment_type_subtitle);
        paymentTypeTabView = rootView.findViewById(R.id.payment_type_tab_view);
        // The view itself is the click listener for each tab; onClick tells the tabs apart by id.
        paymentTypeTabView.setOnClickListener(this);
        paymentGroup = rootView.findViewById(R.id.payment_group);

        requirementsIcon = rootView.findViewById(R.id.requirements_icon);
        // The requirements icons are set here and set again in updateRequirements, because its
        // hidden branch clears them to null and its visible branch has to restore them.
        requirementsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_requirements));

        requirementsIconUnselected = rootView.findViewById(R.id.requirements_icon_unselected);
        // The unselected copy is tinted with the secondary accent; applyTabState switches between
        // the two icons by alpha instead of swapping drawables.
        requirementsIconUnselected.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.secondary_accent_color));

        requirementsCounter = rootView.findViewById(R.id.requirements_counter);
        requirementsLabel = rootView.findViewById(R.id.requirements_label);
        requirementsLabel.setText(R.string.requirements_views_list_title);
        requirementsTabView = rootView.findViewById(R.id.requirements_tab_view);
        requirementsTabView.setOnClickListener(this);
        // Looked up on this view rather than rootView; both resolve in the same tree because of
        // how the layout was inflated.
        requirementsGroup = findViewById(R.id.requirements_group);

        preOrderTimeIcon = rootView.findViewById(R.id.pre_order_time_icon);
        preOrderTimeIconUnselected = rootView.findViewById(R.id.pre_order_time_icon_unselected);

        // This check runs once at bind time, so if the route is hidden here, the pre-order icons
        // keep whatever the layout defines, and a later change in route visibility does not
        // reassign them.
        if(OrderManager.getInstance().isRouteVisible())
        {
            preOrderTimeIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_pre_order));
            preOrderTimeIconUnselected.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_pre_order, R.color.secondary_accent_color));
        }

        preOrderTime = rootView.findViewById(R.id.pre_order_time);
        preOrderTime.setText(R.string.requirements_views_pre_order_time);
        dateTime = rootView.findViewById(R.id.date_time);
        flightNumber = rootView.findViewById(R.id.flight_number);
        preOrderTimeTabView = rootView.findViewById(R.id.pre_order_time_tab_view);
        preOrderTimeTabView.setOnClickListener(this);
        preOrderTimeGroup = rootView.findViewById(R.id.pre_order_time_group);
    }

    /**
     * Chooses one of five layouts from the three flags and writes both guideline percentages and
     * each group's visibility. The first branch needs all three flags, so each of the next three
     * is reached only with exactly two flags true. Any case with one flag or none lands in the
     * last branch. Example: status and date true with crew false gives guideline_0 = guideline_1 =
     * 0.5 and hides the requirements group.
     */
    private void updateGuidelines()
    {
        ConstraintSet set = new ConstraintSet();

        // statusLontroller is the session's not-blocked flag; the three flags read here are the
        // same ones that isSingleOption and hasMultipleOptions count.
        boolean statusLontroller = SessionManager.getInstance().isNotBlocked();
        boolean hasCrew = CrewRepository.getInstance().hasAnyCrew();
        boolean hasDate = OrderManager.getInstance().isRouteVisible();

        // Cloning copies the current constraints, so only the guideline percentages change when
        // the set is applied back.
        set.clone(rootLayout);

        int paymentTab = 0;
        float guidelineBegin = 0.0f;

        if (hasCrew && hasDate && statusLontroller)
        {
            // All three tabs shown: the guidelines split the row into thirds at 0.333 and 0.666.
            set.setGuidelinePercent(R.id.guideline_0, 0.333f);
            set.setGuidelinePercent(R.id.guideline_1, 0.666f);

            paymentTab = View.VISIBLE;
            paymentGroup.setVisibility(paymentTab);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        }
        else if (statusLontroller && hasCrew)
        {
            // Status and crew only: guideline_0 splits the row at 0.5, guideline_1 moves to the
            // far edge at 1.0, and the pre-order group is GONE.
            set.setGuidelinePercent(R.id.guideline_0, 0.5f);
            set.setGuidelinePercent(R.id.guideline_1, 1.0f);

            paymentTab = View.VISIBLE;
            paymentGroup.setVisibility(paymentTab);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.GONE);
        }
        else if (hasCrew && hasDate)
        {
            // Crew and date with the session blocked: guideline_0 is at 0, guideline_1 is at 0.5,
            // and the payment group is GONE.
            set.setGuidelinePercent(R.id.guideline_0, 0.0f);
            set.setGuidelinePercent(R.id.guideline_1, 0.5f);

            paymentTab = View.GONE;
            paymentGroup.setVisibility(paymentTab);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        }
        else if (statusLontroller && hasDate)
        {
            // Status and date without crews: both guidelines sit at 0.5, and this branch hides the
            // requirements group with INVISIBLE rather than GONE.
            set.setGuidelinePercent(R.id.guideline_0, 0.5f);
            set.setGuidelinePercent(R.id.guideline_1, 0.5f);

            paymentTab = View.VISIBLE;
            paymentGroup.setVisibility(paymentTab);
            requirementsGroup.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        }
        else
        {
            // One flag or none: guidelineBegin is still 0.0f here, so guideline_0 is 0,
            // guideline_1 is 0.1, and every group is GONE.
            set.setGuidelinePercent(R.id.guideline_0, guidelineBegin);
            set.setGuidelinePercent(R.id.guideline_1, 0.1f);

            paymentTab = View.GONE;
            paymentGroup.setVisibility(paymentTab);
            requirementsGroup.setVisibility(View.GONE);
            preOrderTimeGroup.setVisibility(View.GONE);
        }

        // Applying the edited set writes the new percentages back; requestLayout then asks for a
        // new layout pass.
        set.applyTo(rootLayout);

        requestLayout();
    }

    /**
     * Raises the layout height to the stored height when the current height is smaller. Example:
     * with height 300 and getHeight 250, params.height becomes 300; with getHeight 320, nothing
     * changes. A stored height of 0, or null layout params (the view has no parent yet), skips the
     * change.
     */
    private void enforceMinHeight()
    {
        if (getHeight() < height && height != 0)
        {
            ViewGroup.LayoutParams params = getLayoutParams();

            if (params != null)
            {
                params.height = height;
                setLayoutParams(params);
                requestLayout();
            }
        }
    }

    /**
     * Fills the payment tab from the session's payment type and the selected client. When the
     * session is blocked or fewer than two tabs are available, it clears the tab and hides the
     * group instead. Each case sets both icons, the selected one and the tinted unselected one. A
     * payment type that matches no case leaves whatever the last refresh wrote.
     */
    private void updatePaymentView()
    {
        if (SessionManager.getInstance().isNotBlocked() && !isSingleOption())
        {
            String paymentType = SessionManager.getInstance().getState().getPaymentType();
            ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();

            Drawable drawable;

            switch (paymentType)
            {
                case "cash":
                    paymentTypeIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_cash_small));
                    paymentTypeIconUnselected.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_cash_small, R.color.secondary_accent_color));
                    paymentTypeName.setText(R.string.select_payment_options_cash);

                    paymentTypeSubtitle.setText(null);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);

                    // In the cash case, the subtitle shows the client name only for an ENTITY
                    // client; any other client type keeps the subtitle hidden as set just above.
                    if (clientInfo != null)
                    {
                        switch (clientInfo.getClientType())
                        {
                            case ENTITY:
                                paymentTypeName.setText(R.string.select_payment_options_cash);
                                paymentTypeSubtitle.setText(clientInfo.getName());
                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                break;

                            default:
                                break;
                        }
                    }

                    paymentTypeName.setText(R.string.select_payment_options_cash);
                    break;

                // Both cashless types share one display.
                case "cashless":
                case "cashless_n_cash":
                    paymentTypeIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_beznal));
                    paymentTypeIconUnselected.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_beznal, R.color.secondary_accent_color));

                    // With a client, the client name becomes the title and the subtitle shows the
                    // client type. The returns end the method at once, skipping the no-client
                    // lines below.
                    if (clientInfo != null)
                    {
                        paymentTypeName.setText(clientInfo.getName());
                        paymentTypeSubtitle.setVisibility(View.VISIBLE);

                        switch (clientInfo.getClientType())
                        {
                            case ENTITY:
                                paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_entity);
                                return;

                            default:
                                paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                                return;
                        }
                    }

                    // Without a client, the title falls back to the individual label and the
                    // subtitle is hidden.
                    paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                    paymentTypeSubtitle.setText(null);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    break;

                case "card":
                    // The card icon is picked by brand; a null card and an unknown brand both get
                    // the generic bank card icon.
                    SavedCard card = SessionManager.getInstance().getState().getSelectedCard();

                    if (card != null)
                    {
                        if (card.isVisa())
                        {
                            paymentTypeIcon.setImageResource(R.drawable.ic_visa);
                            paymentTypeIconUnselected.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_visa, R.color.secondary_accent_color));
                        }
                        else if (card.isMastercard())
                        {
                            paymentTypeIcon.setImageResource(R.drawable.ic_mastercard);
                            paymentTypeIconUnselected.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                        }
                        else
                        {
                            paymentTypeIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_bank_card));
                            paymentTypeIconUnselected.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                        }
                    }
                    else
                    {
                        paymentTypeIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_bank_card));
                        paymentTypeIconUnselected.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                    }

                    // An ENTITY client shows the masked card number (when a card is selected) with
                    // the client name as subtitle. Other client types, and no client at all, go
                    // through showFirstPaymentCard.
                    if (clientInfo != null)
                    {
                        switch (clientInfo.getClientType())
                        {
                            case ENTITY:
                                if (card != null)
                                {
                                    paymentTypeName.setText(card.getMaskedNumber());
                                }

                                paymentTypeSubtitle.setText(clientInfo.getName());
                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                break;

                            default:
                                showFirstPaymentCard();
                                break;
                        }
                    }
                    else
                    {
                        showFirstPaymentCard();
                    }

                    // While an order is active, the card subtitle is hidden and cleared, even
                    // after the ENTITY branch above set it.
                    if(OrderDataManager.getInstance().isActive())
                    {
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setText(null);
                    }

                    break;
                case "gPay":
                    paymentTypeIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                    // The unselected Google Pay icon is built with two tints, the secondary accent
                    // and a fixed second color, instead of the single tint used for the other
                    // types.
                    drawable = DrawableUtils.getDoubleTintedIcon(R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, Color.parseColor("#FFFFFE"));
                    paymentTypeIconUnselected.setImageDrawable(drawable);
                    paymentTypeName.setText("Google Pay");
                    paymentTypeSubtitle.setText(null);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    break;

                default:
                    break;
            }
        }
        else
        {
            // Blocked session or a single option: the content is cleared and the group hidden,
            // overriding the visibility updateGuidelines set earlier in the same refresh.
            paymentTypeIcon.setImageDrawable(null);
            paymentTypeIconUnselected.setImageDrawable(null);
            paymentTypeName.setText(null);
            paymentTypeSubtitle.setText(null);
            paymentGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Puts the masked number of the first session card that the state marks as selected into the
     * title and hides the subtitle. It does nothing while an order is active, and it leaves the
     * title unchanged if no card in the list matches.
     */
    private void showFirstPaymentCard()
    {
        if(!OrderDataManager.getInstance().isActive())
        {
            List<SavedCard> cards = SessionManager.getInstance().getOrders();

            for (SavedCard card : cards)
            {
                // The break stops at the first match, so if several cards match, only the earliest
                // one in the list is shown.
                if (SessionManager.getInstance().getState().isSelectedCard(card.getCardId()))
                {
                    paymentTypeName.setText(card.getMaskedNumber());
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    paymentTypeSubtitle.setText(null);
                    break;
                }
            }
        }
    }

    /**
     * Shows the requirements tab with a count of the tariffs for the selected crew type, and hides
     * and clears the tab when there are no crews or fewer than two tabs. Example: a selected crew
     * whose getCrewList returns three tariffs shows "3" on an accent-tinted counter.
     */
    private void updateRequirements()
    {
        if (!CrewRepository.getInstance().hasAnyCrew() || isSingleOption())
        {
            requirementsCounter.setText(null);
            requirementsLabel.setText(null);
            requirementsIcon.setImageDrawable(null);
            requirementsIconUnselected.setImageDrawable(null);
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCounter.setVisibility(View.INVISIBLE);
            return;
        }

        // The label and icons are restored on every visible refresh, because the hidden branch
        // above clears them.
        requirementsLabel.setText(R.string.requirements_views_list_title);
        requirementsIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_requirements));
        requirementsIconUnselected.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.secondary_accent_color));
        requirementsGroup.setVisibility(View.VISIBLE);

        CrewType selectedCrew = SelectionManager.getInstance().getSelected();

        // With no selected crew type, the counter stays as the previous refresh left it.
        if (selectedCrew == null)
        {
            return;
        }

        List<Tariff> requirements = CrewRepository.getInstance().getCrewList(selectedCrew);

        // A null or empty tariff list hides the counter instead of showing 0.
        if (requirements == null || requirements.isEmpty())
        {
            requirementsCounter.setVisibility(View.INVISIBLE);
            requirementsCounter.setText(null);
            return;
        }

        requirementsCounter.setText(String.valueOf(requirements.size()));
        tintCounterBackground();
        requirementsCounter.setVisibility(View.VISIBLE);
    }

    /**
     * Paints the counter background with the accent color in place. Only ColorDrawable and
     * GradientDrawable backgrounds are handled; any other drawable type is left unchanged.
     */
    private void tintCounterBackground()
    {
        int backgroundColor = ContextCompat.getColor(getContext(), R.color.accent);

        if (requirementsCounter.getBackground() instanceof ColorDrawable)
        {
            ColorDrawable drawable = (ColorDrawable)requirementsCounter.getBackground();

            if (drawable != null)
            {
                drawable.setColor(backgroundColor);
            }
        }
        else if (requirementsCounter.getBackground() instanceof GradientDrawable)
        {
            GradientDrawable drawable = (GradientDrawable)requirementsCounter.getBackground();

            if (drawable != null)
            {
                drawable.setColor(backgroundColor);
            }
        }
    }

    /**
     * Fills the pre-order tab with the selected order's created date and, when the taxi meter is
     * enabled, the order comment as a flight number. When the route is not visible or fewer than
     * two tabs exist, the tab is hidden and cleared; this branch also clears the pre-order label
     * text that bindViews set.
     */
    private void updateDateTime()
    {
        OrderManager orderManager = OrderManager.getInstance();

        if (!orderManager.isRouteVisible() || isSingleOption())
        {
            dateTime.setText(null);
            flightNumber.setText(null);
            preOrderTime.setText(null);
            dateTime.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.INVISIBLE);
            return;
        }

        DraftOrder order = orderManager.getSelection();

        // Only an order whose new flag is false shows a date; a new order hides both the date and
        // the flight number.
        if (!order.isNewFlag())
        {
            Date createdDate = order.getCreatedDate();
            // The created date is formatted into local-time text through TimeZoneManager.
            String formattedDate = TimeZoneManager.getInstance().formatLocalTime(createdDate);
            dateTime.setText(formattedDate);
            dateTime.setVisibility(View.VISIBLE);

            // The flight number is reset first, so a previous order's number does not remain when
            // the comment is empty or the taxi meter is off.
            flightNumber.setText(null);
            flightNumber.setVisibility(View.INVISIBLE);

            if (orderManager.isTaxiMeterEnabled())
            {
                String number = order.getComment();

                if (!TextUtils.isEmpty(number))
                {
                    flightNumber.setText(number);
                    flightNumber.setVisibility(View.VISIBLE);
                }
            }

        }
        else
        {
            dateTime.setText(null);
            dateTime.setVisibility(View.INVISIBLE);
            flightNumber.setText(null);
            flightNumber.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Runs only while the view is shown, so a hidden instance keeps its old content until the next
	 * refresh while visible. updateGuidelines goes first because the later update methods may
	 * overwrite the group visibilities it sets; the last writer in this order decides the final
	 * state.
	 */
	@Override
	protected void refreshViews()
	{
		if (isShown())
		{
			updateGuidelines();
			enforceMinHeight();
			updatePaymentView();
			updateRequirements();
			updateDateTime();
		}
	}

	/**
	 * Counts the three flags and returns true when fewer than two of them hold. Example: not
	 * blocked, with no crews and no visible route, gives a count of 1, so the result is true; any
	 * two true flags give 2, so the result is false.
	 */
	public boolean isSingleOption()
	{
        int optionCount = SessionManager.getInstance().isNotBlocked() ? 1 : 0;
        optionCount += CrewRepository.getInstance().hasAnyCrew() ? 1 : 0;
        optionCount += OrderManager.getInstance().isRouteVisible() ? 1 : 0;

        return optionCount < 2;
	}

    /**
     * Selects the payment-first ordering without animation and without checking the flags, unlike
     * setSelectedTab.
     */
    public void selectDefaultTab()
    {
        TabViews tabViews = createTabViews(0);
        applyTabState(tabViews, false);
    }

	/**
	 * Routes a tab click by view id to the matching listener callback. The selection styling is
	 * not changed here; that is left to whoever handles the callback.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
            case R.id.payment_type_tab_view:
                if (listener != null)
                {
                    listener.onPaymentTabClick();
                }
                break;

            case R.id.requirements_tab_view:
                if (listener != null)
                {
                    listener.onRequirementsTabClick();
                }
                break;

            case R.id.pre_order_time_tab_view:
                if (listener != null)
                {
                    listener.onPreOrderTabClick();
                }
                break;
		}
	}

	/**
	 * Stored only; it takes effect on the next refresh through enforceMinHeight.
	 */
	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * Replaces any previous listener; passing null makes onClick drop clicks again.
	 */
	public void setListener(TabClickListener listener)
	{
		this.listener = listener;
	}

	/**
	 * True when at least two of the three flags hold, the same condition under which
	 * isSingleOption returns false.
	 */
	public boolean hasMultipleOptions()
	{
        boolean hasStatus = SessionManager.getInstance().isNotBlocked();
		boolean hasCrew = CrewRepository.getInstance().hasAnyCrew();
        boolean hasDate = OrderManager.getInstance().isRouteVisible();

        return hasStatus && hasCrew && hasDate ||
               hasStatus && hasCrew ||
               hasCrew && hasDate ||
               hasStatus && hasDate;
	}

	/**
	 * Maps a requested tab to an ordering that exists under the current flags, then applies it
	 * with animation. Type 0 falls back to the requirements-first ordering when the session is
	 * blocked, type 1 falls back to pre-order when there are no crews, and type 2 needs a visible
	 * route. Any other type, or a request with no usable fallback, leaves the current styling
	 * untouched.
	 */
	public void setSelectedTab(int type)
	{
		boolean hasStatus = SessionManager.getInstance().isNotBlocked();
		boolean hasCrew = CrewRepository.getInstance().hasAnyCrew();
		boolean hasDate = OrderManager.getInstance().isRouteVisible();

        TabViews tabViews = null;

        switch (type)
        {
            case 0:
                if (hasStatus)
                {
                    tabViews = createTabViews(0);
                }
                else
                {
                    tabViews = createTabViews(1);
                }
                break;
            case 1:
                if (hasCrew)
                {
                    tabViews = createTabViews(1);
                }
                else if (hasDate)
                {
                    tabViews = createTabViews(2);
                }
                break;
            case 2:
                if (hasDate)
                {
                    tabViews = createTabViews(2);
                }
                break;
        }

        if (tabViews == null)
        {
            return;
        }

        applyTabState(tabViews, true);
	}

	/**
	 * Builds the TabViews holder by position: the first slot is the tab to style as selected, and
	 * the other two are unselected. The holder's fields are named after tabs but are filled by
	 * position, so requirementsTab holds whichever view comes first. Pre-order entries are null
	 * when the route is hidden, and applyTabState skips null entries. Unknown types use the
	 * payment-first ordering.
	 */
	private TabViews createTabViews(int type)
    {
        OrderManager orderManager = OrderManager.getInstance();
        View first = null;
        View second = null;
        View third = null;
        TextView firstLabel = null;
        TextView secondLabel = null;
        TextView thirdLabel = null;
        ImageView firstIcon = null;
        ImageView secondIcon = null;
        ImageView thirdIcon = null;
        ImageView firstUnselectedIcon = null;
        ImageView secondUnselectedIcon = null;
        ImageView thirdUnselectedIcon = null;

        switch (type)
        {
            case 0:
            default:
                first = paymentTypeTabView;
                second = requirementsTabView;
                third = orderManager.isRouteVisible() ? preOrderTimeTabView : null;
                firstLabel = paymentTypeName;
                secondLabel = requirementsLabel;
                thirdLabel = orderManager.isRouteVisible() ? preOrderTime : null;
                firstIcon = paymentTypeIcon;
                secondIcon = requirementsIcon;
                thirdIcon = orderManager.isRouteVisible() ? preOrderTimeIcon : null;
                firstUnselectedIcon = paymentTypeIconUnselected;
                secondUnselectedIcon = requirementsIconUnselected;
                thirdUnselectedIcon = orderManager.isRouteVisible() ? preOrderTimeIconUnselected : null;
                break;

            case 1:
                first = requirementsTabView;
                second = paymentTypeTabView;
                third = orderManager.isRouteVisible() ? preOrderTimeTabView : null;
                firstLabel = requirementsLabel;
                secondLabel = paymentTypeName;
                thirdLabel = orderManager.isRouteVisible() ? preOrderTime : null;
                firstIcon = requirementsIcon;
                secondIcon = paymentTypeIcon;
                thirdIcon = orderManager.isRouteVisible() ? preOrderTimeIcon : null;
                firstUnselectedIcon = requirementsIconUnselected;
                secondUnselectedIcon = paymentTypeIconUnselected;
                thirdUnselectedIcon = orderManager.isRouteVisible() ? preOrderTimeIconUnselected : null;
                break;

            case 2:
                first = orderManager.isRouteVisible() ? preOrderTimeTabView : null;
                second = requirementsTabView;
                third = paymentTypeTabView;
                firstLabel = orderManager.isRouteVisible() ? preOrderTime : null;
                secondLabel = requirementsLabel;
                thirdLabel = paymentTypeName;
                firstIcon = orderManager.isRouteVisible() ? preOrderTimeIcon : null;
                secondIcon = paymentTypeIcon;
                thirdIcon = requirementsIcon;
                firstUnselectedIcon = orderManager.isRouteVisible() ? preOrderTimeIconUnselected : null;
                secondUnselectedIcon = paymentTypeIconUnselected;
                thirdUnselectedIcon = requirementsIconUnselected;
                break;
        }
        return new TabViews(first, second, third, firstLabel, secondLabel, thirdLabel, firstIcon, secondIcon, thirdIcon,
                firstUnselectedIcon, secondUnselectedIcon, thirdUnselectedIcon);
    }

    /**
     * Styles the first slot as selected: background 0x00FFFFFF, accent label, opaque selected icon
     * and hidden unselected icon. The second and third slots get the unselected style:
     * transparent-layer background, secondary-accent label, hidden selected icon and opaque
     * unselected icon. With animated true the changes go through AnimationHelper; otherwise they
     * are set directly.
     */
    private void applyTabState(TabViews tabViews, boolean animated)
    {
        int transparent = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int accent = ContextCompat.getColor(getContext(), R.color.accent);
        int secondaryAccent = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);

        // The unselected-icon alphas are set directly in both modes; only the backgrounds, text
        // colors and selected-icon alphas go through AnimationHelper.
        if (tabViews.requirementsIconUnselected != null)
        {
            tabViews.requirementsIconUnselected.setAlpha(0.0f);
        }

        if (tabViews.paymentIconUnselected != null)
        {
            tabViews.paymentIconUnselected.setAlpha(1.0f);
        }

        if (tabViews.preOrderIconUnselected != null)
        {
            tabViews.preOrderIconUnselected.setAlpha(1.0f);
        }

        // 0x00FFFFFF is white with zero alpha
        if (animated)
        {
            AnimationHelper.setValueIfChanged(tabViews.requirementsTab, transparent, 0x00FFFFFF);
            AnimationHelper.setValueIfChanged(tabViews.requirementsLabel, secondaryAccent, accent);
            AnimationHelper.setAlphaIfChanged(tabViews.requirementsIcon, 1.0f);
        }
        else
        {
            if (tabViews.requirementsTab != null)
            {
                tabViews.requirementsTab.setBackgroundColor(0x00FFFFFF);
            }

            if (tabViews.requirementsLabel != null)
            {
                tabViews.requirementsLabel.setTextColor(accent);
            }

            if (tabViews.requirementsIcon != null)
            {
                tabViews.requirementsIcon.setAlpha(1.0f);
            }
        }

        if (animated)
        {
            AnimationHelper.setValueIfChanged(tabViews.paymentTab, 0x00FFFFFF, transparent);
            AnimationHelper.setValueIfChanged(tabViews.paymentName, accent, secondaryAccent);
            AnimationHelper.setAlphaIfChanged(tabViews.paymentIcon, 0.0f);
        }
        else
        {
            if (tabViews.paymentTab != null)
            {
                tabViews.paymentTab.setBackgroundColor(transparent);
            }

            if (tabViews.paymentName != null)
            {
                tabViews.paymentName.setTextColor(secondaryAccent);
            }

            if (tabViews.paymentIcon != null)
            {
                tabViews.paymentIcon.setAlpha(0.0f);
            }
        }

        if (animated)
        {
            AnimationHelper.setValueIfChanged(tabViews.preOrderTab, 0x00FFFFFF, transparent);
            AnimationHelper.setValueIfChanged(tabViews.preOrderTime, accent, secondaryAccent);
            AnimationHelper.setAlphaIfChanged(tabViews.preOrderIcon, 0.0f);
        }
        else
        {
            if (tabViews.preOrderTab != null)
            {
                tabViews.preOrderTab.setBackgroundColor(transparent);
            }

            if (tabViews.preOrderTime != null)
            {
                tabViews.preOrderTime.setTextColor(secondaryAccent);
            }

            if (tabViews.preOrderIcon != null)
            {
                tabViews.preOrderIcon.setAlpha(0.0f);
            }
        }

        // The counter's colors follow whether the requirements tab is in the first (selected)
        // slot: its color pair is passed in one order when the requirements tab is first, and in
        // the reverse order otherwise.
        if (tabViews.requirementsTab != null)
        {
            if (tabViews.requirementsTab.getId() == requirementsTabView.getId())
            {
                AnimationHelper.setValueIfChanged((View) requirementsCounter, secondaryAccent, accent);
            }
            else
            {
                AnimationHelper.setValueIfChanged((View) requirementsCounter, accent, secondaryAccent);
            }
        }
    }

    /**
     * Holder for one ordering of the three tabs; each field is a slot position named after a tab,
     * and any field may be null.
     */
    private static class TabViews
    {
        View requirementsTab;
        View paymentTab;
        View preOrderTab;
        TextView requirementsLabel;
        TextView paymentName;
        TextView preOrderTime;
        ImageView requirementsIcon;
        ImageView paymentIcon;
        ImageView preOrderIcon;
        ImageView requirementsIconUnselected;
        ImageView paymentIconUnselected;
        ImageView preOrderIconUnselected;

        TabViews(View requirementsTab, View paymentTab, View preOrderTab, TextView requirementsLabel,
                 TextView paymentName, TextView preOrderTime, ImageView requirementsIcon, ImageView paymentIcon,
                 ImageView preOrderIcon, ImageView requirementsIconUnselected, ImageView paymentIconUnselected,
                 ImageView preOrderIconUnselected)
        {
            this.requirementsTab = requirementsTab;
            this.paymentTab = paymentTab;
            this.preOrderTab = preOrderTab;
            this.requirementsLabel = requirementsLabel;
            this.paymentName = paymentName;
            this.preOrderTime = preOrderTime;
            this.requirementsIcon = requirementsIcon;
            this.paymentIcon = paymentIcon;
            this.preOrderIcon = preOrderIcon;
            this.requirementsIconUnselected = requirementsIconUnselected;
            this.paymentIconUnselected = paymentIconUnselected;
            this.preOrderIconUnselected = preOrderIconUnselected;
        }
    }

	/**
	 * Callbacks for the three tab clicks, called from onClick only when a listener has been set.
	 */
	public interface TabClickListener
	{
        void onRequirementsTabClick();

        void onPaymentTabClick();

		void onPreOrderTabClick();
	}
}
