/*
 * Holds road-event state in one shared instance and wraps RoadEventApi calls in RxJava streams
 * whose results are stored in the instance's fields for the getters to read. Each stream method
 * reads the auth token and selected program key when it is called, and its lambdas reuse those
 * values. Event types are cached after the first successful load, active events are replaced on
 * each poll, and a pending event set through setNewRoadEvent is cleared once a post succeeds.
 */
package ru.zenrenix.taxophone.provider.roadevents;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.roadevents.data.RoadEventApi;
import ru.zenrenix.taxophone.provider.roadevents.data.RoadEventSettings;
import ru.zenrenix.taxophone.provider.roadevents.data.RoadEventUtils;
import ru.zenrenix.taxophone.provider.roadevents.model.NewRoadEvent;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEventType;

public class RoadEventManager {

    private static RoadEventManager instance;

    /**
     * Stays null until a load succeeds; findRoadEventType returns null while it is.
     */
    private List<RoadEventType> roadEventTypes;
    /**
     * Replaced on every poll tick; getRoadEvents turns null into an empty list.
     */
    private List<RoadEvent> roadEvents;
    /**
     * postRoadEvent sends whatever this holds when the Single runs, not when sendPendingRoadEvent
     * was called.
     */
    private NewRoadEvent newRoadEvent;
    private boolean roadEventsUsed;

    private RoadEventSettings settings;

    private RoadEventManager() {
        settings = new RoadEventSettings();
    }

    public static RoadEventManager getInstance() {
        // The second check inside the lock stops two threads that both passed the first check from
        // each constructing an instance.
        if (instance == null) {
            synchronized (RoadEventManager.class) {
                if (instance == null) {
                    instance = new RoadEventManager();
                }
            }
        }
        return instance;
    }

    public void setNewRoadEvent(final NewRoadEvent roadEvent) {
        newRoadEvent = roadEvent;
    }

    public void setRoadEventsUsed(final boolean roadEventsUsed) {
        this.roadEventsUsed = roadEventsUsed;
    }

    public boolean isRoadEventsEnabled() {
        return settings.isRoadEventsEnabled();
    }

    // Road event types are loaded once and then served from memory
    public Single<List<RoadEventType>> loadRoadEventTypes() {
        final String authToken = AuthManager.getInstance().getAuthToken();
        final String programKey = VirtualServicesManager.getInstance().getSelectedProgramKey();
        // The cache check runs at call time, not on subscription, so two calls made before the
        // first load finishes both fetch from the network.
        return this.roadEventTypes == null
                ? Single.fromCallable(() -> fetchRoadEventTypes(authToken, programKey))
                .map(this::storeRoadEventTypes)
                : Single.just(this.roadEventTypes);
    }

    // Reloads road events every 10 seconds, starting immediately
    public Flowable<List<RoadEvent>> pollRoadEvents() {
        final String authToken = AuthManager.getInstance().getAuthToken();
        final String programKey = VirtualServicesManager.getInstance().getSelectedProgramKey();
        // Ticks 0, 1, 2 arrive at 0 s, 10 s and 20 s; an exception from a fetch terminates the
        // Flowable, and a new token only takes effect on a new call.
        return Flowable.interval(0L, 10L, TimeUnit.SECONDS)
                .map(tick -> fetchRoadEvents(authToken, programKey, tick))
                .map(this::storeActiveRoadEvents);
    }

    public Single<Boolean> sendPendingRoadEvent() {
        final String authToken = AuthManager.getInstance().getAuthToken();
        final String programKey = VirtualServicesManager.getInstance().getSelectedProgramKey();
        // A false result keeps the pending event so the same event can be posted again.
        return Single.fromCallable(() -> postRoadEvent(authToken, programKey))
                .map(this::resetPendingEvent);
    }

    public List<RoadEventType> getRoadEventTypes() {
        return roadEventTypes;
    }

    public List<RoadEvent> getRoadEvents() {
        // Returns the stored list itself, so callers see the list that the last poll stored.
        return roadEvents == null ? new ArrayList<>() : roadEvents;
    }

    public NewRoadEvent getNewRoadEvent() {
        return newRoadEvent;
    }

    public boolean isRoadEventsUsed() {
        return roadEventsUsed;
    }

    /**
     * Linear scan by id; returns null when types are not loaded or no id matches.
     */
    public RoadEventType findRoadEventType(final long typeId) {
        if (roadEventTypes != null) {
            for (final RoadEventType type : roadEventTypes) {
                if (type.getId() == typeId) {
                    return type;
                }
            }
        }
        return null;
    }

    private Boolean postRoadEvent(final String authToken,
                                  final String programKey) throws Exception {
        return RoadEventApi.postRoadEvent(newRoadEvent, authToken, programKey);
    }

    private Boolean resetPendingEvent(final Boolean isSuccess) throws Exception {
        // Only a true result clears the pending event.
        if (isSuccess) {
            this.newRoadEvent = null;
        }
        return isSuccess;
    }

    private static List<RoadEvent> fetchRoadEvents(final String authToken,
                                                   final String programKey,
                                                   final Long tick) throws Exception {
        return RoadEventApi.fetchRoadEvents(authToken, programKey);
    }

    private List<RoadEvent> storeActiveRoadEvents(final List<RoadEvent> roadEvents) throws Exception {
        // The same filtered list is both stored and emitted to the poll subscriber.
        this.roadEvents = RoadEventUtils.filterActiveRoadEvents(roadEvents);
        return this.roadEvents;
    }

    private static List<RoadEventType> fetchRoadEventTypes(final String authToken,
                                                           final String programKey) throws Exception {
        return RoadEventApi.fetchRoadEventTypes(authToken, programKey);
    }

    private List<RoadEventType> storeRoadEventTypes(final List<RoadEventType> roadEventTypes) throws Exception {
        // map runs only after a successful fetch, so a failure leaves the field null and the next
        // load retries.
        this.roadEventTypes = roadEventTypes;
        return this.roadEventTypes;
    }
}
