/*
 * Shows the crew types of the group that SelectionManager currently has synced as a horizontal
 * list, and turns taps into a crew type selection. The list is reloaded from init, from
 * refreshViews and whenever OrderManager reports preliminary order info, and each reload scrolls
 * to the selected crew type. A tap writes the choice back to SelectionManager, updates order
 * flags, may lock selection for 300 ms and notifies the Listener. Rx subscriptions share one
 * CompositeDisposable, which is cleared on detach and rebuilt on the next attach.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSelectCrewGroupsView extends BaseView implements CrewTypeAdapter.CrewSelectionListener {

    /**
     * Callbacks to the hosting screen; every call site checks that a listener is set except
     * enableSelection, which is only scheduled after such a check.
     */
    public interface Listener {
        void onCrewTypesChanged();
        void onCrewTypeChosen(CrewType selectedCrewType);
        void setSelectionEnabled(boolean enabled);
    }

    /**
     * False until setSelectable(true) is called, so onCrewSelected and onCrewDeselected do nothing
     * before then.
     */
    private boolean selectable;
    private RecyclerView recyclerView;
    private CrewTypeAdapter adapter;
    private Listener listener;
    /**
     * Zero means not yet captured; onSizeChanged records the first nonzero height only while it is
     * still zero.
     */
    private int viewOriginalHeight;
    /**
     * Receives the target position once each programmatic smooth scroll comes to rest; it is
     * consumed by scheduleScrollToSelected.
     */
    private PublishSubject<Integer> selectedPositionSubject = PublishSubject.create();
    /**
     * Cleared, not disposed, on detach, because a disposed CompositeDisposable would dispose at
     * once anything added to it on re-attach.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Separates the first attach, whose subscriptions were already made in init, from a re-attach
     * after onDetachedFromWindow cleared them.
     */
    private boolean detachedFromWindow;

    public MenuSelectCrewGroupsView(Context context) {
        super(context);

        init();
    }

    public MenuSelectCrewGroupsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MenuSelectCrewGroupsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Builds a one-shot listener that fires when scrolling settles; it removes itself so repeated
     * scrollToCrewType calls don't pile up listeners.
     */
    private RecyclerView.OnScrollListener createScrollListener(final int position) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Remove the current listener
                    MenuSelectCrewGroupsView.this.recyclerView.removeOnScrollListener(this);
                    selectedPositionSubject.onNext(position);
                }
            }
        };
    }

    /**
     * Runs after the 250 ms debounce and only rebinds every item so the settled list shows the
     * current selection state.
     */
    private void scrollToPosition(Integer position) throws Exception {
        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads only for a non-null value; this is the handler for the debounced preliminary-info
     * stream.
     */
    private void onPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) throws Exception {
        if (preliminaryInfo != null) {
            loadCrewTypes();
        }
    }

    /**
     * Same reload rule as onPreliminaryInfo, used for the single preliminaryInfo request made in
     * subscribeToCrewTypes.
     */
    private void onOrderInfoChanged(OrderPreliminaryInfo orderPreliminaryInfo) throws Exception {
        if (orderPreliminaryInfo != null) {
            loadCrewTypes();
        }
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_menu_select_crew_type_view_new, this, true);
        recyclerView = view.findViewById(R.id.recycler);

        // The adapter must exist before the subscriptions, because subscribeToCrewTypes may call
        // loadCrewTypes synchronously, and that uses the adapter.
        setupAdapter();
        subscribeToPreliminaryInfo();
        subscribeToCrewTypes();
    }

    /**
     * Finds the index by comparing crew type ids, skips null entries, then smooth-scrolls there
     * with a one-shot listener attached.
     */
    private void scrollToCrewType(CrewType selectedCrewType) {
        // Scroll to the given crew type if the crew type list is not empty
        List<CrewType> crewTypes = getCrewTypes();
        if (crewTypes != null && !crewTypes.isEmpty()) {
            // Stays past the last item when the crew type is not in the list
            int position = crewTypes.size();

            for (int i = 0, size = crewTypes.size(); i < size; i++) {
                CrewType crewType = crewTypes.get(i);

                if (crewType != null) {
                    // A match on id alone is enough, so a different CrewType object with the same
                    // id still counts as found.
                    if (crewType.getCrewTypeId().equals(selectedCrewType.getCrewTypeId())) {
                        position = i;
                        break;
                    }
                }
            }

            recyclerView.addOnScrollListener(createScrollListener(position));
            recyclerView.smoothScrollToPosition(position);
        }
    }

    private void setupAdapter() {
        adapter = new CrewTypeAdapter();

        final int horizontal = RecyclerView.HORIZONTAL;
        final boolean reverseLayout = false;

        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), horizontal, reverseLayout);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Listen to selection changes
        adapter.setListener(this);
    }

    /**
     * Loads right away when OrderDataManager is active or when no departure address is set;
     * otherwise it waits for one preliminaryInfo request and loads on the main thread if the
     * result is non-null.
     */
    private void subscribeToCrewTypes() {
        OrderDataManager orderDataManager = OrderDataManager.getInstance();

        if (orderDataManager.isActive()) {
            loadCrewTypes();
            return;
        }

        final OrderManager orderManager = OrderManager.getInstance();

        if (orderManager.getDepartureAddress() == null) {
            loadCrewTypes();
        } else {
            io.reactivex.disposables.Disposable orderInfoRequest = orderManager
                    .requestPreliminaryInfo()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(orderPreliminaryInfo -> onOrderInfoChanged(orderPreliminaryInfo), AppLogger.getInstance()::logException);

            disposables.add(orderInfoRequest);
        }
    }

    /**
     * Debounces by 1500 ms, so a burst of emissions triggers a single reload with the last value
     * once the stream has been quiet for 1.5 s.
     */
    private void subscribeToPreliminaryInfo() {
        io.reactivex.disposables.Disposable preliminaryInfoRequest = OrderManager
                .getInstance()
                .getPreliminarySubject()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<OrderPreliminaryInfo>) orderPreliminaryInfo -> onPreliminaryInfo(orderPreliminaryInfo), (Consumer<Throwable>) AppLogger.getInstance()::logException);

        disposables.add(preliminaryInfoRequest);
    }

    /**
     * A missing group gives an empty list instead of keeping stale items; the scroll that follows
     * does nothing on an empty list.
     */
    private void loadCrewTypes() {
        CrewTypeGroup currentCrewTypeGroup = SelectionManager
                .getInstance()
                .getCurrentSynced();

        if (currentCrewTypeGroup != null) {
            adapter.setCrewTypes(currentCrewTypeGroup.getCrewTypes());
        } else {
            adapter.setCrewTypes(new ArrayList<>());
        }

        scrollToSelectedCrewType();
    }

    /**
     * Returns null, not an empty list, when no group is synced; scrollToCrewType checks for both.
     */
    private List<CrewType> getCrewTypes() {
        List<CrewType> crewTypes = null;
        CrewTypeGroup currentCrewTypeGroup = SelectionManager
                .getInstance()
                .getCurrentSynced();

        if (currentCrewTypeGroup != null) {
            crewTypes = currentCrewTypeGroup.getCrewTypes();
        }

        return crewTypes;
    }

    private void scrollToSelectedCrewType() {
        SelectionManager selectionManager = SelectionManager.getInstance();
        CrewType selectedCrewType = selectionManager.getSelected();

        if (selectedCrewType != null) {
            scrollToCrewType(selectedCrewType);
        }
    }

    /**
     * True when either commission is enabled or an order is active; in that case
     * setSelectedCrewType locks selection briefly after a special/non-special switch.
     */
    private boolean isOrderChangeable() {
        boolean isOrderCommitionEnabled = OrderManager.getInstance().isCommissionEnabled();
        boolean isOrderActive = OrderManager.getInstance().isOrderActive();

        return isOrderCommitionEnabled || isOrderActive;
    }

    /*
     * BaseView overrides
     */
    @Override
    public void refreshViews() {
        loadCrewTypes();
    }

    /**
     * Collapses idle events that come within 250 ms into one; for example idles at 0 ms and 100 ms
     * yield a single refresh at about 350 ms.
     */
    private void scheduleScrollToSelected() {
        io.reactivex.disposables.Disposable scrollToSelectedRequest = selectedPositionSubject
                .debounce(250L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext((Consumer<Integer>) position -> scrollToPosition(position))
                .subscribe();

        disposables.add(scrollToSelectedRequest);
    }

    private void enableSelection() throws Exception {
        listener.setSelectionEnabled(true);
    }

    /**
     * oldValue is read before setCurrent so the comparisons below see the selection from before
     * this call.
     */
    private void setSelectedCrewType(CrewType selectedCrewType) {
        CrewType oldValue = SelectionManager.getInstance().getSelected();
        SelectionManager.getInstance().setCurrent(selectedCrewType);

        // Log crew type change event
        boolean shouldLogEvent = oldValue != null
                && selectedCrewType != null
                && !oldValue.getCrewTypeId().equals(selectedCrewType.getCrewTypeId());
        AnalyticsManager.getInstance().logBooleanEvent(shouldLogEvent);

        OrderDataManager.getInstance().setActive(selectedCrewType != null && selectedCrewType.isSpecial());

        if (oldValue != null && selectedCrewType != null) {
            // True when exactly one of the two is special; for example special to regular marks
            // the order as a new pre-order created now.
            if (oldValue.isSpecial() && !selectedCrewType.isSpecial() || (!oldValue.isSpecial() && selectedCrewType.isSpecial())) {
                OrderManager.getInstance().setPreOrder(true);
                OrderManager.getInstance().getSelection().setNew(true);
                OrderManager.getInstance().getSelection().setCreatedDate(new Date()); // Now

                // Selection is re-enabled by a 300 ms timer on the main thread; a detach before
                // then clears the timer, so it doesn't fire.
                if (isOrderChangeable() && listener != null) {
                    listener.setSelectionEnabled(false);

                    io.reactivex.disposables.Disposable suspendSelectingRequest = io.reactivex.Completable
                            .timer(300L, TimeUnit.MILLISECONDS)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(() -> enableSelection(), AppLogger.getInstance()::logException);

                    disposables.add(suspendSelectingRequest);
                }
            }
        }

        // Notify listener
        if (listener != null && oldValue != null) {
            // Uses CrewType.equals, not the id comparison used for analytics, to decide whether to
            // notify the listener and clear the crew.
            if (!oldValue.equals(selectedCrewType)) {
                listener.onCrewTypesChanged();

                // Reset crew
                CrewRepository.getInstance().clearCrew();
            }
        }
    }

    /*
     * CrewTypeAdapter listener
     */
    @Override
    public void onCrewSelected(final CrewType crewType) {
        if (!selectable || crewType == null) {
            return;
        }

        // The selection is stored before rebinding so the adapter draws the new state, then the
        // list scrolls to the tapped item.
        setSelectedCrewType(crewType);

        adapter.notifyDataSetChanged();

        // Automatically scroll to selected position
        scrollToCrewType(crewType);
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCrewDeselected(CrewType crewType) {
        if (selectable) {
            if (listener != null) {
                listener.onCrewTypeChosen(crewType);
            }
        }
    }

    public int getViewOriginalHeight() {
        return viewOriginalHeight;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (detachedFromWindow) {
            detachedFromWindow = false;
            subscribeToPreliminaryInfo();
            subscribeToCrewTypes();
        }

        // Runs on every attach, including the first, because the position stream is subscribed
        // only here and not in init.
        scheduleScrollToSelected();
    }

    @Override
    protected void onDetachedFromWindow() {
        disposables.clear();
        detachedFromWindow = true;

        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Uses the current height, so calling setViewOriginalHeight with a nonzero value
        // beforehand keeps that value, and resetting it to zero allows a new capture.
        if (viewOriginalHeight == 0) {
            viewOriginalHeight = this.getHeight();
        }
    }

    // Setters and getters
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setViewOriginalHeight(int viewOriginalHeight) {
        this.viewOriginalHeight = viewOriginalHeight;
    }
}
