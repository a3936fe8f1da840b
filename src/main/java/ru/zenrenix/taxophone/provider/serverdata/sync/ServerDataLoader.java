/*
 * Fetches one taxi's ServerData synchronously and throws IOException unless the HTTP call
 * succeeds, a body arrives and its code field is 0; only then does GsonModelParser build the
 * result.
 */
package ru.zenrenix.taxophone.provider.serverdata.sync;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.util.parser.GsonModelParser;

public class ServerDataLoader {

    public static ServerData fetchServerData(String taxiId) throws IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance()
                .fetchTaxiInfo(taxiId);

        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject body = response.body();

        if (body == null) {
            throw new IOException();
        }

        // Any non-zero code leaves the switch and reaches the throw below. A missing code key
        // fails here with NullPointerException instead.
        switch(body.get("code").getAsInt()) {
            case 0: return new GsonModelParser().parseServerData(body);
        }

        throw new IOException();
    }
}
