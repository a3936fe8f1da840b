/*
 * Turns a response object shaped like {"timestamp": n, "data": {"crew_props": [...]}} into a
 * TariffGroup. The timestamp is read directly, and each crew_props element becomes a Tariff
 * through a separately built Gson.
 */
package ru.zenrenix.taxophone.provider.crew.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;

/**
 * Десериализация {@code JsonObject} в состояние.
 * <p>
 * Пропускает все поля с модификаторами {@code final}, {@code transient} и {@code static}
 */
public class CrewDeserializer implements JsonDeserializer<TariffGroup> {

    @Override
    public TariffGroup deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        // A missing timestamp or data key makes get return null, which ends in a
        // NullPointerException. A data value that is not an object throws IllegalStateException.
        Long timestamp = object.get("timestamp").getAsLong();

        JsonArray array = object.get("data").getAsJsonObject().get("crew_props").getAsJsonArray();

        // A fresh Gson is used instead of the passed context, so adapters registered on the
        // calling Gson do not apply to the Tariff elements.
        GsonBuilder builder = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
        Gson gson = builder.create();
        Type listType = new TypeToken<ArrayList<Tariff>>() {
        }.getType();

        List<Tariff> tariffs = gson.fromJson(array, listType);

        return new TariffGroup(timestamp, tariffs);
    }
}
