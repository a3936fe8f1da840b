/*
 * Road event helpers. One turns a new event into a JSON request body after checking it against the
 * loaded types and its coordinates. The other keeps only the events whose time window contains the
 * current local time.
 */
package ru.zenrenix.taxophone.provider.roadevents.data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.roadevents.RoadEventManager;
import ru.zenrenix.taxophone.provider.roadevents.model.NewRoadEvent;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEventType;
import ru.zenrenix.taxophone.util.DateUtils;

public class RoadEventUtils {

    /**
     * The checks run in this order: null event, then a non-empty type list that contains the
     * event's type id, then non-zero coordinates. Each failed check throws
     * IllegalArgumentException. An event whose type was never set keeps id -1 and fails the type
     * check unless some loaded type has that id.
     */
    static JsonObject toJson(final NewRoadEvent roadEvent) throws JsonParseException, IllegalArgumentException {
        if (roadEvent == null) {
            throw new IllegalArgumentException("object for creating road event is null");
        }

        final List<RoadEventType> roadEventTypes = RoadEventManager.getInstance().getRoadEventTypes();
        if (roadEventTypes == null || roadEventTypes.isEmpty()) {
            throw new IllegalArgumentException("event types list error");
        } else {
            boolean isSuccess = false;
            for (final RoadEventType type : roadEventTypes) {
                if (type != null && type.getId() == roadEvent.getTypeId()) {
                    isSuccess = true;
                    break;
                }
            }
            if (!isSuccess) {
                throw new IllegalArgumentException("event types list error");
            }
        }

        if (!roadEvent.isValid()) {
            throw new IllegalArgumentException("event coordinates not exists");
        }

        // Gson writes the SerializedName keys (road_event_type_id, lat, lon, comment), and
        // reparsing the string gives the JsonObject the API client takes. A parse failure is
        // logged and rethrown as IllegalStateException.
        final String jsonString = new Gson().toJson(roadEvent);
        try {
            return (JsonObject) new JsonParser().parse(jsonString);
        } catch (JsonParseException parseException) {
            AppLogger.getInstance().logException(parseException);
            throw new IllegalStateException("road event param error");
        }
    }

    /**
     * Null entries are skipped, and a null list throws on iteration. Whether an event with a null
     * start or finish time counts as active is decided by DateUtils.isWithin.
     */
    public static List<RoadEvent> filterActiveRoadEvents(List<RoadEvent> roadEvents) {
        final List<RoadEvent> eventsActual = new ArrayList<>();
        for (final RoadEvent roadEvent : roadEvents) {
            if (roadEvent != null) {
                final Date currentTime = TimeZoneManager.getInstance().toLocalTime(new Date());
                if (DateUtils.isWithin(currentTime, roadEvent.getStartTime(), roadEvent.getFinishTime())) {
                    eventsActual.add(roadEvent);
                }
            }
        }
        return eventsActual;
    }
}
