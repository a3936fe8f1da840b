package ru.zenrenix.taxophone.provider.suggest.model;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.suggest.SuggestJsonParser;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

class SuggestItem {
    private String city;
    private SuggestItem parent;
    private ItemType type;
    private String poi;
    private String street;
    private String house;
    private String description;
    private String district;
    private GeoPoint location;
    private boolean fromMap;
    private GeocoderType geocoderType;
    private AddressKind addressKind;
    private String name;
    private SourceType sourceType;

    SuggestItem(JsonObject jsonObject) {
        type = ItemType.fromIndex(jsonObject.get("suggest_item_type")
                                          .getAsInt());
        street = SuggestJsonParser.optString("street", jsonObject);
        house = SuggestJsonParser.optString("house", jsonObject);
        city = SuggestJsonParser.optString("city", jsonObject);
        poi = SuggestJsonParser.optString("poi", jsonObject);
        description = SuggestJsonParser.optString("description", jsonObject);
        JsonObject pointJsonObject = jsonObject.getAsJsonObject("geo_point");
        double latitude = pointJsonObject.get("latitude")
                .getAsDouble();
        double longitude = pointJsonObject.get("longitude")
                .getAsDouble();
        location = new GeoPoint(latitude, longitude);
        fromMap = jsonObject.get("is_from_map")
                .getAsBoolean();
        district = SuggestJsonParser.optString("district", jsonObject);
        geocoderType = GeocoderType.fromIndex(jsonObject.get("geocoder_type")
                                                      .getAsInt());
        addressKind = null;
        if (jsonObject.has("type_field")) {
            addressKind = AddressKind.fromIndex(jsonObject.get("type_field")
                                                        .getAsInt());
        }
        name = null;
        if (jsonObject.has("name_field")) {
            name = jsonObject.get("name_field")
                    .getAsString();
        }
        sourceType = null;
        if (jsonObject.has("source_type_field")) {
            sourceType = SourceType.fromValue(jsonObject.get("source_type_field")
                                                      .getAsString());
        }
        parent = null;
        JsonObject parentObject = jsonObject.getAsJsonObject("parent_field");
        if (parentObject != null) {
            parent = new SuggestItem(parentObject);
        }
    }

    private String formatAddress() {
        String outputText;
        boolean isHouseFirst = ConfigManager.getInstance()
                .getBoolean("house_before_street");
        if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(city)) {
            if (TextUtils.isEmpty(house)) {
                outputText = isHouseFirst ? street + ", " + city : city + ", " + street;
            } else {
                outputText = isHouseFirst ? house + ", " + street + ", " + city : city + ", " + street + ", " + house;
            }
        } else if (!TextUtils.isEmpty(street) && TextUtils.isEmpty(city)) {
            outputText = street;
        } else if (!TextUtils.isEmpty(street)) {
            outputText = street;
        } else {
            outputText = city;
        }
        return outputText;
    }

    private String getCity() {
        return city;
    }

    String getDisplayName() {
        String outputText;
        boolean isTwoGis = geocoderType.equals(GeocoderType.TM) || geocoderType.equals(GeocoderType.LocalDB);
        if (!isTwoGis) {
            boolean hasDistrict = geocoderType == GeocoderType.DGisCompanySearch || geocoderType == GeocoderType.DGisGeoSearch
                    || geocoderType == GeocoderType.DGisTransportSearch;
            outputText = city;
            if (city != null && poi != null && !city.equalsIgnoreCase(poi)) {
                if (!TextUtils.isEmpty(street)) {
                    if (!TextUtils.isEmpty(house)) {
                        outputText += ", " + street + ", " + house;
                    } else {
                        outputText += ", " + street;
                    }
                } else {
                    outputText += ", " + poi;
                }
            }
            if (hasDistrict) {
                if (district != null && city == null) {
                    outputText = district;
                }
            }
            boolean twoGisShowRegion = ConfigManager.getInstance()
                    .getBoolean("twogis_show_region");
            if (hasDistrict && twoGisShowRegion) {
                if (!TextUtils.isEmpty(district)) {
                    outputText += ", " + district;
                }
            }
        } else {
            if (AddressKind.POI.equals(addressKind)) {
                outputText = formatAddress();
            } else {
                outputText = getCity();
            }
        }
        return outputText;
    }

    GeoPoint getLocation() {
        return location;
    }

    public boolean isFromMap() {
        return fromMap;
    }

    private enum ItemType {
        GEO_INFO_TYPE,
        ADDRESS_ITEM_TYPE;

        public static ItemType fromIndex(int index) {
            ItemType type = null;
            if (index < ItemType.values().length) {
                type = ItemType.values()[index];
            }
            return type;
        }
    }

    private enum SourceType {
        YANDEX_TYPE("yandex"),
        LOCAL_DB_TYPE("local_db"),
        TM_TYPE("tm"),
        UNRECOGNIZED_TYPE("unrecognized"),
        TWOGIS_TYPE("2gis");

        final private String sourceType;

        SourceType(String type) {
            sourceType = type;
        }

        public static SourceType fromValue(String value) {
            SourceType result = UNRECOGNIZED_TYPE;

            for (SourceType sourceType : SourceType.values()) {
                if (sourceType.toString()
                        .equals(value)) {
                    result = sourceType;
                    break;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return sourceType;
        }
    }

    private enum GeocoderType {
        Unknown,
        Yandex,
        LocalDB,
        TM,
        YandexSprav,
        DGisGeoSearch,
        DGisCompanySearch,
        DGisTransportSearch,
        Google;

        public static GeocoderType fromIndex(int index) {
            GeocoderType type = null;
            if (index < GeocoderType.values().length) {
                type = GeocoderType.values()[index];
            }
            return type;
        }
    }

    private enum AddressKind {
        Street,
        POI,
        House;

        public static AddressKind fromIndex(int index) {
            AddressKind kind = null;
            if (index < AddressKind.values().length) {
                kind = AddressKind.values()[index];
            }
            return kind;
        }
    }
}
