/*
 * Shows one crew's car and driver details in an Android fragment, after looking up the crew by id
 * in OrderDataManager's listener routes and then its available crews. The id is kept in the
 * argument bundle, so onCreate can read it back after the fragment is recreated. onViewCreated
 * binds the views and calls refresh. refresh re-resolves the Order and hides the views when it has
 * no non-empty Crew; otherwise it fills the car photo, driver photo and text fields. Photos
 * missing from the model are fetched through AvailableCrewCache on the io scheduler, handled on
 * the main thread and written back into the matching available-crew Order; onDestroy clears these
 * subscriptions.
 */
package ru.zenrenix.taxophone.view.crew;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.Order;
import ru.zenrenix.taxophone.view.adapters.AvailableCrewAdapter;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;

public class SelectedCrewInfoFragment extends ScreenFragment {

    /**
     * The Order found by findCrewById on each refresh. It is null when neither list holds crewId,
     * and refresh then hides the views.
     */
    private Order crew;
    /**
     * Compared with Order.getId() in both lists. setCrewId also stores it in the arguments under
     * ARG_CREW_ID.
     */
    private long crewId;
    /**
     * Binder that does the base64 decoding, name binding and layout work. It is created in
     * onCreate with this fragment's disposables, so its subscriptions are cleared along with the
     * fragment's own.
     */
    private AvailableCrewAdapter.CrewItemBinder helper;

    // Crew views
    private ImageView crewPhoto;
    private ProgressBar photoLoadWaitBar;
    private TextView crewColor;
    private TextView crewTitle;
    private TextView crewNumber;
    private TextView crewDistance;
    private ImageView ratingStar;
    private TextView rating;
    private ImageView favoriteHeart;

    // Driver views
    private ImageView driverPhoto;
    private ProgressBar driverPhotoLoadWaitBar;
    private TextView driverNameFirst;
    private TextView driverNameSecond;
    private TextView driverNameThird;
    private TextView waitingTime;

    /**
     * Holds every photo-load subscription so onDestroy can cancel them. clear() keeps the
     * container usable afterwards.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private static final String ARG_CREW_ID = "crew_id";

    /**
     * Attaches an empty Bundle before setCrewId, so the id goes into the arguments and not only
     * into the field, and onCreate can restore it after recreation. loadCrew here runs before any
     * view exists, so it only resolves crew ahead of time.
     */
    public static SelectedCrewInfoFragment newInstance(long crewId) {
        SelectedCrewInfoFragment fragment = new SelectedCrewInfoFragment();
        fragment.setArguments(new Bundle());
        fragment.setCrewId(crewId);
        fragment.loadCrew();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the key, crewId keeps whatever value the field already has, 0 by default.
        if (getArguments() != null && getArguments().containsKey(ARG_CREW_ID)) {
            crewId = getArguments().getLong(ARG_CREW_ID);
        }
        helper = new AvailableCrewAdapter.CrewItemBinder(disposables, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.layout_selected_crew_info_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The divider is hidden through transparency rather than visibility, so it still takes up
        // its layout space.
        view.findViewById(R.id.divider).setAlpha(0);
        initViews(view);
        // refresh must come after initViews, because hideViews and the update methods use the view
        // fields without null checks.
        refresh();
    }

    private void initViews(View view) {
        crewPhoto = view.findViewById(R.id.available_crew_photo);
        photoLoadWaitBar = view.findViewById(R.id.crew_image_load_wait_bar);

        crewColor = view.findViewById(R.id.available_crew_color);
        crewTitle = view.findViewById(R.id.available_crew_title);
        crewNumber = view.findViewById(R.id.available_crew_number);
        crewDistance = view.findViewById(R.id.available_crew_distance);
        ratingStar = view.findViewById(R.id.available_crew_rating_star);
        rating = view.findViewById(R.id.available_crew_rating);
        favoriteHeart = view.findViewById(R.id.available_crew_favorite_heart);

        driverPhoto = view.findViewById(R.id.driver_photo);
        driverPhotoLoadWaitBar = view.findViewById(R.id.driver_photo_load_wait_bar);
        driverNameFirst = view.findViewById(R.id.driver_name_0);
        driverNameSecond = view.findViewById(R.id.driver_name_1);
        driverNameThird = view.findViewById(R.id.driver_name_2);

        waitingTime = view.findViewById(R.id.waiting_time);
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Copies a freshly loaded Crew into every Order in the available-crews list whose id equals
     * the displayed Order's id, so later lookups find the loaded photo text. Listener routes are
     * not updated. The method is synchronized on the fragment.
     */
    private synchronized void updateCrewInList(Crew crewModel) {
        if (crewModel != null && crew != null) {
            List<Order> crewList =
                    OrderDataManager.getInstance().getAvailableCrews();
            if (!crewList.isEmpty()) {
                for (Order crew : crewList) {
                    // The loop variable shadows the field, so this.crew refers to the displayed
                    // Order.
                    if (crew != null && crew.getId() == this.crew.getId()) {
                        crew.setCrew(crewModel);
                    }
                }
            }
        }
    }

    /**
     * Public so the owner can re-render after the lists change. It re-resolves the Order first.
     * Example: if id 42 has left both lists, crew becomes null and every bound view is made
     * transparent.
     */
    public void refresh() {
        loadCrew();
        if (crew == null || crew.getCrew() == null) {
            hideViews();
            return;
        }

        // A crew that Crew.isEmpty() reports as empty is handled the same way as a missing one.
        if (crew.getCrew().isEmpty()) {
            hideViews();
            return;
        }

        // updateCrewPhoto runs first because it calls restoreAlpha, which undoes an earlier
        // hideViews before anything is drawn.
        updateCrewPhoto();
        updateDriverPhoto();
        updateCrewInfo();
    }

    /**
     * Uses the crew model's ETA text as the photo source. When it is empty, the sized photo is
     * fetched asynchronously. When it is the literal "No photo", the group icon is shown. Any
     * other value is decoded as base64 into crewPhoto.
     */
    private void updateCrewPhoto() {
        if (crew == null) {
            return;
        }

        Crew crewModel = crew.getCrew();
        if (crewModel == null) {
            return;
        }

        restoreAlpha();

        if (TextUtils.isEmpty(crewModel.getEtaText())) {
            photoLoadWaitBar.setVisibility(View.VISIBLE);

            final SelectedCrewInfoFragment fragment = this;

            // The load runs on the io pool. applyCrewPhoto runs on the main thread because it
            // touches views. Errors only reach the logger.
            io.reactivex.disposables.Disposable disposable = AvailableCrewCache.getInstance().loadCrewPhotoSized(crewModel)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(resultModel -> fragment.applyCrewPhoto(crewModel, resultModel), SelectedCrewInfoFragment::logLoadError);
            disposables.add(disposable);
        } else {
            // Visibility is set explicitly because an earlier path may have hidden the view.
            if (crewModel.getEtaText().equals("No photo")) {
                photoLoadWaitBar.setVisibility(View.GONE);
                showCrewPhoto(crewModel);
                if (crewPhoto.getVisibility() != View.VISIBLE) {
                    crewPhoto.setVisibility(View.VISIBLE);
                }
            } else {
                photoLoadWaitBar.setVisibility(View.GONE);
                helper.loadPhotoFromBase64(crewModel.getEtaText(), crewPhoto, crewModel);
            }
        }
    }

    /**
     * Follows the same three-way choice as updateCrewPhoto, but uses the address text as the
     * driver photo source. Empty text triggers loadDriverPhoto, "No photo" shows the default icon,
     * and any other value is decoded by helper.loadPhoto. This method does not call restoreAlpha
     * itself.
     */
    private void updateDriverPhoto() {
        if (crew == null) {
            return;
        }

        Crew crewModel = crew.getCrew();
        if (crewModel == null) {
            return;
        }

        if (TextUtils.isEmpty(crewModel.getAddressText())) {
            driverPhotoLoadWaitBar.setVisibility(View.VISIBLE);

            final SelectedCrewInfoFragment fragment = this;

            io.reactivex.disposables.Disposable disposable = AvailableCrewCache.getInstance().loadDriverPhoto(crewModel)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(fragment::applyDriverPhoto, SelectedCrewInfoFragment::logError);
            disposables.add(disposable);
        } else {

            if (crewModel.getAddressText().equals("No photo")) {
                driverPhotoLoadWaitBar.setVisibility(View.GONE);
                driverPhoto.setImageDrawable(Crew.getDefaultIcon());
                if (driverPhoto.getVisibility() != View.VISIBLE) {
                    driverPhoto.setVisibility(View.VISIBLE);
                }
            } else {
                driverPhotoLoadWaitBar.setVisibility(View.GONE);
                // The wait bar is passed along so the helper can manage it while decoding.
                helper.loadPhoto(driverPhoto, crewModel.getAddressText(),
                        driverPhotoLoadWaitBar, crewModel);
            }
        }
    }

    /**
     * Colour, model and number are only overwritten when non-empty, so an update with missing
     * fields keeps the text already shown. Distance and waiting time are always cleared, and
     * waiting time, rating and favourite are hidden. The driver names are left to the helper.
     */
    private void updateCrewInfo() {
        if (crew == null) {
            return;
        }

        Crew crewModel = crew.getCrew();
        if (crewModel == null) {
            return;
        }
        if (!TextUtils.isEmpty(crewModel.getCarColorText())) {
            crewColor.setText(crewModel.getCarColorText());
        }
        if (!TextUtils.isEmpty(crewModel.getCarMarkAndModel())) {
            crewTitle.setText(crewModel.getCarMarkAndModel());
        }
        if (!TextUtils.isEmpty(crewModel.getCarNumber())) {
            crewNumber.setText(crewModel.getCarNumber());
        }

        crewDistance.setText(null);
        waitingTime.setText(null);
        waitingTime.setVisibility(View.INVISIBLE);
        ratingStar.setVisibility(View.INVISIBLE);
        rating.setVisibility(View.INVISIBLE);
        favoriteHeart.setVisibility(View.INVISIBLE);
        helper.bindNames(crewModel, driverNameFirst, driverNameSecond, driverNameThird);
    }

    /**
     * Main-thread callback for loadDriverPhoto that first stores the result into the
     * available-crews list. While the cache reports tracking, the returned address text is
     * decoded, or the default icon is shown if that text is empty. Otherwise a non-null model gets
     * the default icon. A null model removes the driver photo and names, and the helper then
     * re-lays out the crew photo's parent.
     */
    private void applyDriverPhoto(Crew crewModel) throws Exception {
        updateCrewInList(crewModel);
        if (AvailableCrewCache.getInstance().isTracking()) {
            String driverPhotoBase64 = crewModel.getAddressText();
            if (!TextUtils.isEmpty(driverPhotoBase64)) {
                helper.loadPhoto(driverPhoto, driverPhotoBase64,
                        driverPhotoLoadWaitBar, crewModel);
            } else {
                driverPhotoLoadWaitBar.setVisibility(View.GONE);
                driverPhoto.setImageDrawable(Crew.getDefaultIcon());
                if (driverPhoto.getVisibility() != View.VISIBLE) {
                    driverPhoto.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (crewModel != null) {
                driverPhoto.setImageDrawable(Crew.getDefaultIcon());
            } else {
                driverPhoto.setImageDrawable(null);
                driverPhoto.setVisibility(View.GONE);
                this.helper.clearTexts(driverNameFirst,
                        driverNameSecond, driverNameThird);

                this.helper.applyLayoutConstraints((ViewGroup) this.crewPhoto.getParent());
            }
        }
    }

    /**
     * Callback for loadCrewPhotoSized. crewModel is the model captured when the request started,
     * and update is the one returned. The base64 is read from crewModel, but the "No photo" test
     * reads update. When no order is pending, the group icon is always shown.
     */
    private void applyCrewPhoto(Crew crewModel, Crew update) throws Exception {
        this.updateCrewInList(update);
        if (AvailableCrewCache.getInstance().isOrderPending()) {
            String photoBase64 = crewModel.getEtaText();
            if (!TextUtils.isEmpty(photoBase64)) {
                if (!update.getEtaText().equals("No photo")) {
                    photoLoadWaitBar.setVisibility(View.GONE);
                    helper.loadPhotoFromBase64(photoBase64, crewPhoto, crewModel);
                } else {
                    photoLoadWaitBar.setVisibility(View.GONE);
                    this.showCrewPhoto(crewModel);
                    // Returning here only skips a setVisibility call that would change nothing.
                    if (crewPhoto.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    crewPhoto.setVisibility(View.VISIBLE);
                }
            } else {
                // When the captured model has no base64, the helper loads the photo through its
                // own path and drives the crew wait bar.
                helper.loadDriverPhotoWithBar(crewModel, crewPhoto, photoLoadWaitBar);
            }
        } else {
            this.showCrewPhoto(crewModel);
            if (crewPhoto.getVisibility() == View.VISIBLE) {
                return;
            }
            crewPhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the reference each time, so refresh works on the current list element.
     */
    private void loadCrew() {
        this.crew = findCrewById();
    }

    /**
     * Listener routes are searched before available crews, so if both hold the id, the
     * listener-route Order wins. A null listener-route list is skipped. getAvailableCrews() must
     * return a non-null list because it is iterated directly. Returns null when nothing matches.
     */
    private Order findCrewById() {
        OrderDataManager factory = OrderDataManager.getInstance();
        List<Order> selectedCrew = factory.getListenerRoutes();
        if (selectedCrew != null) {
            for (Order crew : selectedCrew) {
                if (crew != null && crew.getId() == this.crewId) {
                    return crew;
                }
            }
        }

        List<Order> availableCrew = factory.getAvailableCrews();
        for (Order crew : availableCrew) {
            if (crew != null && crew.getId() == this.crewId) {
                return crew;
            }
        }

        return null;
    }

    /**
     * CENTER keeps the icon at its natural size instead of scaling it. The null check lets this
     * run before initViews has bound the view.
     */
    private void showCrewPhoto(Crew crewModel) {
        if (crewPhoto != null) {
            crewPhoto.setScaleType(ImageView.ScaleType.CENTER);
            crewPhoto.setImageDrawable(resolveCrewDrawable(crewModel));
        }
    }

    /**
     * Returns the icon of the crew type whose id equals the crew's group id, taken from
     * SelectionManager.getItems(false). A null crew, group id 0, an empty or null list, or no
     * match all fall back to Crew.getCurrentIcon(). Example: group id 3 with types 1 and 3 returns
     * type 3's group icon.
     */
    private Drawable resolveCrewDrawable(Crew crew) {
        if (crew != null) {
            int groupId = crew.getCrewGroupId();
            if (groupId != 0) {
                List<CrewType> groups = SelectionManager.getInstance().getItems(false);
                if (groups != null && !groups.isEmpty()) {
                    for (CrewType group : groups) {
                        if (group != null && group.getCrewTypeId() == groupId) {
                            return Crew.getGroupIcon(group);
                        }
                    }
                }
            }
        }

        return Crew.getCurrentIcon();
    }

    /**
     * Clears the photos and sets alpha to 0 instead of using GONE, so the layout keeps its size.
     * restoreAlpha reverses the transparency for the same nine views. Distance, rating and
     * waiting-time views are not touched.
     */
    private void hideViews() {
        crewPhoto.setImageDrawable(null);
        driverPhoto.setImageDrawable(null);
        crewPhoto.setAlpha(0);
        photoLoadWaitBar.setAlpha(0);
        crewNumber.setAlpha(0);
        crewColor.setAlpha(0);
        crewTitle.setAlpha(0);
        driverPhoto.setAlpha(0);
        driverNameFirst.setAlpha(0);
        driverNameSecond.setAlpha(0);
        driverNameThird.setAlpha(0);
    }

    /**
     * Calls setAlpha only on views whose alpha is not already 1.
     */
    private void restoreAlpha() {
        if (crewPhoto.getAlpha() != 1) {
            crewPhoto.setAlpha(1);
        }
        if (photoLoadWaitBar.getAlpha() != 1) {
            photoLoadWaitBar.setAlpha(1);
        }
        if (crewNumber.getAlpha() != 1) {
            crewNumber.setAlpha(1);
        }
        if (crewColor.getAlpha() != 1) {
            crewColor.setAlpha(1);
        }
        if (crewTitle.getAlpha() != 1) {
            crewTitle.setAlpha(1);
        }
        if (driverPhoto.getAlpha() != 1) {
            driverPhoto.setAlpha(1);
        }
        if (driverNameFirst.getAlpha() != 1) {
            driverNameFirst.setAlpha(1);
        }
        if (driverNameSecond.getAlpha() != 1) {
            driverNameSecond.setAlpha(1);
        }
        if (driverNameThird.getAlpha() != 1) {
            driverNameThird.setAlpha(1);
        }
    }

    /**
     * Also callable after creation. Without arguments, the id lives only in the field and is lost
     * when the fragment is recreated. It does not call refresh, so the caller must do that.
     */
    public void setCrewId(long crewId) {
        this.crewId = crewId;
        if (getArguments() != null) {
            getArguments().putLong(ARG_CREW_ID, crewId);
        }
    }

    /**
     * logError and logLoadError behave identically; the driver-photo load uses the first and the
     * crew-photo load uses the second.
     */
    private static void logError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }

    private static void logLoadError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }
}
