/*
 * A bottom-sheet view for picking a taxi crew: it shows a tabbed list of crews (a RecyclerView) or
 * a swipe stack of single crew cards, or a single crew panel once an order exists. refreshViews
 * branches on orderState into one of three update routines, which read crew lists from
 * AvailableCrewCache and the chosen crew from OrderManager. The host supplies a CrewListListener
 * and performs all sheet animations itself; this view only passes it the child views to move.
 * initView must run before anything else, since every other method uses the views it looks up. The
 * fields crews, currentTab and listItemSelected carry state between refreshes.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.view.adapters.AvailableCrewAdapter;
import ru.zenrenix.taxophone.view.adapters.AvailableCrewAdapter.CrewItemBinder;
import ru.zenrenix.taxophone.view.view.cancel.SheetState;
import ru.zenrenix.taxophone.view.view.cancel.OrderStep;
import ru.zenrenix.taxophone.view.view.cancel.CrewSortOrder;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SelectCrewListView extends BaseView {

    /**
     * Callbacks to the host, which owns the sheet animation; most of them receive the child views
     * so the host can resize, fade or move them directly.
     */
    public interface CrewListListener {
        void onDraggableTouched(MotionEvent event, View swipeView, View tabLayout, View tabShadowView, View draggableView, View recyclerView);

        void onDraggableCollapsed(View swipeView, View tabLayout, View tabShadowView);

        void onDraggableExpanded(View swipeView, View tabLayout, View tabShadowView, View recyclerView);

        void onDraggableAnimated(View availableCrewsNoMessage, View tabLayout, View tabShadowView, View draggableView, View recyclerView);

        void onCrewSelected(Crew crew);

        void onTabChanged(CrewSortOrder tab);

        void setTabsVisibility(int visibility);

        void onRemindLater();

        void onCrewListReset();
    }

    /**
     * These tab tags also serve as tab indexes in updateTabTitles, so they match the order in
     * which setupTabs adds the tabs.
     */
    private static final Integer tabNearestId = 0;
    private static final Integer tabMostRatedId = 1;
    private static final Integer tabFavouriteId = 2;

    private ImageView draggableElementView;
    private TabLayout tabLayout;
    private View tabShadowView;
    private RecyclerView recyclerView;
    private SelectCrewSwipeStackView<Crew> swipeStackView;
    private TextView noCrewsTextView;
    private SelectedCrewInfoView crewInfoView;

    private CrewListListener listener;
    private CrewSortOrder currentTab = CrewSortOrder.NEAREST;
    private OrderStep orderState = OrderStep.SELECTING_AVAILABLE_CREW;

    private SheetState animatingState;
    /**
     * The list shown on the previous refresh; updateCrewsForSelecting compares new cache data
     * against it before replacing it.
     */
    private List<Crew> crews;
    private CrewItemBinder selectedCrewAdapter;
    private AvailableCrewAdapter crewListAdapter;
    /**
     * Counts ACTION_MOVE events within one gesture on the handle, to tell a tap from a drag.
     */
    private int clickCount;
    /**
     * While true, updateCrewsForSelecting skips picking the first crew automatically after a
     * driver refusal.
     */
    private boolean listItemSelected;

    public SelectCrewListView(Context context) {
        super(context);
    }

    public SelectCrewListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectCrewListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void refreshViews() {
        // The crew state is refreshed before the tab titles. Any select() in updateTabTitles that
        // changes the selected tab goes through TabSelectionHandler, which clears the crew and
        // refreshes again; reselecting the current tab goes to onTabReselected, which does
        // nothing.
        refreshOrderState();
        updateTabTitles();
    }

    public void setDraggableActive(boolean active) {
        draggableElementView.setEnabled(active);
        draggableElementView.setVisibility(active ? VISIBLE : GONE);
    }

    public void initView() {
        // The views are attached to this view itself, so each findViewById below searches the
        // inflated layout.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_activity_list_view, this, true);

        recyclerView = findViewById(R.id.available_crews_recycler_view);
        swipeStackView = findViewById(R.id.horizontal_swipe_stack_view);
        crewInfoView = findViewById(R.id.available_crews_info_view);
        crewInfoView.setDisplayType(SelectedCrewInfoView.DisplayType.USUAL);
        draggableElementView = findViewById(R.id.draggable_element_view);
        tabLayout = findViewById(R.id.tab_layout_view);
        tabShadowView = findViewById(R.id.tab_layout_shadow_view);
        noCrewsTextView = findViewById(R.id.available_crews_no_available_crews);
        // The sheet state is loaded before the children are set up and before any tab listener can
        // fire a refresh, so updateViewsVisibility has a state to read.
        loadAnimatingState();
        setupSwipeStack();
        setupRecyclerLayout();
        setupTabs();
        setupDragListener();
    }

    /**
     * The collapse icon leads to onDraggableClick, and the expand icon below leads to
     * onCollapseClick. Each call replaces the previous click listener.
     */
    public void setDraggableCollapseIcon() {
        draggableElementView.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.collapse_icon, android.R.color.darker_gray));
        draggableElementView.setOnClickListener(this::onDraggableClick);
    }

    public void setDraggableExpandIcon() {
        draggableElementView.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.expande_icon, android.R.color.darker_gray));
        draggableElementView.setOnClickListener(this::onCollapseClick);
    }

    public void adjustTabLayout() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tabLayout.getLayoutParams();
        // In a ConstraintLayout a height of 0 means match constraints, so the tab strip takes its
        // height from its constraints. The shadow background is also made fully transparent.
        layoutParams.height = 0;
        tabLayout.setLayoutParams(layoutParams);
        tabShadowView.getBackground().setAlpha(0);
        tabLayout.invalidate();
    }

    public void showSwipeStack() {
        if (listener == null) {
            return;
        }
        swipeStackView.setVisibility(VISIBLE);
        recyclerView.setVisibility(GONE);
        // The host animates the no-crews message in place of the swipe stack whenever crews is
        // null or empty.
        listener.onDraggableAnimated(isCrewListEmpty() ? noCrewsTextView : swipeStackView, tabLayout, tabShadowView, draggableElementView, recyclerView);
    }

    public void showRecyclerView() {
        if (listener == null) {
            return;
        }
        swipeStackView.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
        listener.onDraggableExpanded(swipeStackView, tabLayout, tabShadowView, recyclerView);
    }

    public SheetState getAnimatingState() {
        return animatingState;
    }

    public int getDraggableViewHeight() {
        // This is the declared layout height, not the measured one, so it is negative for
        // match_parent or wrap_content. The method returns 0 before initView.
        return draggableElementView != null ? draggableElementView.getLayoutParams().height : 0;
    }

    public TextView getNoAvailableCrewsTextView() {
        return noCrewsTextView;
    }

    public void refreshCrewInfo() {
        crewInfoView.refreshViews();
    }

    public boolean isCrewListEmpty() {
        return crews == null || crews.isEmpty();
    }

    /**
     * Either helper may still be null if initView never ran or no crew list was ever shown, hence
     * the checks.
     */
    public void release() {
        if (selectedCrewAdapter != null) {
            selectedCrewAdapter.dispose();
        }
        if (crewListAdapter != null) {
            crewListAdapter.clearDisposables();
        }
    }

    public void setAnimatingContainerState(SheetState animatingState) {
        this.animatingState = animatingState;
    }

    public void setCurrentTabsState(CrewSortOrder tab) {
        this.currentTab = tab;
    }

    public void setListItemSelected(boolean listItemSelected) {
        this.listItemSelected = listItemSelected;
    }

    public void setListener(CrewListListener listener) {
        this.listener = listener;
    }

    public void setOrderState(OrderStep orderState) {
        this.orderState = orderState;
    }

    private class TabSelectionHandler implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tags are the Integer constants above. An unknown tag leaves currentTab unchanged,
            // but the crew reset and the refresh below still run.
            if (tab.getTag() == null) {
                return;
            }
            if (tab.getTag().equals(tabNearestId)) {
                currentTab = CrewSortOrder.NEAREST;
            } else if (tab.getTag().equals(tabMostRatedId)) {
                currentTab = CrewSortOrder.MOST_RATED;
            } else if (tab.getTag().equals(tabFavouriteId)) {
                currentTab = CrewSortOrder.FAVOURITE;
            }
            OrderManager.getInstance().setCrew((Crew) null); //при нажатии на любую вкладку сбрасываем текущий экипаж
            listItemSelected = false;
            refreshOrderState();
            if (listener != null) {
                listener.onTabChanged(currentTab);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Interface override
        }


        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Interface override
        }
    }


    /**
     * The text is set again each time, so the shared view always shows the no-crews message here,
     * whatever other text it held.
     */
    private void showNoCrewsMessage() {
        noCrewsTextView.setText(R.string.available_crews_no_available_crews);
        noCrewsTextView.setVisibility(VISIBLE);
    }

    private void updateViewsVisibility() {
        if (crews == null || crews.isEmpty()) {
            recyclerView.setVisibility(GONE);
            swipeStackView.setVisibility(GONE);
            showNoCrewsMessage();
        } else {
            noCrewsTextView.setVisibility(GONE);
            // Only SINGLE_ITEM shows the swipe stack. Any other state, including null, leaves both
            // views as they were.
            if (animatingState == SheetState.FULLY_EXPANDED || animatingState == SheetState.FULLY_COLLAPSED) {
                recyclerView.setVisibility(VISIBLE);
                swipeStackView.setVisibility(GONE);
            } else if (animatingState == SheetState.SINGLE_ITEM) {
                recyclerView.setVisibility(GONE);
                swipeStackView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Positional arguments give the tab, the selected crew and the size of the list from
     * AppLogger.sizeOf.
     */
    private String buildStateLog(Crew selectedCrew, List<Crew> availableCrews) {
        return String.format("обновление, состояние табов: %1$s, выбранный экипаж: %2$s, список доступных экипажей: %3$s",
                currentTab, selectedCrew, AppLogger.getInstance().sizeOf(availableCrews));
    }

    /**
     * listItemSelected is true only for the nested refresh, so that refresh keeps the tapped crew
     * instead of choosing the first crew after a refusal. It is cleared again before the host is
     * notified.
     */
    private void selectCrewAt(int crewIndex) {
        OrderManager.getInstance().setCrew(crews.get(crewIndex));
        listItemSelected = true;
        refreshViews();
        listItemSelected = false;
        listener.onRemindLater();
        AnalyticsManager.getInstance().logEndTripEvent();
    }

    private void showCrews(List<Crew> crews) {
        // A new adapter is made only while the recycler has none; later refreshes reuse
        // crewListAdapter and animate the new list into it.
        if (recyclerView.getAdapter() == null) {
            listener.onCrewListReset();
            crewListAdapter = new AvailableCrewAdapter(getContext());
            crewListAdapter.setOnItemSelectedListener(this::selectCrewAt);
        }

        AnimationHelper.animateRecyclerList(recyclerView, crewListAdapter, crews);
    }

    /**
     * Called when a swipe-stack card is clicked. The crew is stored and the cache is marked loaded
     * before the refresh, so the refresh sees the chosen crew.
     */
    private void selectCrew(Crew crew) {
        OrderManager.getInstance().setCrew(crew);
        AvailableCrewCache.getInstance().setLoaded(true);
        refreshViews();
        if (listener != null) {
            listener.onRemindLater();
        }
        AnalyticsManager.getInstance().logNamedOrderEvent("by_crew_info");
        AnalyticsManager.getInstance().logEndTripEvent();
    }


    /**
     * Every event goes to the host, except an ACTION_UP after fewer than 5 moves, which becomes a
     * click on the handle. For example, a gesture with 2 moves then UP calls performClick, while
     * one with 7 moves sends UP to the host. The count resets on each UP. The method always
     * returns true and so consumes the gesture.
     */
    private boolean onDraggableTouch(View view, MotionEvent event) {
        if (listener != null) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                clickCount++;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && clickCount < 5) {
                view.performClick();
                clickCount = 0;
            } else if (event.getAction() == MotionEvent.ACTION_UP && clickCount >= 5) {
                listener.onDraggableTouched(event, swipeStackView, tabLayout, tabShadowView, draggableElementView, recyclerView);
                clickCount = 0;
            } else {
                listener.onDraggableTouched(event, swipeStackView, tabLayout, tabShadowView, draggableElementView, recyclerView);
            }
        }
        return true;
    }

    private void onCollapseClick(View view) {
        if (listener == null) {
            return;
        }
        // Without crews the host expands the no-crews message instead of the list.
        listener.onDraggableExpanded(swipeStackView, tabLayout, tabShadowView, isCrewListEmpty() ? noCrewsTextView : recyclerView);
    }

    /**
     * Unlike selectCrewAt, the flag stays true after the refresh until a tab change or
     * setListItemSelected clears it, so later refreshes keep this swiped crew too.
     */
    private void setSelectedCrew(Crew crew) {
        OrderManager.getInstance().setCrew(crew);
        listItemSelected = true;
        refreshViews();
    }

    private void onDraggableClick(View v) {
        if (listener == null) {
            return;
        }
        // With a crew chosen, the host animates down to one card, or to the message if there are
        // no crews. Without a crew and with crews present, the host collapses the sheet.
        if (OrderManager.getInstance().hasCrew()) {
            if (!isCrewListEmpty()) {
                listener.onDraggableAnimated(swipeStackView, tabLayout, tabShadowView, draggableElementView, recyclerView);
            } else {
                listener.onDraggableAnimated(noCrewsTextView, tabLayout, tabShadowView, draggableElementView, recyclerView);
            }
        } else {
            if (!isCrewListEmpty()) {
                listener.onDraggableCollapsed(tabLayout, tabShadowView, draggableElementView);
            } else {
                listener.onDraggableAnimated(noCrewsTextView, tabLayout, tabShadowView, draggableElementView, recyclerView);
            }
        }
    }

    private void loadAnimatingState() {
        // Night mode starts the sheet collapsed and otherwise it starts expanded. Both states show
        // the recycler in updateViewsVisibility.
        this.animatingState = AvailableCrewCache.getInstance().isNightMode()
                ? SheetState.FULLY_COLLAPSED
                : SheetState.FULLY_EXPANDED;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDragListener() {
        draggableElementView.setOnTouchListener((v, event) -> onDraggableTouch(v, event));
    }

    private void setupSwipeStack() {
        swipeStackView.setItemLayoutResource(R.layout.layout_selected_crew_info_view);
        selectedCrewAdapter = new CrewItemBinder(getContext());
        swipeStackView.setAdapter(selectedCrewAdapter);
        // Swiping to a card only selects that crew, while clicking a card also records the
        // analytics events in selectCrew.
        swipeStackView.setSelectionListener(this::setSelectedCrew);
        swipeStackView.setClickListener(this::selectCrew);
    }

    private void setupRecyclerLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void setupTabs() {
        // The handler is added before the tabs, so the first tab added to the empty TabLayout,
        // which the TabLayout selects on its own, already triggers a refresh. That is why
        // setupTabs runs after the other views are set up.
        tabLayout.addOnTabSelectedListener(new TabSelectionHandler());
        // nearest crew tab is mandatory
        TabLayout.Tab nearestCrewsTab = tabLayout.newTab();
        nearestCrewsTab.setText(R.string.select_crew_view_tab_nearest);
        nearestCrewsTab.setTag(tabNearestId);
        tabLayout.addTab(nearestCrewsTab);
        // most rated crews tab
        if (AvailableCrewCache.getInstance().isAutoAccept()) {
            TabLayout.Tab mostRateCrewsTab = tabLayout.newTab();
            mostRateCrewsTab.setText(R.string.select_crew_view_tab_most_rated);
            mostRateCrewsTab.setTag(tabMostRatedId);
            tabLayout.addTab(mostRateCrewsTab);
        }
        // favourite crews tab
        if (AvailableCrewCache.getInstance().isCityMode()) {
            TabLayout.Tab favouriteCrewsTab = tabLayout.newTab();
            favouriteCrewsTab.setText(R.string.select_crew_view_tab_favorite);
            favouriteCrewsTab.setTag(tabFavouriteId);
            tabLayout.addTab(favouriteCrewsTab);
        }

    }

    private void refreshOrderState() {
        if (orderState != null) {
            // A null or unhandled step leaves every view as it is.
            if (orderState.equals(OrderStep.UPDATING_CREATED_ORDER_STATE)) {
                updateCrewsForUpdating();
            } else if (orderState.equals(OrderStep.ORDER_AUTO_SEARCH)) {
                updateForAutoSearch();
            } else if (orderState.equals(OrderStep.SELECTING_AVAILABLE_CREW)) {
                updateCrewsForSelecting();
            }
        }
    }

    private void updateTabTitles() {
        final TabLayout.Tab nearestTab = tabLayout.getTabAt(tabNearestId);
        if (nearestTab != null) {
            nearestTab.setText(R.string.select_crew_view_tab_nearest);
            if (currentTab == CrewSortOrder.NEAREST) {
                nearestTab.select();
            }
        }
        if (AvailableCrewCache.getInstance().isAutoAccept()) {
            final TabLayout.Tab mostRatedTab = tabLayout.getTabAt(tabMostRatedId);
            if (mostRatedTab != null) {
                mostRatedTab.setText(R.string.select_crew_view_tab_most_rated);
                if (currentTab == CrewSortOrder.MOST_RATED) {
                    mostRatedTab.select();
                }
            }
        }
        if (AvailableCrewCache.getInstance().isCityMode()) {
            // The favourite tab is always added last when present, so it is found by the final
            // index, not by its tag.
            final TabLayout.Tab favouriteTab = tabLayout.getTabAt(tabLayout.getTabCount() - 1);
            if (favouriteTab != null) {
                favouriteTab.setText(R.string.select_crew_view_tab_favorite);
                if (currentTab == CrewSortOrder.FAVOURITE) {
                    favouriteTab.select();
                }
            }
        }
    }

    private void updateCrewsForSelecting() {
        // The crew already chosen in OrderManager. It may be replaced below after a driver
        // refusal, and it is compared against the previous list.
        Crew selectedCrew = OrderManager.getInstance().getCrewInfo();
        if (listener != null) {
            listener.setTabsVisibility(VISIBLE);
        }

        draggableElementView.setEnabled(true);
        swipeStackView.setVisibility(VISIBLE);
        crewInfoView.setVisibility(GONE);

        List<Crew> newCrews = null;

        // Each tab reads a different cache list: Nearest uses available crews, Most rated uses
        // busy crews and Favourite uses offline crews.
        if (currentTab.equals(CrewSortOrder.NEAREST)) {
            newCrews = AvailableCrewCache.getInstance().getAvailableCrews();
        } else if (currentTab.equals(CrewSortOrder.MOST_RATED)) {
            newCrews = AvailableCrewCache.getInstance().getBusyCrews();
        } else if (currentTab.equals(CrewSortOrder.FAVOURITE)) {
            newCrews = AvailableCrewCache.getInstance().getOfflineCrews();
        }

        if (!listItemSelected) {
            // After a driver refusal, and when no list item was just picked, the first crew of the
            // new list becomes the selection. For example, with status "driver_refused" and three
            // crews, crew 0 is stored in OrderManager.
            if (newCrews != null && !newCrews.isEmpty()
                    && OrderManager.getInstance().getOrderStatus() != null
                    && OrderManager.getInstance().getOrderStatus().equals("driver_refused")) {
                selectedCrew = newCrews.get(0);
                OrderManager.getInstance().setCrew(selectedCrew);
            }
        }

        AppLogger.getInstance().logMessage(SelectCrewListView.class, buildStateLog(selectedCrew, newCrews));

        // If the selected crew is missing from the previously shown list, the host gets that crew,
        // or null when that list was empty.
        if (crews != null && selectedCrew != null && !AvailableCrewCache.getInstance().containsCrew(crews, selectedCrew)) {
            if (!crews.isEmpty()) {
                if (listener != null) {
                    listener.onCrewSelected(selectedCrew);
                }
            } else {
                if (listener != null) {
                    listener.onCrewSelected(null);
                }
            }
        }

        if (newCrews != null) {
            // The recycler is redrawn only when compareCrewLists returns false. A null new list
            // instead tells the host that no crew is selected.
            if (!AvailableCrewCache.getInstance().compareCrewLists(newCrews, crews)) {
                showCrews(newCrews);
            }
        } else {
            if (listener != null) {
                listener.onCrewSelected(null);
            }
        }

        if (newCrews != null) {
            // A changed list reloads the swipe stack with no selected position and clears the
            // stored crew; the local selectedCrew still holds the previous choice for the restore
            // below.
            if (!AvailableCrewCache.getInstance().compareCrewLists(crews, newCrews)) {
                swipeStackView.setItems(newCrews, null);
                OrderManager.getInstance().setCrew((Crew) null);
            }
        } else {
            crews = null;
            swipeStackView.setItems(null, null);
            if (listener != null) {
                listener.onCrewSelected(null);
            }
        }


        if (selectedCrew != null) {

            if (swipeStackView.getSelectedItem() == null) {
                // When the stack has no selection, the stored crew's position in the new list is
                // found and the stack is reloaded at that index; if the crew is absent (null
                // index) the stack is left as it is.
                Integer selectedCrewPosition = AvailableCrewCache.getInstance().indexOfCrew(newCrews, selectedCrew);
                if (selectedCrewPosition != null) {
                    swipeStackView.setItems(newCrews, selectedCrewPosition);
                }
            } else {
                if (swipeStackView.getSelectedItem().getItemId() != selectedCrew.getItemId()) {
                    swipeStackView.setSelectedItem(selectedCrew);
                }
                if (listener != null) {
                    listener.onCrewSelected(selectedCrew);
                }
            }
        }
        // crews is replaced only here, after all comparisons above, because they need the previous
        // list.
        crews = newCrews;

        setDraggableActive(true);
        updateViewsVisibility();
    }

    private void updateCrewsForUpdating() {
        OrderManager orderManager = OrderManager.getInstance();
        Order currentOrder = orderManager.getOrder();

        Crew crewInfo = null;
        // The crew attached to the order wins over the crew chosen in OrderManager, and only the
        // order's crew is written back to OrderManager.
        if (currentOrder != null && currentOrder.getCrewInfo() != null) {
            crewInfo = currentOrder.getCrewInfo();
        }
        Crew selectedCrew = orderManager.getCrewInfo();
        if (crewInfo != null) {
            // crews becomes a one-element list. If neither source has a crew, crews keeps its
            // previous value and the stack is still loaded from it when it is not empty.
            crews = new ArrayList<>();
            crews.add(crewInfo);
            orderManager.setCrew(crewInfo);
            crewInfoView.setAvailableCrew(crewInfo);
            crewInfoView.setVisibility(VISIBLE);
        } else if (selectedCrew != null) {
            crews = new ArrayList<>();
            crews.add(selectedCrew);
            crewInfoView.setAvailableCrew(selectedCrew);
            crewInfoView.setVisibility(VISIBLE);
        }

        if (crews != null && !crews.isEmpty()) {
            swipeStackView.setItems(crews, 0);
        }
        // While an order is being updated, the handle, tabs, list, stack and message are hidden,
        // leaving only the crew panel.
        setDraggableActive(false);
        swipeStackView.setVisibility(GONE);
        tabLayout.setVisibility(GONE);
        noCrewsTextView.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        if (crewInfo != null || selectedCrew != null) {
            if (listener != null) {
                listener.setTabsVisibility(VISIBLE);
                // The host is asked to show its tab area and animate the crew panel only when a
                // crew was found.
                listener.onDraggableAnimated(crewInfoView, tabLayout, tabShadowView, draggableElementView, recyclerView);
            }
        }
    }

    /**
     * While the order is searched for automatically, the host hides the tabs and collapses the
     * sheet, and dragging is turned off.
     */
    private void updateForAutoSearch() {
        if (listener != null) {
            listener.setTabsVisibility(GONE);
            listener.onDraggableCollapsed(tabLayout, tabShadowView, draggableElementView);
        }

        swipeStackView.setVisibility(GONE);
        crewInfoView.setVisibility(GONE);
        setDraggableActive(false);
    }
}
