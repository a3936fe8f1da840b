// The taxi company's API (TAS, /taxi_caller_api/{version}/<method>) of the stand-in server: group, companies,
// options, tariffs, clients with SMS-code log-in, addresses, crews, orders moving through their states over time,
// order bundles of special transport, road events and news, all kept in memory.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import standin.StandInServer.Call;
import standin.StandInServer.Reply;

import static standin.StandInServer.arr;
import static standin.StandInServer.bool;
import static standin.StandInServer.num;
import static standin.StandInServer.objects;
import static standin.StandInServer.str;

class TaxiApi {

    static final int OK = 0;
    static final int BAD_PARAMS = 100;
    static final int WRONG_CODE = 101;
    static final int CODE_EXPIRED = 102;
    static final int TOO_MANY_ATTEMPTS = 103;
    static final int BLACKLISTED = 109;
    static final int NO_CAR_PHOTO = 107;
    static final int TOO_MANY_ORDERS = 112;
    static final int NO_ROUTE = 116;
    static final int UNAUTHORIZED = 117;
    static final int UNKNOWN_TOKEN = 118;
    static final int NO_DRIVER_PHOTO = 119;
    static final int ROAD_EVENTS_OFF = 127;
    static final int APP_BLOCKED = 121;
    static final int ROAD_EVENT_TYPE_UNKNOWN = 128;

    static final String[] STATES = {"new", "crew_assigned", "crew_at_place", "client_inside", "finished"};
    private static final long CODE_LIFETIME = 5 * 60 * 1000;
    private static final int MAX_CODE_ATTEMPTS = 3;

    private final StandInServer server;
    private final JsonObject data;
    private final Fleet fleet;
    private final SecureRandom random = new SecureRandom();
    private volatile long stepMillis = Long.getLong("standin.orderStepMillis", 30000L);

    static class Client {
        int id;
        String phone;
        String name = "";
        String email = "";
        boolean emailInforming;
        String language = "";
        String referralCode;
        String inviteCode = "";
        double bonus;
        double balance;
        final Set<String> appIds = new HashSet<>();
        final Map<Integer, String> favourites = new HashMap<>();
    }

    static class PendingCode {
        String code;
        String name;
        long expires;
        int attempts;
    }

    static class Order {
        long id;
        Client client;
        String vtmKey;
        long created;
        long start;
        String sourceTime;
        boolean prior;
        JsonArray addresses;
        int crewGroup;
        List<Long> requirements = new ArrayList<>();
        String comment = "";
        int crewId;
        double price;
        long routeLength;
        long routeTime;
        boolean aborted;
        JsonObject feedback;
        boolean clientComing;
        JsonObject paymentDetails;
        boolean hidden;
        long bundleId;
        JsonObject request;
    }

    static class Bundle {
        long id;
        Client client;
        String vtmKey;
        int typeId;
        long start;
        int duration;
        JsonArray addresses;
        List<Integer> groups = new ArrayList<>();
        String comment = "";
        boolean cancelled;
    }

    private final Map<String, Client> clientsByPhone = new HashMap<>();
    private final Map<String, Client> clientsByToken = new HashMap<>();
    private final Map<String, PendingCode> codes = new HashMap<>();
    private final Map<String, String> languageByApp = new HashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<Long, Bundle> bundles = new LinkedHashMap<>();
    private final List<JsonObject> roadEvents = new ArrayList<>();
    private long nextId = 1000;

    TaxiApi(StandInServer server) {
        this.server = server;
        this.data = server.data;
        this.fleet = new Fleet(data);
    }

    synchronized void reset() {
        clientsByPhone.clear();
        clientsByToken.clear();
        codes.clear();
        languageByApp.clear();
        orders.clear();
        bundles.clear();
        roadEvents.clear();
    }

    void setOrderStepMillis(long millis) {
        stepMillis = Math.max(1, millis);
    }

    synchronized String lastAuthCode(String phone) {
        PendingCode pending = codes.get(digits(phone));
        return pending == null ? null : pending.code;
    }

    synchronized String orderRequest(long id) {
        Order order = orders.get(id);
        return order == null ? null : order.request.toString();
    }

    static final Set<String> METHODS = new HashSet<>(Arrays.asList("get_group", "get_options", "get_taxi_info",
            "get_crew_groups", "get_requirements", "get_server_time", "start_auth", "finish_auth", "fast_auth", "check_auth",
            "options", "get_addresses_like", "get_addresses_in_radius", "get_news", "get_news_version", "get_crews_tracks",
            "get_client_info", "get_order_cancel_reasons", "check_code", "get_car_photo", "get_driver_photo",
            "get_optimal_crews", "calc_order_cost", "create_order", "get_order_state", "get_my_orders", "get_orders_history",
            "update_order", "set_crew", "cancel_order", "client_is_coming", "connect_client_and_driver", "feed_back",
            "set_order_payment_details", "delete_order_from_history", "get_fact_order_route", "get_road_event_types",
            "get_road_events", "create_road_event", "get_order_bundle_types", "find_vehicles_for_order_bundle",
            "create_order_bundle", "get_order_bundles", "get_order_bundles_history", "get_orders_by_bundle",
            "cancel_order_bundle"));

    synchronized Reply handle(String method, Call call) {
        if (!METHODS.contains(method)) return null;
        JsonObject company = company(call.header("X-TM-Key"));
        switch (method) {
            case "get_group": return getGroup(call);
            case "get_options": return company == null ? reply(BAD_PARAMS) : timestamped(company.getAsJsonObject("options"));
            case "get_taxi_info": return company == null ? reply(BAD_PARAMS) : timestamped(company.getAsJsonObject("taxi_info"));
            case "get_crew_groups": return company == null ? reply(BAD_PARAMS) : timestamped(wrap("crew_groups", company.get("crew_groups")));
            case "get_requirements": return company == null ? reply(BAD_PARAMS) : timestamped(wrap("crew_props", company.get("requirements")));
            case "get_server_time": return reply(OK, wrap("server_time", format("yyyyMMddHHmmss", System.currentTimeMillis(), company)));
            case "start_auth": return startAuth(call);
            case "finish_auth": return finishAuth(call);
            case "fast_auth": return fastAuth(call, company);
            case "check_auth": return checkAuth(call);
            case "options": return setOptions(call);
            case "get_addresses_like": return addressesLike(call);
            case "get_addresses_in_radius": return addressesInRadius(call);
            case "get_news": return reply(OK, wrap("news", data.get("news")));
            case "get_news_version": return reply(OK, wrap("version", newsVersion()));
            case "get_crews_tracks": return company == null ? reply(BAD_PARAMS) : crewsTracks(call, company);
            default:
                break;
        }
        Client client = clientsByToken.get(call.header("X-Auth"));
        if (client == null) {
            return reply(UNAUTHORIZED);
        }
        switch (method) {
            case "get_client_info": return reply(OK, wrap("clients", one(clientJson(client))));
            case "get_order_cancel_reasons": return reply(OK, wrap("order_cancel_reasons", data.get("cancel_reasons")));
            case "check_code": return checkCode(call, client);
            case "get_car_photo": return photo(call, company, "car_photo", call.query.containsKey("crew_id") ? "crew_id" : "car_id", NO_CAR_PHOTO);
            case "get_driver_photo": return photo(call, company, "driver_photo", "driver_id", NO_DRIVER_PHOTO);
            default:
                break;
        }
        if (company == null) {
            return reply(BAD_PARAMS);
        }
        switch (method) {
            case "get_optimal_crews": return optimalCrews(call.json(), client, company);
            case "calc_order_cost": return calcCost(call.json(), client, company);
            case "create_order": return createOrder(call.json(), client, company);
            case "get_order_state": return orderState(call, client);
            case "get_my_orders": return myOrders(call, client);
            case "get_orders_history": return history(call, client);
            case "update_order": return updateOrder(call.json(), client, company);
            case "set_crew": return setCrew(call.json(), client, company);
            case "cancel_order": return cancelOrder(call.json(), client);
            case "client_is_coming": return clientIsComing(call.json(), client);
            case "connect_client_and_driver": return connect(call.json(), client, company);
            case "feed_back": return feedback(call.json(), client);
            case "set_order_payment_details": return paymentDetails(call.json(), client);
            case "delete_order_from_history": return deleteFromHistory(call.json(), client);
            case "get_fact_order_route": return factRoute(call, client);
            case "get_road_event_types": return roadEventsOn(company) ? reply(OK, wrap("road_event_types", data.get("road_event_types"))) : reply(ROAD_EVENTS_OFF);
            case "get_road_events": return roadEvents(company);
            case "create_road_event": return createRoadEvent(call.json(), client, company);
            case "get_order_bundle_types": return reply(OK, wrap("order_bundle_types", data.get("order_bundle_types")));
            case "find_vehicles_for_order_bundle": return findVehicles(call.json(), company);
            case "create_order_bundle": return createBundle(call.json(), client, company);
            case "get_order_bundles": return bundles(client, company, false, Integer.MAX_VALUE);
            case "get_order_bundles_history": return bundles(client, company, true, (int) call.doubleParam("order_bundles_count", 20));
            case "get_orders_by_bundle": return ordersByBundle(call, client, company);
            case "cancel_order_bundle": return cancelBundle(call.json(), client);
            default:
                return null;
        }
    }

    // ---- replies ----

    private static Reply reply(int code) {
        return reply(code, new JsonObject());
    }

    private static Reply reply(int code, JsonObject data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("descr", code == OK ? "OK" : "error " + code);
        body.add("data", data);
        return new Reply(200, body);
    }

    private Reply timestamped(JsonObject payload) {
        Reply reply = reply(OK, payload.deepCopy());
        ((JsonObject) reply.body).addProperty("timestamp", server.dataTimestamp);
        return reply;
    }

    private static JsonObject wrap(String name, Object value) {
        JsonObject object = new JsonObject();
        if (value instanceof JsonElement) object.add(name, ((JsonElement) value).deepCopy());
        else if (value instanceof Number) object.addProperty(name, (Number) value);
        else object.addProperty(name, String.valueOf(value));
        return object;
    }

    private static JsonArray one(JsonObject object) {
        JsonArray array = new JsonArray();
        array.add(object);
        return array;
    }

    // ---- group, companies ----

    private JsonObject company(String key) {
        for (JsonObject company : objects(data.getAsJsonArray("companies"))) {
            if (str(company, "tm_key").equals(key)) return company;
        }
        return null;
    }

    private Reply getGroup(Call call) {
        JsonObject group = data.getAsJsonObject("group");
        if (!str(group, "key").equals(call.header("X-Group-Key"))) {
            return reply(BAD_PARAMS);
        }
        JsonArray keys = new JsonArray();
        for (JsonObject company : objects(data.getAsJsonArray("companies"))) {
            JsonObject entry = new JsonObject();
            for (String field : new String[]{"tm_key", "title", "company_name", "icons_path"}) {
                entry.addProperty(field, str(company, field));
            }
            for (String field : new String[]{"options", "crew_groups", "requirements", "taxi_info"}) {
                entry.addProperty(field + "_timestamp", server.dataTimestamp);
            }
            JsonArray geo = new JsonArray();
            for (JsonElement id : company.getAsJsonArray("geo_objects")) {
                for (JsonObject city : objects(data.getAsJsonArray("cities"))) {
                    if (city.get("id").getAsInt() == id.getAsInt()) geo.add(city.deepCopy());
                }
            }
            entry.add("geo_objects", geo);
            keys.add(entry);
        }
        JsonObject out = new JsonObject();
        out.addProperty("title", str(group, "title"));
        out.add("tm_keys", keys);
        out.add("options", group.get("options").deepCopy());
        return reply(OK, wrap("group", out));
    }

    private List<Integer> groupIds(JsonObject company, boolean special) {
        List<Integer> ids = new ArrayList<>();
        for (JsonObject group : objects(company.getAsJsonArray("crew_groups"))) {
            if (bool(group, "special_transport") == special) ids.add(group.get("id").getAsInt());
        }
        return ids;
    }

    private JsonObject crewGroup(JsonObject company, int id) {
        for (JsonObject group : objects(company.getAsJsonArray("crew_groups"))) {
            if (group.get("id").getAsInt() == id) return group;
        }
        return null;
    }

    private static boolean option(JsonObject company, String name) {
        return bool(company.getAsJsonObject("options"), name);
    }

    private String format(String pattern, long time, JsonObject company) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone(company)));
        return format.format(new Date(time));
    }

    /** yyyy-MM-ddTHH:mm:ss+hh:mm in the company's zone (the app's parser wants the numeric offset, never "Z"). */
    private String iso(long time, JsonObject company) {
        return format("yyyy-MM-dd'T'HH:mm:ss", time, company) + zone(company).substring(3);
    }

    /** Milliseconds of an ISO 8601 or yyyyMMddHHmmss time (the latter in the company's zone); -1 when unreadable. */
    private long parseTime(String text, JsonObject company) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyyMMddHHmmss"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone(zone(company)));
            try {
                return format.parse(text).getTime();
            } catch (ParseException | RuntimeException ignored) {
            }
        }
        return -1;
    }

    private String zone(JsonObject company) {
        double hours = company != null && company.getAsJsonObject("options").has("server_time_zone")
                ? num(company.getAsJsonObject("options"), "server_time_zone") : 3;
        return String.format(Locale.US, "GMT%+03d:%02d", (int) hours, (int) Math.abs(Math.round((hours - (int) hours) * 60)));
    }

    private int newsVersion() {
        int version = 0;
        for (JsonObject item : objects(data.getAsJsonArray("news"))) version = Math.max(version, item.get("id").getAsInt());
        return version;
    }

    // ---- clients, log-in ----

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private Client client(String phone) {
        Client client = clientsByPhone.get(phone);
        if (client == null) {
            client = new Client();
            client.id = (int) ++nextId;
            client.phone = phone;
            client.referralCode = "R" + client.id;
            clientsByPhone.put(phone, client);
        }
        return client;
    }

    private String newToken(Client client) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        clientsByToken.put(token.toString(), client);
        return token.toString();
    }

    /** 109 for blacklisted phones, 121 for phones whose use of the app is blocked (data.json lists), else 0. */
    private int barred(String phone) {
        for (String list : new String[]{"blacklisted_phones", "blocked_phones"}) {
            for (JsonElement barred : arr(data, list)) {
                if (digits(barred.getAsString()).equals(phone)) return list.startsWith("black") ? BLACKLISTED : APP_BLOCKED;
            }
        }
        return OK;
    }

    private Reply startAuth(Call call) {
        String phone = digits(call.param("phone"));
        if (phone.length() < 10) return reply(BAD_PARAMS);
        if (barred(phone) != OK) return reply(barred(phone));
        PendingCode pending = new PendingCode();
        pending.code = String.format("%03d", random.nextInt(1000));
        pending.name = call.param("name");
        pending.expires = System.currentTimeMillis() + CODE_LIFETIME;
        codes.put(phone, pending);
        StandInServer.log("SMS code for +" + phone + ": " + pending.code);
        return reply(OK);
    }

    private Reply finishAuth(Call call) {
        String phone = digits(call.param("phone"));
        PendingCode pending = codes.get(phone);
        if (pending == null || pending.expires < System.currentTimeMillis()) {
            codes.remove(phone);
            return reply(CODE_EXPIRED);
        }
        if (!pending.code.equals(call.param("code"))) {
            if (++pending.attempts >= MAX_CODE_ATTEMPTS) {
                codes.remove(phone);
                return reply(TOO_MANY_ATTEMPTS);
            }
            return reply(WRONG_CODE);
        }
        codes.remove(phone);
        Client client = client(phone);
        if (!pending.name.isEmpty()) client.name = pending.name;
        return loggedIn(client, call);
    }

    private Reply fastAuth(Call call, JsonObject company) {
        String phone = digits(call.param("phone"));
        if (phone.length() < 10) return reply(BAD_PARAMS);
        if (barred(phone) != OK) return reply(barred(phone));
        String appId = call.header("X-Application-Id");
        Client known = clientsByPhone.get(phone);
        boolean verifyDisabled = company != null && option(company, "fast_auth_verify_disabled");
        if (!verifyDisabled && (known == null || appId.isEmpty() || !known.appIds.contains(appId))) {
            return reply(UNAUTHORIZED);
        }
        Client client = client(phone);
        if (!call.param("name").isEmpty()) client.name = call.param("name");
        return loggedIn(client, call);
    }

    private Reply loggedIn(Client client, Call call) {
        if (!call.param("email").isEmpty()) client.email = call.param("email");
        if (call.query.containsKey("use_email_informing")) client.emailInforming = Boolean.parseBoolean(call.param("use_email_informing"));
        if (!call.header("X-Application-Id").isEmpty()) client.appIds.add(call.header("X-Application-Id"));
        return reply(OK, wrap("auth_token", newToken(client)));
    }

    private Reply checkAuth(Call call) {
        Client client = clientsByToken.get(call.header("X-Auth"));
        String phone = digits(call.param("phone"));
        if (client == null || (!phone.isEmpty() && !phone.equals(client.phone))) return reply(UNKNOWN_TOKEN);
        return reply(OK);
    }

    private Reply setOptions(Call call) {
        JsonElement options = call.json().get("options");
        if (options == null || !options.isJsonObject() || str(options.getAsJsonObject(), "language").isEmpty()) {
            return reply(BAD_PARAMS);
        }
        String language = str(options.getAsJsonObject(), "language");
        languageByApp.put(call.header("X-Application-Id"), language);
        Client client = clientsByToken.get(call.header("X-Auth"));
        if (client != null) client.language = language;
        return reply(OK);
    }

    private JsonObject clientJson(Client client) {
        JsonObject json = new JsonObject();
        json.addProperty("id", client.id);
        json.addProperty("name", client.name);
        json.addProperty("client_type", "individual");
        json.addProperty("taxophone_can_view_balance", true);
        json.addProperty("can_use_referral_codes", true);
        json.addProperty("can_use_promo_codes", true);
        json.addProperty("can_use_special_transport", true);
        json.addProperty("email", client.email);
        json.addProperty("use_email_informing", client.emailInforming);
        json.addProperty("use_crew_groups_filter", false);
        json.add("crew_groups_filter", new JsonArray());
        json.addProperty("use_cashless", client.balance > 0);
        json.addProperty("balance", client.balance);
        json.addProperty("can_use_bonus", true);
        json.addProperty("bonus_balance", client.bonus);
        json.addProperty("referral_code", client.referralCode);
        json.addProperty("invite_referral_code", client.inviteCode);
        json.addProperty("invite_referral_code_used", !client.inviteCode.isEmpty());
        return json;
    }

    private Reply checkCode(Call call, Client client) {
        String code = call.param("code");
        for (JsonObject promo : objects(data.getAsJsonArray("promo_codes"))) {
            if (str(promo, "code").equalsIgnoreCase(code)) return reply(OK, wrap("kind", "promo"));
        }
        for (Client other : clientsByPhone.values()) {
            if (other != client && other.referralCode.equalsIgnoreCase(code) && client.inviteCode.isEmpty()) {
                return reply(OK, wrap("kind", "referral"));
            }
        }
        return reply(OK, wrap("kind", "unknown"));
    }

    // ---- addresses ----

    private static JsonObject addressJson(JsonObject address) {
        JsonObject json = new JsonObject();
        for (String field : new String[]{"city", "street", "house", "point", "kind"}) json.addProperty(field, str(address, field));
        json.addProperty("lat", num(address, "lat"));
        json.addProperty("lon", num(address, "lon"));
        return json;
    }

    private Reply addressesLike(Call call) {
        Set<String> kinds = new HashSet<>();
        if (!"false".equals(call.param("get_streets"))) kinds.add("street");
        if (!"false".equals(call.param("get_points"))) kinds.add("point");
        if (!"false".equals(call.param("get_houses"))) kinds.add("house");
        String text = call.param("city") + " " + call.param("street") + " " + call.param("house");
        int max = (int) call.doubleParam("max_addresses_count", 10);
        JsonArray found = new JsonArray();
        for (JsonObject address : geoSearch(text, kinds, max <= 0 ? 10 : max)) found.add(addressJson(address));
        return reply(OK, wrap("addresses", found));
    }

    /** Addresses whose words start with every word of the text, streets/points before houses. */
    List<JsonObject> geoSearch(String text, Set<String> kinds, int max) {
        List<String> words = words(text);
        List<JsonObject> found = new ArrayList<>();
        if (words.isEmpty()) return found;
        for (JsonObject address : objects(data.getAsJsonArray("addresses"))) {
            if (!kinds.contains(str(address, "kind"))) continue;
            List<String> own = words(str(address, "city") + " " + str(address, "street") + " " + str(address, "house") + " " + str(address, "point"));
            boolean all = true;
            for (String word : words) {
                boolean hit = false;
                for (String candidate : own) hit |= candidate.startsWith(word);
                all &= hit;
            }
            if (all) found.add(address);
        }
        if (found.size() > max) return new ArrayList<>(found.subList(0, max));
        return found;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) words.add(word);
        }
        return words;
    }

    /** Addresses within radius metres of the point, nearest first. */
    List<JsonObject> nearest(double lat, double lon, double radius, int max) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject address : objects(data.getAsJsonArray("addresses"))) {
            if (StandInServer.distance(lat, lon, num(address, "lat"), num(address, "lon")) <= radius) found.add(address);
        }
        found.sort((a, b) -> Double.compare(StandInServer.distance(lat, lon, num(a, "lat"), num(a, "lon")),
                StandInServer.distance(lat, lon, num(b, "lat"), num(b, "lon"))));
        return found.size() > max ? new ArrayList<>(found.subList(0, max)) : found;
    }

    private Reply addressesInRadius(Call call) {
        JsonObject body = call.json();
        if (!body.has("lat") || !body.has("lon")) return reply(BAD_PARAMS);
        double radius = body.has("radius") ? num(body, "radius") : 100;
        JsonArray found = new JsonArray();
        for (JsonObject address : nearest(num(body, "lat"), num(body, "lon"), radius, 10)) found.add(addressJson(address));
        return reply(OK, wrap("addresses", found));
    }

    // ---- crews ----

    private Set<Integer> crewsOnOrders(long now) {
        Set<Integer> busy = new HashSet<>();
        for (Order order : orders.values()) {
            int state = stateIndex(order, now);
            if (order.crewId > 0 && !order.aborted && state >= 1 && state < 4) busy.add(order.crewId);
        }
        return busy;
    }

    private JsonObject crewJson(Fleet.Crew crew, double[] at, Client client, double fromLat, double fromLon) {
        JsonObject json = new JsonObject();
        json.addProperty("crew_id", crew.id);
        json.addProperty("car_id", crew.id);
        json.addProperty("driver_id", crew.id);
        json.addProperty("platform_crew_id", String.valueOf(crew.id));
        json.addProperty("crew_group_id", crew.groupId);
        json.addProperty("car_mark", crew.mark);
        json.addProperty("car_model", crew.model);
        json.addProperty("car_color", crew.color);
        json.addProperty("car_number", crew.number);
        json.addProperty("driver_name", crew.driverName);
        json.addProperty("driver_phone", crew.driverPhone);
        json.addProperty("rating", crew.rating);
        json.addProperty("lat", at[0]);
        json.addProperty("lon", at[1]);
        json.addProperty("direction", (int) at[2]);
        String kind = client == null ? null : client.favourites.get(crew.id);
        json.addProperty("favourite_kind", kind == null ? "usual" : kind);
        if (fromLat != 0 || fromLon != 0) {
            double distance = StandInServer.distance(fromLat, fromLon, at[0], at[1]);
            json.addProperty("distance", Math.round(distance));
            json.addProperty("source_time_min", Math.max(1, Math.round(distance / 500)));
        }
        return json;
    }

    private JsonArray coords(Fleet.Crew crew, Order order, long now, long since) {
        JsonArray coords = new JsonArray();
        for (int back = 2; back >= 0; back--) {
            long time = now - back * 5000L;
            if (time <= since && back > 0) continue;
            double[] at = order == null ? fleet.position(crew, time) : crewPosition(order, crew, time);
            JsonObject point = new JsonObject();
            point.addProperty("lat", at[0]);
            point.addProperty("lon", at[1]);
            point.addProperty("direction", (int) at[2]);
            point.addProperty("time", format("yyyyMMddHHmmss", time, null));
            coords.add(point);
        }
        return coords;
    }

    private Reply crewsTracks(Call call, JsonObject company) {
        long now = System.currentTimeMillis();
        JsonObject city = firstCity(company);
        double lat = call.doubleParam("lat", num(city, "latitude"));
        double lon = call.doubleParam("lon", num(city, "longitude"));
        double radius = Math.min(10000, call.doubleParam("radius", num(company.getAsJsonObject("options"), "crew_display_radius")));
        long since = parseTime(call.param("time"), null);
        Set<Integer> busy = crewsOnOrders(now);
        JsonArray tracks = new JsonArray();
        for (Fleet.Crew crew : fleet.near(lat, lon, radius <= 0 ? 3000 : radius, groupIds(company, false), null, now)) {
            JsonObject track = new JsonObject();
            track.addProperty("crew_id", crew.id);
            track.addProperty("crew_group_id", crew.groupId);
            track.addProperty("driver_id", crew.id);
            track.addProperty("state", busy.contains(crew.id) || fleet.busyElsewhere(crew, now) ? "on_order" : "free");
            track.add("coords", coords(crew, orderOfCrew(crew.id, now), now, since));
            tracks.add(track);
        }
        return reply(OK, wrap("crews_tracks", tracks));
    }

    private Order orderOfCrew(int crewId, long now) {
        for (Order order : orders.values()) {
            int state = stateIndex(order, now);
            if (order.crewId == crewId && !order.aborted && state >= 1 && state < 4) return order;
        }
        return null;
    }

    private JsonObject firstCity(JsonObject company) {
        int id = company.getAsJsonArray("geo_objects").get(0).getAsInt();
        for (JsonObject city : objects(data.getAsJsonArray("cities"))) {
            if (city.get("id").getAsInt() == id) return city;
        }
        return new JsonObject();
    }

    private Reply optimalCrews(JsonObject body, Client client, JsonObject company) {
        if (barred(client.phone) != OK) return reply(barred(client.phone));
        long now = System.currentTimeMillis();
        double[] source;
        int group;
        if (body.has("order_id")) {
            Order order = order(body, client);
            if (order == null) return reply(BAD_PARAMS);
            source = firstPoint(order.addresses);
            group = order.crewGroup;
        } else {
            source = firstPoint(arr(body, "addresses"));
            group = (int) num(body, "crew_group");
        }
        if (source == null) return reply(BAD_PARAMS);
        List<Integer> wanted = new ArrayList<>();
        if (group > 0) wanted.add(group);
        Set<Integer> busy = crewsOnOrders(now);
        JsonArray crews = new JsonArray();
        for (Fleet.Crew crew : fleet.near(source[0], source[1], 5000, groupIds(company, false), wanted, now)) {
            if (busy.contains(crew.id) || fleet.busyElsewhere(crew, now)) continue;
            crews.add(crewJson(crew, fleet.position(crew, now), client, source[0], source[1]));
            if (crews.size() >= 10) break;
        }
        return reply(OK, wrap("crews_info", crews));
    }

    private Reply photo(Call call, JsonObject company, String field, String idParam, int missing) {
        int id = (int) call.doubleParam(idParam, 0);
        Fleet.Crew crew = company == null ? null : fleet.crew(id, groupIds(company, false));
        if (crew == null) return reply(missing);
        int width = (int) Math.max(1, Math.min(64, call.doubleParam("width", 16)));
        int height = (int) Math.max(1, Math.min(64, call.doubleParam("height", width)));
        return reply(OK, wrap(field, Images.png(width, height, field.startsWith("car") ? crew.color : crew.driverName)));
    }

    // ---- cost ----

    private static double[] point(JsonObject address) {
        double lat = num(address, "lat");
        double lon = num(address, "lon");
        return lat == 0 && lon == 0 ? null : new double[]{lat, lon};
    }

    private static double[] firstPoint(JsonArray addresses) {
        for (JsonObject address : objects(addresses)) {
            double[] point = point(address);
            if (point != null) return point;
        }
        return null;
    }

    private static List<double[]> points(JsonArray addresses) {
        List<double[]> points = new ArrayList<>();
        for (JsonObject address : objects(addresses)) {
            double[] point = point(address);
            if (point != null) points.add(point);
        }
        return points;
    }

    static double routeLength(List<double[]> points) {
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += StandInServer.distance(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        }
        return length;
    }

    private static long minutes(double metres) {
        return Math.round(metres / 1000.0 / 30.0 * 60.0);
    }

    /** Tariff cost of the route for the crew group with these requirements, before any promo discount. */
    private double cost(JsonObject group, double metres, List<Long> requirements, JsonObject company) {
        JsonObject tariff = group.getAsJsonObject("tariff");
        double cost = num(tariff, "boarding") + num(tariff, "per_km") * metres / 1000.0 + num(tariff, "per_min") * minutes(metres);
        cost = Math.max(num(group, "min_cost"), cost);
        for (JsonObject requirement : objects(company.getAsJsonArray("requirements"))) {
            if (requirements.contains(requirement.get("id").getAsLong())) cost += num(requirement, "cost");
        }
        return Math.round(cost);
    }

    private double promoPercent(String code) {
        for (JsonObject promo : objects(data.getAsJsonArray("promo_codes"))) {
            if (str(promo, "code").equalsIgnoreCase(code)) return num(promo, "discount_percent");
        }
        return 0;
    }

    private static List<Long> longs(JsonArray array) {
        List<Long> list = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonPrimitive()) list.add(element.getAsLong());
        }
        return list;
    }

    private Reply calcCost(JsonObject body, Client client, JsonObject company) {
        JsonArray addresses = arr(body, "addresses");
        List<double[]> points = points(addresses);
        if (points.isEmpty()) return reply(NO_ROUTE);
        double metres = routeLength(points);
        List<Integer> groups = new ArrayList<>();
        for (JsonElement id : arr(body, "crew_groups_ids")) groups.add(id.getAsInt());
        if (groups.isEmpty() && num(body, "crew_group") > 0) groups.add((int) num(body, "crew_group"));
        if (groups.isEmpty()) groups.addAll(groupIds(company, false));
        double discount = promoPercent(str(body, "promo_code"));
        JsonArray costs = new JsonArray();
        for (int id : groups) {
            JsonObject group = crewGroup(company, id);
            if (group == null) continue;
            double cost = cost(group, metres, longs(arr(body, "requirements")), company);
            JsonObject item = new JsonObject();
            item.addProperty("crew_group_id", id);
            item.addProperty("cost", Math.round(cost * (100 - discount) / 100.0));
            item.addProperty("tariff_kind", discount > 0 ? "reduced" : "normal");
            item.addProperty("tariff_comment", String.format(Locale.US, "%.1f km, %d min", metres / 1000.0, minutes(metres)));
            costs.add(item);
        }
        if (costs.size() == 0) return reply(BAD_PARAMS);
        JsonObject out = new JsonObject();
        out.add("costs", costs);
        out.addProperty("route_length", Math.round(metres));
        out.addProperty("route_time", minutes(metres));
        if (bool(body, "need_route")) {
            JsonArray route = new JsonArray();
            for (double[] point : points) {
                JsonObject p = new JsonObject();
                p.addProperty("lat", point[0]);
                p.addProperty("lon", point[1]);
                route.add(p);
            }
            out.add("route", route);
        }
        return reply(OK, out);
    }

    // ---- orders ----

    private Order order(JsonObject body, Client client) {
        Order order = orders.get((long) num(body, "order_id"));
        return order != null && order.client == client ? order : null;
    }

    private int activeOrders(Client client, long now) {
        int count = 0;
        for (Order order : orders.values()) {
            if (order.client == client && order.bundleId == 0 && stateIndex(order, now) < 4) count++;
        }
        return count;
    }

    /** 0 new (searching), 1 crew assigned, 2 at place, 3 client inside, 4 finished; -1 aborted. */
    int stateIndex(Order order, long now) {
        if (order.aborted) return -1;
        if (now < order.start) return 0;
        return (int) Math.min(4, (now - order.start) / stepMillis);
    }

    /** A ride ends calc_completed: the driver closes it once paid, or unpaid after twice its length unless a card is being charged. */
    private String state(Order order, long now) {
        int index = stateIndex(order, now);
        if (index == 4 && order.paymentDetails == null
                && (now < order.start + 12 * stepMillis || server.payment.hasPayment(String.valueOf(order.id)))) {
            return "calc_completed";
        }
        return index < 0 ? "aborted" : STATES[index];
    }

    private Reply createOrder(JsonObject body, Client client, JsonObject company) {
        if (barred(client.phone) != OK) return reply(barred(client.phone));
        long now = System.currentTimeMillis();
        JsonArray addresses = arr(body, "addresses");
        List<double[]> points = points(addresses);
        if (points.isEmpty() || point(addresses.get(0).getAsJsonObject()) == null) return reply(BAD_PARAMS);
        int groupId = (int) num(body, "crew_group");
        JsonObject group = groupId > 0 ? crewGroup(company, groupId) : crewGroup(company, groupIds(company, false).get(0));
        if (group == null) return reply(BAD_PARAMS);
        JsonObject options = company.getAsJsonObject("options");
        int limit = bool(options, "use_simultaneous_orders") ? Math.max(1, (int) num(options, "simultaneous_orders")) : 1;
        if (activeOrders(client, now) >= limit) return reply(TOO_MANY_ORDERS);

        Order order = new Order();
        order.id = ++nextId;
        order.client = client;
        order.vtmKey = str(company, "tm_key");
        order.created = now;
        order.addresses = addresses.deepCopy();
        order.crewGroup = group.get("id").getAsInt();
        order.requirements = longs(arr(body, "requirements"));
        order.comment = str(body, "comment");
        order.request = body.deepCopy();
        order.prior = body.has("source_time_is_now") && !bool(body, "source_time_is_now");
        long sourceTime = order.prior ? parseTime(str(body, "source_time"), company) : -1;
        if (order.prior && sourceTime < now) return reply(BAD_PARAMS);
        order.start = order.prior ? Math.max(now, sourceTime - 2 * stepMillis) : now;
        order.sourceTime = format("yyyyMMddHHmmss", order.prior ? sourceTime : now, company);
        double metres = routeLength(points);
        order.routeLength = Math.round(metres);
        order.routeTime = minutes(metres);
        order.price = Math.round(cost(group, metres, order.requirements, company) * (100 - promoPercent(str(body, "promo_code"))) / 100.0);
        int crewId = (int) num(body, "crew_id");
        Fleet.Crew crew = crewId > 0 ? fleet.crew(crewId, groupIds(company, false)) : null;
        if (crewId > 0 && crew == null) return reply(BAD_PARAMS);
        if (crew == null) crew = nearestFree(company, order.crewGroup, points.get(0), now);
        order.crewId = crew == null ? 0 : crew.id;
        if (crewId > 0 && !order.prior) order.start = now - stepMillis;
        orders.put(order.id, order);
        String referral = str(body, "referral_code");
        for (Client referrer : clientsByPhone.values()) {
            if (!referral.isEmpty() && referrer != client && referrer.referralCode.equalsIgnoreCase(referral) && client.inviteCode.isEmpty()) {
                client.inviteCode = referrer.referralCode;
                client.bonus += num(options, "referral_bonus_sum");
                referrer.bonus += num(options, "referrer_bonus_sum");
            }
        }
        StandInServer.log("order " + order.id + " created for +" + client.phone + ", " + order.price + " for " + order.routeLength + " m");
        return reply(OK, wrap("order_id", order.id));
    }

    private Fleet.Crew nearestFree(JsonObject company, int group, double[] at, long now) {
        List<Integer> wanted = new ArrayList<>();
        wanted.add(group);
        Set<Integer> busy = crewsOnOrders(now);
        List<Integer> ids = groupIds(company, bool(crewGroup(company, group), "special_transport"));
        for (Fleet.Crew crew : fleet.near(at[0], at[1], 10000, ids, wanted, now)) {
            if (!busy.contains(crew.id) && !fleet.busyElsewhere(crew, now)) return crew;
        }
        return null;
    }

    /** Where the crew of the order is: driving to the client, waiting, then along the route. */
    private double[] crewPosition(Order order, Fleet.Crew crew, long time) {
        List<double[]> points = points(order.addresses);
        int state = stateIndex(order, time);
        double progress = time < order.start ? 0 : ((time - order.start) % stepMillis) / (double) stepMillis;
        double[] source = points.get(0);
        if (state <= 1) {
            double[] from = fleet.position(crew, order.start + stepMillis);
            return between(from, source, state == 0 ? 0 : progress);
        }
        if (state == 2) return new double[]{source[0], source[1], 0};
        if (state == 3) return along(points, progress);
        double[] last = points.get(points.size() - 1);
        return new double[]{last[0], last[1], 0};
    }

    private static double[] between(double[] a, double[] b, double f) {
        double bearing = Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
        return new double[]{a[0] + (b[0] - a[0]) * f, a[1] + (b[1] - a[1]) * f, (bearing + 360) % 360};
    }

    private static double[] along(List<double[]> points, double f) {
        double total = routeLength(points);
        double goal = total * f;
        for (int i = 1; i < points.size(); i++) {
            double leg = StandInServer.distance(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
            if (goal <= leg && leg > 0) return between(points.get(i - 1), points.get(i), goal / leg);
            goal -= leg;
        }
        double[] last = points.get(points.size() - 1);
        return new double[]{last[0], last[1], 0};
    }

    private JsonObject orderJson(Order order, long now, long trackSince) {
        JsonObject company = company(order.vtmKey);
        JsonObject group = crewGroup(company, order.crewGroup);
        List<Integer> groups = groupIds(company, group != null && bool(group, "special_transport"));
        Fleet.Crew crew = order.crewId > 0 ? fleet.crew(order.crewId, groups) : null;
        if (crew != null) crew.groupId = order.crewGroup;
        int state = stateIndex(order, now);
        JsonObject json = new JsonObject();
        json.addProperty("order_id", order.id);
        json.addProperty("state", state(order, now));
        json.addProperty("source_time", order.sourceTime);
        json.addProperty("create_time", format("yyyyMMddHHmmss", order.created, company));
        json.addProperty("is_prior", order.prior);
        json.addProperty("is_really_accepted", state >= 0);
        json.addProperty("prior_to_current_before_minutes", order.prior ? 2 * stepMillis / 60000 : 0);
        json.addProperty("client_id", order.client.id);
        json.addProperty("client_name", order.client.name);
        json.addProperty("source", addressText(order.addresses.get(0).getAsJsonObject()));
        json.add("addresses", order.addresses.deepCopy());
        json.addProperty("comment", order.comment);
        JsonArray requirements = new JsonArray();
        for (long id : order.requirements) requirements.add(id);
        json.add("requirements", requirements);
        json.addProperty("vtm_key", order.vtmKey);
        json.addProperty("vtm_name", str(company, "title"));
        json.addProperty("is_taxophone_order", true);
        json.addProperty("client_is_coming", order.clientComing);
        json.addProperty("bonus", 0);
        JsonObject routeInfo = new JsonObject();
        routeInfo.addProperty("route_length", order.routeLength);
        routeInfo.addProperty("price", order.price);
        routeInfo.addProperty("route_time", order.routeTime);
        json.add("route_info", routeInfo);
        json.addProperty("crew_group", order.crewGroup);
        JsonObject bill = new JsonObject();
        JsonObject paid = order.paymentDetails;
        bill.addProperty("total_sum", order.price);
        bill.addProperty("cash_sum", paid != null ? num(paid, "cash_sum") : order.price);
        if (paid != null) {
            for (String sum : new String[]{"cashless_sum", "bank_card_sum", "bonus_sum"}) bill.addProperty(sum, num(paid, sum));
        }
        bill.addProperty("payment_type", paid == null ? "cash" : bool(paid, "client_use_bank_card") ? "card"
                : bool(paid, "cashless") ? "cashless" : "cash");
        json.add("bill", bill);
        json.addProperty("sum", order.price);
        if (state == 4 || state == -1) json.addProperty("finish_time", format("yyyyMMddHHmmss", state == 4 ? order.start + 4 * stepMillis : order.created, company));
        if (order.feedback != null) json.add("feedback", order.feedback.deepCopy());
        if (crew != null && state >= 1) {
            double[] at = crewPosition(order, crew, now);
            JsonObject info = crewJson(crew, at, order.client, 0, 0);
            json.add("crew_info", info);
            json.addProperty("driver_name", crew.driverName);
            json.addProperty("car_model", crew.mark + " " + crew.model);
            if (state < 4) {
                JsonObject track = new JsonObject();
                track.addProperty("crew_id", crew.id);
                track.addProperty("crew_group_id", order.crewGroup);
                track.addProperty("driver_id", crew.id);
                track.addProperty("state", "on_order");
                track.add("coords", coords(crew, order, now, trackSince));
                json.add("crew_track", track);
            }
            if (state == 1) {
                long left = (order.start + 2 * stepMillis - now) / 60000;
                json.addProperty("eta_text", Math.max(1, left) + " min");
            }
        }
        return json;
    }

    private static String addressText(JsonObject address) {
        String text = str(address, "address");
        return text.isEmpty() ? String.format(Locale.US, "%.5f, %.5f", num(address, "lat"), num(address, "lon")) : text;
    }

    private Reply orderState(Call call, Client client) {
        Order order = orders.get((long) call.doubleParam("order_id", 0));
        if (order == null || order.client != client) return reply(BAD_PARAMS);
        return reply(OK, orderJson(order, System.currentTimeMillis(), parseTime(call.param("crew_track_time"), null)));
    }

    private Reply myOrders(Call call, Client client) {
        long now = System.currentTimeMillis();
        Set<Long> asked = new HashSet<>();
        for (String id : call.param("order_ids").split(",")) {
            try {
                if (!id.trim().isEmpty()) asked.add(Long.parseLong(id.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        String vtmKey = call.param("vtm_key");
        JsonArray list = new JsonArray();
        for (Order order : orders.values()) {
            if (order.client != client || order.bundleId != 0) continue;
            if (!vtmKey.isEmpty() && !vtmKey.equals(order.vtmKey)) continue;
            int state = stateIndex(order, now);
            boolean current = state >= 0 && (state < 4 || order.feedback == null && now - order.start - 4 * stepMillis < 30 * 60000);
            if (current || asked.contains(order.id)) list.add(orderJson(order, now, -1));
        }
        return reply(OK, wrap("orders", list));
    }

    private Reply history(Call call, Client client) {
        long now = System.currentTimeMillis();
        int count = (int) call.doubleParam("orders_count", 20);
        String vtmKey = call.param("vtm_key");
        List<Order> done = new ArrayList<>();
        for (Order order : orders.values()) {
            int state = stateIndex(order, now);
            if (order.client == client && !order.hidden && order.bundleId == 0 && (state == 4 || state == -1)
                    && (vtmKey.isEmpty() || vtmKey.equals(order.vtmKey))) done.add(0, order);
        }
        JsonArray list = new JsonArray();
        for (Order order : done.subList(0, Math.min(Math.max(count, 0), done.size()))) list.add(orderJson(order, now, -1));
        return reply(OK, wrap("orders", list));
    }

    private Reply updateOrder(JsonObject body, Client client, JsonObject company) {
        Order order = order(body, client);
        long now = System.currentTimeMillis();
        if (order == null || stateIndex(order, now) < 0 || stateIndex(order, now) >= 3) return reply(BAD_PARAMS);
        List<Long> requirements = new ArrayList<>(order.requirements);
        for (JsonObject item : objects(arr(body, "requirements"))) {
            long id = (long) num(item, "id");
            if (!hasRequirement(company, id)) return reply(BAD_PARAMS);
            requirements.remove(id);
            if (bool(item, "bool_value")) requirements.add(id);
        }
        order.requirements = requirements;
        order.price = cost(crewGroup(company, order.crewGroup), order.routeLength, requirements, company);
        return reply(OK);
    }

    private static boolean hasRequirement(JsonObject company, long id) {
        for (JsonObject requirement : objects(company.getAsJsonArray("requirements"))) {
            if (requirement.get("id").getAsLong() == id) return true;
        }
        return false;
    }

    private Reply setCrew(JsonObject body, Client client, JsonObject company) {
        Order order = order(body, client);
        long now = System.currentTimeMillis();
        if (order == null || stateIndex(order, now) != 0) return reply(BAD_PARAMS);
        int crewId = (int) num(body, "crew_id");
        if (crewId == 0) return reply(OK);
        Fleet.Crew crew = fleet.crew(crewId, groupIds(company, false));
        if (crew == null || crewsOnOrders(now).contains(crewId) || fleet.busyElsewhere(crew, now)) return reply(BAD_PARAMS);
        order.crewId = crewId;
        if (!order.prior) order.start = now - stepMillis;
        return reply(OK);
    }

    private Reply cancelOrder(JsonObject body, Client client) {
        Order order = order(body, client);
        long now = System.currentTimeMillis();
        if (order == null || stateIndex(order, now) < 0 || stateIndex(order, now) >= 3) return reply(BAD_PARAMS);
        if (body.has("order_cancel_reason_id")) {
            boolean known = false;
            for (JsonObject reason : objects(data.getAsJsonArray("cancel_reasons"))) {
                known |= reason.get("id").getAsInt() == (int) num(body, "order_cancel_reason_id");
            }
            if (!known) return reply(BAD_PARAMS);
        }
        order.aborted = true;
        StandInServer.log("order " + order.id + " cancelled: " + (body.has("order_cancel_reason_id")
                ? "reason " + str(body, "order_cancel_reason_id") : str(body, "client_comment")));
        return reply(OK);
    }

    private Reply clientIsComing(JsonObject body, Client client) {
        Order order = order(body, client);
        int state = order == null ? -1 : stateIndex(order, System.currentTimeMillis());
        if (state != 1 && state != 2) return reply(BAD_PARAMS);
        order.clientComing = true;
        return reply(OK);
    }

    private Reply connect(JsonObject body, Client client, JsonObject company) {
        Order order = order(body, client);
        int state = order == null ? -1 : stateIndex(order, System.currentTimeMillis());
        if (state < 1 || state > 3 || !option(company, "use_connect_client_and_driver")) return reply(BAD_PARAMS);
        StandInServer.log("connecting +" + client.phone + " with the driver of order " + order.id);
        return reply(OK);
    }

    private Reply feedback(JsonObject body, Client client) {
        Order order = order(body, client);
        int rating = (int) num(body, "rating");
        if (order == null || stateIndex(order, System.currentTimeMillis()) != 4 || rating < 1 || rating > 5) return reply(BAD_PARAMS);
        JsonObject feedback = new JsonObject();
        feedback.addProperty("rating", rating);
        feedback.addProperty("text", str(body, "text"));
        order.feedback = feedback;
        String kind = str(body, "favourite_kind");
        if (!kind.isEmpty() && order.crewId > 0) client.favourites.put(order.crewId, kind);
        return reply(OK);
    }

    private Reply paymentDetails(JsonObject body, Client client) {
        Order order = order(body, client);
        if (order == null || order.aborted) return reply(BAD_PARAMS);
        double bonus = num(body, "bonus_sum");
        double cashless = num(body, "cashless_sum");
        if (bonus < 0 || cashless < 0 || num(body, "cash_sum") < 0 || num(body, "bank_card_sum") < 0
                || bonus > client.bonus || cashless > client.balance) return reply(BAD_PARAMS);
        if (bool(body, "is_final") && order.paymentDetails == null) {
            client.bonus -= bonus;
            client.balance -= cashless;
            order.paymentDetails = body.deepCopy();
        }
        return reply(OK);
    }

    private Reply deleteFromHistory(JsonObject body, Client client) {
        Order order = order(body, client);
        if (order == null) return reply(BAD_PARAMS);
        order.hidden = true;
        return reply(OK);
    }

    private Reply factRoute(Call call, Client client) {
        Order order = orders.get((long) call.doubleParam("order_id", 0));
        if (order == null || order.client != client) return reply(BAD_PARAMS);
        long now = System.currentTimeMillis();
        int state = stateIndex(order, now);
        if (state < 3) return reply(NO_ROUTE);
        List<double[]> points = points(order.addresses);
        double progress = state == 4 ? 1 : ((now - order.start) % stepMillis) / (double) stepMillis;
        JsonArray route = new JsonArray();
        for (int i = 0; i <= 10; i++) {
            double[] at = along(points, progress * i / 10.0);
            JsonObject point = new JsonObject();
            point.addProperty("lat", at[0]);
            point.addProperty("lon", at[1]);
            route.add(point);
        }
        return reply(OK, wrap("route", route));
    }

    // ---- road events ----

    private static boolean roadEventsOn(JsonObject company) {
        return option(company, "use_road_events");
    }

    private Reply roadEvents(JsonObject company) {
        if (!roadEventsOn(company)) return reply(ROAD_EVENTS_OFF);
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (JsonObject event : roadEvents) {
            if (str(event, "vtm_key").equals(str(company, "tm_key")) && event.get("finish").getAsLong() > now) {
                JsonObject copy = event.deepCopy();
                copy.remove("finish");
                copy.remove("vtm_key");
                list.add(copy);
            }
        }
        return reply(OK, wrap("road_events", list));
    }

    private Reply createRoadEvent(JsonObject body, Client client, JsonObject company) {
        if (!roadEventsOn(company)) return reply(ROAD_EVENTS_OFF);
        JsonObject type = null;
        for (JsonObject candidate : objects(data.getAsJsonArray("road_event_types"))) {
            if (candidate.get("id").getAsLong() == (long) num(body, "road_event_type_id")) type = candidate;
        }
        if (type == null) return reply(ROAD_EVENT_TYPE_UNKNOWN);
        if (!body.has("lat") || !body.has("lon")) return reply(BAD_PARAMS);
        long now = System.currentTimeMillis();
        long finish = now + (long) num(type, "severity") * 30 * 60000;
        JsonObject event = new JsonObject();
        event.addProperty("id", ++nextId);
        event.addProperty("road_event_type_id", type.get("id").getAsLong());
        event.addProperty("lat", num(body, "lat"));
        event.addProperty("lon", num(body, "lon"));
        event.addProperty("comment", str(body, "comment"));
        event.addProperty("start_time", format("yyyyMMddHHmmss", now, company));
        event.addProperty("finish_time", format("yyyyMMddHHmmss", finish, company));
        event.addProperty("finish", finish);
        event.addProperty("vtm_key", str(company, "tm_key"));
        roadEvents.add(event);
        return reply(OK, wrap("road_event_id", event.get("id").getAsLong()));
    }

    // ---- order bundles (special transport) ----

    private long bundleEnd(Bundle bundle) {
        return bundle.start + bundle.duration * 3600000L;
    }

    /** For each asked special crew group: free in [start, start+duration), or the end of the bundle holding it. */
    private Map<Integer, Long> availability(JsonObject company, List<Integer> asked, long start, int duration) {
        Map<Integer, Long> result = new LinkedHashMap<>();
        List<Integer> special = groupIds(company, true);
        for (int group : asked.isEmpty() ? special : asked) {
            if (!special.contains(group)) continue;
            long freeAt = 0;
            for (Bundle bundle : bundles.values()) {
                if (!bundle.cancelled && bundle.vtmKey.equals(str(company, "tm_key")) && bundle.groups.contains(group)
                        && bundle.start < start + duration * 3600000L && bundleEnd(bundle) > start) {
                    freeAt = Math.max(freeAt, bundleEnd(bundle));
                }
            }
            result.put(group, freeAt);
        }
        return result;
    }

    private static List<Integer> vehicleGroups(JsonObject body) {
        List<Integer> groups = new ArrayList<>();
        for (JsonObject vehicle : objects(arr(body, "vehicles"))) groups.add((int) num(vehicle, "crew_group_id"));
        return groups;
    }

    private Reply findVehicles(JsonObject body, JsonObject company) {
        long start = parseTime(str(body, "start_time_iso8601"), company);
        int duration = (int) num(body, "duration");
        if (start < 0 || duration <= 0) return reply(BAD_PARAMS);
        Map<Integer, Long> free = availability(company, vehicleGroups(body), start, duration);
        JsonArray vehicles = new JsonArray();
        boolean success = false;
        long nearest = Long.MAX_VALUE;
        for (Map.Entry<Integer, Long> entry : free.entrySet()) {
            JsonObject vehicle = new JsonObject();
            vehicle.addProperty("crew_group_id", entry.getKey());
            vehicle.addProperty("available", entry.getValue() == 0);
            vehicles.add(vehicle);
            success |= entry.getValue() == 0;
            if (entry.getValue() > 0) nearest = Math.min(nearest, entry.getValue());
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", success);
        out.addProperty("nearest_available_time_iso8601", iso(success ? start : nearest == Long.MAX_VALUE ? start : nearest, company));
        out.add("vehicles", vehicles);
        return reply(OK, out);
    }

    private Reply createBundle(JsonObject body, Client client, JsonObject company) {
        long start = parseTime(str(body, "start_time_iso8601"), company);
        int duration = (int) num(body, "duration");
        JsonArray addresses = arr(body, "addresses");
        boolean typeKnown = false;
        for (JsonObject type : objects(data.getAsJsonArray("order_bundle_types"))) {
            typeKnown |= type.get("id").getAsInt() == (int) num(body, "order_bundle_type_id");
        }
        if (!typeKnown || start < 0 || duration <= 0 || firstPoint(addresses) == null) return reply(BAD_PARAMS);
        Map<Integer, Long> free = availability(company, vehicleGroups(body), start, duration);
        Bundle bundle = new Bundle();
        for (Map.Entry<Integer, Long> entry : free.entrySet()) {
            if (entry.getValue() == 0) bundle.groups.add(entry.getKey());
        }
        if (bundle.groups.isEmpty()) return reply(BAD_PARAMS);
        bundle.id = ++nextId;
        bundle.client = client;
        bundle.vtmKey = str(company, "tm_key");
        bundle.typeId = (int) num(body, "order_bundle_type_id");
        bundle.start = start;
        bundle.duration = duration;
        bundle.addresses = addresses.deepCopy();
        bundle.comment = str(body, "comment");
        bundles.put(bundle.id, bundle);
        long now = System.currentTimeMillis();
        for (int group : bundle.groups) {
            Order order = new Order();
            order.id = ++nextId;
            order.client = client;
            order.vtmKey = bundle.vtmKey;
            order.created = now;
            order.bundleId = bundle.id;
            order.addresses = bundle.addresses.deepCopy();
            order.crewGroup = group;
            order.comment = bundle.comment;
            order.prior = true;
            order.start = Math.max(now, start - 2 * stepMillis);
            order.sourceTime = format("yyyyMMddHHmmss", start, company);
            double metres = routeLength(points(addresses));
            order.routeLength = Math.round(metres);
            order.routeTime = minutes(metres);
            order.price = Math.max(cost(crewGroup(company, group), metres, order.requirements, company),
                    num(crewGroup(company, group), "min_cost") * duration);
            Fleet.Crew crew = nearestFree(company, group, firstPoint(addresses), now);
            order.crewId = crew == null ? 0 : crew.id;
            orders.put(order.id, order);
        }
        return reply(OK, wrap("order_bundle_id", bundle.id));
    }

    private JsonObject bundleJson(Bundle bundle, JsonObject company) {
        JsonObject json = new JsonObject();
        json.addProperty("id", bundle.id);
        json.addProperty("order_bundle_type_id", bundle.typeId);
        json.addProperty("start_time_iso8601", iso(bundle.start, company));
        json.addProperty("finish_time_iso8601", iso(bundleEnd(bundle), company));
        json.addProperty("duration", bundle.duration);
        json.add("addresses", bundle.addresses.deepCopy());
        json.addProperty("comment", bundle.comment);
        json.addProperty("cancelled", bundle.cancelled);
        return json;
    }

    private Reply bundles(Client client, JsonObject company, boolean past, int count) {
        long now = System.currentTimeMillis();
        List<Bundle> selected = new ArrayList<>();
        for (Bundle bundle : bundles.values()) {
            if (bundle.client != client || !bundle.vtmKey.equals(str(company, "tm_key"))) continue;
            boolean over = bundle.cancelled || bundleEnd(bundle) <= now;
            if (over == past) selected.add(past ? 0 : selected.size(), bundle);
        }
        JsonArray list = new JsonArray();
        for (Bundle bundle : selected.subList(0, Math.min(Math.max(0, count), selected.size()))) list.add(bundleJson(bundle, company));
        return reply(OK, wrap("order_bundles", list));
    }

    private Reply ordersByBundle(Call call, Client client, JsonObject company) {
        Bundle bundle = bundles.get((long) call.doubleParam("order_bundle_id", 0));
        if (bundle == null || bundle.client != client) return reply(BAD_PARAMS);
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (Order order : orders.values()) {
            if (order.bundleId == bundle.id && !bundle.cancelled) list.add(orderJson(order, now, -1));
        }
        return reply(OK, wrap("orders", list));
    }

    private Reply cancelBundle(JsonObject body, Client client) {
        Bundle bundle = bundles.get((long) num(body, "order_bundle_id"));
        if (bundle == null || bundle.client != client || bundle.cancelled || bundleEnd(bundle) <= System.currentTimeMillis()) {
            return reply(BAD_PARAMS);
        }
        bundle.cancelled = true;
        for (Order order : orders.values()) {
            if (order.bundleId == bundle.id) order.aborted = true;
        }
        return reply(OK);
    }
}
