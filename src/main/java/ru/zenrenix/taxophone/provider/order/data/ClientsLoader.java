/*
 * Fetches the client list for a session from the Taxophone API and turns the JSON reply into
 * ClientInfo objects. A failed HTTP response, an empty body or any unhandled code in the body ends
 * in IOException. Code 0 parses data.clients, and code 110 yields a list holding one individual
 * client.
 */
package ru.zenrenix.taxophone.provider.order.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;

public class ClientsLoader {
    public static List<ClientInfo> loadClients(String session) throws JsonParseException,
            IllegalStateException, IOException {
        final Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchClientInfo(session);

        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        final JsonObject resultObject = response.body();

        if (resultObject == null) {
            throw new IOException();
        }

        final int code = resultObject.get("code").getAsInt();
        switch (code) {
            case 0:
                final JsonObject dataObject = resultObject.get("data").getAsJsonObject();
                final JsonArray clientsElement = dataObject.get("clients").getAsJsonArray();
                // Setting the excluded modifiers replaces Gson's default exclusion, so final
                // fields are skipped as well as transient and static ones.
                final Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC).create();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // ClientInfo objects rather than maps.
                final Type clientsCollectionType = new TypeToken<ArrayList<ClientInfo>>() {
                }.getType();
                return gson.fromJson(clientsElement, clientsCollectionType);
            case 110:
                // При коде 110 возвращается единственный клиент типа "individual"
                return new ArrayList<ClientInfo>() {{
                    add(createIndividualClient());
                }};
        }

        // Reached for any code other than 0 and 110.
        throw new IOException();
    }

    /**
     * Only clientType is set, so id is 0, name is null and every flag is false.
     */
    private static ClientInfo createIndividualClient() {
        final ClientInfo client = new ClientInfo();
        client.setClientType("individual");
        return client;
    }
}
