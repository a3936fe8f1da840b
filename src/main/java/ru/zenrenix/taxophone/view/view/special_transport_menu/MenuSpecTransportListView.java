/*
 * Shows the special-transport vehicles available for the current order, with a header tab that
 * holds the order time and a confirm button driven through Listener. Each refresh or change of
 * time sets off an RxJava load of the availability bundle from OrderDataManager on the io
 * scheduler. The result arrives on the main thread, where it fills TechAdapter, hides the progress
 * bar and enables confirm only for a successful, non-empty bundle. For an unsuccessful bundle that
 * carries a nearest time, a time button appears; tapping it shifts that time into the order's
 * zone, stores it as the order date when it lies within the pre-order range, and reloads.
 * Subscriptions live in one CompositeDisposable that is cleared on detach.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.NearestAvailability;
import ru.zenrenix.taxophone.provider.driver.model.VehicleAvailability;
import ru.zenrenix.taxophone.provider.driver.model.WorkType;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.view.adapters.TechAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.cancel.OrderSelection;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

public class MenuSpecTransportListView extends BaseView implements TechAdapter.OnTechRemoveListener {

    /**
     * Holds every load subscription so that onDetachedFromWindow can dispose them all and no late
     * result touches the views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private RecyclerView recyclerView;
    private Group availableGroup;
    private ConstraintLayout rootView;
    private Button timeButton;
    private ProgressBar progressBar;
    private TechAdapter adapter;
    private Listener listener;
    /**
     * Kept so that updateTabSubtitle can reach the subtitle inside the custom tab after initTabs.
     */
    private View tabView;

    public MenuSpecTransportListView(Context context) {
        super(context);
        init();
    }

    public MenuSpecTransportListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuSpecTransportListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_menu_special_transport_list_view, this, true);

        // Order matters: the views must be found before the progress tint and the tab are set up,
        // and the adapter must exist before initRecycler attaches it.
        initViews(view);
        initProgressTint();
        initTabs();
        initAdapter();
        initRecycler();
    }

    private void initViews(View view) {
        rootView = findViewById(R.id.root_view);
        timeButton = view.findViewById(R.id.tech_availability_time);
        progressBar = view.findViewById(R.id.load_progressbar);
        recyclerView = findViewById(R.id.tech_list_recycler);
        availableGroup = findViewById(R.id.available_status_view_group);
        // The availability group stays hidden until an unsuccessful bundle with a nearest time
        // arrives.
        availableGroup.setVisibility(GONE);
    }

    private void initRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void initProgressTint() {
        // The accent tint is applied by hand only before Lollipop; newer versions keep the
        // drawable as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressDrawable = progressBar.getIndeterminateDrawable();
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void initAdapter() {
        adapter = new TechAdapter();
        adapter.setRemoveListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTabs() {
        TabLayout tabLayout = findViewById(R.id.header_tab);
        // The listener returns true for every event, so the single header tab never reacts to taps
        // or swipes.
        tabLayout.setOnTouchListener(MenuSpecTransportListView::consumeTouch);

        TabLayout.Tab tab = tabLayout.newTab();

        tabView = LayoutInflater.from(getContext()).inflate(R.layout.layout_cutsom_tab, null);
        TextView title = tabView.findViewById(R.id.tab_title);
        title.setText(R.string.special_transport_create_order_header_title);
        tab.setCustomView(tabView);

        tabLayout.addTab(tab);
    }

    // Swallows every touch so the header tab can't be interacted with
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    protected void refreshViews() {
        // The load runs asynchronously, so confirm is set at once from the cached bundle and
        // corrected again when the load finishes.
        showProgress();
        loadTechs();
        updateTabSubtitle();

        if (listener != null) {
            NearestAvailability bundle = OrderDataManager.getInstance().getCurrentBundle();

            if (bundle != null) {
                List<VehicleAvailability> vehicles = bundle.getVehicles();
                // Confirm needs both a successful bundle and at least one vehicle; this assumes
                // getVehicles never returns null.
                listener.setConfirmEnabled(bundle.isSuccess() && !vehicles.isEmpty());
            } else {
                listener.setConfirmEnabled(false);
            }
        }
    }

    @Override
    public void onRemove(int position) {
        OrderDataManager dataManager = OrderDataManager.getInstance();
        // The cleared flag is set before any check, so even a stale or out-of-range position marks
        // the data as cleared.
        dataManager.setCleared(true);

        NearestAvailability currentBundle = dataManager.getCurrentBundle();
        if (currentBundle == null) return;

        List<VehicleAvailability> vehicles = currentBundle.getVehicles();

        // The position is checked against the cached bundle's list, and an empty list or a
        // position past its end returns without reloading.
        if (vehicles.isEmpty() || position >= vehicles.size()) return;

        VehicleAvailability availability = vehicles.get(position);
        if (availability != null) {
            // The crew type id of the vehicle's crew group becomes the current crew type id before
            // the bundle is reloaded.
            dataManager.setCrewTypeId(availability.crewGroup.getCrewTypeId().intValue());
            showProgress();
            loadTechs();
        }
    }

    public boolean handleBack() {
        // Returns true only when the host was asked to show the special-transport request screen.
        if (listener != null && isAttached()) {
            listener.setDisplayingType(OrderSelection.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }

        return false;
    }

    public void reloadTechs() {
        showProgress();
        loadTechs();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending loads are disposed first so that no callback refills the adapter after it is
        // emptied here.
        disposables.clear();
        updateList(new ArrayList<>());

        Glide.get(getContext()).clearMemory();

        if (listener != null) {
            // Confirm is switched back on when this view leaves the window, so the next screen
            // does not inherit a disabled button.
            listener.setConfirmEnabled(true);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Regaining focus re-syncs confirm from the cached bundle; unlike refreshViews, a null
        // bundle leaves the button unchanged.
        if (hasWindowFocus) {
            NearestAvailability currentBundle = OrderDataManager.getInstance().getCurrentBundle();
            if (currentBundle != null && listener != null) {
                List<VehicleAvailability> vehicles = currentBundle.getVehicles();
                listener.setConfirmEnabled(currentBundle.isSuccess() && !vehicles.isEmpty());
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void updateTabSubtitle() {
        TextView textView = tabView.findViewById(R.id.tab_subtitle);
        textView.setText(DateUtils.formatTechWorkMessage(getDateTimeString()));
    }

    private void loadTechs() {
        // The group is hidden before each load and shown again only by
        // updateAvailabilityVisibility.
        availableGroup.setVisibility(GONE);

        Disposable disposable = OrderDataManager.getInstance().loadBundles()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTechLoaded, this::onLoadError);

        disposables.add(disposable);
    }

    private void onLoadError(Throwable throwable) throws Exception {
        // Passing null to updateSubmitState hides the progress bar and leaves the confirm state as
        // it was before the failure.
        AppLogger.getInstance().logException(throwable);
        updateSubmitState(null);
        logError(throwable);
    }

    private void onTechLoaded(NearestAvailability bundle) throws Exception {
        updateSubmitState(bundle);
        applyAvailability(bundle);
    }

    private void logError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
    }

    private void updateSubmitState(NearestAvailability bundle) {
        if (listener != null) {
            if (bundle != null) {
                // A null bundle leaves confirm unchanged, while the progress bar is hidden in
                // every case.
                listener.setConfirmEnabled(bundle.isSuccess() && !bundle.getVehicles().isEmpty());
            }
        }

        progressBar.setVisibility(GONE);
    }

    private void updateList(List<VehicleAvailability> techs) {
        adapter.setTechs(techs);
        adapter.notifyDataSetChanged();
    }

    private void applyAvailability(NearestAvailability bundle) {
        // The transition has to begin before the list and the visibility change so that both are
        // animated together.
        animateChanges();
        updateList(bundle.getVehicles());
        updateAvailabilityVisibility(bundle);
    }

    private void updateAvailabilityVisibility(NearestAvailability bundle) {
        // Shown only for an unsuccessful bundle with a nearest ISO time; an unsuccessful bundle
        // without one returns early and keeps the GONE state set by loadTechs.
        if (bundle != null && !bundle.isSuccess()) {
            if (!TextUtils.isEmpty(bundle.getNearestTimeIso())) {
                availableGroup.setVisibility(VISIBLE);
                setAvailabilityTexts();
                bindTime(bundle);
            }

            return;
        }

        availableGroup.setVisibility(GONE);
    }

    private void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    private void setAvailabilityTexts() {
        TextView topMessage = findViewById(R.id.tech_availability_msg);
        topMessage.setText(R.string.special_transport_create_order_tech_availability_msg);

        TextView bottomMessage = findViewById(R.id.tech_availability_comment);
        bottomMessage.setText(R.string.special_transport_create_order_tech_availability_comment);
    }

    private void animateChanges() {
        // No transition starts while the view or any ancestor is not visible.
        if (isShown()) {
            AutoTransition transaction = new AutoTransition();
            transaction.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
            transaction.setInterpolator(new AccelerateDecelerateInterpolator());
            TransitionManager.beginDelayedTransition(rootView, transaction);
        }
    }

    private void bindTime(NearestAvailability bundle) {
        timeButton.setText(formatTime(bundle));
        // The listener captures this bundle, and each bind replaces the previous one.
        timeButton.setOnClickListener(v -> selectTime(bundle, v));
    }

    private String formatTime(NearestAvailability bundle) {
        // An empty label results from a null bundle, a missing selected order, or an
        // IllegalArgumentException raised while adjusting the time.
        if (bundle == null) return "";

        try {
            Calendar dateCalendar = getAdjustedTime(bundle);

            WorkType selectedOrder = OrderDataManager.getInstance().getSelectedOrder();
            if (selectedOrder == null) return "";
            int duration = selectedOrder.getDuration();

            return DateUtils.formatTechWorkTime(dateCalendar.getTime(), duration, false);
        } catch (IllegalArgumentException e) {
            AppLogger.getInstance().logException(e);
        }

        return "";
    }

    private void selectTime(NearestAvailability bundle, View v) {
        try {
            Calendar dateCalendar = getAdjustedTime(bundle);
            Calendar minDate = MenuSelectPreOrderView.PreOrderDates.getMinDate();
            Calendar maxDate = MenuSelectPreOrderView.PreOrderDates.getMaxDate();

            // Only a time within the pre-order bounds, both ends included, is accepted; a time
            // outside them is dropped with no message.
            if (dateCalendar != null && dateCalendar.compareTo(minDate) >= 0 && dateCalendar.compareTo(maxDate) <= 0) {
                OrderManager.getInstance().getSelection().setCreatedDate(dateCalendar.getTime());
                // After the order date changes, the subtitle is redrawn and the bundle reloaded
                // for the new time.
                updateTabSubtitle();
                loadTechs();
            }

        } catch (IllegalArgumentException e) {
            AppLogger.getInstance().logException(e);
        }
    }

    // Shifts the nearest available time into the order's time zone
    private Calendar getAdjustedTime(NearestAvailability bundle) throws IllegalArgumentException {
        // The offsets are used as minutes: with a source offset of 180, an order offset of 240 and
        // a nearest time of 10:00, the difference of 60 gives 11:00; equal zones leave the time
        // unchanged.
        Calendar dateCalendar = bundle.getNearestTime();

        TimeZoneInfo sourceTimeZone = bundle.getNearestTimeInfo();
        TimeZoneInfo orderTimeZone = OrderManager.getInstance().getSelection().getVehicleInfo();

        if (!orderTimeZone.equals(sourceTimeZone)) {
            dateCalendar.add(Calendar.MINUTE, orderTimeZone.getOffset() - sourceTimeZone.getOffset());
        }

        return dateCalendar;
    }

    private String getDateTimeString() {

        Date orderTime = OrderManager.getInstance().getSelection().getCreatedDate();
        // An empty subtitle results from a missing order date or a missing selected order.
        if (orderTime == null) return "";

        WorkType selectedOrder = OrderDataManager.getInstance().getSelectedOrder();
        if (selectedOrder == null) return "";

        TimeZoneInfo orderTimeZone = OrderManager.getInstance().getSelection().getVehicleInfo();

        int duration = selectedOrder.getDuration();

        // The stored order date is shifted into the order's zone by TimeZoneManager before being
        // formatted with the work duration.
        Date timezoneConvertedTime = TimeZoneManager.getInstance().toCalendarWithOffset(orderTime, orderTimeZone).getTime();

        return DateUtils.formatTechWorkTime(timezoneConvertedTime, duration, true);
    }

    /**
     * Implemented by the host screen; this view uses it to toggle the confirm button and to switch
     * the displayed selection mode.
     */
    public interface Listener {
        void setConfirmEnabled(boolean enabled);

        void setDisplayingType(OrderSelection mode);
    }
}
