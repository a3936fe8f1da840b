/*
 * Requests the requirements from the API client and parses them into a TariffGroup. It returns
 * only when the HTTP call succeeded, the body is present and its code field is 0; any other
 * outcome ends in an IOException with no message.
 */
package ru.zenrenix.taxophone.provider.crew.serialization;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;
import ru.zenrenix.taxophone.util.parser.GsonModelParser;

public class CrewFetcher {

    public static TariffGroup fetchState() throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchRequirements();
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject == null) {
                throw new IOException();
            }
            // A body with no code field fails here with a NullPointerException.
            if (jsonObject.get("code").getAsInt() == 0) {
                return new GsonModelParser().parseTariffGroup(jsonObject);
            }
        }
        throw new IOException();
    }
}
