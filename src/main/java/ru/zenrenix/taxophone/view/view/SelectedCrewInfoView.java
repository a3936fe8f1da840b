/*
 * Shows one selected crew's car color, model, plate, distance, rating, favorite mark, photos and
 * driver names, redrawing them from a Crew each time setAvailableCrew is called. The layout is
 * inflated once by either constructor, and most rendering goes through a CrewItemBinder that
 * receives this view's CompositeDisposable, so its async image loads stop when clearDisposables
 * runs or the view leaves the window. AvailableCrewCache flags pick the photo sources, and
 * OrderManager state controls the distance row and the divider.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.util.Distances;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.view.adapters.AvailableCrewAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SelectedCrewInfoView extends BaseView {

    /**
     * HISTORY always hides the distance row, while USUAL allows it; set this before
     * setAvailableCrew, because changing it does not redraw.
     */
    public enum DisplayType {
        HISTORY,
        USUAL
    }

    /**
     * Stays null until setAvailableCrew runs, and refreshViews draws nothing while it is null.
     */
    private Crew crew;

    private DisplayType displayType = DisplayType.USUAL;

    private AvailableCrewAdapter.CrewItemBinder crewPresenter;
    /**
     * Owned by this view and handed to the binder, which adds its loading subscriptions here.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private TextView rating;
    private TextView waitingTime;
    private TextView crewColor;
    private TextView crewDistance;
    private TextView crewNumber;
    private TextView crewTitle;

    private TextView driverName0;
    private TextView driverName1;
    private TextView driverName2;

    private ImageView crewPhoto;
    private ImageView ratingStar;
    private ImageView favoriteHeart;
    private ImageView driverPhoto;

    private ProgressBar crewImageLoadBar;
    private ProgressBar driverPhotoLoadBar;

    private View divider;

    public SelectedCrewInfoView(Context context,
                                AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectedCrewInfoView(Context context,
                                AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The binder is built first so it holds this view's disposables; inflate with attachToRoot
     * true adds the layout under this view, and every lookup expects those ids in it.
     */
    private void initViews() {
        crewPresenter = new AvailableCrewAdapter.CrewItemBinder(disposables, getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view, this, true);
        crewPhoto = view.findViewById(R.id.available_crew_photo);
        crewImageLoadBar = view.findViewById(R.id.crew_image_load_wait_bar);
        crewColor = view.findViewById(R.id.available_crew_color);
        crewTitle = view.findViewById(R.id.available_crew_title);
        crewNumber = view.findViewById(R.id.available_crew_number);
        crewDistance = view.findViewById(R.id.available_crew_distance);
        ratingStar = view.findViewById(R.id.available_crew_rating_star);
        rating = view.findViewById(R.id.available_crew_rating);
        favoriteHeart = view.findViewById(R.id.available_crew_favorite_heart);
        driverPhoto = view.findViewById(R.id.driver_photo);
        driverPhotoLoadBar = view.findViewById(R.id.driver_photo_load_wait_bar);
        driverName0 = view.findViewById(R.id.driver_name_0);
        driverName1 = view.findViewById(R.id.driver_name_1);
        driverName2 = view.findViewById(R.id.driver_name_2);
        waitingTime = view.findViewById(R.id.waiting_time);
        divider = view.findViewById(R.id.divider);
    }

    @Override
    public void refreshViews() {
        // Reads the field once so the null check and every later use share one reference.
        Crew crew = this.crew;
        if (crew == null) {
            return;
        }

        crewColor.setText(crew.getCarColorText());
        crewTitle.setText(crew.getCarMarkAndModel());
        crewNumber.setText(crew.getCarNumber());
        String distFormatted = Distances.toKilometersString(crew.getDistance());
        // The distance shows only when all three hold: USUAL mode, a non-empty formatted string,
        // and an order that is not cancelable; otherwise the row is GONE and takes no space.
        if (displayType == DisplayType.USUAL && !TextUtils.isEmpty(distFormatted) && !OrderManager.getInstance().isCancelable()) {
            String distText = Distances.distanceWithUnit(Distances.formatDistanceString(distFormatted));
            crewDistance.setText(distText);
            crewDistance.setVisibility(VISIBLE);
        } else {
            crewDistance.setVisibility(GONE);
        }
        // Cleared and made visible on each refresh; nothing in this method fills it.
        waitingTime.setText(null);
        waitingTime.setVisibility(VISIBLE);

        crewPresenter.bindRatingStar(crew, ratingStar);
        crewPresenter.bindSubtitle(crew, rating);
        crewPresenter.bindFavorite(crew, favoriteHeart);

        // With a pending order, the ETA text chooses the crew photo: empty loads it with the
        // progress bar, "No photo" resets it, and any other text is decoded as Base64 image data;
        // with no pending order it is always reset.
        if (AvailableCrewCache.getInstance().isOrderPending()) {
            String etaTextOrPhoto = crew.getEtaText();
            if (TextUtils.isEmpty(etaTextOrPhoto)) {
                crewPresenter.loadDriverPhotoWithBar(
                        crew, crewPhoto, crewImageLoadBar);
            } else if (!etaTextOrPhoto.equals("No photo")) {
                crewPresenter.loadPhotoFromBase64(
                        etaTextOrPhoto, crewPhoto, crew);
            } else {
                crewPresenter.resetPhoto(crewPhoto);
            }
        } else {
            crewPresenter.resetPhoto(crewPhoto);
        }

        // Computed before bindNames; it is used only below, where null selects the hidden-photo
        // branch.
        String[] splitDriverName = crew.splitDriverName();
        crewPresenter.bindNames(crew, driverName0, driverName1, driverName2);
        driverPhoto.setVisibility(VISIBLE);
        // While tracking, an empty address text falls back to loadCrewPhoto, and otherwise the
        // address text is passed to loadPhoto as the image source.
        if (AvailableCrewCache.getInstance().isTracking()) {
            String addressText = crew.getAddressText();
            if (TextUtils.isEmpty(addressText)) {
                crewPresenter.loadCrewPhoto(driverPhoto, crew, driverPhotoLoadBar);
            } else {
                crewPresenter.loadPhoto(driverPhoto, addressText, driverPhotoLoadBar, crew);
            }
        } else {
            if (splitDriverName != null) {
                driverPhoto.setImageDrawable(Crew.getDefaultIcon());
            } else {
                // Without a split name, the photo is hidden, the three name fields are cleared,
                // and layout constraints are reapplied to the crew photo's parent.
                driverPhoto.setImageDrawable(null);
                driverPhoto.setVisibility(GONE);
                crewPresenter.clearTexts(driverName0, driverName1, driverName2);
                crewPresenter.applyLayoutConstraints((ViewGroup) crewPhoto.getParent());
            }
        }

        // The divider is opaque only for status "client_inside"; changing alpha instead of
        // visibility keeps its space in the layout.
        String orderStatus = OrderManager.getInstance().getOrderStatus();
        if (orderStatus != null && orderStatus.equals("client_inside")) {
            divider.setAlpha(1f);
        } else divider.setAlpha(0f);
    }

    /**
     * clear disposes the current loads but keeps the container usable, so later refreshes can
     * still add loads.
     */
    public void clearDisposables() {
        disposables.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        clearDisposables();
        super.onDetachedFromWindow();
    }

    /**
     * Redraws at once; passing null leaves the earlier content on screen.
     */
    public void setAvailableCrew(Crew crew) {
        this.crew = crew;
        refreshViews();
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }
}
