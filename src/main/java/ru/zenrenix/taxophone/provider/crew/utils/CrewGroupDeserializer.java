/*
 * Turns a crew-groups JSON payload into a CrewTypeGroup for Gson. deserialize delegates to
 * deserializeCrewGroups, which reads the root "timestamp" and the "crew_groups" array inside the
 * "data" object, then parses that array into a list of CrewType with a separate Gson instance.
 */
package ru.zenrenix.taxophone.provider.crew.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;

public class CrewGroupDeserializer implements JsonDeserializer<CrewTypeGroup> {
    public CrewTypeGroup deserializeCrewGroups(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject rootObject = json.getAsJsonObject();

        Long timestamp = rootObject.get("timestamp").getAsLong();
        JsonObject dataObject = rootObject.get("data").getAsJsonObject();
        JsonArray crewGroupsArray = dataObject.get("crew_groups").getAsJsonArray();

        GsonBuilder builder = new GsonBuilder();

        // Replaces Gson's default exclusion of transient and static fields, so final fields are
        // skipped as well.
        builder.excludeFieldsWithModifiers(java.lang.reflect.Modifier.FINAL, java.lang.reflect.Modifier.TRANSIENT, java.lang.reflect.Modifier.STATIC);

        Gson crewTypesGson = builder.create();

        Type crewTypesType = new TypeToken<ArrayList<CrewType>>() {
        }.getType();

        // The inner Gson has none of the adapters registered on the caller's Gson, so CrewType
        // elements are bound by plain field reflection.
        List<CrewType> crewTypes = crewTypesGson.fromJson(crewGroupsArray, crewTypesType);

        // The root timestamp becomes the group's first constructor argument, which is the value
        // the serializer writes back under "timestamp".
        return new CrewTypeGroup(timestamp, crewTypes);
    }

    @Override
    public CrewTypeGroup deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return deserializeCrewGroups(json, typeOfT, context);
    }
}
