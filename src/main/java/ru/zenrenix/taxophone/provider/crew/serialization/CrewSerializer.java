/*
 * Turns a TariffGroup into a JSON object that holds its id under "timestamp" and its tariffs in an
 * array under data.crew_props.
 */
package ru.zenrenix.taxophone.provider.crew.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;

/**
 * Сериализация состояния в {@code JsonObject}
 */
public class CrewSerializer implements JsonSerializer<TariffGroup> {

    @Override
    public JsonElement serialize(TariffGroup src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject state = new JsonObject();
        // The group's id, not a clock value, is written as the timestamp.
        state.addProperty("timestamp", src.getId());

        JsonArray jsonTariffs = new JsonArray();
        List<Tariff> tariffs = src.getTariffs();
        for (Tariff tariff : tariffs) {
            // Each tariff goes through the Gson context, so any adapter registered for Tariff
            // shapes its element, and the array keeps getTariffs order.
            jsonTariffs.add(context.serialize(tariff));
        }

        JsonObject data = new JsonObject();
        data.add("crew_props", jsonTariffs);
        state.add("data", data);

        return state;
    }
}
