/*
 * Static calls through the Taxophone API client that fetch road event types, fetch road events and
 * post a new road event. Each call checks the HTTP result first, then the "code" field of the JSON
 * body, and treats only 0 as success. On success, the fetches turn the array under "data" into
 * DTOs and then into model objects. Failures come back as IOException, or as IllegalStateException
 * for two specific post codes. Post validation and event type lookup both go through
 * RoadEventManager's types, so fetched types are what events and posts get checked against.
 */
package ru.zenrenix.taxophone.provider.roadevents.data;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.roadevents.model.NewRoadEvent;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEventDto;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEventType;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEventTypeDto;

public class RoadEventApi {

    /**
     * A null or empty token throws before any network call. Only a body whose code is 0 yields a
     * list, and that list may be empty.
     */
    public static List<RoadEventType> fetchRoadEventTypes(final String authToken,
                                                          final String programKey)
            throws IOException, IllegalArgumentException {
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("authorized users only");
        }
        final Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchRoadEventTypes(authToken, programKey);
        if (response != null && response.isSuccessful()) {
            final JsonObject responseBody = response.body();
            if (responseBody != null) {
                // The server status in "code" decides the outcome even after a successful HTTP
                // response.
                final int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    final JsonObject jsonData = responseBody.get("data").getAsJsonObject();
                    final JsonArray jsonTypes = jsonData.get("road_event_types").getAsJsonArray();
                    // Gson skips final, transient and static fields when filling the DTOs. The
                    // anonymous TypeToken subclass keeps the generic ArrayList element type, so
                    // elements become RoadEventTypeDto objects rather than maps.
                    final ArrayList<RoadEventTypeDto> roadEventTypes = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create()
                            .fromJson(jsonTypes, new TypeToken<ArrayList<RoadEventTypeDto>>() {
                            }.getType());
                    return toRoadEventTypes(roadEventTypes);
                } else {
                    throw new IOException("unsuccessful request");
                }
            } else {
                throw new IOException("request body = null");
            }
        } else {
            throw new IOException("unsuccessful request");
        }
    }

    /**
     * Null entries are dropped, and null or empty input gives a new empty list, so the caller
     * never receives null.
     */
    private static List<RoadEventType> toRoadEventTypes(ArrayList<RoadEventTypeDto> eventTypesDto) {
        final List<RoadEventType> types = new ArrayList<>();
        if (eventTypesDto != null && !eventTypesDto.isEmpty()) {
            for (final RoadEventTypeDto typeDto : eventTypesDto) {
                if (typeDto != null) {
                    types.add(new RoadEventType(typeDto));
                }
            }
        }
        return types;
    }

    /**
     * RoadEventUtils.toJson validates and serializes the event before the request, so a bad event
     * throws without any network call. The method returns true only for code 0 and throws in every
     * other case, so it never returns false.
     */
    public static boolean postRoadEvent(final NewRoadEvent roadEvent,
                                        final String authToken,
                                        final String programKey)
            throws JsonParseException, IllegalStateException, IOException {
        final JsonObject jsonEventBody = RoadEventUtils.toJson(roadEvent);

        final Response<JsonObject> response =
                TaxophoneApiClient.getInstance().createRoadEvent(authToken, programKey, jsonEventBody);
        if (response != null && response.isSuccessful()) {
            final JsonObject responseBody = response.body();
            if (responseBody != null) {
                final int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    return true;
                } else if (code == 127) {
                    throw new IllegalStateException("road events not used");
                } else if (code == 128) {
                    throw new IllegalStateException("road type not found");
                } else {
                    throw new IOException("unsuccessful request");
                }
            } else {
                throw new IOException("request body = null");
            }
        } else {
            throw new IOException("unsuccessful request");
        }
    }

    /**
     * Same flow as fetchRoadEventTypes, but it reads the "road_events" array and builds RoadEvent
     * objects.
     */
    public static List<RoadEvent> fetchRoadEvents(final String authToken,
                                                  final String programKey)
            throws IOException, IllegalArgumentException {
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("authorized users only");
        }
        final Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchRoadEvents(authToken, programKey);
        if (response != null && response.isSuccessful()) {
            final JsonObject responseBody = response.body();
            if (responseBody != null) {
                final int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    final JsonObject jsonData = responseBody.get("data").getAsJsonObject();
                    final JsonArray jsonEvents = jsonData.get("road_events").getAsJsonArray();
                    final ArrayList<RoadEventDto> roadEventsDto = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create()
                            .fromJson(jsonEvents, new TypeToken<ArrayList<RoadEventDto>>() {
                            }.getType());
                    return toRoadEvents(roadEventsDto);
                } else {
                    throw new IOException("unsuccessful request");
                }
            } else {
                throw new IOException("request body = null");
            }
        } else {
            throw new IOException("unsuccessful request");
        }
    }

    /**
     * Each RoadEvent resolves its type through RoadEventManager while it is built here. Null
     * entries are skipped.
     */
    private static List<RoadEvent> toRoadEvents(ArrayList<RoadEventDto> roadEventsDto) {
        final List<RoadEvent> roadEvents = new ArrayList<>();
        if (roadEventsDto != null && !roadEventsDto.isEmpty()) {
            for (final RoadEventDto event : roadEventsDto) {
                if (event != null) {
                    roadEvents.add(new RoadEvent(event));
                }
            }
        }
        return roadEvents;
    }
}
