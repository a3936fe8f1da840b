/*
 * Loads a list of work types through OrderDataManager each time the view is attached to a window
 * and shows them in a RecyclerView, with a progress bar while loading and an empty-list text on
 * error. Construction inflates the layout, binds the child views, adds one header tab that cannot
 * be switched and creates the adapter. Attaching starts an Rx subscription that works on an io
 * thread and delivers on the main thread, and detaching disposes it. Tapping a row clears the
 * manager's selection and stores the work type at that position. Back presses ask the listener to
 * switch the menu to the special transport request selection.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.WorkType;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter4;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.cancel.OrderSelection;

public class MenuSpecTransportWorkTypesListView extends BaseView {

    /**
     * Implemented by the host so this view can ask it to change which menu is displayed.
     */
    public interface SelectionListener {
        void setDisplayingType(OrderSelection menuType);
    }

    private SelectionListener listener;

    private RecyclerView recyclerView;
    private TextView emptyText;
    private ProgressBar progressBar;

    /**
     * Holds the running load subscription so it can be disposed on detach, keeping callbacks from
     * touching views after the view leaves the window.
     */
    private Disposable disposable;
    private RequirementsAdapter4 adapter;

    public MenuSpecTransportWorkTypesListView(Context context) {
        super(context);
        init();
    }

    public MenuSpecTransportWorkTypesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuSpecTransportWorkTypesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Returns true only when a listener is set and the view is attached, after switching back to
     * SELECTING_SPECIAL_TRANSPORT_REQUEST; false leaves the back press to the caller.
     */
    public boolean handleBackPressed() {
        if (listener != null && isAttached()) {
            listener.setDisplayingType(OrderSelection.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Hides the empty text a previous failed load may have left visible, since every attach
        // reloads the list.
        emptyText.setVisibility(View.GONE);
        loadWorkTypes();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposed before super runs and then nulled, so the next attach starts with a fresh
        // subscription.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void refreshViews() {

    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Order matters: bindViews must run before tintProgressBar, which reads the progressBar field
     * that bindViews assigns.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_work_types_list_view, this, true);
        bindViews(this);
        tintProgressBar();
        setupTabs();
        createAdapter();
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        progressBar = view.findViewById(R.id.load_progressbar);

        emptyText = view.findViewById(R.id.empty_list);
        emptyText.setText(R.string.work_types_empty_list);
    }

    private void createAdapter() {
        adapter = new RequirementsAdapter4(getContext());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTabs() {
        TabLayout tabs = findViewById(R.id.header_tab);
        tabs.setOnTouchListener(MenuSpecTransportWorkTypesListView::consumeTouch);

        TabLayout.Tab tab = tabs.newTab();
        tab.setText(R.string.special_transport_request_type_header);
        tabs.addTab(tab);
    }

    private void tintProgressBar() {
        // Tints the indeterminate drawable with the accent color only on versions before Lollipop,
        // and skips it when the bar has no drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = progressBar.getIndeterminateDrawable();
            if (drawable != null) {
                drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // Swallows touches so the header tab cannot be switched
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    private void loadWorkTypes() {
        // The list stays hidden and the spinner shows until one of the two subscribe callbacks
        // runs on the main thread.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        disposable = OrderDataManager.getInstance().loadOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onWorkTypesLoaded, this::onLoadError);
    }

    /**
     * Success shows the list and hides the empty text even when the list has no items.
     */
    private void onWorkTypesLoaded(List<WorkType> workTypes) throws Exception {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        showWorkTypes(workTypes);
    }

    private void showWorkTypes(List<WorkType> workTypes) {
        // A null result becomes an empty list so the adapter always gets a non-null list; the
        // adapter is reattached on every load.
        if (workTypes == null) {
            workTypes = new ArrayList<>();
        }
        adapter.setItems(workTypes);
        adapter.setOnItemSelectedListener(this::onWorkTypeSelected);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * The position indexes the manager's current getOrders() list. The selection is cleared first,
     * so with 3 items a position of 3 fails the check (3 >= 3) and returns with nothing selected.
     */
    private void onWorkTypeSelected(int position) {
        OrderDataManager.getInstance().clearSelection();

        List<WorkType> workTypes = OrderDataManager.getInstance().getOrders();
        if (workTypes == null || position < 0 || position >= workTypes.size()) {
            return;
        }
        WorkType workType = workTypes.get(position);

        if (workType != null) {
            OrderDataManager.getInstance().setSelectedWorkType(workType);
            OrderDataManager.getInstance().setCleared(false);
        }

        // Refreshes every row after the manager's selection has changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Failure hides both the spinner and the list, shows the empty text and logs the exception.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        AppLogger.getInstance().logException(throwable);
    }
}
