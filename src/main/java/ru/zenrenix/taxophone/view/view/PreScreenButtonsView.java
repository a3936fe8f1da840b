/*
 * Shows either a Next button or a horizontal list of recent order addresses and favorites,
 * depending on DisplayType. For CAN_USE_DESTINATION, refreshViews loads both address sources on an
 * IO thread and joins them. On the main thread the result is stored and a PreScreenAdapter is
 * built from a sorted and limited copy. Item clicks and the Next button are reported to the
 * AddressSelectionListener, and the pending load is disposed by pauseUpdates or when the view
 * leaves the window.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.adapters.PreScreenAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class PreScreenButtonsView extends BaseView {

    private PreScreenAdapter addressAdapter;

    private RecyclerView addressRecycler;

    private FooterButtonView nextButton;

    private AddressSelectionListener listener;

    /**
     * Loaded list before sorting and limiting; while empty, refreshViews loads again.
     */
    private List<OrderCacheItem> addresses = new ArrayList<>();

    /**
     * Subscription of the last address load, disposed on pause and detach so setAddresses is not
     * called afterwards.
     */
    private Disposable disposable;

    /**
     * Null until setDisplayType is called, in which case refreshViews takes the Next-button
     * branch.
     */
    private DisplayType displayType;

    /**
     * Lets the spacing decoration be added only once, since RecyclerView would stack repeated
     * decorations.
     */
    private boolean hasDecoration;

    public PreScreenButtonsView(Context context) {
        super(context);
        initViews();
    }

    public PreScreenButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    public PreScreenButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Joins the two loaded lists into a new list, order addresses first, then favorites; it
     * declares Exception to fit the zip function's signature.
     */
    private static List concatLists(List a, List b) throws Exception {
        List c = new ArrayList();
        //noinspection unchecked
        c.addAll(a);
        //noinspection unchecked
        c.addAll(b);
        return c;
    }

    /**
     * Reuses the adapter only when its item count equals the list size, otherwise builds a new
     * one; the layout manager is recreated on every call.
     */
    private void showAddresses(List<OrderCacheItem> addresses) {
        if (addressAdapter == null || addresses.size() != addressAdapter.getItemCount()) {
            addressAdapter = createAdapter(addresses);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        addressRecycler.setLayoutManager(layoutManager);
        addressRecycler.setAdapter(addressAdapter);

        addressRecycler.setVisibility(VISIBLE);
        nextButton.setVisibility(GONE);

        if (addresses.size() > 1 && !hasDecoration){
            hasDecoration = true;
            PreScreenAdapter.SpacingItemDecoration itemDecoration =
                    new PreScreenAdapter.SpacingItemDecoration(getContext(), R.dimen.micro_margin);
            addressRecycler.addItemDecoration(itemDecoration);
        }
    }

    /**
     * The click handler captures the same sorted list the adapter shows, so adapter positions
     * index into it.
     */
    private PreScreenAdapter createAdapter(List<OrderCacheItem> addresses) {
        PreScreenAdapter adapter = new PreScreenAdapter();

        List<OrderCacheItem> items = sortAndLimit(new ArrayList<>(addresses));
        adapter.setItems(items);

        adapter.setOnItemSelectedListener(position -> onAddressClicked(items, position));

        return adapter;
    }

    /**
     * Position 0 is reported as no address selected. Any other position builds an
     * AddressBeforeCreating from that item, and a non-empty sort key marks it as a favorite.
     */
    private void onAddressClicked(List l, int position) {
        if (listener != null) {
            if (position == 0) {
                listener.onNoAddressSelected();
            } else {
                AddressBeforeCreating address = new AddressBeforeCreating((OrderCacheItem) l.get(position));
                listener.onAddressSelected(address, !TextUtils.isEmpty(((OrderCacheItem) l.get(position)).getSortKey()));
            }
        }
    }

    /**
     * With enableFavoritesButton both sides get small_margin, otherwise only the left does;
     * setAddresses passes true when the loaded list is empty.
     */
    private void setRecyclerMargins(boolean enableFavoritesButton) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)addressRecycler.getLayoutParams();
        int margin = (int)getContext().getResources().getDimension(R.dimen.small_margin);
        if (enableFavoritesButton) {
            lp.rightMargin = margin;
            lp.leftMargin = margin;
        } else {
            lp.leftMargin = margin;
            lp.rightMargin = 0;
        }
        addressRecycler.setLayoutParams(lp);
        addressRecycler.requestLayout();
    }

    /**
     * Keeps every item with a sort key, ordered by that key and placed first; items without one
     * are ordered by creation time and at most five follow. E.g. 2 keyed and 8 unkeyed items give
     * 2 + 5 = 7 entries, and a null list yields an empty one.
     */
    private List<OrderCacheItem> sortAndLimit(List<OrderCacheItem> itemCaches) {
        if (itemCaches == null) {
            return new ArrayList<>();
        }

        List<OrderCacheItem> tmp = new ArrayList<>();
        List<OrderCacheItem> tmpEmpty = new ArrayList<>();
        for (OrderCacheItem it : itemCaches) {
            if (!TextUtils.isEmpty(it.getSortKey())) {
                tmp.add(it);
            } else {
                tmpEmpty.add(it);
            }
        }

        Collections.sort(tmp, new OrderCacheItem.SortKeyComparator());
        Collections.sort(tmpEmpty, new OrderCacheItem.CreatedAtComparator());

        List<OrderCacheItem> sortedList  = new ArrayList<>(tmp);

        int maxSize = 5;
        if (tmpEmpty.size() > maxSize) {
            sortedList.addAll(tmpEmpty.subList(0, maxSize));
        } else {
            sortedList.addAll(tmpEmpty);
        }

        return sortedList;
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_pre_screen_buttons_view, this, false);

        addressRecycler = view.findViewById(R.id.pre_screen_last_address_recycler);
        nextButton = view.findViewById(R.id.pre_screen_next_button);

        setupListeners();

        addView(view);
    }

    private void setupListeners() {
        nextButton.setOnClickListener(this::onNextClicked);
    }

    public void setContentAlpha(float alpha) {
        setAlpha(alpha);
    }

    public void clearAddresses() {
        addresses.clear();
    }

    /**
     * Main-thread consumer of the load: replaces the list and drops the adapter so showAddresses
     * rebuilds it, then sets margins and shows the list.
     */
    private void setAddresses(List l) throws Exception {
        //noinspection unchecked
        addresses = l;
        addressAdapter = null;

        setRecyclerMargins(addresses.isEmpty());

        showAddresses(addresses);
    }

    /**
     * Both loads run on the IO scheduler; zip emits only when both succeed, and an error is logged
     * with addresses left unchanged.
     */
    private void loadAddresses() {
        AddressRepository addressRepository = new AddressRepository();

        disposable = Single.zip(addressRepository.loadOrderAddresses(), addressRepository.loadFavoriteAddresses(),
                        PreScreenButtonsView::concatLists)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setAddresses, AppLogger.getInstance()::logException);
    }

    public void pauseUpdates() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (disposable != null) {
            disposable.dispose();
        }

        super.onDetachedFromWindow();
    }

    /**
     * With CAN_USE_DESTINATION an empty list triggers a load, otherwise the stored list is shown
     * without reloading; any other type hides the list and shows the Next button.
     */
    @Override
    public void refreshViews() {
        if (displayType == DisplayType.CAN_USE_DESTINATION) {
            if (addresses.isEmpty()) {
                loadAddresses();
            } else {
                showAddresses(addresses);
            }
        } else {
            nextButton.setText(R.string.button_next);

            addressRecycler.setVisibility(GONE);
            nextButton.setVisibility(VISIBLE);
        }
    }

    private void  onNextClicked(View v) {
        if (listener != null) {
            listener.onNextPressed();
        }
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setListener(AddressSelectionListener listener) {
        this.listener = listener;
    }

    public interface AddressSelectionListener {
        void onNextPressed();
        void onNoAddressSelected();
        void onAddressSelected(AddressBeforeCreating address, boolean isFavorite);
    }

    public enum DisplayType {
        CAN_USE_DESTINATION,
        NOT_USE_DESTINATION
    }

}
