/*
 * Draws the map pin for one address type: a point icon, an address label that expands and
 * collapses with a request spinner and edit icon, and a crew-search spinner. refreshViews reads
 * the current address from OrderManager (or AddressRepository for type 3), fills the label and
 * calls updatePoint. updatePoint estimates the nearest crew's arrival minutes and hands them to
 * setPoint. setPoint shows either a static icon from pinIcons or, for the departure pin with a
 * minutes value, a bitmap rendered from a time layout. showAddress and hideAddress animate the
 * label and keep the animating flag that isIdle reports.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class PinView extends BaseView {

    /**
     * Average travel speed used to turn straight-line distance into minutes: 283.33 m per minute
     * is 17 km/h, so 2000 m / 283.33 ≈ 7.06 is shown as 7.
     */
    private static final float metersPerMinute = 283.33334F;
    /**
     * Point icons indexed by addressType: 0 departure, 1 arrival, 2 stop, 3 favorite, matching the
     * cases of getCurrentAddress. They are loaded once at class initialisation and shared by every
     * PinView, so setPoint must only receive values 0 to 3 or the array access throws.
     */
    private static final Drawable[] pinIcons;

    static {
        pinIcons = new Drawable[4];
        pinIcons[0] = DrawableUtils.getDrawable(R.drawable.ic_departure_for_pin);
        pinIcons[1] = DrawableUtils.getDrawable(R.drawable.ic_arrival_for_pin);
        pinIcons[2] = DrawableUtils.getDrawable(R.drawable.ic_stop);
        pinIcons[3] = DrawableUtils.getDrawable(R.drawable.icon_favorites);
    }

    private View pinBackground;
    private ConstraintLayout addressLayout;
    private ProgressBar requestProgress;
    private ProgressBar crewsProgress;
    private TextView addressTitle;
    private TextView addressSubtitle;

    private ImageView editButton;
    private ImageView pointImage;
    private ImageView pointRoundImage;

    private View clickableArea;

    /**
     * Width from the last measure pass; the show and hide animations size the label to 75% of it,
     * so they rely on the view having been measured.
     */
    private int width;

    /**
     * While true, refreshViews leaves the label text unchanged.
     */
    private boolean geocodeInProgress;
    /**
     * Set by showAddress and cleared only by hideAddressWithListener; isIdle returns its negation.
     */
    private boolean animating;
    /**
     * Set while the crew spinner replaces the point; makes updatePoint ignore non-first calls for
     * the departure pin.
     */
    private boolean crewsSearching;
    /**
     * Decides whether the touch listener consumes events and whether setOnClickListener attaches
     * its listener.
     */
    private boolean interactable;

    /**
     * Estimated arrival minutes of the nearest crew, from 1 to 15, or -1 when no estimate is
     * shown.
     */
    private int minutesTag = -1;
    /**
     * Pin kind from 0 to 3, used both as the pinIcons index and to pick the address in
     * getCurrentAddress.
     */
    private int addressType = 0;

    /**
     * Reads interactable from the first PinView styleable attribute, defaulting to true, and only
     * then installs the touch listener; the listener reads the flag on every event, so later
     * setInteractable calls still take effect.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        @SuppressLint("Recycle")
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinView);
        if (a != null) {
            interactable = a.getBoolean(0, true);
            a.recycle();

            setupTouchListener();
        }
    }


    /**
     * Returning true consumes the event at this view's listener; while interactable is set the
     * event is passed on.
     */
    private boolean shouldBlockTouch(View v, MotionEvent event) {
        return !interactable;
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initView();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initView();
    }

    /**
     * Reads no attributes, so interactable keeps its field default and no touch listener is
     * installed.
     */
    public PinView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with this view as parent for layout params but not attached; it is added
        // explicitly once its children are bound and given images.
        @SuppressLint("InflateParams") View rootView = inflater.inflate(R.layout.layout_pin_view, this, false);

        bindViews(rootView);
        setImagesToViews(rootView);

        this.addView(rootView);
    }

    private void setImagesToViews(View rootView) {
        ImageView upLayer = rootView.findViewById(R.id.pre_screen_position_pin_up_layer);
        Drawable drawableUpLayer = DrawableUtils.getDrawable(R.drawable.pre_screen_position_pin_up_layer);
        upLayer.setImageDrawable(drawableUpLayer);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        //noinspection AndroidLintClickableViewAccessibility
        setOnTouchListener((v, event) -> shouldBlockTouch(v, event));
    }

    private void bindViews(View rootView) {
        pointRoundImage = rootView.findViewById(R.id.pre_screen_position_pin_point_round);
        addressLayout = rootView.findViewById(R.id.pre_screen_position_pin_root);
        pointImage = rootView.findViewById(R.id.pre_screen_position_pin_point);
        addressTitle = rootView.findViewById(R.id.pre_screen_position_pin_address_title);
        addressSubtitle = rootView.findViewById(R.id.pre_screen_position_pin_address_subtitle);
        clickableArea = rootView.findViewById(R.id.clickable_area);
        editButton = rootView.findViewById(R.id.pre_screen_position_pin_edit);
        requestProgress = rootView.findViewById(R.id.pre_screen_position_request_progress);
        crewsProgress = rootView.findViewById(R.id.pre_screen_crews_request_in_progress);
        pinBackground = rootView.findViewById(R.id.pre_screen_position_pin_background);

        // Before Lollipop the indeterminate spinner is tinted with the accent color through a
        // color filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            requestProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.accent),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeats the crew and first-stop checks of updatePoint, so setPoint shows the minutes bitmap
     * only while a nearest crew and a valid first stop still exist.
     */
    private boolean canShowMinutes() {
        Crew nearestCrew = AvailableCrewCache.getInstance().getNearestCrew();
        if (nearestCrew == null) {
            return false;
        }

        DraftOrder draftOrder = OrderManager.getInstance().getSelection();
        if (draftOrder == null) {
            return false;
        }

        AddressBeforeCreating firstStop = draftOrder.getFirstStop();
        return firstStop != null && firstStop.isValid();
    }

    /**
     * Renders the time layout for the current minutesTag into a bitmap, so the minutes can be
     * shown inside the point ImageView.
     */
    private Drawable createPinDrawable() {
        View timeView = createTimeView(minutesTag);
        Bitmap icon = DrawableUtils.toBitmap(timeView);
        return new BitmapDrawable(getContext().getResources(), icon);
    }

    private View createTimeView(int minutes) {
        // Inflated without a parent because it is only drawn to a bitmap and never attached.
        @SuppressLint("InflateParams") View view =
                ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.layout_pin_view_time, null);

        TextView timeValueTextView = view.findViewById(R.id.time_value);
        timeValueTextView.setText(String.valueOf(minutes));

        TextView timeUnitTextView = view.findViewById(R.id.time_unit);
        timeUnitTextView.setText(R.string.pin_view_minutes_abbr);

        return view;
    }

    /**
     * The parameter shadows the field: stops (type 2) get the large stroke width, all other types
     * the normal one. The point's drawable must be a GradientDrawable, otherwise the cast throws.
     */
    public void setPointRoundStroke(int addressType) {
        int width = (int) getResources().getDimension(R.dimen.pin_point_round_stroke_width);
        if (addressType == 2) {
            width = (int) getResources().getDimension(R.dimen.pin_point_round_large_stroke_width);
        }
        GradientDrawable drawable = (GradientDrawable) pointRoundImage.getDrawable();
        if (drawable != null) {
            drawable.setStroke(width, ContextCompat.getColor(getContext(), R.color.accent));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
    }

    /**
     * A null address clears both lines; a non-null one with an empty label or building leaves that
     * line with its previous text. Coordinate-only addresses show the fixed coordinates string
     * instead of the label.
     */
    public void setAddress(AddressBeforeCreating address) {
        if (address != null) {
            if (!TextUtils.isEmpty(address.getLabel())) {
                addressTitle.setText(address.getLabel());

                addressTitle.setText(address.isOnlyCoordinates()
                        ? getResources().getString(R.string.address_view_only_coordinates) : address.getLabel());
            }
            if (!TextUtils.isEmpty(address.getBuilding())) {
                addressSubtitle.setText(address.getBuilding());
            }
        } else {
            addressTitle.setText(null);
            addressSubtitle.setText(null);
        }
    }

    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
    }

    /**
     * Makes the label views visible, then animates from the point's width out to 75% of the
     * measured width, e.g. 400 px gives 300 px. The listener is handed to AnimationHelper.
     */
    public void showAddress(AnimationEndListener listener) {
        animating = true;
        addressTitle.setVisibility(VISIBLE);
        addressSubtitle.setVisibility(VISIBLE);
        pinBackground.setVisibility(VISIBLE);

        int animationWidth = (int) (0.75 * width);

        AnimationHelper.animatePin(pinBackground, addressTitle, addressSubtitle, addressLayout,
                pointRoundImage.getWidth(), animationWidth, listener);
    }

    public void hideAddress(boolean animate) {
        hideAddressWithListener(animate, null);
    }

    /**
     * Clears the text first so the label collapses empty. With animation the collapse runs from
     * 75% of the width down to the point's width; without it the views are hidden at once and the
     * listener is called synchronously.
     */
    public void hideAddressWithListener(boolean animate, AnimationEndListener listener) {
        animating = false;
        addressTitle.setText(null);
        addressSubtitle.setText(null);

        if (animate) {
            int animationWidth = (int) (width * 0.75f);
            AnimationHelper.animatePinViews(pinBackground, addressTitle, addressSubtitle,
                    requestProgress, editButton, addressLayout, animationWidth,
                    pointRoundImage.getWidth(), listener);
        } else {
            addressTitle.setVisibility(GONE);
            addressSubtitle.setVisibility(GONE);
            requestProgress.setVisibility(GONE);
            editButton.setVisibility(GONE);
            pinBackground.getLayoutParams().width = pointRoundImage.getWidth();
            pinBackground.setVisibility(GONE);

            ViewGroup.LayoutParams layoutParams = addressLayout.getLayoutParams();
            // Before layout the point's width is 0, so a dimension serves as the collapsed width
            // instead.
            layoutParams.width = pointRoundImage.getWidth() == 0
                    ? (int) getContext().getResources().getDimension(R.dimen.extra_extra_large_margin)
                    : pointRoundImage.getWidth();
            addressLayout.setLayoutParams(layoutParams);
            addressLayout.requestLayout();

            if (listener != null) {
                listener.onAnimationEnd();
            }
        }
    }

    /**
     * Forces full alpha before showing the spinner, then hides the edit icon with INVISIBLE, which
     * keeps its space in the layout.
     */
    public void showProgress() {
        if (requestProgress.getAlpha() != 1) {
            requestProgress.setAlpha(1);
        }

        requestProgress.setVisibility(VISIBLE);

        editButton.setVisibility(INVISIBLE);
    }

    /**
     * Restores the point image, hides the crew spinner, recomputes minutesTag from the
     * straight-line distance between the nearest crew and the first stop, and redraws through
     * setPoint. While crewsSearching is set, departure-pin calls with isFirst false return early,
     * so the spinner stays until resetCrewsProgress or a call with isFirst true.
     */
    public void updatePoint(boolean isFirst) {
        if (crewsSearching && !isFirst && addressType == 0) {
            return;
        }

        pointImage.setAlpha(1f);
        crewsProgress.setVisibility(GONE);
        crewsSearching = false;

        if (OrderManager.getInstance().isCrewMonitoringEnabled() && !OrderDataManager.getInstance().isActive()
                && AvailableCrewCache.getInstance().isRoutingEnabled()) {
            Crew nearestCrew = AvailableCrewCache.getInstance().getNearestCrew();
            if (nearestCrew != null) {
                DraftOrder selection = OrderManager.getInstance().getSelection();
                if (selection != null) {
                    AddressBeforeCreating firstStop = selection.getFirstStop();
                    if (firstStop != null && firstStop.isValid()) {
                        Location crewLocation = new Location("");
                        crewLocation.setLatitude(nearestCrew.getLatitude());
                        crewLocation.setLongitude(nearestCrew.getLongitude());

                        Location addressLocation = new Location("");
                        addressLocation.setLatitude(firstStop.getLatitude());
                        addressLocation.setLongitude(firstStop.getLongitude());

                        // distanceTo gives metres; e.g. 3000 m / 283.33 ≈ 10.6, cast to 10
                        // minutes, while the max keeps anything under about 283 m at 1 minute.
                        float distance = crewLocation.distanceTo(addressLocation);
                        minutesTag = (int) Math.max(distance / metersPerMinute, 1f);
                        // Estimates of 16 minutes or more, that is from about 4533 m, are dropped
                        // as -1.
                        if (minutesTag > 15f) {
                            minutesTag = -1;
                        }
                    } else {
                        minutesTag = -1;
                    }
                } else {
                    minutesTag = -1;
                }
            } else {
                minutesTag = -1;
            }
        } else {
            minutesTag = -1;
        }

        setPoint(addressType);
    }

    /**
     * Posts showEditIcon after 250 ms, which hides the request spinner and shows the edit icon.
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one, such as the main thread.
     */
    public void hideEditAfterDelay() {
        new Handler().postDelayed(this::showEditIcon, 250);
    }

    private void showEditIcon() {
        if (editButton.getAlpha() != 1) {
            editButton.setAlpha(1);
        }
        requestProgress.setVisibility(INVISIBLE);
        editButton.setVisibility(VISIBLE);
    }

    public boolean isIdle() {
        return !animating;
    }

    /**
     * Acts only for the departure pin when crew monitoring and routing are on, no search is
     * flagged and no order is active. The point becomes transparent, the crew spinner shows,
     * minutes are cleared, and crewsSearching blocks later non-first updatePoint calls.
     */
    public void showCrewsProgress() {
        if (addressType == 0) {
            if (OrderManager.getInstance().isCrewMonitoringEnabled()
                    && AvailableCrewCache.getInstance().isRoutingEnabled()
                    && !OrderManager.getInstance().isSearchActiveFlag()
                    && !OrderDataManager.getInstance().isActive()) {
                pointImage.setAlpha(0f);
                crewsProgress.setVisibility(VISIBLE);

                minutesTag = -1;

                crewsSearching = true;
            }
        }
    }

    /**
     * Clears the flag first so the guard in updatePoint lets the redraw through.
     */
    public void resetCrewsProgress() {
        crewsSearching = false;

        updatePoint(false);
    }

    /**
     * Looks the layers up on each call instead of keeping fields; both ids must exist in the
     * inflated layout.
     */
    public void hideLayers() {
        View upLayerView = findViewById(R.id.pre_screen_position_pin_up_layer);
        upLayerView.setVisibility(GONE);

        View downLayerView = findViewById(R.id.pre_screen_position_pin_down_layer);
        downLayerView.setVisibility(GONE);
    }

    /**
     * Boxes the int; -1 means no estimate.
     */
    public Integer getMinutesTag() {
        return minutesTag;
    }

    public void setHintVisible(boolean visible) {
        editButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Cancels any running animation first, so repeated calls restart from the current offset. The
     * label rises by small_margin over 150 ms, then returns to 0 over another 150 ms.
     */
    public void bounce() {
        float height = getResources().getDimension(R.dimen.small_margin);
        addressLayout.animate().cancel();
        addressLayout.animate()
                .translationY(-height)
                .setDuration(150)
                .withEndAction(() -> addressLayout.animate().translationY(0).setDuration(150).start())
                .start();
    }

    /**
     * Does nothing when no current address exists. Otherwise it updates the label unless a geocode
     * is running, redraws the point and, after 250 ms, swaps the spinner for the edit icon.
     */
    @Override
    public void refreshViews() {
        AddressBeforeCreating address = getCurrentAddress();
        if (address != null) {
            if (!geocodeInProgress) {
                setAddress(address);
            }
            updatePoint(false);
            hideEditAfterDelay();
        }
    }

    /**
     * Maps addressType to an address: 0 first stop, 1 last stop, 2 the stop after the selected
     * position, 3 the repository's new address. Returns null without a draft order or for any
     * other type, including type 3 when there is no selection.
     */
    private AddressBeforeCreating getCurrentAddress() {
        DraftOrder selection = OrderManager.getInstance().getSelection();
        if (selection != null) {
            switch (addressType) {
                case 0:
                    return selection.getFirstStop();
                case 1:
                    return selection.getLastStop();
                case 2:
                    return selection.getNextStop(OrderManager.getInstance().getSelectedPosition());
                case 3:
                    return AddressRepository.getInstance().getNewAddress();
            }
        }
        return null;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    /**
     * Attaches the listener to the clickable area only if interactable at call time; a listener
     * passed while not interactable is dropped and a later setInteractable(true) does not add it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        if (interactable) {
            clickableArea.setOnClickListener(l);
        }
    }

    /**
     * Uses the static icon unless this is the departure pin with a live minutes estimate. The
     * static path resets scale type and padding only when switching away from the minutes bitmap.
     * addressType is stored before applyPinIcon because that method reads the field.
     */
    public void setPoint(int addressType) {
        if (!(addressType == 0 && canShowMinutes() && minutesTag != -1)) {
            if (pointImage.getScaleType() != ImageView.ScaleType.CENTER) {
                pointImage.setScaleType(ImageView.ScaleType.CENTER);
                int padding = (int)getContext().getResources().getDimension(R.dimen.small_margin);
                pointImage.setPadding(padding, padding, padding, padding);
            }
            pointImage.setImageDrawable(pinIcons[addressType]);
        } else {
            this.addressType = addressType;
            applyPinIcon();
        }
        this.addressType = addressType;
    }

    /**
     * Switches to FIT_CENTER with the pin padding so the rendered minutes fill the point, then
     * sets a freshly rendered bitmap; it does nothing for other pin types.
     */
    private void applyPinIcon() {
        if (addressType == 0) {
            if (pointImage.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                int padding = (int)getContext().getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
                pointImage.setPadding(padding, padding, padding, padding);
                pointImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            pointImage.setImageDrawable(createPinDrawable());
        }
    }

    /**
     * Called when showing or hiding the address label finishes, directly in the non-animated hide.
     */
    public interface AnimationEndListener {
        void onAnimationEnd();
    }

}
