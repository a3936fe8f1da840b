/*
 * Lets the user pick a departure, arrival or intermediate-stop address, or an address for a new
 * favorite, from live search results, recent addresses or favorites, or hand the choice over to a
 * map. Text typed in the inner edit view goes through a debounced Rx pipeline to DriverSession
 * search. The results fill currentAddresses, allAddresses and the RecyclerView. A list click or a
 * submit event writes the choice into OrderManager or AddressRepository, and submitAddress then
 * validates it and closes through Listener. setSelectionType and setDisplayType must be called
 * before refreshViews, which also starts listening for submit events. Every subscription is
 * collected in one CompositeDisposable that the owner clears with disposeSubscriptions.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address3.DriverSession;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.RawAddress;
import ru.zenrenix.taxophone.provider.address.AddressParser;
import ru.zenrenix.taxophone.provider.address.AddressSorter;
import ru.zenrenix.taxophone.provider.address.SearchProvider;
import ru.zenrenix.taxophone.provider.address.SearchSettings;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.helpers.settings.OrderSettings;
import ru.zenrenix.taxophone.view.adapters.AddressAdapter;
import ru.zenrenix.taxophone.view.view.ColoredTabLayout;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.cancel.AddressItem;
import ru.zenrenix.taxophone.view.view.cancel.AddressKind;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;

public class SuggestedAddressesView extends BaseView implements TabLayout.OnTabSelectedListener {
    private AddressAdapter adapter;
    private RecyclerView addressesRecyclerView;
    private EditAddressView editAddressView;
    /**
     * Which address is being edited; almost every decision switches on it. It must be set before
     * refreshViews or any callback runs, because a switch on a null enum throws
     * NullPointerException.
     */
    private MarkerKind selectionType;
    /**
     * Epoch milliseconds of the last submit that isDebounced let through. It starts at 0, so the
     * first submit always passes.
     */
    private long lastClickTime;
    /**
     * Chooses which list is shown. When it is null, refreshViews lets subscribeToFavorites choose
     * the tab from the favorites it loads.
     */
    private DisplayType displayType;
    private ColoredTabLayout tabLayout;
    /**
     * True only after a street result from a TAXI_MASTER, LOCAL or GOOGLE provider was clicked.
     * While streetAddress is also set, the next search asks for houses on that street and not for
     * free text.
     */
    private boolean streetSelectable;
    private Listener listener;
    private FavoriteAddressEditListener favoriteEditListener;
    /**
     * Addresses in the same order as the rows the adapter shows, so onAddressItemClicked can index
     * it by row position. submitAddress reads its emptiness as "the search found nothing", and
     * initViews makes it non-null for that reason.
     */
    private ArrayList<Address> currentAddresses;
    /**
     * Copy of the last search results, kept so that returning to the RECENT tab with text still
     * typed can redraw them without a new search.
     */
    private ArrayList<Address> allAddresses;
    private TextView noAddressesText;
    /**
     * The scroll listener most recently added by setupAddressList; onDetachedFromWindow removes
     * it.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private Address streetAddress;
    /**
     * Structured street and house request from street mode. requestAddresses drops it once the
     * typed text no longer contains its title.
     */
    private RawAddress lastSearchRequest;
    /**
     * Set by a list click and reset at the end of refreshViews and in reloadAddresses. In
     * NEW_FAVORITE mode it keeps refreshViews from reloading recents over a list the user has just
     * used.
     */
    private boolean addressSelected;
    /**
     * Tells submitAddress that an address came from the list, so it must not overwrite it with the
     * typed text. Every exit from submitAddress resets it.
     */
    private boolean addressChosen;
    /**
     * Set when the trimmed text becomes empty. setupAddressList reads it once to attach the list,
     * then resets it.
     */
    private boolean searchTextEmpty;
    /**
     * False from the start of a search request until its result or error arrives. submitAddress
     * refuses to close while a search is in flight.
     */
    private boolean canSubmit = true;

    public SuggestedAddressesView(final Context context) {
        super(context);
        // All three constructors end here, so the layout and the title and entrance streams exist
        // whatever way the view is inflated.
        initViews();
    }

    public SuggestedAddressesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SuggestedAddressesView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Empties both lists in place and keeps the list objects. The null and emptiness checks only
     * skip needless clear calls.
     */
    private void clearAddressLists() {
        if (allAddresses != null && !allAddresses.isEmpty()) {
            allAddresses.clear();
        }
        if (currentAddresses != null && !currentAddresses.isEmpty()) {
            currentAddresses.clear();
        }
    }

    private void showDepartureAddressUnrecognized() {
        // Newlines are removed from the label resource before String.format puts it into the
        // shared unrecognized-address message.
        String departure = getContext().getString(R.string.departure_address).replace("\n", "").trim();
        String message = getContext().getString(R.string.unrecognized_address);
        showToast(String.format(message, departure));
    }

    private void showArrivalAddressUnrecognized() {
        String arrival = getContext().getString(R.string.arrival_address).replace("\n", "").trim();
        String message = getContext().getString(R.string.unrecognized_address);
        showToast(String.format(message, arrival));
    }

    private void showEntranceRequiredWarning() {
        String entrance = getContext().getString(R.string.address_editable_entrance);
        // When card payment is allowed, the warning names the entrance comment field as well as
        // the entrance field, joined by a comma.
        if (OrderManager.getInstance().isCardPaymentAllowed()) {
            entrance += ", " + getContext().getString(R.string.address_editable_entrance_comment);
        }
        showToast(getContext().getString(R.string.entrance_required_warning, entrance));
    }

    /**
     * Returns true when nothing was picked from the list and either the text is empty or the order
     * already has a stored stop of that kind. For example, text "Lenina 5" with no pick and a
     * first stop already set gives true. Other selection types count as incomplete only when
     * nothing is picked and the text is empty.
     */
    private boolean isAddressIncomplete() {
        final boolean isTextEmpty = TextUtils.isEmpty(editAddressView.getEditAddressText());
        final boolean hasSelectedAddress = editAddressView.hasSelectedAddress();

        final DraftOrder order = OrderManager.getInstance().getSelection();
        // DEPARTURE_ENTRANCE_IN_FOCUS shares the departure rule because both edit the first stop.
        if (selectionType == MarkerKind.DEPARTURE || selectionType == MarkerKind.DEPARTURE_ENTRANCE_IN_FOCUS) {
            return !(hasSelectedAddress || !isTextEmpty && order.getFirstStop() == null);
        } else if (selectionType == MarkerKind.ARRIVAL) {
            return !(hasSelectedAddress || !isTextEmpty && order.getLastStop() == null);
        }

        return !(hasSelectedAddress || !isTextEmpty);
    }

    /**
     * Stores the raw typed title as the address when the user typed text without choosing a
     * suggestion. It does this only when OrderSettings allows unrecognized addresses for that
     * kind, and any other selection type is ignored.
     */
    private void saveTypedAddress() {
        if (selectionType == MarkerKind.DEPARTURE) {
            if (!TextUtils.isEmpty(editAddressView.getAddressTitle()) && OrderSettings.allowUnrecognizedRequiredAddresses()) {
                final Address type = new Address(editAddressView.getAddressTitle().trim());
                saveSearchAddress(type);
            }
        } else if (selectionType == MarkerKind.ARRIVAL) {
            AddressBeforeCreating order;
            // Whether the arrival is required picks which setting decides. On a required route it
            // is allowUnrecognizedRequiredAddresses, otherwise allowUnrecognizedOptionalAddresses,
            // and an empty title never saves.
            if (OrderManager.getInstance().isRouteRequired()) {
                if(OrderSettings.allowUnrecognizedRequiredAddresses() && !TextUtils.isEmpty(editAddressView.getAddressTitle())) {
                    order = new AddressBeforeCreating();
                } else {
                    return;
                }
            } else if (OrderSettings.allowUnrecognizedOptionalAddresses() && !TextUtils.isEmpty(editAddressView.getAddressTitle())) {
                order = new AddressBeforeCreating();
            } else {
                return;
            }
            order.setSource("search");
            order.setAddress(editAddressView.getAddressTitle().trim());
            saveOrderAddress(order);
        }
    }

    /**
     * Returns true when no entrance is needed or a departure entrance is already filled in, that
     * is, when nothing about the entrance blocks autoSaveTypedAddress.
     */
    private boolean isOrderInfoMissing() {
        final OrderManager manager = OrderManager.getInstance();
        return !manager.isEntranceRequired() || !manager.isDepartureEntranceEmpty();
    }

    /**
     * Redraws the last search results without searching again. An empty or null cache leaves the
     * screen as it is. currentAddresses becomes a fresh copy so that click positions line up with
     * the rows drawn here.
     */
    private void showCachedAddresses() {
        if (allAddresses == null || allAddresses.isEmpty()) {
            return;
        }
        currentAddresses = new ArrayList<>(allAddresses);
        final ArrayList<AddressItem> listAddresses = new ArrayList<>();

        for (final Address search :
                allAddresses) {
            final AddressItem listAddress = new AddressItem(search);
            listAddresses.add(listAddress);
        }

        updateEditAddressView();
        // The RecyclerView is hidden while its data is replaced and shown again afterwards.
        addressesRecyclerView.setVisibility(GONE);
        adapter.setAddresses(listAddresses);
        adapter.notifyDataSetChanged();
        addressesRecyclerView.setVisibility(VISIBLE);
        setupItemClickListener();
    }

    /**
     * Ignores the list it is given and returns the recent addresses as a Maybe on the io
     * scheduler. subscribeToFavorites uses it as the fallback when there are no favorites.
     */
    private static MaybeSource<List<OrderCacheItem>> loadFavoritesObservable(final AddressRepository repository,
                                             final List<OrderCacheItem> addresses) throws Exception {
        return repository
                .getRecentAddresses()
                .toMaybe()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Walks the TabLayout's first child, the strip that holds one ViewGroup per tab, and makes the
     * text of tab number position bold and every other tab normal. With a position outside the tab
     * count, all tabs become normal.
     */
    private void highlightTab(final int position) {
        final ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0, count = slidingTabStrip.getChildCount(); i < count; i++) {
            final ViewGroup tab = (ViewGroup) slidingTabStrip.getChildAt(i);
            for (int j = 0, j_count = tab.getChildCount(); j < j_count; j++) {
                final View tabViewChild = tab.getChildAt(j);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(
                            null, i == position ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * The tag is one of the keys set in setupTabs. A null, empty or unknown tag does nothing.
     */
    private void switchDisplayType(final Object text) {
        if (text == null || TextUtils.isEmpty(text.toString())) {
            return;
        }
        switch (text.toString()) {
            case "recent":
                displayType = DisplayType.RECENT;
                refreshViews();
                hideKeyboard(editAddressView);
                highlightTab(0);
                break;
            case "favorite":
                displayType = DisplayType.FAVORITES;
                refreshViews();
                hideKeyboard(editAddressView);
                AnalyticsManager.getInstance().logFavoritesTabOpened();
                highlightTab(1);
                break;
            case "map":
                // The map tab keeps the current displayType. It marks map selection active, which
                // onSearchTextChanged then checks, and closes this view through the listener with
                // isMapSelectorType true.
                DriverSession.getInstance().setMapSelectionActive(true);
                if (listener != null) {
                    listener.onAddressSelectionClosed(selectionType, true);
                }
                hideKeyboard(editAddressView);
                AnalyticsManager.getInstance().logMapTabOpened();
                break;
            default:
                break;
        }
    }

    private void showToast(final String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Used as the error consumer of the entrance-change stream; the error still ends that
     * subscription.
     */
    private static void logError(final Throwable e) throws Exception {
        AppLogger.getInstance().logException(e);
    }

    /**
     * Builds a fresh adapter on each call. It attaches the adapter to the RecyclerView only when
     * the address is incomplete, the text was just cleared, or favorites are shown; otherwise the
     * RecyclerView keeps the adapter it already had.
     */
    private void setupAddressList(final ArrayList<AddressItem> parsedOffers) {
        adapter = new AddressAdapter();
        addressesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        addressesRecyclerView.setVisibility(View.GONE);

        if (isAddressIncomplete() || searchTextEmpty || displayType == DisplayType.FAVORITES) {
            adapter.setAddresses(parsedOffers);
            adapter.notifyDataSetChanged();
            addressesRecyclerView.setAdapter(adapter);
        }
        addressesRecyclerView.setVisibility(View.VISIBLE);

        // Starting a drag on the list hides the keyboard so that it does not cover the rows.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView,
                                   final int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard(editAddressView);
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        };
        addressesRecyclerView.addOnScrollListener(scrollListener);
        // Resets the flag so that one cleared-text event affects only one rebuild.
        searchTextEmpty = false;
    }

    /**
     * A non-empty favorites list opens tab 1 in FAVORITES mode; a null or empty one opens tab 0 in
     * RECENT mode.
     */
    private void updateTabsForFavorites(final List<OrderCacheItem> favoriteAddresses) {
        int tabPosition = 0;
        if (favoriteAddresses != null && !favoriteAddresses.isEmpty()) {
            displayType = DisplayType.FAVORITES;
            tabPosition = 1;
        } else {
            displayType = DisplayType.RECENT;
        }
        setSelectedTab(tabPosition);
    }

    /**
     * Wraps the address with source "search" and makes it the departure. An invalid address is
     * dropped unless unrecognized required addresses are allowed. The write is skipped when the
     * stored departure equals the new one by equals.
     */
    private void saveSearchAddress(final Address address) {
        final AddressBeforeCreating searchAddress =
                new AddressBeforeCreating(address, "search");
        if (!OrderSettings.allowUnrecognizedRequiredAddresses() && !searchAddress.isValid()) {
            return;
        }

        final AddressBeforeCreating cachedAddress = OrderManager.getInstance().getDepartureAddress();
        final boolean haveSameSearchAddress = cachedAddress != null && cachedAddress.equals(searchAddress);

        if (!haveSameSearchAddress) {
            OrderManager.getInstance().setDepartureAddress(searchAddress);
        }
    }

    /**
     * Writes the address into the draft order at the currently selected stop index. On a
     * route-required order an invalid address is dropped unless unrecognized required addresses
     * are allowed.
     */
    private void saveOrderAddress(final AddressBeforeCreating orderAddress) {
        if (OrderManager.getInstance().isRouteRequired() && !OrderSettings.allowUnrecognizedRequiredAddresses() && !orderAddress.isValid()) {
            return;
        }

        final int intermediateStopIndex = OrderManager.getInstance().getSelectedPosition();
        OrderManager.getInstance().getSelection().setAddress(orderAddress, intermediateStopIndex);
    }

    /**
     * Runs for every trimmed emission, before the debounce, so clearing the field reacts at once.
     * Empty text either tells the favorite editor or reloads recents.
     */
    private void onSearchTextChanged(final String addressTitle) {
        if (TextUtils.isEmpty(addressTitle)) {
            searchTextEmpty = true;
            if (favoriteEditListener != null) {
                favoriteEditListener.onAddressTextCleared();
            } else {
                loadRecentAddresses();
            }
        } else {
            searchTextEmpty = false;
        }

        // The text is not forwarded for departures or while a map selection is active.
        if (listener != null && selectionType != MarkerKind.DEPARTURE && !DriverSession.getInstance().isMapSelectionActive()) {
            listener.onAddressTextChanged(selectionType, addressTitle);
        }
    }

    private static void logDataError(final Throwable e) throws Exception {
        AppLogger.getInstance().logException(e);
    }

    /**
     * Re-enables submitting first, even for a null result, so that a finished search never leaves
     * submitAddress blocked. currentAddresses takes the result list itself and allAddresses a
     * copy.
     */
    private void showSearchResults(final ArrayList<Address> addressResult) throws Exception {
        canSubmit = true;

        if (addressResult == null) {
            return;
        }
        currentAddresses = addressResult;
        allAddresses = new ArrayList<>(addressResult);

        final ArrayList<AddressItem> parsedOffers = new ArrayList<>();
        for (final Address search : addressResult) {
            final AddressItem offer = new AddressItem(search);
            parsedOffers.add(offer);
        }

        // In FAVORITES mode the list is not redrawn with search results, although both address
        // lists are updated.
        if (displayType == DisplayType.RECENT || displayType == DisplayType.NEW_FAVORITE) {
            adapter.setAddresses(parsedOffers);
            addressesRecyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // An empty result hides the list and shows the no-addresses text.
            if (parsedOffers.size() == 0) {
                addressesRecyclerView.setVisibility(GONE);
                noAddressesText.setVisibility(VISIBLE);
            } else {
                addressesRecyclerView.setVisibility(VISIBLE);
                noAddressesText.setVisibility(GONE);
            }
        }
    }

    /**
     * Shared by the recent and favorites loaders. Each cache item becomes both a row and an
     * Address at the same index, so click positions match. A null list gives an empty list.
     */
    private void showFavoriteAddresses(final List<OrderCacheItem> favoriteAddresses) {
        final ArrayList<AddressItem> addressList = new ArrayList<>();
        final ArrayList<Address> parsedAddresses = new ArrayList<>();
        if (favoriteAddresses != null && !favoriteAddresses.isEmpty()) {
            for (OrderCacheItem address : favoriteAddresses) {
                final AddressItem listAddress = new AddressItem(address);
                addressList.add(listAddress);
                parsedAddresses.add(new Address(address));
            }
        }
        currentAddresses = parsedAddresses;
        updateEditAddressView();
        setupAddressList(addressList);
        setupItemClickListener();
    }

    /**
     * Handles an address submitted from the edit view. For a departure that still needs an
     * entrance, it asks for entrance focus and returns without closing; submitAddress runs once
     * the entrance field already has focus.
     */
    private void onAddressSelected(final Address chosenAddress) throws Exception {
        switch (selectionType) {
            case DEPARTURE:
                saveSearchAddress(chosenAddress);

                if (OrderManager.getInstance().isEntranceRequired() && OrderManager.getInstance().isDepartureEntranceEmpty()) {
                    if (!editAddressView.hasEntranceFocus()) {
                        editAddressView.setEntranceFocusPending(true);
                        return;
                    }
                }
                break;
            case ARRIVAL:
                final AddressBeforeCreating arrivalAddress = new AddressBeforeCreating(chosenAddress, "search");
                saveOrderAddress(arrivalAddress);
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                saveSearchAddress(chosenAddress);
                break;
            default:
                break;
        }

        submitAddress();
    }

    /**
     * An empty label is swapped for a new empty Address; any other address passes through
     * unchanged.
     */
    private static Address normalizeAddress(final Address address) throws Exception {
        final String raw = address.getLabel();
        if (raw.isEmpty()) {
            return new Address("");
        }
        return address;
    }

    /**
     * Handles a tap on row position. addressChosen is set before the bounds check, so a position
     * past the end still counts as a choice for submitAddress, although nothing else happens.
     */
    private void onAddressItemClicked(final int position) {
        if (listener != null){
            listener.onAddressListTouched();
        }

        addressChosen = true;
        if(position >= currentAddresses.size()) {
            return;
        } else {
            addressSelected = true;
        }
        final Address chosenAddress =
                currentAddresses.get(position);

        // A street is not a final address. It is put into the edit view and remembered so that the
        // user can type a house number, and the method returns without saving or submitting.
        if (chosenAddress.getType() != null &&
                chosenAddress.getType().equals(Address.AddressType.STREET)) {
            if (chosenAddress.getProviderType().equals(SearchProvider.SearchSource.TAXI_MASTER) ||
                    chosenAddress.getProviderType().equals(SearchProvider.SearchSource.LOCAL) ||
                    chosenAddress.getProviderType().equals(SearchProvider.SearchSource.GOOGLE)
            ) {
                streetAddress = chosenAddress;
                streetSelectable = true;
            } else {
                streetAddress = null;
                streetSelectable = false;
            }
            AddressKind addressKind = AddressKind.DEPARTURE;
            switch (selectionType) {
                case DEPARTURE:
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    // While a new favorite is being made, a street picked as a departure is shown
                    // as a favorite.
                    addressKind = displayType == DisplayType.NEW_FAVORITE ? AddressKind.FAVORITE : AddressKind.DEPARTURE;
                    break;
                case ARRIVAL:
                    addressKind = AddressKind.ARRIVAL;
                    break;
            }
            chosenAddress.setSelected(true);
            editAddressView.setAddress(chosenAddress, addressKind);
            editAddressView.refreshViews();
            return;
        }

        final AddressBeforeCreating pickedAddress = new AddressBeforeCreating(chosenAddress, "search");

        AddressKind addressKind = AddressKind.DEPARTURE;

        switch (selectionType) {
            case DEPARTURE:
                addressKind = AddressKind.DEPARTURE;
                // In NEW_FAVORITE mode the pick goes to AddressRepository and the favorite editor,
                // not into the order, and the list is emptied.
                if (displayType == DisplayType.NEW_FAVORITE) {
                    AddressRepository.getInstance().setNewAddress(pickedAddress);
                    if (favoriteEditListener != null) {
                        favoriteEditListener.onFavoriteAddressSelected(pickedAddress);
                    }
                    addressKind = AddressKind.FAVORITE;
                    adapter.setAddresses(new ArrayList<>());
                    adapter.notifyDataSetChanged();
                } else {
                    OrderManager.getInstance().setDepartureAddress(pickedAddress);
                }
                editAddressView.setAddress(chosenAddress, addressKind);
                editAddressView.setTitleFocusPending(false);
                editAddressView.setEntranceFocusPending(false);
                editAddressView.refreshViews();

                // An address that still needs an entrance moves focus to the entrance field and
                // stops here. submitAddress runs only when the entrance field already has focus.
                if (OrderManager.getInstance().isEntranceRequired() && OrderManager.getInstance().isDepartureEntranceEmpty()) {
                    if (!editAddressView.hasEntranceFocus()) {
                        editAddressView.setEntranceFocusPending(true);
                        editAddressView.refreshViews();
                        return;
                    }
                }
                break;
            case ARRIVAL:
                saveOrderAddress(pickedAddress);
                addressKind = AddressKind.ARRIVAL;

                editAddressView.setAddress(chosenAddress, addressKind);
                editAddressView.setTitleFocusPending(false);
                editAddressView.setEntranceFocusPending(false);
                editAddressView.refreshViews();
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                OrderManager.getInstance().setDepartureAddress(pickedAddress);
                addressKind = AddressKind.DEPARTURE;

                editAddressView.setAddress(chosenAddress, addressKind);
                editAddressView.setTitleFocusPending(false);
                editAddressView.setEntranceFocusPending(false);
                editAddressView.refreshViews();
                break;
        }

        // Picks backed by a saved place are logged as favorite selections before submitting.
        if (pickedAddress.hasPlace()) {
            AnalyticsManager.getInstance().logFavoriteAddressSelected();
        }

        submitAddress();
    }

    /**
     * Submits once an entrance was entered, or at once when entrances are not required.
     */
    private void onEntranceChanged(final String entrance) throws Exception {
        if (!TextUtils.isEmpty(entrance) || !OrderManager.getInstance().isEntranceRequired()) {
            submitAddress();
        }
    }

    /**
     * Reached only by errors raised after the search step, since errors from the search itself
     * become empty lists. The spinner is stopped and submitting re-enabled so the view does not
     * stay blocked.
     */
    private void onSearchError(final Throwable e) throws Exception {
        canSubmit = true;

        editAddressView.setLoadingState(false, true);
        AppLogger.getInstance().logException(e);
    }

    /**
     * Takes the result list only so it fits doOnNext; it just stops the spinner.
     */
    private void hideLoading(final ArrayList<Address> searchAddresses) throws Exception {
        editAddressView.setLoadingState(false, true);
    }

    /**
     * Used as the subscribeToFavorites filter, so the recent-address fallback runs only when no
     * favorites are left after filtering.
     */
    private boolean isEmptyList(final List<OrderCacheItem> addressList) {
        return addressList == null || addressList.isEmpty();
    }

    private static ArrayList<Address> emptyAddressListOnError(final Throwable e) throws Exception {
        return new ArrayList();
    }

    /**
     * Keeps, in their original order, only the cache items AddressSorter accepts for the current
     * departure-or-not filter.
     */
    private List<OrderCacheItem> filterAddresses(List<OrderCacheItem> list) {
        final boolean onlyDepartures = isDepartureFilter();
        final List<OrderCacheItem> filteredAddresses = new ArrayList<>();
        for (final OrderCacheItem address: list) {
            if (AddressSorter.isSuitableOrder(address, onlyDepartures, false)) {
                filteredAddresses.add(address);
            }
        }

        return filteredAddresses;
    }

    /**
     * Runs before onEntranceChanged on every entrance submit. If unrecognized addresses are
     * allowed, a title was typed, no departure is stored yet and isOrderInfoMissing is true, the
     * raw title is stored as the departure.
     */
    private void autoSaveTypedAddress(final String entrance) throws Exception {
        if (OrderSettings.allowUnrecognizedRequiredAddresses() && !TextUtils.isEmpty(editAddressView.getAddressTitle())
                && isOrderInfoMissing() && OrderManager.getInstance().getDepartureAddress() == null) {
            final Address departureAddress = new Address(editAddressView.getAddressTitle().trim());
            saveSearchAddress(departureAddress);
        }
    }

    /**
     * In street mode, drops the chosen street itself from a list of its houses so that it is not
     * offered again. For example, after picking "Lenina st", the results [Lenina st, Lenina st 5,
     * Lenina st 7] become [Lenina st 5, Lenina st 7].
     */
    private void removeStreetDuplicate(final ArrayList<Address> searchResultAddresses) throws Exception {
        if (searchResultAddresses == null) {
            return;
        }

        boolean allResultsIsHouses = true;
        for (final Address search : searchResultAddresses) {
            // Since && binds tighter than ||, a result blocks removal if it has no type, if street
            // mode is off, or if it is not a house and has a label different from the street. An
            // empty list keeps the flag true but removes nothing.
            if (search.getType() == null || !streetSelectable
                    || !search.getType().equals(Address.AddressType.HOUSE) && streetAddress != null
                    && !search.getLabel().equals(streetAddress.getLabel())) {
                allResultsIsHouses = false;
                break;
            }
        }

        if (allResultsIsHouses) {
            Address streetAddressFromCurrentSearch = null;
            for (final Address search : searchResultAddresses) {
                // If several results share the street label, the last one found is removed.
                if (streetAddress != null && search.getLabel().equals(streetAddress.getLabel())) {
                    streetAddressFromCurrentSearch = search;
                }
            }
            if (streetAddressFromCurrentSearch != null) {
                searchResultAddresses.remove(streetAddressFromCurrentSearch);
            }
        }
    }

    /**
     * A submitted address must fit the cache filter for the current selection. An empty label then
     * passes so that the field can be cleared, and any other address must also pass the order
     * filter.
     */
    private boolean isAddressMatching(final Address address) throws Exception {
        final boolean isMatchingCacheFilter = AddressSorter.isSuitableAddress(address, isDepartureFilter());
        if (!isMatchingCacheFilter) {
            return false;
        } else if (address.getLabel().isEmpty()){
            return true;
        } else {
            return AddressSorter.isSuitableOrder(address, isDepartureFilter(), false);
        }
    }

    private static ArrayList<Address> emptyListOnSearchError(final Throwable e) throws Exception {
        return new ArrayList();
    }

    /**
     * Typed entrances apply only to departures. They go to the draft favorite in NEW_FAVORITE mode
     * and otherwise to the order's departure.
     */
    private void saveEntranceNumber(final String router) throws Exception {
        if (selectionType == MarkerKind.ARRIVAL) {
            return;
        }

        AddressBeforeCreating cachedAddress;
        if (displayType == DisplayType.NEW_FAVORITE) {
            cachedAddress = AddressRepository.getInstance().getNewAddress();
        } else {
            cachedAddress = OrderManager.getInstance().getDepartureAddress();
        }

        // When no address holds the entrance yet, a blank search-sourced one is created. Only
        // outside NEW_FAVORITE mode is it registered as the departure.
        if (cachedAddress == null) {
            cachedAddress = new AddressBeforeCreating();
            cachedAddress.setSource("search");
            if (displayType != DisplayType.NEW_FAVORITE) {
                OrderManager.getInstance().setDepartureAddress(cachedAddress);
            }
        }
        cachedAddress.setEntrance(router);
    }

    /**
     * End of the favorites chain; the lists were already shown by the doOnSuccess steps.
     */
    private static void ignoreList(final List<OrderCacheItem> ignore) throws Exception {
        // The lists are already shown by the previous steps.
    }

    /**
     * Returns true to let a submit through, but only when more than 1000 ms passed since the last
     * accepted one. For example, submits at 0 ms, 400 ms and 1200 ms after an accepted one give
     * rejected, rejected, accepted, because 1200 is over 1000 and 400 is not.
     */
    private boolean isDebounced(final Address address) throws Exception {
        final long now = new Date().getTime();
        if (now - lastClickTime > 1000) {
            lastClickTime = now;
            return true;
        }
        return false;
    }

    private SingleSource<ArrayList<Address>> requestAddresses(final String addressTitle) throws Exception {
        Single<ArrayList<Address>> addressRequest;
        // Once the typed text no longer contains the title of the last street request, street mode
        // turns off and a plain text search follows.
        if (lastSearchRequest != null && !addressTitle.contains(lastSearchRequest.getTitle())) {
            streetSelectable = false;
            lastSearchRequest = null;
        }

        Function<Throwable, ArrayList<Address>> listener;
        // Street mode sends a structured request with the street and any house
        // AddressParser.extractHouse finds in the typed text. The street comes from the street's
        // own field, or from its description when that field is empty, and is also shown as the
        // edit view's subtitle.
        if (streetAddress != null && streetSelectable) {
            String street = streetAddress.getStreet();
            if (TextUtils.isEmpty(street)) {
                street = AddressParser.extractStreet(streetAddress.getDescription());
            }

            lastSearchRequest = new RawAddress();
            lastSearchRequest.setStreet(street);
            lastSearchRequest.setTitle(streetAddress.getLabel());
            final String house = AddressParser.extractHouse(addressTitle);
            if (house != null && !house.isEmpty()) {
                lastSearchRequest.setHouse(house);
            }
            editAddressView.setSubtitle(street);

            addressRequest = DriverSession
                    .getInstance()
                    .searchAddresses(null, lastSearchRequest, selectionType)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
            listener = SuggestedAddressesView::emptyAddressList;
        } else {
            addressRequest = DriverSession
                    .getInstance()
                    .searchAddresses(addressTitle, null, selectionType)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
            listener = SuggestedAddressesView::emptyListOnSearchError;
        }
        // Search errors become an empty list, so one failed request leaves the outer title
        // pipeline running.
        return addressRequest.onErrorReturn(listener);
    }

    private static ArrayList<Address> emptyAddressList(final Throwable e) throws Exception {
        return new ArrayList();
    }

    /**
     * First step of subscribeToFavorites: choose the tab from the favorites, then draw them.
     */
    private void updateLists(final List<OrderCacheItem> favoriteAddresses) throws Exception {
        updateTabsForFavorites(favoriteAddresses);
        showFavoriteAddresses(favoriteAddresses);
    }

    private void showLoading(final String addressTitle) throws Exception {
        editAddressView.setLoadingState(true, false);
    }

    /**
     * Blocks submitAddress until this search answers. The subtitle is cleared when the typed text
     * no longer matches the stored address's label. Any type other than DEPARTURE reads the stop
     * at the selected position.
     */
    private void clearSubtitleIfChanged(String newText) throws Exception {
        canSubmit = false;
        final OrderManager orderManager = OrderManager.getInstance();
        final AddressBeforeCreating oldAddress;
        if (selectionType.equals(MarkerKind.DEPARTURE)) {
            oldAddress = orderManager.getDepartureAddress();
        } else {
            final int intermediateStopIndex = orderManager.getSelectedPosition();
            oldAddress = orderManager.getSelection().getNextStop(intermediateStopIndex);
        }
        if (oldAddress != null &&
                oldAddress.getLabel() != null &&
                !oldAddress.getLabel().equals(newText)) {
            editAddressView.setSubtitle("");
        }
    }

    /**
     * Queries shorter than the configured minimum are dropped after the debounce, so they never
     * start a search.
     */
    private static boolean isLongEnough(String query) throws Exception {
        return query.length() >= SearchSettings.getMinQueryLength();
    }

    /**
     * Inflates the layout and wires the title and entrance streams at construction. The submit
     * stream waits for refreshViews, by which time selectionType is set.
     */
    private void initViews() {
        currentAddresses = new ArrayList<>();
        final View inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.layout_suggested_addresses_view, this, true);

        tabLayout = inflatedView.findViewById(R.id.address_tabs);
        editAddressView = inflatedView.findViewById(R.id.edit_address_view);
        addressesRecyclerView = inflatedView.findViewById(R.id.suggested_addresses_recycler_view);
        noAddressesText = inflatedView.findViewById(R.id.text_view_no_addresses);

        setupTabs();
        subscribeToAddressTitle();
        subscribeToEntranceChange();
        subscribeToEntranceSubmit();
    }

    /**
     * Loads favorites, filters them, sets the tab and shows them. Only when the filtered list is
     * empty does it go on to load recent addresses, filter those and show them in their place. Any
     * error is logged and ends the chain.
     */
    private void subscribeToFavorites() {
        final AddressRepository repository = AddressRepository.getInstance();
        final io.reactivex.disposables.Disposable subscription = repository
                .getFavoriteAddresses()
                .map(this::filterAddresses)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this::updateLists)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(this::isEmptyList)
                .flatMap(list -> loadFavoritesObservable(repository, list))
                .map(this::filterAddresses)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this::showFavoriteAddresses)
                .subscribe(list -> ignoreList(list), AppLogger.getInstance()::logException)
        ;

        disposables.add(subscription);
    }

    /**
     * Loads, filters and shows recent addresses through the same renderer as favorites.
     */
    private void loadRecentAddresses() {
        final io.reactivex.disposables.Disposable subscription = AddressRepository.getInstance()
                .getRecentAddresses()
                .map(this::filterAddresses)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showFavoriteAddresses, AppLogger.getInstance()::logException)
                ;
        disposables.add(subscription);
    }

    /**
     * Same path as loadRecentAddresses but for favorites; the tab is not changed here.
     */
    private void loadFavoriteAddresses() {
        final io.reactivex.disposables.Disposable subscription = AddressRepository.getInstance()
                .getFavoriteAddresses()
                .map(this::filterAddresses)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showFavoriteAddresses, AppLogger.getInstance()::logException)
        ;
        disposables.add(subscription);
    }

    /**
     * The three arrays must stay aligned. Index 0 is recent, 1 favorites and 2 map, matching
     * setSelectedTab, highlightTab and the tags switchDisplayType reads.
     */
    private void setupTabs() {
        final String[] tabNames = {
                getContext().getResources().getString(R.string.addresses_tabs_title_search),
                getContext().getResources().getString(R.string.select_crew_view_tab_favorite),
                getContext().getResources().getString(R.string.select_address_from_map_label)};
        final String[] objectKeys = {"recent", "favorite", "map"};
        final Drawable[] tabIcons = {
                androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_history),
                androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_favorites),
                androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_nearest)
        };

        tabLayout.addTabs(tabNames, objectKeys, tabIcons);
        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * Puts an empty, attached adapter in place. setupItemClickListener must follow, since a new
     * adapter has no click listener.
     */
    private void resetAdapter() {
        adapter = new AddressAdapter();
        addressesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.setAddresses(new ArrayList<>());
        adapter.notifyDataSetChanged();
        addressesRecyclerView.setAdapter(adapter);
        addressesRecyclerView.setVisibility(VISIBLE);
    }

    /**
     * Fills the edit view from the order for the current selection type and chooses which field
     * gets focus. Only FAVORITES hides the edit view and only RECENT shows it; NEW_FAVORITE leaves
     * its visibility as it is.
     */
    private void updateEditAddressView() {
        switch (selectionType) {
            case DEPARTURE:
                final AddressKind departureAddressKind = displayType == DisplayType.FAVORITES ? AddressKind.FAVORITE : AddressKind.DEPARTURE;
                editAddressView.setOrderAddress(OrderManager.getInstance().getDepartureAddress(), departureAddressKind);
                editAddressView.setTitleFocusPending(true);
                editAddressView.setEntranceFocusPending(false);
                break;
            case ARRIVAL:
                final int intermediateStopIndex = OrderManager.getInstance().getSelectedPosition();
                editAddressView.setOrderAddress(
                        OrderManager.getInstance().getSelection().getNextStop(intermediateStopIndex),
                        isIntermediateStop() ? AddressKind.STOP : AddressKind.ARRIVAL);
                editAddressView.setTitleFocusPending(true);
                editAddressView.setEntranceFocusPending(false);
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                editAddressView.setOrderAddress(OrderManager.getInstance().getDepartureAddress(), AddressKind.DEPARTURE);
                editAddressView.setEntranceFocusPending(true);
                break;
            default:
                break;
        }

        if (displayType == DisplayType.FAVORITES) {
            editAddressView.setVisibility(GONE);
        } else if (displayType == DisplayType.RECENT) {
            editAddressView.setVisibility(VISIBLE);
        }
    }

    /**
     * The tab listener is removed during programmatic selection, so tab.select() does not call
     * switchDisplayType and start another refreshViews. Position 2 only greys out all tabs, and
     * other values just put the listener back.
     */
    private void setSelectedTab(final int position) {
        tabLayout.removeOnTabSelectedListener(this);
        final TabLayout.Tab tab = tabLayout.getTabAt(position);
        switch (position) {
            case 1: // Favorites
                if (tab != null)
                    tab.select();
                tabLayout.updateTabColor(tab, true);
                tabLayout.updateTabColor(tabLayout.getTabAt(0), false);
                tabLayout.updateTabColor(tabLayout.getTabAt(2), false);
                break;
            case 2: // Map
                tabLayout.updateTabColor(tabLayout.getTabAt(0), false);
                tabLayout.updateTabColor(tabLayout.getTabAt(1), false);
                tabLayout.updateTabColor(tabLayout.getTabAt(2), false);
                break;
            case 0: // Recent
                if (tab != null)
                    tab.select();
                tabLayout.updateTabColor(tab, true);
                tabLayout.updateTabColor(tabLayout.getTabAt(1), false);
                tabLayout.updateTabColor(tabLayout.getTabAt(2), false);
                break;
            default:
                break;
        }
        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * True when the selected stop is not the last one. For example, with 3 stops position 1 is
     * intermediate and position 2, which equals 3 minus 1, is the arrival.
     */
    private boolean isIntermediateStop() {
        final OrderManager orderManager = OrderManager.getInstance();
        return orderManager.getSelectedPosition() != orderManager.getSelection().getStopCount() - 1;
    }

    /**
     * Trims the text and reacts to every keystroke, then waits 500 ms of quiet, drops repeats and
     * too-short queries, and searches. Typing "Len", "Leni" and "Lenin" within 500 ms searches
     * only "Lenin". switchMapSingle drops a search still running when newer text arrives.
     */
    private void subscribeToAddressTitle() {
        final io.reactivex.disposables.Disposable subscription = editAddressView
                .getAddressTitleObservable()
                .onBackpressureBuffer()
                .map(String::trim)
                .doOnNext(this::onSearchTextChanged)
                .debounce(500, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter(SuggestedAddressesView::isLongEnough)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(this::clearSubtitleIfChanged)
                .doOnNext(this::showLoading)
                .switchMapSingle(this::requestAddresses)
                .onErrorReturn(SuggestedAddressesView::emptyAddressListOnError)
                .doOnNext(this::removeStreetDuplicate)
                .doOnNext(this::hideLoading)
                .subscribe(this::showSearchResults, this::onSearchError)
                ;

        disposables.add(subscription);
    }

    /**
     * Submit events must pass the time gate and the suitability filter and are normalized before
     * onAddressSelected. An error is logged and ends this subscription. refreshViews subscribes
     * again on every call.
     */
    private void subscribeToAddressSubmit() {
        final io.reactivex.disposables.Disposable subscription = editAddressView
                .getAddressSubmitObservable()
                .filter(this::isDebounced)
                .filter(this::isAddressMatching)
                .map(SuggestedAddressesView::normalizeAddress)
                .subscribe(this::onAddressSelected, SuggestedAddressesView::logDataError);

        disposables.add(subscription);
    }

    /**
     * Each distinct entrance value is saved as soon as it is typed, on the main thread.
     */
    private void subscribeToEntranceChange() {
        final io.reactivex.disposables.Disposable subscription =
                editAddressView
                        .getEntranceChangeObservable()
                        .distinctUntilChanged()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::saveEntranceNumber, SuggestedAddressesView::logError);
        disposables.add(subscription);
    }

    /**
     * On entrance submit, the typed title may be saved first, then onEntranceChanged decides
     * whether to close.
     */
    private void subscribeToEntranceSubmit() {
        final io.reactivex.disposables.Disposable subscription =
                editAddressView
                        .getEntranceSubmitObservable()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnNext(this::autoSaveTypedAddress)
                        .subscribe(this::onEntranceChanged, AppLogger.getInstance()::logException)
                ;
        disposables.add(subscription);
    }

    /**
     * Departures always use the departure filter. Arrivals use it only when the route is required,
     * and DEPARTURE_ENTRANCE_IN_FOCUS never does.
     */
    private boolean isDepartureFilter() {
        boolean onlyDepartures = true;
        switch (selectionType) {
            case DEPARTURE:
                onlyDepartures = true;
                break;
            case ARRIVAL:
                onlyDepartures = OrderManager.getInstance().isRouteRequired();
                break;
            default:
                onlyDepartures = false;
                break;
        }
        return onlyDepartures;
    }

    /**
     * Must be called after every adapter replacement, because a new adapter has no click listener.
     */
    private void setupItemClickListener() {
        adapter.setOnItemSelectedListener(this::onAddressItemClicked);
    }


    /**
     * Rebuilds the view for the current displayType. In RECENT mode with text typed, it redraws
     * the cached results or an empty list; with no text it selects the recent tab and loads
     * recents. It always ends by subscribing to submit events and clearing addressSelected.
     */
    @Override
    public void refreshViews() {
        if (displayType != null) {
            switch (displayType) {
                case RECENT:
                    closeEditAddress();
                    updateEditAddressView();

                    if (!TextUtils.isEmpty(editAddressView.getEditAddressText())) {
                        if (allAddresses == null || allAddresses.isEmpty()) {
                            resetAdapter();
                            setupItemClickListener();
                            editAddressView.refreshViews();
                            break;
                        }
                        showCachedAddresses();
                        editAddressView.refreshViews();
                        break;
                    }
                    setSelectedTab(0);
                    highlightTab(0);
                    loadRecentAddresses();
                    editAddressView.refreshViews();
                    break;
                case FAVORITES:
                    setSelectedTab(1);
                    highlightTab(1);
                    loadFavoriteAddresses();
                    break;
                case NEW_FAVORITE:
                    // A new favorite is edited without tabs, so the tabs and their shadow are
                    // hidden.
                    tabLayout.setVisibility(GONE);
                    findViewById(R.id.tab_shadow).setVisibility(GONE);

                    editAddressView.setOrderAddress(AddressRepository.getInstance().getNewAddress(),
                            AddressKind.FAVORITE);

                    final AddressBeforeCreating cachedAddress =
                            AddressRepository.getInstance().getNewAddress();
                    // Recent addresses are loaded only when nothing was just picked and no draft
                    // favorite exists, so a chosen address is not pushed out by the list.
                    if (!addressSelected && cachedAddress == null) {
                        loadRecentAddresses();
                    }
                    editAddressView.refreshViews();

                    break;
                default:
                    subscribeToFavorites();
                    break;
            }
        } else {
            subscribeToFavorites();
        }
        subscribeToAddressSubmit();
        addressSelected = false;
    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        tabLayout.updateTabColor(tab, true);
        // The tab's tag, not its title, chooses the display type.
        switchDisplayType(tab.getTag());
    }

    protected void resetAddressInput() {
        hideKeyboard(editAddressView);
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {
        tabLayout.updateTabColor(tab, false);
    }

    public void clearAddressInput() {
        hideKeyboard(editAddressView);
    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {

    }

    /**
     * clear disposes all current subscriptions but keeps the container usable, so refreshViews and
     * reloadAddresses can add new ones afterwards.
     */
    public void disposeSubscriptions() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    /**
     * Validates the current input and closes the picker through the listener. It returns false
     * when the view is off screen, has no listener, is waiting on a search, or closes an unchanged
     * arrival. It returns true when it closed or showed a warning. Every exit clears both lists
     * and addressChosen.
     */
    public boolean submitAddress() {
        if (!editAddressView.isShownOnScreen() || listener == null) {
            clearAddressLists();
            addressChosen = false;
            return false;
        }

        if(!canSubmit) {
            clearAddressLists();
            addressChosen = false;
            return false;
        }

        final OrderManager orderManager = OrderManager.getInstance();

        switch (selectionType) {
            case DEPARTURE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                // A typed departure that still needs an entrance is placed in the edit view with
                // entrance focus and a warning. It is not stored in the order, and the view stays
                // open.
                if (orderManager.isEntranceRequired() && orderManager.isDepartureEntranceEmpty() && !TextUtils.isEmpty(editAddressView.getAddressTitle())) {
                    showEntranceRequiredWarning();

                    final AddressBeforeCreating departureAddress = new AddressBeforeCreating();
                    departureAddress.setSource("search");
                    departureAddress.setAddress(editAddressView.getAddressTitle().trim());
                    editAddressView.setOrderAddress(departureAddress, AddressKind.DEPARTURE);
                    editAddressView.setEntranceFocusPending(true);
                    editAddressView.refreshViews();
                    clearAddressLists();
                    addressChosen = false;
                    return true;
                }

                final AddressBeforeCreating savedDepartureAddress = orderManager.getDepartureAddress();

                // Typed text with no stored label and no search results is rejected with a toast
                // unless unrecognized departures are allowed.
                if (!orderManager.isUnrecognizedDepartureAllowed() && !TextUtils.isEmpty(editAddressView.getAddressTitle()) &&
                        (savedDepartureAddress == null || TextUtils.isEmpty(savedDepartureAddress.getLabel())) &&
                        currentAddresses.isEmpty()) { // no address was found

                    showDepartureAddressUnrecognized();
                    clearAddressLists();
                    addressChosen = false;
                    return true;
                } else if (TextUtils.isEmpty(editAddressView.getAddressTitle())) { // no address was entered
                    saveSearchAddress(new Address(""));
                } else if (!addressChosen && savedDepartureAddress != null && savedDepartureAddress.getLabel() != null && !savedDepartureAddress.getLabel().equals(editAddressView.getAddressTitle())) { // did not choose any from list but edited text
                    saveTypedAddress();
                }
                break;
            case ARRIVAL:
                final int intermediateStopIndex = orderManager.getSelectedPosition();
                final AddressBeforeCreating savedArrivalAddress = orderManager
                        .getSelection()
                        .getNextStop(intermediateStopIndex);

                // When commission is off or the route is optional, the arrival-specific permission
                // applies; otherwise the departure permission is used for arrivals too.
                if (!orderManager.isCommissionEnabled() || !orderManager.isRouteRequired()) {
                    if (!orderManager.isUnrecognizedArrivalAllowed() && !TextUtils.isEmpty(editAddressView.getAddressTitle()) &&
                            (savedArrivalAddress == null || TextUtils.isEmpty(savedArrivalAddress.getLabel())) &&
                            currentAddresses.isEmpty()) {
                        showArrivalAddressUnrecognized();
                        clearAddressLists();
                        addressChosen = false;
                        return true;
                    }
                } else {
                    if (!orderManager.isUnrecognizedDepartureAllowed() && !TextUtils.isEmpty(editAddressView.getAddressTitle()) &&
                            (savedArrivalAddress == null || TextUtils.isEmpty(savedArrivalAddress.getLabel())) &&
                            currentAddresses.isEmpty()) {
                        showArrivalAddressUnrecognized();
                        clearAddressLists();
                        addressChosen = false;
                        return true;
                    }

                    // On a required route where empty addresses are not allowed, clearing an
                    // existing arrival closes the view and keeps the stored address unchanged.
                    if (!orderManager.isEmptyAddressAllowed() && TextUtils.isEmpty(editAddressView.getAddressTitle()) &&
                            savedArrivalAddress != null && !TextUtils.isEmpty(savedArrivalAddress.getLabel())) {
                        hideKeyboard(editAddressView);
                        if (listener != null) {
                            listener.onAddressSelectionClosed(selectionType, false);
                        }
                        clearAddressLists();
                        addressChosen = false;
                        return false;
                    }
                }

                if (!addressChosen) { // no address was picked from the list
                    // Clearing the text of a stop that was not picked from the list removes that
                    // stop from the order and reports empty text to the listener.
                    if (TextUtils.isEmpty(editAddressView.getAddressTitle())) { // the stop address was cleared
                        orderManager.getSelection().removeStop(intermediateStopIndex);
                        if (listener != null) {
                            listener.onAddressTextChanged(selectionType, "");
                        }
                    } else {
                        // Hand-typed arrival text is saved only when the matching permission
                        // allows it and it differs from the stored label.
                        if (!orderManager.isRouteRequired()) {
                            if (orderManager.isUnrecognizedArrivalAllowed() && savedArrivalAddress != null && savedArrivalAddress.getLabel() != null &&
                                    !savedArrivalAddress.getLabel().equals(editAddressView.getAddressTitle())) {
                                saveTypedAddress();
                            }
                        } else {
                            if (orderManager.isUnrecognizedDepartureAllowed() && savedArrivalAddress != null && savedArrivalAddress.getLabel() != null &&
                                    !savedArrivalAddress.getLabel().equals(editAddressView.getAddressTitle())) {
                                saveTypedAddress();
                            }
                        }
                    }
                }
                break;
        }

        hideKeyboard(editAddressView);
        if (listener != null) {
            listener.onAddressSelectionClosed(selectionType, false);
        }
        clearAddressLists();
        addressChosen = false;
        return true;
    }

    /**
     * Only hides the keyboard; resetAddressInput and clearAddressInput do the same.
     */
    public void closeEditAddress() {
        hideKeyboard(editAddressView);
    }

    /**
     * Clears the edit view's fields and redraws it.
     */
    public void clearAddress() {
        editAddressView.resetFields();
        editAddressView.refreshViews();
    }

    public void showAddressError() {
        editAddressView.focusTitleLater();
    }

    public void showEntranceError() {
        editAddressView.setEntranceFocusPending(true);
        editAddressView.refreshViews();
    }

    /**
     * Reloads recents and subscribes a new title pipeline, which restarts searching after the
     * earlier one has completed.
     */
    public void reloadAddresses() {
        addressSelected = false;
        loadRecentAddresses();
        subscribeToAddressTitle();
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public void collapseEditAddress() {
        editAddressView.collapseEntrance();
    }

    public void expandEditAddress() {
        editAddressView.setEntranceFocusPending(true);
    }

    /**
     * Subscriptions are not disposed here; the owner must call disposeSubscriptions.
     */
    @Override
    protected void onDetachedFromWindow() {
        addressesRecyclerView.removeOnScrollListener(scrollListener);

        hideKeyboard(editAddressView);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Hiding the view, or a parent of it, also hides the keyboard.
        if (visibility != View.VISIBLE) {
            hideKeyboard(editAddressView);
        }
    }

    public void setDisplayType(final DisplayType type) {
        this.displayType = type;
    }

    public void setFavoriteAddressEditListener(final FavoriteAddressEditListener favoriteEditListener) {
        this.favoriteEditListener = favoriteEditListener;
    }

    public void setProgressBarVisibility(boolean isVisible) {
        editAddressView.setProgressBarAndFlagIconVisibility(isVisible);
    }

    /**
     * DEPARTURE_ENTRANCE_IN_FOCUS forces RECENT mode so that the edit view and its entrance field
     * are shown. A later setDisplayType call overrides this.
     */
    public void setSelectionType(final MarkerKind type) {
        this.selectionType = type;

        if (type == MarkerKind.DEPARTURE_ENTRANCE_IN_FOCUS) {
            this.displayType = DisplayType.RECENT;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setViewExpanded(final boolean isExpanded) {
        editAddressView.setViewExpanded(isExpanded);
    }

    /**
     * RECENT shows search and recent results, FAVORITES shows saved favorites, and NEW_FAVORITE
     * edits an address for a favorite that is being created.
     */
    public enum DisplayType {
        RECENT, FAVORITES, NEW_FAVORITE
    }

    /**
     * Set when editing a new favorite. It receives the picked address, and when the text is
     * cleared it is told instead of recents being reloaded.
     */
    public interface FavoriteAddressEditListener {
        void onFavoriteAddressSelected(final AddressBeforeCreating address);
        void onAddressTextCleared();
    }

    /**
     * onAddressSelectionClosed gets isMapSelectorType true only when the map tab was chosen.
     */
    public interface Listener {
        void onAddressTextChanged(MarkerKind addressType, String enteredAddress);
        void onAddressSelectionClosed(MarkerKind addressType, boolean isMapSelectorType);
        void onAddressListTouched();
    }
}
