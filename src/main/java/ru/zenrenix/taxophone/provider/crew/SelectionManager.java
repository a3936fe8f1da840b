/*
 * Keeps one process-wide holder for the loaded crew type group and the selected crew type, handing
 * storage and selection to a CrewGroupSelector created with the instance. observeItems loads
 * groups through CrewGroupLoader, marks them network-valid, persists them and puts them into the
 * selector. Later queries read that stored group, mostly through CrewGroupFilter. Selection
 * changes go through setCurrent, which also passes non-special types on to the order context. A
 * SparseArray of names by crew type id is filled whenever a group is stored or read in synced
 * form, and this class only ever adds to it.
 */
package ru.zenrenix.taxophone.provider.crew;

import android.util.SparseArray;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.crew.utils.CrewGroupFilter;
import ru.zenrenix.taxophone.provider.crew.utils.CrewGroupLoader;
import ru.zenrenix.taxophone.provider.crew.utils.CrewGroupSelector;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.models.order.OrderContext;
import ru.zenrenix.taxophone.provider.validation.StatusHolder;

public class SelectionManager {
    /**
     * Built lazily by getInstance under a class lock; reset sets it back to null, so the next call
     * builds a fresh manager with a new selector.
     */
    private static SelectionManager instance = null;
    /**
     * Maps crew type id to name. fillNames adds or overwrites entries and never removes any, so
     * names of types missing from the current group stay.
     */
    private SparseArray<String> namesById = new SparseArray<>();
    /**
     * Taken from the selector at construction, so it is the selector's own subject rather than a
     * separate one.
     */
    private io.reactivex.subjects.BehaviorSubject<CrewTypeGroup> subject;
    private CrewGroupSelector store;
    /**
     * Set to true by setCurrent and otherwise changed only through setLoaded.
     */
    private boolean loaded;

    private SelectionManager() {
        store = new CrewGroupSelector();
        subject = store.selectedSubject;
    }

    public static SelectionManager getInstance() {
        if (instance == null) {
            synchronized (SelectionManager.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating a manager.
                if (instance == null) {
                    instance = new SelectionManager();
                }
            }
        }

        return instance;
    }

    /**
     * Copies the id and name of each type in the group into namesById; a null group or a null type
     * list adds nothing.
     */
    private void fillNames(CrewTypeGroup crewTypeGroup) {
        if (crewTypeGroup == null) {
            return;
        }

        List<CrewType> crewTypes = crewTypeGroup.getCrewTypes();
        if (crewTypes == null) {
            return;
        }

        for (CrewType crewType : crewTypes) {
            namesById.put(crewType.getCrewTypeId(), crewType.getName());
        }
    }

    // Группы устарели, если их нет или их метка не совпадает с меткой компании
    public static boolean isStale(CrewTypeGroup crewGroups, Company company) {
        // company must be non-null whenever crewGroups is non-null, because its timestamp is read
        // then.
        return crewGroups == null || crewGroups.getGroupId() != company.getCrewGroupsTimestamp();
    }

    private CrewTypeGroup markValidAndStore(CrewTypeGroup crewGroup) throws Exception {
        // The status is set before saving and storing, so the one object handed to both already
        // holds NETWORK_VALID.
        crewGroup.setStatus(StatusHolder.ValidationStatus.NETWORK_VALID);

        CrewGroupSelector.saveCrewGroups(crewGroup);
        store.setCrewGroups(crewGroup);

        fillNames(crewGroup);

        return crewGroup;
    }

    /**
     * Returns the stored group's types filtered for the given mode, or null when the filter yields
     * no group.
     */
    public List<CrewType> getItems(boolean unfinishedOnly) {
        final CrewTypeGroup crewGroup = store.getCrewGroups();
        final CrewTypeGroup filteredCrewGroup = CrewGroupFilter.filterCrewGroupsForMode(crewGroup, unfinishedOnly);

        return filteredCrewGroup == null ? null : filteredCrewGroup.getCrewTypes();
    }

    /**
     * For an unknown id the selector decides the selection from the filtered group with false as
     * its flag; refresh makes the same call with true.
     */
    public void selectById(int selectedId) {
        CrewType crewType = findById(selectedId);

        if (crewType != null) {
            setCurrent(crewType);
        } else {
            store.updateSelection(getCurrentSynced(), false);
        }
    }

    public void setState(StatusHolder.ValidationStatus status) {
        CrewTypeGroup item = getCurrent();

        if (item != null) {
            item.setStatus(status);
        }

        // Runs even when item is null, and then hands null to the selector.
        store.setCrewGroups(item);
    }

    public void setCurrent(CrewType item) {
        loaded = true;

        store.setSelectedItem(item);

        final OrderContext orderContext = OrderContext.getInstance();
        // Special types are stored as selected but are never written to the order context as
        // tariff info.
        if (orderContext != null && item != null && !item.isSpecial()) {
            orderContext.setTariffInfo(item);
        }
    }

    public Maybe<CrewTypeGroup> observeItems() {
        AppLogger.getInstance().logTaggedMessage(SelectionManager.class,
                "LOADING", "I started");

        // If the loader returns null, the Maybe completes empty and markValidAndStore does not
        // run; an exception from either step becomes an error signal.
        return Maybe
                .fromCallable(CrewGroupLoader::loadCrewGroups)
                .map(this::markValidAndStore);
    }

    public CrewType findById(int id) {
        final CrewTypeGroup crewGroup = store.getCrewGroups();

        if (crewGroup == null) {
            return null;
        }

        // The group's type list must be non-null here. The first type whose boxed id equals id is
        // returned, otherwise null.
        for (CrewType type : crewGroup.getCrewTypes()) {
            if (type.getCrewTypeId().equals(id)) {
                return type;
            }
        }

        return null;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public CrewTypeGroup getCurrent() {
        return store.getCrewGroups();
    }

    public CrewTypeGroup getCurrentSynced() {
        final CrewTypeGroup crewGroup = store.getCrewGroups();
        fillNames(crewGroup);

        return CrewGroupFilter.filterCrewGroups(crewGroup);
    }

    public List<CrewType> getAllItems() {
        return CrewGroupFilter.getNonSpecialItems();
    }

    /**
     * Collects ids of special types from the list returned for mode false; null entries are
     * skipped, and the list is empty when there are no items.
     */
    public List<Integer> getFinishedIds() {
        final List<Integer> result = new ArrayList<>();

        final List<CrewType> items = getItems(false);
        if (items != null) {
            for (CrewType item : items) {
                if (item != null && item.isSpecial()) {
                    result.add(item.getCrewTypeId());
                }
            }
        }

        return result;
    }

    public List<Integer> getUnfinishedIds() {
        final List<Integer> result = new ArrayList<>();

        // Reads the filtered, synced group, so calling this also fills namesById; only ids of
        // non-special types are kept.
        final CrewTypeGroup crewTypeGroup = getInstance().getCurrentSynced();

        if (crewTypeGroup == null) {
            return result;
        }

        List<CrewType> crewTypes = crewTypeGroup.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return result;
        }
        for (CrewType crewType : crewTypes) {
            if (crewType != null && !crewType.isSpecial()) {
                result.add(crewType.getCrewTypeId());
            }
        }

        return result;
    }

    public boolean hasItems() {
        final List<CrewType> crewTypes = getItems(false);

        return crewTypes != null && !crewTypes.isEmpty();
    }

    public CrewType getSelected() {
        return store.getSelectedItem();
    }

    public int getSelectedId() {
        // 0 stands for no selection.
        return store.getSelectedItem() != null ? store.getSelectedItem().getCrewTypeId() : 0;
    }

    public void refresh() {
        store.updateSelection(getCurrentSynced(), true);
    }

    public void reset() {
        // Clears only the static reference; callers that still hold this object keep using its
        // selector.
        instance = null;
    }

    public io.reactivex.subjects.BehaviorSubject<CrewTypeGroup> getSubject() {
        return subject;
    }

    public void clearStore() {
        store.selectDefaultItem();
    }

    public void flush() {
        store.refreshSelection();
    }

    public SparseArray<String> getNamesById() {
        return namesById;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void resetCrewType() {
        CrewGroupFilter.applySelectionFromLocation();
    }

    public void selectSpecialCrewType() {
        CrewGroupFilter.updateSpecialItemSelection();
    }

    public boolean hasCachedItems() {
        // Reads through getCurrentSynced, so calling this also fills namesById.
        final CrewTypeGroup crewGroup = getCurrentSynced();

        return crewGroup != null &&
                crewGroup.getCrewTypes() != null &&
                !crewGroup.getCrewTypes().isEmpty();
    }
}
