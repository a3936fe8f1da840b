/*
 * Fetches crew data through the API client for the current session and turns it into Crew lists
 * and Crew fields. Polling streams built on RxJava interval call a blocking fetch on each tick.
 * Every stream passes its list through filterExcluded, so crews whose group id SelectionManager
 * reports as finished are dropped. Optimal-crew requests are built from the selected client, the
 * order or pending selection stops, the selected crew type's tariffs and the selection's time and
 * comment; track requests carry the program key, radius, order location and a cache key. After
 * each successful track fetch, notifyLastTrackTime stores the newest point time as that cache key,
 * so the next request sends it. Photo loaders write the returned photo string, a "No photo" marker
 * or null into the given Crew.
 */
package ru.zenrenix.taxophone.provider.crews;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.auth.core.AuthException;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.crewinfo.model.CrewOrderRequest;
import ru.zenrenix.taxophone.provider.crewinfo.model.CrewUpdate;
import ru.zenrenix.taxophone.provider.crewinfo.model.KeyPoint;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.util.GeoUtils;

/**
 * Holds only static methods and no fields. Every fetch makes its network call on the calling
 * thread, and interval ticks arrive on RxJava's computation scheduler by default, so the polling
 * fetches run there unless the subscriber moves them.
 */
public class CrewLoader {

    /**
     * Builds the request body {"order_id": orderId} used by fetchOrderCrews. It returns null only
     * when the logged exception is raised, and fetchOrderCrews treats that the same as having no
     * order.
     */
    private static JsonObject createOrderIdJson(long orderId) {
        try {
            JsonObject result = new JsonObject();
            result.addProperty("order_id", orderId);

            return result;
        } catch (JsonSyntaxException e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * Emits a filtered list of all crew tracks at once and then once per period. The period is
     * read from AvailableCrewCache.getLastUpdate() a single time, when the chain is built, so
     * later changes to it do not alter the timer. An IOException from a fetch ends the stream with
     * an error, as any exception thrown inside map does.
     */
    public static Flowable<List<Crew>> observeAllTracks() {
        return Flowable
                .interval(0, AvailableCrewCache.getInstance().getLastUpdate(), TimeUnit.MILLISECONDS)
                .map(o -> CrewLoader.fetchAllTracksOnTick())
                .map(CrewLoader::filterExcluded);
    }

    /**
     * Lets the map lambda call fetchAllTracks; the tick counter is ignored.
     */
    private static List<Crew> fetchAllTracksOnTick() throws Exception {
        return fetchAllTracks();
    }

    /**
     * Returns a new list and never null. A null input gives an empty list, null entries are
     * skipped, and a crew is dropped when its getCrewGroupId() is among the finished ids. For
     * example, finished [3] and crews with group ids 3 and 5 yield only the crew with 5. The
     * finished ids are read once per call.
     */
    private static List<Crew> filterExcluded(List<Crew> crews) {
        List<Integer> finished = SelectionManager.getInstance().getFinishedIds();

        List<Crew> result = new ArrayList<>();
        if (crews != null) {
            for (Crew crew : crews) {
                if (crew == null) continue;

                if (!finished.contains(crew.getCrewGroupId())) {
                    result.add(crew);
                }
            }
        }

        return result;
    }

    /**
     * Requests the car photo for crewInfo's car id and stores the result through setEtaText on the
     * same instance it returns. Code 0 with a non-empty car_photo stores that string, and code 107
     * stores the literal "No photo". An unsuccessful or null response, a null body, any other
     * code, an empty photo or a logged JSON error all leave it null.
     */
    public static Crew loadCarPhoto(Crew crewInfo, int quality, int size) {
        final String sessionId = AuthManager.getInstance().getAuthToken();
        final String carId = String.valueOf(crewInfo.getCarId());

        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchCarPhoto(sessionId, carId, quality, size);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject result = response.body();
                if (result == null) {
                    crewInfo.setEtaText(null);
                    return crewInfo;
                }

                // Only JsonParseException and IllegalStateException from the reads below are
                // caught and logged. In either case the method falls through to the null result at
                // the end.
                int code = result.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = result.get("data").getAsJsonObject();
                    String carPhoto = data.get("car_photo").getAsString();
                    if (!TextUtils.isEmpty(carPhoto)) {
                        crewInfo.setEtaText(carPhoto);
                        return crewInfo;
                    }
                } else if (code == 107) {
                    crewInfo.setEtaText("No photo");
                    return crewInfo;
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }
        crewInfo.setEtaText(null);
        return crewInfo;
    }

    /**
     * Follows the same flow as loadCarPhoto, but for the driver id. It reads data.driver_photo and
     * stores the result through setAddressText, and here the "No photo" marker comes from code 119
     * instead of 107.
     */
    public static Crew loadDriverPhoto(Crew crewInfo, int quality) {
        final String sessionId = AuthManager.getInstance().getAuthToken();
        final String driverId = String.valueOf(crewInfo.getDriverId());

        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchDriverPhoto(sessionId, driverId, quality);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject result = response.body();
                if (result == null) {
                    crewInfo.setAddressText(null);
                    return crewInfo;
                }

                int code = result.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = result.get("data").getAsJsonObject();
                    String driverPhoto = data.get("driver_photo").getAsString();
                    if (!TextUtils.isEmpty(driverPhoto)) {
                        crewInfo.setAddressText(driverPhoto);
                        return crewInfo;
                    }
                } else if (code == 119) {
                    // Код 119 сообщает об отсутствии фотографии.
                    crewInfo.setAddressText("No photo");
                    return crewInfo;
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }
        // Reached on a failed call, any code not handled above, an empty photo or a logged parse
        // error.
        crewInfo.setAddressText(null);
        return crewInfo;
    }

    /**
     * Keyed by the crew's item id, this variant sends both photo qualities in one call. It reads
     * only data.car_photo and, having no return value, reports through setEtaText on crew: the
     * photo string, "No photo" for code 107, or null otherwise.
     */
    public static void loadCrewPhoto(Crew crew, int crewPhotoQuality, int driverPhotoQuality) {
        final String sessionId = AuthManager.getInstance().getAuthToken();
        final String itemId = String.valueOf(crew.getItemId());

        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchCrewPhoto(sessionId, itemId, crewPhotoQuality, driverPhotoQuality);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject result = response.body();
                if (result == null) {
                    crew.setEtaText((String) null);
                    return;
                }

                int code = result.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = result.get("data").getAsJsonObject();
                    String content = data.get("car_photo").getAsString();
                    if (!TextUtils.isEmpty(content)) {
                        crew.setEtaText(content);
                        return;
                    }
                } else if (code == 107) {
                    crew.setEtaText("No photo");
                    return;
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        crew.setEtaText((String) null);
    }

    /**
     * Uses the same polling shape as observeAllTracks, with the period read once from
     * getLastUpdate(). Each tick runs fetchFreeTracks, which keeps only free crews unless debug
     * mode is on.
     */
    public static Flowable<List<Crew>> observeFreeTracks() {
        return Flowable
                .interval(0, AvailableCrewCache.getInstance().getLastUpdate(), TimeUnit.MILLISECONDS)
                .map(o -> CrewLoader.fetchFreeTracksOnTick())
                .map(CrewLoader::filterExcluded);
    }

    private static List<Crew> fetchFreeTracksOnTick() throws Exception {
        return fetchFreeTracks();
    }

    /**
     * defer builds a fresh interval for each subscriber, so every subscription gets its own first
     * fetch at time zero. A fetch error ends only that subscriber's stream.
     */
    public static Flowable<List<Crew>> observeCrews() {
        return Flowable
                .defer(CrewLoader::createCrewsTimer)
                .map(CrewLoader::filterExcluded);
    }

    /**
     * The period here is fixed at 30000 ms (30 s) and is not taken from AvailableCrewCache.
     */
    private static Publisher<List<Crew>> createCrewsTimer() throws Exception {
        final long timerInterval = 30000;
        return Flowable
                .interval(0, timerInterval, TimeUnit.MILLISECONDS)
                .map(o -> CrewLoader.fetchCrewsOnTick());
    }
    private static List<Crew> fetchCrewsOnTick() throws Exception {
        return fetchCrews();
    }

    /**
     * Uses the same per-subscriber 30-second polling as observeCrews, but each tick asks for crews
     * of the current order through fetchOrderCrews. With no order, the very first tick therefore
     * ends the stream with an IOException.
     */
    public static Flowable<List<Crew>> observeOrderCrews() {
        return Flowable
                .defer(CrewLoader::createOrderCrewsTimer)
                .map(CrewLoader::filterExcluded);
    }

    private static Publisher<List<Crew>> createOrderCrewsTimer() throws Exception {
        final long timerInterval = 30000;
        return Flowable
                .interval(0, timerInterval, TimeUnit.MILLISECONDS)
                .map(o -> CrewLoader.fetchOrderCrewsOnTick());
    }
    private static List<Crew> fetchOrderCrewsOnTick() throws Exception {
        return fetchOrderCrews();
    }

    /**
     * One-shot form of observeCrews: fetchCrews runs when the Single is subscribed, and any
     * exception it throws becomes the Single's error.
     */
    public static Single<List<Crew>> observeCrewsSingle() {
        return Single
                .fromCallable(CrewLoader::fetchCrews)
                .map(CrewLoader::filterExcluded);
    }

    /**
     * Posts the body from buildCrewsRequest and parses data.crews_info into Crew objects. Code 0
     * returns that list, and code 109 throws BlackListedAuthException. Any other outcome ends in
     * the IOException at the bottom, including an unsuccessful HTTP status, a null body, another
     * code or a logged JSON error.
     */
    private static List<Crew> fetchCrews() throws IOException {
        final String sessionId = AuthManager.getInstance().getAuthToken();

        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchOptimalCrews(sessionId, buildCrewsRequest());
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject result = response.body();
                if (result == null) throw new IOException();

                int code = result.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = result.get("data").getAsJsonObject();
                    JsonArray dataCrews = data.get("crews_info").getAsJsonArray();

                    // Fields marked final, transient or static are skipped during mapping, so only
                    // the plain instance fields of Crew are filled from the JSON.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                            .create();
                    // The anonymous TypeToken subclass keeps the generic ArrayList<Crew> type at
                    // runtime, so Gson knows which element class to build.
                    TypeToken<ArrayList<Crew>> typeToken = new TypeToken<ArrayList<Crew>>() {};
                    List<Crew> crewsUpdates = gson.fromJson(dataCrews, typeToken.getType());
                    return crewsUpdates;
                } else if (code == 109){
                    throw new AuthException.BlackListedAuthException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Fetches optimal crews for the current order and sends only {"order_id": id}. The call is
     * skipped when the auth token is null or no order with a positive id exists, which leaves
     * response null and leads to the IOException. Unlike fetchCrews, code 109 gets no special case
     * here, so every non-zero code ends in IOException.
     */
    private static List<Crew> fetchOrderCrews() throws IOException {
        final String sessionId = AuthManager.getInstance().getAuthToken();
        JsonObject orderId = null;
        {
            Order order = OrderManager.getInstance().getOrder();
            long id;
            if (order != null) {
                id = order.getId();
            } else {
                id = 0L;
            }
            // An id of 0, including the default used when there is no order, or a negative id
            // sends no request.
            if (id > 0L) {
                orderId = CrewLoader.createOrderIdJson(id);
            }
        }

        Response<JsonObject> response = null;
        if (sessionId != null && orderId != null) {
            response = TaxophoneApiClient.getInstance().fetchOptimalCrews(sessionId, orderId);
        }

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject result = response.body();
                if (result == null) throw new IOException();

                int code = result.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = result.get("data").getAsJsonObject();
                    JsonArray dataCrews = data.get("crews_info").getAsJsonArray();

                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                            .create();
                    TypeToken<ArrayList<Crew>> typeToken = new TypeToken<ArrayList<Crew>>() {};
                    List<Crew> crewsUpdates = gson.fromJson(dataCrews, typeToken.getType());
                    return crewsUpdates;
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Builds the request body for fetchCrews by filling a CrewOrderRequest and round-tripping it
     * through Gson into a JsonObject.
     */
    private static JsonObject buildCrewsRequest() {
        CrewOrderRequest orderCrews = new CrewOrderRequest();

        final ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();
        if (clientInfo != null) {
            orderCrews.clientId = clientInfo.getId();
        }

        // Stops come from the current order if one exists and otherwise from the pending
        // selection; see buildOrderCrews.
        orderCrews.addresses = CrewLoader.buildOrderCrews();
        // The source time is written as fourteen digits, year through second, with no separators.
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, and a new
        // SimpleDateFormat per call means no formatter instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        orderCrews.sourceTime = sdf.format(OrderManager.getInstance().getSelection().getCreatedDate());
        orderCrews.sourceTimeIsNow = OrderManager.getInstance().getSelection().isNewFlag();
        orderCrews.comment = OrderManager.getInstance().getSelection().getComment();

        // When a crew type is selected, requirements become the ids of the tariffs CrewRepository
        // returns for it, and crewGroup becomes its type id. With nothing selected, both keep
        // CrewOrderRequest's defaults.
        CrewType currentGroup = SelectionManager.getInstance().getSelected();
        if (currentGroup != null) {
            List<Tariff> selectedTariffs = CrewRepository.getInstance().getCrewList(currentGroup);
            orderCrews.requirements = new ArrayList<>();
            for (Tariff tariff : selectedTariffs) orderCrews.requirements.add(tariff.getId());
            orderCrews.crewGroup = currentGroup.getCrewTypeId();
        }

        // Serialising with the same exclusion rules as the parsers and then parsing the string
        // back produces the JsonObject the API client takes.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC)
                .create();

        String json = gson.toJson(orderCrews);

        return new JsonParser().parse(json).getAsJsonObject();
    }

    /**
     * Returns the address list for the request, and the list is never empty. With an order, null
     * or empty stops give a single blank OrderAddress; otherwise each non-null stop is copied, so
     * stops [A, null, B] give [A, B]. Without an order, the selection's stops are handled the same
     * way, and each AddressBeforeCreating is converted into an OrderAddress.
     */
    private static List<OrderAddress> buildOrderCrews() {
        List<OrderAddress> list = new ArrayList<>();

        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            List<OrderAddress> stops = order.getStops();

            // In the null case, stops is replaced by an empty list, so the loop below adds nothing
            // after the blank entry.
            if (stops == null) {
                stops = new ArrayList<>(1);
                OrderAddress emptyAddress = new OrderAddress();

                list.add(emptyAddress);
            } else if (stops.isEmpty()) {
                OrderAddress emptyAddress = new OrderAddress();

                list.add(emptyAddress);
            }

            for (OrderAddress address : stops) {
                if (address == null) continue;

                list.add(address);
            }
        } else {
            // In this branch the blank entry is put into stops itself and converted by the loop,
            // instead of being added to list directly.
            List<AddressBeforeCreating> stops = OrderManager.getInstance().getSelection().getStops();
            if (stops == null) {
                stops = new ArrayList<>(1);
                AddressBeforeCreating emptyAddress = new AddressBeforeCreating();

                stops.add(emptyAddress);
            } else if (stops.isEmpty()) {
                AddressBeforeCreating emptyAddress = new AddressBeforeCreating();

                stops.add(emptyAddress);
            }

            for (AddressBeforeCreating address : stops) {
                if (address == null) continue;

                list.add(new OrderAddress(address));
            }
        }

        return list;
    }

    /**
     * Polls crew tracks around the order location. Radius is sent as null when the cache holds
     * zero or less, and longitude and latitude are sent as null when there is no order location.
     * Code 0 returns the crews built from data.crews_tracks; every other outcome ends in
     * IOException.
     */
    private static List<Crew> fetchAllTracks() throws IOException {
        final String sessionId = AuthManager.getInstance().getAuthToken();
        final String programCode = VirtualServicesManager.getInstance().getSelectedProgramKey();
        final Double areaRadius = AvailableCrewCache.getInstance().getRadiusMeters() > 0 ? AvailableCrewCache.getInstance().getRadiusMeters() : null;
        final String cacheKey = AvailableCrewCache.getInstance().getCacheKey();
        final Location baseLocation = GeoUtils.getOrderLocation(false);
        final Double lon = baseLocation != null ? baseLocation.getLongitude() : null;
        final Double lat = baseLocation != null ? baseLocation.getLatitude() : null;

        // The wall-clock time of the blocking call is stored in AvailableCrewCache as the
        // connection timeout, whether or not the response succeeds. For example, a start of 1000
        // and an end of 1350 give 350 ms.
        long startTime = System.currentTimeMillis();

        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchCrewsTracks(programCode, sessionId, cacheKey, areaRadius, lon, lat);

        long endTime = System.currentTimeMillis();
        long executeTime = endTime - startTime;
        AvailableCrewCache.getInstance().setConnectionTimeout(executeTime);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject result = response.body();
                if (result == null) throw new IOException("response или response.body null");

                int code = result.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = result.get("data").getAsJsonObject();
                    JsonArray dataCrews = data.get("crews_tracks").getAsJsonArray();

                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                            .create();
                    TypeToken<ArrayList<CrewUpdate>> typeToken = new TypeToken<ArrayList<CrewUpdate>>() {};
                    List<CrewUpdate> crewsUpdates = gson.fromJson(dataCrews, typeToken.getType());

                    List<Crew> crews = new ArrayList<>();

                    // Each update becomes a Crew. Duplicates under Crew.equals are dropped and the
                    // first one is kept, using a linear contains check for each item.
                    for (CrewUpdate update : crewsUpdates) {

                        Crew tempCrew = new Crew(update);

                        if (!crews.contains(tempCrew)) {
                            crews.add(tempCrew);
                        }
                    }

                    // The read-only view goes to notifyLastTrackTime, while the mutable list
                    // itself is returned to the caller.
                    List<Crew> thisCycleList = Collections.unmodifiableList(crews);

                    notifyLastTrackTime(thisCycleList);

                    return crews;
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException("response или response.body null");
    }

    /**
     * Sends the same track request as fetchAllTracks, but without timing the call.
     */
    private static List<Crew> fetchFreeTracks() throws IOException {
        final String sessionId = AuthManager.getInstance().getAuthToken();
        final String programCode = VirtualServicesManager.getInstance().getSelectedProgramKey();
        final Double areaRadius = AvailableCrewCache.getInstance().getRadiusMeters() > 0 ? AvailableCrewCache.getInstance().getRadiusMeters() : null;
        final String cacheKey = AvailableCrewCache.getInstance().getCacheKey();
        final Location baseLocation = GeoUtils.getOrderLocation(false);
        final Double lon = baseLocation != null ? baseLocation.getLongitude() : null;
        final Double lat = baseLocation != null ? baseLocation.getLatitude() : null;

        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchCrewsTracks(programCode, sessionId, cacheKey, areaRadius, lon, lat);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject result = response.body();
                if (result == null) throw new IOException("response или response.body null");

                int code = result.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = result.get("data").getAsJsonObject();
                    JsonArray dataCrews = data.get("crews_tracks").getAsJsonArray();

                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                            .create();
                    TypeToken<ArrayList<CrewUpdate>> typeToken = new TypeToken<ArrayList<CrewUpdate>>() {};
                    List<CrewUpdate> crewsUpdates = gson.fromJson(dataCrews, typeToken.getType());

                    List<Crew> crews = new ArrayList<>();

                    // Outside debug mode, only crews whose order state equals "free" are kept. In
                    // debug mode every distinct crew passes, and duplicates are dropped either
                    // way.
                    boolean isDebugMode = AvailableCrewCache.getInstance().isDebugMode();

                    for (CrewUpdate update : crewsUpdates) {

                        Crew tempCrew = new Crew(update);

                        if (!crews.contains(tempCrew) && (isDebugMode || tempCrew.getOrderState().equals("free"))) {
                            crews.add(tempCrew);
                        }
                    }

                    List<Crew> thisCycleList = Collections.unmodifiableList(crews);

                    notifyLastTrackTime(thisCycleList);

                    return crews;
                }
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        throw new IOException("response или response.body null");
    }

    /**
     * Scans the crews' coordinate histories for the latest last-point time and stores it through
     * DateUtils.formatCompact as the cache key that the next track request sends. A null crew or a
     * null last point stops the scan, and a history that is not a LinkedList is skipped. For
     * example, last points at times t1 < t3 < t2, in list order, give t2.
     */
    private static void notifyLastTrackTime(List<Crew> list) {
        if (list == null) return;

        Date maxDate = null;

        for (Crew crew : list) {

            if (crew == null) break;

            Queue<KeyPoint> history = crew.getCoordinateHistory();

            try {
                KeyPoint lastKeyPoint = ((LinkedList<KeyPoint>) history).getLast();
                if (lastKeyPoint != null) {
                    Date date = lastKeyPoint.getTime();
                    // With compareTo >= 0, the current maximum is kept when a time is equal or
                    // older, so only a strictly newer time replaces it.
                    if (maxDate != null && maxDate.compareTo(date) >= 0) continue;
                    maxDate = date;
                } else break;
            } catch (ClassCastException cce) {
                continue;
            }
        }

        // If no usable point was found, the previous cache key stays in place.
        if (maxDate != null) {
            AvailableCrewCache.getInstance().setCacheKey(DateUtils.formatCompact(maxDate));
        }
    }
}
