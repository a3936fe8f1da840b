/*
 * Gson adapter that builds one GeoObject from a JSON object. The "id", "name" and "visible" fields
 * are read directly. A centre point with radius comes from "latitude", "longitude" and "radius",
 * and a polygon comes from the "ranges" array of lat/lon objects. VirtualServicesLoader registers
 * it, so every GeoObject in the group is built here. A missing id, name or visible throws to the
 * caller, while a broken location or polygon only gives null.
 */
package ru.zenrenix.taxophone.provider.virtualservices.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.geo.geometry.GeoPoint;
import ru.zenrenix.taxophone.geo.geometry.PointList;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;

class VirtualServicesDeserializer implements JsonDeserializer<GeoObject> {

    /**
     * A missing "ranges" array, or a missing lat or lon in any element, makes the whole polygon
     * null rather than partial. An empty array gives a PointList with zero points.
     */
    private PointList parsePolygon(JsonArray data) {

        try {
            GeoPoint[] points = new GeoPoint[data.size()];

            for (int index = 0; index < data.size(); index++) {

                double geoLatitude = data.get(index).getAsJsonObject().get("lat").getAsDouble();
                double geoLongitude = data.get(index).getAsJsonObject().get("lon").getAsDouble();

                points[index] = new GeoPoint(geoLatitude, geoLongitude);
            }

            return new PointList(points);

        } catch(JsonParseException | NullPointerException exc) {
        }

        return null;
    }

    /**
     * Each missing field defaults to 0, so an object with no location fields still gets a point
     * rather than null.
     */
    private GeoObject.GeoPoint parseLocation(JsonObject object) {

        try {
            JsonElement latitude = object.get("latitude");
            JsonElement longitude = object.get("longitude");
            JsonElement radius = object.get("radius");

            return new GeoObject.GeoPoint(latitude != null ? latitude.getAsDouble() : 0,
                    longitude != null ? longitude.getAsDouble() : 0,
                    radius != null ? radius.getAsInt() : 0);

        } catch(JsonParseException | NullPointerException exc) {
        }

        return null;
    }

    public GeoObject parseService(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException  {

        JsonObject jsonObject = json.getAsJsonObject();
        GeoObject geoObject = new GeoObject();

        geoObject.setId(jsonObject.get("id").getAsInt());
        geoObject.setName(jsonObject.get("name").getAsString());

        geoObject.setActive(jsonObject.get("visible").getAsBoolean());

        geoObject.setLocation(parseLocation(jsonObject));

        // The parsed polygon, or null, is stored through setType.
        geoObject.setType(parsePolygon(jsonObject.getAsJsonArray("ranges")));

        return geoObject;
    }

    @Override
    public GeoObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException  {

        return this.parseService(json, typeOfT, context);
    }

}
