/*
 * Turns a JSON object of the form {"timestamp": number, "data": object} into ConfigData, the same
 * layout that ConfigSerializer writes.
 */
package ru.zenrenix.taxophone.provider.config.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.config.models.ConfigData;

public class ConfigDeserializer implements JsonDeserializer<ConfigData> {
    @Override
    public ConfigData deserialize(JsonElement json, Type typeOfT,
                                   JsonDeserializationContext context) throws JsonParseException {
        return parse(json, typeOfT, context);
    }

    public ConfigData parse(JsonElement root, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject rootObject = root.getAsJsonObject();
        // The timestamp has to be present and numeric for parsing to succeed.
        Long timestamp = rootObject.get("timestamp").getAsLong();
        // getAsJsonObject yields null when "data" is absent, which leaves a ConfigData whose
        // getters all return their defaults.
        JsonObject dataObject = rootObject.getAsJsonObject("data");
        return new ConfigData(timestamp, dataObject);
    }
}
