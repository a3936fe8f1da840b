/*
 * Writes ServerData as a JSON object with timestamp and data keys, the shape
 * ServerDataDeserializer reads back; serialize forwards to serializeServerData.
 */
package ru.zenrenix.taxophone.provider.serverdata.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;

public class ServerDataSerializer implements JsonSerializer<ServerData> {

    public JsonElement serializeServerData(ServerData src, Type type, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("timestamp", src.getTimestamp());
        // The payload goes through context, so adapters registered on the calling Gson apply to
        // CompanyInfo on the way out.
        object.add("data", context.serialize(src.getData()));
        return object;
    }

    @Override
    public JsonElement serialize(ServerData src, Type type, JsonSerializationContext context) {
        return serializeServerData(src, type, context);
    }
}
