/*
 * Keeps the current tariff group in CacheManager and republishes it through an RxJava
 * BehaviorSubject, while the flags marking single tariffs active live in the shared ItemCache. The
 * constructor seeds the subject from stored state, saveAndEmit both stores and notifies, and the
 * find methods filter the stored tariffs by the crew types of the group SelectionManager currently
 * reports as synced. getState reads CacheManager on every call, so it also sees writes made
 * through the static saveState, which never reach subscribers.
 */
package ru.zenrenix.taxophone.provider.crew.serialization;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.cache4.CacheManager;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;
import ru.zenrenix.taxophone.provider.cache3.ItemCache;

/**
 * Состояние экипажей хранится через {@link CacheManager} и рассылается подписчикам,
 * выбранные тарифы хранятся в {@link ItemCache} по типу экипажа.
 */
public class CrewCache {

    private ItemCache itemCache;
    /**
     * Replays the last emitted group to each new subscriber, and emits nothing until a non-null
     * state is loaded or saveAndEmit runs.
     */
    private io.reactivex.subjects.BehaviorSubject<TariffGroup> stateSubject;

    public CrewCache() {
        this.itemCache = ItemCache.getInstance();
        this.stateSubject = io.reactivex.subjects.BehaviorSubject.create();
        TariffGroup state = CacheManager.getInstance().getCurrentRequirements();
        // The seed is skipped when nothing is stored, since an RxJava 2 subject rejects a null
        // onNext.
        if (state != null) {
            stateSubject.onNext(state);
        }
    }

    /**
     * Only persists the group: no subject is touched, so subscribers of existing CrewCache
     * instances are not told.
     */
    public static void saveState(TariffGroup state) {
        CacheManager.getInstance().saveCurrentRequirements(state);
    }

    public List<Tariff> getCrew(CrewType key) {
        return itemCache.getItems(key);
    }

    public List<Tariff> findCrew(CrewType key, boolean active) {
        // With no stored group there is nothing to filter, so a new empty list is returned.
        if (getState() == null) {
            return new ArrayList<>();
        }
        CrewTypeGroup group = SelectionManager.getInstance().getCurrentSynced();
        // When no group is synced, filterItems receives null in place of the crew type list.
        List<CrewType> groupTypes = group != null ? group.getCrewTypes() : null;
        return itemCache.filterItems(getState().getTariffs(), groupTypes, key, active);
    }

    public TariffGroup getState() {
        return CacheManager.getInstance().getCurrentRequirements();
    }

    public void setCrewActive(Tariff item, boolean active) {
        itemCache.putItem(item, active);
    }

    public boolean isCrewActive(Tariff item) {
        return itemCache.containsCurrent(item);
    }

    public List<Tariff> findAvailableCrew(CrewType key, boolean active) {
        if (getState() == null) {
            return new ArrayList<>();
        }
        CrewTypeGroup group = SelectionManager.getInstance().getCurrentSynced();
        List<CrewType> groupTypes = group != null ? group.getCrewTypes() : null;
        return itemCache.filterItems(getState().getTariffs(), groupTypes, key, active);
    }

    public void clearItems() {
        itemCache.clearCurrent();
    }

    public void saveAndEmit(TariffGroup state) {
        CacheManager.getInstance().saveCurrentRequirements(state);
        stateSubject.onNext(state);
    }

    public void resetItems() {
        itemCache.clearAll();
    }

    public io.reactivex.subjects.BehaviorSubject<TariffGroup> getStateSubject() {
        return stateSubject;
    }
}
