/*
 * Writes ConfigData as a JSON object holding a numeric "timestamp" and the raw "data" object, the
 * layout ConfigDeserializer reads back.
 */
package ru.zenrenix.taxophone.provider.config.helpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.config.models.ConfigData;

public class ConfigSerializer implements JsonSerializer<ConfigData> {
    @Override
    public JsonElement serialize(ConfigData src, Type typeOfSrc, JsonSerializationContext context) {
        return toJson(src, typeOfSrc, context);
    }

    public JsonElement toJson(ConfigData src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject rootObject = new JsonObject();
        rootObject.addProperty("timestamp", src.getTimestamp());
        // The data object is added as it is, so the output shares it with the source ConfigData
        // rather than holding a copy.
        rootObject.add("data", src.getData());
        return rootObject;
    }
}
