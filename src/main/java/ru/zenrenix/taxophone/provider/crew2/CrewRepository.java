/*
 * Acts as a singleton facade over CrewCache, answering tariff queries per crew type, toggling
 * active flags, and holding a TariffGroup state published through the cache's BehaviorSubject.
 * reload fetches a new state through CrewFetcher, marks it NETWORK_VALID, persists it with
 * CrewCache.saveState and emits it with saveAndEmit. The active and inactive queries return lists
 * sorted by ascending index. Several methods use SelectionManager's selected crew type as their
 * key.
 */
package ru.zenrenix.taxophone.provider.crew2;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.validation.StatusHolder.ValidationStatus;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;
import ru.zenrenix.taxophone.provider.crew.serialization.CrewCache;
import ru.zenrenix.taxophone.provider.crew.serialization.CrewFetcher;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;

public class CrewRepository {
    private static CrewRepository instance;
    private CrewCache cache;
    /**
     * Taken from the cache once in the constructor, so subscribers keep receiving the states that
     * this cache emits.
     */
    private io.reactivex.subjects.BehaviorSubject<TariffGroup> stateSubject;

    private CrewRepository() {
        this.cache = new CrewCache();
        this.stateSubject = cache.getStateSubject();
    }

    public static CrewRepository getInstance() {
        if (instance == null) {
            synchronized (CrewRepository.class) {
                if (instance == null) {
                    instance = new CrewRepository();
                }
            }
        }
        return instance;
    }

    /**
     * The list returned by findCrew is sorted in place, not copied.
     */
    public List<Tariff> getInactiveCrew(CrewType type) {
        List<Tariff> result = cache.findCrew(type, false);
        Collections.sort(result, sortComparator());
        return result;
    }

    public void activateCrew(List<Tariff> crew) {
        if (crew == null) {
            return;
        }
        for (Tariff item : crew) {
            setCrewActive(item, true);
        }
    }

    /**
     * Changes the status on the current state object itself, then saves and re-emits that same
     * object.
     */
    public void setNetworkStatus(ValidationStatus status) {
        TariffGroup state = getCurrentState();
        state.setStatus(status);
        cache.saveAndEmit(state);
    }

    public void setCrewActive(Tariff crew, boolean active) {
        cache.setCrewActive(crew, active);
    }

    public boolean isCrewActive(Tariff crew) {
        return cache.isCrewActive(crew);
    }

    /**
     * The log line runs as soon as reload is called, but fetching starts only on subscription. A
     * null fetch result makes the Maybe complete empty, which skips storing, and an exception from
     * fetching or storing reaches the subscriber as an error.
     */
    public io.reactivex.Completable reload() {
        AppLogger.getInstance().logTaggedMessage(CrewRepository.class, "LOADING", "I started");
        return Maybe.fromCallable(CrewFetcher::fetchState)
                .map(this::validateAndStore)
                .ignoreElement();
    }

    public List<Tariff> getActiveCrew(CrewType type) {
        List<Tariff> result = cache.findAvailableCrew(type, true);
        Collections.sort(result, sortComparator());
        return result;
    }

    public List<Long> getCrewIds(CrewType crewType) {
        List<Long> ids = new ArrayList<>();
        for (Tariff tariff : getCrewList(crewType)) {
            ids.add(tariff.getId());
        }
        return ids;
    }

    /**
     * Returns true when getInactiveCrew finds any tariff for the selected type.
     */
    public boolean hasActiveCrew() {
        return !getInactiveCrew(SelectionManager.getInstance().getSelected()).isEmpty();
    }

    /**
     * A null list from the cache becomes a new empty list, so callers can iterate without a null
     * check.
     */
    public List<Tariff> getCrewList(CrewType type) {
        List<Tariff> crew = cache.getCrew(type);
        if (crew == null) {
            return new ArrayList<>();
        }
        return crew;
    }

    public boolean hasCrew() {
        return !getActiveCrew(SelectionManager.getInstance().getSelected()).isEmpty();
    }

    public TariffGroup getCurrentState() {
        return cache.getState();
    }

    public List<Tariff> getCurrentCrew() {
        return getCrewList(SelectionManager.getInstance().getSelected());
    }

    public void clearCrew() {
        cache.resetItems();
    }

    /**
     * Clears the items, then drops the singleton, so the next getInstance builds a new repository
     * with a new CrewCache; references already held still point to the old one.
     */
    public void reset() {
        clearCache();
        instance = null;
    }

    /**
     * The status is set first, so both the persisted copy and the emitted state carry
     * NETWORK_VALID.
     */
    private TariffGroup validateAndStore(TariffGroup state) throws Exception {
        state.setStatus(ValidationStatus.NETWORK_VALID);
        CrewCache.saveState(state);
        cache.saveAndEmit(state);
        return state;
    }

    private Comparator<Tariff> sortComparator() {
        return (a, b) -> CrewRepository.compareByRank(a, b);
    }

    private static int compareByRank(Tariff a, Tariff b) {
        // Sorts by ascending index; for example, index 2 against 5 gives -3, so 2 comes first.
        return a.getIndex() - b.getIndex();
    }

    private void clearCache() {
        cache.clearItems();
    }

    public io.reactivex.subjects.BehaviorSubject<TariffGroup> getStateSubject() {
        return stateSubject;
    }

    public static boolean isStateOutdated(TariffGroup state, Company company) {
        // A null state counts as outdated without reading company. Otherwise any mismatch counts,
        // for example a state id of 100 against a requirements timestamp of 120.
        return state == null || state.getId() != company.getRequirementsTimestamp();
    }

    public boolean hasAnyCrew() {
        // Checks short-circuit, so OrderManager is consulted only when hasActiveCrew returns
        // false.
        return hasActiveCrew() || OrderManager.getInstance().isRouteEditable() || OrderManager.getInstance().isOrderForFriendAllowed();
    }
}
