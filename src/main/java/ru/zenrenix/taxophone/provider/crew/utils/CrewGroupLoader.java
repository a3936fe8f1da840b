/*
 * Fetches crew groups from the API and parses them with GsonModelParser. A group is returned only
 * when the HTTP call succeeded, the body is present and its "code" field is 0; every other
 * outcome, including a null response, ends in an IOException.
 */
package ru.zenrenix.taxophone.provider.crew.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.util.parser.GsonModelParser;

public class CrewGroupLoader {
    public static CrewTypeGroup loadCrewGroups() throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchCrewGroups();

        if (response != null && response.isSuccessful()) {
            JsonObject rootBody = response.body();

            if (rootBody == null) {
                throw new IOException();
            }

            int code = rootBody.get("code").getAsInt();

            if (code == 0) {
                return new GsonModelParser().parseCrewTypeGroup(rootBody);
            }
        }

        throw new IOException();
    }
}
