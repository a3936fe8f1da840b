/*
 * Turns a 2GIS search reply into FormattedAddress objects. parseResults first checks the envelope
 * with isSuccessResponse, which needs a result object and meta.code equal to 200. It then walks
 * result.items, taking city and district from adm_div and filling street, house and name according
 * to the item type. Coordinates come from a WKT geometry selection, a station's first platform or
 * a branch's point, and an address is emitted only when one of these yields a point. Each item is
 * parsed inside its own try block, so a malformed item is logged and skipped while the rest still
 * go through.
 */
package ru.zenrenix.taxophone.provider.address.search.doublegis;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.FormattedAddress;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.address.SearchSettings;
import ru.zenrenix.taxophone.provider.address.SearchProvider.SearchSource;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.util.GisNames;

class DoubleGisParser {

    /**
     * Replaces each no-break space (U+00A0) with a plain space and leaves other whitespace as is;
     * it is applied only to adm_div names.
     */
    private String normalizeSpaces(String name) {
        return name
                .replaceAll("\u00A0", " ");
    }

    /**
     * Reads a WKT string such as "POINT(37.6 55.7)", whose first number is longitude and second
     * latitude, giving lon 37.6 and lat 55.7. A null geometry, an empty selection, no match or
     * fewer than two tokens returns a (0, 0) point rather than null. A missing selection key
     * throws, and parseResults catches that for the item.
     */
    private LocationPoint parseSelection(JsonObject geometry) {
        double lat = 0;
        double lon = 0;
        if (geometry != null) {
            String selection = geometry.get("selection").getAsString();
            if (selection != null && selection.length() > 0) {
                // The greedy group takes everything between "POINT(" and the last ")", and the
                // coordinates are split on a single space.
                Matcher m = Pattern.compile("POINT\\((.*)\\)").matcher(selection);
                if (m.find() && m.groupCount() > 0) {
                    String[] items = m.group(1).split(" ");
                    if (items.length > 1) {
                        lon = Double.parseDouble(items[0]);
                        lat = Double.parseDouble(items[1]);
                    }
                }
            }
        }

        LocationPoint result = new LocationPoint(lat, lon);
        return result;
    }

    /**
     * Returns false as soon as result, meta or meta.code is absent; otherwise it returns true only
     * when the code is 200.
     */
    private boolean isSuccessResponse(JsonElement response) {
        JsonObject jsonObject = (JsonObject) response;
        JsonObject resultObject = jsonObject.getAsJsonObject("result");
        if (resultObject == null) {
            return false;
        }
        JsonObject metaObject = jsonObject.getAsJsonObject("meta");
        if (metaObject == null) {
            return false;
        }
        JsonElement errorCodeElement = metaObject.get("code");
        if (errorCodeElement == null) {
            return false;
        }
        return errorCodeElement.getAsInt() == 200;
    }

    /**
     * Returns an empty list, never null, when the response is null or not a success; query is
     * copied unchanged into every address and may be null.
     */
    ArrayList<Address> parseResults(JsonElement response, String query) {
        ArrayList<Address> result = new ArrayList<>();
        if (response != null && isSuccessResponse(response)) {
            JsonObject jsonObject = (JsonObject) response;
            JsonArray items = jsonObject.getAsJsonObject("result").getAsJsonArray("items");
            for (JsonElement itemElement : items) {
                try {
                    JsonObject itemObject = (JsonObject) itemElement;
                    String city = null;
                    String district = null;
                    JsonArray admDivArray = itemObject.getAsJsonArray("adm_div");
                    if (admDivArray != null) {
                        // Later adm_div entries overwrite earlier ones of the same kind; for
                        // example, a settlement listed after a city replaces the city name.
                        for (JsonElement admDivElement : admDivArray) {
                            JsonObject admDivObject = (JsonObject) admDivElement;
                            String admDivType = admDivObject.get("type").getAsString();
                            if (admDivType.equalsIgnoreCase("city") || admDivType.equalsIgnoreCase("settlement")) {
                                city = normalizeSpaces(admDivObject.get("name").getAsString());
                            } else if (admDivType.equalsIgnoreCase("district") || admDivType.equalsIgnoreCase("district_area")) {
                                district = normalizeSpaces(admDivObject.get("name").getAsString());
                            }
                        }
                    }
                    String type = itemObject.get("type").getAsString();
                    boolean isEntrance = false;
                    String street = null;
                    String house = null;
                    String name = null;
                    // city of a named place, taken before the region fallback below
                    String placeCity = null;
                    LocationPoint point = null;
                    // Only the first address component is read: "street_number" fills both street
                    // and house, while "number" fills house alone.
                    if (type.equalsIgnoreCase("building") || type.equalsIgnoreCase("branch")) {
                        JsonObject addressObject = itemObject.getAsJsonObject("address");
                        if (addressObject != null) {
                            JsonArray componentsArray = addressObject.getAsJsonArray("components");
                            if (componentsArray != null && componentsArray.size() >= 1) {
                                JsonObject componentsObject = componentsArray.get(0).getAsJsonObject();
                                String componentsType = componentsObject.get("type").getAsString();
                                if (componentsType.equalsIgnoreCase("street_number")) {
                                    street = componentsObject.get("street").getAsString();
                                    house = componentsObject.get("number").getAsString();
                                } else if (componentsType.equalsIgnoreCase("number")) {
                                    house = componentsObject.get("number").getAsString();
                                }
                            }
                        }
                        // Branch names prefer name over full_name, and placeCity keeps the adm_div
                        // city before any region fallback can change it.
                        if (type.equalsIgnoreCase("branch")) {
                            name = (itemObject.has("name") ? itemObject.get("name") : itemObject.get("full_name")).getAsString();
                            placeCity = city;
                        }
                    } else if (type.equalsIgnoreCase("street")) {
                        // A street item's name goes into street with no house, so it ends up typed
                        // STREET.
                        street = (itemObject.has("name") ? itemObject.get("name") : itemObject.get("full_name")).getAsString();
                    } else if (itemObject.has("subtype") && itemObject.get("subtype").getAsString().equalsIgnoreCase("district")) {
                        name = (itemObject.has("name") ? itemObject.get("name") : itemObject.get("full_name")).getAsString();
                        isEntrance = true;
                    } else {
                        // For all other types, an item with neither name nor full_name gets an
                        // empty name rather than throwing; because that name is non-null, the item
                        // is still typed POINT.
                        name = itemObject.has("name") ? itemObject.get("name").getAsString() : (itemObject.has("full_name") ? itemObject.get("full_name").getAsString() : "");
                        placeCity = city;
                    }
                    // Only named results with neither city nor district get the configured region
                    // name, and placeCity stays null. For example, a branch with no adm_div gets
                    // the region as city but no placeCity.
                    if (city == null && district == null && name != null) {
                        city = SearchSettings.getTwoGisRegionName();
                    }

                    JsonObject geometry = null;
                    List<String> alternateNames = new ArrayList<String>();
                    // The item's own geometry takes priority; only without it do station platforms
                    // or a branch point supply coordinates.
                    if (itemObject.get("geometry") != null) {
                        geometry = itemObject.get("geometry").getAsJsonObject();
                    }
                    else {
                        if (itemObject.get("type").getAsString().equalsIgnoreCase("station") || itemObject.get("type").getAsString().equalsIgnoreCase("station_platform")) {
                            JsonElement platformsElement = itemObject.get("platforms");
                            if (platformsElement != null) {
                                JsonArray platformsArray = platformsElement.getAsJsonArray();
                                if (platformsArray != null && platformsArray.size() >= 1) {
                                    JsonObject platformObject = platformsArray.get(0).getAsJsonObject();
                                    if (platformObject != null) {
                                        // A first platform without geometry throws here, and the
                                        // whole item is skipped.
                                        geometry = platformObject.get("geometry").getAsJsonObject();
                                        JsonElement routeTypesElement = platformObject.get("route_types");
                                        if (routeTypesElement != null) {
                                            JsonArray routeTypesArray = routeTypesElement.getAsJsonArray();
                                            if (routeTypesArray != null) {
                                                // Each route type is trimmed and mapped through
                                                // GisNames.getGisTransportName, and mappings that
                                                // come back empty are dropped.
                                                for (JsonElement routeType : routeTypesArray) {
                                                    String alternateName = routeType.getAsString();
                                                    if (!TextUtils.isEmpty(alternateName)) {
                                                        alternateName = GisNames.getGisTransportName(alternateName.trim());
                                                        if (!TextUtils.isEmpty(alternateName)) {
                                                            alternateNames.add(alternateName);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }

                            }
                        }
                        else if (type.equalsIgnoreCase("branch")) {
                            // The branch point already holds numeric lat and lon, so no WKT
                            // parsing is needed.
                            JsonElement pointElement = itemObject.get("point");
                            if (pointElement != null && pointElement instanceof JsonObject) {
                                JsonObject pointObject = pointElement.getAsJsonObject();
                                if (pointObject != null) {
                                    double pointLat = pointObject.get("lat").getAsDouble();
                                    double pointLon = pointObject.get("lon").getAsDouble();
                                    point = new LocationPoint(pointLat, pointLon);
                                }
                            }
                        }
                    }
                    if (geometry != null) {
                        point = parseSelection(geometry);
                    }
                    // Items that yield no coordinates at all are dropped without a log entry.
                    if (point != null) {
                        // The type is fixed before the building-name fallback below, so a building
                        // that gets its name only there is still typed STREET.
                        Address.AddressType addressType = name != null ? Address.AddressType.POINT : (house != null ? Address.AddressType.HOUSE : Address.AddressType.STREET);
                        if (street == null && house == null && name == null && type.equalsIgnoreCase("building")) {
                            name = (itemObject.has("name") ? itemObject.get("name") : itemObject.get("full_name")).getAsString();
                        }
                        FormattedAddress gisAddress = new FormattedAddress(street, house,
                                city, name, district, placeCity, isEntrance,
                                point, addressType,
                                SearchSource.DOUBLE_GIS,
                                query);
                        // Only stations with at least one mapped route type receive alternate
                        // names.
                        if (!alternateNames.isEmpty()) {
                            gisAddress.setAlternateNames(alternateNames);
                        }
                        result.add(gisAddress);
                    }
                } catch (Exception ex) {
                    // Any failure inside one item is logged, and the loop moves on to the next
                    // item.
                    AppLogger.getInstance().logException(ex);
                }
            }
        }
        return result;
    }

}
