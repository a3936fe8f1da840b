/*
 * Rebuilds ServerData from a JSON object holding a numeric timestamp and a nested data object,
 * which is the shape ServerDataSerializer writes; deserialize only forwards to parseServerData.
 */
package ru.zenrenix.taxophone.provider.serverdata.sync;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.serverdata.model.CompanyInfo;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;

public class ServerDataDeserializer implements JsonDeserializer<ServerData> {

    public ServerData parseServerData(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        Long timestamp = object.get("timestamp").getAsLong();
        // A separate Gson is built on each call instead of using context, so adapters registered
        // on the outer Gson do not reach CompanyInfo. Final fields are skipped along with Gson's
        // usual transient and static ones.
        CompanyInfo info = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create()
                .fromJson(object.get("data").getAsJsonObject(), CompanyInfo.class);
        return new ServerData(timestamp, info);
    }

    @Override
    public ServerData deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseServerData(json, type, context);
    }
}
