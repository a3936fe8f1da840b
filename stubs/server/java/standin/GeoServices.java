// Geocoding services of the stand-in server, answered from its address data: TMGeoservice (/tmgeoservice/:
// timezone_by_coord, search_nearest_address, search_addresses_by_text) and the Yandex geocoder (/yandex/1.x/).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import standin.StandInServer.Call;
import standin.StandInServer.Reply;

import static standin.StandInServer.num;
import static standin.StandInServer.objects;
import static standin.StandInServer.str;

class GeoServices {

    private final StandInServer server;

    GeoServices(StandInServer server) {
        this.server = server;
    }

    // ---- TMGeoservice ----

    Reply tmGeoservice(String method, Call call) {
        boolean known = false;
        for (JsonObject company : objects(server.data.getAsJsonArray("companies"))) {
            known |= str(company, "tm_key").equals(call.header("X-TM-Key"));
        }
        if (!known) return new Reply(403, StandInServer.error("unknown X-TM-Key"));
        switch (method) {
            case "timezone_by_coord": return timezone(call);
            case "search_nearest_address": return nearestAddress(call);
            case "search_addresses_by_text": return addressesByText(call);
            default: return null;
        }
    }

    /** Zone of the city whose area holds the point, else the solar zone of its longitude. */
    private Reply timezone(Call call) {
        double lat = call.doubleParam("lat", Double.NaN);
        double lon = call.doubleParam("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) return new Reply(400, StandInServer.error("lat and lon are required"));
        String id = null;
        for (JsonObject city : objects(server.data.getAsJsonArray("cities"))) {
            if (city.has("timezone") && StandInServer.distance(lat, lon, num(city, "latitude"), num(city, "longitude")) <= num(city, "radius")) {
                id = str(city, "timezone");
            }
        }
        if (id == null) {
            int hours = (int) Math.round(lon / 15.0);
            id = hours == 0 ? "Etc/GMT" : String.format(Locale.US, "Etc/GMT%+d", -hours);
        }
        JsonObject body = new JsonObject();
        body.addProperty("timezone", id);
        body.addProperty("utc_offset", TimeZone.getTimeZone(id).getOffset(System.currentTimeMillis()) / 60000);
        return new Reply(200, body);
    }

    private static JsonObject tmAddress(JsonObject address) {
        JsonObject json = new JsonObject();
        for (String field : new String[]{"kind", "city", "street", "house", "point"}) json.addProperty(field, str(address, field));
        json.addProperty("lat", num(address, "lat"));
        json.addProperty("lon", num(address, "lon"));
        return json;
    }

    private Reply nearestAddress(Call call) {
        double lat = call.doubleParam("lat", Double.NaN);
        double lon = call.doubleParam("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) return new Reply(400, StandInServer.error("lat and lon are required"));
        List<JsonObject> found = server.taxi.nearest(lat, lon, call.doubleParam("radius", 300), 1);
        JsonObject body = new JsonObject();
        if (!found.isEmpty()) body.add("address", tmAddress(found.get(0)));
        return new Reply(200, body);
    }

    private Reply addressesByText(Call call) {
        Set<String> kinds = new HashSet<>();
        if (!"false".equals(call.param("search_streets"))) kinds.add("street");
        if (!"false".equals(call.param("search_houses"))) kinds.add("house");
        if (!"false".equals(call.param("search_points"))) kinds.add("point");
        int max = (int) call.doubleParam("max_addresses_count", 10);
        List<JsonObject> found = server.taxi.geoSearch(call.param("text"), kinds, Integer.MAX_VALUE);
        String city = call.param("city").toLowerCase(Locale.ROOT);
        double hintLat = call.doubleParam("hint_lat", 0);
        double hintLon = call.doubleParam("hint_lon", 0);
        found.sort((a, b) -> {
            int byCity = Boolean.compare(!str(a, "city").toLowerCase(Locale.ROOT).equals(city), !str(b, "city").toLowerCase(Locale.ROOT).equals(city));
            if (byCity != 0 || (hintLat == 0 && hintLon == 0)) return byCity;
            return Double.compare(StandInServer.distance(hintLat, hintLon, num(a, "lat"), num(a, "lon")),
                    StandInServer.distance(hintLat, hintLon, num(b, "lat"), num(b, "lon")));
        });
        JsonArray list = new JsonArray();
        for (JsonObject address : found.subList(0, Math.min(max <= 0 ? 10 : max, found.size()))) list.add(tmAddress(address));
        JsonObject body = new JsonObject();
        body.add("addresses", list);
        return new Reply(200, body);
    }

    // ---- Yandex geocoder ----

    /** geocode = "lon,lat" finds the addresses nearest to the point; any other text searches the addresses. */
    Reply yandex(Call call) {
        String geocode = call.param("geocode");
        if (geocode.isEmpty()) return new Reply(400, StandInServer.error("geocode is required"));
        double[] point = lonLat(geocode);
        List<JsonObject> found;
        if (point != null) {
            found = server.taxi.nearest(point[1], point[0], 1000, 10);
        } else {
            found = server.taxi.geoSearch(geocode, new HashSet<>(Arrays.asList("street", "house", "point")), Integer.MAX_VALUE);
            double[] near = lonLat(call.param("ll"));
            if (near != null) {
                found.sort((a, b) -> Double.compare(StandInServer.distance(near[1], near[0], num(a, "lat"), num(a, "lon")),
                        StandInServer.distance(near[1], near[0], num(b, "lat"), num(b, "lon"))));
            }
            found = found.subList(0, Math.min(10, found.size()));
        }
        JsonArray members = new JsonArray();
        for (JsonObject address : found) {
            JsonObject member = new JsonObject();
            member.add("GeoObject", yandexObject(address));
            members.add(member);
        }
        JsonObject responseMeta = new JsonObject();
        responseMeta.addProperty("request", geocode);
        responseMeta.addProperty("found", String.valueOf(found.size()));
        responseMeta.addProperty("results", "10");
        JsonObject collectionMeta = new JsonObject();
        collectionMeta.add("GeocoderResponseMetaData", responseMeta);
        JsonObject collection = new JsonObject();
        collection.add("metaDataProperty", collectionMeta);
        collection.add("featureMember", members);
        JsonObject response = new JsonObject();
        response.add("GeoObjectCollection", collection);
        JsonObject body = new JsonObject();
        body.add("response", response);
        return new Reply(200, body);
    }

    private static double[] lonLat(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject yandexObject(JsonObject address) {
        String kind = str(address, "kind");
        String city = str(address, "city");
        String street = str(address, "street");
        String house = str(address, "house");
        String name = kind.equals("point") ? str(address, "point") : house.isEmpty() ? street : street + ", " + house;
        JsonObject locality = new JsonObject();
        locality.addProperty("LocalityName", city);
        if (!street.isEmpty()) {
            JsonObject thoroughfare = new JsonObject();
            thoroughfare.addProperty("ThoroughfareName", street);
            if (!house.isEmpty()) {
                JsonObject premise = new JsonObject();
                premise.addProperty("PremiseNumber", house);
                thoroughfare.add("Premise", premise);
            }
            locality.add("Thoroughfare", thoroughfare);
        }
        JsonObject area = new JsonObject();
        area.addProperty("AdministrativeAreaName", city);
        area.add("Locality", locality);
        JsonObject country = new JsonObject();
        country.addProperty("AddressLine", city + ", " + name);
        country.addProperty("CountryNameCode", "RU");
        country.addProperty("CountryName", "Russia");
        country.add("AdministrativeArea", area);
        JsonObject details = new JsonObject();
        details.add("Country", country);
        JsonObject meta = new JsonObject();
        meta.addProperty("kind", kind.equals("point") ? "other" : kind);
        meta.addProperty("precision", kind.equals("house") ? "exact" : "street");
        meta.addProperty("text", "Russia, " + city + ", " + name);
        meta.add("AddressDetails", details);
        JsonObject metaProperty = new JsonObject();
        metaProperty.add("GeocoderMetaData", meta);
        JsonObject pos = new JsonObject();
        pos.addProperty("pos", num(address, "lon") + " " + num(address, "lat"));
        JsonObject object = new JsonObject();
        object.add("metaDataProperty", metaProperty);
        object.addProperty("name", name);
        object.addProperty("description", city + ", Russia");
        object.add("Point", pos);
        return object;
    }
}
