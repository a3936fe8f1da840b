/*
 * Shows a detail card for one crew type: its name, vehicle image, car list, description, minimum
 * price, estimated price and an increased-tariff notice. The crew type is handed in through
 * newInstance before any view exists. Once the layout is inflated, onViewCreated binds the views
 * and refreshAll runs every update method once. Each of those methods reads the singleton order
 * state at that moment: the draft selection, whether an order is active, and the preliminary cost
 * info. When there is no image, or the Glide load fails, ConstraintSet changes close the gap the
 * image would have taken.
 */
package ru.zenrenix.taxophone.view.crew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.transition.TransitionManager;

import com.bumptech.glide.load.engine.GlideException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.DefaultCrewType;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.util.Dimens;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.TariffsActivity;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;

public class CrewGroupDetailInfoFragment extends ScreenFragment {

    /**
     * Assigned only by newInstance and not stored in any Bundle; refreshAll skips every update
     * while it is null.
     */
    private CrewType crewGroup;

    // Regular views
    private ConstraintLayout rootLayout;
    private TextView crewGroupName;
    private TextView currentPrice;
    private TextView minPrice;
    private ImageView crewTypeImage;
    private TextView tariffCars;
    private TextView tariffDesc;
    // Increased tariff views
    private TextView tariffIncMsg;
    private TextView tariffIncComment;
    private ImageView incImageView;
    private Group tariffIncGroup;
    // Other views
    private ImageButton infoImageView;
    private ProgressBar imageLoadWaitBar;
    private NestedScrollView tariffDescScroll;

    public static CrewGroupDetailInfoFragment newInstance(CrewType crewGroupType) {
        CrewGroupDetailInfoFragment f = new CrewGroupDetailInfoFragment();
        f.crewGroup = crewGroupType;
        return f;
    }

    /**
     * Order matters here: updatePrice and updateCurrentPrice can both change minPrice's
     * visibility, and updateCurrentPrice runs second, so its choice wins. updateCurrentPrice and
     * updateIncreasedTariff do not check crewGroup for null themselves, so they rely on the guard
     * here.
     */
    private void refreshAll() {
        if (crewGroup != null) {
            updateCrewGroupName();
            updateCrewImage();
            updatePrice();
            updateCurrentPrice();
            updateTariffCars();
            updateTariffDesc();
            updateIncreasedTariff();
        }
    }

    /**
     * Must run before refreshAll, because every update method writes to these fields.
     */
    private void initViews(View view) {
        rootLayout = view.findViewById(R.id.root);
        crewGroupName = view.findViewById(R.id.crew_group_name);
        currentPrice = view.findViewById(R.id.current_price);
        minPrice = view.findViewById(R.id.min_price);
        crewTypeImage = view.findViewById(R.id.crew_type_image);
        tariffCars = view.findViewById(R.id.tariff_cars);
        tariffDesc = view.findViewById(R.id.tariff_desc);
        tariffIncMsg = view.findViewById(R.id.tariff_inc_msg);
        tariffIncComment = view.findViewById(R.id.tariff_inc_comment);
        incImageView = view.findViewById(R.id.inc_image_view);
        tariffIncGroup = view.findViewById(R.id.tariff_inc_group);
        infoImageView = view.findViewById(R.id.info_image_view);
        imageLoadWaitBar = view.findViewById(R.id.image_load_wait_bar);
        tariffDescScroll = view.findViewById(R.id.tariff_desc_scroll);
    }

    private void updateCrewGroupName() {
        if (crewGroup != null) {
            crewGroupName.setText(crewGroup.getName());
        }
    }

    private void openTariffs(View view) {
        TariffsActivity.start(getContext());
    }

    /**
     * A special crew type shows its car list only while an order is active; in every other case
     * where carsTitle stays null, setText(null) clears the old text.
     */
    private void updateTariffCars() {
        String carsTitle = null;
        if ( (crewGroup != null && !crewGroup.isSpecial()) ||
                (crewGroup != null && OrderDataManager.getInstance().isActive()) ) {
            carsTitle = crewGroup.getCars();
        }
        tariffCars.setText(carsTitle);
    }

    /**
     * Shows the "from" minimum price only when no estimate will replace it. Example: minCost 300,
     * no active order and no last stop gives a visible "from" line with 300 formatted by
     * SessionManager. A minCost of 0 or less hides the line.
     */
    @SuppressLint("StringFormatInvalid")
    private void updatePrice() {
        if (crewGroup != null && crewGroup.isSpecial()) {
            minPrice.setText(null);
            return;
        }

        // Assumes getSelection never returns null; getLastStop is called on the result directly.
        DraftOrder draftOrder = OrderManager.getInstance().getSelection();

        AddressBeforeCreating lastStop = draftOrder.getLastStop();
        boolean hasOrder = OrderDataManager.getInstance().isActive();
        // shouldShowPrice is false while an order is active, so in practice this hides the line
        // only when a last stop is set and an estimate is going to be shown.
        if ((hasOrder || lastStop != null) && shouldShowPrice()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
        } else {
            if (crewGroup.getMinCost() > 0) {
                String price = String.format(TaxophoneApplication.getAppContext().getString(R.string.available_crew_minimal_cost_format_from),
                        SessionManager.getInstance().formatPrice(crewGroup.getMinCost()));
                minPrice.setText(price);
                minPrice.setVisibility(View.VISIBLE);
            } else {
                minPrice.setText(null);
                minPrice.setVisibility(View.GONE);
            }
        }
    }

    private void updateCurrentPrice() {

        boolean hasOrder = OrderDataManager.getInstance().isActive();
        // shouldShowPrice already requires that no order is active, so this branch is taken only
        // for a special type with an estimate to show. It hides minPrice and leaves currentPrice's
        // text as it was.
        if ((hasOrder || crewGroup.isSpecial()) && shouldShowPrice()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
        } else if (hasOrder && shouldShowPrice()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
        } else {
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (preliminaryInfo != null && shouldShowPrice() && OrderManager.getInstance().isPreliminaryCostEnabled()) {
                // Only DefaultCrewType instances copy the finality flag from OrderManager; other
                // types keep whatever flag they already hold.
                if (crewGroup instanceof DefaultCrewType) {
                    crewGroup.setEstimateIsFinal(OrderManager.getInstance().isEstimateFinal());
                }
                // The returned Cost is used without a null check, so the preliminary info is
                // expected to hold a cost for every crew type shown here.
                OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewType(crewGroup);
                // A non-final positive estimate gets a "~" prefix. For example, cost 450 that is
                // not final shows "~" followed by the formatted 450. A cost of 0 is never
                // prefixed.
                String approximately = !crewGroup.isEstimateIsFinal() && cost.getCost() > 0 ? "~" : "";
                String price = SessionManager.getInstance().formatPrice(cost.getCost());
                currentPrice.setText(String.format("%1$s%2$s", approximately, price));

                // Increased-tariff prices use the accent colour; all others use the primary text
                // colour.
                boolean isIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                currentPrice.setTextColor(androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getAppContext(),
                        isIncreased ? R.color.accent : R.color.primary_text_color));
            } else {
                currentPrice.setText(null);
            }
        }
    }

    /**
     * True only when preliminary cost is enabled, no order is active, the departure and last stop
     * are both present and non-empty, and no preliminary request is in flight. For example, a set
     * departure with an empty last stop returns false. isLastStopMissing also depends on the
     * enabled flag, but the result requires that flag anyway.
     */
    private boolean shouldShowPrice() {
        OrderManager orderManager = OrderManager.getInstance();
        DraftOrder draftOrder = orderManager.getSelection();

        AddressBeforeCreating departure = orderManager.getDepartureAddress();
        AddressBeforeCreating lastStop = draftOrder.getLastStop();
        boolean isPreliminaryCostEnabled = OrderManager.getInstance().isPreliminaryCostEnabled();
        boolean isDepartureEmpty = departure == null || departure.isEmpty();
        boolean isLastStopMissing = isPreliminaryCostEnabled && (lastStop == null || lastStop.isEmpty());
        boolean hasOrder = OrderDataManager.getInstance().isActive();
        return orderManager.isPreliminaryCostEnabled() && !hasOrder && !isDepartureEmpty && !isLastStopMissing && !orderManager.isPreliminaryRequested();
    }

    private void updateTariffDesc() {
        if (crewGroup != null) {
            tariffDesc.setText(crewGroup.getDescription());
        }
        // The info button appears only when there is a description, tariff info is available and
        // no order is active. Otherwise its listener is cleared as well, so a hidden button cannot
        // still open the tariffs screen.
        if (crewGroup != null && !TextUtils.isEmpty(crewGroup.getDescription()) && isInfoAvailable() && !OrderDataManager.getInstance().isActive()) {
            infoImageView.setVisibility(View.VISIBLE);
            infoImageView.setOnClickListener(this::openTariffs);
            adjustInfoButtonMargin();
        } else {
            infoImageView.setVisibility(View.GONE);
            infoImageView.setOnClickListener(null);
        }
    }

    /**
     * Available when OrderRepository returns a non-empty string for the currently selected
     * program.
     */
    private boolean isInfoAvailable() {
        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        String tariffsUrl = OrderRepository.getInstance().getOrderCrewName(company);
        return !TextUtils.isEmpty(tariffsUrl);
    }

    /**
     * View heights are only known after layout, so this waits for the next global layout pass. The
     * listener removes itself first so it runs just once. The button is centred against the
     * visible part of the description: a description taller than its scroll viewport centres on
     * the viewport instead. Example: scroll 200, description 300, button 40 gives topMargin 80.
     * With description 100, it gives 30.
     */
    private void adjustInfoButtonMargin() {
        tariffDesc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tariffDesc.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int scrolHeight = tariffDescScroll.getHeight();
                int descHeight = tariffDesc.getHeight();
                int infoHeight = infoImageView.getHeight();

                ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams)infoImageView.getLayoutParams());
                if (descHeight > scrolHeight) {
                    layoutParams.topMargin = scrolHeight/2 - infoHeight/2;
                } else {
                    layoutParams.topMargin = descHeight/2 - infoHeight/2;
                }
                infoImageView.setLayoutParams(layoutParams);
                infoImageView.requestLayout();
            }
        });
    }

    /**
     * The group is visible only for an INCREASED tariff kind, but the message, comment and icon
     * are filled in either way. With no preliminary info, the group is hidden.
     */
    private void updateIncreasedTariff() {
        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        if (preliminaryInfo != null) {
            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewType(crewGroup);
            boolean isIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            tariffIncGroup.setVisibility(isIncreased ? View.VISIBLE : View.GONE);
            tariffIncMsg.setText(R.string.tariff_increased_dialog_title);
            tariffIncComment.setText(cost.getTariffComment());

            Drawable drawable = DrawableUtils.getDrawable(R.drawable.icon_tariff_increased);
            incImageView.setImageDrawable(drawable);

        } else {
            tariffIncGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Image constraints are applied first so the image sits above the car list. The default layout
     * is restored only if the path is empty or the load fails. getImgPath must be non-null,
     * because isEmpty is called on it directly.
     */
    private void updateCrewImage() {
        applyImageConstraints();
        imageLoadWaitBar.setVisibility(View.VISIBLE);
        if (crewGroup.getImgPath().isEmpty()) {
            crewTypeImage.setVisibility(View.GONE);
            imageLoadWaitBar.setVisibility(View.GONE);
            applyDefaultConstraints();
        } else {
            Context context = TaxophoneApplication.getAppContext();
            // Requests the image at half the screen width with a 4:3 ratio. For example, a width
            // of 1080 gives 540 by 405.
            int width = Dimens.getScreenWidth() / 2;
            int height = (int) (width * 0.75);

            com.bumptech.glide.Glide.with(context).load(crewGroup.getImgPath()).override(width, height).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target,
                                       com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    imageLoadWaitBar.setVisibility(View.GONE);
                    // Returning false lets Glide place the drawable into crewTypeImage itself.
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException glideException, Object model,
                                         com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                    imageLoadWaitBar.setVisibility(View.GONE);
                    applyDefaultConstraints();
                    // Returning false keeps Glide's normal failure handling on the target; the
                    // layout is collapsed here before that happens.
                    return false;
                }
            }).into(crewTypeImage);
        }
    }

    /**
     * The integer sides are ConstraintSet's BOTTOM (4) and TOP (3) values. Cloning copies the
     * layout's current rules, so constraints not named here stay unchanged.
     */
    private void applyImageConstraints() {
        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(rootLayout);

        // Attach the image's bottom (4) to the top (3) of the cars text
        constraintSet.connect(R.id.crew_type_image, 4,
                R.id.tariff_cars, 3, 0);
        constraintSet.applyTo(rootLayout);
        rootLayout.requestLayout();
    }

    /**
     * Animates the change only while the fragment is visible.
     */
    private void applyDefaultConstraints() {
        if (this.isVisible()) {
            TransitionManager.beginDelayedTransition(rootLayout);
        }

        Context context = TaxophoneApplication.getAppContext();
        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(rootLayout);

        // Detach the image's bottom and attach the cars text top (3) to the guideline's bottom (4)
        constraintSet.clear(R.id.crew_type_image, 4);
        // Once the image's bottom is cleared, the car list is anchored to the guideline instead.
        // The margin dimension is truncated to whole pixels.
        constraintSet.connect(R.id.tariff_cars, 3,
                R.id.top_guideline, 4,
                (int) context.getResources().getDimension(R.dimen.medium_margin));
        constraintSet.applyTo(rootLayout);

        rootLayout.requestLayout();
    }

    public CrewType getCrewGroup() {
        return crewGroup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crew_group_detail_info, container, false);
    }

    /**
     * Views are bound before refreshAll, so the first fill happens as soon as the view exists.
     * Later changes to order state do not update the card unless refreshAll runs again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        refreshAll();
    }
}
