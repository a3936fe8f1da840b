/*
 * Writes a CrewTypeGroup in the layout CrewGroupDeserializer reads. The group id goes under
 * "timestamp", and each crew type, serialized through the caller's context, goes into the
 * "crew_groups" array inside a "data" object.
 */
package ru.zenrenix.taxophone.provider.crew.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;

public class CrewGroupSerializer implements JsonSerializer<CrewTypeGroup> {
    public JsonElement serializeCrewGroups(CrewTypeGroup src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject rootJson = new JsonObject();

        rootJson.addProperty("timestamp", src.getGroupId());

        JsonArray crewGroups = new JsonArray();
        // Serializing through the context applies any adapters registered on the calling Gson to
        // each crew type, unlike the separate Gson the deserializer uses.
        for (CrewType crewType : src.getCrewTypes()) {
            crewGroups.add(context.serialize(crewType));
        }

        JsonObject data = new JsonObject();
        data.add("crew_groups", crewGroups);

        rootJson.add("data", data);

        return rootJson;
    }

    @Override
    public JsonElement serialize(CrewTypeGroup src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeCrewGroups(src, typeOfSrc, context);
    }
}
