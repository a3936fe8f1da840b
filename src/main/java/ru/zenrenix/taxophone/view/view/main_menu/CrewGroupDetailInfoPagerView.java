/*
 * Pages through the crew types of the group that SelectionManager currently reports as synced.
 * refreshViews loads those types into the inherited adapter and moves the pager to the type whose
 * id matches selectedCrewType. applySelection commits the type at selectedPosition: it sets the
 * OrderDataManager active flag from whether the type is special, clears the crew repository when
 * the type differs from the previous selection, may switch the order to pre-order, and finally
 * makes the type current. Back presses are forwarded to the inherited listener only while the view
 * is attached.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.view.view.base.BaseCrewGroupDetailInfoPagerView;

public class CrewGroupDetailInfoPagerView extends BaseCrewGroupDetailInfoPagerView {

    public CrewGroupDetailInfoPagerView(Context context) {
        super(context);
        setupViews();
    }

    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    @Override
    public void refreshViews() {
        updatePagerContent();

        // Without a previously chosen type, the pager keeps whatever page it is on.
        if (selectedCrewType == null) return;

        List<CrewType> crewTypes = getCrewTypesList();
        if (crewTypes != null) {
            for (int i = 0, size = crewTypes.size(); i < size; i++) {
                CrewType crewType = crewTypes.get(i);
                // Types are matched by id rather than by object, so a reloaded instance of the
                // same type still matches; the first match wins and sets both selectedPosition and
                // the visible page.
                if (crewType != null && crewType.getCrewTypeId().equals(selectedCrewType.getCrewTypeId())) {
                    selectedPosition = i;
                    pager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    /**
     * Returns true only when the back press was passed to a listener, which tells the caller it
     * was consumed.
     */
    public boolean handleBack() {
        if (listener != null && isAttached()) {
            listener.onBackRequested();
            return true;
        }
        return false;
    }

    public void applySelection() {
        List<CrewType> crewTypes = getCrewTypesList();
        // Does nothing when no group is synced or selectedPosition is outside the list, for
        // example -1 or a stale index after the list shrank.
        if (crewTypes == null || selectedPosition < 0 || selectedPosition >= crewTypes.size()) return;

        CrewType crewType = crewTypes.get(selectedPosition);
        if (crewType == null) return;

        applySpecialTransport(crewType);
        // Both this check and the pre-order check below read the previous selection from
        // SelectionManager before setCurrent runs at the end.
        resetCrewIfChanged(crewType);

        // устанавливаем предвыбор, только если была выбрана специальная и выбирается обычная машина, иначе ничего не трогаем
        CrewType prevSelected = SelectionManager.getInstance().getSelected();
        if (prevSelected != null && prevSelected.isSpecial() && !crewType.isSpecial()) {
            OrderManager.getInstance().setPreOrder(true);
        }

        SelectionManager.getInstance().setCurrent(crewType);
    }

    private void applySpecialTransport(CrewType crewType) {
        if (crewType != null) {
            boolean isSpecialCar = crewType.isSpecial();
            OrderDataManager.getInstance().setActive(isSpecialCar);
        }
    }

    private void resetCrewIfChanged(CrewType crewType) {
        CrewType selected = SelectionManager.getInstance().getSelected();
        // With no previous selection, the crew is left untouched.
        if (selected != null && !selected.equals(crewType)) {
            CrewRepository.getInstance().clearCrew();
        }
    }

    private List<CrewType> getCrewTypesList() {
        CrewTypeGroup group = SelectionManager.getInstance().getCurrentSynced();
        if (group == null) return null;
        return group.getCrewTypes();
    }

    private void updatePagerContent() {
        List<CrewType> crewTypes = getCrewTypesList();
        if (crewTypes == null) return;

        adapter.setItems(crewTypes);
        // The page indicator is optional and is linked to the pager only when present.
        if (indicator != null) indicator.setupWithViewPager(pager, true);
        adapter.notifyDataSetChanged();
    }

    public void reinitialize() {
        // Rebuilds the adapter and page listener through the base class.
        setupAdapter();
        setupPageListener();
    }
}
