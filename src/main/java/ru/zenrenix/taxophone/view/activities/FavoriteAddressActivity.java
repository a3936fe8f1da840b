/*
 * Shows the user's saved favorite addresses and lets them add, edit or delete one. The screen has
 * two modes held in `mode`. LIST shows a recycler filled by an asynchronous load from
 * AddressRepository. NEW shows a name field and two tabs: a manual tab with the
 * suggested-addresses view, and a map tab where a pin marks the map position. The address being
 * built sits in the AddressRepository singleton's new-address slot, which save() reads;
 * editedAddress decides whether save() adds or updates. Repository calls run on the io scheduler,
 * report back on the main thread and are collected in `disposables`, which onDestroy disposes.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.address3.DriverSession;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.adapters.FavoriteAddresseesAdapter;
import ru.zenrenix.taxophone.view.view.ColoredTabLayout;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.cancel.MapMarker;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;
import ru.zenrenix.taxophone.view.view.main_menu.NonSelectionCustomEditText;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.markers.FavoriteAddressMode;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

/**
 * Acts as the listener for tab changes, adapter delete clicks, addresses picked in the suggestions
 * view or on the map, map geocoding and movement events, and raw touches from the map's touchable
 * layer.
 */
public class FavoriteAddressActivity extends RestartingActivity implements TabLayout.OnTabSelectedListener,
        FavoriteAddresseesAdapter.OnItemClickListener, SuggestedAddressesView.FavoriteAddressEditListener,
        MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener {

    /**
     * Static, so both transitions are shared by every instance and last 250 ms. autoTransition
     * animates error-text changes; fadeTransition animates mode and tab switches.
     */
    private static final Transition autoTransition = new AutoTransition().setDuration(250);
    private static final Transition fadeTransition = new Fade().setDuration(250);

    private ConstraintLayout rootLayout;
    private TopBarView topBar;
    private ColoredTabLayout tabLayout;
    private TextView emptyView;
    private Group addTitleGroup;
    private RecyclerView favoritesRecycler;
    private NonSelectionCustomEditText nameEdit;
    private TextView errorText;
    private FooterButtonView footerButton;
    private PinView pinView;
    private MapViewBase mapView;
    private FavoriteAddresseesAdapter adapter;
    /**
     * Assigned only by showFavorites, and only for a non-empty result, so it stays null until the
     * first non-empty load. setTabsVisibility and removeFavorite index into it with adapter
     * positions, so it must be the same list that was given to the adapter.
     */
    private List<OrderCacheItem> favorites;
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private SuggestedAddressesView suggestedAddresses;
    /**
     * Starts in LIST. Every change must be followed by updateMode(), because the visible views are
     * not updated from this field on their own.
     */
    private ViewMode mode = ViewMode.LIST;
    /**
     * Null while a new favorite is being added. It is set when a list item is opened or an address
     * is picked. Its server id makes save() update rather than add.
     */
    private OrderCacheItem editedAddress;
    /**
     * Rank of the address last passed to onFavoriteAddressSelected; replaceFavoriteFromOrder sends
     * it to updateFavorite.
     */
    private Integer addressId;
    /**
     * Holds the delayed onPinSettled check scheduled when a map touch ends. Both fields are
     * cleared together on the next touch-down and in onPause, so at most one check is pending.
     */
    private Handler hideHandler;
    private Runnable hideRunnable;

    /**
     * Launches the screen from any context with no extras; all state is loaded from the
     * repositories in onCreate.
     */
    public static void start(@NonNull Context context) {
        context.startActivity(new Intent(context, FavoriteAddressActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite_addressees);

        // Looks up the views first, because every later setup step dereferences them.
        onRemindLater();
        onDeclineRate();
        addNameWatcher();
        // setupTabs runs before createMapView, so a tab callback fired during it finds mapView
        // still null; showManualMode checks for this.
        setupTabs();
        providerName();
        // Shows the load spinner. showFavorites hides it again, and so does onLoadError through
        // showFavorites(null).
        onPrivacyChanged(true);
        setupFooter();
        locationPriority();
        createMapView();
        onCrewListReset();
        setupRecycler();
        // Starts the favorites load last, after setupRecycler has created the adapter that
        // showFavorites fills.
        gpsUsageMessage();
    }

    @Override
    public void onDestroy() {
        // Cancels pending repository calls and map timers so their callbacks never reach the views
        // of a destroyed activity.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }

        if (suggestedAddresses != null) {
            suggestedAddresses.disposeSubscriptions();
        }

        // Resets the error label to hidden and empty.
        showError(null);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Drops any pending onPinSettled check so it cannot run while the activity is paused.
        if (hideHandler != null && hideRunnable != null) {
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler = null;
            hideRunnable = null;
        }

        // Pauses the map only while it is on screen, that is in NEW mode with the map tab
        // selected; onResume uses the same condition to resume it.
        if (mapView != null && mode == ViewMode.NEW && onRate()) {
            mapView.pauseMap();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mapView != null && mode == ViewMode.NEW && onRate()) {
            mapView.onActivityResume();
        }
    }

    @Override
    public void onBackPressed() {
        // In NEW mode, back discards the unsaved address and returns to the list instead of
        // leaving. In LIST mode, the suggestions view gets a submitAddress() call before the
        // activity finishes.
        if (mode == ViewMode.NEW) {
            clearSelection();
            mode = ViewMode.LIST;
            updateMode();
        } else {
            if (suggestedAddresses != null) {
                suggestedAddresses.submitAddress();
            }

            super.onBackPressed();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Recolors the tab, then lets selectTabByTag switch the views according to the tab's tag.
        tabLayout.updateTabColor(tab, true);
        selectTabByTag(tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        tabLayout.updateTabColor(tab, false);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // ignored
    }

    @Override
    public void onAddressTextCleared() {
        // Empties the repository's new address, so a save() after clearing the text reports a
        // missing address.
        AddressRepository.getInstance().setNewAddress((AddressBeforeCreating) null);

        if (suggestedAddresses != null) {
            suggestedAddresses.reloadAddresses();
        }
    }

    @Override
    public void onGeocodingFinished() {
        // ignored
    }

    @Override
    public void onGeocodingStarted() {
        // The progress bar is shown only in NEW mode; onMapMoveFinished hides it.
        if (mode == ViewMode.NEW) {
            if (suggestedAddresses != null) {
                suggestedAddresses.setProgressBarVisibility(true);
            }
        }
    }

    @Override
    public void onAddressNotFound() {
        // ignored
    }

    @Override
    public void onMapMoveFinished() {
        // Once the map stops on the map tab, an idle pin reveals its address and then refreshes. A
        // busy pin gets only a refresh, retried 250 ms later. The suggestions view is refreshed in
        // NEW mode regardless of the tab.
        if (mode == ViewMode.NEW) {
            if (pinView != null && onRate()) {
                if (pinView.isIdle()) {
                    pinView.showAddress(this::refreshPinAfterShow);
                } else {
                    new Handler().postDelayed(this::refreshPinDelayed, 250L);
                }
            }

            if (suggestedAddresses != null) {
                suggestedAddresses.refreshViews();
                suggestedAddresses.setProgressBarVisibility(false);
            }
        }
    }

    @Override
    public void onTap(MotionEvent ev) {
        // ignored
    }

    @Override
    public void onLongPress(MotionEvent ev) {
        // ignored
    }

    @Override
    public void onFavoriteAddressSelected(AddressBeforeCreating oldAddress) {
        // Wraps the picked address in a fresh cache item. When an already saved favorite (one with
        // a server id) is being edited, its server id and status are copied across, so save()
        // still takes the update path.
        OrderCacheItem newAddress = new OrderCacheItem(oldAddress);
        addressId = oldAddress.getRank();

        if (editedAddress != null && editedAddress.getServerId() != null) {
            newAddress.setServerId(editedAddress.getServerId());
            newAddress.setStatus(editedAddress.getStatus());
        }

        editedAddress = newAddress;
        // A valid pick re-enables the footer that an earlier error disabled.
        footerButton.setEnabled(true);
        showError(null);
    }

    @Override
    public void onItemClick(OrderCacheItem item, int position) {
        // Adapter click callback that deletes the favorite in the repository.
        io.reactivex.disposables.Disposable update = AddressRepository.getInstance().deleteFavorite(item)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // Looks the item up again after the delete completes, because the list may
                    // have changed meanwhile; if the item is gone (index -1) nothing is removed.
                    // Failures are logged and shown through onUpdateError.
                    int current = favorites.indexOf(item);
                    if (current >= 0) {
                        deleteFavoriteAt(current);
                    }
                }, this::onUpdateError);
        disposables.add(update);
    }

    @Override
    public void onMapMarkerClicked(MapMarker marker) {
        // ignored
    }

    @Override
    public void onMapTouch(MotionEvent ev) {
        // On touch-down, cancels any pending settle check, collapses the pin's address, enables
        // geocoding from the map position and starts a map gesture.
        if (pinView != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (hideHandler != null && hideRunnable != null) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler = null;
                hideRunnable = null;
            }

            if (!pinView.isIdle()) {
                pinView.hideAddress(true);
            }

            if (mapView != null) {
                mapView.setCanGeocodeFromMapPosition(true);
                mapView.beginMapGesture();
            }
        } else if (pinView != null && ev.getAction() == MotionEvent.ACTION_UP) {
            // On touch-up, schedules onPinSettled 250 ms later; a new touch-down before then
            // cancels it.
            hideHandler = new Handler();
            hideRunnable = this::onPinSettled;
            hideHandler.postDelayed(hideRunnable, 250L);
        }

        // Every event, including moves, is forwarded to the map container so the map still
        // receives the gesture.
        findViewById(R.id.map_container).dispatchTouchEvent(ev);
    }

    private void deleteFavoriteAt(int i) throws Exception {
        removeFavorite(i);
    }

    // Tab 1 is the map tab
    private boolean onRate() {
        // Returns false before the tabs exist.
        return tabLayout != null && tabLayout.getSelectedTabPosition() == 1;
    }

    private void focusName() {
        nameEdit.requestFocus();
    }

    private void refreshPin() {
        pinView.refreshViews();
    }

    private void refreshPinDelayed() {
        pinView.refreshViews();
    }

    private void refreshPinAfterShow() {
        pinView.refreshViews();
    }

    /**
     * An idle pin reveals its address only when the driver session is ready or a new address
     * exists. A pin that is still animating gets only a refresh.
     */
    private void onPinSettled() {
        if (pinView.isIdle()) {
            if (DriverSession.getInstance().isReady() || AddressRepository.getInstance().getNewAddress() != null) {
                pinView.showAddress(this::updatePinState);
            }
        } else {
            pinView.refreshViews();
        }
    }

    /**
     * Trace: not ready with an address calls refreshViews twice, once in the branch and once at
     * the end. Not ready without an address returns with no refresh. Ready refreshes once.
     */
    private void updatePinState() {
        if (AddressRepository.getInstance().getNewAddress() != null && !DriverSession.getInstance().isReady()) {
            pinView.refreshViews();
        } else if (!DriverSession.getInstance().isReady()) {
            return;
        }

        pinView.refreshViews();
    }

    /**
     * Moves the camera with the flag set to true, then reveals the pin's address if the pin is
     * idle.
     */
    private void animateMapAndRefreshPin(GeoPoint mapTarget) throws Exception {
        mapView.moveCameraTo(mapTarget, true);

        if (pinView != null && pinView.isIdle()) {
            pinView.showAddress(this::refreshPin);
        }
    }

    /**
     * Error handler for add and update. It hides the spinner, logs the error and shows the message
     * that logError chooses from the exception text.
     */
    private void handleLocationError(Throwable throwable) {
        onPrivacyChanged(false);
        AppLogger.getInstance().logException(throwable);
        showErrorRes(logError(throwable));
    }

    /**
     * Acts only on the manual tab in NEW mode. toggleSoftInput flips the keyboard state, so it
     * shows the keyboard when hidden and hides it when shown.
     */
    private void hideKeyboardIfNeeded() {
        if (!onRate() && mode != ViewMode.LIST) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    /**
     * Adapter selection callback. Loads the chosen favorite into the repository as the new
     * address, marks it as the edited one and opens the form.
     */
    private void setTabsVisibility(int position) {
        OrderCacheItem item = favorites.get(position);
        AddressBeforeCreating addr = new AddressBeforeCreating(item);
        AddressRepository.getInstance().setNewAddress(addr);
        editedAddress = item;
        mode = ViewMode.NEW;
        updateMode();
    }

    private void addFavoriteFromOrder(AddressBeforeCreating addr) {
        // The typed name is trimmed into the sort key, for example "  Home " becomes "Home".
        // Success resets the form and records an analytics event.
        OrderCacheItem addressToAdd = new OrderCacheItem(addr);

        if (nameEdit.getText() != null) {
            addressToAdd.setSortKey(nameEdit.getText().toString().trim());
        }

        io.reactivex.disposables.Disposable add = AddressRepository.getInstance().addFavorite(addressToAdd)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSaveSuccess, this::handleLocationError);
        disposables.add(add);
    }

    private void onSaveSuccess() {
        resetForm();
        AnalyticsManager.getInstance().trackFavoriteAddressAdded();
    }

    /**
     * Called by save() only when editedAddress has a server id. The old sort key is copied first
     * and kept only if nameEdit has no text object; otherwise the trimmed typed name replaces it.
     */
    private void replaceFavoriteFromOrder(AddressBeforeCreating addr) {
        OrderCacheItem addressToAdd = new OrderCacheItem(addr);
        addressToAdd.setServerId(editedAddress.getServerId());
        addressToAdd.setSortKey(editedAddress.getSortKey());

        if (nameEdit.getText() != null) {
            addressToAdd.setSortKey(nameEdit.getText().toString().trim());
        }

        io.reactivex.disposables.Disposable replace = AddressRepository.getInstance().updateFavorite(addressToAdd, addressId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetForm, this::handleLocationError);

        disposables.add(replace);
    }

    /**
     * Only chooses a message; callers do the logging. It matches the exception message exactly. A
     * null exception, an empty message or any unknown text falls back to the generic resource. For
     * example, "Favorites list limit reached" maps to the limit message, which showNewAddressForm
     * relies on.
     */
    private int logError(Throwable throwable) {
        int errorMsg;

        if (throwable == null || TextUtils.isEmpty(throwable.getMessage())) {
            errorMsg = R.string.dialog_about_unable_to_cancel_order_title;
        } else {
            switch (throwable.getMessage()) {
                case "Item with the same name exists":
                    errorMsg = R.string.favorite_addr_activity_name_exists_error_msg;
                    break;
                case "Favorites list limit reached":
                    errorMsg = R.string.favorite_addr_activity_limit_reached_error_msg;
                    break;
                default:
                    errorMsg = R.string.dialog_about_unable_to_cancel_order_title;
            }
        }

        return errorMsg;
    }

    private void onLogoClick(View view) {
        onBackPressed();
    }

    /**
     * Delete failures always show the generic message, whatever the exception says.
     */
    private void onUpdateError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
        showErrorRes(R.string.dialog_about_unable_to_cancel_order_title);
    }

    /**
     * Treats a failed load like an empty one. showFavorites(null) hides the spinner and shows the
     * empty-list text.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
        showFavorites(null);
    }

    /**
     * footerButton and mapView are not looked up here; setupFooter and createMapView assign them.
     */
    private void onRemindLater() {
        rootLayout = findViewById(R.id.root);
        topBar = findViewById(R.id.favor_addr_top_bar_view);
        tabLayout = findViewById(R.id.new_favor_addr_tab_layout);
        emptyView = findViewById(R.id.addresses_empty);
        addTitleGroup = findViewById(R.id.add_new_favorite_title_group);
        favoritesRecycler = findViewById(R.id.favor_addr_recycler);
        nameEdit = findViewById(R.id.favorite_name);
        errorText = findViewById(R.id.favorite_error);
        pinView = findViewById(R.id.position_pin);
        usesDeviceProvider();
    }

    /**
     * The top bar's click goes through onLogoClick to onBackPressed, so it follows the same
     * mode-aware back behavior.
     */
    private void onDeclineRate() {
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
        topBar.setClickListener(this::onLogoClick);
        topBar.setTitle(getString(R.string.menu_item_favorite_addresses));
        topBar.applyTitleTruncation();
        topBar.refreshViews();
    }

    /**
     * Builds the suggestions view in code, in departure selection and new-favorite display, with
     * this activity as its listener, and swaps it into addresses_container.
     */
    private void usesDeviceProvider() {
        suggestedAddresses = new SuggestedAddressesView(this);
        suggestedAddresses.setSelectionType(MarkerKind.DEPARTURE);
        suggestedAddresses.setDisplayType(SuggestedAddressesView.DisplayType.NEW_FAVORITE);
        suggestedAddresses.setFavoriteAddressEditListener(this);
        replaceView(R.id.addresses_container, suggestedAddresses);
    }

    /**
     * Routes touches on the map layer to onMapTouch and keeps user interaction with the map
     * enabled.
     */
    private void onCrewListReset() {
        MapViewTouchableLayer aMapContainer = findViewById(R.id.map_touchable_layer);
        aMapContainer.setListener(this);
        aMapContainer.setMapUserInteractionEnabled(true);
    }

    private void providerName() {
        // The pin starts hidden, with its address collapsed without animation; only showMapMode
        // makes it visible.
        if (pinView != null) {
            pinView.setVisibility(View.GONE);
            pinView.hideAddressWithListener(false, null);
            pinView.setPoint(3);
        }
    }

    private void locationPriority() {
        ((ImageView) findViewById(R.id.favorite_icon)).setImageDrawable(DrawableUtils.getTintedDrawable(
                R.drawable.icon_favorites, R.color.disabled_marker_color));
        // The name field's title group stays hidden until the form is shown.
        addTitleGroup.setVisibility(View.GONE);
        nameEdit.setHint(R.string.favorite_addr_activity_new_addr_title);
    }

    /**
     * Called from onCreate and again from resetForm after every successful save, so the list
     * always reflects the repository.
     */
    private void gpsUsageMessage() {
        io.reactivex.disposables.Disposable loading = AddressRepository.getInstance().loadFavoriteAddresses()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showFavorites, this::onLoadError);
        disposables.add(loading);
    }

    private void setupRecycler() {
        adapter = new FavoriteAddresseesAdapter();
        adapter.setListener(this);
        // Item selection opens the edit form; item clicks go to onItemClick, which deletes.
        adapter.setOnItemSelectedListener(this::setTabsVisibility);
        favoritesRecycler.setAdapter(adapter);
        favoritesRecycler.setLayoutManager(new LinearLayoutManager(this));
    }

    private void showFavorites(List<OrderCacheItem> f) {
        // Leaves favorites and the adapter untouched when the result is null or empty, and only
        // shows the empty-list text.
        onPrivacyChanged(false);

        if (f == null || f.isEmpty()) {
            showEmptyList();
        } else {
            favorites = f;
            adapter.setItems(favorites);
            adapter.notifyDataSetChanged();
        }
    }

    private void showEmptyList() {
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.favorite_addr_activity_empty_list_msg);
    }

    private void removeFavorite(int position) {
        // Rebinds the rows from the removed position onward so their positions stay current. For
        // example, removing index 1 from [A, B, C] leaves [A, C] and calls
        // notifyItemRangeChanged(1, 2).
        favorites.remove(position);
        adapter.notifyItemRemoved(position);
        adapter.notifyItemRangeChanged(position, favorites.size());

        if (favorites.isEmpty()) {
            showEmptyList();
        }
    }

    private void setupFooter() {
        footerButton = findViewById(R.id.add_new_favor_addr);
        footerButton.setText(R.string.favorite_addr_activity_add_new_addr);
        footerButton.setClickListener(this::onLoggingButtonClick);
    }

    /**
     * The same button opens the form in LIST mode and saves in NEW mode.
     */
    private void onLoggingButtonClick(View view) {
        if (mode == ViewMode.LIST) {
            mode = ViewMode.NEW;
            updateMode();
        } else if (mode == ViewMode.NEW) {
            save();
        }
    }

    private void addNameWatcher() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, including setText calls from clearSelection and
                // showNewAddressForm. A disabled footer is re-enabled on any change. An enabled
                // one is touched only when the new text is non-empty, so clearing the field leaves
                // the state as it is.
                if (!footerButton.isEnabled() || !TextUtils.isEmpty(s)) {
                    footerButton.setEnabled(true);
                    showError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignored
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignored
            }
        });
    }

    /**
     * Tab 0 is tagged "manual" and tab 1 "map". onRate depends on that index, and selectTabByTag
     * depends on the tags. The tab layout stays hidden until the form opens.
     */
    private void setupTabs() {
        tabLayout.setVisibility(View.GONE);
        String[] titles = {getResources().getString(R.string.addresses_tabs_title_search),
                getResources().getString(R.string.select_address_from_map_label)};
        String[] tags = {"manual", "map"};
        Drawable[] icons = new Drawable[]{
                ContextCompat.getDrawable(this, R.drawable.ic_history),
                ContextCompat.getDrawable(this, R.drawable.ic_nearest)};
        tabLayout.addTabs(titles, tags, icons);
        tabLayout.addOnTabSelectedListener(this);
        selectTab(tabLayout.getTabAt(0));
        highlightTab(0);
    }

    private void selectTab(TabLayout.Tab tab) {
        if (tab != null) {
            tab.select();
            tabLayout.updateTabColor(tab, true);
        }
    }

    /**
     * Walks the TabLayout's first child, which holds one view per tab, and sets bold text in the
     * tab at position and normal text in every other tab. This depends on TabLayout's internal
     * view hierarchy.
     */
    private void highlightTab(int position) {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();

        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();

            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);

                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(null, (j == position) ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    private void selectTabByTag(@Nullable Object tag) {
        // Tabs without a tag are ignored. Any tag other than "map" is treated as manual.
        if (tag == null) {
            return;
        }

        TransitionManager.beginDelayedTransition(rootLayout, fadeTransition);

        switch (tag.toString()) {
            case "manual":
            default:
                showManualMode();
                highlightTab(0);
                break;
            case "map":
                showMapMode();
                showError(null);
                highlightTab(1);
                // Switching to the map clears any error and re-enables the footer, so an earlier
                // validation failure does not block saving from the map.
                footerButton.setEnabled(true);
                break;
        }
    }

    /**
     * Runs after a successful add or update. It ends editing, returns to the list and reloads it,
     * which also hides the spinner.
     */
    private void resetForm() {
        editedAddress = null;
        mode = ViewMode.LIST;

        updateMode();
        clearSelection();
        gpsUsageMessage();
    }

    private void updateMode() {
        // Leaving the form hides the pin, collapsing its address first, and recenters the map on
        // the provider's center with the flag set to false.
        if (mode == ViewMode.LIST) {
            setupLoggingButton(nameEdit);
            showList();

            if (pinView != null) {
                if (!pinView.isIdle()) {
                    pinView.hideAddress(false);
                }

                pinView.setVisibility(View.GONE);
            }

            if (mapView != null) {
                mapView.moveCameraTo(MapProvider.getInstance().getMapCenter(), false);
            }
        } else if (mode == ViewMode.NEW) {
            // Each time the form opens it starts on the manual tab.
            selectTab(tabLayout.getTabAt(0));
            showNewAddressForm();
        }

        topBar.refreshViews();
    }

    private void showList() {
        TransitionManager.beginDelayedTransition(rootLayout, fadeTransition);

        favoritesRecycler.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
        addTitleGroup.setVisibility(View.GONE);
        suggestedAddresses.setViewExpanded(true);
        findViewById(R.id.map_container).setVisibility(View.GONE);
        topBar.setTitle(getString(R.string.menu_item_favorite_addresses));
        footerButton.setText(R.string.favorite_addr_activity_add_new_addr);
    }

    private void showNewAddressForm() {
        TransitionManager.beginDelayedTransition(rootLayout, fadeTransition);

        // The button text and title depend on editedAddress: null means adding, set means
        // updating.
        if (editedAddress == null) {
            footerButton.setText(R.string.favorite_addr_activity_new_addr_add);
            topBar.setTitle(getString(R.string.favorite_addr_activity_add_new_addr));
        } else {
            footerButton.setText(R.string.deprecated_version_dialog_negative_btn);
            topBar.setTitle(getString(R.string.favorite_addr_activity_update_addr));
        }

        tabLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        favoritesRecycler.setVisibility(View.GONE);
        suggestedAddresses.refreshViews();
        suggestedAddresses.setViewExpanded(true);
        addTitleGroup.setVisibility(View.VISIBLE);
        AddressBeforeCreating addr = AddressRepository.getInstance().getNewAddress();

        // The name is prefilled only when both an address and an edited favorite exist, which is
        // the case after opening a list item.
        if (addr != null && editedAddress != null) {
            nameEdit.setText(editedAddress.getSortKey());
        }

        // With the list at the repository's limit, for example 10 saved when the limit is 10, the
        // form shows the limit error and the footer is disabled.
        if (favorites != null && favorites.size() >= AddressRepository.getInstance().getFavoritesLimit()) {
            Exception exception = new Exception("Favorites list limit reached");
            AppLogger.getInstance().logException(exception);
            showErrorRes(logError(exception));
        }
    }

    private void createMapView() {
        findViewById(R.id.map_container).setVisibility(View.GONE);

        // createMap may return null. Every other use of mapView checks for null, so the screen
        // still works without a map.
        mapView = new FavoriteAddressMode().createMap(this, this);
        if (mapView != null) {
            replaceView(R.id.map_container, mapView);
            mapView.moveCameraTo(MapProvider.getInstance().getMapCenter(), false);
            mapView.setFavoriteAddressEditListener(FavoriteAddressActivity.this);
        }
    }

    private void showManualMode() {
        if (mapView != null) {
            // Stops geocoding from the map position while the map is hidden. onMapTouch turns it
            // back on.
            mapView.setCanGeocodeFromMapPosition(false);
        }

        addTitleGroup.setVisibility(View.VISIBLE);
        findViewById(R.id.map_container).setVisibility(View.GONE);

        if (pinView != null) {
            // The pin is set to GONE only after its hide completes, through hidePin.
            pinView.hideAddressWithListener(false, this::hidePin);
        }

        if (suggestedAddresses != null) {
            suggestedAddresses.refreshViews();
        }
    }

    private void showMapMode() {
        setupLoggingButton(nameEdit);
        addTitleGroup.setVisibility(View.GONE);

        if (pinView != null) {
            pinView.hideAddress(false);
            pinView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.map_container).setVisibility(View.VISIBLE);

        if (mapView != null) {
            // Camera moves are delayed through timers kept in disposables. With no address, only a
            // GoogleMapView jumps to the provider's center after 100 ms; other map types stay
            // where they are.
            mapView.onActivityResume();
            AddressBeforeCreating addr = AddressRepository.getInstance().getNewAddress();

            io.reactivex.disposables.Disposable disposable;

            if (addr == null) {
                if (!(mapView instanceof GoogleMapView)) {
                    return;
                }

                GeoPoint mapTarget = MapProvider.getInstance().getMapCenter();
                disposable = io.reactivex.Completable.timer(100L, TimeUnit.MILLISECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> moveMapTo(mapTarget), AppLogger.getInstance()::logException);
            } else {
                GeoPoint mapTarget = new GeoPoint(addr.getLatitude(), addr.getLongitude());
                // With an address, after 500 ms the camera moves to it with the flag set to true
                // and the pin is revealed; 500 ms later the camera is moved to the same point
                // again.
                disposable = io.reactivex.Completable.timer(500L, TimeUnit.MILLISECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(() -> animateMapAndRefreshPin(mapTarget))
                        .delay(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> animateMapTo(mapTarget), AppLogger.getInstance()::logException);
            }

            disposables.add(disposable);
        }
    }

    /**
     * moveMapTo passes false as moveCameraTo's flag and animateMapTo passes true. showMapMode uses
     * the first for the no-address case and the second as its final step.
     */
    private void moveMapTo(GeoPoint mapTarget) throws Exception {
        mapView.moveCameraTo(mapTarget, false);
    }

    private void animateMapTo(GeoPoint mapTarget) throws Exception {
        mapView.moveCameraTo(mapTarget, true);
    }

    private void hidePin() {
        pinView.setVisibility(View.GONE);
    }

    /**
     * Clears every part of the in-progress entry: the edited favorite, the name (which fires the
     * name watcher), the repository's new address and the suggestions view's address.
     */
    private void clearSelection() {
        editedAddress = null;
        nameEdit.setText(null);
        AddressRepository.getInstance().setNewAddress((AddressBeforeCreating) null);

        if (suggestedAddresses != null) {
            suggestedAddresses.clearAddress();
        }
    }

    private void showError(String error) {
        TransitionManager.beginDelayedTransition(rootLayout, autoTransition);

        // A null error hides the label but keeps its layout space and does not re-enable the
        // footer. A non-null error disables the footer until the name watcher, an address pick or
        // the map tab enables it again.
        if (error == null) {
            errorText.setText(null);
            errorText.setVisibility(View.INVISIBLE);
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(error);
            footerButton.setEnabled(false);
        }
    }

    private boolean isEntranceMissing() {
        AddressBeforeCreating addr = AddressRepository.getInstance().getNewAddress();
        // True only when OrderManager requires an entrance, an address exists and its entrance is
        // empty. With no address it returns false, so save() reaches the missing-address check.
        return OrderManager.getInstance().isEntranceRequired() && addr != null && TextUtils.isEmpty(addr.getEntrance());
    }

    private void showErrorRes(@StringRes int error) {
        // Same as the non-null branch of showError, but takes a string resource.
        TransitionManager.beginDelayedTransition(rootLayout, autoTransition);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(error);
        footerButton.setEnabled(false);
    }

    private void showEmptyNameError() {
        // Switches to the manual tab, where the name field is. The focus request is posted so it
        // runs after the tab switch has been laid out.
        selectTab(tabLayout.getTabAt(0));
        nameEdit.post(this::focusName);
        hideKeyboardIfNeeded();
        showErrorRes(R.string.favorite_addr_activity_empty_name_error_msg);
    }

    private void showNoAddressError() {
        if (suggestedAddresses != null) {
            suggestedAddresses.showAddressError();
        }

        hideKeyboardIfNeeded();
        showErrorRes(R.string.favorite_addr_activity_no_address_error_msg);
    }

    private void showEntranceRequired() {
        // Builds the warning by inserting the entrance field's label into the
        // entrance_required_warning format.
        showError(getString(R.string.entrance_required_warning,
                getString(R.string.address_editable_entrance)));
    }

    private void save() {
        // Checks run in order: name, entrance, address, then add or update. A list item whose
        // favorite has a server id is updated; a new entry, or one without a server id, is added.
        // The spinner shown here is hidden by handleLocationError or by the reload after
        // resetForm.
        if (TextUtils.isEmpty(nameEdit.getText())) {
            showEmptyNameError();
        } else if (isEntranceMissing()) {
            showEntranceRequired();

            if (suggestedAddresses != null) {
                suggestedAddresses.showEntranceError();
            }
        } else {
            AddressBeforeCreating addressToAdd = AddressRepository.getInstance().getNewAddress();

            if (addressToAdd == null) {
                showNoAddressError();
            } else if (editedAddress == null || editedAddress.getServerId() == null) {
                onPrivacyChanged(true);
                addFavoriteFromOrder(addressToAdd);
            } else {
                onPrivacyChanged(true);
                replaceFavoriteFromOrder(addressToAdd);
            }
        }
    }

    /**
     * Shows or hides load_progress. Below API 21 it also applies the accent color filter to the
     * indeterminate drawable on every call.
     */
    private void onPrivacyChanged(boolean isClearTimeVisible) {
        ProgressBar progressBar = findViewById(R.id.load_progress);
        progressBar.setVisibility(isClearTimeVisible ? View.VISIBLE : View.GONE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.accent), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * LIST shows the saved favorites. NEW shows the form used both to add and to edit a favorite.
     */
    private enum ViewMode {
        LIST,
        NEW
    }
}
