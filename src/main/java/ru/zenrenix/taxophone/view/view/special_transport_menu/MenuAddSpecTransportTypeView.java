/*
 * A paged view of crew types that lets the user pick a special-transport type and write it into
 * the order data. refreshViews reloads the types from SelectionManager into the inherited adapter
 * and page indicator, and resets the selection to the first page. applySelection turns the current
 * position into a crew type id, and only special types are accepted. goBack returns the host to
 * the available-special-transport screen.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.view.view.base.BaseCrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.cancel.OrderSelection;

public class MenuAddSpecTransportTypeView extends BaseCrewGroupDetailInfoPagerView {

    public MenuAddSpecTransportTypeView(Context context) {
        super(context);
        setupViews();
    }

    public MenuAddSpecTransportTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public MenuAddSpecTransportTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    @Override
    public void refreshViews() {
        // Starting at position 0 means applySelection has a valid page to resolve even if the user
        // never swipes.
        selectedPosition = 0;
        selectedCrewType = null;

        refreshTypes();
    }

    private void refreshTypes() {
        List<CrewType> crews = SelectionManager.getInstance().getItems(false);

        // A null list leaves the adapter, the indicator and the old items untouched.
        if (crews == null) return;

        adapter.setItems(crews);

        if (indicator != null) {
            indicator.setupWithViewPager(pager, true);
        }

        adapter.notifyDataSetChanged();
    }

    public void applySelection() {
        // A negative position means the selection was already applied and not yet refreshed, so
        // nothing is written.
        if (selectedPosition >= 0) {
            findSelectedType();

            if (selectedCrewType != null) {
                OrderDataManager.getInstance().selectCrewType(selectedCrewType.getCrewTypeId().intValue());
                // The cleared flag is set only when a special type was actually stored.
                OrderDataManager.getInstance().setCleared(true);
            }
        }

        selectedCrewType = null;
        // Resetting to -1 makes a second applySelection a no-op until refreshViews sets the
        // position back to 0.
        selectedPosition = -1;
    }

    public boolean goBack() {
        // Returns true only when the screen switch was requested, and false lets the caller handle
        // back itself.
        if (listener != null && isAttached()) {
            listener.setDisplayingType(OrderSelection.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        }

        return false;
    }

    private void findSelectedType() {
        // The list is read again from SelectionManager, not from the adapter; with 2 items and
        // position 2 the bounds check fails and the selection becomes null.
        List<CrewType> crews = SelectionManager.getInstance().getItems(false);

        if (crews != null && selectedPosition < crews.size()) {
            CrewType crewType = crews.get(selectedPosition);
            if (crewType != null && crewType.isSpecial()) {
                selectedCrewType = crewType;
                return;
            }
        }

        selectedCrewType = null;
    }
}
