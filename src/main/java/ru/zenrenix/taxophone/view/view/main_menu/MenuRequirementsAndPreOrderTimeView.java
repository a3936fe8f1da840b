/*
 * Builds a tabbed panel whose tabs and pages depend on two global flags: a requirements list
 * appears when CrewRepository reports any crew, and a pre-order page appears when OrderManager
 * says the route is visible. Construction runs in a fixed order: inflate, createViews, addTabs,
 * setupTabListener, then showTabContent. Because createViews and addTabs test the same flags, tab
 * position i always matches views index i. Selecting a tab swaps its page into the container and
 * bolds its label. Events from the child pages are forwarded to one outer Listener, and destroy
 * passes on to every page.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;

public class MenuRequirementsAndPreOrderTimeView extends DestroyableView implements MenuSelectPreOrderView.Listener, MenuSelectRequirementsListView.Listener {
    /**
     * Receives the events forwarded from the child pages; every call site checks for null first,
     * so with no listener set the events are dropped.
     */
    public interface Listener {
        void onRequirementToggled();
        void onAddingComment();
        void onAddingPhone();
    }

    /**
     * Content pages in tab order: index 0 is the requirements list when a crew exists, otherwise
     * the pre-order page if that one is shown.
     */
    private List<DestroyableView> views = new ArrayList<>();
    private Listener listener;
    private TabLayout tabLayout;
    /**
     * Starts at 0 and changes only in onTabSelected, so the first tab's page is shown after
     * construction.
     */
    private int selectedTabIndex;

    public MenuRequirementsAndPreOrderTimeView(Context context) {
        super(context);

        initViews();
    }

    public MenuRequirementsAndPreOrderTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public MenuRequirementsAndPreOrderTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void showTabContent(int selectedTabIndex) {
        // Covers the empty case: when neither flag holds, views is empty and nothing is placed in
        // the container.
        if (selectedTabIndex < 0 || selectedTabIndex >= views.size()) {
            return;
        }

        // Any in-range index other than 1 falls back to the first page; with at most two pages,
        // indexes 0 and 1 cover every case.
        switch (selectedTabIndex) {
            case 1: {
                replaceContainerView(R.id.requirements_container, views.get(1));
                break;
            }
            default: {
                replaceContainerView(R.id.requirements_container, views.get(0));
                break;
            }
        }
    }

    private void setViewWeight(View view, float weight) {
        if (view != null) {
            // Assumes the tab view sits in a LinearLayout-style strip, as TabLayout's tab strip
            // is; a null view, such as a second tab that was never added, is skipped.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.weight = weight;
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * Reports every touch as handled, so a tab strip given this handler ignores taps.
     */
    private static boolean consume(View v, MotionEvent event) {
        return true;
    }

    // Initial setup
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Because attachToRoot is true, the layout becomes this view's children and the returned
        // view is this view itself.
        View view = inflater.inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);

        tabLayout = view.findViewById(R.id.requirements_tabs);

        // Order matters: the pages must exist before a selection can show one, and addTabs must
        // run before setupTabListener reads tab positions and strip children.
        createViews();
        addTabs();
        setupTabListener();

        showTabContent(selectedTabIndex);
    }

    private void createViews() {
        views.clear();

        boolean hasAnyCrew = CrewRepository.getInstance().hasAnyCrew();

        // Requirements view
        if (hasAnyCrew) {
            final MenuSelectRequirementsListView view = new MenuSelectRequirementsListView(getContext());
            view.setListener(this);
            views.add(0, view);
        }

        // Pre-order view
        final boolean isRouteVisible = OrderManager.getInstance().isRouteVisible();

        if (isRouteVisible) {
            MenuSelectPreOrderView view = new MenuSelectPreOrderView(getContext());
            view.setListener(this);
            // With a crew, the pre-order page goes after the requirements list at index 1; without
            // one it becomes the only page, at index 0.
            views.add(hasAnyCrew ? 1 : 0, view);
        }
    }

    private void updateTabTypefaces(int selectedTabIndex) {
        // The TabLayout's first child is the strip holding one view per tab; each TextView inside
        // a tab is bolded only when that tab's index equals the given index.
        ViewGroup tabsContainer = (ViewGroup) tabLayout.getChildAt(0);
        final int tabsCount = tabsContainer.getChildCount();

        for (int i = 0; i < tabsCount; i++) {
            ViewGroup tab = (ViewGroup) tabsContainer.getChildAt(i);
            final int tabChildCount = tab.getChildCount();

            for (int j = 0; j < tabChildCount; j++) {
                View tabViewChild = tab.getChildAt(j);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(null, i == selectedTabIndex ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    // Tabs init
    private void addTabs() {
        TabLayout.Tab tab;

        // Tab 1: Requirements label
        final boolean hasAnyCrew = CrewRepository.getInstance().hasAnyCrew();
        if (hasAnyCrew) {
            tab = tabLayout.newTab();
            tab.setText(R.string.requirements_views_list_title);
            tabLayout.addTab(tab);
        }

        // Tab 2: Pre-order time or flight number
        final OrderManager orderManager = OrderManager.getInstance();
        final boolean isRouteVisible = orderManager.isRouteVisible();
        final boolean isTaximeterEnabled = orderManager.isTaxiMeterEnabled();

        if (isRouteVisible) {
            tab = tabLayout.newTab();
            // With the taximeter on, the second tab is labelled as a flight number instead of a
            // pre-order time; the same page is used either way.
            tab.setText(isTaximeterEnabled ? R.string.menu_select_flight_number_tab_title : R.string.requirements_views_pre_order_time);
            tabLayout.addTab(tab);
        }
    }

    // Tabs config
    @SuppressLint("ClickableViewAccessibility")
    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position maps straight to a views index, because tabs and pages were
                // added under the same conditions.
                selectedTabIndex = tab.getPosition();

                if (selectedTabIndex == 1) {
                    selectCurrentTab();
                }

                updateTabTypefaces(selectedTabIndex);
                showTabContent(selectedTabIndex);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Tabs view
        final OrderManager orderManager = OrderManager.getInstance();
        final boolean isRouteVisible = orderManager.isRouteVisible();
        final boolean isTaximeterEnabled = orderManager.isTaxiMeterEnabled();

        if (isRouteVisible) {
            // Weights of 1.0 and 1.5 split the shared space 40% to 60% between the first and
            // second tab.
            if (isTaximeterEnabled) {
                ViewGroup tabsContainer = (ViewGroup) tabLayout.getChildAt(0);
                setViewWeight(tabsContainer.getChildAt(0), 1.0f);
                setViewWeight(tabsContainer.getChildAt(1), 1.5f);
            }

            // Selects the tab at selectedTabIndex, which is 0 on construction, and bolds the first
            // label directly.
            selectCurrentTab();
            updateTabTypefaces(0);
        } else {
            // Without the route there is at most the requirements tab, so touches on the strip are
            // swallowed and no ripple is drawn.
            tabLayout.setOnTouchListener(MenuRequirementsAndPreOrderTimeView::consume);
            tabLayout.setTabRippleColor(null);
        }
    }

    private void selectCurrentTab() {
        // getTabAt returns null for a position with no tab, and the check absorbs that case.
        TabLayout.Tab tab = tabLayout.getTabAt(selectedTabIndex);
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    protected void refreshViews() {}

    /*
     * Events listeners
     */
    @Override
    public void onRequirementToggled() {
        if (listener != null) {
            listener.onRequirementToggled();
        }
    }

    @Override
    public void onAddingComment() {
        if (listener != null) {
            listener.onAddingComment();
        }
    }

    @Override
    public void onAddingPhone() {
        if (listener != null) {
            listener.onAddingPhone();
        }
    }

    @Override
    public void refreshTabsAndTopBar() {
        if (listener != null) {
            listener.onRequirementToggled();
        }
    }

    @Override
    public void destroy() {
        // Destroys each page but keeps the list itself; null entries are skipped.
        if (views != null && !views.isEmpty()) {
            for (DestroyableView view : views) {
                if (view != null) {
                    view.destroy();
                }
            }
        }
    }

    // Setters and getters
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
