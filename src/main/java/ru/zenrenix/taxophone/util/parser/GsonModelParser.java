/*
 * Parses JSON objects into four model types with one shared Gson instance configured once in the
 * constructor, where each model type is handled by its own registered deserializer instead of
 * plain reflection.
 */
package ru.zenrenix.taxophone.util.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Modifier;

import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.config.helpers.ConfigDeserializer;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew.utils.CrewGroupDeserializer;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.provider.serverdata.sync.ServerDataDeserializer;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;
import ru.zenrenix.taxophone.provider.crew.serialization.CrewDeserializer;

public class GsonModelParser {

    /**
     * Gson instances are thread-safe and this one is never replaced, so one parser can serve
     * several threads.
     */
    private Gson gson;

    public GsonModelParser() {
        // Replacing Gson's default exclusion of transient and static fields with this list also
        // skips final fields, so reflective parsing of types without a custom adapter neither
        // reads nor writes them.
        gson = new GsonBuilder()
                .registerTypeAdapter(TariffGroup.class, new CrewDeserializer())
                .registerTypeAdapter(CrewTypeGroup.class, new CrewGroupDeserializer())
                .registerTypeAdapter(ServerData.class, new ServerDataDeserializer())
                .registerTypeAdapter(ConfigData.class, new ConfigDeserializer())
                .excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC)
                .create();
    }

    public TariffGroup parseTariffGroup(JsonObject object) throws JsonParseException, IllegalStateException {
        // A null object yields null; exceptions thrown by Gson or the registered deserializer
        // propagate to the caller.
        return gson.fromJson(object, TariffGroup.class);
    }

    public CrewTypeGroup parseCrewTypeGroup(JsonObject object) throws JsonParseException, IllegalStateException {
        return gson.fromJson(object, CrewTypeGroup.class);
    }

    public ServerData parseServerData(JsonObject object) throws JsonParseException, IllegalStateException {
        return gson.fromJson(object, ServerData.class);
    }

    public ConfigData parseConfigData(JsonObject object) throws JsonParseException, IllegalStateException {
        return gson.fromJson(object, ConfigData.class);
    }

}
