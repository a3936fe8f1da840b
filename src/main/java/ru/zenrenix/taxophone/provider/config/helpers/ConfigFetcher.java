/*
 * Requests the customization from the API client and parses the response body into ConfigData. It
 * throws an IOException with no message when the response is missing, unsuccessful or reports a
 * non-zero code.
 */
package ru.zenrenix.taxophone.provider.config.helpers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.util.parser.GsonModelParser;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;

public class ConfigFetcher {
    public static ConfigData fetch() throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchCustomization();
        JsonObject rootObject;
        // A response code of 0 means the request succeeded
        if (response == null || response.body() == null || !response.isSuccessful() ||
                response.body().get("code").getAsInt() != 0) {
            // Short-circuiting in the condition means the "code" lookup never runs on a null
            // response or a null body.
            throw new IOException();
        }
        rootObject = response.body();
        GsonModelParser parser = new GsonModelParser();
        return parser.parseConfigData(rootObject);
    }
}
